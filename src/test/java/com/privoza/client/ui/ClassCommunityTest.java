/*
 * Robolectric tests of a class's shared screens (messages, rankings, members, reports and
 * stickers), run against TestBackend. Static helpers post data through the endpoints the app
 * itself uses: the teacher assigns unit 1, parents create children who join class 11 by its code,
 * and the children save practice results. classWithPractice combines these into one fixture and
 * ends logged in as the teacher. Each helper logs in as a different user, so the order of calls
 * decides whose session later requests use. Tests read rows by building adapter views and joining
 * their visible texts.
 */
package com.privoza.client.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.widget.ImageShareDialog;
import com.privoza.client.widget.InviteStudentDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Class messages, rankings, members and a student's learning reports. */
@RunWith(RobolectricTestRunner.class)
public class ClassCommunityTest {
    /**
     * Logins of the two parents whose children the fixture creates.
     */
    static final String PARENT = "13800000001";
    static final String PARENT2 = "13800000002";

    /**
     * Only starts the backend; each test or helper logs in as the user it needs.
     */
    @Before
    public void setUp() {
        TestBackend.start();
    }

    // ---- data a teacher and the students produce, posted as the app posts it ----

    /** The teacher assigns unit 1 to class 11 as UnitContentsActivity does; returns the homework. */
    static JsonModel assign(String practiceTypes, String paragraphPtypes) {
        // The session stays with the teacher after this returns, until another helper logs in.
        TestBackend.login(TestBackend.TEACHER);
        RequestBuilder r = new RequestBuilder("words/catalogues/3/newWordSet").putParam("classIds", 11)
                .putParam("practiceTypes", practiceTypes);
        // The paragraph types are optional; null posts word practice types only.
        if (paragraphPtypes != null) {
            r.putParam("paragraphPtypes", paragraphPtypes);
        }
        return TestBackend.call(r, "POST").getModelValue("wordSet");
    }

    /** A parent logs in, adds a child and joins it to class 11 by the class code. */
    static int child(String mobile, String name) {
        // Switches the session to this parent. The child created next is then joined to class 11
        // under its own name as the class nickname.
        TestBackend.login(mobile);
        int sid = TestBackend.call(new RequestBuilder("students").putParam("name", name).putParam("roleName", "妈妈"), "POST")
                .getModelValue("student").getId();
        TestBackend.call(new RequestBuilder(String.format("students/%d/joinClassByCode", sid))
                .putParam("code", "ABC123").putParam("nickName", name), "POST");
        return sid;
    }

    static String media(String name) {
        // Media addresses point at the running backend's own port.
        return "https://127.0.0.1:" + TestBackend.backend().port() + "/media/" + name;
    }

    /** One word practice of the homework, as BaseTestActivity saves it; a negative id is a wrong answer. */
    static void practise(int sid, int wsId, String type, int... wordIds) {
        // Each positive id is saved as a right answer (grade 3, 2 coins, score 90), and each
        // negative id as a wrong answer for the same word (grade 1, 0 coins, score 50). For
        // example, 101, -102, 103 earns 4 coins, with word 102 wrong.
        JSONArray grade = new JSONArray();
        JSONArray payloads = new JSONArray();
        for (int id : wordIds) {
            JSONObject g = new JSONObject();
            g.put("wordId", Math.abs(id));
            g.put("practiceType", type);
            g.put("isCorrect", id > 0 ? 1 : 0);
            g.put("grade", id > 0 ? 3 : 1);
            g.put("coins", id > 0 ? 2 : 0);
            g.put("evalScore", id > 0 ? 90f : 50f);
            grade.add(g);
            JSONObject p = new JSONObject();
            p.put("wordId", Math.abs(id));
            p.put("practiceType", type);
            JSONObject voice = new JSONObject();
            voice.put("voice", media("w_cat.wav"));
            p.put("payload", voice);
            payloads.add(p);
        }
        // Speaking and imitation types also upload a voice payload per word before the grade is
        // saved.
        if (PracticeManager.isSpeakOrImitateType(type)) {
            TestBackend.call(new RequestBuilder(String.format("students/%d/words/saveWordSetWordGradePayload", sid))
                    .putParam("wordSetId", wsId).putParam("grade", payloads.toJSONString()), "POST");
        }
        TestBackend.call(new RequestBuilder(String.format("students/%d/words/saveTestGrade", sid))
                .putParam("practiceType", type).putParam("wordSetId", wsId).putParam("totalScore", 3)
                .putParam("grade", grade.toJSONString()).putParam("usedTime", 30), "POST");
    }

    /** The passage "My Pets" imitated sentence by sentence, as PicturebookImitateActivity saves it. */
    static void imitate(int sid, int wsId) {
        // Saves passage 301 as two sentences, each with duration 1 and score 80, worth 5 coins in
        // total.
        JSONArray payload = new JSONArray();
        String[] sentences = {"I have a cat. The cat is white.", "I have a dog. The dog can run."};
        for (String s : sentences) {
            JSONObject j = new JSONObject();
            j.put("sentence", s);
            j.put("voice", media("p_301.wav"));
            j.put("duration", 1f);
            j.put("evalScore", 80f);
            payload.add(j);
        }
        TestBackend.call(new RequestBuilder(String.format("students/%d/words/paragraphs/301/saveTestGrade", sid))
                .putParam("paragraphPtype", "pp_imitate").putParam("totalScore", 3).putParam("totalCoins", 5)
                .putParam("payload", payload.toJSONString()).putParam("evalScore", 80f).putParam("wordSetId", wsId), "POST");
    }

    /** Class 11 with a homework that 小明 finishes (one word wrong) and 小红 only starts; ends logged in as the teacher. */
    static int[] classWithPractice() {
        // The first child's coins come to 4 + 2 + 5 = 11 over 5 word answers, with word 102 wrong
        // twice and words 101 and 103 right. These are the 11, 5, 2 and 2 that the report tests
        // expect.
        JsonModel ws = assign("learn_word_meaning,follow_up_sound", "pp_imitate");
        int ming = child(PARENT, "小明");
        practise(ming, ws.getId(), "learn_word_meaning", 101, -102, 103);
        practise(ming, ws.getId(), "follow_up_sound", 101, -102);
        imitate(ming, ws.getId());
        int hong = child(PARENT2, "小红");
        practise(hong, ws.getId(), "learn_word_meaning", 101);
        TestBackend.login(TestBackend.TEACHER);
        Preferences.putInt("choose_role", 0);
        // The array holds the homework id, the first child's id and the second child's id, in that
        // order.
        return new int[]{ws.getId(), ming, hong};
    }

    static String classJson() {
        // Takes the first of the teacher's classes; tests use it as class 11.
        return TestBackend.call(new RequestBuilder("words/teacher/classes"), "GET").getModelList("classes").get(0).toJSONString();
    }

    /**
     * Depth-first join of every TextView whose own visibility is VISIBLE, each followed by '|';
     * for example, labels "a" and "b" give "a|b|". Unlike isShown, ancestors' visibility is not
     * checked.
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Builds a fresh view for each adapter position; the result is empty when the list has no
     * adapter yet.
     */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            rows.add(a.getView(i, null, list));
        }
        return rows;
    }

    static String listTexts(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (View row : rows(list)) {
            sb.append(texts(row));
        }
        return sb.toString();
    }

    /** The share image holds every list row (and header), each at the height it is drawn with. */
    static void assertHoldsEveryRow(Bitmap image, ListView list) {
        int height = 0;
        for (View row : rows(list)) {
            row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        assertTrue(height + " > " + image.getHeight(), height > 0 && height <= image.getHeight());
    }

    /**
     * True only if the latest dialog is of the given type and still showing.
     */
    static boolean showing(Class<? extends Dialog> type) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && type.isInstance(d) && d.isShowing();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- jobs ----

    @Test
    public void messagesOpenWhatEachNames() {
        classWithPractice();
        Intent in = new Intent().putExtra("classId", 11);
        MessageListActivity a = Robolectric.buildActivity(MessageListActivity.class, in).setup().get();
        ListView list = a.findViewById(R.id.list);
        // At least five rows (finished homework, finished imitation, new homework and the coin
        // champion, among others) must arrive before checking.
        TestBackend.idleUntil(() -> list.getAdapter().getCount() >= 5);
        List<View> rows = rows(list);
        String all = listTexts(list);
        assertTrue(all, all.contains("小明完成了作业：Unit 1 Animals"));
        assertTrue(all, all.contains("小明完成了跟读模仿：My Pets"));
        assertTrue(all, all.contains("王老师布置了新作业：Unit 1 Animals"));
        assertTrue(all, all.contains("本周金币冠军"));
        for (View row : rows) {
            String t = texts(row);
            row.performClick();
            // A row's text decides its target: an imitation opens its result, the coin champion
            // opens the weekly ranking, and every other row opens the homework.
            Class<?> expected = t.contains("跟读模仿") ? ViewImitateResultActivity.class
                    : t.contains("金币冠军") ? WeeklyHunterActivity.class : HomeworkActivity.class;
            // Some rows may start their activity only after a request returns, so the test waits
            // before taking the intent.
            TestBackend.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(t, expected.getName(), next.getComponent().getClassName());
        }
    }

    @Test
    public void classmatesPassageRecordingPlaysSentenceBySentence() {
        classWithPractice();
        AudioPlayer player = Robolectric.setupService(AudioPlayer.class);
        // Binding the AudioPlayer component returns this player's binder, so the screen plays
        // through a service the test created.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioPlayer.class), player.onBind(new Intent()));
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class, new Intent().putExtra("classId", 11)).setup().get();
        ListView list = messages.findViewById(R.id.list);
        TestBackend.idleUntil(() -> list.getAdapter().getCount() >= 5);
        for (View row : rows(list)) {
            if (texts(row).contains("跟读模仿")) row.performClick();
        }
        ViewImitateResultActivity a = TestBackend.follow(messages, ViewImitateResultActivity.class);
        TestBackend.idleUntil(() -> "My Pets".contentEquals(((TextView) a.findViewById(R.id.paragraph_title)).getText()));
        a.findViewById(R.id.btn_play_all).performClick();
        idle();
        TextView current = a.findViewById(R.id.current_sentence);
        assertEquals("I have a cat. The cat is white.", current.getText().toString());
        // Each sentence was saved with duration 1, so advancing the clock by 1200 ms moves
        // playback past the first sentence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("I have a dog. The dog can run.", current.getText().toString());
    }

    @Test
    public void allTimeCoinRankingSharesAsImage() {
        classWithPractice();
        ClassRankActivity a = Robolectric.buildActivity(ClassRankActivity.class, new Intent().putExtra("classId", 11)).setup().get();
        View share = a.findViewById(R.id.btn_share);
        // The share button turns enabled once the ranking has loaded.
        TestBackend.idleUntil(share::isEnabled);
        String all = listTexts(a.findViewById(R.id.list));
        // The contains check is needed because indexOf returns -1 for a missing name, which would
        // pass the less-than test.
        assertTrue(all, all.indexOf("小明") < all.indexOf("小红") && all.contains("小红"));
        share.performClick();
        assertTrue(showing(ImageShareDialog.class));
        assertHoldsEveryRow(a.captureListBitmap(), a.findViewById(R.id.list));
    }

    @Test
    public void weeklyHunterRankingAndLastWeeksTopThree() {
        classWithPractice();
        // The weekly ranking is fetched here and passed in as an extra, as the launching screen
        // would.
        JsonModel ranking = TestBackend.call(new RequestBuilder("classes/11/wordStat/studentCoinsWeeklyRanking"), "GET");
        Intent in = new Intent().putExtra("weekly_hunter_ranking", ranking.toJSONString()).putExtra("classId", 11);
        WeeklyHunterOverviewActivity a = Robolectric.buildActivity(WeeklyHunterOverviewActivity.class, in).setup().get();
        idle();
        ListView list = a.findViewById(R.id.list);
        assertTrue(texts(list).contains("小明"));
        View lastWeek = a.findViewById(R.id.last_week_hunter);
        // Last week's top three come from the seeded data, not from this test's practice.
        TestBackend.idleUntil(() -> "小华".contentEquals(((TextView) a.findViewById(R.id.no_one_name)).getText()));
        assertEquals("小刚", ((TextView) a.findViewById(R.id.no_three_name)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_two_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_three_view).getVisibility());
        lastWeek.performClick();
        WeeklyHunterActivity last = TestBackend.follow(a, WeeklyHunterActivity.class);
        assertEquals("上周小猎手", last.getTitle().toString());
        last.findViewById(R.id.btn_share).performClick();
        assertTrue(showing(ImageShareDialog.class));
        assertHoldsEveryRow(last.renderShareImage(), last.findViewById(R.id.list));
        a.findViewById(R.id.btn_share).performClick();
        assertTrue(showing(ImageShareDialog.class));
    }

    @Test
    public void teacherManagesMembersAndInvites() {
        classWithPractice();
        // Two more accounts ask to join class 11 as teachers by its code, so two requests appear
        // at the top of the member list.
        TestBackend.login("88880002");
        TestBackend.call(new RequestBuilder("classes/teacherRequests").putParam("code", "ABC123"), "POST");
        TestBackend.login("88880003");
        TestBackend.call(new RequestBuilder("classes/teacherRequests").putParam("code", "ABC123"), "POST");
        TestBackend.login(TestBackend.TEACHER);
        ClassMembersActivity a = Robolectric.buildActivity(ClassMembersActivity.class, new Intent().putExtra("class", classJson())).setup().get();
        ListView list = a.findViewById(R.id.list);
        TestBackend.idleUntil(() -> listTexts(list).contains("想要加入"));
        // Accepting the first request raises the teacher count to 2; the remaining request is then
        // at row 0 and is declined.
        rows(list).get(0).findViewById(R.id.btn_accept).performClick();
        TestBackend.idleUntil(() -> listTexts(list).contains("Teacher(2)"));
        rows(list).get(0).findViewById(R.id.btn_decline).performClick();
        TestBackend.idleUntil(() -> !listTexts(list).contains("想要加入"));
        JsonModel members = TestBackend.call(new RequestBuilder("classes/11/members"), "GET");
        assertEquals(2, members.getModelList("teachers").size());

        // The last row is the child who joined last, which the next line checks.
        int row = rows(list).size() - 1;
        assertTrue(texts(rows(list).get(row)).contains("小红"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        ((ViewGroup) list.getAdapter().getView(row, null, list)).getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        TestBackend.idleUntil(() -> !listTexts(list).contains("小红"));
        members = TestBackend.call(new RequestBuilder("classes/11/members"), "GET");
        // Four students remain after removing one: three from the seed and the first child.
        assertEquals(4, members.getModelList("students").size()); // with the seeded 小华, 小丽 and 小刚

        a.findViewById(R.id.invite_view).performClick();
        assertTrue(showing(InviteStudentDialog.class));
    }

    /** Opens 小明's weekly report from the class members as the teacher does. */
    private StudentProfileActivity openReport(int ming) {
        // Opens the members list and finds the first child's row by name; the poll guarantees that
        // the scan stops before it runs out of rows.
        ClassMembersActivity members = Robolectric.buildActivity(ClassMembersActivity.class, new Intent().putExtra("class", classJson())).setup().get();
        ListView list = members.findViewById(R.id.list);
        TestBackend.idleUntil(() -> listTexts(list).contains("小明"));
        int row = 0;
        while (!texts(rows(list).get(row)).contains("小明")) row++;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent next = shadowOf(members).getNextStartedActivity();
        assertEquals(ming, next.getIntExtra("studentId", 0));
        StudentProfileActivity a = Robolectric.buildActivity(StudentProfileActivity.class, next).setup().get();
        // The two wrong answers to word 102 show here once the report has loaded.
        TestBackend.idleUntil(() -> "2".contentEquals(((TextView) a.findViewById(R.id.forgotten_count)).getText()));
        return a;
    }

    @Test
    public void weeklyReportAndClassNickName() {
        int[] d = classWithPractice();
        StudentProfileActivity a = openReport(d[1]);
        assertEquals("11", ((TextView) a.findViewById(R.id.total_coin)).getText().toString());
        assertEquals("5", ((TextView) a.findViewById(R.id.total_count)).getText().toString());
        // One of the week's two homework sets is finished, the fixture's set alongside the seeded
        // one.
        assertEquals("1/2", ((TextView) a.findViewById(R.id.word_set_count)).getText().toString());
        assertEquals("2", ((TextView) a.findViewById(R.id.profile_0).findViewById(R.id.count_mastered)).getText().toString());

        a.findViewById(R.id.edit_nick_name).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        TextEditActivity editor = Robolectric.buildActivity(TextEditActivity.class, edit).setup().get();
        ((TextView) editor.findViewById(R.id.ui1_input)).setText("明明");
        editor.findViewById(R.id.ui1_btn_bottom).performClick();
        // The editor's result is handed back by hand, as the report would receive it on return.
        shadowOf(a).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        TestBackend.idleUntil(() -> "明明".contentEquals(((TextView) a.findViewById(R.id.nick_name)).getText()));
        JsonModel members = TestBackend.call(new RequestBuilder("classes/11/members"), "GET");
        // The renamed child is at index 3, after the seed's three children.
        assertEquals("明明", members.getModelList("students").get(3).getString("nickName")); // after the 3 seeded children
    }

    @Test
    public void thisWeeksHomeworkFromReport() {
        int[] d = classWithPractice();
        StudentProfileActivity report = openReport(d[1]);
        report.findViewById(R.id.word_set_count).performClick();
        WeeklyWordSetsActivity a = TestBackend.follow(report, WeeklyWordSetsActivity.class);
        ListView list = a.findViewById(R.id.list);
        TestBackend.idleUntil(() -> list.getAdapter() != null);
        // Two sets this week: the seeded one and the fixture's set, with the finished one first.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, first.findViewById(R.id.status_done).getVisibility());
        first.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PracticeDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(d[0], next.getIntExtra("quiz_set_id", 0));
    }

    @Test
    public void wordsOfOneSkillGroupedByMastery() {
        int[] d = classWithPractice();
        StudentProfileActivity report = openReport(d[1]);
        report.findViewById(R.id.profile_0).performClick();
        PracticeWordsActivity a = TestBackend.follow(report, PracticeWordsActivity.class);
        ListView list = a.findViewById(R.id.list);
        TestBackend.idleUntil(() -> list.getAdapter() != null);
        String all = listTexts(list);
        // Word 102 (dog) is the one wrong word; 101 and 103, including cat, are mastered.
        assertTrue(all, all.contains("出错(1)") && all.contains("dog") && all.contains("已掌握(2)") && all.contains("cat"));
    }

    @Test
    public void stickerAchievements() {
        // A newly created child has no stickers, so the empty view shows instead of the sticker
        // grid.
        int ming = child(PARENT, "小明");
        JsonModel kid = TestBackend.call(new RequestBuilder("words/profiles"), "GET").getModelList("children").get(0);
        Intent in = new Intent().putExtra("studentId", ming).putExtra("child", kid.toJSONString());
        StudentAchievementActivity a = Robolectric.buildActivity(StudentAchievementActivity.class, in).setup().get();
        idle();
        assertEquals("小明", ((TextView) a.findViewById(R.id.child_name)).getText().toString());
        TestBackend.idleUntil(() -> a.findViewById(R.id.no_sticker_view).getVisibility() == View.VISIBLE);
        assertFalse(a.findViewById(R.id.stickers_view).getVisibility() == View.VISIBLE);

        TestBackend.login("13700000001"); // the seeded parent: 小华 has stickers from 王老师
        JsonModel hua = TestBackend.call(new RequestBuilder("words/profiles"), "GET").getModelList("children").get(0);
        in = new Intent().putExtra("studentId", hua.getId()).putExtra("child", hua.toJSONString());
        StudentAchievementActivity b = Robolectric.buildActivity(StudentAchievementActivity.class, in).setup().get();
        TestBackend.idleUntil(() -> b.findViewById(R.id.stickers_view).getVisibility() == View.VISIBLE);
        android.widget.GridView grid = b.findViewById(R.id.stickers);
        // Each sticker cell joins its name and count, for example "小红花|2|".
        assertEquals("小红花|2|大拇指|1|", texts(grid.getAdapter().getView(0, null, grid)) + texts(grid.getAdapter().getView(1, null, grid)));
        String recent = texts(b.findViewById(R.id.recent_stickers));
        assertTrue(recent, recent.startsWith("小华|获得贴纸：小红花|来自王老师 Unit 2 绘本 The Little Cat|"));
    }
}
