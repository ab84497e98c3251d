/*
 * Renders one day of a class's weekly plan as a winding road of practice icons, using the shared
 * WordCache for the student and class given in the fragment arguments. onViewCreated reads those
 * arguments and calls renderPracticeViews. That method finds the day plan, inflates one road
 * segment per practice item, places the segments in a repeating three-step zigzag and scales the
 * whole container to the screen width. When the fragment is enabled and quiz sets exist, icons are
 * clickable and launch practice screens with request code 0. onActivityResult for that code copies
 * fresh plan data from the cache into currentLesson and renders again.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.WeeklyPlan;
import com.privoza.client.model.WordCache;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class DayFragment extends BaseFragment {
    /**
     * Copied from the arguments in onViewCreated: dayIndex selects the plan through findDayPlan,
     * while studentId and classId select the cached student and its weekly plan.
     */
    private int dayIndex;
    private int studentId;
    private int classId;
    /**
     * Together with a non-empty quizSets list, this decides whether icons are clickable, show
     * stars and take their data from the quiz sets instead of the configs.
     */
    private boolean enabled;
    private float scaleFactor;
    private FrameLayout taskContainer;

    /**
     * Day plan found by the last render; onActivityResult matches refreshed plans against its id,
     * so it must be set before a result arrives.
     */
    private WeeklyPlan.DailyPlan currentLesson;
    private List<Assignment> quizSets;
    /**
     * Indexed in step with quizSets: item i here pairs with quiz set i when results are shown.
     */
    private List<WeeklyPlan.DailyPlan.WordsetConfig> practiceItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_week_day_task, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one the practice click handler uses, so this refreshes the day
        // after a practice screen closes.
        if (requestCode == 0) {
            for (WeeklyPlan weeklyPlan : WordCache.getInstance().getHomeV3Student(studentId).getClassWeeklyPlans()) {
                if (weeklyPlan.getClazz().getId() == classId) {
                    for (WeeklyPlan.DailyPlan dailyPlan : weeklyPlan.getWordsetPlans()) {
                        // Only the data is copied into the existing day plan object;
                        // renderPracticeViews then looks the day up again and redraws from the
                        // cache.
                        if (dailyPlan.getId() == currentLesson.getId()) {
                            currentLesson.setData(dailyPlan.getData());
                            renderPracticeViews();
                            return;
                        }
                    }
                }
            }
        }
        // Reached for other request codes, or when no cached plan matches the class and the day
        // id.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Screen width divided by 720 times the density: for example, width 1080 at density 3
        // gives 1080 / 2160 = 0.5, which later shrinks the road to half size.
        scaleFactor = DisplayUtils.getScreenWidth() / (720.0f * DisplayUtils.getDensity());

        taskContainer = (FrameLayout) view.findViewById(R.id.week_day_task_content);
        // Keys missing from the Bundle read as false or 0.
        enabled = getArguments().getBoolean("enabled");
        dayIndex = getArguments().getInt("day");
        studentId = getArguments().getInt("studentId");
        classId = getArguments().getInt("classId");

        renderPracticeViews();
    }

    private void renderPracticeViews() {
        // Stops at the first weekly plan of the class; if none matches, currentLesson keeps what
        // the previous render stored, and when that is null nothing is drawn.
        for (WeeklyPlan weeklyPlan : WordCache.getInstance().getHomeV3Student(studentId).getClassWeeklyPlans()) {
            if (weeklyPlan.getClazz().getId() == classId) {
                currentLesson = weeklyPlan.findDayPlan(dayIndex);
                break;
            }
        }

        if (currentLesson != null) {
            practiceItems = currentLesson.getWordsetConfigs();
            quizSets = currentLesson.getWordsets();

            // Clearing first lets this method run again after a practice result without stacking
            // duplicate segments.
            taskContainer.removeAllViews();

            int generalLeftMargin = ListUtils.dpToPx(47.0f);

            LayoutInflater inflater = getActivity().getLayoutInflater();
            // hasResult is the same for every item, so a day is either fully interactive or fully
            // locked.
            boolean hasResult = enabled && ListUtils.sizeOf(quizSets) > 0;
            // True when no interactive item has come yet or the previous one was graded, meaning
            // the landmark should move to the current item.
            boolean foundFinished = true;
            // landmarkTopMargin and generalLeftMargin give each segment's top-left offset inside
            // the FrameLayout; bottomMargin holds the horizontal step taken from the first
            // segment's width.
            int landmarkTopMargin = 0;

            int bottomMargin = 0;

            for (int i = 0; i < ListUtils.sizeOf(practiceItems); ++i) {
                final Assignment assignment;
                final GradeEntry gradeEntry;
                final PracticeManager.PracticeType practiceType;
                int configId;

                // With results shown, values come from quiz set i, so quizSets must be at least as
                // long as practiceItems; otherwise the config supplies the catalogue id and
                // practice type string.
                configId = enabled && ListUtils.sizeOf(quizSets) > 0 ? quizSets.get(i).getCatalogue().getId() : practiceItems.get(i).getCatalogue();
                assignment = enabled && ListUtils.sizeOf(quizSets) > 0 ? quizSets.get(i) : null; // note: assignment may be null
                // Only the first grade of the quiz set feeds the label, paragraph id and stars.
                gradeEntry = enabled && ListUtils.sizeOf(quizSets) > 0 ? quizSets.get(i).getAllGrades().get(0) : null; // note: gradeEntry may be null
                final int finalPractice = configId;

                final PracticeManager manager = PracticeManager.getInstance();
                final String type = enabled && ListUtils.sizeOf(quizSets) > 0 ? gradeEntry.getLabel() : practiceItems.get(i).getPracticeType();
                // The manager maps the type string to the icon, title and key used below.
                practiceType = manager.getPracticeType(type);

                // getRoadLayout picks the segment shape that matches this item's position in the
                // zigzag.
                View taskView = inflater.inflate(getRoadLayout(i), taskContainer, false);
                CircleImageView practiceIcon = (CircleImageView) taskView.findViewById(R.id.practice_icon);

                practiceIcon.setImageResource(practiceType.iconRes);
                practiceIcon.setBorderColorResource(hasResult ? R.color.practice_enabled_border : R.color.practice_disabled_border);
                ((TextView) taskView.findViewById(R.id.practice_name)).setText(practiceType.title);

                // set landmark
                View landmark = taskView.findViewById(R.id.landmark);
                View starView = taskView.findViewById(R.id.star_view);
                taskView.setEnabled(hasResult);
                if (hasResult) {
                    practiceIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Records are cleared before each launch so the new practice starts
                            // without leftover results.
                            manager.clearRecords();
                            Intent intent;
                            // The pp_imitate key has its own screen; every other key gets its
                            // intent from PracticeManager.
                            if ("pp_imitate".equals(practiceType.key)) {
                                intent = new Intent(activity, PicturebookImitate2Activity.class);
                            } else {
                                intent = PracticeManager.createIntent(activity, practiceType.key);
                            }

                            int paragraphId = gradeEntry.getParagraphId();
                            intent.putExtra("test_url", manager.buildTestUrl(practiceType.key, finalPractice, paragraphId));
                            intent.putExtra("paragraph_id", paragraphId);
                            intent.putExtra("quiz_set_id", assignment.getId());
                            intent.putExtra("quiz_set_code", assignment.getShareCode());
                            intent.putExtra("quiz_set", assignment.toJSONString());
                            intent.putExtra("studentId", studentId);
                            intent.putExtra("classId", classId);
                            // Request code 0 routes the return through onActivityResult, which
                            // refreshes and redraws this day.
                            startActivityForResult(intent, 0);
                        }
                    });
                    // Trace with items graded, graded, ungraded, graded: the landmark appears on
                    // the first, moves to the second, then to the third, and stays there. It
                    // therefore ends on the first ungraded item, or on the last item if all are
                    // graded.
                    if (foundFinished) {
                        // The current view is not added yet, so the last child is the previous
                        // segment whose landmark is being replaced.
                        hideLastLandmark();
                        landmark.setVisibility(View.VISIBLE);
                        foundFinished = false;
                    }
                    setStarRating(starView, gradeEntry.getGrade());
                    taskView.findViewById(R.id.frame_practice_locked).setVisibility(View.GONE);
                    if (gradeEntry.hasGrade()) {
                        foundFinished = true;
                    }
                } else {
                    // Locked items keep the lock frame from the layout and hide the landmark and
                    // stars.
                    landmark.setVisibility(View.INVISIBLE);
                    starView.setVisibility(View.INVISIBLE);
                }

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(generalLeftMargin, landmarkTopMargin, 0, 0);
                taskView.setLayoutParams(layoutParams);
                // Unspecified specs give the natural size, which the next position and the
                // first-item gap depend on.
                taskView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                if (i == 0) { // take the width of the first item as gap size
                    bottomMargin = taskView.getMeasuredWidth() - ListUtils.dpToPx(3.0f);
                }

                taskContainer.addView(taskView);

                // Positions cycle every three items. After i % 3 == 0, the next segment moves
                // right by bottomMargin and down by this height less 55 dp. After i % 3 == 1, it
                // jumps to x = 108 dp and 73 dp lower. After i % 3 == 2, it returns to x = 47 dp
                // and 19 dp lower.
                if ((i + 1) % 3 == 1) {
                    generalLeftMargin += bottomMargin;
                    landmarkTopMargin += taskView.getMeasuredHeight() - ListUtils.dpToPx(55.0f);
                } else if ((i + 1) % 3 == 2) {
                    generalLeftMargin = ListUtils.dpToPx(108.0f);
                    landmarkTopMargin += ListUtils.dpToPx(73.0f);
                } else {
                    generalLeftMargin = ListUtils.dpToPx(47.0f);
                    landmarkTopMargin += ListUtils.dpToPx(19.0f);
                }
            }

            // View scaling does not change layout size, so the container is measured unscaled and
            // scaled around its top-left corner. It is then given layout params of the scaled size
            // so its parent reserves only the visible area.
            taskContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int width = taskContainer.getMeasuredWidth();
            int height = taskContainer.getMeasuredHeight();
            taskContainer.setPivotX(0);
            taskContainer.setPivotY(0);
            taskContainer.setScaleX(scaleFactor);
            taskContainer.setScaleY(scaleFactor);
            taskContainer.setLayoutParams(new FrameLayout.LayoutParams((int) (width * scaleFactor), (int) (height * scaleFactor)));
        }
    }

    /**
     * Hides the landmark of the most recently added segment; does nothing while the container is
     * empty.
     */
    private void hideLastLandmark() {
        int childCount = taskContainer.getChildCount();
        if (childCount > 0) {
            taskContainer.getChildAt(childCount - 1).findViewById(R.id.landmark)
                .setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Star k is lit when score is at least k, so a score of 2 lights the first two stars and
     * darkens the third; 0 or less leaves all three dark.
     */
    private static void setStarRating(View myStarView, int score) {
        ImageView myStar1 = (ImageView) myStarView.findViewById(R.id.practice_star_1);
        ImageView myStar2 = (ImageView) myStarView.findViewById(R.id.practice_star_2);
        ImageView myStar3 = (ImageView) myStarView.findViewById(R.id.practice_star_3);
        if (score == 0) {

            myStar1.setImageResource(R.drawable.ic_practice_star_dark);
            myStar2.setImageResource(R.drawable.ic_practice_star_dark);
            myStar3.setImageResource(R.drawable.ic_practice_star_dark);
        } else {


            if (score < 3) {
                myStar3.setImageResource(R.drawable.ic_practice_star_dark);
            } else {
                myStar3.setImageResource(R.drawable.ic_practice_star_light);
            }
            if (score < 2) {
                myStar2.setImageResource(R.drawable.ic_practice_star_dark);
            } else {
                myStar2.setImageResource(R.drawable.ic_practice_star_light);
            }
            if (score < 1) {
                myStar1.setImageResource(R.drawable.ic_practice_star_dark);
            } else {
                myStar1.setImageResource(R.drawable.ic_practice_star_light);
            }
        }
    }

    /**
     * Index 0 uses the start segment; after that the shapes cycle by i % 3, so indices 1, 2, 3, 4
     * map to road_2, road_3, road_4, road_2.
     */
    private int getRoadLayout(int i) {
        int layoutId = R.layout.week_day_road_1;
        if (i != 0) {
            switch (i % 3) {
                case 2:
                    layoutId = R.layout.week_day_road_3;
                    break;
                case 1:
                    layoutId = R.layout.week_day_road_2;
                    break;
                case 0:
                    layoutId = R.layout.week_day_road_4;
                    break;
                default:
                    break;
            }
        }
        return layoutId;
    }
}
