/*
 * Home screen for a student: avatar and name, the weekly plan's date range, a grid for that plan
 * and a scrolling ticker of its message titles, with buttons for plan play, broadcast and
 * bookshelf. onCreate resolves the student id and starts a dashboard fetch whose returned value is
 * kept at once. onViewCreated builds the views and draws from that value. The fetch callback then
 * draws again with fresh data or reports the error. currentPlan, the first class weekly plan, is
 * shared by the grid adapter, the play launch and the refresh after playing.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.Message2;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Student;
import com.privoza.client.model.StudentProgress;
import com.privoza.client.model.WeeklyPlan;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;
import com.privoza.client.widget.MarqueeTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StudentHomeFragment extends BaseFragment {

    /**
     * Loaded from assets in onCreate, before onViewCreated applies it to the week text.
     */
    private Typeface chalkboardFont;

    private int studentId;
    /**
     * Shared state behind the avatar, name, week and avatar click. loadDashboard replaces it.
     */
    private StudentProgress dashboard;
    private ImageView avatar;
    private TextView nameView;
    private TextView weekText;
    private MarqueeTextView statusView;
    private GridView weekGrid;

    private WeeklyPlanAdapter weekAdapter;
    /**
     * Null until showWeek finds a plan; while null, the play button and grid clicks do nothing.
     */
    private WeeklyPlan currentPlan;

    /**
     * Has no methods; onAttach only requires the host activity to implement it.
     */
    public static interface StudentHomeListener {
    }

    /**
     * The host activity, cast in onAttach.
     */
    private StudentHomeListener listener;

    /**
     * The dashboard is never null (the cache hands back an empty one when it has nothing); this
     * check covers only the student inside it.
     */
    private void showChild() {
        Student student = dashboard.getStudent();
        if (student != null) {
            ListUtils.loadImage(avatar, student.getAvatarUrl(), R.drawable.ic_default_avatar);
            nameView.setText(student.getName());
        }
    }

    /**
     * Only the first plan is shown. Example: plans [A, B] show A. With no plans, the earlier week
     * text, grid and currentPlan are left as they were.
     */
    private void showWeek() {
        List<WeeklyPlan> plans = dashboard.getClassWeeklyPlans();
        if (ListUtils.size(plans) != 0) {
            currentPlan = plans.get(0);
            Date start = currentPlan.getStartDate();
            Date end = currentPlan.getEndDate();
            weekText.setText(TimeFormatter.formatDateRange(start, end));
            weekAdapter.setPlan(currentPlan);

            // Each message title becomes one ticker entry, in list order.
            List<Message2> messages = currentPlan.getMessages();
            List<String> items = new ArrayList<>();
            for (Message2 message: messages) {
                items.add(message.getTitle());
            }
            statusView.setTextList(items);
        }
    }

    /**
     * Request code 1 makes onActivityResult refresh the plan when play returns.
     */
    private void openWeeklyPlay() {
        if (currentPlan != null) {
            Intent intent = new Intent(getActivity(), WeeklyPlayActivity.class);
            intent.putExtra("studentId", studentId);
            intent.putExtra("WeeklyPlan", currentPlan.toJSONString());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * The returned value is kept at once. The callback redraws the child and week on success and
     * hands errors to ErrorHandler, keeping the earlier dashboard.
     */
    private void loadDashboard(int studentId) {
        dashboard = WordCache.getInstance().fetchHomeV3(studentId, new ItemListener<StudentProgress>() {
            @Override
            public void onResult(ApiException error, StudentProgress data) {
                if (error == null) {
                    dashboard = data;
                    showChild();
                    showWeek();
                } else {
                    ErrorHandler.handleApiException(activity, error);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_student_home_2, container, false);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only code 0 checks the result code; code 1 refreshes after any result.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing "studentId" extra gives 0, and that id is still loaded.
                    studentId = data.getIntExtra("studentId", 0);
                    loadDashboard(studentId);
                }
                break;
            case 1:
                if (currentPlan != null) {
                    // Reads the student's dashboard from WordCache, finds the plan for the same
                    // class id and copies its JSON into currentPlan. That is the object the
                    // adapter holds, so resetting the adapter shows the new progress.
                    StudentProgress latest = WordCache.getInstance().getHomeV3Student(studentId);
                    for (WeeklyPlan plan: latest.getClassWeeklyPlans()) {
                        if (plan.getClazz().getId() == currentPlan.getClazz().getId()) {
                            currentPlan.setJson(plan.getJson());
                            weekAdapter.setPlan(currentPlan);
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (StudentHomeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnClassSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onViewCreated, which sets this font on the week text.
        chalkboardFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/chalkboard-bold.ttf");
        studentId = Preferences.getInt("last_choosed_child", 0);
        // Falls back to the account's first student; any exception, such as no students, leaves
        // studentId at 0.
        if (studentId == 0) {
            try {
                studentId = AccountManager.getInstance().getStudents().get(0).getId();
            } catch (Exception ignored) { }
        }

        loadDashboard(studentId);

        // Refreshes the current user with no listener, so nothing here waits for the result.
        AccountManager.getInstance().fetchCurrentUser((ListListener) null);

        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle saveInstance) {
        super.onViewCreated(view, saveInstance);

        avatar = (ImageView) view.findViewById(R.id.child_avatar);
        nameView = (TextView) view.findViewById(R.id.child_name);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the dashboard has a student.
                if (dashboard.getStudent() == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), StudentProfileActivity.class);
                intent.putExtra("studentId", studentId);
                intent.putExtra("child", dashboard.getStudent().toJSONString());
                startActivity(intent);
            }
        });

        weekText = (TextView) view.findViewById(R.id.txt_week);
        weekText.setTypeface(chalkboardFont);
        statusView = (MarqueeTextView) view.findViewById(R.id.class_status);
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        statusView.setItemPresentDuration(2000L);
        weekGrid = (GridView) view.findViewById(R.id.week_grid);
        // A transparent selector means tapped cells show no highlight. Every cell opens the same
        // plan play.
        weekGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        weekGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openWeeklyPlay();
            }
        });
        // currentPlan may still be null here; showWeek sets the plan on the adapter once one
        // exists.
        weekAdapter = new WeeklyPlanAdapter(getActivity(), currentPlan);
        weekGrid.setAdapter(weekAdapter);

        View playButton = view.findViewById(R.id.btn_weekly_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeeklyPlay();
            }
        });

        View radioButton = view.findViewById(R.id.btn_student_radio);
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BroadcastActivity.class);
                intent.putExtra("studentId", studentId);
                startActivity(intent);
            }
        });

        View booksButton = view.findViewById(R.id.btn_student_books);
        booksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BookshelfActivity.class);
                intent.putExtra("studentId", studentId);
                startActivity(intent);
            }
        });

        // Draws from the dashboard kept in onCreate so the screen is filled before the fetch
        // callback runs.
        showChild();
        showWeek();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The ticker pauses and resumes with the fragment's own pause and resume.
        statusView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        statusView.resume();
    }
}
