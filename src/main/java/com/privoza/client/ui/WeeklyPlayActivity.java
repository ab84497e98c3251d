/*
 * Shows one class's week plan, parsed from the "WeeklyPlan" JSON extra, as a seven-cell grid with
 * one day's content below it. DayAdapter styles each cell as today, a locked future day, or a past
 * day that is a rest day, incomplete, or completed with stars. Tapping a cell calls selectDay,
 * which swaps that day's fragment into fragment_content, and getFragment builds each fragment once
 * and keeps it. refresh fills the title and message marquee, computes todayIndex and checks
 * today's cell. onActivityResult reloads the plan JSON from WordCache. The plan must be parsed and
 * refresh run before selectDay, because getCount, getFragment and the default day all depend on
 * them.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Message2;
import com.privoza.client.model.WeeklyPlan;
import com.privoza.client.model.WordCache;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.TimeFormatter;
import com.privoza.client.widget.MarqueeTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeeklyPlayActivity extends BaseActivity {
    private TextView weekTitle;
    private MarqueeTextView classStatus;
    private Typeface typeface;
    /**
     * -1 means no day fragment has been shown yet; selectDay tests for it, and onSaveInstanceState
     * saves it.
     */
    private int selectedDay = -1;
    /**
     * Built lazily with seven null slots, one per day index; a slot gets a fragment the first time
     * that day is requested and keeps it afterwards.
     */
    private List<Fragment> fragments;

    private GridView weekGrid;
    private DayAdapter adapter;

    private WeeklyPlan weeklyPlan;
    /**
     * Days from the plan's start date to today, set in refresh; getFragment uses it to enable days
     * up to and including today.
     */
    private int todayIndex;
    private int classId;
    private int studentId;

    private class DayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Once a plan exists the grid always has exactly seven day cells; before that it is
            // empty.
            return weeklyPlan != null ? 7 : 0;
        }

        @Override
        public Object getItem(int position) {
            // Cells carry no item object or id; the grid is driven only by positions.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Fills the first `stars` of the three stars and empties the rest, so 2 fills star1 and
         * star2 and 0 empties all three. It then shows the star view again, because other branches
         * of getView hide it on cells that may be recycled.
         */
        private void setStars(View view, int stars) {
            ImageView star1 = (ImageView) view.findViewById(R.id.day_star_1);
            ImageView star2 = (ImageView) view.findViewById(R.id.day_star_2);
            ImageView star3 = (ImageView) view.findViewById(R.id.day_star_3);

            if (stars == 0) {
                star1.setImageResource(R.drawable.ic_day_star_empty);
                star2.setImageResource(R.drawable.ic_day_star_empty);
                star3.setImageResource(R.drawable.ic_day_star_empty);
            } else {
                if (stars < 3) {
                    star3.setImageResource(R.drawable.ic_day_star_empty);
                } else {
                    star3.setImageResource(R.drawable.ic_day_star);
                }

                if (stars < 2) {
                    star2.setImageResource(R.drawable.ic_day_star_empty);
                } else {
                    star2.setImageResource(R.drawable.ic_day_star);
                }

                if (stars < 1) {
                    star1.setImageResource(R.drawable.ic_day_star_empty);
                } else {
                    star1.setImageResource(R.drawable.ic_day_star);
                }
            }
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.weekly_plan_checkable_item, parent, false);
            }

            TextView txtDay = (TextView)itemView.findViewById(R.id.txt_day_of_week);
            txtDay.setTypeface(typeface);
            ImageView bgDay = (ImageView)itemView.findViewById(R.id.bg_week_day);
            TextView txtDayOfMonth = (TextView)itemView.findViewById(R.id.txt_day_of_month);
            txtDayOfMonth.setTypeface(typeface);
            View starView = itemView.findViewById(R.id.star_view);
            ImageView statusView = (ImageView)itemView.findViewById(R.id.week_day_status);

            // Each cell's date is the plan's start date plus its position, so position 3 is three
            // days after the start.
            Date today = weeklyPlan.getTodayDate();
            Date thisDate = TimeFormatter.addDays(weeklyPlan.getStartDate(), position);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(thisDate);

            txtDay.setText(TimeFormatter.getWeekDayName(calendar.get(Calendar.DAY_OF_WEEK)));
            txtDayOfMonth.setText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));

            // The same-day test must run before after(), because after() compares exact instants
            // and a later time on today could count as after.
            if (TimeFormatter.isSameDay(thisDate, today)) {
                bgDay.setImageResource(R.drawable.select_week_day_today);
                txtDayOfMonth.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                txtDayOfMonth.setTextColor(getResources().getColorStateList(R.color.weekly_plan_today));
                starView.setVisibility(View.GONE);
                statusView.setImageResource(R.drawable.ic_day_today);
            } else if (thisDate.after(today)) {
                bgDay.setImageResource(R.drawable.select_week_day_selected);
                // Future days get muted day-of-month text and a lock icon, with no stars.
                txtDayOfMonth.setTextColor(0xffbbbbbb);
                starView.setVisibility(View.GONE);
                statusView.setImageResource(R.drawable.ic_day_lock);
            } else {
                bgDay.setImageResource(R.drawable.select_week_day_selected);
                // history date
                WeeklyPlan.DailyPlan plan = weeklyPlan.findDayPlan(position);
                if (plan == null) {
                    // a rest day
                    txtDayOfMonth.setTextColor(0xffbbbbbb);
                    starView.setVisibility(View.GONE);
                    statusView.setImageResource(R.drawable.ic_day_rest);
                } else {
                    txtDayOfMonth.setTextColor(0xffbada03);
                    if (plan.isCompleted()) {
                        // A completed day shows as many stars as its lowest grade, drawn by
                        // setStars.
                        setStars(starView, plan.getLowestGrade());
                        statusView.setVisibility(View.GONE);
                    } else {
                        starView.setVisibility(View.GONE);
                        statusView.setImageResource(R.drawable.ic_day_task_incompleted);
                    }
                }
            }

            return itemView;
        }
    }

    /**
     * Reselecting the current day does nothing. When both the current and the new day are rest
     * days, no transaction runs and selectedDay keeps the earlier day, so the rest page already
     * shown stays without animating.
     */
    private void selectDay(int day) {
        if (day != selectedDay) {
            Fragment fragment = getFragment(day);
            // The -1 test comes first, so short-circuiting keeps getFragment from ever being
            // called with -1.
            if (selectedDay == -1 ||
                    !(fragment instanceof WeekDayRestFragment && getFragment(selectedDay) instanceof WeekDayRestFragment)) {
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                // The same slide-and-fade pair is given for the forward and the back-stack
                // animations.
                t.setCustomAnimations(R.anim.fragment_slide_alpha_enter, R.anim.fragment_slide_alpha_exit,
                        R.anim.fragment_slide_alpha_enter, R.anim.fragment_slide_alpha_exit);
                t.replace(R.id.fragment_content, fragment);
                t.commit();
                selectedDay = day;
            }
        }
    }


    /**
     * A day without a plan gets a WeekDayRestFragment; a day with one gets a DayFragment whose
     * arguments carry the day, student, class and whether it is enabled. Since the result is kept
     * in fragments, a plan reloaded later does not change the type or the arguments of a fragment
     * already built.
     */
    private Fragment getFragment(int day) {
        if (fragments == null) {
            fragments = new ArrayList<Fragment>();
            for (int i=0; i< 7; i++) {
                fragments.add(null);
            }
        }

        WeeklyPlan.DailyPlan dayPlan = weeklyPlan.findDayPlan(day);

        Fragment fragment = fragments.get(day);
        if (fragment == null) {
            if (dayPlan == null) {
                fragment = new WeekDayRestFragment();
            } else {
                fragment = new DayFragment();
                Bundle bundle = new Bundle();
                // Today and earlier days are enabled; later days open disabled.
                bundle.putBoolean("enabled", day <= todayIndex);
                bundle.putInt("day", day);
                bundle.putInt("studentId", studentId);
                bundle.putInt("classId", classId);
                fragment.setArguments(bundle);
            }
            fragments.set(day, fragment);
        }
        return fragment;
    }

    /**
     * Redraws everything that comes from the plan: the date-range title, the grid, the message
     * titles in the marquee, and the checked cell for today.
     */
    private void refresh() {
        Date today = weeklyPlan.getTodayDate();
        Date startDate = weeklyPlan.getStartDate();
        Date endDate = weeklyPlan.getEndDate();

        weekTitle.setText(TimeFormatter.formatDateRange(startDate, endDate));
        adapter.notifyDataSetChanged();
        List<Message2> messages = weeklyPlan.getMessages();
        List<String> list = new ArrayList<>();
        for (Message2 m :messages) {
            list.add(m.getTitle());
        }
        classStatus.setTextList(list);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(today);
        // Day-of-year difference; when today falls in the year after the start date, the start
        // year's length is added so the index stays correct across the year boundary.
        int t = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        calendar.setTime(startDate);
        int t2 = calendar.get(Calendar.DAY_OF_YEAR);
        if (year > calendar.get(Calendar.YEAR)) {
            // The calendar now holds the start date, so getActualMaximum gives the start year's
            // length, 365 or 366.
            t += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        // For example, a start on day 363 of a 365-day year and today on day 2 of the next year
        // give 2 + 365 - 363 = 4.
        todayIndex = t - t2;
        // Marks today's cell as checked in the grid.
        weekGrid.setItemChecked(todayIndex, true);
    }

    /**
     * Any returning activity triggers a reload: the plan with this classId is taken from the
     * student's cached class plans and its JSON is copied into weeklyPlan. refresh is not called,
     * so the title, messages and todayIndex stay as they were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        WordCache wordCache = WordCache.getInstance();
        for (WeeklyPlan p : wordCache.getHomeV3Student(studentId).getClassWeeklyPlans()) {
            if (p.getClazz().getId() == classId) {
                weeklyPlan.setJson(p.getJson());
                adapter.notifyDataSetChanged();
                break;
            }
        }
        // The data change can reset the grid's check, so the selected day is checked again.
        weekGrid.setItemChecked(selectedDay, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String planJson = intent.getStringExtra("WeeklyPlan");
        if (planJson == null) {
            finish();
            return;
        }

        // A missing studentId defaults to 0 and is passed to day fragments as it is.
        studentId = intent.getIntExtra("studentId", 0);
        setContentView(R.layout.activity_weekly_play);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/chalkboard-bold.ttf");

        View btnBack = findViewById(R.id.action_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Text is scaled against a 720-pixel-wide screen, so on a 1080-pixel screen the factor is
        // 1.5, giving 18dip for the week title and 24dip for the marquee items.
        float density = DisplayUtils.getScreenWidth() / 720.0f;

        weekTitle = (TextView)findViewById(R.id.txt_week);
        weekTitle.setTypeface(typeface);
        weekTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * density);

        classStatus = (MarqueeTextView)findViewById(R.id.class_status);
        classStatus.setTextColor(Color.WHITE);
        classStatus.setItemTextSize(TypedValue.COMPLEX_UNIT_DIP, 16 * density);

        classStatus.setItemPresentDuration(2000);

        weekGrid = (GridView)findViewById(R.id.week_grid);
        // A transparent selector hides the grid's default press highlight, leaving only the cell
        // drawables.
        weekGrid.setSelector(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        weekGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                selectDay(position);
            }
        });

        // The plan must exist before the adapter is attached and refresh runs, since both read it.
        weeklyPlan = new WeeklyPlan(JSONObject.parseObject(planJson));
        classId = weeklyPlan.getClazz().getId();

        adapter = new DayAdapter();
        weekGrid.setAdapter(adapter);

        refresh();
        if (savedInstanceState == null) {
            // A fresh start opens today's day; a restored one reopens the saved day, falling back
            // to today if the key is missing.
            selectDay(todayIndex);
        } else {
            selectDay(savedInstanceState.getInt("weeklyplay.selected_day", todayIndex));
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The marquee runs only while the activity is in the foreground; onResume starts it again.
        classStatus.stopMarquee();
    }

    @Override
    protected void onResume() {
        super.onResume();
        classStatus.startMarquee();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The selected day is stored before super saves the rest, under the key onCreate reads
        // back.
        outState.putInt("weeklyplay.selected_day", selectedDay);
        super.onSaveInstanceState(outState);
    }
}
