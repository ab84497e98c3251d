/*
 * Robolectric tests that drive two practice screens against the local TestBackend and then read
 * the resulting grades back from it. setUp logs in as the teacher, creates a student, joins it to
 * a class by code, refreshes the account's user and binds the AudioPlayer service so screens that
 * bind to it get a working binder. The tests advance the main looper through waitFor, which idles
 * 100 ms before each poll. The first test taps through a picture book's pp_learn_new_word pages
 * until the activity starts another one. The second orders each round's sentences on the
 * pp_alisten2 screen until that screen moves on.
 */
package com.privoza.client.ui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.network.RequestBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import static com.privoza.client.TestBackend.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A picture book's practice score and the older listening screen (pp_alisten2). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OlderPassageTest {
    /**
     * Id of the student created in setUp; every student path in the tests is built from it.
     */
    private int studentId;

    @Before
    public void setUp() {
        TestBackend.start();
        TestBackend.login(TestBackend.TEACHER);
        // Creates the student by POST and keeps the id from the response's student model.
        studentId = call(new RequestBuilder("students").putParam("name", "小明").putParam("roleName", "妈妈"), "POST")
                .getModelValue("student").getInt("id");
        call(new RequestBuilder("students/" + studentId + "/joinClassByCode").putParam("code", "ABC123"), "POST");
        // Reloads currentUser after the student was created and joined, so AccountManager holds
        // the user as the backend now returns it.
        AccountManager.getInstance().replaceUser(call(new RequestBuilder("currentUser"), "GET").getModelValue("user").getJson());
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayer player = Robolectric.setupService(AudioPlayer.class);
        // Registering this instance's binder with the shadow application means a bindService call
        // for AudioPlayer is answered with it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayer.class),
                player.onBind(new Intent(app, AudioPlayer.class)));
    }

    /**
     * Advances the main looper's clock by ms, running every message that falls due within that
     * span.
     */
    private static void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /**
     * Each poll first idles 100 ms so delayed posts such as timers and animations get to run; when
     * polling stops is left to TestBackend.idleUntil.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) {
        TestBackend.idleUntil(() -> {
            idle(100);
            return condition.getAsBoolean();
        });
    }

    // a picture book's practice scores on the book's score screen, which goes on to the book's next practice
    @Test
    public void bookScoreGoesOnToTheBooksNextPractice() {
        JsonModel book = call(new RequestBuilder("students/" + studentId + "/pictureBooks"), "GET").getModelList("pictureBooks").get(0);
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .putExtra("picturebook", book.toJSONString()).putExtra("studentId", studentId)).setup().get();
        GridView grid = detail.findViewById(R.id.practice_grid);
        ListAdapter adapter = grid.getAdapter();
        // getView with a null convertView builds a fresh view for the position whose item is named
        // pp_learn_new_word, and that view is clicked.
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("pp_learn_new_word".equals(((JsonModel) adapter.getItem(i)).getString("name"))) adapter.getView(i, null, grid).performClick();
        }
        LearnNewWordInPicturebookActivity learn = TestBackend.follow(detail, LearnNewWordInPicturebookActivity.class);
        ViewGroup container = learn.findViewById(R.id.container);
        // Each pass handles the topmost page in the container, until the activity has started
        // another one.
        while (shadowOf(learn).peekNextStartedActivity() == null) {
            // Waits until either a page is present or the activity has moved on; the break that
            // follows handles the second case.
            waitFor(() -> container.getChildCount() > 0 || shadowOf(learn).peekNextStartedActivity() != null);
            if (shadowOf(learn).peekNextStartedActivity() != null) break;
            View top = container.getChildAt(container.getChildCount() - 1);
            if (top.findViewById(R.id.btn_picturebook_word) != null) {
                // The single-button page is clicked only once it has become visible.
                waitFor(() -> top.getVisibility() == View.VISIBLE);
                top.findViewById(R.id.btn_picturebook_word).performClick();
            } else {
                // Two-image page: the first image is clicked when its tag is Boolean.TRUE,
                // otherwise the second.
                View one = top.findViewById(R.id.img_picturebook_word_1);
                (Boolean.TRUE.equals(one.getTag()) ? one : top.findViewById(R.id.img_picturebook_word_2)).performClick();
            }
            // Waits for a different page on top, or for the activity to move on, so the next pass
            // doesn't handle the same page twice.
            waitFor(() -> container.getChildAt(container.getChildCount() - 1) != top || shadowOf(learn).peekNextStartedActivity() != null);
        }
        BookTestScoreActivity score = TestBackend.follow(learn, BookTestScoreActivity.class);
        // Runs a single 100 ms idle and one poll, so the score screen's pending work runs before
        // the backend is queried.
        waitFor(() -> true);
        assertEquals(3, storedBookGrade("pp_learn_new_word"));
        score.findViewById(R.id.btn_next).performClick();
        // The score screen's next button must lead to PicturebookImitate2Activity for paragraph
        // 302.
        Intent next = shadowOf(score).getNextStartedActivity();
        assertEquals(PicturebookImitate2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("words/paragraphs/302/test", next.getStringExtra("test_url"));
        assertEquals(302, next.getIntExtra("paragraph_id", 0));
    }

    // the older listening screen (pp_alisten2): drag each round's sentences into the order heard
    @Test
    public void orderTheSentencesHeardOnTheOlderScreen() {
        // Creates a word set on catalogue 3 for class 11 that holds only pp_alisten2 on paragraph
        // 303.
        JsonModel set = call(new RequestBuilder("words/catalogues/3/newWordSet").putParam("classIds", "11")
                .putParam("paragraphPtypes", "[{\"paragraphs\":[303],\"pTypes\":[\"pp_alisten2\"]}]"), "POST").getModelValue("wordSet");
        // The homework is looked up in class 11's list to get its id and shareCode for the intent.
        JsonModel homework = homework(set.getInt("id"));
        Intent intent = PracticeManager.createIntent(RuntimeEnvironment.getApplication(), "pp_alisten2");
        intent.putExtra("test_url", PracticeManager.getInstance().buildTestUrl("pp_alisten2", 3, 303));
        intent.putExtra("paragraph_id", 303);
        intent.putExtra("quiz_set_id", homework.getInt("id"));
        intent.putExtra("quiz_set_code", homework.getString("shareCode"));
        intent.putExtra("quiz_set", homework.toJSONString());
        intent.putExtra("studentId", studentId);
        intent.putExtra("classId", 11);
        // PracticeManager's records are cleared before the screen is built.
        PracticeManager.getInstance().clearRecords();
        ParagraphListenActivity2 a = Robolectric.buildActivity(ParagraphListenActivity2.class, intent).setup().get();
        TextView title = a.findViewById(R.id.paragraph_title);
        waitFor(() -> "Tom's Morning".equals(title.getText().toString()));
        RecyclerView list = a.findViewById(R.id.recycler_view);
        while (shadowOf(a).peekNextStartedActivity() == null) {
            // Each round shows three sentences.
            waitFor(() -> list.getAdapter().getItemCount() == 3);
            com.android.internal.widget.RecyclerView.Adapter options = list.getAdapter();
            // Selection sort by item id: for each position i the smallest id among i..2 is moved
            // to i when the adapter allows the drop. Ids 7,5,6 become 5,7,6 at i=0 and 5,6,7 at
            // i=1.
            for (int i = 0; i < 3; i++) {
                int min = i;
                for (int j = i + 1; j < 3; j++) if (options.getItemId(j) < options.getItemId(min)) min = j;
                if (min != i && ((com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter) options).onCheckCanDrop(min, i)) ((com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter) options).onMoveItem(min, i);
            }
            a.findViewById(R.id.btn_submit).performClick();
            waitFor(() -> true);
            // The extra 600 ms lets the screen move to the next round or start the score screen,
            // which ends the loop.
            idle(600);
        }
        assertEquals(QuizSetTestScoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, homework(set.getInt("id")).getModelValue("gradeMap").getInt("303:pp_imitate"));
    }

    /**
     * Scans class 11's word sets for this student and returns the one with the given id; throws
     * AssertionError when it is not listed.
     */
    private JsonModel homework(int id) {
        for (JsonModel set : call(new RequestBuilder("students/" + studentId + "/classes/11/wordsets"), "GET").getModelList("wordSets")) {
            if (set.getInt("id") == id) return set;
        }
        throw new AssertionError("homework not listed");
    }

    /**
     * Reads catalogue 4, finds paragraph 302 and returns its gradeMap entry "302:<type>"; gives 0
     * when the entry or the paragraph is missing.
     */
    private int storedBookGrade(String practiceType) {
        JsonModel unit = call(new RequestBuilder("students/" + studentId + "/wordCatalogues/4"), "GET").getModelValue("catalogue");
        for (JsonModel p : unit.getModelList("paragraphs")) {
            if (p.getInt("id") == 302) return p.getModelValue("gradeMap").getIntOrDefault("302:" + practiceType, 0);
        }
        return 0;
    }
}
