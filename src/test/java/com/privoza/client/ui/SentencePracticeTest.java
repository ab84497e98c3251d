/*
 * Drives the sentence practices of a homework, and the score and review-result screens after them,
 * in Robolectric against TestBackend. The static helpers share one piece of state: homework()
 * signs in, creates a homework and a child in class 11, and fills studentId, homeworkId and
 * homework. practice(), readHomework() and storedGrade() read those fields, so every test calls
 * homework() first. Each test starts a practice activity from a built intent, answers it through
 * its views, waits with idle() or next() for network answers, and checks the intent of the next
 * screen and the grade the backend reads back.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Sentence;
import com.privoza.client.network.RequestBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sentence practices of a homework and the score screens after them. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SentencePracticeTest {
    /**
     * Set by homework() and read by every later helper; because these fields are static, each
     * homework() call overwrites the previous test's values.
     */
    static int studentId;
    static int homeworkId;
    /**
     * The homework entry as the child's class list returns it, with id, shareCode and gradeMap;
     * practice() copies its id, code and JSON into the intent.
     */
    static JsonModel homework;

    /** A teacher sets a homework on unit 3 for class 11; a parent's child joins the class. */
    static void homework(String sentencePtypes, String paragraphPtypes) {
        // The teacher session creates the homework. The parent session below creates the child, so
        // the child belongs to that parent's account.
        TestBackend.login(TestBackend.TEACHER);
        RequestBuilder set = new RequestBuilder("words/catalogues/3/newWordSet").putParam("classIds", "11");
        // A null type list leaves the parameter out entirely, so homework(null, null) still
        // creates a homework and the child, just with no sentence or paragraph practices
        // requested.
        if (sentencePtypes != null) set.putParam("sentencePtypes", sentencePtypes);
        if (paragraphPtypes != null) set.putParam("paragraphPtypes", paragraphPtypes);
        homeworkId = TestBackend.call(set, "POST").getModelValue("wordSet").getInt("id");
        TestBackend.login("88880002");
        studentId = TestBackend.call(new RequestBuilder("students").putParam("name", "小明").putParam("roleName", "妈妈"), "POST")
                .getModelValue("student").getInt("id");
        TestBackend.call(new RequestBuilder("students/" + studentId + "/joinClassByCode").putParam("code", "ABC123"), "POST");
        // Reloads the current user after the child joined the class, so AccountManager holds a
        // user that already includes the new child before any activity reads it.
        AccountManager.getInstance().replaceUser(TestBackend.call(new RequestBuilder("currentUser"), "GET").getModelValue("user").getJson());
        // Read back through the class list rather than taken from the POST answer, so the stored
        // entry carries the fields that list returns, such as shareCode and gradeMap.
        homework = readHomework();
    }

    /** The homework as the child's class list shows it, with the grades stored so far. */
    static JsonModel readHomework() {
        // Scans the class's homework list for the id saved by homework(); other homeworks listed
        // for class 11 are skipped.
        for (JsonModel set : TestBackend.call(new RequestBuilder("students/" + studentId + "/classes/11/wordsets"), "GET").getModelList("wordSets")) {
            if (set.getInt("id") == homeworkId) return set;
        }
        // Raised when the homework is missing from the list, so a test fails at this point instead
        // of going on with a null model.
        throw new AssertionError("homework not listed");
    }

    /** The practice as the homework's practice list (PracticeDetailActivity) starts it. */
    static Intent practice(String type, int paragraphId) {
        // Clears the manager's records before building the intent, so a second practice in one
        // test, as in the sp_select loop, does not start with the records of the first.
        PracticeManager.getInstance().clearRecords();
        Intent intent = PracticeManager.createIntent(RuntimeEnvironment.getApplication(), type);
        // Unit 3 matches the catalogue the homework was created on; paragraphId 0 is passed for
        // sentence practices.
        intent.putExtra("test_url", PracticeManager.getInstance().buildTestUrl(type, 3, paragraphId));
        intent.putExtra("paragraph_id", paragraphId);
        intent.putExtra("quiz_set_id", homework.getInt("id"));
        intent.putExtra("quiz_set_code", homework.getString("shareCode"));
        intent.putExtra("quiz_set", homework.toJSONString());
        intent.putExtra("studentId", studentId);
        intent.putExtra("classId", 11);
        return intent;
    }

    /** The grade the backend stores for the practice, as the homework list reads it back. */
    static int storedGrade(String key) {
        // Fetches the list again on each call, so it sees the grade the practice screen posted,
        // not the copy cached in homework. A missing key fails inside getInt.
        return readHomework().getModelValue("gradeMap").getInt(key);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms, running every posted task that falls due inside
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles until the screen has started its next one (the score screen), as network answers arrive. */
    static Intent next(Activity a) {
        // Each check idles another 200 ms, so delayed tasks and network callbacks keep running
        // until a started activity appears.
        TestBackend.idleUntil(() -> {
            idle(200);
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        // peekNextStartedActivity only looks; this call takes the intent off the queue, so a later
        // call sees the activity started after it.
        return shadowOf(a).getNextStartedActivity();
    }

    @Before
    public void setUp() {
        TestBackend.start();
    }

    // hear (sp_select) or read (sp_select_by_txt) a sentence and pick its picture
    @Test
    public void hearOrReadSentenceAndPickItsPicture() {
        // Both picture practices run on one homework, so each loop turn checks its own key in the
        // same gradeMap.
        homework("sp_select,sp_select_by_txt", null);
        for (String type : new String[]{"sp_select", "sp_select_by_txt"}) {
            // wrongFirst is true, so the first question gets one wrong pick. Both the grade in the
            // result and the stored grade are asserted as 2, against 3 when every pick is right.
            SentenceSelectPicActivity a = pickPictures(practice(type, 0), true);
            Intent score = next(a);
            assertEquals(QuizSetTestScoreActivity.class.getName(), score.getComponent().getClassName());
            // The score screen gets the result as a JSON string extra; it is parsed here to read
            // its grade.
            assertEquals(2, new JsonModel(com.alibaba.fastjson.JSONObject.parseObject(score.getStringExtra("test_result"))).getInt("grade"));
            assertEquals(2, storedGrade(type));
        }
    }

    /** Picks the picture of each sentence heard or read, the first one after a wrong pick. */
    static SentenceSelectPicActivity pickPictures(Intent practice, boolean wrongFirst) {
        // setup() runs the activity through create, start and resume before the answers are
        // searched.
        SentenceSelectPicActivity a = Robolectric.buildActivity(SentenceSelectPicActivity.class, practice).setup().get();
        ViewGroup answers = a.findViewById(R.id.word_answers);
        // Picture cells arrive after the sentence data loads, so the loop waits until at least one
        // cell exists.
        TestBackend.idleUntil(() -> {
            idle(200);
            return answers.getChildCount() > 0;
        });
        View word = a.findViewById(R.id.word_name);
        // The sentence text is shown only in the read variant, sp_select_by_txt; when heard, the
        // word view is GONE.
        assertEquals("sp_select_by_txt".equals(practice.getStringExtra("sp_select_type")) ? View.VISIBLE : View.GONE, word.getVisibility());
        // Four questions are answered, which matches the four sentences the echoing and cloze
        // tests use on unit 3.
        for (int q = 0; q < 4; q++) {
            idle(400);
            // Each cell's tag is its Sentence. The cell whose id equals the activity's current
            // sentence is the right one, and any other cell becomes the wrong one. If there are
            // several wrong cells, the last one seen is kept.
            View right = null, wrong = null;
            for (int i = 0; i < answers.getChildCount(); i++) {
                View cell = answers.getChildAt(i);
                if (((Sentence) cell.getTag()).getId() == currentId(a)) right = cell;
                else wrong = cell;
            }
            // Only the first question gets a wrong pick, and only when wrongFirst is set; the
            // right pick follows straight after.
            if (q == 0 && wrongFirst) wrong.performClick();
            right.performClick();
            // The 3-second idle lets the activity play its feedback and move to the next sentence
            // before the cells are searched again.
            idle(3000);
        }
        return a;
    }

    // repeat each sentence aloud, scored; the recordings are uploaded and posted
    @Test
    public void repeatSentenceAloudScoredAndUploaded() {
        homework("sp_echoing", null);
        // The practice intent asks for sp_echoing; the activity is built directly instead of
        // through the class the intent names.
        SentenceEchoingActivity a = Robolectric.buildActivity(SentenceEchoingActivity.class, practice("sp_echoing", 0)).setup().get();
        android.widget.TextView text = a.findViewById(R.id.word_name);
        View result = a.findViewById(R.id.imitate_result);
        // These texts are the unit's sentences in the order the activity is expected to show them.
        // The wait fails if another sentence is shown first.
        for (String sentence : new String[]{"I have a cat.", "The dog can run.", "The bird can fly.", "The fish can swim."}) {
            TestBackend.idleUntil(() -> {
                idle(300);
                // A question is ready only once its text is shown and the record panel is visible,
                // so the button is not pressed too early.
                return sentence.equals(text.getText().toString()) && a.findViewById(R.id.record_view).getVisibility() == View.VISIBLE;
            });
            View record = a.findViewById(R.id.btn_record);
            // Both events share the down time t, and the up event is stamped 500 ms later to match
            // the 500 ms idle between them, as a half-second hold would be.
            long t = android.os.SystemClock.uptimeMillis();
            record.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            idle(500);
            record.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
            TestBackend.idleUntil(() -> {
                idle(300);
                // The result panel shows once the recording has been scored, so starCount is read
                // only after that.
                return result.getVisibility() == View.VISIBLE;
            });
            assertTrue(a.starCount > 0);
            // btn_next sits inside the result panel, so it is found through that view rather than
            // the activity.
            result.findViewById(R.id.btn_next).performClick();
        }
        assertEquals(QuizSetTestScoreActivity.class.getName(), next(a).getComponent().getClassName());
        // Four scored recordings give a stored grade of 3.
        assertEquals(3, storedGrade("sp_echoing"));
        RequestBuilder records = new RequestBuilder("words/wordsets/" + homework.getString("shareCode") + "/sentenceRecords")
                .putParam("sentencePtype", "sp_echoing");
        // Records may exist before their voice upload finishes. The wait runs until every record's
        // payload holds a voice value, and the next line checks that all four were posted.
        TestBackend.idleUntil(() -> TestBackend.call(records, "GET").getModelList("records").stream()
                .allMatch(r -> r.getModelValue("payload") != null && r.getModelValue("payload").getString("voice") != null));
        assertEquals(4, TestBackend.call(records, "GET").getModelList("records").size());
    }

    // build each sentence from word tiles; a wrong order is retried
    @Test
    public void buildSentenceFromWordTilesWrongOrderRetries() {
        homework("sp_cloze", null);
        SpellSentenceActivity a = Robolectric.buildActivity(SpellSentenceActivity.class, practice("sp_cloze", 0)).setup().get();
        String[] sentences = {"I have a cat.", "The dog can run.", "The bird can fly.", "The fish can swim."};
        for (int q = 0; q < sentences.length; q++) {
            // Copied into a final local so the lambda can compare it with the activity's
            // currentStep.
            final int step = q;
            TestBackend.idleUntil(() -> {
                idle(300);
                // The wait ends when the activity reaches this step and has laid out its option
                // rows, whose tiles are then searched.
                return a.currentStep == step && a.optionContainer != null && a.optionContainer.getChildCount() > 0;
            });
            // Removing the period and splitting on spaces gives the tile words. For example, "The
            // dog can run." becomes [The, dog, can, run].
            java.util.List<String> words = java.util.Arrays.asList(sentences[q].replace(".", "").split(" "));
            if (q == 0) {
                java.util.List<View> tiles = tiles(a, words);
                // Reversing the sorted tiles clicks the words in wrong order, for example run,
                // can, dog, The, which must show correctHint. btn_retry then lets the same step be
                // answered again.
                java.util.Collections.reverse(tiles);
                for (View tile : tiles) tile.performClick();
                assertEquals(View.VISIBLE, a.correctHint.getVisibility());
                a.findViewById(R.id.btn_retry).performClick();
            }
            for (View tile : tiles(a, words)) tile.performClick();
            // Once every tile is placed in order, the first row of charContainer shows the full
            // sentence, period included.
            assertEquals(sentences[q], ((android.widget.TextView) a.charContainer.getChildAt(0).findViewById(R.id.question)).getText().toString());
        }
        Intent score = next(a);
        assertEquals(QuizSetTestScoreActivity.class.getName(), score.getComponent().getClassName());
        // The wrong first order was retried, yet the stored grade is 3.
        assertEquals(3, storedGrade("sp_cloze"));
    }

    // the score of a homework practice: stars, coins, time, share sheet, the homework's next practice with the results so far
    @Test
    public void scoreOfAHomeworkPracticeSharesAndGoesOnToTheNext() {
        homework("sp_select_by_txt,sp_cloze", null);
        // The shareResults extra simulates one earlier practice result carried in from before this
        // practice. Every pick is right here, which gives three stars.
        SentenceSelectPicActivity practice = pickPictures(practice("sp_select_by_txt", 0)
                .putExtra("shareResults", "{\"shareResults\":[{\"type\":\"sp_select\",\"quantity\":4,\"duration\":20}]}"), false);
        // The intent next() captured is used to actually build the score screen; the 2.5-second
        // idle lets its star and coin display finish.
        QuizSetTestScoreActivity score = Robolectric.buildActivity(QuizSetTestScoreActivity.class, next(practice)).setup().get();
        idle(2500);
        assertEquals(View.VISIBLE, score.findViewById(R.id.star_3).getVisibility());
        // With three stars this screen shows "+8" coins and "+4" for the four sentences practised.
        assertEquals("+8", ((android.widget.TextView) score.findViewById(R.id.got_coins)).getText().toString());
        assertEquals("+4", ((android.widget.TextView) score.findViewById(R.id.practice_summary).findViewById(R.id.practice_quantity)).getText().toString());
        assertTrue(((android.widget.TextView) score.findViewById(R.id.practice_type_quantity)).getText().toString().startsWith("+"));
        assertEquals(3, storedGrade("sp_select_by_txt"));

        score.findViewById(R.id.btn_share).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.privoza.client.widget.ShareContentDialog);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        score.findViewById(R.id.btn_next).performClick();
        // btn_next starts the homework's next practice for a result; requested sp_cloze opens
        // SpellSentenceActivity with the homework's sentenceTest url.
        Intent next = shadowOf(score).getNextStartedActivityForResult().intent;
        assertEquals(SpellSentenceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("words/wordsets/" + homework.getString("shareCode") + "/sentenceTest", next.getStringExtra("test_url"));
        assertEquals(studentId, next.getIntExtra("studentId", 0));
        // The list grows from the one result passed in to two, so the next practice carries the
        // results so far.
        assertEquals(2, JSONObject.parseObject(next.getStringExtra("shareResults")).getJSONArray("shareResults").size());
    }

    // the score of a unit practice goes on to the unit's next practice
    @Test
    public void scoreOfAUnitPracticeGoesOnToTheUnitsNextPractice() {
        // Creates the child in class 11. This homework has no practice types, because this test
        // runs from the unit instead.
        homework(null, null);
        // The first child of catalogue 2 is used as the unit the score screen later reads.
        JsonModel unit = TestBackend.call(new RequestBuilder("students/" + studentId + "/wordCatalogues/2"), "GET")
                .getModelValue("catalogue").getModelList("children").get(0);
        PracticeManager.getInstance().clearRecords();
        Intent intent = PracticeManager.createIntent(RuntimeEnvironment.getApplication(), "sp_select");
        intent.putExtra("test_url", PracticeManager.getInstance().buildTestUrl("sp_select", 3, 0));
        // Sets catalogue_id and catalogue instead of the quiz_set extras, so the practice reports
        // to the catalogue score screen and the grade is stored on the unit.
        intent.putExtra("catalogue_id", 3);
        intent.putExtra("catalogue", unit.toJSONString());
        intent.putExtra("studentId", studentId);
        SentenceSelectPicActivity practice = pickPictures(intent, false);
        CatalogueTestScoreActivity score = Robolectric.buildActivity(CatalogueTestScoreActivity.class, next(practice)).setup().get();
        idle(2500);
        assertEquals(View.VISIBLE, score.findViewById(R.id.star_3).getVisibility());
        // Reads the unit's gradeMap through the catalogue call, since this practice belongs to no
        // homework.
        assertEquals(3, TestBackend.call(new RequestBuilder("students/" + studentId + "/wordCatalogues/2"), "GET")
                .getModelValue("catalogue").getModelList("children").get(0).getModelValue("gradeMap").getInt("sp_select"));
        score.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(score).getNextStartedActivityForResult().intent;
        assertEquals(SentenceSelectPicActivity.class.getName(), next.getComponent().getClassName());
        // After sp_select, btn_next moves to the same activity with the read variant
        // sp_select_by_txt, and keeps catalogue 3.
        assertEquals("sp_select_by_txt", next.getStringExtra("sp_select_type"));
        assertEquals(3, next.getIntExtra("catalogue_id", 0));
    }

    // the score of a practice type it doesn't categorise (the seed homework's legacy keys) still shares
    @Test
    public void scoreOfAnUncategorisedPracticeTypeShares() {
        homework(null, null);
        // The score screen is started directly with a practice type and a prepared grade 2 result,
        // without running a practice first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuizSetTestScoreActivity.class)
                .putExtra("practiceType", "select_picture_by_sound").putExtra("current_type", "select_picture_by_sound")
                .putExtra("test_result", "{\"grade\":2}").putExtra("studentId", studentId).putExtra("classId", 11)
                .putExtra("quiz_set", homework.toJSONString());
        QuizSetTestScoreActivity score = Robolectric.buildActivity(QuizSetTestScoreActivity.class, intent).setup().get();
        idle(2500);
        score.findViewById(R.id.btn_share).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.privoza.client.widget.ShareContentDialog);
    }

    // the review result: mastered and forgotten words, the word summary, another review of the forgotten one
    @Test
    public void reviewResultCountsForgottenWordsAndOffersAnotherReview() {
        homework(null, null);
        // The backend builds the review word list; its practiceType decides which activity
        // createIntent names.
        JsonModel review = TestBackend.call(new RequestBuilder("students/" + studentId + "/generalWordsPracticeBySkillType"), "GET");
        PracticeManager.getInstance().clearRecords();
        Intent intent = PracticeManager.createIntent(RuntimeEnvironment.getApplication(), review.getString("practiceType"));
        intent.putExtra("studentId", studentId);
        intent.putExtra("words", review.toJSONString());
        intent.putExtra("need_cache", true);
        LearnWordMeaningActivity a = Robolectric.buildActivity(LearnWordMeaningActivity.class, intent).setup().get();
        ViewGroup cards = a.findViewById(R.id.word_answers);
        android.widget.TextView name = a.findViewById(R.id.word_name);
        // Refilled on every check: slot 0 holds the card for the current word, slot 1 any other
        // card, the last one seen.
        View[] pick = new View[2];
        for (int q = 0; q < 6; q++) {
            final int step = q;
            TestBackend.idleUntil(() -> {
                idle(100);
                pick[0] = pick[1] = null;
                // Cards are scanned only while the shown name equals the current step's word, so
                // cards left over from the previous word are never taken.
                for (int i = 0; a.testWords != null && name.getText().toString().equals(a.testWords.get(step).getName()) && i < cards.getChildCount(); i++) {
                    pick[((com.privoza.client.model.WordCard) cards.getChildAt(i).getTag()).containsWordId(a.testWords.get(step).getId()) ? 0 : 1] = cards.getChildAt(i);
                }
                // The wait also needs the right card at full alpha, which is treated here as its
                // appearance finishing before it is clicked.
                return pick[0] != null && pick[0].getAlpha() == 1f;
            });
            // Only the first word gets two wrong picks before the right one, so the result counts
            // 5 mastered words out of 6 and 1 forgotten.
            for (int wrong = 0; q == 0 && wrong < 2; wrong++) pick[1].performClick(); // two wrong picks: forgotten
            pick[0].performClick();
        }
        TestBackend.idleUntil(() -> {
            idle(200);
            return shadowOf(a).peekNextStartedActivityForResult() != null;
        });
        Intent result = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SrsTestResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(5, result.getIntExtra("masteredWords", 0));
        assertEquals(1, result.getIntExtra("forgottenWords", 0));
        SrsTestResultActivity screen = Robolectric.buildActivity(SrsTestResultActivity.class, result).setup().get();
        idle(2500);
        // Five of six words mastered gives two stars (star_3 INVISIBLE), "+12" coins and "+6" on
        // the words line.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.star_3).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.star_2).getVisibility());
        assertEquals("+12", ((android.widget.TextView) screen.findViewById(R.id.got_coins)).getText().toString());
        assertEquals("+6", ((android.widget.TextView) screen.findViewById(R.id.practice_quantity)).getText().toString()); // words line
        assertEquals("听力:", ((android.widget.TextView) screen.findViewById(R.id.practice_type_category)).getText().toString()); // skill line
        assertEquals(View.GONE, screen.findViewById(R.id.practice_extra).getVisibility());

        // Stores this child as the last chosen one before the next review is requested from this
        // screen.
        com.privoza.client.model.Preferences.putInt("last_choosed_child", studentId);
        while (shadowOf(screen).getNextStartedActivity() != null) ;
        screen.findViewById(R.id.btn_next).performClick();
        TestBackend.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(LearnWordMeaningActivity.class.getName(), again.getComponent().getClassName());
        // The new review holds just the one forgotten word.
        assertEquals(1, new JsonModel(com.alibaba.fastjson.JSONObject.parseObject(again.getStringExtra("words"))).getModelList("testWords").size());
    }

    /** The word tiles on screen, in the order of the sentence's words. */
    static java.util.List<View> tiles(SpellSentenceActivity a, java.util.List<String> words) {
        java.util.List<View> tiles = new java.util.ArrayList<>();
        // Tiles sit in row ViewGroups inside optionContainer, so both levels are flattened into
        // one list before sorting.
        for (int r = 0; r < a.optionContainer.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) a.optionContainer.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) tiles.add(row.getChildAt(c));
        }
        // Sorts tiles by their tag's place in words. List.sort is stable, so for repeated words
        // indexOf gives both tiles the first index and they keep their layout order; a tag not in
        // words gets -1 and sorts first.
        tiles.sort(java.util.Comparator.comparingInt(t -> words.indexOf((String) t.getTag())));
        return tiles;
    }

    /**
     * Reads the activity's private currentSentence field by reflection. A missing field is wrapped
     * in a RuntimeException, and a null sentence throws a NullPointerException in getId.
     */
    static int currentId(SentenceSelectPicActivity a) {
        try {
            java.lang.reflect.Field f = SentenceSelectPicActivity.class.getDeclaredField("currentSentence");
            f.setAccessible(true);
            return ((Sentence) f.get(a)).getId();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
