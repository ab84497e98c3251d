/*
 * A bingo-style listening game: answer words fetched from the server drop into a grid of bubbles
 * while the paragraph's audio plays, and the player taps each word heard in the sentence now
 * playing. loadData fetches the paragraph, the answer words and the timed sentences, startTest
 * builds the grid, and the go button starts playback plus a once-a-second sweep driven by the
 * handler. The player listener maps the playback position to currentSentence, which both the tap
 * check and the sweep read. Popped bubbles leave their column after 500 ms, the column settles,
 * and the next answer fills the open slots. When audio stops the grade is submitted, and
 * computeGrade turns the correct-tap count into a grade of 1 to 3.
 */
package com.privoza.client.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.privoza.client.R;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.Post;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.LoadingHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BingoGame2Activity extends ParagraphTestActivity {
    private TextView currentSentenceView;
    /**
     * Timed sentences from the response; each entry is read through the keys "timestamp",
     * "endTimestamp" and "content", and list order matters because neighbouring sentences are
     * looked up by index.
     */
    private List<JsonModel> sentences;

    /**
     * Answer words in server order; the first rowCount*columnCount of them go on the board, and
     * the rest are fed in this order as bubbles pop.
     */
    private List<String> answers2 = new ArrayList<>();

    private AudioPlayer audioPlayer;
    private JsonModel currentSentence;

    /**
     * Sum of grade added per correct tap, so dividing it by grade in computeGrade gives back the
     * number of correct taps.
     */
    private int correctScore;
    /**
     * Side length in pixels of one square cell; every translation in the grid is a multiple of it.
     */
    private int cellSize;
    public int columnCount;
    public int rowCount;

    /**
     * Cycled by word index modulo 5, so the sixth word reuses the first background.
     */
    private int[] wordBackgrounds = {
            R.drawable.bg_bingo2_item_1,
            R.drawable.bg_bingo2_item_2,
            R.drawable.bg_bingo2_item_3,
            R.drawable.bg_bingo2_item_4,
            R.drawable.bg_bingo2_item_5
    };

    private int[] bubbleAnimations = {
            R.drawable.anim_bubble_broken_1,
            R.drawable.anim_bubble_broken_2,
            R.drawable.anim_bubble_broken_3,
            R.drawable.anim_bubble_broken_4,
            R.drawable.anim_bubble_broken_5
    };

    /**
     * Counts correct taps only; bubbles popped by the missed-word sweep do not add to it.
     */
    private int answeredCount = 0;
    /**
     * One list per column, where index 0 is the bottom cell, so index j sits at row rowCount-1-j.
     */
    private List<List<View>> columns = new ArrayList<>();
    /**
     * Index into answers2 of the next word to feed; it starts just past the words already placed
     * on the board.
     */
    private int nextWordIndex;
    private boolean finished;

    private RelativeLayout gridView;

    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The listener is registered only once the service is bound, so progress updates
            // cannot arrive before audioPlayer is set.
            audioPlayer = ((AudioPlayer.LocalBinder) service).getService();

            audioPlayer.addListener(playerListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioPlayer = null;
        }
    };

    private AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener() {
        @Override
        public void onProgress(float currentSeconds) {
            // The passed value is ignored and replaced with the player's position, converted from
            // milliseconds to seconds.
            currentSeconds = audioPlayer.getCurrentPosition() / 1000f;

            // The first sentence whose time window holds the position wins, and if none matches,
            // currentSentence keeps its previous value.
            for (JsonModel sentence : sentences) {
                float startTime = sentence.getFloat("timestamp");
                float endTime = sentence.getFloat("endTimestamp");
                // An end timestamp of 0 marks an open-ended sentence (normally the last), which is
                // then bounded by the track duration.
                if (endTime == 0) {
                    endTime = audioPlayer.getDuration();
                }
                // Both bounds are strict, so a position exactly on a timestamp matches no sentence
                // and the previous sentence stays current.
                if (currentSeconds > startTime && currentSeconds < endTime) {
                    currentSentence = sentence;
                    currentSentenceView.setText(sentence.getString("content"));
                    break;
                }
            }
        }

        @Override
        public void onStarted(AudioPlayer player) {

        }

        @Override
        public void onReset(AudioPlayer player) {

        }

        @Override
        public void onSourceChanged(AudioPlayer player, String oldSource, String newSource) {

        }

        @Override
        public void onSongChanged(AudioPlayer player, Post oldPost, boolean manually) {

        }

        @Override
        public void onPaused(AudioPlayer player) {

        }

        @Override
        public void onResumed(AudioPlayer player) {

        }

        @Override
        public void onSeekComplete(AudioPlayer player, float currentSeconds) {

        }

        @Override
        public void onStopped(AudioPlayer player) {
            // Playback ending, not clearing the board, is what ends the test and submits the
            // grade.
            submitGrade();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The binding is asynchronous, so audioPlayer stays null until onServiceConnected runs,
        // and the go button depends on it being set by then.
        bindService(new Intent(this, AudioPlayer.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Looking up each effect here loads it ahead of time so the first play call has no delay.
        SoundEffectPlayer.getSoundId("bubble_wrong.mp3");
        SoundEffectPlayer.getSoundId("bubble_correct.mp3");
        SoundEffectPlayer.getSoundId("go.mp3");

        // Grid size comes from the launching intent and falls back to 2 columns by 2 rows.
        columnCount = getIntent().getIntExtra("columnCount", 2);
        rowCount = getIntent().getIntExtra("rowCount", 2);
    }

    @Override
    protected void onDestroy() {
        // A null player means the connection never completed, so there is no listener to remove
        // and unbinding is skipped.
        if (audioPlayer != null) {
            audioPlayer.removeListener(playerListener);
            unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops the sweep chain while the screen is in the background; onResume restarts it.
        handler.removeMessages(0);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restart the missed-word sweep that onPause cancelled if audio is still playing.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            // Clearing first keeps two sweep chains from running at once if one was already
            // queued.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    // vvvvvvvv Test Override Methods vvvvvvvv

    @Override
    protected String getSuperAudioPath() {
        return "bingo_correct.mp3";
    }

    @Override
    protected String getPracticeType() {
        return "pp_bingo";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bingo_game_2;
    }

    @Override
    protected void startTest() {
        // Despite its name, this call builds the word grid and must run after loadData has filled
        // answers2.
        updateCoinCount();

        findViewById(R.id.btn_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The test timer starts at the go tap, not when the screen opens.
                startTime = System.currentTimeMillis();

                SoundEffectPlayer.play("go.mp3");

                v.setVisibility(View.GONE);

                // Starts the paragraph audio; audioPlayer must already be bound or this call
                // fails.
                onFinished();

                // The first missed-word sweep runs one second after go, and openTestScore
                // reschedules the next one.
                handler.sendEmptyMessageDelayed(0, 1000);
            }
        });

        TextView paragraphTitleView = (TextView) findViewById(R.id.paragraph_title);
        paragraphTitleView.setText(paragraph2.getTitle());
    }

    @Override
    protected void startAt(int adjustedStartSeconds) {

    }

    @Override
    protected void loadData() {
        // Every request parameter except the practice type comes from the URL passed in the
        // intent.
        testUrl = getIntent().getStringExtra("test_url");

        showLoading();
        new RequestBuilder(testUrl)
                .putParam("paragraphPtype", getPracticeType())
                .get(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(RequestBuilder builder, ApiException e, JsonModel result) {
                        hideLoading();

                        if (e != null) {
                            ErrorHandler.handleApiException(activity, e);
                        } else {
                            // All three fields are filled before checkAllLoaded, so anything it
                            // triggers sees complete data.
                            paragraph2 = result.getModel(Paragraph.class, "paragraph");

                            JSONArray answersArray = result.getJson().getJSONArray("answers");
                            for (int i = 0; i < answersArray.size(); i++) {
                                answers2.add(answersArray.getString(i));
                            }

                            sentences = result.getModelList("sentences");


                            checkAllLoaded();
                        }
                    }
                });
    }

    @Override
    protected int getDefaultGrade(boolean isPerfect) {
        // The default grade is 2 whether or not the run was perfect.
        return 2;
    }

    @Override
    protected int computeGrade() {
        // Recovers the number of correct taps from the accumulated score.
        int grade = correctScore / this.grade;

        int maxGrade;

        int count = ListUtils.size(answers2);

        // Thresholds are strict: with 10 answers, 10 correct gives 3, but 9 correct fails 9 > 9.0
        // and gets 2, and 5 correct fails 5 > 5.0 and gets 1.
        if (grade > count * 0.9f) {
            maxGrade = 3;
        } else if (grade > count * 0.5f) {
            maxGrade = 2;
        } else {
            maxGrade = 1;
        }

        // A fresh result object is built on every call, holding the counts and grade for the
        // result screen.
        testResult = new JsonModel();

        testResult.putInt("totalCount", count);
        testResult.putInt("correctCount", grade);
        testResult.putInt("coin", gotCoinCount);
        testResult.putInt("grade", maxGrade);

        return maxGrade;
    }

    // ^^^^^^^^ Test Override Methods ^^^^^^^^^

    private void openTestScore() {

        // Scans every cell still on the board and pops the ones whose sentence has passed without
        // being tapped.
        for (int i = 0; i < columns.size(); i++) {
            List<View> views = columns.get(i);

            for (View view : views) {
                String text = (String) ((TextView) view.findViewById(R.id.word_name)).getText();

                if (isMissedWord(text)) {
                    // the word's sentence has already passed
                    popBubble(view);
                }
            }
        }


        // The sweep reschedules itself only while audio plays, so it stops by itself at the end of
        // the track.
        if (audioPlayer.isPlaying()) {
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * Message 0 is the only one handled and triggers one sweep; onPause and onResume cancel and
     * restart it by that code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                openTestScore();
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Wraps the paragraph audio in a one-item playlist so the shared player can play it in single
     * mode, then starts the monster's frame animation.
     */
    private void onFinished() {
        // play audio
        ArrayList<Post> posts = new ArrayList<>();
        Post post = new Post();
        post.putString("audioUrl", paragraph2.getAudio());
        post.putString("name", "test");

        posts.add(post);

        audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, posts, "", 0);

        ImageView imageView = (ImageView) findViewById(R.id.speak_monster);
        imageView.setImageResource(R.drawable.anim_bingo_monster);

        ((AnimationDrawable) imageView.getDrawable()).start();
    }

    /**
     * Uses >= rather than == so the check still holds if taps ever exceed the number of answers.
     */
    private boolean allAnswered() {
        return answeredCount >= answers2.size();
    }

    private void updateCoinCount() {
        currentSentenceView = (TextView) findViewById(R.id.current_sentence);

        gridView = (RelativeLayout) findViewById(R.id.grid_view);

        // Measured sizes are 0 until the layout pass has run, which decides which branch below is
        // taken.
        int width = gridView.getMeasuredWidth();
        int height = gridView.getMeasuredHeight();
        int padding = 0;

        if (width != 0 && height != 0) {
            // Cells stay square and the whole grid fits: width 600, height 500 with 3 columns and
            // 2 rows gives min(200, 250) = 200.
            cellSize = Math.min(width / columnCount, height / rowCount);

            // add padding

            padding = (width - cellSize * columnCount) / 2;
            // Leftover space is split evenly on both sides to centre the grid; in the example that
            // is 0 horizontally and (500-400)/2 = 50 vertically.
            int topPadding = (height - cellSize * rowCount) / 2;

            gridView.setPadding(padding, topPadding, padding, topPadding);
        } else {
            // Falls back to a fixed 120 dp cell when the layout has not been measured yet.
            cellSize = DisplayUtils.dpToPx(activity, 120);
        }

        int maxWordCount = columnCount * rowCount;
        int wordsCount = maxWordCount;

        List<String> words = new ArrayList<>();

        // Takes at most one word per cell, and fewer if there are not enough answers.
        for (int i = 0; i < wordsCount && i < ListUtils.size(answers2); i++) {
            words.add(answers2.get(i));
        }

        // Only the board positions are shuffled; the refill order still follows answers2 from
        // nextWordIndex.
        Collections.shuffle(words);

        nextWordIndex = words.size();

        for (int i = 0; i < columnCount; i++) {
            columns.add(new ArrayList<View>());
        }

        for (int i = 0; i < words.size(); i++) {
            final View cell = createGridItem(words.get(i));

            gridView.addView(cell, cellSize, cellSize);

            // Words fill column by column across a row: with 2 columns, i = 0, 1, 2 go to columns
            // 0, 1, 0.
            final int column = i % columnCount;

            cell.setTranslationX(column * cellSize);
            columns.get(column).add(cell);

            // The first row of words goes to the bottom: with 2 rows and 2 columns, i = 0 and 1
            // get row 1 and i = 2 gets row 0.
            final int row = rowCount - 1 - i / columnCount;

            // Higher rows wait longer before falling: with 2 columns, row 1 starts at once and row
            // 0 after 100 ms.
            int delay = (columnCount - row - 1) * 100;

            // Each cell starts one cell above the grid so it visibly drops into place.
            cell.setTranslationY(-cellSize);
            cell.findViewById(R.id.word_name).setBackgroundResource(wordBackgrounds[i % wordBackgrounds.length]);
            ((ImageView) cell.findViewById(R.id.anim_bubble_broken)).setImageResource(bubbleAnimations[i % bubbleAnimations.length]);

            cell.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cell.animate()
                            .translationY(row * cellSize)
                            .setInterpolator(new AccelerateInterpolator());
                }
            }, delay);
        }

        hideLoading();
    }

    /**
     * Does nothing once every answer has been fed, so the board then shrinks as bubbles pop.
     */
    private void addNextWord() {
        if (nextWordIndex < answers2.size()) {
            String word = answers2.get(nextWordIndex);

            // fill every open slot, column by column
            int j = 0;
            // j only advances when a column is full, so the same column is checked again after
            // each add; every open slot in every column gets a copy of this one word.
            while (j < columns.size()) {
                List<View> columnViewList = columns.get(j);

                if (columnViewList.size() < rowCount) {
                    View cell = createGridItem(word);
                    gridView.addView(cell, cellSize, cellSize);

                    cell.findViewById(R.id.word_name).setBackgroundResource(wordBackgrounds[nextWordIndex % wordBackgrounds.length]);
                    ((ImageView) cell.findViewById(R.id.anim_bubble_broken)).setImageResource(bubbleAnimations[nextWordIndex % bubbleAnimations.length]);

                    cell.setTranslationX(j * cellSize);
                    columns.get(j).add(cell);
                    // Computed after the add, so a column that held 1 cell with 2 rows gives row
                    // 2-2 = 0, matching index 1 at rowCount-1-1.
                    int row = rowCount - columnViewList.size();
                    cell.setTranslationY(-cellSize);
                    cell.animate()
                            .translationY(row * cellSize);
                    continue;
                }
                j++;
            }

            // Advances by one word per call, however many slots that word filled.
            nextWordIndex++;
        }
    }

    /**
     * Disables the cell right away so it cannot be tapped again during the 500 ms burst animation.
     */
    private void popBubble(final View cell) {
        cell.setEnabled(false);
        cell.findViewById(R.id.word_name).setVisibility(View.GONE);

        ImageView bubble = (ImageView) cell.findViewById(R.id.anim_bubble_broken);

        bubble.setVisibility(View.VISIBLE);
        ((AnimationDrawable) bubble.getDrawable()).start();

        cell.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The cell is removed from whichever column holds it; the others are left
                // unchanged.
                for (int i = 0; i < columns.size(); i++) {
                    columns.get(i).remove(cell);
                }

                // move below bubbles to next position
                for (int i = 0; i < columns.size(); i++) {
                    List<View> columnViewList = columns.get(i);

                    for (int j = 0; j < columnViewList.size(); j++) {
                        View belowCell = columnViewList.get(j);

                        // Re-indexes every column so the remaining cells drop down over the gap,
                        // with index 0 back on the bottom row.
                        belowCell.animate().translationY((rowCount - 1 - j) * cellSize);
                    }
                }

                // Refills only after the columns have settled, so the free-slot count in
                // addNextWord is current.
                addNextWord();
            }
        }, 500);
    }

    /**
     * A word counts as missed when it is not in the current sentence, that sentence has played for
     * more than 3 seconds, and no later sentence contains it.
     */
    private boolean isMissedWord(String word) {
        if (currentSentence != null && !currentSentence.getString("content").toLowerCase().contains(word.toLowerCase())) {
            float sentenceStartTime = currentSentence.getFloat("timestamp");

            float currentSeconds = audioPlayer.getCurrentPosition() / 1000f;

            // Words stay tappable in the first 3 seconds of a new sentence, matching the grace
            // period in the tap check.
            if (currentSeconds - sentenceStartTime > 3) {
                int index = sentences.indexOf(currentSentence);

                // a later sentence may still contain the word

                for (int i = index + 1; i < sentences.size(); i++) {
                    if (sentences.get(i).getString("content").toLowerCase().contains(word.toLowerCase())) {
                        return false;
                    }
                }

                // Only later sentences are checked, so a word found only in earlier sentences is
                // treated as missed.
                return true;
            }
        }

        return false;
    }

    private View createGridItem(final String word) {
        View view = getLayoutInflater().inflate(R.layout.bingo2_grid_item, null);

        TextView nameView = (TextView) view.findViewById(R.id.word_name);
        nameView.setText(word);

        // The tag stores the word on the cell view itself, alongside the text shown in word_name.
        view.setTag(word);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before the first progress update, while no sentence is current, are
                // ignored without a sound.
                if (currentSentence != null) {
                    boolean correct = false;

                    // Matching is a case-insensitive substring test, so "cat" also matches a
                    // sentence containing "category".
                    if (currentSentence.getString("content").toLowerCase().contains(word.toLowerCase())) {
                        correct = true;
                    } else {
                        float sentenceStartTime = currentSentence.getFloat("timestamp");

                        float currentSeconds = audioPlayer.getCurrentPosition() / 1000f;

                        // Within the first 3 seconds of a sentence, a word from the sentence just
                        // before it still counts, allowing for reaction time.
                        if (currentSeconds - sentenceStartTime < 3) {
                            // within 3 seconds
                            int index = sentences.indexOf(currentSentence);

                            // check the previous sentence

                            if ((index > 0) && sentences.get(index - 1).getString("content").toLowerCase().contains(word.toLowerCase())) {
                                correct = true;
                            }
                        }
                    }

                    if (correct) {
                        v.setEnabled(false);
                        v.setTag(R.id.word_answers, true);
                        popBubble(v);

                        SoundEffectPlayer.play("bubble_correct.mp3");

                        // Each correct tap adds the same grade value to the score and to the coin
                        // total.
                        rightCount++;

                        addCoinAmount = BingoGame2Activity.this.grade;
                        correctScore += BingoGame2Activity.this.grade;
                        gotCoinCount += BingoGame2Activity.this.grade;

                        totalCoinView.setText(gotCoinCount + "");

                        answeredCount++;

                        // Reached only if every answer was tapped correctly, because swept bubbles
                        // do not raise answeredCount.
                        if (allAnswered()) {
                            finished = true;

                            // Wrong count is every answer that was not tapped correctly, not the
                            // number of wrong taps.
                            wrongCount = answers2.size() - rightCount;

                            // play bingo animation

                            final View picBingo = findViewById(R.id.pic_bingo);

                            picBingo.setVisibility(View.VISIBLE);
                            picBingo.animate().alpha(1f).scaleX(1f).scaleY(1f);

                            currentSentenceView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    currentSentenceView.setVisibility(View.VISIBLE);
                                    picBingo.animate().alpha(0);
                                }
                            }, 2000);

                            // The board background is hidden once the board is complete; the audio
                            // keeps playing until it stops and the grade is submitted.
                            findViewById(R.id.bg_grid).setVisibility(View.GONE);
                        }
                    } else {
                        // A wrong tap only plays a sound; it costs no points and leaves the bubble
                        // on the board.
                        SoundEffectPlayer.play("bubble_wrong.mp3");
                    }
                }
            }
        });

        return view;
    }
}
