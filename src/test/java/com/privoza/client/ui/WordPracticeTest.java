/*
 * Runs each word-practice screen end to end against TestBackend. setUp logs in as the teacher,
 * creates a student and joins it to a class by code, and helpers create homework from catalogue 3
 * with chosen practice types. Each test opens that homework through PracticeDetailActivity's grid,
 * taps the right answer (and usually one wrong answer first), then checks the score screen, coin
 * counts and the grade the backend stored. Every wait goes through waitFor, which advances the
 * main looper 100 ms per poll so asynchronous loads and animations move on between taps;
 * studentId, set in setUp, is the state the helpers share.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.model.AudioFile;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Word;
import com.privoza.client.model.WordCard;
import com.privoza.client.network.RequestBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static com.privoza.client.TestBackend.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The word practices and the rules of the test engine they share. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h800dp")
public class WordPracticeTest {
    /**
     * Id of the student created in setUp; it goes into request paths and activity extras.
     */
    private int studentId;

    @Before
    public void setUp() {
        TestBackend.start();
        TestBackend.login(TestBackend.TEACHER);
        // Created while logged in as the teacher; the id is read from the "student" model of the
        // response.
        studentId = call(new RequestBuilder("students").putParam("name", "小明").putParam("roleName", "妈妈"), "POST")
                .getModelValue("student").getInt("id");
        // Joins the new student to a class by code; later lookups read the student's homework
        // under class 11.
        call(new RequestBuilder("students/" + studentId + "/joinClassByCode").putParam("code", "ABC123"), "POST");
    }

    /**
     * Moves the main looper's virtual clock forward by ms, running every task that falls due in
     * that span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each poll idles 100 ms before testing the condition, so conditions that depend on delayed UI
     * steps keep moving forward between checks.
     */
    private static void waitFor(BooleanSupplier condition) {
        TestBackend.idleUntil(() -> {
            idle(100);
            return condition.getAsBoolean();
        });
    }

    /**
     * Creates a word set from catalogue 3 for class 11 with the comma-separated practice types and
     * returns its share code, which the other helpers use as its key.
     */
    private static String homework(String practiceTypes) {
        return call(new RequestBuilder("words/catalogues/3/newWordSet").putParam("classIds", "11")
                .putParam("practiceTypes", practiceTypes), "POST").getModelValue("wordSet").getString("shareCode");
    }

    /**
     * Scans the student's class 11 word sets for the share code; if none matches, the
     * AssertionError fails the test and names the code.
     */
    private JsonModel studentHomework(String shareCode) {
        for (JsonModel set : call(new RequestBuilder("students/" + studentId + "/classes/11/wordsets"), "GET").getModelList("wordSets")) {
            if (shareCode.equals(set.getString("shareCode"))) {
                return set;
            }
        }
        throw new AssertionError("no homework " + shareCode);
    }

    private <T extends Activity> T openPractice(String shareCode, String practiceType, Class<T> screen) {
        return openPractice(shareCode, practiceType, screen, studentId);
    }

    /**
     * Builds the extras the practice list reads, for example student 7 and code "x" give test_url
     * "students/7/wordsets/x/generalTest". Passing student 0 is how the engine-rules test runs a
     * teacher try-out.
     */
    private <T extends Activity> T openPractice(String shareCode, String practiceType, Class<T> screen, int student) {
        JsonModel set = studentHomework(shareCode);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeDetailActivity.class);
        intent.putExtra("studentId", student);
        intent.putExtra("test_url", String.format("students/%d/wordsets/%s/generalTest", student, shareCode));
        intent.putExtra("quiz_set_id", set.getId());
        intent.putExtra("quiz_set", set.toJSONString());
        intent.putExtra("classId", 11);
        PracticeDetailActivity list = Robolectric.buildActivity(PracticeDetailActivity.class, intent).setup().get();
        GridView grid = list.findViewById(R.id.word_practice_grid);
        // Grid position i is taken to match the i-th type in practiceTypes, so the cell whose
        // index matches the requested type is clicked before following to the screen class.
        String[] types = set.getString("practiceTypes").split(",");
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(practiceType)) {
                grid.getAdapter().getView(i, null, grid).performClick();
            }
        }
        return TestBackend.follow(list, screen);
    }

    /**
     * Reads the grade the backend stored for one practice type, giving 0 when gradeMap has no
     * entry, which is how the engine test shows nothing was posted.
     */
    private int storedGrade(String shareCode, String practiceType) {
        return studentHomework(shareCode).getModelValue("gradeMap").getIntOrDefault(practiceType, 0);
    }

    /**
     * Maps word name to id for catalogue 3; duplicate names would collapse, so the size counts
     * distinct names.
     */
    private static Map<String, Integer> wordIds() {
        Map<String, Integer> ids = new HashMap<>();
        for (JsonModel word : call(new RequestBuilder("words/catalogues/3/words"), "GET").getModelList("words")) {
            ids.put(word.getString("name"), word.getId());
        }
        return ids;
    }

    /**
     * Waits for the first question (progress 1), then for each question waits until progress
     * equals its 1-based step and the first slot is enabled. It finds the correct answer's index
     * and, for the first wrongWords questions, first taps slot (right + 1) % size, which differs
     * from right whenever there are at least two answers; for example right 2 of 3 taps slot 0.
     * Slot order is assumed to follow the answers list.
     */
    private static Intent answerSlots(BaseTestActivity test, int wrongWords, int... slots) {
        waitFor(() -> test.testWords != null && test.progressBar != null && test.progressBar.getProgress() == 1);
        for (int q = 0; q < test.testWords.size(); q++) {
            final int step = q + 1;
            waitFor(() -> test.progressBar.getProgress() == step && test.findViewById(slots[0]).isEnabled());
            Word word = test.testWords.get(q);
            List<Word> answers = word.getList(Word.class, "answers");
            int right = 0;
            // Expects one answer flagged correct; without one the index runs past the list.
            while (!answers.get(right).getBoolean("correct")) {
                right++;
            }
            if (q < wrongWords) {
                test.findViewById(slots[(right + 1) % answers.size()]).performClick();
            }
            test.findViewById(slots[right]).performClick();
        }
        return waitForScore(test);
    }

    /**
     * The last child is the one drawn on top, which is the card currently shown.
     */
    private static View top(ViewGroup container) {
        return container.getChildAt(container.getChildCount() - 1);
    }

    /**
     * Peeking leaves the intent queued until it appears; getting it then consumes it, so a later
     * check does not see the same score screen.
     */
    private static Intent waitForScore(Activity test) {
        waitFor(() -> shadowOf(test).peekNextStartedActivity() != null);
        Intent score = shadowOf(test).getNextStartedActivity();
        assertEquals(QuizSetTestScoreActivity.class.getName(), score.getComponent().getClassName());
        return score;
    }

    // learn new words: cards, then a picture quiz
    @Test
    public void learnNewWordsCardsThenPictureQuiz() {
        String code = homework("learn_new_word");
        LearnNewWordActivity test = openPractice(code, "learn_new_word", LearnNewWordActivity.class);
        ViewGroup container = test.findViewById(R.id.container);
        waitFor(() -> test.testWords != null && container.getChildCount() > 0);
        int words = test.testWords.size();
        // Cards with btn_picturebook_word are learning cards, tapped through without counting.
        // Other cards are two-picture quizzes, and quizzed counts only those.
        for (int quizzed = 0; quizzed < words; ) {
            View card = top(container);
            if (card.findViewById(R.id.btn_picturebook_word) != null) {
                waitFor(() -> card.getVisibility() == View.VISIBLE);
                card.findViewById(R.id.btn_picturebook_word).performClick();
                waitFor(() -> top(container) != card);
                continue;
            }
            View left = card.findViewById(R.id.img_picturebook_word_1), right = card.findViewById(R.id.img_picturebook_word_2);
            // A picture whose Boolean tag is true is the correct one.
            View good = (Boolean) left.getTag() ? left : right, bad = good == left ? right : left;
            if (quizzed == 0) {
                bad.performClick();
            }
            good.performClick();
            quizzed++;
            // After the last quiz no further card replaces it, so the wait is skipped.
            if (quizzed < words) {
                waitFor(() -> top(container) != card);
            }
        }
        waitForScore(test);
        // With one wrong tap on the first quiz, the screen counts 5 coins and the backend stores
        // grade 2.
        assertEquals(5, test.gotCoinCount);
        assertEquals(2, storedGrade(code, "learn_new_word"));
    }

    // learn new words in pairs (LearnNewWordsActivity, reached by its manifest entry)
    @Test
    public void learnNewWordsPairsFromManifestEntry() {
        String code = homework("learn_word_meaning");
        JsonModel set = studentHomework(code);
        // Launches LearnNewWordsActivity directly with its extras instead of going through the
        // practice grid; its test_url points at the catalogue's test rather than the student's.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LearnNewWordsActivity.class);
        intent.putExtra("test_url", "words/catalogues/3/generalTest");
        intent.putExtra("quiz_set_id", set.getId());
        intent.putExtra("quiz_set_code", code);
        intent.putExtra("quiz_set", set.toJSONString());
        intent.putExtra("studentId", studentId);
        intent.putExtra("classId", 11);
        LearnNewWordsActivity test = Robolectric.buildActivity(LearnNewWordsActivity.class, intent).setup().get();
        TextView name = test.findViewById(R.id.word_name);
        View[] options = {test.findViewById(R.id.option_1), test.findViewById(R.id.option_2)};
        waitFor(() -> test.testWords != null);
        for (int q = 0; q < test.testWords.size(); q++) {
            String word = test.testWords.get(q).getName();
            waitFor(() -> name.getVisibility() == View.VISIBLE && name.getText().toString().equals(word) && options[0].isEnabled());
            // The option whose word_name matches the shown word is right, and 1 - right picks the
            // other.
            int right = ((TextView) options[0].findViewById(R.id.word_name)).getText().toString().equals(word) ? 0 : 1;
            if (q == 0) {
                options[1 - right].performClick();
            }
            options[right].performClick();
        }
        waitForScore(test);
        assertEquals(2, storedGrade(code, "learn_word_meaning"));
    }

    // hear a word and pick its picture
    @Test
    public void hearWordPickItsPicture() {
        String code = homework("learn_word_meaning");
        LearnWordMeaningActivity test = openPractice(code, "learn_word_meaning", LearnWordMeaningActivity.class);
        ViewGroup answers = test.findViewById(R.id.word_answers);
        TextView name = test.findViewById(R.id.word_name);
        View[] pick = new View[2];
        waitFor(() -> test.testWords != null);
        for (int q = 0; q < test.testWords.size(); q++) {
            Word word = test.testWords.get(q);
            // The picks are rebuilt on every poll and filled only once the name shows the current
            // word, so cards left from the previous question are never chosen. The correct card is
            // ready when it is fully opaque.
            waitFor(() -> {
                pick[0] = pick[1] = null;
                for (int i = 0; name.getText().toString().equals(word.getName()) && i < answers.getChildCount(); i++) {
                    pick[((WordCard) answers.getChildAt(i).getTag()).containsWordId(word.getId()) ? 0 : 1] = answers.getChildAt(i);
                }
                return pick[0] != null && pick[0].getAlpha() == 1f;
            });
            if (q == 0) {
                pick[1].performClick();
            }
            pick[0].performClick();
        }
        waitForScore(test);
        assertEquals(2, storedGrade(code, "learn_word_meaning"));
    }

    // the older single-pick screens, from homework carrying their legacy keys (the seed homework keeps one)
    @Test
    public void olderSinglePickScreensOfHomework() {
        // demo21 is seed homework; one wrong tap on the first question yields grade 2.
        SelectPicBySoundActivity single = openPractice("demo21", "select_picture_by_sound", SelectPicBySoundActivity.class);
        answerSlots(single, 1, R.id.word_1, R.id.word_2, R.id.word_3, R.id.word_4);
        assertEquals(2, storedGrade("demo21", "select_picture_by_sound"));

        String legacy = homework("connect_sound_to_picture");
        ConnectSoundToPicActivity connect = openPractice(legacy, "connect_sound_to_picture", ConnectSoundToPicActivity.class);
        ViewGroup answers = connect.findViewById(R.id.word_answers);
        TextView name = connect.findViewById(R.id.word_name);
        View[] pick = new View[2];
        waitFor(() -> connect.testWords != null);
        for (int q = 0; q < connect.testWords.size(); q++) {
            // Captures the previous question's name; picks fill only after the name has changed,
            // so stale cards are skipped. On the first question no earlier name exists.
            String previous = q == 0 ? "" : name.getText().toString();
            waitFor(() -> {
                pick[0] = pick[1] = null;
                for (int i = 0; !name.getText().toString().equals(previous) && i < answers.getChildCount(); i++) {
                    pick[((Word) answers.getChildAt(i).getTag()).getName().equals(name.getText().toString()) ? 0 : 1] = answers.getChildAt(i);
                }
                return pick[0] != null && pick[0].isEnabled();
            });
            if (q == 0) {
                pick[1].performClick();
            }
            pick[0].performClick();
        }
        waitForScore(connect);
        assertEquals(2, storedGrade(legacy, "connect_sound_to_picture"));
    }

    // hear a word and find every matching picture (5pics)
    @Test
    public void hearWordFindEveryMatchingPicture() {
        String code = homework("5pics");
        ConnectSoundAndPicActivity test = openPractice(code, "5pics", ConnectSoundAndPicActivity.class);
        Map<String, Integer> ids = wordIds();
        ViewGroup grid = test.findViewById(R.id.grid_view);
        TextView name = test.findViewById(R.id.word_name);
        View[] pick = new View[2];
        // One correct tap per catalogue word. Each poll finds a card containing the spoken word's
        // id that has not yet been matched, plus any card without it for the single wrong tap.
        for (int tapped = 0; tapped < ids.size(); tapped++) {
            waitFor(() -> {
                pick[0] = pick[1] = null;
                Integer id = ids.get(name.getText().toString());
                for (int i = 0; id != null && i < grid.getChildCount(); i++) {
                    View card = grid.getChildAt(i);
                    if (!((WordCard) card.getTag()).containsWordId(id)) {
                        pick[1] = card;
                    } else if (card.getTag(R.id.word_answers) == null) {
                        pick[0] = card;
                    }
                }
                return pick[0] != null;
            });
            if (tapped == 0) {
                pick[1].performClick();
            }
            pick[0].performClick();
        }
        waitForScore(test);
        // The one wrong tap costs no coin and the grade stays 3: every word earns a coin.
        assertEquals(ids.size(), test.gotCoinCount);
        assertEquals(3, storedGrade(code, "5pics"));
    }

    // match words with pictures (pic2txt), and the older text-by-picture and text-by-sound screens
    @Test
    public void matchWordsWithPictures() {
        String code = homework("pic2txt");
        ConnectTextAndPicActivity test = openPractice(code, "pic2txt", ConnectTextAndPicActivity.class);
        ViewGroup grid = test.findViewById(R.id.grid_view);
        View[] pick = new View[3];
        for (int matched = 0; matched < wordIds().size(); matched++) {
            waitFor(() -> {
                // pick[0] is the last text view tagged with a Word, pick[1] the card containing
                // that word, and pick[2] any other card. When a wrong card remains, it is tapped
                // and the text is selected again before the right pairing.
                pick[0] = pick[1] = pick[2] = null;
                for (int i = 0; i < grid.getChildCount(); i++) {
                    if (grid.getChildAt(i).getTag() instanceof Word) {
                        pick[0] = grid.getChildAt(i);
                    }
                }
                for (int i = 0; pick[0] != null && i < grid.getChildCount(); i++) {
                    Object tag = grid.getChildAt(i).getTag();
                    if (tag instanceof WordCard) {
                        pick[((WordCard) tag).containsWordId(((Word) pick[0].getTag()).getId()) ? 1 : 2] = grid.getChildAt(i);
                    }
                }
                return pick[1] != null;
            });
            pick[0].performClick();
            if (pick[2] != null) {
                pick[2].performClick();
                pick[0].performClick();
            }
            pick[1].performClick();
            // A matched pair is taken off the grid, so the text view's detachment marks the match
            // as done.
            waitFor(() -> pick[0].getParent() == null);
        }
        waitForScore(test);
        assertEquals(3, storedGrade(code, "pic2txt"));

        // Both legacy types share one word set; each is opened from the same code, and grades are
        // stored per type.
        String legacy = homework("select_text_by_picture,select_text_by_sound");
        SelectTextByPicActivity byPicture = openPractice(legacy, "select_text_by_picture", SelectTextByPicActivity.class);
        answerSlots(byPicture, 1, R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4);
        assertEquals(2, storedGrade(legacy, "select_text_by_picture"));
        SelectTextBySoundActivity bySound = openPractice(legacy, "select_text_by_sound", SelectTextBySoundActivity.class);
        answerSlots(bySound, 1, R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4);
        assertEquals(2, storedGrade(legacy, "select_text_by_sound"));
    }

    // spell a word from tiles; a wrong spelling retries
    @Test
    public void spellWordFromTilesWrongSpellingRetries() {
        String code = homework("spell_the_word");
        SpellWordActivity test = openPractice(code, "spell_the_word", SpellWordActivity.class);
        waitFor(() -> test.testWords != null);
        for (int q = 0; q < test.testWords.size(); q++) {
            final int step = q;
            // currentStep is 0-based, unlike the 1-based progress bar; a visible correctHint means
            // the screen is still showing the last failure.
            waitFor(() -> test.currentStep == step && test.optionContainer != null && test.optionContainer.getChildCount() > 0
                    && test.correctHint.getVisibility() != View.VISIBLE);
            String name = test.testWords.get(q).getName();
            if (q == 0) {
                // Reversed letters spell the word wrongly (unless it reads the same both ways),
                // showing the hint; retry resets the tiles.
                tapTiles(test, new StringBuilder(name).reverse().toString());
                assertEquals(View.VISIBLE, test.correctHint.getVisibility());
                test.findViewById(R.id.btn_retry).performClick();
            }
            tapTiles(test, name);
        }
        waitForScore(test);
        // The retried first word earns 2 coins and every other word 3; with 4 words that is 2 + 3
        // * 3 = 11.
        assertEquals(2 + 3 * (test.testWords.size() - 1), test.gotCoinCount);
        assertEquals(3, storedGrade(code, "spell_the_word"));
    }

    /**
     * For each letter taps the first visible tile tagged with that Character, then the labelled
     * break moves to the next letter, so repeated letters rely on tapped tiles no longer being
     * visible. A tag that is not a Character never matches.
     */
    private static void tapTiles(SpellWordActivity test, String letters) {
        for (char c : letters.toCharArray()) {
            TILE:
            for (int r = 0; r < test.optionContainer.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) test.optionContainer.getChildAt(r);
                for (int i = 0; i < row.getChildCount(); i++) {
                    View tile = row.getChildAt(i);
                    if (tile.getVisibility() == View.VISIBLE && Character.valueOf(c).equals(tile.getTag())) {
                        tile.performClick();
                        break TILE;
                    }
                }
            }
        }
    }

    // pick the English definition; guess the word from its description
    @Test
    public void pickDefinitionAndGuessWordFromDescription() {
        String code = homework("define,guess_by_meaning");
        WordDefineActivity define = openPractice(code, "define", WordDefineActivity.class);
        answerSlots(define, 1, R.id.answer_1, R.id.answer_2, R.id.answer_3);
        assertEquals(2, storedGrade(code, "define"));

        GuessByMeaningActivity guess = openPractice(code, "guess_by_meaning", GuessByMeaningActivity.class);
        ViewGroup answers = guess.findViewById(R.id.word_answers);
        TextView description = guess.findViewById(R.id.word_name);
        View[] pick = new View[2];
        waitFor(() -> guess.testWords != null);
        for (int q = 0; q < guess.testWords.size(); q++) {
            Word word = guess.testWords.get(q);
            waitFor(() -> {
                pick[0] = pick[1] = null;
                // Picks fill only once the description shows this word's wordDesc, and the correct
                // answer is ready when fully opaque and enabled.
                for (int i = 0; description.getText().toString().equals(word.getString("wordDesc")) && i < answers.getChildCount(); i++) {
                    pick[((Word) answers.getChildAt(i).getTag()).getBoolean("correct") ? 0 : 1] = answers.getChildAt(i);
                }
                return pick[0] != null && pick[0].getAlpha() == 1f && pick[0].isEnabled();
            });
            if (q == 0) {
                pick[1].performClick();
            }
            pick[0].performClick();
        }
        waitForScore(guess);
        assertEquals(2, storedGrade(code, "guess_by_meaning"));
    }

    // say a word aloud (speech stand-in); in a homework the recording is uploaded and its URL posted
    @Test
    public void sayWordAloudRecordingUploadedInHomework() {
        String code = homework("follow_up_sound");
        FollowUpSoundActivity test = openPractice(code, "follow_up_sound", FollowUpSoundActivity.class);
        View record = test.findViewById(R.id.btn_record), result = test.findViewById(R.id.imitate_result);
        waitFor(() -> test.testWords != null);
        int words = test.testWords.size();
        for (int q = 0; q < words; q++) {
            final int index = q;
            waitFor(() -> test.wordIndex == index && record.isEnabled() && result.getVisibility() != View.VISIBLE);
            if (q == 0) {
                // The first word goes through the onError path and scores 0 stars, so it leaves no
                // recording.
                test.onError(20001);
            } else {
                long t = SystemClock.uptimeMillis();
                // Both events share downTime t, and the up event is stamped 500 ms later to match
                // the idle between them, forming a held press.
                record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
                idle(500);
                record.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 1, 1, 0));
            }
            waitFor(() -> result.getVisibility() == View.VISIBLE);
            assertEquals(q == 0 ? 0 : 3, test.starCount);
            result.findViewById(R.id.btn_next).performClick();
        }
        waitForScore(test);
        assertEquals(2, storedGrade(code, "follow_up_sound"));
        Set<String> voices = new HashSet<>();
        waitFor(() -> {
            voices.clear();
            for (JsonModel done : call(new RequestBuilder("words/wordsets/" + code + "/wordRecords")
                    .putParam("practiceType", "follow_up_sound"), "GET").getModelList("records")) {
                if (done.getModelValue("payload") != null) {
                    voices.add(done.getModelValue("payload").getString("voice"));
                }
            }
            // Only words - 1 recordings exist because the first word failed, so the poll ends when
            // that many distinct voice URLs are posted.
            return voices.size() == words - 1;
        });
        // Every recording the screen kept must appear among the posted voice URLs.
        for (AudioFile recording : test.records) {
            assertTrue(voices.contains(recording.getUrl()));
        }
    }

    // smart review: started again with its pictures cached, the test begins at once
    @Test
    public void smartReviewStartsWithItsPicturesCached() throws Exception {
        JsonModel review = call(new RequestBuilder("students/" + studentId + "/generalWordsPracticeBySkillType"), "GET");
        Intent intent = PracticeManager.createIntent(RuntimeEnvironment.getApplication(), review.getString("practiceType"))
                .putExtra("studentId", studentId).putExtra("words", review.toJSONString()).putExtra("need_cache", true);
        // PracticeManager picks the screen class from the practice type, and asSubclass throws if
        // that class is not a BaseTestActivity.
        Class<? extends BaseTestActivity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(BaseTestActivity.class);
        // The second run starts after the first has filled the cache under need_cache, and both
        // must reach the first question.
        for (int run = 0; run < 2; run++) {
            BaseTestActivity test = Robolectric.buildActivity(screen, intent).setup().get();
            waitFor(() -> test.progressBar.getProgress() == 1);
        }
    }

    // Engine rules: stars from the share of right answers, coins per right answer, no grade posted on a teacher's try-out
    @Test
    public void engineRulesStarsFromShareOfRightAnswersCoinsPerRightAnswerNoGradeOnTeacherTryOut() {
        String code = homework("define");
        // Rows pair wrong answers with expected stars: 0 wrong gives 3, 1 gives 2, 3 gives 1.
        int[][] wrongAndStars = {{0, 3}, {1, 2}, {3, 1}};
        for (int[] run : wrongAndStars) {
            // Student 0 marks a teacher's try-out, so nothing is stored afterwards.
            WordDefineActivity test = openPractice(code, "define", WordDefineActivity.class, 0);
            Intent score = answerSlots(test, run[0], R.id.answer_1, R.id.answer_2, R.id.answer_3);
            JSONObject result = JSONObject.parseObject(score.getStringExtra("test_result"));
            assertEquals(test.testWords.size() - run[0], result.getIntValue("correctCount"));
            assertEquals(run[1], result.getIntValue("grade"));
            // Coins are 2 per right answer; for example 5 words with 1 wrong give correctCount 4
            // and 8 coins.
            assertEquals(2 * (test.testWords.size() - run[0]), score.getIntExtra("got_coin_count", -1));
        }
        // After three try-outs the stored grade is still 0 and no define records exist.
        assertEquals(0, storedGrade(code, "define"));
        assertEquals(0, call(new RequestBuilder("words/wordsets/" + code + "/wordRecords").putParam("practiceType", "define"), "GET")
                .getModelList("records").size());
    }
}
