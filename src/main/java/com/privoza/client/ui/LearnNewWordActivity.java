package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Word;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

//Word2Picture
public class LearnNewWordActivity extends BaseTestActivity implements View.OnClickListener {
    private List<Word> wordList;
    private int wordIndex;
    private Word currentWord;
    private ImageView leftWordImage;
    private ImageView rightWordImage;
    private FrameLayout quizContainer;
    private View quizCard;
    private boolean firstAttempt = true;

    /**
     * Called after the learning cards of a group. Quizzes each word of wordList in turn, then
     * clears the group and resumes the test at pendingCount.
     */
    private void onFinished() {
        if (wordIndex == ListUtils.size(wordList)) {
            wordIndex = 0;
            wordList = null;
            startAt(pendingCount);
        } else {
            currentWord = wordList.get(wordIndex);
            View quiz = getLayoutInflater().inflate(R.layout.unit_word_2_for_1, null);
            quizCard = quiz.findViewById(R.id.bg_quiz_word);
            // Audio waits 500 ms, as the learning card's does.
            quizCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playAudioOnly(currentWord.getString("audio"));
                }
            }, 500);
            TextView quizWord = (TextView) quiz.findViewById(R.id.txt_quiz_word);
            leftWordImage = (ImageView) quiz.findViewById(R.id.img_picturebook_word_1);
            rightWordImage = (ImageView) quiz.findViewById(R.id.img_picturebook_word_2);
            quizWord.setText(currentWord.getString("name"));
            List<JsonModel> images = currentWord.getModelList("images");
            // Uses the picture chosen in addLearningCard ("picIndex"), clamped to the image list
            // size.
            int index = ListUtils.safeIndex(images.size(), currentWord.getInt("picIndex"));
            // A coin flip puts the correct picture left or right; each ImageView's tag records
            // whether it is correct.
            if (ListUtils.randomInt(2) == 0) {
                ListUtils.loadImage(leftWordImage, images.get(index).getString("image"));
                leftWordImage.setTag(Boolean.TRUE);
                ListUtils.loadImage(rightWordImage, pickWrongImage(currentWord));
                rightWordImage.setTag(Boolean.FALSE);
            } else {
                ListUtils.loadImage(leftWordImage, pickWrongImage(currentWord));
                leftWordImage.setTag(Boolean.FALSE);
                ListUtils.loadImage(rightWordImage, images.get(index).getString("image"));
                rightWordImage.setTag(Boolean.TRUE);
            }
            leftWordImage.setOnClickListener(this);
            rightWordImage.setOnClickListener(this);
            quiz.setVisibility(View.VISIBLE);
            quizContainer.addView(quiz);
            wordIndex++;
        }

    }

    private void onWordPicked(View view) {
        // A correct pick locks both pictures. First-try answers earn type 3 and count as correct;
        // after any miss only type 1 is given and the answer counts as wrong.
        if ((Boolean) view.getTag()) {
            leftWordImage.setEnabled(false);
            rightWordImage.setEnabled(false);
            quizCard.setBackgroundResource(R.drawable.bg_quiz_word_correct);
            quizCard.findViewById(R.id.txt_quiz_word).setVisibility(View.INVISIBLE);
            if (firstAttempt) {
                showRewardAt(view, 3);
                correctWords.append(currentWord.getId() + ",");
                practiceData.saveWordOutcome(currentWord, true, getPracticeType(), addCoinAmount);
            } else {
                showRewardAt(view, 1);
                firstAttempt = true;
                practiceData.saveWordOutcome(currentWord, false, getPracticeType(), addCoinAmount);
            }
            quizCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onFinished();
                }
            }, 1500);

        } else {
            SoundEffectPlayer.play("monster_runaway.mp3");
            // A wrong pick leaves both pictures active, so the child can try again.
            firstAttempt = false;
        }
    }

    private void showRewardAt(View view, int type) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect, new Point());
        // Only type 3 passes the grade as the amount; other types pass 0.
        showCoinReward(rect.centerX(),
                rect.centerY(), type == 3 ? grade : 0, type);
    }

    /**
     * Shows a learning card for one word; tapping its button slides the picture out and moves on
     * to the next index after 500 ms. The button is disabled on tap so it cannot advance twice.
     */
    private void addLearningCard(final JsonModel model) {
        final View card = getLayoutInflater().inflate(R.layout.unit_learning_word, null);
        final ImageView picture = (ImageView) card.findViewById(R.id.img_picturebook_word);
        final TextView text = (TextView) card.findViewById(R.id.txt_picturebook_word);
        final View button = card.findViewById(R.id.btn_picturebook_word);
        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button.setEnabled(false);
                View pictureCard = card.findViewById(R.id.picturebook_word_card);
                pictureCard.animate().translationX(-(pictureCard.getMeasuredWidth() * 2));
                pictureCard.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startAt(pendingCount + 1);
                    }
                }, 500);
            }
        });
        card.setVisibility(View.INVISIBLE);
        // The random picture is stored as "picIndex" so the later quiz shows the same image.
        final int index = ListUtils.randomInt(ListUtils.size(model.getModelList("images")));
        model.putInt("picIndex", index);
        picture.postDelayed(new Runnable() {
            @Override
            public void run() {
                ListUtils.loadImage(picture, model.getModelList("images").get(index).getString("image"));
                text.setText(model.getString("name"));
                card.setVisibility(View.VISIBLE);
                playAudioOnly(model.getString("audio"));
            }
        }, 500);
        quizContainer.addView(card);
    }

    private String pickWrongImage(JsonModel model) {
        List<JsonModel> wrongs = model.getModelList("wrongImages");
        return wrongs.get(ListUtils.randomInt(wrongs.size())).getString("image");
    }

    @Override
    protected String getPracticeType() {
        return "learn_new_word";
    }

    @Override
    protected int getDefaultGrade(boolean complete) {
        return 1;
    }

    /**
     * Words are learned in pairs: even indexes open a group, odd indexes add a second card, then
     * the pair is quizzed. Example with 5 words: learn 0,1, quiz; learn 2,3, quiz; learn 4, quiz;
     * then submit.
     */
    @Override
    protected void startAt(int index) {
        int size = ListUtils.size(testWords);
        if (index == size) {
            if (wordList == null) {
                submitGrade();
            } else {
                // Reaching the end with an unquizzed group quizzes it first; onFinished then calls
                // back here with the same index and wordList null, which submits.
                pendingCount = index;
                onFinished();
            }
        } else {
            pendingCount = index;
            if (index % 2 == 0) {
                if (wordList == null) {
                    wordList = new ArrayList<>();
                    Word firstWord = testWords.get(index);
                    addLearningCard(firstWord);
                    wordList.add(firstWord);
                } else {
                    // The last word of an odd-sized list is learned alone before its quiz.
                    if (index == size - 1) {
                        Word last = testWords.get(index);
                        addLearningCard(last);
                        wordList.add(last);
                    } else {
                        onFinished();
                    }
                }
            } else {
                Word second = testWords.get(index);
                addLearningCard(second);
                wordList.add(second);
            }
        }
    }

    @Override
    protected void startTest() {
        quizContainer = (FrameLayout) findViewById(R.id.container);
        progressBar.setVisibility(View.INVISIBLE);
        startAt(0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_learn_new_word2;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_picturebook_word_1:
            case R.id.img_picturebook_word_2:
                onWordPicked(v);
                break;
        }
    }

    @Override
    protected void checkAllLoaded() {
        // Counters are reset before preloading so the totals only cover this test's files.
        loadedImageCount = 0;
        imageTotal = 0;
        for (JsonModel model : testWords) {
            downloadAudio(model.getString("audio"));
            for (JsonModel image : model.getModelList("images")) {
                preloadImage(image.getString("image"));
            }
            for (JsonModel image : model.getModelList("wrongImages")) {
                preloadImage(image.getString("image"));
            }
        }

        // Starts at once only if all audio is already loaded and images are ready; otherwise the
        // loading dialog stays up.
        if (audioTotal == loadedAudioCount) {
            audioReady = true;
            if (imagesReady) {
                loadingDialog2.dismiss();
                startTest();
            }
        }

        updateLoadingText();
    }
}
