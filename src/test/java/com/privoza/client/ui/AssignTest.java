/*
 * Robolectric tests that drive the teacher's textbook and homework screens against the local
 * TestBackend, with the seeded teacher logged in before each test. Each test opens an activity
 * with JSON extras fetched from the backend, clicks through its views, and picks up each activity
 * it starts with TestBackend.follow. An assignment is checked by re-reading class 11's homework
 * list from the backend and comparing its size and newest entry, not by trusting what the screen
 * shows. Helpers find views by their visible text and climb to the nearest ancestor with a click
 * listener. They poll with TestBackend.idleUntil because lists fill in only after their requests
 * return.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.widget.ShareDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static com.privoza.client.TestBackend.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Textbook content, assigning homework and sharing it, as the seed's teacher does. */
@RunWith(RobolectricTestRunner.class)
public class AssignTest {
    /**
     * Computed once when the class loads, from the default clock, locale and time zone; tests
     * compare it with the first ten characters of a posted dueDate, which hold the yyyy-MM-dd
     * part.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

    /**
     * Runs before every test, so each test starts from a freshly started backend with the
     * teacher's session.
     */
    @Before
    public void setUp() {
        TestBackend.start();
        TestBackend.login(TestBackend.TEACHER);
    }

    /**
     * Lists the teacher's classes and returns the one whose id matches, as the JSON string that
     * activities take in their "class" extra. A missing id throws AssertionError, so a changed
     * seed fails the test instead of passing null into an intent.
     */
    private static String classJson(int id) {
        for (JsonModel c : call(new RequestBuilder("words/teacher/classes"), "GET").getModelList("classes")) {
            if (c.getId() == id) {
                return c.toJSONString();
            }
        }
        throw new AssertionError("no class " + id);
    }

    /**
     * Returns only the "catalogue" object of the unit's word response, the shape the screens read
     * from their "parentResource" extra.
     */
    private static String unit(int id) {
        return call(new RequestBuilder("words/catalogues/" + id + "/words"), "GET").getModelValue("catalogue").toJSONString();
    }

    /** The class's homework, newest first, as ClassHomeworkActivity reads it. */
    private static JSONArray homework(int classId) {
        // Tests compare its size before and after a post, so exactly one new homework can be
        // detected, and they read index 0 to inspect what was just posted.
        return call(new RequestBuilder("classes/" + classId + "/wordsets"), "GET").getJson().getJSONArray("wordSets");
    }

    /** The unit's content screen as ClassActivity opens it for assigning to class 11. */
    private static UnitContentsActivity unitScreen(int unitId) {
        // Class 11, the unit and the assignment flag are the three extras that put the screen in
        // assigning mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnitContentsActivity.class)
                .putExtra("class", classJson(11)).putExtra("parentResource", unit(unitId)).putExtra("assignment", true);
        UnitContentsActivity screen = Robolectric.buildActivity(UnitContentsActivity.class, intent).setup().get();
        // Returns only once the passage title is visible, which marks the unit's content as
        // loaded; clicks made earlier could find no matching text.
        TestBackend.idleUntil(() -> find(screen.getWindow().getDecorView(), "My Pets") != null);
        return screen;
    }

    /**
     * Depth-first search that returns the first TextView that is shown and whose text contains the
     * given substring, or null. isShown also checks ancestors, so labels inside hidden containers
     * are skipped. Because the match is by substring, "Unit 2 绘本" also finds the longer title
     * "Unit 2 绘本 The Little Cat".
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the text to appear, clicks the nearest view that has a click listener, and returns
     * the matched label rather than the view it clicked.
     */
    private static View click(Activity activity, String text) {
        // The find call on the next line assumes this wait succeeded; without it, the view would
        // be null and the loop would throw.
        TestBackend.idleUntil(() -> find(activity.getWindow().getDecorView(), text) != null); // lists load apart
        TextView view = find(activity.getWindow().getDecorView(), text);
        View clickable = view;
        // Rows usually put the listener on a container rather than on the label, so the walk goes
        // up. It stops at the first ancestor with a listener, or at the last View ancestor, which
        // is then clicked whether or not it listens.
        while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        return view;
    }

    /**
     * Throws if the id is missing from the layout or does not name a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh, unattached row view for the position and hands it, with the position and the
     * adapter's item id, to performItemClick. This calls the list's OnItemClickListener as a tap
     * would, without needing the list laid out.
     */
    private static void clickItem(AbsListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    /** Picks the catalogue of this name in the book chooser once its list has come. */
    private static void choose(ChooseBookActivity chooser, String name) {
        // Callers reuse one chooser for successive levels (book, then grade, then unit), so each
        // call polls until the new level's rows arrive.
        ListView list = chooser.findViewById(R.id.ui3_catalogue_list);
        // Each poll rescans the adapter and clicks the first row whose "name" equals the wanted
        // name exactly. Returning true ends the wait, so the click happens at most once per call.
        TestBackend.idleUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((JsonModel) list.getAdapter().getItem(i)).getString("name").equals(name)) {
                    clickItem(list, i);
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Drains the main looper first, so a dialog whose show() was posted rather than called
     * directly is already the latest one.
     */
    private static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Confirms the assignment dialog of a sub-practice or scene screen with its preset class. */
    private static void confirmAssignment() {
        // The preset class comes from the launching screen, so only the confirm button is needed
        // here.
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof HomeworkAssignmentDialog);
        dialog.findViewById(R.id.btn_confirm).performClick();
    }

    /** The "assigned" dialog that follows a successful post. */
    private static Dialog doneDialog(int before) {
        // Waits for both the new homework on the backend and a dialog carrying a share button,
        // because the post and the dialog can arrive at different moments.
        TestBackend.idleUntil(() -> homework(11).size() == before + 1 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_share) != null);
        Dialog done = ShadowDialog.getLatestDialog();
        // The dialog must name class 11, the class every assignment in this file targets.
        assertEquals("三年级一班", ((TextView) done.findViewById(R.id.class_name)).getText().toString());
        return done;
    }

    @Test // set a class's textbook; switch book or unit while assigning
    public void teacherSetsClassTextbookAndSwitchesUnit() {
        // A newly posted class has no textbook yet, so the class screen shows the "设置教材" prompt
        // checked below.
        String created = call(new RequestBuilder("classes").putParam("name", "三年级二班"), "POST").getModelValue("class").toJSONString();
        ClassActivity classScreen = Robolectric.buildActivity(ClassActivity.class, new Intent().putExtra("class", created)).setup().get();
        assertEquals("设置教材", text(classScreen, R.id.txt_textbook));
        classScreen.findViewById(R.id.option_textbook).performClick();
        ChooseBookActivity chooser = TestBackend.follow(classScreen, ChooseBookActivity.class);
        // Three choices descend from book to grade to unit within the same chooser.
        choose(chooser, "小学英语（示例版）");
        choose(chooser, "三年级上册");
        choose(chooser, "Unit 1 Animals");
        UnitContentsActivity unit = TestBackend.follow(chooser, UnitContentsActivity.class);
        // The class JSON handed on already carries catalogue 3, the unit just chosen.
        assertEquals(3, new Classroom(JSONObject.parseObject(unit.getIntent().getStringExtra("class"))).getCatalogueId());
        assertEquals("Unit 1 Animals", text(unit, R.id.txt_textbook_unit));
        assertEquals("三年级上册", text(unit, R.id.txt_textbook_grade));

        // The chooser opened from a unit starts at the unit's grade, so its title is the grade
        // name.
        unit.findViewById(R.id.unit_switch).performClick();
        ChooseBookActivity switcher = TestBackend.follow(unit, ChooseBookActivity.class);
        assertEquals("三年级上册", switcher.getTitle().toString());
        choose(switcher, "Unit 2 绘本 The Little Cat");
        // Choosing a picture-book unit leads to PicturebookSetActivity rather than
        // UnitContentsActivity, and the class now carries catalogue 4.
        PicturebookSetActivity picturebooks = TestBackend.follow(switcher, PicturebookSetActivity.class);
        assertEquals(4, new Classroom(JSONObject.parseObject(picturebooks.getIntent().getStringExtra("class"))).getCatalogueId());
        assertEquals(View.VISIBLE, picturebooks.findViewById(R.id.unit_switch).getVisibility());
        TestBackend.idleUntil(() -> ((AbsListView) picturebooks.findViewById(R.id.picturebook_grid)).getAdapter().getCount() == 1);
    }

    @Test // browse a unit's words, sentences, passages, scenes and recommended links
    public void teacherBrowsesUnitContents() {
        UnitContentsActivity unit = unitScreen(3);
        // startsWith because the word line goes on past the first three words.
        assertTrue(text(unit, R.id.unit_words).startsWith("cat  dog  bird"));
        assertEquals("I have a cat.", text(unit, R.id.unit_sentence));
        TestBackend.idleUntil(() -> find(unit.getWindow().getDecorView(), "The Little Cat") != null);
        assertEquals("农场大发现", text(unit, R.id.unit_scenes));

        // The unit screen stays the source of all four clicks; follow takes the next activity it
        // started after each click.
        click(unit, "农场大发现");
        ScenesActivity scenes = TestBackend.follow(unit, ScenesActivity.class);
        assertEquals(1, ((AbsListView) scenes.findViewById(R.id.scenes_grid)).getAdapter().getCount());
        click(unit, "My Pets");
        UnitSubPracticesActivity passage = TestBackend.follow(unit, UnitSubPracticesActivity.class);
        assertEquals("My Pets", passage.getTitle().toString());
        click(unit, "The Little Cat");
        PicturebookPracticesActivity book = TestBackend.follow(unit, PicturebookPracticesActivity.class);
        assertEquals("The Little Cat", text(book, R.id.picturebook_title));
        // This substring picks the recommended link to the next unit, which opens another
        // UnitContentsActivity titled with that unit's full name.
        click(unit, "Unit 2 绘本");
        UnitContentsActivity linked = TestBackend.follow(unit, UnitContentsActivity.class);
        assertEquals("Unit 2 绘本 The Little Cat", linked.getTitle().toString());
    }

    @Test // pick practices and assign them to a class with a due date; no class or a past date refused; try a practice
    public void teacherAssignsPickedWordPracticesWithDueDate() {
        UnitContentsActivity unit = unitScreen(3);
        unit.findViewById(R.id.unit_words).performClick();
        UnitSubPracticesActivity words = TestBackend.follow(unit, UnitSubPracticesActivity.class);
        AbsListView grid = words.findViewById(R.id.practice_grid);
        // The grid's adapter fills only when posted work runs, so the looper is drained before
        // items are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        clickItem(grid, 0);
        clickItem(grid, 2);
        assertEquals("布置作业(2)", text(words, R.id.txt_recommend_to_student));
        words.findViewById(R.id.recommend_view).performClick();
        Dialog dialog = latestDialog();
        assertEquals("三年级一班", ((TextView) dialog.findViewById(R.id.btn_choose_class)).getText().toString());
        dialog.findViewById(R.id.homework_due_2).performClick();
        confirmAssignment();
        doneDialog(1);
        JSONObject set = homework(11).getJSONObject(0);
        assertEquals("learn_new_word,follow_up_sound", set.getString("practiceTypes"));
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(due.getTime()), set.getString("dueDate").substring(0, 10));

        // The icon on a fresh view of row 1 starts a trial of that practice, separately from
        // selecting it in the grid.
        View icon = grid.getAdapter().getView(1, null, grid).findViewById(R.id.practice_icon);
        icon.performClick();
        Intent practice = shadowOf(words).getNextStartedActivity();
        assertEquals(LearnWordMeaningActivity.class.getName(), practice.getComponent().getClassName());
        assertEquals("words/catalogues/3/generalTest", practice.getStringExtra("test_url"));
    }

    @Test // no class chosen, or a past date, is refused
    public void assignmentWithoutClassOrWithPastDateIsRefused() {
        // No "class" extra is passed, so the assignment dialog opens with no class preset.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnitSubPracticesActivity.class)
                .putExtra("catalogue", unit(3)).putExtra("categoryId", 1)
                .putExtra("practices", call(new RequestBuilder("words/catalogues/3/words"), "GET").toJSONString());
        UnitSubPracticesActivity sentences = Robolectric.buildActivity(UnitSubPracticesActivity.class, intent).setup().get();
        // With nothing picked, the button only shows a toast and opens no dialog.
        sentences.findViewById(R.id.recommend_view).performClick();
        assertEquals("请选择至少一个练习", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        clickItem(sentences.findViewById(R.id.practice_grid), 0);
        sentences.findViewById(R.id.recommend_view).performClick();
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.homework_due_date_picker).performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        // The picker's minimum date lies after midnight today, which rules out past days; only
        // hours and minutes are zeroed in the comparison value.
        assertTrue(picker.getDatePicker().getMinDate() > today.getTimeInMillis());
        // Accepting the picker without changing it keeps its default date, which the label then
        // shows as today.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TODAY, ((TextView) dialog.findViewById(R.id.homework_due_date_picker)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("请选择班级", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(1, homework(11).size());
    }

    @Test // pick find-something scenes, preview the game, assign them
    public void teacherPreviewsAndAssignsScenes() {
        UnitContentsActivity unit = unitScreen(3);
        click(unit, "农场大发现");
        ScenesActivity scenes = TestBackend.follow(unit, ScenesActivity.class);
        AbsListView grid = scenes.findViewById(R.id.scenes_grid);
        shadowOf(Looper.getMainLooper()).idle();
        clickItem(grid, 0);
        scenes.findViewById(R.id.scenes_preview).performClick();
        Intent preview = shadowOf(scenes).getNextStartedActivity();
        assertEquals(WebGameActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("401", preview.getStringExtra("ids"));

        scenes.findViewById(R.id.recommend_view).performClick();
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.btn_choose_class).performClick();
        // latestDialog now returns the class list opened on top, while dialog still refers to the
        // assignment dialog beneath it.
        ListView classes = latestDialog().findViewById(R.id.dialog_class_list);
        TestBackend.idleUntil(() -> classes.getAdapter().getCount() == 2);
        // Row 0 is class 11; picking it fills the assignment dialog's class button.
        clickItem(classes, 0);
        assertEquals("三年级一班", ((TextView) dialog.findViewById(R.id.btn_choose_class)).getText().toString());
        dialog.findViewById(R.id.btn_confirm).performClick();
        doneDialog(1);
        JSONObject set = homework(11).getJSONObject(0);
        assertEquals(401, set.getJSONObject("pTypesConfig").getJSONArray("findSomethingPtypes").getJSONObject(0).getJSONArray("findSomethings").getIntValue(0));
        // No due date is picked on this path, so the posted date is today.
        assertEquals(TODAY, set.getString("dueDate").substring(0, 10));
    }

    @Test // assign a picture book's practices
    public void teacherAssignsPicturebookPractices() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicturebookSetActivity.class)
                .putExtra("class", classJson(11)).putExtra("parentResource", unit(4)).putExtra("assignment", true);
        PicturebookSetActivity set = Robolectric.buildActivity(PicturebookSetActivity.class, intent).setup().get();
        AbsListView grid = set.findViewById(R.id.picturebook_grid);
        // The adapter may still be null when the screen opens, so both the adapter and its single
        // book are waited for.
        TestBackend.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.getAdapter().getView(0, null, grid).performClick();
        PicturebookPracticesActivity book = TestBackend.follow(set, PicturebookPracticesActivity.class);
        AbsListView practices = book.findViewById(R.id.picturebook_practice_grid);
        TestBackend.idleUntil(() -> practices.getAdapter() != null && practices.getAdapter().getCount() > 0);
        JSONArray shown = new JSONArray();
        for (int i = 0; i < practices.getAdapter().getCount(); i++) {
            shown.add(((JsonModel) practices.getAdapter().getItem(i)).getString("name"));
        }
        book.findViewById(R.id.btn_recommend).performClick();
        Dialog dialog = latestDialog();
        // On this path the dialog is a class list with one class, and picking it posts straight
        // away, with no confirm step.
        ListView classes = dialog.findViewById(R.id.list);
        TestBackend.idleUntil(() -> classes.getAdapter().getCount() == 1);
        clickItem(classes, 0);
        doneDialog(1);
        JSONObject config = homework(11).getJSONObject(0).getJSONObject("pTypesConfig").getJSONArray("paragraphPtypes").getJSONObject(0);
        assertEquals(302, config.getJSONArray("paragraphs").getIntValue(0));
        assertEquals(shown, config.getJSONArray("pTypes"));
    }

    @Test // assign the recommended practice types
    public void teacherAssignsRecommendedPracticeTypes() {
        // Deletes the seeded homework so that class 11 has none, which doneDialog(0) below relies
        // on.
        call(new RequestBuilder("words/wordsets/demo21"), "DELETE");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassHomeworkActivity.class).putExtra("class", classJson(11));
        ClassHomeworkActivity classHomework = Robolectric.buildActivity(ClassHomeworkActivity.class, intent).setup().get();
        // The click is made inside the poll. performClick returns true only when the view has a
        // listener, so the wait ends on the first successful click.
        TestBackend.idleUntil(() -> {
            View assign = classHomework.findViewById(R.id.proposed_practice_assign);
            return assign != null && assign.performClick();
        });
        AssignCourseActivity2 assign = TestBackend.follow(classHomework, AssignCourseActivity2.class);
        JSONArray recommended = JSONObject.parseObject(assign.getIntent().getStringExtra("recommendation")).getJSONArray("recommendItems");
        // Counts only the recommended types known to PracticeManager's type order; for example, 5
        // recommended items of which 4 are known give "布置练习 (4)".
        int shown = 0;
        for (int i = 0; i < recommended.size(); i++) {
            shown += PracticeManager.getInstance().getTypeOrder().contains(recommended.getJSONObject(i).getString("ptype")) ? 1 : 0;
        }
        String summary = "布置练习 (" + shown + ")";
        TestBackend.idleUntil(() -> text(assign, R.id.summary).equals(summary));
        assign.findViewById(R.id.btn_assign_homework).performClick();
        doneDialog(0);
        JSONObject set = homework(11).getJSONObject(0);
        for (int i = 0; i < recommended.size(); i++) {
            String ptype = recommended.getJSONObject(i).getString("ptype");
            // Each known type must occur somewhere in the joined practiceTypes, sentencePtypes and
            // pTypesConfig text, checked by substring; unknown types are exempt from the check.
            assertTrue(ptype, !PracticeManager.getInstance().getTypeOrder().contains(ptype) || (set.getString("practiceTypes") + "," + set.getString("sentencePtypes") + "," + set.getJSONObject("pTypesConfig")).contains(ptype));
        }
    }

    @Test // a unit's word list, sentence list, a passage's text
    public void teacherReadsWordListSentenceListAndPassage() {
        UnitContentsActivity unit = unitScreen(3);
        unit.findViewById(R.id.unit_words).performClick();
        UnitSubPracticesActivity words = TestBackend.follow(unit, UnitSubPracticesActivity.class);
        words.findViewById(R.id.homework_sub_title).performClick();
        WordsActivity wordList = TestBackend.follow(words, WordsActivity.class);
        // Both titles carry counts: 6 words and 4 sentences in unit 3.
        assertEquals("单词(6)", wordList.getTitle().toString());
        ListView list = wordList.findViewById(R.id.list);
        assertEquals("1. cat", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.word_name)).getText().toString());

        unit.findViewById(R.id.unit_sentence).performClick();
        UnitSubPracticesActivity sentences = TestBackend.follow(unit, UnitSubPracticesActivity.class);
        sentences.findViewById(R.id.homework_sub_title).performClick();
        SentencesActivity sentenceList = TestBackend.follow(sentences, SentencesActivity.class);
        assertEquals("句子(4)", sentenceList.getTitle().toString());

        click(unit, "My Pets");
        UnitSubPracticesActivity passage = TestBackend.follow(unit, UnitSubPracticesActivity.class);
        // On a passage screen this view opens the passage's full text.
        passage.findViewById(R.id.paragraph_words).performClick();
        ParagraphActivity text = TestBackend.follow(passage, ParagraphActivity.class);
        assertEquals("My Pets", text.getTitle().toString());
        assertTrue(text(text, R.id.body).startsWith("I have a cat. The cat is white."));
    }

    @Test // share the homework just assigned (share sheet) and preview it
    public void teacherSharesAndPreviewsJustAssignedHomework() throws Exception {
        UnitContentsActivity unit = unitScreen(3);
        click(unit, "My Pets");
        UnitSubPracticesActivity passage = TestBackend.follow(unit, UnitSubPracticesActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        clickItem(passage.findViewById(R.id.practice_grid), 0);
        passage.findViewById(R.id.recommend_view).performClick();
        confirmAssignment();
        doneDialog(1).findViewById(R.id.btn_share).performClick();
        Dialog share = latestDialog();
        assertTrue(share instanceof ShareDialog);
        // Both buttons are pressed on the same share dialog; the preview is then started from the
        // passage screen, so its intent is taken from there.
        share.findViewById(R.id.wechat).performClick();
        share.findViewById(R.id.btn_preview).performClick();
        Intent previewIntent = shadowOf(passage).getNextStartedActivity();
        assertEquals("preview_quiz_set", previewIntent.getAction());
        // The captured intent is used to build the preview activity by hand, so its WebView can be
        // inspected.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, previewIntent).setup().get();
        WebView web = preview.findViewById(R.id.web_view);
        String shareCode = homework(11).getJSONObject(0).getString("shareCode");
        // The preview carries the share code of the newest homework, the one just posted.
        assertEquals(shareCode, JSONObject.parseObject(previewIntent.getStringExtra("quiz_set")).getString("shareCode"));
        // The loaded address must begin with the expected redirect prefix whose percent-encoded
        // target is the local backend.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://app.example/webView/go?next=https%3A%2F%2F127.0.0.1"));
        assertEquals(AccountManager.getUser().getSessionToken(), shadowOf(web).getLastAdditionalHttpHeaders().get("X-TXP-SESSION-TOKEN"));

        Object bridge = shadowOf(web).getJavascriptInterface("italki");
        // The bridge is called on its own thread, as a page's JavaScript calls are. join waits for
        // that thread, and latestDialog then drains the looper so that any work the bridge posted
        // to the main thread has run.
        Thread page = new Thread(() -> {
            ((PreviewActivity.JsBridge) bridge).showSharePanel();
            ((PreviewActivity.JsBridge) bridge).execJsFromNative("play()");
        });
        page.start();
        page.join();
        Dialog again = latestDialog();
        // A second ShareDialog instance must be showing, distinct from the first.
        assertTrue(again instanceof ShareDialog && again.isShowing() && again != share);
        // execJsFromNative shows up as a loaded "javascript:" URL holding the script.
        assertEquals("javascript:play()", shadowOf(web).getLastLoadedUrl());
    }

    @Test // the older course overviews: word, sentence and unit overviews, self-test, assign
    public void teacherUsesOlderCourseOverviews() {
        call(new RequestBuilder("words/catalogues/3/words"), "GET");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnitCoursesActivity.class).putExtra("parentResource", unit(3));
        UnitCoursesActivity courses = Robolectric.buildActivity(UnitCoursesActivity.class, intent).setup().get();
        courses.findViewById(R.id.word_practice).performClick();
        WordsPracticeActivity words = TestBackend.follow(courses, WordsPracticeActivity.class);
        TestBackend.idleUntil(() -> text(words, R.id.word_count).equals("Words:6"));
        AbsListView grid = words.findViewById(R.id.grid_view);
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent selfTest = shadowOf(words).getNextStartedActivity();
        // The teacher's self-test is started with student id 0 and the unit's general test
        // address.
        assertEquals(0, selfTest.getIntExtra("studentId", -1));
        assertEquals("words/catalogues/3/generalTest", selfTest.getStringExtra("test_url"));
        courses.findViewById(R.id.sentence_practice).performClick();
        SentencePracticeActivity sentences = TestBackend.follow(courses, SentencePracticeActivity.class);
        AbsListView sentenceGrid = sentences.findViewById(R.id.grid_view);
        assertEquals(4, sentenceGrid.getAdapter().getCount());

        // Called directly with a null view, as if the assign button had been tapped.
        words.onAssignCource(null);
        AssignCourseActivity assign = TestBackend.follow(words, AssignCourseActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        clickItem(assign.findViewById(R.id.word_practice_grid), 0);
        assign.findViewById(R.id.btn_assign_homework).performClick();
        Dialog dialog = latestDialog();
        // The class list posts as soon as a class is picked, and only item 0 was chosen, so one
        // practice type is posted.
        ListView classes = dialog.findViewById(R.id.list);
        TestBackend.idleUntil(() -> classes.getAdapter().getCount() == 1);
        clickItem(classes, 0);
        doneDialog(1);
        assertEquals("learn_new_word", homework(11).getJSONObject(0).getString("practiceTypes"));

        UnitPracticesActivity older = Robolectric.buildActivity(UnitPracticesActivity.class,
                new Intent().putExtra("parentResource", unit(3))).setup().get();
        TestBackend.idleUntil(() -> find(older.getWindow().getDecorView(), "My Pets") != null);
        older.findViewById(R.id.btn_assign_homework).performClick();
        // The older practice screen passes unit 3 on to AssignCourseActivity2 as its
        // parentResource.
        assertEquals(3, new JsonModel(JSONObject.parseObject(TestBackend.follow(older, AssignCourseActivity2.class)
                .getIntent().getStringExtra("parentResource"))).getId());

        Intent overview = new Intent(RuntimeEnvironment.getApplication(), UnitPracticesActivity2.class).putExtra("parentResource", unit(3));
        UnitPracticesActivity2 unitOverview = Robolectric.buildActivity(UnitPracticesActivity2.class, overview).setup().get();
        assertEquals("Unit 1 Animals", text(unitOverview, R.id.unit_name));
        TestBackend.idleUntil(() -> find(unitOverview.getWindow().getDecorView(), "My Pets") != null);
        unitOverview.findViewById(R.id.unit_switch).performClick();
        // choose takes a ChooseBookActivity, so the unit chooser is one too, and it shares the
        // catalogue list id.
        ChooseUnitActivity chooser = TestBackend.follow(unitOverview, ChooseUnitActivity.class);
        choose(chooser, "Unit 2 绘本 The Little Cat");
        UnitPracticesActivity2 switched = TestBackend.follow(chooser, UnitPracticesActivity2.class);
        assertEquals("Unit 2 绘本 The Little Cat", text(switched, R.id.unit_name));
        switched.onAssignCource(null);
        AssignCourseActivity2 assign2 = TestBackend.follow(switched, AssignCourseActivity2.class);
        // The assign screen is titled with the unit chosen in the switch, not with the original
        // unit 3.
        assertEquals("Unit 2 绘本 The Little Cat", assign2.getTitle().toString());
    }
}
