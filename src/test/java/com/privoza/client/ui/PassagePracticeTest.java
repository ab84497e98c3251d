/*
 * Robolectric tests of four passage practice screens on paragraph 301. They reuse the homework,
 * practice, next, idle and storedGrade helpers from SentencePracticeTest. setUp starts the
 * TestBackend and binds the AudioPlayer service. It also registers, with Robolectric's media
 * shadows, a one-second audio track and a pass-through decoder at the path ResourceCache uses for
 * p_301.wav, so decoding that path succeeds without real audio. Each test sets up homework with
 * the practice types named, launches the screen and answers it through its views. It then expects
 * QuizSetTestScoreActivity to start next and checks the grade the backend stored.
 */
package com.privoza.client.ui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.util.ResourceCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static com.privoza.client.ui.SentencePracticeTest.homework;
import static com.privoza.client.ui.SentencePracticeTest.idle;
import static com.privoza.client.ui.SentencePracticeTest.next;
import static com.privoza.client.ui.SentencePracticeTest.practice;
import static com.privoza.client.ui.SentencePracticeTest.storedGrade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Listening to and reading the passage of a homework. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PassagePracticeTest {

    @Before
    public void setUp() {
        TestBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // The service is created but not started; only its binder is handed to the shadow
        // application below.
        AudioPlayer player = Robolectric.buildService(AudioPlayer.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayer.class),
                player.onBind(new Intent(app, AudioPlayer.class)));
        // The passage audio once cached, as the phone's decoder would read it: 1 s of 8 kHz mono PCM.
        try {
            // Reflection reads ResourceCache's private directory field so the registered path
            // matches the cache's own file location.
            java.lang.reflect.Field dir = ResourceCache.class.getDeclaredField("directory");
            dir.setAccessible(true);
            File cached = new File((File) dir.get(ResourceCache.getInstance(app)), "p_301.wav");
            MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
            // KEY_DURATION is in microseconds, so 1,000,000 is one second.
            format.setLong(MediaFormat.KEY_DURATION, 1000000L);
            // 16000 bytes is one second at 8000 samples per second, mono, when each sample takes
            // two bytes.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(cached.getPath()), format, new byte[16000]);
            // The decoder uses 4000-byte input and output buffers and copies each input buffer to
            // the output unchanged, so the 16000 bytes pass through in four buffers.
            ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4000, 4000, (in, out) -> out.put(in)));
        } catch (ReflectiveOperationException e) {
            // A reflection failure is rethrown unchecked so that setUp fails.
            throw new RuntimeException(e);
        }
    }

    // listen to the passage (pp_alisten3, after its intro) and predict the missing sentences
    @Test
    public void listenAndPredictTheMissingSentences() {
        // The practice types are passed to homework as one comma-separated string.
        homework(null, "pp_alisten3,pp_bingo");
        ParagraphListenGoActivity intro = Robolectric.buildActivity(ParagraphListenGoActivity.class, practice("pp_alisten3", 301)).setup().get();
        TextView title = intro.findViewById(R.id.paragraph_title);
        TestBackend.idleUntil(() -> "My Pets".equals(title.getText().toString()));
        // The intro screen's go button leads to ParagraphListenActivity3, which follow then
        // yields.
        intro.findViewById(R.id.btn_go).performClick();
        ParagraphListenActivity3 a = TestBackend.follow(intro, ParagraphListenActivity3.class);
        ViewGroup options = a.findViewById(R.id.recycler_view);
        TextView shown = a.findViewById(R.id.next_sentence);
        // The answers are tapped in this order; after each tap the next_sentence view must show
        // exactly that answer, and 600 ms of idling lets the screen advance.
        for (String answer : new String[]{"The cat is white.", "The dog can run."}) {
            TestBackend.idleUntil(() -> {
                idle(100);
                return option(options, answer) != null;
            });
            option(options, answer).performClick();
            assertEquals(answer, shown.getText().toString());
            idle(600);
        }
        assertEquals(QuizSetTestScoreActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals(3, storedGrade("301:pp_alisten3"));
    }

    // fill the blanks of the passage after listening to it (pp_cloze), and along its audio (pp_cloze2)
    @Test
    public void fillTheBlanksOfAPassageAfterListening() {
        homework(null, "pp_cloze,pp_cloze2");
        ClozeTestListenActivity listen = Robolectric.buildActivity(ClozeTestListenActivity.class, practice("pp_cloze", 301)).setup().get();
        TextView body = listen.findViewById(R.id.paragraph_content);
        // First waits for the passage text, then polls every 200 ms until the listen screen starts
        // the next activity on its own.
        TestBackend.idleUntil(() -> body.getText().toString().startsWith("I have a cat."));
        TestBackend.idleUntil(() -> {
            idle(200);
            return shadowOf(listen).peekNextStartedActivity() != null;
        });
        ClozeTestActivity cloze = TestBackend.follow(listen, ClozeTestActivity.class);
        // One word per blank, in the order the blanks appear.
        fillBlanks(cloze, "pig", "cat", "white");
        assertEquals(QuizSetTestScoreActivity.class.getName(), next(cloze).getComponent().getClassName());
        assertEquals(1, storedGrade("301:pp_cloze"));

        // pp_cloze2 is launched directly, with no listen screen in front of it.
        ClozeTestActivity2 cloze2 = Robolectric.buildActivity(ClozeTestActivity2.class, practice("pp_cloze2", 301)).setup().get();
        fillBlanks(cloze2, "cat", "run");
        assertEquals(QuizSetTestScoreActivity.class.getName(), next(cloze2).getComponent().getClassName());
        assertEquals(3, storedGrade("301:pp_cloze2"));
    }

    // keyword bingo: tap the words of each sentence heard
    @Test
    public void tapTheKeywordsHeardInThePassage() {
        homework(null, "pp_bingo");
        BingoGame2Activity a = Robolectric.buildActivity(BingoGame2Activity.class, practice("pp_bingo", 301)).setup().get();
        TextView title = a.findViewById(R.id.paragraph_title);
        TestBackend.idleUntil(() -> "My Pets".equals(title.getText().toString()));
        a.findViewById(R.id.btn_go).performClick();
        ViewGroup grid = a.findViewById(R.id.grid_view);
        TextView current = a.findViewById(R.id.current_sentence);
        // Each row holds the sentence expected in current_sentence, followed by its keywords.
        String[][] heard = {{"I have a cat. The cat is white.", "cat", "white"}, {"I have a dog. The dog can run.", "dog", "run"}};
        for (String[] sentence : heard) {
            TestBackend.idleUntil(() -> {
                idle(50);
                return sentence[0].equals(current.getText().toString());
            });
            // Every grid child tagged with the keyword is clicked, so duplicate tiles would each
            // be clicked.
            for (int w = 1; w < sentence.length; w++) {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    if (sentence[w].equals(grid.getChildAt(i).getTag())) grid.getChildAt(i).performClick();
                }
            }
        }
        // The coin total must read 8 after the four keyword taps.
        assertEquals("8", ((TextView) a.findViewById(R.id.total_coin)).getText().toString());
        assertEquals(QuizSetTestScoreActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals(3, storedGrade("301:pp_bingo"));
    }

    // read the passage aloud sentence by sentence; the recordings are uploaded with the grade
    @Test
    public void readThePassageAloudSentenceBySentence() {
        homework(null, "pp_imitate");
        ImitateActivity2 a = Robolectric.buildActivity(ImitateActivity2.class, practice("pp_imitate", 301)).setup().get();
        TextView text = a.findViewById(R.id.word_name);
        View result = a.findViewById(R.id.imitate_result);
        for (String sentence : new String[]{"I have a cat. The cat is white.", "I have a dog. The dog can run."}) {
            TestBackend.idleUntil(() -> {
                idle(100);
                return sentence.equals(text.getText().toString()) && a.findViewById(R.id.record_view).getVisibility() == View.VISIBLE;
            });
            View record = a.findViewById(R.id.btn_record);
            // Both touch events share the down time t; the up event at t+500, after 500 ms of
            // idling, makes a held press on the record button.
            long t = android.os.SystemClock.uptimeMillis();
            record.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            idle(500);
            record.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
            TestBackend.idleUntil(() -> {
                idle(300);
                return result.getVisibility() == View.VISIBLE;
            });
            // The done options must stay hidden after each sentence's result appears, including
            // the last one, until next is tapped.
            assertTrue(a.findViewById(R.id.done_option_view).getVisibility() != View.VISIBLE);
            result.findViewById(R.id.btn_next).performClick();
        }
        View done = a.findViewById(R.id.done_option_view);
        TestBackend.idleUntil(() -> {
            idle(300);
            return done.getVisibility() == View.VISIBLE;
        });
        assertTrue(!a.findViewById(R.id.btn_record).isShown());
        done.findViewById(R.id.btn_submit).performClick();
        assertEquals(QuizSetTestScoreActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals(3, storedGrade("301:pp_imitate"));
        // Fetches the pp_imitate records for paragraph 301 through the shareCode of
        // SentencePracticeTest's homework and takes the first record.
        com.privoza.client.model.JsonModel stored = TestBackend.call(new com.privoza.client.network.RequestBuilder("words/wordsets/"
                + SentencePracticeTest.homework.getString("shareCode") + "/paragraphRecords").putParam("paragraphPtype", "pp_imitate")
                .putParam("paragraphId", 301), "GET").getModelList("records").get(0);
        com.alibaba.fastjson.JSONArray voices = stored.getJson().getJSONArray("payload");
        // One voice per sentence; the second must hold an http URL.
        assertEquals(2, voices.size());
        assertTrue(voices.getJSONObject(1).getString("voice").startsWith("http"));
    }

    /** Taps the options with these words in turn, each filling the current blank when right. */
    static void fillBlanks(ParagraphTestActivity a, String... words) {
        TextView content = a.findViewById(R.id.paragraph_content);
        for (String word : words) {
            // Fetched again for each word; each child is a row of option cells.
            ViewGroup options = a.findViewById(R.id.option_container);
            TestBackend.idleUntil(() -> {
                idle(100);
                return options.getChildCount() > 0;
            });
            View tapped = null;
            // Scans every cell of every row; the last match wins, and tapped stays null when no
            // cell shows the word.
            for (int r = 0; r < options.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) options.getChildAt(r);
                for (int c = 0; c < row.getChildCount(); c++) {
                    TextView option = row.getChildAt(c).findViewById(R.id.char_option);
                    if (option.getText().toString().equals(word)) tapped = row.getChildAt(c);
                }
            }
            tapped.performClick();
            // The tapped cell's tag carries the correct flag: a right word must now appear in the
            // content with a space on each side, and a wrong one must not.
            boolean right = ((com.privoza.client.model.JsonModel) tapped.getTag()).getBoolean("correct");
            assertEquals(right, content.getText().toString().contains(" " + word + " "));
            idle(600);
        }
    }

    /**
     * Returns the first child whose android.R.id.text1 view shows exactly this text; children
     * without that view are skipped, and null means no match yet.
     */
    static TextView option(ViewGroup options, String text) {
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView option = options.getChildAt(i).findViewById(android.R.id.text1);
            if (option != null && option.getText().toString().equals(text)) return option;
        }
        return null;
    }
}
