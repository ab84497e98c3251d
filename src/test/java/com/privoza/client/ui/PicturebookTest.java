/*
 * Robolectric tests that drive the picture-book practices against TestBackend: the web story,
 * read-aloud recording and upload, dubbing, new words, the jigsaws, and the homework web games.
 * setUp logs in the TEACHER, creates and enrols a student, and binds a real AudioPlayer. Screens
 * open either from the book's practice list (openBookPractice) or from a homework word set
 * (openHomework). waitFor advances the main looper between checks so delayed work runs. Helpers
 * then check stored grades and uploads at the backend.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.RequestBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static com.privoza.client.TestBackend.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picture books, dubbing, the jigsaw and the web games. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PicturebookTest {
    /**
     * The student created in setUp; every practice and result in these tests belongs to this id.
     */
    private int studentId;

    @Before
    public void setUp() {
        TestBackend.start();
        TestBackend.login(TestBackend.TEACHER);
        // A new student named 小明 is created for each test, with the role name 妈妈.
        studentId = call(new RequestBuilder("students").putParam("name", "小明").putParam("roleName", "妈妈"), "POST")
                .getModelValue("student").getInt("id");
        // Joining by code puts the student in the class the homework calls below address as 11.
        call(new RequestBuilder("students/" + studentId + "/joinClassByCode").putParam("code", "ABC123"), "POST");
        // The user is reloaded so AccountManager holds the new student and class.
        AccountManager.getInstance().replaceUser(call(new RequestBuilder("currentUser"), "GET").getModelValue("user").getJson());
        Application app = RuntimeEnvironment.getApplication();
        // The service is created directly and its binder registered for its component, so any
        // bindService to AudioPlayer gets this instance.
        AudioPlayer player = Robolectric.setupService(AudioPlayer.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayer.class),
                player.onBind(new Intent(app, AudioPlayer.class)));
    }

    private static void waitFor(BooleanSupplier condition) {
        TestBackend.idleUntil(() -> {
            // Each poll moves the main looper 100 ms of fake time, so posted delays and timers run
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static void tapPractice(GridView grid, String practiceType) {
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (practiceType.equals(((JsonModel) adapter.getItem(i)).getString("name"))) {
                // getView with no old view builds a fresh row, so the row's click handler runs
                // even before the grid lays it out.
                adapter.getView(i, null, grid).performClick();
                return;
            }
        }
        // A type missing from the adapter fails the test by name.
        throw new AssertionError("no practice " + practiceType);
    }

    private <T extends Activity> T openBookPractice(String practiceType, Class<T> screen) {
        Catalogue unit = null;
        // The unit is the child with id 4 of catalogue 2; a missing id leaves unit null.
        for (JsonModel c : call(new RequestBuilder("words/catalogues").putParam("parentId", 2), "GET").getModelList("catalogues")) {
            if (c.getInt("id") == 4) {
                unit = new Catalogue(c.getJson());
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicturebookPracticesActivity.class);
        intent.putExtra("parentResource", unit.toJSONString());
        intent.putExtra("paragraphId", 302);
        intent.putExtra("studentId", studentId);
        PicturebookPracticesActivity list = Robolectric.buildActivity(PicturebookPracticesActivity.class, intent).setup().get();
        GridView grid = list.findViewById(R.id.picturebook_practice_grid);
        // The tap waits until both the grid adapter and the student's cached catalogue 4 are
        // there, so the practice opens with its data loaded.
        waitFor(() -> grid.getAdapter() != null && WordCache.getInstance().getCachedWordCatalogue(studentId, 4) != null);
        tapPractice(grid, practiceType);
        return TestBackend.follow(list, screen);
    }

    private PracticeDetailActivity openHomework(int unitId, String field, String types) {
        // field names the kind of practice and types lists them comma-separated, for example
        // "pp_read_story,pp_imitate". The backend returns the new set's share code.
        String code = call(new RequestBuilder("words/catalogues/" + unitId + "/newWordSet").putParam("classIds", "11")
                .putParam(field, types), "POST").getModelValue("wordSet").getString("shareCode");
        // The student's own copy of the set is looked up by share code, and its id and JSON feed
        // the screen.
        JsonModel set = homework(code);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeDetailActivity.class);
        intent.putExtra("studentId", studentId);
        intent.putExtra("quiz_set_id", set.getId());
        intent.putExtra("quiz_set", set.toJSONString());
        intent.putExtra("classId", 11);
        return Robolectric.buildActivity(PracticeDetailActivity.class, intent).setup().get();
    }

    private static PicturebookImitate2Activity openImitate(PracticeDetailActivity list) {
        ViewGroup books = list.findViewById(R.id.paragraph_practices_container);
        // The unit's word set shows one paragraph card; pp_imitate is tapped in its grid.
        waitFor(() -> books.getChildCount() == 1);
        tapPractice(books.getChildAt(0).findViewById(R.id.p_practice_grid), "pp_imitate");
        PicturebookImitate2Activity imitate = TestBackend.follow(list, PicturebookImitate2Activity.class);
        // Recording starts only once the recorder list has an adapter.
        waitFor(() -> ((RecyclerView) imitate.findViewById(R.id.view_recorder)).getAdapter() != null);
        return imitate;
    }

    private JsonModel homework(String shareCode) {
        // A share code found in none of the student's class-11 sets fails the test.
        for (JsonModel set : call(new RequestBuilder("students/" + studentId + "/classes/11/wordsets"), "GET").getModelList("wordSets")) {
            if (shareCode.equals(set.getString("shareCode"))) {
                return set;
            }
        }
        throw new AssertionError("no homework " + shareCode);
    }

    private static String shareCode(PracticeDetailActivity list) {
        // The share code is read back from the quiz_set JSON the screen was started with.
        return JSONObject.parseObject(list.getIntent().getStringExtra("quiz_set")).getString("shareCode");
    }

    private static WebGameActivity.JsBridge bridge(WebGameActivity game) {
        View x5 = game.findViewById(R.id.webview);
        // The webview id holds a container whose first child is the platform WebView; its
        // JavaScript object is registered as "iTalki".
        return (WebGameActivity.JsBridge) shadowOf((android.webkit.WebView) ((ViewGroup) x5).getChildAt(0)).getJavascriptInterface("iTalki");
    }

    private static String loadedUrl(WebGameActivity game) {
        View x5 = game.findViewById(R.id.webview);
        return shadowOf((android.webkit.WebView) ((ViewGroup) x5).getChildAt(0)).getLastLoadedUrl();
    }

    private int storedBookGrade(String practiceType) {
        JsonModel unit = call(new RequestBuilder("students/" + studentId + "/wordCatalogues/4"), "GET").getModelValue("catalogue");
        for (JsonModel p : unit.getModelList("paragraphs")) {
            if (p.getInt("id") == 302) {
                // Grades are keyed "302:" plus the practice type; a missing key counts as 0, as
                // does a missing paragraph 302.
                return p.getModelValue("gradeMap").getIntOrDefault("302:" + practiceType, 0);
            }
        }
        return 0;
    }

    private static int uploadStatus(String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + TestBackend.backend().port() + "/uploads/" + key).openConnection();
        // The status tells the stored upload apart from a removed one: 200 while kept, 404 once
        // removed.
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    private static void touch(View view, float x, float y) {
        // Down and up at the same point 50 ms apart make a tap; x and y are in the target view's
        // own coordinates.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test // read a picture-book story from its practice list; the page saves and goes on to read aloud
    public void readStoryFromThePracticeListThenReadAloud() {
        WebGameActivity game = openBookPractice("pp_read_story", WebGameActivity.class);
        String url = loadedUrl(game);
        // The URL carries preview=false, the student, cid=4 and, at its end, pid=302.
        assertTrue(url, url.startsWith("https://app.example/game/readStory?preview=false&studentId=" + studentId + "&cid=4"));
        assertTrue(url, url.endsWith("&pid=302"));
        WebGameActivity.JsBridge page = bridge(game);
        // The page gets the logged-in user's session token through the bridge.
        assertEquals(AccountManager.getInstance().getUserData().getSessionToken(), page.getSessionToken());
        page.saveResult("{\"stars\":3,\"totalCoins\":2,\"usedTime\":30}");
        // imitate(0, 302) opens read-aloud for paragraph 302 of catalogue 4, and the game screen
        // finishes.
        page.imitate(0, 302);
        PicturebookImitate2Activity imitate = TestBackend.follow(game, PicturebookImitate2Activity.class);
        assertEquals("words/paragraphs/302/test", imitate.getIntent().getStringExtra("test_url"));
        assertEquals(4, imitate.getIntent().getIntExtra("catalogue_id", 0));
        assertTrue(game.isFinishing());
    }

    private static String record(RecyclerView rows, int row, int userId, Set<String> before) {
        // The record button must be enabled before the click, or the click would start nothing.
        waitFor(() -> rows.findViewHolderForAdapterPosition(row) != null
                && rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_record).isEnabled());
        rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_record).performClick();
        Set<String> keys = new HashSet<>();
        // The take counts once exactly one recording name appears that is not in before; more or
        // fewer keep the wait going.
        waitFor(() -> {
            Set<String> now = WordCache.getInstance().getRecordingNames(userId);
            keys.clear();
            if (now != null) keys.addAll(now);
            keys.removeAll(before);
            return keys.size() == 1;
        });
        return keys.iterator().next();
    }

    @Test // read aloud page by page with a re-take, uploads kept or removed at the backend, then the preview
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void imitatePageByPageWithRetakeThenPreview() throws Exception {
        PracticeDetailActivity list = openHomework(4, "paragraphPtypes", "pp_imitate");
        PicturebookImitate2Activity imitate = openImitate(list);
        RecyclerView rows = imitate.findViewById(R.id.view_recorder);
        // Rows 0 to 2 are the three takes, and row 3 holds the submit button.
        assertEquals(4, rows.getAdapter().getItemCount());
        int userId = AccountManager.getInstance().getUserData().getId();
        Set<String> keys = new HashSet<>();
        String first = record(rows, 0, userId, keys);
        View rec = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_record);
        android.graphics.Rect seen = new android.graphics.Rect();
        // On the 360x640 dp screen, row 0's record button must be shown at its full height.
        assertTrue(rec.isShown() && rec.getGlobalVisibleRect(seen) && seen.height() == rec.getHeight());
        keys.add(first);
        assertEquals(200, uploadStatus(first));
        String retake = record(rows, 0, userId, keys);
        // A re-take of row 0 drops the first recording's name from the cache, and the backend then
        // answers 404 for it.
        waitFor(() -> !WordCache.getInstance().getRecordingNames(userId).contains(first));
        assertEquals(404, uploadStatus(first));
        assertEquals(200, uploadStatus(retake));
        keys.add(retake);
        for (int row = 1; row < 3; row++) {
            // Clicking a row selects it before its record button is used.
            rows.findViewHolderForAdapterPosition(row).itemView.performClick();
            keys.add(record(rows, row, userId, keys));
        }
        waitFor(() -> rows.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && rows.findViewHolderForAdapterPosition(3) != null);
        View submit = rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btn_submit);
        View window = imitate.getWindow().getDecorView();
        int[] at = new int[2];
        submit.getLocationInWindow(at);
        // The centre of the submit button in window coordinates must fall inside the window, so
        // the touch below reaches it through real hit testing.
        float x = at[0] + submit.getWidth() / 2f, y = at[1] + submit.getHeight() / 2f;
        assertTrue(x + "," + y + " outside " + window.getWidth() + "x" + window.getHeight(), x >= 0 && y >= 0 && x < window.getWidth() && y < window.getHeight());
        touch(window, x, y);
        waitFor(() -> shadowOf(imitate).peekNextStartedActivity() != null);
        ViewImitateResultActivity preview = TestBackend.follow(imitate, ViewImitateResultActivity.class);
        TextView title = preview.findViewById(R.id.paragraph_title);
        waitFor(() -> "The Little Cat".equals(title.getText().toString()));
        preview.findViewById(R.id.btn_play_all).performClick();
        TextView sentence = preview.findViewById(R.id.current_sentence);
        waitFor(() -> "This is a little cat.".equals(sentence.getText().toString()));
        // Three recorded sentences give the homework a pp_imitate grade of 3.
        assertEquals(3, homework(shareCode(list)).getModelValue("gradeMap").getInt("302:pp_imitate"));
        // Every take except the replaced first one must still be stored.
        keys.remove(first);
        for (String kept : keys) assertEquals(200, uploadStatus(kept));
    }

    @Test // a submit right after the last take waits for its upload, so every sentence keeps its voice
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void submitRightAfterTheLastTakeKeepsItsVoice() {
        PracticeDetailActivity list = openHomework(4, "paragraphPtypes", "pp_imitate");
        PicturebookImitate2Activity imitate = openImitate(list);
        RecyclerView rows = imitate.findViewById(R.id.view_recorder);
        int userId = AccountManager.getInstance().getUserData().getId();
        Set<String> keys = new HashSet<>();
        keys.add(record(rows, 0, userId, keys));
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        keys.add(record(rows, 1, userId, keys));
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(() -> rows.findViewHolderForAdapterPosition(3) != null && rows.findViewHolderForAdapterPosition(2) != null
                && rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn_record).isEnabled());
        View take = rows.findViewHolderForAdapterPosition(2).itemView;
        View submit = rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btn_submit);
        take.findViewById(R.id.btn_record).performClick();
        // The looper runs one task at a time until the play button shows, so submit comes at the
        // first moment the take is scored.
        while (take.findViewById(R.id.btn_play_recording).getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // This click lands before the third upload ends; the wait after it lets the three
        // recordings finish.
        submit.performClick(); // the take is scored, its upload not yet done
        waitFor(() -> WordCache.getInstance().getRecordingNames(userId).size() == 3);
        // If the first submit was held back and the button is enabled again, it is pressed once
        // more.
        if (submit.isEnabled()) {
            submit.performClick();
        }
        waitFor(() -> shadowOf(imitate).peekNextStartedActivity() != null);
        // The saved result's id comes from the intent of the screen started after submit.
        int resultId = shadowOf(imitate).peekNextStartedActivity().getIntExtra("result_id", 0);
        JsonModel result = call(new RequestBuilder("words/paragraphs/302/results/" + resultId), "GET").getModelValue("result");
        // Every sentence in the stored result must carry a voice.
        for (JsonModel sentence : result.getModelList("payload")) {
            assertTrue(sentence.toJSONString(), sentence.getString("voice") != null);
        }
    }

    @Test // three imitation sessions in one run: no screen leaves its listener on the shared player
    public void threeImitationSessionsInOneRun() {
        PracticeDetailActivity list = openHomework(4, "paragraphPtypes", "pp_imitate");
        ViewGroup books = list.findViewById(R.id.paragraph_practices_container);
        waitFor(() -> books.getChildCount() == 1);
        // The test has no assertion of its own; it fails only if a run throws or its record button
        // never becomes enabled. Each screen is destroyed before the next one opens on the same
        // player.
        for (int run = 0; run < 3; run++) {
            tapPractice(books.getChildAt(0).findViewById(R.id.p_practice_grid), "pp_imitate");
            ActivityController<PicturebookImitate2Activity> imitate =
                    Robolectric.buildActivity(PicturebookImitate2Activity.class, shadowOf(list).getNextStartedActivity()).setup();
            RecyclerView rows = imitate.get().findViewById(R.id.view_recorder);
            waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null
                    && rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_record).isEnabled());
            imitate.pause().stop().destroy();
        }
    }

    @Test // dub every page of the picture book and submit
    public void dubEveryPageThenSubmit() {
        PicturebookDubbingActivity dub = openBookPractice("pp_funny_dubbing", PicturebookDubbingActivity.class);
        View done = dub.findViewById(R.id.done_option_view);
        View result = dub.findViewById(R.id.imitate_result);
        View record = dub.findViewById(R.id.btn_record);
        // The book has two pages, each recorded and then passed with next.
        for (int page = 0; page < 2; page++) {
            final int shown = page;
            // The wait needs the page index to match the loop and the record button to be shown,
            // or the touch below would miss.
            waitFor(() -> dub.currentPage != null && dub.currentIndex == shown && record.isShown());
            touch(record, 5, 5);
            waitFor(() -> result.getVisibility() == View.VISIBLE);
            // The done panel must stay hidden until every page is dubbed.
            assertTrue(done.getVisibility() != View.VISIBLE);
            dub.findViewById(R.id.btn_next).performClick();
        }
        waitFor(() -> done.getVisibility() == View.VISIBLE);
        dub.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> shadowOf(dub).peekNextStartedActivity() != null);
        TestBackend.follow(dub, CatalogueTestScoreActivity.class);
        // Both pages dubbed store a grade of 3 for pp_funny_dubbing.
        assertEquals(3, storedBookGrade("pp_funny_dubbing"));
    }

    @Test // learn the picture book's new words
    public void learnTheBooksNewWords() {
        LearnNewWordInPicturebookActivity learn = openBookPractice("pp_learn_new_word", LearnNewWordInPicturebookActivity.class);
        ViewGroup container = learn.findViewById(R.id.container);
        // Cards are stacked in the container; each pass answers the top one until the score screen
        // starts.
        while (shadowOf(learn).peekNextStartedActivity() == null) {
            waitFor(() -> container.getChildCount() > 0 || shadowOf(learn).peekNextStartedActivity() != null);
            if (shadowOf(learn).peekNextStartedActivity() != null) break;
            View top = container.getChildAt(container.getChildCount() - 1);
            // A card with the word button is tapped once visible.
            if (top.findViewById(R.id.btn_picturebook_word) != null) {
                waitFor(() -> top.getVisibility() == View.VISIBLE);
                top.findViewById(R.id.btn_picturebook_word).performClick();
            } else {
                // Otherwise it is a two-picture choice, and the picture tagged Boolean.TRUE is
                // tapped, else the second one.
                View one = top.findViewById(R.id.img_picturebook_word_1);
                (Boolean.TRUE.equals(one.getTag()) ? one : top.findViewById(R.id.img_picturebook_word_2)).performClick();
            }
            // The next pass starts once a new card is on top or the score screen has been started.
            waitFor(() -> container.getChildAt(container.getChildCount() - 1) != top || shadowOf(learn).peekNextStartedActivity() != null);
        }
        TestBackend.follow(learn, CatalogueTestScoreActivity.class);
        assertEquals(3, storedBookGrade("pp_learn_new_word"));
    }

    @Test // the story jigsaw; the two older jigsaw screens from their manifest entries
    @SuppressWarnings("unchecked")
    public void storyJigsawQuizAndTargets() {
        JigsawActivity3 jigsaw = openBookPractice("pp_story_jigsaw", JigsawActivity3.class);
        RecyclerView quiz = jigsaw.findViewById(R.id.jigsaw_quiz_list);
        View find = jigsaw.findViewById(R.id.txt_find_something);
        View next = jigsaw.findViewById(R.id.jigsaw_next);
        for (int page = 0; page < 2; page++) {
            waitFor(() -> quiz.getVisibility() == View.VISIBLE && quiz.getChildCount() > 0);
            View options = quiz.getChildAt(0);
            View one = options.findViewById(R.id.jigsaw_quiz_1);
            // Each option's tag holds its JSON; the option whose "correct" is true is the right
            // one.
            boolean firstRight = ((JsonModel) one.getTag()).getBoolean("correct");
            (firstRight ? one : options.findViewById(R.id.jigsaw_quiz_2)).performClick();
            waitFor(() -> find.getVisibility() == View.VISIBLE);
            View picture = jigsaw.findViewById(R.id.jigsaw_reading_view);
            float w = picture.getMeasuredWidth();
            // Both coordinates are fractions of the picture's width. With a width of 1000, page 0
            // touches (300, 600) and page 1 touches (700, 700).
            float[][] spots = {{0.3f, 0.6f}, {0.7f, 0.7f}};
            touch(picture, spots[page][0] * w, spots[page][1] * w);
            waitFor(() -> next.getVisibility() == View.VISIBLE);
            next.performClick();
        }
        waitFor(() -> shadowOf(jigsaw).peekNextStartedActivity() != null);
        TestBackend.follow(jigsaw, CatalogueTestScoreActivity.class);
        assertEquals(3, storedBookGrade("pp_story_jigsaw"));

        // The two older jigsaw screens open straight from an intent with test_url, and each must
        // show the paragraph's first sentence.
        for (Class<? extends Activity> older : new Class[]{JigsawActivity.class, JigsawActivity2.class}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), older);
            intent.putExtra("test_url", "words/paragraphs/302/test");
            Activity screen = Robolectric.buildActivity(older, intent).setup().get();
            TextView first = screen.findViewById(R.id.txt_jigsaw_reading);
            waitFor(() -> "The cat likes milk.".equals(first.getText().toString()));
        }
    }

    @Test // a story read from the homework goes on to the homework's read-aloud, with the results so far shared once
    public void storyFromTheHomeworkGoesOnToItsReadAloud() {
        PracticeDetailActivity list = openHomework(4, "paragraphPtypes", "pp_read_story,pp_imitate");
        ViewGroup books = list.findViewById(R.id.paragraph_practices_container);
        waitFor(() -> books.getChildCount() == 1);
        tapPractice(books.getChildAt(0).findViewById(R.id.p_practice_grid), "pp_read_story");
        Intent intent = shadowOf(list).getNextStartedActivity();
        // One shared result is passed in; the story's own result is added to it when the story
        // moves on.
        intent.putExtra("shareResults", "{\"shareResults\":[{\"type\":\"pp_imitate\",\"quantity\":4,\"duration\":20}]}");
        WebGameActivity game = Robolectric.buildActivity(WebGameActivity.class, intent).setup().get();
        bridge(game).share();
        // share opens a dialog; the wait only needs it to appear.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        bridge(game).fetchNextName(1);
        bridge(game).goNext();
        Intent next = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(PicturebookImitateActivity.class.getName(), next.getComponent().getClassName());
        // The next screen is the read-aloud started for a result, carrying two shared results: the
        // one passed in and the story's own.
        assertEquals(2, JSONObject.parseObject(next.getStringExtra("shareResults")).getJSONArray("shareResults").size());
    }

    @Test // the find-something and minimal-pairs games from the homework list report to the score screen
    public void findSomethingAndMinimalPairsGamesReportToTheScoreScreen() {
        // Each row lists the grid's id name, the word-set field, the practice type and the game's
        // path.
        String[][] games = {{"scenes_practice_grid", "findSomethingPtypes", "fs_find_something", "findSomething"},
                {"word_practice_grid", "practiceTypes", "select_from_minimal_pairs", "minimalPairs"}};
        for (String[] g : games) {
            PracticeDetailActivity list = openHomework(3, g[1], g[2]);
            // The grid id is looked up by its name from the row above.
            GridView grid = list.findViewById(list.getResources().getIdentifier(g[0], "id", list.getPackageName()));
            tapPractice(grid, g[2]);
            WebGameActivity game = TestBackend.follow(list, WebGameActivity.class);
            assertTrue(loadedUrl(game), loadedUrl(game).startsWith("https://app.example/game/" + g[3] + "?preview=false&studentId=" + studentId + "&wsId="));
            // showResult on the bridge opens the score screen, which receives the practice type as
            // current_type, while the game screen finishes.
            bridge(game).showResult("{\"stars\":2,\"totalCoins\":4,\"usedTime\":20,\"scene\":1,\"quiz\":2,\"rs\":{\"coins\":4}}");
            QuizSetTestScoreActivity score = TestBackend.follow(game, QuizSetTestScoreActivity.class);
            assertEquals(g[2], score.getIntent().getStringExtra("current_type"));
            assertTrue(game.isFinishing());
        }
    }
}
