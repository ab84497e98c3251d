/*
 * Teaches words two at a time: each round shows two word cards in turn, each playing its audio,
 * then quizzes both words by asking the learner to pick the matching one of two shuffled options.
 * startAt builds a round from testWords starting at offset, and advanceStep moves a shared step
 * counter through four stages, driven by the cards' onFinished callbacks and by onDelayedTick.
 * When the words run out, startAt submits the grade. currentWord, options and the two option views
 * are shared between the stage methods and the answer handlers.
 */
package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.Word;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class LearnNewWordsActivity extends BaseTestActivity implements LearnWordCard.OnCardFinishListener,
        View.OnClickListener {

    /**
     * The two words of the current round in teaching order; options holds the same two words
     * shuffled for the answer buttons.
     */
    private List<Word> roundWords = new ArrayList<>();
    private List<Word> options = new ArrayList<>();
    private ImageView playAudioButton;
    private TextView wordName;
    private LearnWordCard card1;
    private LearnWordCard card2;
    private LearnWordOption option1;
    private LearnWordOption option2;
    private View testHint;
    private Word currentWord;
    /**
     * step counts the stages of a round from 1 to 4, offset is the index in testWords of the next
     * unused word, and audioIndex picks which round word the replay button plays.
     */
    private int step = 0;
    private int offset;
    private int audioIndex;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_learn_new_word;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Prefetch sounds during startup.
        SoundEffectPlayer.getSoundId("monster_runaway.mp3");
        SoundEffectPlayer.getSoundId("action_feedback_success.mp3");
        SoundEffectPlayer.getSoundId("action_tap.mp3");
        SoundEffectPlayer.getSoundId("great.mp3");
    }

    @Override
    protected String getPracticeType() {
        return "learn_word_meaning";
    }

    @Override
    protected int getDefaultGrade(boolean isCorrect) {
        return 2;
    }

    /**
     * The index argument is unused; each round is taken from offset, which advances by two per
     * round.
     */
    @Override
    protected void startAt(int index) {
        // Check remaining words.
        int left = ListUtils.size(testWords) - offset;
        // With five words, rounds start at offsets 0 and 2; at offset 4 only one word is left, so
        // a random one of words 0 to 3 is appended and the last round pairs word 4 with it; offset
        // 6 then leaves none and the grade is submitted.
        if (left < 2) {
            if (left >= 1) {
                // nextInt(offset) requires offset > 0. With only one test word in total, that
                // word itself is repeated.
                testWords.add(testWords.get(offset > 0 ? new Random().nextInt(offset) : offset));  // Duplicate 1 at random.
            } else {
                submitGrade();
                return;
            }
        }

        playAudioButton.setVisibility(View.INVISIBLE);
        wordName.setVisibility(View.INVISIBLE);

        roundWords.clear();
        options.clear();

        for (int i = 0; i < 2; i++) {   // 2 words in sequence
            roundWords.add(testWords.get(offset));
            offset++;
        }

        options.addAll(roundWords);
        // Progress advances once per round, matching the maximum set in startTest.
        progressBar.setProgress(progressBar.getProgress() + 1);

        // Only the options are shuffled, so the cards keep teaching order while the answer
        // positions vary.
        Collections.shuffle(options);

        card1.hideCard();
        card1.bind(roundWords.get(0), this);

        card2.hideCard();
        card2.bind(roundWords.get(1), this);

        option1.resetState();
        option1.bind(options.get(0));
        option1.setOnClickListener(this);

        option2.resetState();
        option2.bind(options.get(1));
        option2.setOnClickListener(this);

        // Resetting step and advancing once starts the round at stage 1.
        step = 0;
        advanceStep();
    }

    @Override
    protected void startTest() {
        findViewById(R.id.play_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replays the word of the current quiz stage; audioIndex is set as each quiz stage
                // begins.
                if (audioIndex < ListUtils.size(roundWords)) {
                    Word word = roundWords.get(audioIndex);
                    playAudioOnly(word.getString("audio"));
                }
            }
        });
        wordName = (TextView) findViewById(R.id.word_name);
        playAudioButton = (ImageView) findViewById(R.id.play_audio);
        testHint = findViewById(R.id.test_hint);
        card1 = (LearnWordCard) findViewById(R.id.learn_card_1);
        card2 = (LearnWordCard) findViewById(R.id.learn_card_2);
        option1 = (LearnWordOption) findViewById(R.id.option_1);
        option2 = (LearnWordOption) findViewById(R.id.option_2);
        super.startTest();
        // One progress step per round, with a final odd word counted as a round of its own: five
        // words give a maximum of 3.
        int mod = ListUtils.size(testWords) % 2;
        int pairs = ListUtils.size(testWords) / 2;
        progressBar.setMax(mod == 0 ? pairs : pairs + 1);
    }

    @Override
    public void onFinished() {
        advanceStep();
    }

    @Override
    protected void onDelayedTick() {
        advanceStep();
    }

    /**
     * Stage 1 shows the first card, stage 2 the second card, and stages 3 and 4 quiz the first and
     * second word; a fifth advance starts the next round.
     */
    private void advanceStep() {
        step++;
        if (step > 4) {
            startAt(-1);
        } else {
            switch (step) {
                case 1:
                    updateCoinCount();
                    break;
                case 2:
                    openTestScore();
                    break;
                case 3:
                    showFirstRound();
                    break;
                case 4:
                    showSecondRound();
                    break;
            }
        }
    }

    private void updateCoinCount() {
        card1.showCard();
    }

    private void openTestScore() {
        card2.showCard();
    }

    private void showFirstRound() {
        option1.setEnabled(true);
        option2.setEnabled(true);
        playAudioButton.setVisibility(View.VISIBLE);
        wordName.setVisibility(View.VISIBLE);
        Word word = roundWords.get(0);
        audioIndex = 0;
        currentWord = word;
        wordName.setText(word.getName());
        playAudioOnly(word.getAudio());
    }

    private void showSecondRound() {
        // The options may be unclickable or disabled after the first quiz, so both are restored
        // and their labels hidden before the second word.
        option1.setClickable(true);
        option2.setClickable(true);
        option1.setEnabled(true);
        option2.setEnabled(true);
        option1.hideAll();
        option2.hideAll();
        playAudioButton.setVisibility(View.VISIBLE);
        wordName.setVisibility(View.VISIBLE);
        Word word = roundWords.get(1);
        audioIndex = 1;
        currentWord = word;
        wordName.setText(word.getName());
        playAudioOnly(word.getAudio());
    }

    @Override
    public void onClick(View v) {
        SoundEffectPlayer.play("action_tap.mp3");
        onOptionChosen((LearnWordOption) v);
    }

    /**
     * Maps the tapped view to its shuffled word by view id and compares that word with
     * currentWord.
     */
    private void onOptionChosen(LearnWordOption option) {
        Word current = this.currentWord; // 当前单词
        Word select = null;
        LearnWordOption view = null;

        try {
            int optionId = option.getId();
            if (optionId == option1.getId()) {
                select = options.get(0);
                view = option1;
            } else if (optionId == option2.getId()) {
                select = options.get(1);
                view = option2;
            }
        } catch (Exception ignored) {
        }
        if (select == null || view == null) {
            return;
        }
        // Every tap is logged, right or wrong.
        answerLog.append(current.getId() + ",");
        if (current.getId() == select.getId()) {  // right
            // The right hint is visible only after a wrong tap, so this branch is a correct second
            // try: it shows the tick and advances after 500 ms, with no stars and no correct-word
            // record.
            if (view.findViewById(R.id.right_hint).isShown()) { // 第二次
                view.findViewById(R.id.ic_right).setVisibility(View.VISIBLE);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onDelayedTick();
                    }
                }, 500);
            } else {
                animateWordPic(view, 3);    // first time, with stars
                // Only a first-try answer is added to correctWords.
                correctWords.append(current.getId() + ",");
            }
            // The outcome is saved as correct on either try.
            practiceData.saveWordOutcome(current, true, getPracticeType(), grade);
            view.revealLabels();
            view.setClickable(false);
        } else {
            showOptionFeedback();
        }
    }

    /**
     * After a wrong tap the right option shows its hint and the other is disabled, so only the
     * right one stays tappable.
     */
    private void showOptionFeedback() {
        SoundEffectPlayer.play("monster_runaway.mp3");
        List<Word> select = options;
        Word word = currentWord;
        try {
            Word op1 = select.get(0);
            showRightHint(option1, op1.getId() == word.getId());
        } catch (Exception ignored) {

        }
        try {
            Word op2 = select.get(1);
            showRightHint(option2, op2.getId() == word.getId());
        } catch (Exception ignored) {

        }
    }

    private void showRightHint(View root, boolean isRight) {
        if (isRight) {
            View hint = root.findViewById(R.id.right_hint);
            hint.setVisibility(View.VISIBLE);
            // The hint starts offset by its own size and slides back into place over 300 ms.
            hint.setTranslationX(hint.getMeasuredWidth());
            hint.setTranslationY(hint.getMeasuredHeight());
            hint.animate().translationX(0).translationY(0).setDuration(300);
        } else {
            root.setEnabled(false);
        }
    }

    private int getTargetX() {
        return grade;
    }

    private void animateWordPic(View root, int starCount) {
        Rect rect = new Rect();
        Point point = new Point();
        View wordPic = root.findViewById(R.id.word_pic);
        wordPic.setVisibility(View.VISIBLE);
        wordPic.getGlobalVisibleRect(rect, point);
        // The reward starts 27 dp to the left of the picture's top-left corner.
        showCoinReward(rect.left - DisplayUtils.dpToPx(this, 27), rect.top, getTargetX(), starCount);
    }
}
