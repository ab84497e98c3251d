/*
 * List adapter that shows one WeeklyPlan as seven day cells, counted from the plan's start date.
 * Each cell shows the weekday and the day of the month in a chalkboard font, and it picks its look
 * by comparing that day with the plan's today date: today, a locked future day, a past rest day, a
 * completed day with stars, or a past day with unfinished tasks. setPlan swaps the plan and
 * redraws the list; with no plan, the list is empty.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.WeeklyPlan;
import com.privoza.client.util.TimeFormatter;

import java.util.Calendar;
import java.util.Date;

public class WeeklyPlanAdapter extends BaseAdapter {

    private Activity activity;
    private Typeface typeface;
    private WeeklyPlan plan;

    public WeeklyPlanAdapter(Activity activity, WeeklyPlan plan) {
        super();
        this.activity = activity;
        this.plan = plan;

        // Loaded once per adapter and reused by every cell.
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/chalkboard-bold.ttf");
    }

    /**
     * Fills three star images from a grade: grade 2 lights stars 1 and 2 and leaves star 3 empty,
     * 0 or below leaves all three empty, and 3 or more lights all three. It also makes the star
     * view visible, because getView hides it for every other kind of day.
     */
    private static void setDayStars(View starView, int grade) {
        ImageView star1 = (ImageView) starView.findViewById(R.id.day_star_1);
        ImageView star2 = (ImageView) starView.findViewById(R.id.day_star_2);
        ImageView star3 = (ImageView) starView.findViewById(R.id.day_star_3);
        if (grade == 0) {
            star1.setImageResource(R.drawable.ic_day_star_empty);
            star2.setImageResource(R.drawable.ic_day_star_empty);
            star3.setImageResource(R.drawable.ic_day_star_empty);
        } else {
            if (grade < 3) {
                star3.setImageResource(R.drawable.ic_day_star_empty);
            } else {
                star3.setImageResource(R.drawable.ic_day_star);
            }
            if (grade < 2) {
                star2.setImageResource(R.drawable.ic_day_star_empty);
            } else {
                star2.setImageResource(R.drawable.ic_day_star);
            }
            if (grade < 1) {
                star1.setImageResource(R.drawable.ic_day_star_empty);
            } else {
                star1.setImageResource(R.drawable.ic_day_star);
            }
        }
        starView.setVisibility(View.VISIBLE);
    }

    public void setPlan(WeeklyPlan plan) {
        this.plan = plan;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Always seven cells once a plan is set; position 0 is the start date.
        return plan != null ? 7 : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled cell keeps its old state, so every branch below must set each background,
            // colour, star view and status icon itself.
            convertView = activity.getLayoutInflater().inflate(R.layout.weekly_plan_item, parent, false);
        }

        TextView txtWeekDay = (TextView)convertView.findViewById(R.id.txt_day_of_week);
        txtWeekDay.setTypeface(typeface);
        ImageView bgWeekDay = (ImageView)convertView.findViewById(R.id.bg_week_day);
        TextView txtDay = (TextView)convertView.findViewById(R.id.txt_day_of_month);
        txtDay.setTypeface(typeface);
        View starView = convertView.findViewById(R.id.star_view);
        ImageView weekDayStatus = (ImageView)convertView.findViewById(R.id.week_day_status);
        // Reset to visible because a recycled cell may come from a completed day, which hides this
        // icon.
        weekDayStatus.setVisibility(View.VISIBLE);

        // The same-day check has to come first, because after() compares exact times and could
        // otherwise treat a later time today as a future day.
        Date todayDate = plan.getTodayDate();
        Date dayDate = TimeFormatter.addDays(plan.getStartDate(), position);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dayDate);
        txtWeekDay.setText(TimeFormatter.getWeekDayName(cal.get(Calendar.DAY_OF_WEEK)));
        txtDay.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));

        // 1. 当日 今天
        // 2. 未来的日子 不会有任何内容 / 今天以后的日子还没到呢，急啥？
        // 3. 没有计划的日子（休息日）
        // 4. 已经完成的，有星星等级
        // 5. 有计划但任务没有完成
        if (TimeFormatter.isSameDay(dayDate, todayDate)) { // 1
            // 今天
            bgWeekDay.setImageResource(R.drawable.bg_day_today);
            txtDay.setTextColor(Color.WHITE);

            starView.setVisibility(View.GONE);
            weekDayStatus.setImageResource(R.drawable.ic_day_today);
        } else if (dayDate.after(todayDate)) { // 2
            // 未来
            bgWeekDay.setImageResource(0);
            // Grey is used for locked future days and rest days; past days that have a plan use
            // another colour.
            txtDay.setTextColor(0xffbbbbbb);

            starView.setVisibility(View.GONE);
            weekDayStatus.setImageResource(R.drawable.ic_day_lock);
        } else { // 过去
            bgWeekDay.setImageResource(0);

            // Looked up by position in the week rather than by date; null means the day has no
            // plan.
            WeeklyPlan.DailyPlan dailyPlan = plan.findDayPlan(position);
            if (dailyPlan == null) { // 3
                txtDay.setTextColor(0xffbbbbbb);

                starView.setVisibility(View.GONE);

                weekDayStatus.setImageResource(R.drawable.ic_day_rest);
            } else {
                txtDay.setTextColor(0xffbada03);
                // 此处有计划
                if (dailyPlan.isCompleted()) { // 4
                    // 已完成
                    setDayStars(starView, dailyPlan.getLowestGrade());

                    // A completed day shows stars in place of the status icon.
                    weekDayStatus.setVisibility(View.GONE);
                } else { // 5
                    // 未完成
                    starView.setVisibility(View.GONE);

                    weekDayStatus.setImageResource(R.drawable.ic_day_task_incompleted);
                }
            }
        }
        return convertView;
    }
}
