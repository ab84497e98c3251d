/*
 * Robolectric tests that drive the teacher's screens against TestBackend: creating a class, the
 * class hub, the class homework list, the review of one homework and its drill-downs to a
 * practice, a student and a recording. Most tests seed a class with classWithPractice and then
 * walk the screens in the order a teacher would. Shared helpers chain into each other:
 * homeworkList opens the list, review clicks its top card, and recordingsOf continues from review
 * into one student's recordings. Each step waits on a view condition through TestBackend.idleUntil
 * before reading text, and TestBackend.follow gives the next screen as a live activity.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.IntentRouter;
import com.privoza.client.widget.ImageShareDialog;
import com.privoza.client.widget.InviteStudentDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static com.privoza.client.ui.ClassCommunityTest.classJson;
import static com.privoza.client.ui.ClassCommunityTest.classWithPractice;
import static com.privoza.client.ui.ClassCommunityTest.listTexts;
import static com.privoza.client.ui.ClassCommunityTest.showing;
import static com.privoza.client.ui.ClassCommunityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A teacher's classes and the review of a homework. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TeacherClassTest {

    /**
     * Runs before every test, so each one starts from the backend as TestBackend.start leaves it,
     * with no data left over from another test.
     */
    @Before
    public void setUp() {
        TestBackend.start();
    }

    /**
     * Depth-first, pre-order search that returns the first view whose String tag starts with
     * prefix, or null when none does; views with non-String tags are skipped but their children
     * are still searched. Callers end a student prefix with a colon so that id 1 looks for "1:"
     * and does not match a row tagged "12:".
     */
    static View byTag(View v, String prefix) {
        if (v.getTag() instanceof String && ((String) v.getTag()).startsWith(prefix)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byTag(((ViewGroup) v).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Every class screen here gets the same "class" extra from classJson, so the hub, list and
     * review all open the same seeded class.
     */
    private static Intent classIntent() {
        return new Intent().putExtra("class", classJson());
    }

    /** The class homework list as the hub opens it; the newest homework (the one just assigned) on top. */
    private static ClassHomeworkActivity homeworkList(int count) {
        // setup() takes the activity through create, start and resume. The wait needs both the
        // expected item count and at least one laid-out child, so callers can use getChildAt(0)
        // without it being null.
        ClassHomeworkActivity a = Robolectric.buildActivity(ClassHomeworkActivity.class, classIntent()).setup().get();
        RecyclerView list = a.findViewById(R.id.homework_list);
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() == count && list.getChildCount() > 0);
        return a;
    }

    /** Review of the homework just assigned, opened from the class homework list. */
    private static ListenRepeatActivity recordingsOf(int studentId) {
        // Goes from the review to the first practice's follow-up item, then to one student's row,
        // then to that student's recordings. The student row is clicked only after the wait has
        // found it under the "id:" tag prefix.
        HomeworkActivity review = review();
        byTag(review.findViewById(R.id.fragment_content), "0:follow_up_sound").performClick();
        HomeworkItemActivity item = TestBackend.follow(review, HomeworkItemActivity.class);
        RecyclerView list = item.findViewById(R.id.practice_issue_student_list);
        TestBackend.idleUntil(() -> byTag(list, studentId + ":") != null);
        byTag(list, studentId + ":").performClick();
        return TestBackend.follow(item, ListenRepeatActivity.class);
    }

    private static HomeworkActivity review() {
        // Two cards are expected: the seeded homework and the one classWithPractice assigned. Per
        // the comment above, the newest is on top, so child 0 is the one just assigned.
        ClassHomeworkActivity list = homeworkList(2);
        ((RecyclerView) list.findViewById(R.id.homework_list)).getChildAt(0).performClick();
        HomeworkActivity a = TestBackend.follow(list, HomeworkActivity.class);
        // The review is returned only after the first practice's tagged view exists, so callers
        // can click it at once.
        TestBackend.idleUntil(() -> byTag(a.findViewById(R.id.fragment_content), "0:follow_up_sound") != null);
        return a;
    }

    @Test
    public void createClassAsksTeacherNameFirstAndRefusesEmptyName() {
        // Logs in as a teacher with no class yet, so the class chooser shows only the row for
        // creating a new class.
        TestBackend.login("88880009");
        Preferences.putInt("choose_role", 0);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ChooseClassDialog choose = new ChooseClassDialog(host);
        choose.show();
        ListView classes = choose.findViewById(R.id.dialog_class_list);
        // Each pipe that texts puts in its output is removed, so the row's whole text can be
        // compared with one string.
        assertEquals("+新的班级", texts(classes.getAdapter().getView(0, null, classes)).replace("|", ""));
        classes.performItemClick(null, 0, 0);
        CreateClassActivity a = TestBackend.follow(host, CreateClassActivity.class);

        // Opening the create screen brings up a dialog asking for the teacher's name. Confirming
        // while it is empty must only show a toast and leave the dialog open.
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        nameDialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请输入学生对您的称呼", ShadowToast.getTextOfLatestToast());
        ((EditText) nameDialog.findViewById(R.id.teacher_name)).setText("李老师");
        nameDialog.findViewById(R.id.btn_confirm).performClick();
        TestBackend.idleUntil(() -> !nameDialog.isShowing());
        // Reads the saved name back from the server, not from the screen, to show that the confirm
        // reached the backend.
        assertEquals("李老师", TestBackend.call(new RequestBuilder("currentUser"), "GET").getModelValue("user").getString("name"));

        ((EditText) a.findViewById(R.id.class_name)).setText("  ");
        a.findViewById(R.id.btn_next).performClick();
        assertEquals("请输入班级名字哦～", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.class_name)).setText("三年级二班");
        a.findViewById(R.id.btn_next).performClick();
        // After a valid name the screen finishes with RESULT_OK, and its result intent carries
        // class JSON that includes the join code the server gave the new class.
        TestBackend.idleUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JsonModel created = TestBackend.call(new RequestBuilder("words/teacher/classes"), "GET").getModelList("classes").get(0);
        assertEquals("三年级二班", created.getString("name"));
        assertTrue(shadowOf(a).getResultIntent().getStringExtra("class").contains(created.getString("joinCode")));
    }

    // assign homework tapped while the class's textbook is still loading waits for it
    @Test
    public void assignHomeworkTappedWhileTheTextbookLoadsWaitsForIt() throws Exception {
        classWithPractice();
        Intent intent = classIntent();
        // Reflection reaches the backend's private store so the test can hold its lock. The first
        // tap on assign homework therefore happens before the textbook can load.
        java.lang.reflect.Field store = server.Backend.class.getDeclaredField("store");
        store.setAccessible(true);
        ClassActivity a;
        synchronized (store.get(TestBackend.backend())) { // the backend answers once this block ends
            a = Robolectric.buildActivity(ClassActivity.class, intent).setup().get();
            a.findViewById(R.id.btn_assign_homework).performClick();
        }
        // Once the lock is released and the textbook name shows, a second tap is made. The
        // assertion reads the earliest queued start, so a start from the first tap would be seen
        // here.
        TestBackend.idleUntil(() -> "Unit 1 Animals".contentEquals(((TextView) a.findViewById(R.id.txt_textbook_name)).getText()));
        a.findViewById(R.id.btn_assign_homework).performClick();
        assertEquals(UnitContentsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void classHubOpensItsEntries() {
        classWithPractice();
        ClassActivity a = Robolectric.buildActivity(ClassActivity.class, classIntent()).setup().get();
        TestBackend.idleUntil(() -> "Unit 1 Animals".contentEquals(((TextView) a.findViewById(R.id.txt_textbook_name)).getText()));
        assertTrue(((TextView) a.findViewById(R.id.class_id)).getText().toString().contains("ABC123"));
        assertEquals("5", ((TextView) a.findViewById(R.id.student_count)).getText().toString()); // 3 seeded children too
        ListView rank = a.findViewById(R.id.rank_list);
        TestBackend.idleUntil(() -> listTexts(rank).contains("小明"));

        // Each row pairs a clickable view id with the screen it must start. The id is boxed in the
        // Object array, hence the Integer cast when it is looked up.
        Object[][] entries = {
                {R.id.btn_class_message, MessageListActivity.class},
                {R.id.btn_class_homework, ClassHomeworkActivity.class},
                {R.id.option_textbook, UnitContentsActivity.class},
                {R.id.btn_rank_in_total, ClassRankActivity.class},
                {R.id.student_count, ClassMembersActivity.class},
        };
        // getNextStartedActivity removes the intent it returns, so each loop step checks only the
        // start caused by its own click.
        for (Object[] e : entries) {
            a.findViewById((Integer) e[0]).performClick();
            assertEquals(((Class<?>) e[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        a.findViewById(R.id.option_invite_students).performClick();
        assertTrue(showing(InviteStudentDialog.class));
        // Back from the hub starts the home screen, compared with IntentRouter by component only.
        a.onBackPressed();
        assertEquals(IntentRouter.getHomeIntent(a).getComponent(), shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    public void homeworkListWithDoneCountsDeleteByLongPressThenRecommendation() {
        // A parent's child practises three practice types of word set 21 on items 101 and 102 and
        // saves a cloze grade for paragraph 301, so one student counts as done before the teacher
        // logs in.
        int ming = ClassCommunityTest.child(ClassCommunityTest.PARENT, "小明");
        for (String t : new String[]{"select_picture_by_sound", "learn_word_meaning", "sp_select"}) {
            ClassCommunityTest.practise(ming, 21, t, 101, 102);
        }
        TestBackend.call(new RequestBuilder(String.format("students/%d/words/paragraphs/301/saveTestGrade", ming))
                .putParam("paragraphPtype", "pp_cloze").putParam("totalScore", 3).putParam("wordSetId", 21), "POST");
        TestBackend.login(TestBackend.TEACHER);
        ClassHomeworkActivity a = homeworkList(1);
        View item = ((RecyclerView) a.findViewById(R.id.homework_list)).getChildAt(0);
        // The only card must show the unit name together with the value 100.
        assertTrue(texts(item), texts(item).contains("Unit 1 Animals") && texts(item).contains("100"));
        String due = ((TextView) item.findViewById(R.id.homework_due_date)).getText().toString(); // the seed homework is due in a week
        // Only the day of the month is checked. For example, if today is the 28th of a 30-day
        // month, the text must contain "5".
        assertTrue(due, due.contains(String.valueOf(java.time.LocalDate.now().plusDays(7).getDayOfMonth())));
        // A long press asks for confirmation, and the dialog must say how many students have
        // finished. Confirming deletes the homework, and the wait polls the class word sets until
        // the server returns none.
        item.performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("已有1人完成该作业"));
        confirm.findViewById(R.id.btn_confirm).performClick();
        TestBackend.idleUntil(() -> TestBackend.call(new RequestBuilder("classes/11/wordsets"), "GET").getModelList("wordSets").isEmpty());

        // After the deletion the list still shows one card, and its text is expected to hold the
        // unit name and a practice-type label.
        ClassHomeworkActivity again = homeworkList(1);
        TestBackend.idleUntil(() -> texts(again.findViewById(R.id.homework_list)).contains("Unit 1 Animals"));
        String card = texts(again.findViewById(R.id.homework_list));
        assertTrue(card, card.contains("听词选图"));
    }

    @Test
    public void reviewHomeworkResultsAndStudents() {
        classWithPractice();
        HomeworkActivity a = review();
        // Five students in the class, one of whom finished, give a count of 1 done and 4 not done.
        assertEquals("已完成(1人)", ((TextView) a.findViewById(R.id.homework_complete)).getText().toString());
        assertEquals("未完成(4人)", ((TextView) a.findViewById(R.id.homework_incomplete)).getText().toString()); // 小红 and 3 seeded
        String detail = texts(a.findViewById(R.id.fragment_content));
        assertTrue(detail, detail.contains("听词选图") && detail.contains("看图跟读"));
        ((RecyclerView) a.findViewById(R.id.homework_practice_list)).scrollToPosition(1);
        TestBackend.idleUntil(() -> texts(a.findViewById(R.id.fragment_content)).contains("跟读模仿"));

        // The not-done tab lists students who have not finished, and its footer opens the share
        // dialog. The done tab must list only students who finished, so a student from the other
        // tab must be absent.
        a.findViewById(R.id.homework_incomplete).performClick();
        TestBackend.idleUntil(() -> texts(a.findViewById(R.id.fragment_content)).contains("小红"));
        a.findViewById(R.id.homework_footer).performClick();
        assertTrue(showing(ImageShareDialog.class));

        a.findViewById(R.id.homework_complete).performClick();
        TestBackend.idleUntil(() -> texts(a.findViewById(R.id.fragment_content)).contains("小明"));
        assertTrue(!texts(a.findViewById(R.id.fragment_content)).contains("小红"));
    }

    @Test
    public void onePracticeCommonMistakesAndTryIt() {
        classWithPractice();
        HomeworkActivity review = review();
        // Opens the word-meaning practice of the first page by its "0:" tag prefix. The issue list
        // must show a one-problem header, the numbered word and the students.
        byTag(review.findViewById(R.id.fragment_content), "0:learn_word_meaning").performClick();
        HomeworkItemActivity a = TestBackend.follow(review, HomeworkItemActivity.class);
        RecyclerView list = a.findViewById(R.id.practice_issue_student_list);
        TestBackend.idleUntil(() -> texts(list).contains("小红"));
        String all = texts(list);
        assertTrue(all, all.contains("问题列表(1)") && all.contains("1. dog") && all.contains("小明"));
        // The preview button starts the same practice screen a student would use.
        a.findViewById(R.id.homework_practice_preview).performClick();
        Intent test = shadowOf(a).getNextStartedActivity();
        assertEquals(LearnWordMeaningActivity.class.getName(), test.getComponent().getClassName());
    }

    @Test
    public void studentsRecordingsWithScores() {
        // By how it is used here, d[1] is the id of the student who practised and d[0] the quiz
        // set id.
        int[] d = classWithPractice();
        ListenRepeatActivity a = recordingsOf(d[1]);
        assertEquals("小明", ((TextView) a.findViewById(R.id.student_name)).getText().toString());
        RecyclerView records = a.findViewById(R.id.practice_issue_student_list);
        TestBackend.idleUntil(() -> records.getChildCount() == 1);
        ViewGroup details = records.getChildAt(0).findViewById(R.id.practice_detail_list);
        // That student's one recording row holds two detail rows in the order dog, then cat. The
        // final play tap makes no assertion, so the test only requires that it throws nothing.
        assertEquals(2, details.getChildCount());
        assertTrue(texts(details), texts(details.getChildAt(0)).contains("dog") && texts(details.getChildAt(1)).contains("cat"));
        details.getChildAt(0).findViewById(R.id.practice_record).performClick();
    }

    @Test // a recording that fails to play (its file is gone) leaves the screen as it was
    public void recordingThatFailsToPlay() {
        int[] d = classWithPractice();
        ListenRepeatActivity a = recordingsOf(d[1]);
        RecyclerView records = a.findViewById(R.id.practice_issue_student_list);
        TestBackend.idleUntil(() -> records.getChildCount() == 1);
        // Every media source now reports a 1000 ms length with no preparation delay and raises an
        // unknown error 100 ms into playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo gone = new ShadowMediaPlayer.MediaInfo(1000, 0);
            gone.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return gone;
        });
        records.getChildAt(0).findViewById(R.id.practice_record).performClick();
        // Advancing the main looper by 2 s runs past the 100 ms error, after which the list must
        // still hold its one row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, records.getChildCount());
    }

    @Test // a read-aloud whose voice can't be loaded plays nothing and leaves the screen as it was
    public void readAloudThatFailsToLoad() {
        classWithPractice();
        HomeworkActivity review = review();
        ((RecyclerView) review.findViewById(R.id.homework_practice_list)).scrollToPosition(1);
        // The read-aloud practice is on page 1 under the tag of paragraph 301, so the page is
        // scrolled first and the wait covers its binding.
        TestBackend.idleUntil(() -> byTag(review.findViewById(R.id.fragment_content), "301:pp_imitate") != null);
        byTag(review.findViewById(R.id.fragment_content), "301:pp_imitate").performClick();
        HomeworkItemActivity item = TestBackend.follow(review, HomeworkItemActivity.class);
        RecyclerView list = item.findViewById(R.id.practice_issue_student_list);
        // The wait includes the play button's click listener, since a click before binding would
        // do nothing and prove nothing.
        TestBackend.idleUntil(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.practice_student_record_play).hasOnClickListeners());
        // Setting this file as a data source now throws IOException, so playback fails at loading,
        // not during play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ClassCommunityTest.media("p_301.wav")), new IOException("gone"));
        list.getChildAt(0).findViewById(R.id.practice_student_record_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void oneStudentsWrongItems() {
        int[] d = classWithPractice();
        HomeworkActivity review = review();
        // The done tab's list exists only after the tab is chosen, so the wait checks for null
        // before counting its single row.
        review.findViewById(R.id.homework_complete).performClick();
        TestBackend.idleUntil(() -> review.findViewById(R.id.homework_completed_list) != null
                && ((RecyclerView) review.findViewById(R.id.homework_completed_list)).getChildCount() == 1);
        ((RecyclerView) review.findViewById(R.id.homework_completed_list)).getChildAt(0).performClick();
        HomeworkPerStudentActivity a = TestBackend.follow(review, HomeworkPerStudentActivity.class);
        // The per-student screen must name the student and list the wrong word with a "[Word]"
        // marker.
        TestBackend.idleUntil(() -> "小明".contentEquals(((TextView) a.findViewById(R.id.homework_student_name)).getText()));
        RecyclerView issues = a.findViewById(R.id.homework_issue_list);
        TestBackend.idleUntil(() -> texts(issues).contains("dog"));
        assertTrue(texts(issues), texts(issues).contains("[Word]"));
    }

    @Test
    public void previewHomeworkAsStudentFromMenu() {
        int[] d = classWithPractice();
        HomeworkActivity a = review();
        // The preview menu item starts the practice screen with the general-test URL of catalogue
        // 3. The quiz set id must equal d[0]; if the extra were missing, the default of 0 would be
        // read.
        shadowOf(a).clickMenuItem(R.id.action_preview);
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(PracticeDetailActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("words/catalogues/3/generalTest", preview.getStringExtra("test_url"));
        assertEquals(d[0], preview.getIntExtra("quiz_set_id", 0));
    }
}
