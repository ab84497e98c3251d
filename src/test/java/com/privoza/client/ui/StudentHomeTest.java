/*
 * Checks a child's screens in Robolectric against TestBackend: the home with its week grid and
 * class news, the weekly plan, the class tab with ranking and class switching, class homework, the
 * older homework home, word review and the Me tab. Each test uses child() to sign in as a parent,
 * create the child, register it in AccountManager and join it to classes by code. It may then save
 * practice grades with practise(), so stars and rankings have data. It then builds an activity
 * with the child's id, waits for network answers with TestBackend.idleUntil, and checks views,
 * drawable resource ids and the intents of started activities.
 */
package com.privoza.client.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Student;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.widget.MarqueeTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The child's home, plan, class tab, homework and word review, and the Me tab: a parent's child in the seed class, with the seed homework (demo21, unit 3). */
@RunWith(RobolectricTestRunner.class)
public class StudentHomeTest {
    /**
     * Id of the child created in the running test; main() and practise() read it, so child() must
     * set it first.
     */
    private int sid;

    @Before
    public void setUp() {
        TestBackend.start();
    }

    /** The parent logs in, creates the child as CreateStudentActivity does and joins the classes by code. */
    private int child(String... classCodes) {
        TestBackend.login("13900000001");
        // Created through the same students request the app uses, then added to AccountManager so
        // screens opened with studentId find the child locally.
        JsonModel r = TestBackend.call(new RequestBuilder("students").putParam("name", "小明").putParam("roleName", "妈妈"), "POST");
        Student s = r.getModel(Student.class, "student");
        AccountManager.getInstance().addStudent(s);
        for (String code : classCodes) {
            // Each code is joined in order, so with two codes the second class is item 1 in the
            // class picker used later.
            TestBackend.call(new RequestBuilder(String.format("students/%d/joinClassByCode", s.getId())).putParam("code", code), "POST");
        }
        return s.getId();
    }

    /** Saves a practice of the seed homework as the practice screens do. */
    private void practise(String type, int score, String grades) {
        // Every call saves against homework 21 on catalogue 3. grades is a JSON array of per-word
        // results and is passed to the request as a string.
        TestBackend.call(new RequestBuilder(String.format("students/%d/words/saveTestGrade", sid)).putParam("practiceType", type)
                .putParam("wordSetId", 21).putParam("catalogueId", 3).putParam("totalScore", score).putParam("grade", grades), "POST");
    }

    private static void settle() {
        // A short idle that lets posted layout and UI tasks run without moving the clock far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static int res(ImageView v) {
        // Checks which resource a view's drawable was created from, so star and status images are
        // compared by id.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private StudentMainActivity main() {
        // Only studentId is passed; the activity loads the rest itself, which the tests wait for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudentMainActivity.class).putExtra("studentId", sid);
        return Robolectric.buildActivity(StudentMainActivity.class, intent).setup().get();
    }

    // the child's home: this week's plan grid and the class news ticker
    @Test
    public void homeShowsWeekGridAndClassNews() {
        sid = child("ABC123");
        StudentMainActivity main = main();
        GridView grid = main.findViewById(R.id.week_grid);
        // The grid is filled after the week's plan arrives, so the test waits for all seven day
        // cells.
        TestBackend.idleUntil(() -> grid.getAdapter().getCount() == 7);
        settle();
        assertEquals("小明", ((TextView) main.findViewById(R.id.child_name)).getText().toString());
        assertEquals(7, grid.getChildCount());
        // Day cells run Monday to Sunday, so getValue() minus 1 gives the cell index. For example,
        // Monday gives 1 and cell 0, Sunday gives 7 and cell 6.
        View today = grid.getChildAt(LocalDate.now().getDayOfWeek().getValue() - 1);
        assertEquals(R.drawable.ic_day_today, res(today.findViewById(R.id.week_day_status)));
        // The 2.1-second idle lets the ticker reach the new-homework message before its current
        // view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        MarqueeTextView ticker = main.findViewById(R.id.class_status);
        assertEquals("王老师布置了新作业：Unit 1 Animals", ((TextView) ticker.getCurrentView()).getText().toString());
    }

    // this week's plan day by day: today's tiles with their stars, a tile opens its practice
    @Test
    public void weeklyPlanTilesOpenTheirPractices() {
        sid = child("ABC123");
        // A grade of 2 gives the first tile two lit stars and a dark third; the second tile has no
        // grade, so its first star is dark.
        practise("select_picture_by_sound", 2, "[{\"wordId\":101,\"grade\":2,\"isCorrect\":1}]");
        StudentMainActivity main = main();
        GridView grid = main.findViewById(R.id.week_grid);
        TestBackend.idleUntil(() -> grid.getAdapter().getCount() == 7);
        main.findViewById(R.id.btn_weekly_play).performClick();
        WeeklyPlayActivity play = TestBackend.follow(main, WeeklyPlayActivity.class);
        settle();
        ViewGroup road = play.findViewById(R.id.week_day_task_content);
        // Four practice tiles are laid out for today.
        assertEquals(4, road.getChildCount());
        View first = road.getChildAt(0);
        assertEquals(R.drawable.ic_practice_star_light, res(first.findViewById(R.id.practice_star_2)));
        assertEquals(R.drawable.ic_practice_star_dark, res(first.findViewById(R.id.practice_star_3)));
        assertEquals(R.drawable.ic_practice_star_dark, res(road.getChildAt(1).findViewById(R.id.practice_star_1)));

        View icon = road.getChildAt(1).findViewById(R.id.practice_icon); // a real touch on the second-column tile
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        // getLocationInWindow gives the icon's top-left. The centre is the icon's size times the
        // road's scale, halved, so the touch lands on the tile as it is drawn.
        float x = at[0] + icon.getWidth() * road.getScaleX() / 2, y = at[1] + icon.getHeight() * road.getScaleY() / 2;
        // The down and up events go through the decor view, so touch dispatch finds the tile
        // rather than performClick calling it directly.
        play.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        play.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        Intent practice = shadowOf(play).getNextStartedActivity();
        assertEquals(LearnWordMeaningActivity.class.getName(), practice.getComponent().getClassName());
        assertEquals("words/catalogues/3/generalTest", practice.getStringExtra("test_url"));
        assertEquals(21, practice.getIntExtra("quiz_set_id", 0));
        assertEquals("demo21", practice.getStringExtra("quiz_set_code"));
        assertEquals(sid, practice.getIntExtra("studentId", 0));
        assertEquals(11, practice.getIntExtra("classId", 0));

        GridView days = play.findViewById(R.id.week_grid);
        // Picks a day other than the checked one: 1 when day 0 is checked, else 0. The day shown
        // with no tasks is a rest fragment.
        int other = days.getCheckedItemPosition() == 0 ? 1 : 0;
        days.performItemClick(days.getChildAt(other), other, 0);
        settle();
        assertTrue(play.getSupportFragmentManager().findFragmentById(R.id.fragment_content) instanceof WeekDayRestFragment);
    }

    // a week that runs into the new year opens on today's day
    @Test
    public void weekAcrossNewYearOpensOnToday() {
        // A plan whose week spans two calendar years, with today as the fifth day.
        String plan = "{\"clazz\":{\"id\":11},\"messages\":[],\"weeklyPlans\":{\"start\":\"2025-12-29\","
                + "\"end\":\"2026-01-04\",\"today\":\"2026-01-02\",\"wordsetPlans\":[]}}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeeklyPlayActivity.class).putExtra("WeeklyPlan", plan);
        WeeklyPlayActivity play = Robolectric.buildActivity(WeeklyPlayActivity.class, intent).setup().get();
        // Position 4 is today's cell counted from the week's start, so the grid opens on today
        // even though the year changes mid-week.
        assertEquals(4, ((GridView) play.findViewById(R.id.week_grid)).getCheckedItemPosition());
    }

    // the class tab: teacher, class code, student count, weekly coin ranking; switching class
    @Test
    public void classTabShowsClassAndRankingAndSwitchesClass() {
        TestBackend.login(TestBackend.TEACHER);
        // The second class's join code is read from the create answer, so the child can join both
        // classes.
        String code2 = TestBackend.call(new RequestBuilder("classes").putParam("name", "三年级二班"), "POST")
                .getModelValue("class").getString("joinCode");
        sid = child("ABC123", code2);
        // coins 5 in the grade is expected to show as the child's 5 ranking points.
        practise("select_picture_by_sound", 3, "[{\"wordId\":101,\"grade\":3,\"isCorrect\":1,\"coins\":5}]");
        StudentMainActivity main = main();
        main.findViewById(R.id.ui1_tab_class).performClick();
        settle();
        TextView teacher = main.findViewById(R.id.txt_teacher_name);
        TestBackend.idleUntil(() -> teacher.getText().length() > 0);
        RecyclerView ranks = main.findViewById(R.id.rank_list);
        // Four ranked children, as the trailing comment counts.
        TestBackend.idleUntil(() -> ranks.getAdapter().getItemCount() == 4); // with the 3 seeded children
        settle();
        assertEquals("老师: 王老师", teacher.getText().toString());
        assertEquals("班级码: ABC123", ((TextView) main.findViewById(R.id.txt_class_code)).getText().toString());
        assertEquals("4", ((TextView) main.findViewById(R.id.txt_class_students)).getText().toString());
        View row = ranks.getChildAt(0);
        assertEquals("小明", ((TextView) row.findViewById(R.id.child_name)).getText().toString());
        assertEquals("5", ((TextView) row.findViewById(R.id.got_points)).getText().toString());

        main.findViewById(R.id.ui1_tab_home).performClick();
        // Leaving the tab and coming back rebuilds it, so the picker icon is checked on the tab
        // after that reload.
        main.findViewById(R.id.ui1_tab_class).performClick();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ic_class_picker).getVisibility());
        main.findViewById(R.id.class_picker).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the class joined second, so its code and name show next.
        shadowOf(picker).clickOnItem(1);
        settle();
        TextView classCode = main.findViewById(R.id.txt_class_code);
        assertEquals("班级码: " + code2, classCode.getText().toString());
        assertEquals("三年级二班", main.getTitle().toString());

        // a class id the child is not in falls back to the first class
        StudentClassFragment stale = new StudentClassFragment();
        Bundle args = new Bundle();
        args.putInt("classId", 999);
        stale.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.ui1_tab_content, stale).commit();
        // contentEquals compares with the CharSequence directly, without converting it to a
        // string.
        TestBackend.idleUntil(() -> "班级码: ABC123".contentEquals(((TextView) main.findViewById(R.id.txt_class_code)).getText()));
    }

    // after a rotation on the class tab the class switch still works
    @Test
    public void classSwitchWorksAfterRotationOnClassTab() {
        TestBackend.login(TestBackend.TEACHER);
        String code2 = TestBackend.call(new RequestBuilder("classes").putParam("name", "三年级二班"), "POST")
                .getModelValue("class").getString("joinCode");
        sid = child("ABC123", code2);
        ActivityController<StudentMainActivity> screen = Robolectric.buildActivity(StudentMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StudentMainActivity.class).putExtra("studentId", sid)).setup();
        screen.get().findViewById(R.id.ui1_tab_class).performClick();
        settle();
        RecyclerView ranks = screen.get().findViewById(R.id.rank_list);
        TestBackend.idleUntil(() -> ranks.getAdapter().getItemCount() == 4);
        // recreate() rebuilds the activity as a rotation would; the picker is then used on the new
        // instance returned.
        StudentMainActivity main = screen.recreate().get();
        settle();
        main.findViewById(R.id.class_picker).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals("班级码: " + code2, ((TextView) main.findViewById(R.id.txt_class_code)).getText().toString());
    }

    // class homework with stars; the homework's practices open
    @Test
    public void classHomeworkShowsStarsAndOpensPractices() {
        sid = child("ABC123");
        practise("select_picture_by_sound", 2, "[{\"wordId\":101,\"grade\":2,\"isCorrect\":1}]");
        StudentMainActivity main = main();
        main.findViewById(R.id.ui1_tab_class).performClick();
        settle();
        View homework = main.findViewById(R.id.btn_class_homework);
        // The homework button is enabled once the class data has loaded, so the test waits before
        // clicking it.
        TestBackend.idleUntil(homework::isEnabled);
        homework.performClick();
        StudentClassDetailActivity detail = TestBackend.follow(main, StudentClassDetailActivity.class);
        RecyclerView list = detail.findViewById(R.id.list);
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        settle();
        View card = list.getChildAt(0);
        assertEquals("Unit 1 Animals", ((TextView) card.findViewById(R.id.catalogue_name)).getText().toString());
        ViewGroup rows = card.findViewById(R.id.homework_detail);
        assertEquals(5, rows.getChildCount()); // four practices and the passage's title row
        // The first row's practice was saved with grade 2, so star 2 shows as got and star 3 as
        // lost.
        assertEquals(R.drawable.ic_homework_star_got, res(rows.getChildAt(0).findViewById(R.id.homework_star_2)));
        assertEquals(R.drawable.ic_homework_star_lost, res(rows.getChildAt(0).findViewById(R.id.homework_star_3)));

        card.performClick();
        PracticeDetailActivity practices = TestBackend.follow(detail, PracticeDetailActivity.class);
        GridView grid = practices.findViewById(R.id.word_practice_grid);
        settle();
        // The practice grid for this homework has two entries; the second one opens
        // LearnWordMeaningActivity.
        assertEquals(2, grid.getAdapter().getCount());
        grid.getChildAt(1).performClick();
        Intent practice = shadowOf(practices).getNextStartedActivity();
        assertEquals(LearnWordMeaningActivity.class.getName(), practice.getComponent().getClassName());
        assertEquals("words/catalogues/3/generalTest", practice.getStringExtra("test_url"));
        assertEquals(21, practice.getIntExtra("quiz_set_id", 0));
        assertEquals(sid, practice.getIntExtra("studentId", 0));
    }

    // the older home: pending homework, today's finished homework, more devices
    @Test
    public void olderHomeShowsPendingFinishedAndMoreDevices() {
        TestBackend.login(TestBackend.TEACHER);
        // Creates a homework with spell_the_word; the child joined after it is created and saves a
        // grade 3 for it below.
        String code = TestBackend.call(new RequestBuilder("words/catalogues/3/newWordSet").putParam("classIds", "11")
                .putParam("practiceTypes", "spell_the_word"), "POST").getModelValue("wordSet").getString("shareCode");
        sid = child("ABC123");
        // The share code is resolved to the homework's id, which saveTestGrade needs.
        int wsId = TestBackend.call(new RequestBuilder("words/wordsets/" + code), "GET").getModelValue("wordSet").getInt("id");
        TestBackend.call(new RequestBuilder(String.format("students/%d/words/saveTestGrade", sid)).putParam("practiceType", "spell_the_word")
                .putParam("wordSetId", wsId).putParam("catalogueId", 3).putParam("totalScore", 3)
                .putParam("grade", "[{\"wordId\":101,\"grade\":3,\"isCorrect\":1}]"), "POST");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudentHomeworkActivity.class).putExtra("studentId", sid);
        StudentHomeworkActivity home = Robolectric.buildActivity(StudentHomeworkActivity.class, intent).setup().get();
        TextView finished = home.findViewById(R.id.btn_homework_finished);
        TestBackend.idleUntil(() -> finished.getVisibility() == View.VISIBLE);
        RecyclerView todo = home.findViewById(R.id.student_todo_list);
        // Two entries are listed, and the second one opens MoreDevicesActivity.
        TestBackend.idleUntil(() -> todo.getAdapter().getItemCount() == 2);
        settle();
        assertEquals("Unit 1 Animals", ((TextView) todo.getChildAt(0).findViewById(R.id.catalogue_name)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.homework_count).getVisibility());

        finished.performClick();
        StudentFinishedHomeworkActivity done = TestBackend.follow(home, StudentFinishedHomeworkActivity.class);
        RecyclerView doneList = done.findViewById(R.id.student_done_list);
        // The finished list is built in its own activity, so the wait also checks that its adapter
        // is set.
        TestBackend.idleUntil(() -> doneList.getAdapter() != null && doneList.getAdapter().getItemCount() == 1);

        // Scrolling first makes the recycler bind item 1, so findViewHolderForAdapterPosition does
        // not return null.
        todo.scrollToPosition(1);
        settle();
        todo.findViewHolderForAdapterPosition(1).itemView.performClick();
        MoreDevicesActivity devices = TestBackend.follow(home, MoreDevicesActivity.class);
        assertEquals("多设备登录", devices.getTitle().toString());
    }

    // word review by skill from the older home
    @Test
    public void olderHomeStartsWordReviewBySkill() {
        sid = child("ABC123");
        practise("select_text_by_sound", 1, "[{\"wordId\":102,\"grade\":1,\"isCorrect\":0}]");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudentHomeworkActivity.class).putExtra("studentId", sid);
        StudentHomeworkActivity home = Robolectric.buildActivity(StudentHomeworkActivity.class, intent).setup().get();
        RecyclerView todo = home.findViewById(R.id.student_todo_list);
        TestBackend.idleUntil(() -> todo.getAdapter().getItemCount() == 3);
        todo.scrollToPosition(2);
        settle();
        todo.findViewHolderForAdapterPosition(2).itemView.performClick();
        TestBackend.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent review = shadowOf(home).getNextStartedActivity();
        assertEquals(LearnWordMeaningActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(sid, review.getIntExtra("studentId", 0));
        assertTrue(review.getBooleanExtra("need_cache", false));
        // The review's words JSON includes the "dog" entry.
        assertTrue(review.getStringExtra("words").contains("\"dog\""));
    }

    // The Me tab: alarm entry and logout
    @Test
    public void meTabOpensAlarmAndLogsOut() {
        sid = child("ABC123");
        StudentMainActivity main = main();
        main.findViewById(R.id.ui1_tab_me).performClick();
        settle();
        assertEquals("小明", ((TextView) main.findViewById(R.id.child_name)).getText().toString());
        main.findViewById(R.id.alarm_status).performClick();
        Intent alarm = shadowOf(main).getNextStartedActivity();
        assertEquals(AlarmSettingsActivity.class.getName(), alarm.getComponent().getClassName());
        assertEquals(sid, alarm.getIntExtra("studentId", 0));

        main.findViewById(R.id.logout).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logging out finishes the main screen and clears the students held by AccountManager.
        assertTrue(main.isFinishing());
        assertTrue(AccountManager.getInstance().getStudents().isEmpty());
    }

    // The Me tab after the child was deleted on another phone: logout is still there
    @Test
    public void meTabOfAChildDeletedElsewhereStillLogsOut() {
        sid = child("ABC123");
        // The child is deleted on the backend first, so the main screen starts for an id the
        // server no longer has.
        TestBackend.call(new RequestBuilder(String.format("students/%d", sid)), "DELETE");
        StudentMainActivity main = main();
        // The wait runs until the app drops the child from AccountManager; logout must still reach
        // LoginActivity.
        TestBackend.idleUntil(() -> AccountManager.getInstance().getStudent(sid) == null);
        main.findViewById(R.id.ui1_tab_me).performClick();
        settle();
        main.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
