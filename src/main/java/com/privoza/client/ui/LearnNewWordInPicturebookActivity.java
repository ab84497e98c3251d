/*
 * Runs a picture-book vocabulary lesson in which the words fetched for one paragraph are taught on
 * sliding cards, and after every two taught words those words are quizzed by asking the learner to
 * pick the right one of two pictures. loadData fetches the word list, checkAllLoaded preloads
 * every word's audio and pictures, and startTest then begins at index 0. startAt and onFinished
 * hand control back and forth through the shared pendingCount, batchWords and batchIndex: startAt
 * teaches words into the open batch, and onFinished quizzes that batch one word at a time before
 * re-entering startAt at the saved index. First-try correct taps raise rightCount, which
 * computeGrade turns into a grade from 0 to 3 that buildGradeRequest sends.
 */
package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener for both quiz pictures of every quiz card.
 */
public class LearnNewWordInPicturebookActivity extends ParagraphTestActivity implements View.OnClickListener {
    /** 每隔一个单词，会出现一个2选1的test */

    private int paragraphId;
    /**
     * Filled from the "testWords" field of the response; its size is the practice count, the end
     * index for startAt and the total used in grading.
     */
    private List<JsonModel> words;
    /**
     * Every learning card and quiz card is added to this frame; it is looked up in startTest just
     * before the first card is shown.
     */
    private FrameLayout wordContainer;

    @Override
    protected int getPracticeWordCount() {
        return ListUtils.size(words);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_learn_new_word2;
    }

    @Override
    protected int getDefaultGrade(boolean isCorrect) {
        // Every word has the same value whether or not it was answered correctly; flyToScore
        // passes this value only for first-try answers.
        return 1;
    }

    /**
     * Position in batchWords of the next word to quiz; it is reset to 0 together with batchWords
     * once a batch has been fully quizzed.
     */
    private int batchIndex;
    /**
     * Words taught since the last quiz; null means no batch is open, which startAt uses to choose
     * between opening a batch and quizzing the open one.
     */
    private List<JsonModel> batchWords;

    @Override
    protected void startAt(int index) {
        // Past the last word, an open batch is quizzed first; onFinished then re-enters with the
        // same index, finds batchWords null and submits.
        if (index == ListUtils.size(words)) {
            if (batchWords == null) {
                submitGrade();
            } else {
                pendingCount = index;
                onFinished();
            }
            return;
        }
        // pendingCount is the index that the learning card's button advances from and that
        // onFinished re-enters at.
        pendingCount = index;
        // With four words: 0 opens a batch and teaches w0, 1 teaches w1, 2 finds the batch open
        // and quizzes w0 and w1, then re-enters at 2 to open a new batch with w2, 3 teaches w3,
        // and 4 quizzes w2 and w3 and then submits.
        if (index%2 == 0) {
            if (batchWords == null) {
                batchWords = new ArrayList<>();
                JsonModel word = words.get(index);
                showLearningWord(word);
                batchWords.add(word);
            } else if (index == ListUtils.size(words) - 1) {
                JsonModel word = words.get(index);
                showLearningWord(word);
                batchWords.add(word);
            } else {
                // Quizzes the open batch; the index stays in pendingCount, so this same index is
                // tried again once the batch is cleared.
                onFinished();
            }
        } else {
            // An odd index is reached only from the even index before it, and that index has just
            // opened a batch, so batchWords is set here.
            JsonModel word = words.get(index);
            showLearningWord(word);
            batchWords.add(word);
        }
    }

    @Override
    protected com.privoza.client.network.RequestBuilder buildGradeRequest() {
        String type = getPracticeType();
        RequestBuilder request = new RequestBuilder(
                String.format("students/%d/words/paragraphs/%d/saveTestGrade",
                        studentId, paragraphId));
        request.putParam("paragraphPtype", type);
        // computeGrade also rebuilds testResult while producing the score.
        request.putParam("totalScore", computeGrade());
        request.putParam("totalCoins", gotCoinCount);
        // The set id, catalogue id and merge flag are sent only when they apply; a zero id means
        // none.
        if (quizSetId != 0)
            request.putParam("wordSetId", quizSetId);
        if (catalogueId != 0)
            request.putParam("catalogueId", catalogueId);
        if (isStandalone())
            request.putParam("mergeBySkillType", 1);
        request.putParam("usedTime", elapsedSeconds);
        request.putParam("rightAnswers", rightCount);
        // Wrong answers are the words not answered right on the first tap, so 8 words with 6
        // first-try hits sends 2; wrongCount is used only when the list is empty.
        request.putParam("wrongAnswers", ListUtils.size(words) == 0 ? wrongCount : ListUtils.size(words) - rightCount);
        return request;
    }

    @Override
    protected String getPracticeType() {
        return "pp_learn_new_word";
    }

    @Override
    protected void startTest() {
        super.startTest();
        paragraphId = getIntent().getIntExtra("paragraph_id", 0);
        // A missing paragraph_id reads as 0 and closes the activity; the id is needed for the
        // grade URL and for getCurrentType.
        if (paragraphId == 0)   // something wrong
            finish();
        wordContainer = (FrameLayout) findViewById(R.id.container);
        startAt(0);
    }

    @Override
    protected String getCurrentType() {
        // Prefixes the paragraph id, so paragraph 12 gives "12:pp_learn_new_word".
        return paragraphId + ":" + getPracticeType();
    }

    @Override
    protected void loadData() {
        testUrl = getIntent().getStringExtra("test_url");
        showLoading();
        RequestBuilder req = new RequestBuilder(testUrl);
        req.putParam("paragraphPtype", "pp_learn_new_word");
        req.get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException ex, JsonModel model) {
                hideLoading();
                // On failure the error is reported and words stays unset, so neither preloading
                // nor the test begins.
                if (ex != null) {
                    ErrorHandler.handleApiException(activity, ex);
                    return;
                }
                words = model.getModelList("testWords");
                checkAllLoaded();
            }
        });
    }

    @Override
    protected void checkAllLoaded() {
        showLoadingDialog();
        // The image counters restart from zero before every picture, right and wrong, is requested
        // again.
        loadedImageCount = 0;
        imageTotal = 0;
        for (JsonModel word : words) {
            downloadAudio(word.getString("audio"));
            for(JsonModel image : word.getModelList("images")) {
                preloadImage(image.getString("image"));
            }
            for(JsonModel image : word.getModelList("wrongImages")) {
                preloadImage(image.getString("image"));
            }
        }
        // When the audio count already matches, audio is marked ready, and the test starts at once
        // only if the images are ready too.
        if (audioTotal == loadedAudioCount) {
            audioReady = true;
            if (imagesReady) {
                loadingDialog2.dismiss();
                startTest();
            }
        }
        updateLoadingText();
    }

    ///////////////// test & animations & data logs ///////////////////

    private boolean firstAttempt = true;

    /**
     * Word on the current quiz card; onAnswerTapped reads it to record the correct word's id.
     */
    private JsonModel currentWord;
    /**
     * The two answer pictures of the current quiz; each carries a Boolean tag that tells whether
     * it shows the right picture.
     */
    private ImageView imageOne;
    private ImageView imageTwo;
    /**
     * Background of the current quiz card; it is recolored on a correct answer and used to post
     * the delayed move to the next quiz.
     */
    private View quizCard;

    /**
     * Adds a learning card for one word and stores the picture it shows under "picIndex", which
     * onFinished later passes to pickIndex when choosing the quiz's right picture.
     */
    private void showLearningWord(JsonModel model) {
        View wordCard = getLayoutInflater().inflate(R.layout.picturebook_learning_word, null);
        final ImageView picView = (ImageView) wordCard.findViewById(R.id.img_picturebook_word);
        final TextView wordView = (TextView) wordCard.findViewById(R.id.txt_picturebook_word);
        final View button = wordCard.findViewById(R.id.btn_picturebook_word);
        button.setEnabled(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button first stops a second tap from advancing twice.
                button.setEnabled(false);
                View card = wordCard.findViewById(R.id.picturebook_word_card);
                // Slides the card off to the left by twice its width; the next index starts once
                // the 500 ms delay ends.
                card.animate().translationX(-card.getMeasuredWidth() * 2);
                card.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                            startAt(pendingCount + 1);
                    }
                }, 500);
            }
        });
        // The card stays hidden for 500 ms and then appears with its picture, name and audio
        // together.
        wordCard.setVisibility(View.INVISIBLE);
        final int index = ListUtils.randomInt(ListUtils.size(model.getModelList("images")));
        model.putInt("picIndex", index);
        picView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ListUtils.loadImage(picView, model.getModelList("images").get(index).getString("image"));
                wordView.setText(model.getString("name"));
                wordCard.setVisibility(View.VISIBLE);
                playAudioOnly(model.getString("audio"));
            }
        }, 500);
        wordContainer.addView(wordCard);
    }

    /**
     * Quizzes the next word of the open batch, or, once batchIndex has reached the batch size,
     * clears the batch and re-enters startAt at pendingCount. Each correct answer calls this again
     * after 1.5 s, so a batch of two shows two quiz cards and then teaching resumes.
     */
    private void onFinished() {
        if (batchIndex == ListUtils.size(batchWords)) {
            batchIndex = 0;
            batchWords = null;
            startAt(pendingCount);
        } else {
            currentWord = batchWords.get(batchIndex);
            final View quizWord = getLayoutInflater().inflate(R.layout.picturebook_word_2_for_1, null);
            quizCard = quizWord.findViewById(R.id.bg_quiz_word);
            quizCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playAudioOnly(currentWord.getString("audio"));
                }
            }, 500);

            TextView wordView = (TextView) quizWord.findViewById(R.id.txt_quiz_word);
            imageOne = (ImageView) quizWord.findViewById(R.id.img_picturebook_word_1);
            imageTwo = (ImageView) quizWord.findViewById(R.id.img_picturebook_word_2);
            wordView.setText(currentWord.getString("name"));
            // 0 means right image; 1 means wrong image;
            int index = ListUtils.pickIndex(currentWord.getModelList("images").size(), currentWord.getInt("picIndex"));
            // A coin flip puts the right picture in slot one or slot two; the Boolean tag on each
            // view is what onAnswerTapped checks.
            if (ListUtils.randomInt(2) == 0) {
                ListUtils.loadImage(imageOne, currentWord.getModelList("images").get(index).getString("image"));
                imageOne.setTag(Boolean.valueOf(true));
                ListUtils.loadImage(imageTwo, getWrongImageUrl(currentWord));
                imageTwo.setTag(Boolean.valueOf(false));
            } else {
                ListUtils.loadImage(imageOne, getWrongImageUrl(currentWord));
                imageOne.setTag(Boolean.valueOf(false));
                ListUtils.loadImage(imageTwo, currentWord.getModelList("images").get(index).getString("image"));
                imageTwo.setTag(Boolean.valueOf(true));
            }
            imageOne.setOnClickListener(this);
            imageTwo.setOnClickListener(this);
            quizWord.setVisibility(View.VISIBLE);
            wordContainer.addView(quizWord);
            // Advanced only after the card is built, so the next call quizzes the following word.
            batchIndex++;
        }
    }

    private String getWrongImageUrl(JsonModel word) {
        List<JsonModel> wrongImages = word.getModelList("wrongImages");
        // A wrong picture of the word is chosen at random for each quiz.
        int random = ListUtils.randomInt(wrongImages.size());
        return wrongImages.get(random).getString("image");
    }

    /**
     * A correct tap locks both pictures and moves on to the next quiz after 1.5 s; a wrong tap
     * only plays a sound and clears firstAttempt, leaving the card open for another try.
     */
    private void onAnswerTapped(View view) {
        if (((Boolean)view.getTag()).booleanValue()) {
            imageOne.setEnabled(false);
            imageTwo.setEnabled(false);
            quizCard.setBackgroundResource(R.drawable.bg_quiz_word_correct);
            quizCard.findViewById(R.id.txt_quiz_word).setVisibility(View.INVISIBLE);
            // Only a first-try answer adds to rightCount and earns 3 points; a correct retry earns
            // 1 point and sets the flag back for the next word.
            if (firstAttempt) {
                rightCount++;
                flyToScore(view, 3);
            } else {
                flyToScore(view, 1);
                firstAttempt = true;
            }
            // The word id is recorded as correct on either attempt.
            correctWords.append(currentWord.getId() + ",");
            quizCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onFinished();
                }
            }, 1500);
        } else {
            SoundEffectPlayer.play("monster_runaway.mp3");
            firstAttempt = false;
        }
    }

    private void flyToScore(View view, int points) {
        Rect rect = new Rect();
        Point point = new Point();
        view.getGlobalVisibleRect(rect, point);
        int starRes;
        // Only a 3-point reward passes getDefaultGrade's value (1) as starRes; any other amount
        // passes 0.
        if (points != 3)
            starRes = 0;
        else
            starRes = getDefaultGrade(false);
        showCoinReward(rect.centerX(), rect.centerY(), starRes, points);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_picturebook_word_1:
            case R.id.img_picturebook_word_2:
                onAnswerTapped(v);
                break;
        }
    }

    /**
     * The thresholds are strict: with 10 words, 10 right gives 3, 9 right gives 2 because 9 is not
     * above 9, 5 right gives 1, and 0 right gives 0.
     */
    @Override
    protected int computeGrade() {
        testResult = new JsonModel();
        testResult.putString("name", getPracticeType());
        int total = ListUtils.size(words);
        int right = this.rightCount;
        testResult.putInt("totalCount", total);
        testResult.putInt("correctCount", right);
        testResult.putInt("coin", gotCoinCount);
        int grade = 0;
        if (right > total * 0.9F) {
            grade = 3;
        } else if (right > total * 0.5F) {
            grade = 2;
        } else if (right > 0) {
            grade = 1;
        }
        testResult.putInt("grade", grade);
        return grade;
    }
}
