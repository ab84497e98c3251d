/*
 * Robolectric tests that walk a child through the discovery screens against TestBackend. Each test
 * logs in, creates a child through the backend, starts a screen and waits with
 * TestBackend.idleUntil for lists to fill. It then taps rows, takes the next screen with
 * TestBackend.follow, and checks titles, extras, star drawables and loaded URLs. The helpers share
 * one value, sid, which child() sets and the tests pass as the studentId extra or expect back on
 * started intents. setUp must run before all of this so the backend is up and no ModelCache
 * instance is left from an earlier test.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.ModelCache;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Student;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.RequestBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import static com.privoza.client.TestBackend.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discover books, self-study, the first words, the bookshelf and one picture book. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    /**
     * Id of the child made by child(); it stays zero until child() runs, and every test calls
     * child() before reading it.
     */
    private int sid;

    @Before
    public void setUp() throws Exception {
        // Started before any login or backend call the tests make.
        TestBackend.start();
        // Sets ModelCache's static INSTANCE to null by reflection so each test begins without
        // models cached by an earlier one; if the field is ever renamed, getDeclaredField throws
        // NoSuchFieldException and every test fails here in setUp.
        Field cache = ModelCache.class.getDeclaredField("INSTANCE");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /** A parent logs in, creates the child and picks it, as ChooseChildActivity does. */
    private void child() {
        // The student request below runs under this parent login.
        TestBackend.login("13900000015");
        // Creates the child on the backend and reads the Student from the response's student key.
        Student s = call(new RequestBuilder("students").putParam("name", "小红").putParam("roleName", "妈妈"), "POST")
                .getModel(Student.class, "student");
        // Registers the child in AccountManager as well, so the app's own lookups by id find it
        // and not only the backend.
        AccountManager.getInstance().addStudent(s);
        sid = s.getId();
        // Stores the chosen child under last_choosed_child; firstWordsCollectionOpensItsUnit
        // starts discovery with no studentId extra yet expects sid on the practice intent.
        Preferences.putInt("last_choosed_child", sid);
    }

    private static void settle() {
        // Runs main-looper tasks due within the next 50 ms of fake time, so posted layout and
        // adapter work finishes before views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static int res(View v) {
        // Returns the resource id the ImageView's drawable was built from, for example
        // R.drawable.ic_practice_star_light for a lit star; a view that is not an ImageView throws
        // ClassCastException.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /** Waits for the list to hold count rows, lays them out and taps row i. */
    private static void tapRow(RecyclerView list, int count, int i) {
        // Waits for the row count first, because getChildAt(i) returns null for a row not yet laid
        // out and the click would throw a NullPointerException.
        TestBackend.idleUntil(() -> list.getAdapter().getItemCount() == count);
        settle();
        list.getChildAt(i).performClick();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static View cell(GridView grid, String practiceType) {
        // Finds the practice by the name field of each adapter item, not by position, so the
        // grid's order does not matter.
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (practiceType.equals(((JsonModel) adapter.getItem(i)).getString("name"))) {
                // Inflates a fresh cell with getView instead of a laid-out child; its stars and
                // click listener come straight from the adapter.
                return adapter.getView(i, null, grid);
            }
        }
        // Fails the test when no item carries that practice name.
        throw new AssertionError("no practice " + practiceType);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Sets the target class on the given intent and runs it through setup(), so the returned
        // activity has been created, started and resumed and is ready for clicks.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    // discover a series, its book and the book's units; a teacher's branch opens the teacher's book view
    @Test
    public void discoverSeriesBookAndUnits() {
        child();
        // The child's home screen gets sid as studentId, which the later screens are expected to
        // carry along.
        StudentHomeworkActivity home = start(StudentHomeworkActivity.class, new Intent().putExtra("studentId", sid));
        home.findViewById(R.id.btn_goto_discovery).performClick();
        StudentDiscoveryActivity discover = TestBackend.follow(home, StudentDiscoveryActivity.class);
        RecyclerView books = discover.findViewById(R.id.list);
        // Two rows are expected from the backend; the series name is checked on row 0 before it is
        // tapped.
        TestBackend.idleUntil(() -> books.getAdapter().getItemCount() == 2);
        settle();
        assertEquals("小学英语（示例版）", text(books.getChildAt(0), R.id.book_name));
        // The count is already met here, so tapRow only lays the rows out and taps row 0.
        tapRow(books, 2, 0);
        BookSetActivity set = TestBackend.follow(discover, BookSetActivity.class);
        assertEquals("小学英语（示例版）", set.getTitle().toString());
        RecyclerView setList = set.findViewById(R.id.list);
        tapRow(setList, 1, 0);
        StudentBookActivity book = TestBackend.follow(set, StudentBookActivity.class);
        // The child's id must reach the book screen through BookSetActivity.
        assertEquals(sid, book.getIntent().getIntExtra("studentId", 0));
        ListView units = book.findViewById(R.id.list);
        // Three rows are expected, with the unit named Unit 1 Animals at position 1.
        TestBackend.idleUntil(() -> units.getAdapter().getCount() == 3);
        settle();
        assertEquals("Unit 1 Animals", text(units.getChildAt(1), R.id.unit_name));
        // ListView rows are tapped with performItemClick, passing the row view, position 1 and id
        // 0, which reaches the list's item click listener.
        units.performItemClick(units.getChildAt(1), 1, 0);
        UnitContentsActivity unit = TestBackend.follow(book, UnitContentsActivity.class);
        assertEquals(sid, unit.getIntent().getIntExtra("studentId", 0));

        // The second half runs as the teacher; last_choosed_child is reset to 0 so the earlier
        // child's id is no longer stored when the teacher's screens start.
        TestBackend.login(TestBackend.TEACHER);
        Preferences.putInt("choose_role", 0);
        Preferences.putInt("last_choosed_child", 0);
        // Started with no extras; its single row opens the teacher's series.
        SchoolBookActivity school = start(SchoolBookActivity.class, new Intent());
        tapRow(school.findViewById(R.id.list), 1, 0);
        BookSetActivity teacherSet = TestBackend.follow(school, BookSetActivity.class);
        tapRow(teacherSet.findViewById(R.id.list), 1, 0);
        StudentBookActivity teacherBook = TestBackend.follow(teacherSet, StudentBookActivity.class);
        ListView teacherUnits = teacherBook.findViewById(R.id.list);
        TestBackend.idleUntil(() -> teacherUnits.getAdapter().getCount() == 3);
        settle();
        assertEquals("Unit 2 绘本 The Little Cat", text(teacherUnits.getChildAt(2), R.id.unit_name));
        teacherUnits.performItemClick(teacherUnits.getChildAt(1), 1, 0);
        UnitContentsActivity teacherUnit = TestBackend.follow(teacherBook, UnitContentsActivity.class);
        TextView words = teacherUnit.findViewById(R.id.unit_words);
        // Passes once the unit's word list, loaded after the screen opens, begins with cat and dog
        // separated by two spaces.
        TestBackend.idleUntil(() -> words.getText().toString().startsWith("cat  dog"));
    }

    // self-study a unit and its passage, with the stars the backend computed from earlier grades
    @Test
    public void selfStudyUnitAndPassageShowBackendStars() {
        child();
        // Saves an earlier word grade before any screen opens: learn_word_meaning in catalogue 3
        // with totalScore 2, which the unit grid later shows as two lit stars and a dark third
        // one.
        call(new RequestBuilder(String.format("students/%d/words/saveTestGrade", sid)).putParam("practiceType", "learn_word_meaning")
                .putParam("catalogueId", 3).putParam("totalScore", 2).putParam("grade", "[{\"wordId\":101,\"grade\":2,\"isCorrect\":1}]")
                .putParam("usedTime", 20), "POST");
        // Saves a passage grade for paragraph 301 with practice pp_bingo and totalScore 3, so all
        // three of its stars are expected lit.
        call(new RequestBuilder(String.format("students/%d/words/paragraphs/301/saveTestGrade", sid)).putParam("paragraphPtype", "pp_bingo")
                .putParam("totalScore", 3).putParam("totalCoins", 2).putParam("catalogueId", 3).putParam("usedTime", 30)
                .putParam("rightAnswers", 4).putParam("wrongAnswers", 0), "POST");
        // Takes the first book catalogue under parent 1 and group 0 and hands it to the book
        // screen as JSON in parentResource.
        JsonModel bookJson = call(new RequestBuilder("words/catalogues").putParam("parentId", 1).putParam("catalogueGroup", 0), "GET")
                .getModelList("catalogues").get(0);
        StudentBookActivity book = start(StudentBookActivity.class,
                new Intent().putExtra("parentResource", bookJson.toJSONString()).putExtra("studentId", sid));
        ListView units = book.findViewById(R.id.list);
        TestBackend.idleUntil(() -> units.getAdapter().getCount() == 3);
        settle();
        // Row 1, the unit graded above, hides its ic_new badge, while row 2 has no grade and still
        // shows it.
        assertEquals(View.GONE, units.getChildAt(1).findViewById(R.id.ic_new).getVisibility());
        assertEquals(View.VISIBLE, units.getChildAt(2).findViewById(R.id.ic_new).getVisibility());
        units.performItemClick(units.getChildAt(1), 1, 0);
        UnitContentsActivity unit = TestBackend.follow(book, UnitContentsActivity.class);
        GridView wordGrid = unit.findViewById(R.id.word_practice_grid);
        // Waits for both the grid adapter and the cached word catalogue for child sid and
        // catalogue 3 before any cell is read.
        TestBackend.idleUntil(() -> wordGrid.getAdapter() != null && WordCache.getInstance().getCachedWordCatalogue(sid, 3) != null);
        settle();
        View meaning = cell(wordGrid, "learn_word_meaning");
        assertEquals(R.drawable.ic_practice_star_light, res(meaning.findViewById(R.id.practice_star_2)));
        assertEquals(R.drawable.ic_practice_star_dark, res(meaning.findViewById(R.id.practice_star_3)));
        // define has no saved grade, so even its first star is dark.
        assertEquals(R.drawable.ic_practice_star_dark, res(cell(wordGrid, "define").findViewById(R.id.practice_star_1)));

        RecyclerView passages = unit.findViewById(R.id.passage_list);
        TestBackend.idleUntil(() -> passages.getAdapter().getItemCount() == 1);
        settle();
        TextView title = passages.getChildAt(0).findViewById(R.id.passage_title);
        assertEquals("My Pets", title.getText().toString());
        title.performClick();
        PassagePracticesActivity passage = TestBackend.follow(unit, PassagePracticesActivity.class);
        assertEquals("My Pets", passage.getTitle().toString());
        GridView grid = passage.findViewById(R.id.practice_grid);
        // The passage grid lists five practices.
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals(R.drawable.ic_practice_star_light, res(cell(grid, "pp_bingo").findViewById(R.id.practice_star_3)));
        assertEquals(R.drawable.ic_practice_star_dark, res(cell(grid, "pp_cloze").findViewById(R.id.practice_star_1)));
        cell(grid, "pp_bingo").performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so it can be read only
        // once.
        Intent practice = shadowOf(passage).getNextStartedActivity();
        // The practice's test URL is built from paragraph 301.
        assertEquals("words/paragraphs/301/test", practice.getStringExtra("test_url"));
        assertEquals(sid, practice.getIntExtra("studentId", 0));
    }

    // the "first words" collection and one of its units
    @Test
    public void firstWordsCollectionOpensItsUnit() {
        child();
        // Started with no studentId extra; the practice intent at the end must still carry sid,
        // read from what child() stored.
        StudentDiscoveryActivity discover = start(StudentDiscoveryActivity.class, new Intent());
        // Of the two discovery rows, row 1 is the first-words collection.
        tapRow(discover.findViewById(R.id.list), 2, 1);
        FirstWordsCataloguesActivity firstWords = TestBackend.follow(discover, FirstWordsCataloguesActivity.class);
        tapRow(firstWords.findViewById(R.id.list), 1, 0);
        UnitDetailActivity unit = TestBackend.follow(firstWords, UnitDetailActivity.class);
        assertEquals("Animals 动物", ((TextView) unit.findViewById(R.id.unit_name)).getText().toString());
        GridView grid = unit.findViewById(R.id.word_practice_grid);
        // The unit offers exactly one practice, learn_word_meaning.
        assertEquals(1, grid.getAdapter().getCount());
        cell(grid, "learn_word_meaning").performClick();
        Intent practice = shadowOf(unit).getNextStartedActivity();
        assertEquals(LearnWordMeaningActivity.class.getName(), practice.getComponent().getClassName());
        // The test URL here is catalogue 5's generalTest rather than a paragraph test.
        assertEquals("words/catalogues/5/generalTest", practice.getStringExtra("test_url"));
        assertEquals(sid, practice.getIntExtra("studentId", 0));
    }

    // the bookshelf from the child's home; a picture book opens to be read
    @Test
    public void bookshelfOpensPictureBookToRead() {
        child();
        Intent intent = new Intent().putExtra("studentId", sid);
        // The settle below lets the main screen finish its posted work before the button is
        // clicked.
        StudentMainActivity main = start(StudentMainActivity.class, intent);
        settle();
        main.findViewById(R.id.btn_student_books).performClick();
        BookshelfActivity shelf = TestBackend.follow(main, BookshelfActivity.class);
        GridView grid = shelf.findViewById(R.id.picturebook_grid);
        // The shelf is expected to hold one picture book.
        TestBackend.idleUntil(() -> grid.getAdapter().getCount() == 1);
        settle();
        // The title counts the books on the shelf: one book gives (1).
        assertEquals("我的书架(1)", shelf.getTitle().toString());
        // The book has no grade yet, so its new badge is visible.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.picturebook_new).getVisibility());
        grid.getChildAt(0).performClick();
        // peekNextStartedActivity leaves the intent queued, so follow below can still take it.
        assertEquals("pp_read_story", shadowOf(shelf).peekNextStartedActivity().getStringExtra("practiceType"));
        Application app = RuntimeEnvironment.getApplication();
        // Registers a live AudioPlayer binder for that component before the game screen starts, so
        // a bindService call from it receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayer.class),
                Robolectric.setupService(AudioPlayer.class).onBind(new Intent(app, AudioPlayer.class)));
        WebGameActivity game = TestBackend.follow(shelf, WebGameActivity.class);
        ViewGroup x5 = game.findViewById(R.id.webview);
        // The webview container holds the WebView as its first child; its last loaded URL must
        // carry the child's id and end with bookId and pid 302.
        String url = shadowOf((WebView) x5.getChildAt(0)).getLastLoadedUrl();
        assertTrue(url, url.contains("readStory?preview=false&studentId=" + sid) && url.endsWith("&bookId=302&pid=302"));
    }

    // one picture book with its practice list and stars
    @Test
    public void pictureBookShowsItsPracticeList() {
        child();
        // Saves a grade for picture book paragraph 302 with pp_imitate and totalScore 2, so the
        // detail grid should show two lit stars and a dark third.
        call(new RequestBuilder(String.format("students/%d/words/paragraphs/302/saveTestGrade", sid)).putParam("paragraphPtype", "pp_imitate")
                .putParam("totalScore", 2).putParam("totalCoins", 1).putParam("usedTime", 30), "POST");
        // The first picture book in the child's list is passed to the detail screen as JSON in the
        // picturebook extra.
        JsonModel item = call(new RequestBuilder(String.format("students/%d/pictureBooks", sid)), "GET").getModelList("pictureBooks").get(0);
        BookDetailActivity detail = start(BookDetailActivity.class,
                new Intent().putExtra("picturebook", item.toJSONString()).putExtra("studentId", sid));
        assertEquals("The Little Cat", ((TextView) detail.findViewById(R.id.book_title)).getText().toString());
        GridView grid = detail.findViewById(R.id.practice_grid);
        assertEquals(5, grid.getAdapter().getCount());
        View imitate = cell(grid, "pp_imitate");
        assertEquals(R.drawable.ic_practice_star_light, res(imitate.findViewById(R.id.practice_star_2)));
        assertEquals(R.drawable.ic_practice_star_dark, res(imitate.findViewById(R.id.practice_star_3)));
        imitate.performClick();
        Intent practice = shadowOf(detail).getNextStartedActivity();
        // pp_imitate opens PicturebookImitate2Activity with the test URL of paragraph 302.
        assertEquals(PicturebookImitate2Activity.class.getName(), practice.getComponent().getClassName());
        assertEquals("words/paragraphs/302/test", practice.getStringExtra("test_url"));
        // The read button starts reading with practice pp_read_story for paragraph 302.
        detail.findViewById(R.id.btn_read_story).performClick();
        Intent read = shadowOf(detail).getNextStartedActivity();
        assertEquals("pp_read_story", read.getStringExtra("practiceType"));
        assertEquals(302, read.getIntExtra("paragraph_id", 0));
    }
}
