/*
 * Base screen for a timed word or sentence test: onCreate reads the catalogue, quiz set, student
 * and picture book from the launching intent, then loadData takes the words from the intent or
 * fetches them from testUrl. Before the test starts, each word's audio and images are fetched
 * behind a progress dialog; the image and audio listeners share counters and ready flags, and
 * whichever side finishes last calls startTest, which hands off to the subclass's startAt.
 * Subclasses report correct answers in correctWords and rewards through showCoinReward, whose
 * animation ends in an onDelayedTick callback. submitGrade then either shows a local score when
 * there is no student, or posts the grade and opens the score screen for the quiz set, catalogue,
 * picture book or standalone case.
 */
package com.privoza.client.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.privoza.client.R;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.ParagraphItem;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Word;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.ResourceCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must supply the layout, the practice type, the default grade and startAt;
 * onBeforeSubmit, onDelayedTick, onGradeSaved and the extras getters are optional hooks.
 */
public abstract class BaseTestActivity extends BaseActivity {

    /**
     * Comes from the "catalogue" extra, or, when that is absent, from the quiz set's own catalogue
     * in onCreate.
     */
    protected Catalogue catalogue;
    protected Assignment quizSet;
    /**
     * Zero means no catalogue; together with quizSetId and pictureBook it decides isStandalone and
     * which score screen submitGrade opens.
     */
    protected int catalogueId;
    protected String quizSetCode;
    protected String testUrl;

    /**
     * Starts from the "total_coin" extra and grows by each reward only once its coin has finished
     * flying to totalCoinView.
     */
    protected int gotCoinCount;
    /**
     * Filled by loadTestWords; its size is the progress bar maximum and the total that grades are
     * measured against.
     */
    protected List<Word> testWords;

    protected int pendingCount;

    /** Index of the question (page, sentence) on screen; set by the subclasses' startAt(). */
    protected int currentIndex;

    protected ProgressBar progressBar;

    protected View addCoinView;
    protected TextView totalCoinView;
    /**
     * Amount of the reward in flight, clamped to zero or more in showCoinReward and added to
     * gotCoinCount when the flight ends.
     */
    protected int addCoinAmount;

    /**
     * The default of 2 holds when words arrive through the intent; the network path in loadData
     * replaces it through onFinished before requesting words.
     */
    protected int grade = 2;
    private String skillType;
    /**
     * Zero means no quiz set; a non-zero value takes precedence over catalogueId when choosing the
     * score screen.
     */
    protected int quizSetId;
    /**
     * Zero means no student: submitGrade then skips the network and shows a locally computed
     * score.
     */
    protected int studentId;
    protected int classId;

    protected int getTestWordCount() {
        return ListUtils.size(testWords);
    }

    /**
     * 测试结果
     */
    protected JsonModel testResult;

    /**
     * startTime is taken in onCreate before loading begins, so elapsedSeconds includes the time
     * spent fetching words and media.
     */
    protected long startTime;
    protected long elapsedSeconds;

    /**
     * 做题显示的loading dialog
     */
    protected LoadingDialog loadingDialog2;

    /**
     * Sent as "practiceQuantity" by putCommonExtras; a subclass can override it to count
     * differently from the word list size.
     */
    protected int getPracticeQuantity() {
        return ListUtils.size(testWords);
    }

    protected int getPracticeWordCount() {
        return ListUtils.size(testWords);
    }

    /**
     * Set in onDestroy so a load callback that arrives after the screen is gone does not start the
     * test.
     */
    protected boolean destroyed;

    protected ParagraphItem pictureBook;

    /**
     * True when none of catalogue, quiz set or picture book is set; such a screen closes at once
     * in loadData unless words came through the intent, and its saved grade leads to the SRS
     * result screen.
     */
    protected boolean isStandalone() {
        return catalogueId == 0 && quizSetId == 0 && pictureBook == null;
    }

    /**
     * Ends the test; every path it takes closes this activity, either directly or through
     * onActivityResult once the score screen returns.
     */
    protected void submitGrade() {
        long end = System.currentTimeMillis();
        // Rounds elapsed time to the nearest second: 12,499 ms gives 12, and 12,500 ms gives 13.
        elapsedSeconds = (end - startTime + 500) / 1000;
        if (studentId == 0) {
            openTestScore();
        } else {
            // buildGradeRequest also runs computeGrade for quiz sets and catalogues, which sets
            // the testResult that those score screens send on.
            RequestBuilder request = buildGradeRequest();
            request.postWithTimeout(new RequestBuilder.ResponseListener() {
                @Override
                public void onResponse(RequestBuilder requestBuilder, ApiException apiException, JsonModel response) {
                    hideLoading();
                    if (apiException == null) {
                        // 小金币总数量
                        int totalCoins = response.getInt("coins");
                        onGradeSaved(response);
                        // Non-standalone tests pick one score screen in the order quiz set,
                        // catalogue, picture book.
                        if (!isStandalone()) {
                            if (quizSetId != 0) {
                                openQuizSetScore(totalCoins);
                            } else if (catalogueId != 0) {
                                openCatalogueScore(totalCoins);
                            } else if (pictureBook != null) {
                                openBookScore(totalCoins);
                            }
                        } else {
                            int masteredCount = response.getInt("masteredWords");
                            int forgotCount = response.getInt("forgottenWords");
                            // Standalone tests count as right each recorded practice graded 3 or
                            // more.
                            JSONArray practices = practiceData.toJsonArray();
                            int rightCount = 0;
                            for (int i = 0, len = practices.size(); i < len; i++) {
                                JSONObject practice = (JSONObject) practices.get(i);
                                if (practice.getIntValue("grade") >= 3) {
                                    rightCount++;
                                }
                            }
                            int resultGrade;
                            // With 10 practices, 10 right gives 3, 6 to 9 gives 2, and 5 or fewer
                            // gives 1; with no practices the grade is 1.
                            if (rightCount > practices.size() * 0.9) {
                                resultGrade = 3;
                            } else if (rightCount > practices.size() * 0.5) {
                                resultGrade = 2;
                            } else {
                                resultGrade = 1;
                            }
                            openResultScreen(masteredCount, forgotCount, rightCount, resultGrade, totalCoins);
                            finish();
                        }
                    } else {
                        // On failure the error is reported and the screen closes without showing
                        // any score.
                        ErrorHandler.handleApiException(BaseTestActivity.this, apiException);
                        finish();
                    }
                }
            });
            // Runs right after the request is sent, not after its response, and only for quiz
            // sets.
            if (quizSetId != 0) {
                onBeforeSubmit();
            }
        }
    }

    protected void onBeforeSubmit() {

    }

    /**
     * 当前测试的练习类型
     */
    protected abstract String getPracticeType();

    private static final int MSG_DELAYED_TICK = 0;
    /**
     * Duration of the coin's flight to the total, and the base of the delay before the flight
     * starts.
     */
    private static final int DELAYED_TICK_TIME = 300;

    /**
     * Timeline after a call: the coin appears 50 dp above the source point at once, its count
     * image shows at 500 ms, it starts flying at 700 ms, lands at 1000 ms, and onDelayedTick fires
     * 700 ms after landing. A flags value of 3 plays the super sound; any other value plays the
     * ordinary one.
     */
    protected void showCoinReward(int sourceX, int sourceY, int coinCount, int flags) {
        addCoinAmount = coinCount;
        // Only the added amount is clamped; the image below is still chosen from the raw
        // coinCount, so counts outside 1 to 3 get resource id 0.
        if (addCoinAmount < 0) {
            addCoinAmount = 0;
        }
        addCoinView.setX(sourceX);
        addCoinView.setY(sourceY - DisplayUtils.dpToPx(this, 50));
        ImageView coinCountImage = (ImageView) addCoinView.findViewById(R.id.add_coin_count);
        coinCountImage.setImageResource(getCoinDrawable(coinCount));

        addCoinView.setVisibility(View.VISIBLE);
        this.addCoinCountView.setVisibility(View.INVISIBLE);
        Animation addCoinMonsterAnimation = AnimationUtils
                .loadAnimation(activity, R.anim.add_coin_monster);
        addCoinMonsterView.startAnimation(addCoinMonsterAnimation);

        addCoinView.postDelayed(new Runnable() {
            @Override
            public void run() {
                addCoinCountView.setVisibility(View.VISIBLE);
            }
        }, 500);
        // Cancels a tick still pending from an earlier reward so onDelayedTick waits for this
        // reward's landing.
        messageHandler.removeMessages(MSG_DELAYED_TICK);
        addCoinView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCoinCount();
            }
        }, DELAYED_TICK_TIME + 400);

        if (flags == 3) {
            SoundEffectPlayer.play(getSuperAudioPath());
        } else {
            // 播放good声音
            SoundEffectPlayer.play("good.mp3");
        }
    }

    /**
     * Translation targets come from the total coin view's global visible rect, less half the
     * floating coin's measured size, and the flight lasts DELAYED_TICK_TIME.
     */
    private void updateCoinCount() {
        Rect outRect = new Rect();
        Point globalOffset = new Point();
        totalCoinView.getGlobalVisibleRect(outRect, globalOffset);
        addCoinView.animate()
                .translationX(outRect.left - addCoinView.getMeasuredWidth() / 2)
                .translationY(outRect.top - addCoinView.getMeasuredHeight() / 2)
                .setDuration(DELAYED_TICK_TIME);
        addCoinView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The total changes only when the flight ends; the tick is then rescheduled, so
                // rewards landing close together leave a single pending tick, 700 ms after the
                // latest landing.
                gotCoinCount += addCoinAmount;
                totalCoinView.setText(gotCoinCount + "");
                hideAddCoin();
                messageHandler.removeMessages(MSG_DELAYED_TICK);
                sendDelayedMessage(MSG_DELAYED_TICK, 700);
            }
        }, DELAYED_TICK_TIME);
    }

    protected void hideAddCoin() {
        addCoinView.setVisibility(View.GONE);
    }

    /**
     * Hook run by messageHandler 700 ms after a rewarded coin has landed; empty by default.
     */
    protected void onDelayedTick() {

    }

    /**
     * Overridable path of the sound for a reward with flags 3; onCreate passes it to
     * SoundEffectPlayer ahead of time.
     */
    protected String getSuperAudioPath() {
        return "super.mp3";
    }

    private View addCoinCountView;
    private View addCoinMonsterView;

    /**
     * Maps 1, 2 and 3 to their coin images; any other count yields 0.
     */
    private int getCoinDrawable(int coinCount) {
        int drawable;
        switch (coinCount) {
            case 1:
                drawable = R.drawable.ic_add_coin_1;
                break;
            case 2:
                drawable = R.drawable.ic_add_coin_2;
                break;
            case 3:
                drawable = R.drawable.ic_add_coin_3;
                break;
            default:
                drawable = 0;
                break;
        }
        return drawable;
    }

    /**
     * Used only when studentId is 0, so the class, category, paragraph and practices extras that
     * onCreate reads in that case are forwarded here; the score screen's answer comes back through
     * onActivityResult.
     */
    private void openTestScore() {
        // 直接显示总成绩
        Intent intent = new Intent(this, QuizSetTestScoreActivity.class);
        JsonModel data = new JsonModel();
        int totalCount = ListUtils.size(testWords);
        int rightCount = 0;
        try {
            String correctWordStr = correctWords.toString();
            if (!TextUtils.isEmpty(correctWordStr)) {
                // correctWords is comma-separated: "a,b,c" counts 3, and "a,b," still counts 2
                // because split drops trailing empty strings.
                String[] arr = correctWordStr.split(",");
                rightCount = arr.length;
            }
        } catch (Exception e) {
        }
        data.putInt("totalCount", totalCount);
        data.putInt("correctCount", rightCount);
        int grade;
        // Float thresholds: 9 right out of 10 is not above 9.0, so it gets grade 2.
        if (rightCount > totalCount * 0.9f) {
            grade = 3;
        } else if (rightCount > totalCount * 0.5f) {
            grade = 2;
        } else {
            grade = 1;
        }
        data.putInt("grade", grade);
        intent.putExtra("got_coin_count", gotCoinCount);
        intent.putExtra("quiz_set_id", quizSetId);
        intent.putExtra("quiz_set_code", quizSetCode);
        if (quizSet != null) {
            intent.putExtra("quiz_set", quizSet.toJSONString());
        }
        intent.putExtra("test_url", testUrl);
        intent.putExtra("current_type", getCurrentType());
        intent.putExtra("test_result", data.toJSONString());
        intent.putExtra("studentId", studentId);
        if (classInfo != null) {
            intent.putExtra("class", classInfo.toJSONString());
        }
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("typeOrParagraphId", typeOrParagraphId);
        if (catalogue != null) {
            intent.putExtra("catalogue", catalogue.toJSONString());
        }
        if (paragraph != null) {
            intent.putExtra("paragraph", paragraph.toJSONString());
        }
        if (practices != null) {
            intent.putExtra("practices", practices);
        }
        putCommonExtras(intent);
        startActivityForResult(intent, REQUEST_QUIZ_SET_TEST_SCORE);
    }

    /**
     * Takes a recycled Message from the pool; returns whether the handler queued it.
     */
    private final boolean sendDelayedMessage(int what, long delay) {
        Message message = Message.obtain();
        message.what = what;
        return messageHandler.sendMessageDelayed(message, delay);
    }

    /**
     * Request codes that onActivityResult uses to tell the two result screens apart.
     */
    private static final int REQUEST_QUIZ_SET_TEST_SCORE = 1000;
    private static final int REQUEST_SRS_TEST_RESULT = 1001;

    protected StringBuilder answerLog = new StringBuilder();

    /**
     * Comma-separated; computeGrade and openTestScore use only the number of pieces as the correct
     * count.
     */
    protected StringBuilder correctWords = new StringBuilder();

    /**
     * Called by startTest with the "start_from" extra, 0 when absent.
     */
    protected abstract void startAt(int startFrom);

    /**
     * Called by onFinished; the argument is true when no grade map exists or it holds 0 or nothing
     * for this practice type.
     */
    protected abstract int getDefaultGrade(boolean resetGrade);

    /**
     * Given to setContentView before onCreate looks up any view, so the layout must contain
     * btn_close, add_coin, total_coin, add_coin_monster, add_coin_count and progress_bar.
     */
    protected abstract int getLayoutId();

    /**
     * Shared by every score and result screen; elapsed time is narrowed to int seconds, the
     * catalogue name goes only with a student and a catalogue, and "shareResults" is passed on
     * unchanged from the launching intent.
     */
    protected void putCommonExtras(Intent intent) {
        intent.putExtra("practiceType", getPracticeType());
        intent.putExtra("practiceQuantity", getPracticeQuantity());
        intent.putExtra("practiceWords", getPracticeWordCount());
        intent.putExtra("elapsedTime", (int) elapsedSeconds);
        if (studentId != 0 && catalogue != null) {
            intent.putExtra("catalogue_name", catalogue.getName());
        }
        intent.putExtra("shareResults", getIntent().getStringExtra("shareResults"));
    }

    /**
     * Standalone result screen, opened for a result so onActivityResult can close this activity
     * when it returns.
     */
    protected void openResultScreen(int masteredCount, int forgotCount, int rightCount,
                                    int grade, int totalCoinCount) {
        Intent intent = new Intent(this, SrsTestResultActivity.class);
        intent.putExtra("practiceType", getPracticeType());
        intent.putExtra("masteredWords", masteredCount);
        intent.putExtra("forgottenWords", forgotCount);
        intent.putExtra("correctWords", rightCount);
        intent.putExtra("grade", grade);
        intent.putExtra("skill_type", skillType);
        intent.putExtra("total_coin_count", totalCoinCount);
        intent.putExtra("got_coin_count", gotCoinCount);
        putCommonExtras(intent);
        startActivityForResult(intent, REQUEST_SRS_TEST_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closing after the SRS screen skips the transition animation; after the quiz set score
        // screen the result code and data go back to whoever started this test.
        if (requestCode == REQUEST_SRS_TEST_RESULT) {
            finish();
            overridePendingTransition(0, 0);
        } else if (requestCode == REQUEST_QUIZ_SET_TEST_SCORE) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Reached from loadData directly or from whichever load listener finishes last.
     */
    protected void startTest() {
        if (destroyed) {
            return;
        }
        progressBar.setMax(ListUtils.size(testWords));
        startAt(getIntent().getIntExtra("start_from", 0));
    }

    /**
     * Words in the "words" extra skip the network: with "need_cache" their media is preloaded
     * first, otherwise the test starts at once. Without that extra the words are fetched from
     * testUrl and then preloaded.
     */
    protected void loadData() {
        Intent intent = getIntent();
        boolean needCache = intent.getBooleanExtra("need_cache", false);
        String jsonWords = intent.getStringExtra("words");
        if (jsonWords != null) {
            JSONObject jsonObject = JSONObject.parseObject(jsonWords);
            JsonModel response = new JsonModel(jsonObject);
            loadTestWords(response);
            if (needCache) {
                showLoadingDialog();
                checkAllLoaded();
            } else {
                startTest();
            }
        } else {
            // A standalone screen has nothing to fetch words from, so it closes.
            if (isStandalone()) {
                finish();
                return;
            }
            showLoading();
            // Sets grade before the request goes out.
            onFinished();
            // The practice type goes out under both names that buildGradeRequest uses,
            // practiceType for word tests and sentencePtype for sentence tests.
            new RequestBuilder(testUrl)
                    .putParam("practiceType", getPracticeType())
                    .putParam("sentencePtype", getPracticeType())
                    .putParam("studentId", studentId)
                    .get(new RequestBuilder.ResponseListener() {
                        @Override
                        public void onResponse(RequestBuilder requestBuilder, ApiException apiException, JsonModel response) {
                            hideLoading();
                            // On error nothing is preloaded and the test does not start.
                            if (apiException != null) {
                                ErrorHandler.handleApiException(BaseTestActivity.this, apiException);
                            } else {
                                loadTestWords(response);
                                showLoadingDialog();
                                checkAllLoaded();
                            }
                        }
                    });
        }
    }

    /**
     * Queues the word's image and each answer's image; preloadImage skips nulls and URLs already
     * queued.
     */
    protected void preloadWordImages(Word word) {
        preloadImage(word.getImage());
        List<Word> answers = word.getList(Word.class, "answers");
        if (answers != null) {
            for (Word answer : answers) {
                preloadImage(answer.getImage());
            }
        }
    }

    protected String getCurrentType() {
        return getPracticeType();
    }

    /**
     * Reads the "testWords" list from either the intent JSON or the fetched response.
     */
    protected void loadTestWords(JsonModel response) {
        testWords = response.getList(Word.class,
                "testWords");
    }

    /**
     * Fields from here to typeOrParagraphId are read only when studentId is 0 and are only
     * forwarded by openTestScore.
     */
    private Paragraph paragraph;

    private String practices;

    private Classroom classInfo;

    private int categoryId;

    private int typeOrParagraphId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());
        Intent intent = getIntent();
        catalogueId = intent.getIntExtra("catalogue_id", 0);
        String catalogueStr = intent.getStringExtra("catalogue");
        if (catalogueStr != null) {
            JSONObject jsonObject = JSONObject.parseObject(catalogueStr);
            this.catalogue = new Catalogue(jsonObject);
        }
        String quizSetStr = intent.getStringExtra("quiz_set");
        if (quizSetStr != null) {
            JSONObject jsonObject = JSONObject.parseObject(quizSetStr);
            this.quizSet = new Assignment(jsonObject);
            // The catalogue extra wins; the quiz set's catalogue, and its id, are used only when
            // that extra is missing.
            if (catalogue == null) {
                catalogue = quizSet.getCatalogue();
                if (catalogue != null) {
                    catalogueId = catalogue.getId();
                }
            }
        }
        studentId = intent.getIntExtra("studentId", 0);
        classId = intent.getIntExtra("classId", 0);
        if (studentId == 0) {
            String classInfoStr = intent.getStringExtra("class");
            if (classInfoStr != null) {
                this.classInfo = new Classroom(JSONObject.parseObject(classInfoStr));
            }
            categoryId = intent.getIntExtra("categoryId", 0);
            typeOrParagraphId = intent.getIntExtra("typeOrParagraphId", 0);
            String paragraphStr = intent.getStringExtra("paragraph");
            if (paragraphStr != null) {
                this.paragraph = new Paragraph(JSON.parseObject(paragraphStr));
            }
            this.practices = intent.getStringExtra("practices");
        }

        testUrl = intent.getStringExtra("test_url");
        gotCoinCount = intent.getIntExtra("total_coin", 0);

        skillType = intent.getStringExtra("skill_type");

        quizSetId = intent.getIntExtra("quiz_set_id", 0);
        quizSetCode = intent.getStringExtra("quiz_set_code");

        String bookStr = intent.getStringExtra("picturebook");
        // An empty string is treated like a missing one.
        if (!TextUtils.isEmpty(bookStr)) {
            pictureBook = new ParagraphItem(JSONObject.parseObject(bookStr));
        }

        // Shared PracticeManager instance whose data is sent as the grade and counted for
        // standalone results.
        practiceData = PracticeManager.getInstance();

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        addCoinView = findViewById(R.id.add_coin);
        totalCoinView = (TextView) findViewById(R.id.total_coin);
        totalCoinView.setText(gotCoinCount + "");

        addCoinMonsterView = findViewById(R.id.add_coin_monster);
        addCoinCountView = findViewById(R.id.add_coin_count);

        // Both reward sounds are passed to SoundEffectPlayer before the first reward can play
        // them.
        SoundEffectPlayer.getSoundId(getSuperAudioPath());
        SoundEffectPlayer.getSoundId("good.mp3");

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        startTime = System.currentTimeMillis();
        // Runs once the views above are looked up: words passed without "need_cache", or whose
        // pictures are all cached, start the test from here.
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Set before the superclass call so any later load callback sees it.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Builds testResult and returns its grade: with 20 words, 19 or 20 correct gives 3, 11 to 18
     * gives 2, and 10 or fewer gives 1; with no words the grade is 1.
     */
    protected int computeGrade() {
        testResult = new JsonModel();
        testResult.putString("name", getPracticeType());
        int wordCount = getTestWordCount();
        int rightCount = 0;
        try {
            String correctWordStr = correctWords.toString();
            if (!TextUtils.isEmpty(correctWordStr)) {
                String[] arr = correctWordStr.split(",");
                rightCount = arr.length;
            }
        } catch (Exception e) {
        }
        testResult.putInt("totalCount", wordCount);
        testResult.putInt("correctCount", rightCount);
        // The coins gathered so far are stored with the result.
        testResult.putInt("coin", gotCoinCount);
        int grade;
        if (rightCount > wordCount * 0.9f) {
            grade = 3;
        } else if (rightCount > wordCount * 0.5f) {
            grade = 2;
        } else {
            grade = 1;
        }
        testResult.putInt("grade", grade);
        return grade;
    }

    /**
     * Counters and flags shared by checkAllLoaded and both listeners; the test starts only once
     * imagesReady and audioReady are both true.
     */
    protected int loadedImageCount = 0;
    protected int imageTotal = 0;
    protected boolean imagesReady = false;
    protected boolean audioReady;
    /**
     * Keeps a burst of failures to one dialog.
     */
    protected boolean failureShown;
    /**
     * Image URLs queued and not yet loaded, used to skip duplicates.
     */
    protected List<String> loadingUrls = new ArrayList<>();

    private ImageLoadingListener imageListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if (!failureShown) {
                failureShown = true;
                loadingDialog2.dismiss();
                showFailureDialog();
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            loadedImageCount++;
            // Whichever of images or audio finishes second starts the test.
            if (loadedImageCount >= imageTotal) {
                imagesReady = true;
                if (audioReady) {
                    loadingDialog2.dismiss();
                    startTest();
                }
            }
            updateLoadingText();
            // Once removed, the same URL can be queued again by a later preloadImage.
            loadingUrls.remove(imageUri);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    protected int loadedAudioCount = 0;

    protected int audioTotal = 0;

    private DownloadStatusListenerV1 audioListener = new DownloadStatusListenerV1() {

        @Override
        public void onDownloadComplete(DownloadRequest downloadTask) {
            loadedAudioCount++;
            Uri uri = downloadTask.getDestinationURI();
            // The downloaded file is recorded under its last path segment, then counted the same
            // way images are.
            ResourceCache.getInstance(activity).markCached(uri.getLastPathSegment());
            audioUrls.remove(uri.toString());
            updateLoadingText();
            if (loadedAudioCount >= audioTotal) {
                audioReady = true;
                if (imagesReady) {
                    loadingDialog2.dismiss();
                    startTest();
                }
            }

        }

        @Override
        public void onDownloadFailed(DownloadRequest downloadTask, int code, String message) {
            // Only the first image or audio failure replaces the progress dialog with the failure
            // dialog; the error is logged every time.
            if (!failureShown) {
                failureShown = true;
                loadingDialog2.dismiss();
                showFailureDialog();
            }
            Log.e("Download", "download failed. error : " + message);
        }

        @Override
        public void onProgress(DownloadRequest downloadTask, long totalBytes, long downloadedBytes, int progress) {

        }
    };

    /**
     * Counts images and audio together: 3 of 4 images and 2 of 5 audio files gives (5/9).
     */
    protected void updateLoadingText() {
        loadingDialog2.setMessage(String.format("加载中...(%d/%d)",
                loadedImageCount + loadedAudioCount, audioTotal + imageTotal));
    }

    /**
     * Must run before checkAllLoaded, since the listeners and updateLoadingText use
     * loadingDialog2; cancelling it closes the test.
     */
    protected void showLoadingDialog() {
        loadingDialog2 = LoadingDialog.showWithMessage(this, "加载中...");
        loadingDialog2.setCancelable(true);
        loadingDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Skipped while the activity is finishing; confirming closes both the dialog and the test.
     */
    protected void showFailureDialog() {
        if (isFinishing()) {
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_alert, null, false);
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Image counters are reset but audio counters are not, since downloadAudio counts each path
     * once and counts an immediate return of 0 as loaded. Example: three words whose downloads
     * return 0 for two and queue one give audioTotal 3 and loadedAudioCount 2, so the start waits
     * for audioListener.
     */
    protected void checkAllLoaded() {
        loadedImageCount = 0;
        imageTotal = 0;
        for (Word word : testWords) {
            String audioPath = word.getStringValue("audio");
            if (audioPath != null) {
                downloadAudio(audioPath);
            }
            preloadWordImages(word);
        }
        // With no images queued no listener would set imagesReady, so it is set here.
        if (imageTotal == 0) {
            imagesReady = true;
        }
        // Covers the case where every audio file was counted as loaded during the loop and no
        // listener call would follow.
        if (audioTotal == loadedAudioCount) {
            audioReady = true;
            if (imagesReady) {
                loadingDialog2.dismiss();
                startTest();
            }
        }
        updateLoadingText();
    }

    /**
     * Audio paths already requested, so each is downloaded and counted once.
     */
    private List<String> audioUrls = new ArrayList<>();

    protected void downloadAudio(String audioPath) {
        if (!audioUrls.contains(audioPath)) {
            audioUrls.add(audioPath);
            // A return of 0 is counted as loaded at once, without waiting for audioListener.
            int tasksCode = ResourceCache.getInstance(this).download(audioPath, audioListener);
            audioTotal++;
            if (tasksCode == 0) {
                loadedAudioCount++;
            }
        }
    }

    /**
     * 预加载图片
     */
    protected void preloadImage(String imageUrl) {
        // Each new URL clears imagesReady and raises imageTotal before its load starts, so
        // completions of earlier URLs cannot mark images ready too soon.
        if (imageUrl != null && !loadingUrls.contains(imageUrl)) {
            imagesReady = false;
            imageTotal++;
            loadingUrls.add(imageUrl);
            ImageLoader.getInstance()
                    .loadImage(imageUrl, imageListener);
        }
    }

    /**
     * 预加载图片，未指定监听时使用默认监听
     */
    protected void preloadImageWithListener(String imageUrl, ImageLoadingListener listener) {
        // With a listener given, that listener gets the callbacks instead of imageListener, so
        // loadedImageCount and imagesReady move only if it updates them.
        if (imageUrl != null && !loadingUrls.contains(imageUrl)) {
            imagesReady = false;
            imageTotal++;
            loadingUrls.add(imageUrl);
            ImageLoader.getInstance()
                    .loadImage(imageUrl, listener == null ? imageListener : listener);
        }
    }

    /**
     * At most one player at a time; playAudio releases the previous one first.
     */
    protected MediaPlayer mediaPlayer;

    protected PracticeManager practiceData;

    /**
     * Created with the no-argument constructor, so it runs on the thread that builds the activity;
     * only MSG_DELAYED_TICK is handled.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_DELAYED_TICK:
                    // Drops duplicate ticks still queued so one message leads to one
                    // onDelayedTick.
                    removeMessages(MSG_DELAYED_TICK);
                    onDelayedTick();
                    break;
                default:
                    break;
            }
            super.handleMessage(message);
        }
    };

    /**
     * 播放一个音频，并且在播放完毕之后执行一个回调
     */
    protected void playAudio(String ref, final Runnable complete) {
        // Stopping and releasing the previous player keeps two clips from overlapping.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            ResourceCache resourceCache = ResourceCache.getInstance(this);
            // A cached file is played from its local path; otherwise ref is handed to the player
            // as given.
            if (resourceCache.isCached(ref)) {
                mediaPlayer.setDataSource(resourceCache.resolveLocalPath(ref));
            } else {
                mediaPlayer.setDataSource(ref);
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts only after the asynchronous prepare finishes.
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released and cleared before the callback so the callback can
                    // start another clip through playAudio.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    if (complete != null) {
                        complete.run();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (complete != null) {
                        complete.run();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                    // Returning true marks the error handled, so OnCompletionListener is not also
                    // called and the callback runs once.
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (complete != null) {
                complete.run();
            }
        }
    }

    /**
     * Uses the catalogue's grade map first, then the quiz set's; with neither, or no map,
     * getDefaultGrade gets true. A map holding a nonzero value for this practice type gives false,
     * and 0 or no entry gives true.
     */
    private void onFinished() {
        JsonModel gradeMap;
        if (catalogue != null) {
            gradeMap = catalogue.getModelValue("gradeMap");
        } else if (quizSet != null) {
            gradeMap = quizSet.getModelValue("gradeMap");
        } else {
            grade = getDefaultGrade(true);
            return;
        }
        if (gradeMap == null) {
            grade = getDefaultGrade(true);
        } else {
            grade = getDefaultGrade(gradeMap.getIntOrDefault(getPracticeType(), 0) == 0);
        }
    }

    /**
     * Hook given the server response after a successful save, before any score screen opens.
     */
    protected void onGradeSaved(JsonModel response) {

    }

    protected void playAudioOnly(String audioUrl) {
        playAudio(audioUrl, null);
    }

    /**
     * testResult was set by buildGradeRequest, which runs computeGrade whenever catalogueId is
     * non-zero; the score screen is started without waiting for a result and the test closes.
     */
    protected void openCatalogueScore(int totalCoinCount) {
        Intent intent = new Intent(this, CatalogueTestScoreActivity.class);
        intent.putExtra("catalogue_id", catalogueId);
        intent.putExtra("catalogue", catalogue.toJSONString());
        intent.putExtra("test_url", testUrl);
        intent.putExtra("current_type", getCurrentType());
        intent.putExtra("test_result", testResult.toJSONString());
        intent.putExtra("studentId", studentId);
        intent.putExtra("total_coin_count", totalCoinCount);

        intent.putExtra("got_coin_count", gotCoinCount);
        putCommonExtras(intent);
        startActivity(intent);
        finish();
    }

    /**
     * Builds testResult when it is not set yet. The picture book path calls this only when quizSetId and catalogueId
     * are both 0, and then buildGradeRequest() does not run computeGrade().
     */
    protected void openBookScore(int totalCoinCount) {
        if (testResult == null) {
            computeGrade();
        }
        Intent intent = new Intent(this, BookTestScoreActivity.class);
        intent.putExtra("picturebook", pictureBook.toJSONString());
        intent.putExtra("test_url", testUrl);
        intent.putExtra("current_type", getCurrentType());
        intent.putExtra("test_result", testResult.toJSONString());
        intent.putExtra("studentId", studentId);
        intent.putExtra("total_coin_count", totalCoinCount);
        intent.putExtra("got_coin_count", gotCoinCount);
        putCommonExtras(intent);
        startActivity(intent);
        finish();
    }

    /**
     * Reached only with quizSetId non-zero, so buildGradeRequest has set testResult; quizSet
     * itself must have come from the "quiz_set" extra.
     */
    protected void openQuizSetScore(int totalCoinCount) {
        Intent intent = new Intent(this, QuizSetTestScoreActivity.class);
        intent.putExtra("quiz_set", quizSet.toJSONString());
        intent.putExtra("quiz_set_id", quizSetId);
        intent.putExtra("quiz_set_code", quizSetCode);
        intent.putExtra("test_url", testUrl);
        intent.putExtra("current_type", getCurrentType());
        intent.putExtra("test_result", testResult.toJSONString());
        intent.putExtra("studentId", studentId);
        intent.putExtra("classId", classId);
        intent.putExtra("total_coin_count", totalCoinCount);

        intent.putExtra("got_coin_count", gotCoinCount);
        putCommonExtras(intent);
        startActivity(intent);
        finish();
    }

    /**
     * Sentence types post to saveSentenceTestGrade and others to saveTestGrade, both under the
     * student id. The practice type, totalScore and ids go only with a quiz set or catalogue; word
     * tests without either send mergeBySkillType. Example: student 42 doing a word test in
     * catalogue 7 posts to students/42/words/saveTestGrade with practiceType, catalogueId 7 and
     * totalScore.
     */
    protected RequestBuilder buildGradeRequest() {
        RequestBuilder builder;
        String practiceType = getPracticeType();
        // 句子
        if (PracticeManager.isSentenceType(practiceType)) {
            builder = new RequestBuilder(
                    String.format("students/%d/words/saveSentenceTestGrade", studentId));
            if (quizSetId != 0 || catalogueId != 0) {
                builder.putParam("sentencePtype", practiceType);
            }
        } else {
            builder = new RequestBuilder(
                    String.format("students/%d/words/saveTestGrade", studentId));
            if (quizSetId != 0 || catalogueId != 0) {
                builder.putParam("practiceType", practiceType);
            }
            if (catalogueId == 0 && quizSetId == 0) {
                builder.putParam("mergeBySkillType", 1);
            }
        }
        if (quizSetId != 0) {
            builder.putParam("wordSetId", quizSetId);
        }
        if (catalogueId != 0) {
            builder.putParam("catalogueId", catalogueId);
        }
        if (quizSetId != 0 || catalogueId != 0) {
            builder.putParam("totalScore", computeGrade());
        }
        // The whole practice record goes under "grade", and usedTime is the rounded seconds from
        // submitGrade.
        builder.putParam("grade", practiceData.toJsonString());
        builder.putParam("usedTime", elapsedSeconds);
        return builder;
    }
}
