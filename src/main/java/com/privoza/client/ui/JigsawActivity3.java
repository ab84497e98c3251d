/*
 * Runs a read-along picture story test: it fetches a paragraph with its audio and a list of timed
 * answer items, preloads every image and audio file, then plays the paragraph audio and steps
 * through the items as playback reaches each item's timestamp. For each item it shows the item's
 * text and picture, may run a two-picture quiz and a stage where the player taps regions of the
 * picture to find named targets, and then shows previous and next buttons that call startAt for
 * the neighbouring item. The progress float records the furthest item reached plus 0.2 for an
 * answered quiz and 0.7 for finished targets, so revisiting an earlier item skips its quiz. A
 * Handler, the bound AudioPlayer's listener callbacks and the click and touch handlers all move
 * the shared stage, waitingForAudio and counter fields, and totalCount and correctCount feed
 * computeGrade once startAt runs past the last item.
 */
package com.privoza.client.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.media.AudioPlayer.PlayMode;
import com.privoza.client.media.AudioPlayer.PlayerListener;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Page;
import com.privoza.client.model.Page.RectRegion;
import com.privoza.client.model.Page.Region;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.Post;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.FindSomethingView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the start and navigation buttons, and as the touch listener for
 * the picture while targets are being found.
 */
public class JigsawActivity3 extends ParagraphTestActivity implements OnClickListener, OnTouchListener {

    private ImageView coverImage;
    private ImageView previousButton, nextButton;

    private View readingContainer;
    private View readingContent;
    private ImageView monsterImage;
    private TextView readingText;
    /**
     * Adapter for a list that always holds one item, the current picture.
     */
    private ReadingAdapter readingAdapter;
    private RecyclerView readingList;

    private TextView findText;
    private View findTip;
    /**
     * Target pages of the current item, read when the target stage begins; targetIndex points at
     * the one being searched for.
     */
    private List<Page> targets;
    /**
     * True while the current target can still score: showNextTarget sets it and a miss clears it,
     * so only a hit with no miss before it counts as correct.
     */
    private boolean hasShownTarget;

    private RecyclerView quizList;
    private QuizAdapter quizAdapter;
    /**
     * Layout type returned by prepareQuizOptions, used as the quiz list's view type.
     */
    private int quizCount;
    private String[] optionImages;
    /**
     * The two options in display order; when their orientations differ the portrait one comes
     * first.
     */
    private JsonModel[] quizItems;

    private int stage; // 0: quiz, 1: findSomething, 2: navigation

    private AudioPlayer audioPlayer;
    protected List<JsonModel> words;
    private JsonModel currentItem;
    /**
     * Playback pauses when it reaches this item's timestamp; it is null for the last item, so
     * onAudioProgress never pauses there.
     */
    private JsonModel nextItem;
    /**
     * Kept as read from the item; it is multiplied by 1000 wherever it meets a player position.
     */
    private double timestamp;
    /**
     * Holds the picture name in use before the latest change; the revisit branch of startAt falls
     * back to it for items with no image of their own.
     */
    private String currentImage;
    /**
     * The picture name the reading list binds each time it is notified.
     */
    private String currentImageName;
    /**
     * Index of the item that last changed the picture.
     */
    private int lastImageIndex = 0;

    /**
     * Created with no Looper argument during activity construction, so its messages run on the
     * main thread, in order with the click and touch handlers.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 opens the quiz. Message 1 starts the target stage once no quiz answer is
            // pending, re-posting itself every 500 ms until then; a target stage the answer already
            // started is left running, so its targets are not counted twice.
            if (msg.what == 0) {
                showQuiz();
            } else if (msg.what == 1) {
                if (waitingForAudio) {
                    // wait until the quiz is answered
                    handler.sendEmptyMessageDelayed(1, 500);
                } else if (stage != 1) {
                    readyToAdvance = true;
                    stage = 1;
                    advanceStage();
                }
            }
        }
    };

    /**
     * Furthest item index reached, plus 0.2 after a quiz answer and 0.7 after an item's targets
     * are done.
     */
    private float progress = 0;
    /**
     * True from showQuiz until an option is tapped; message 1 keeps re-posting itself while it is
     * set.
     */
    private boolean waitingForAudio = false;
    private boolean readyToAdvance = false;

    /**
     * Looked up through the activity on each call because the view lives inside the reading list's
     * item, which can be replaced when the adapter rebinds with another layout.
     */
    private FindSomethingView getReadingView() {
        return (FindSomethingView) findViewById(R.id.jigsaw_reading_view);
    }

    /**
     * True when the item being started lies before the furthest progress, e.g. index 1 with
     * progress 2.9; startAt then only refreshes the picture and sends no quiz.
     */
    private boolean isBehindProgress() {
        return pendingCount < progress;
    }

    /**
     * Progress gains 0.2 for a quiz and 0.7 for finished targets. At item 3, a quiz makes 3.2,
     * which is not ahead. Finishing the targets as well makes 3.9, which is ahead, so the nav
     * buttons are shown instead of repeating the stages. The 0.5 bound sits between the two, as
     * in float 3.2f - 3 comes out just above 0.2f.
     */
    private boolean isProgressAhead() {
        return Float.compare(progress - pendingCount, 0.5f) > 0;
    }

    /**
     * Dispatches on stage; an item without targets moves straight on to stage 2 by recursion, and
     * a stage above 2 does nothing.
     */
    private void advanceStage() {
        switch (stage) {
        case 0:
            showQuiz();
            break;
        case 1:
            targets = currentItem.getList(Page.class, "targets");
            if (ListUtils.size(targets) == 0) {
                stage++;
                advanceStage();
                return;
            }
            // The picture sends touches to onTouch only during the target stage; showNextTarget
            // removes the listener once every target is found.
            getReadingView().setOnTouchListener(this);
            showNextTarget();
            break;
        case 2:
            showNavButtons();
            break;
        }
    }

    /**
     * Marks the quiz as pending and, for an item with options, counts it in totalCount and fills
     * the quiz list. It also sets the picture name to the correct option's image, option 0 if that
     * one is flagged correct and option 1 otherwise, so the reading list shows the answer once
     * onOptionClicked rebinds it; the name in use before is kept in currentImage.
     */
    private void showQuiz() {
        waitingForAudio = true;
        currentImage = currentImageName;
        // show quiz, play sound
        List<JsonModel> options = currentItem.getModelList("options");
        if (ListUtils.size(options) > 0) {
            SoundEffectPlayer.play("stop_to_choose.mp3");
            totalCount++;

            quizList.setVisibility(View.VISIBLE);
            // Expects at least two options, as prepareQuizOptions reads the first two.
            quizCount = prepareQuizOptions(options);
            quizAdapter.notifyDataSetChanged();
            if (options.get(0).getBoolean("correct")) {
                currentImageName = options.get(0).getString("image");
            } else {
                currentImageName = options.get(1).getString("image");
            }
        }
    }

    /**
     * Turns the monster into a replay button: a tap shows the current item's text again and
     * restarts playback from the item's timestamp, and the button disables itself until it is set
     * up again.
     */
    private void showMonsterReadButton() {
        monsterImage.setImageResource(R.drawable.jigsaw_monster_read);
        monsterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monsterImage.setEnabled(false);
                showMonsterReading(currentItem.getString("content"));
                audioPlayer.seekTo((int) (JigsawActivity3.this.timestamp * 1000));
                audioPlayer.resumePlayback();
            }
        });
        monsterImage.setEnabled(true);

    }

    /**
     * Either presents targets[targetIndex] or, once the index passes the end, closes the stage.
     * Each shown target adds to totalCount; closing adds 0.7 to progress, resets targetIndex for
     * the next item and moves on to the navigation stage.
     */
    private void showNextTarget() {

        final FindSomethingView view = getReadingView();
        if (targetIndex >= ListUtils.size(targets)) {
            view.setOnTouchListener(null);
            targetIndex = 0;
            readingContent.setVisibility(View.VISIBLE);
            findText.setVisibility(View.GONE);
            findTip.setVisibility(View.GONE);

            progress += 0.7f;
            stage++;
            advanceStage();
        } else {
            totalCount++;

            hasShownTarget = true;
            view.setEnabled(true);
            readingContent.setVisibility(View.GONE);
            final Page page = targets.get(targetIndex);
            findText.setText(page.getName());
            findText.setVisibility(View.VISIBLE);
            // The target's audio starts 500 ms after its name appears.
            findText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playAudioOnly(page.getAudio());
                }
            }, 500);
            findTip.setVisibility(View.VISIBLE);
        }
    }

    private void hideNavButtons() {
        previousButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
    }

    private void showNavButtons() {
        // The previous button appears only past the first item.
        if (pendingCount > 0) {
            previousButton.setVisibility(View.VISIBLE);
        }
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called when playback reaches the next item's timestamp. With index 3 and progress 3.2 after
     * a quiz, message 1 starts the target stage; revisiting item 1 with progress 2.9 gives 1.9,
     * which is ahead, so the nav buttons appear at once.
     */
    private void resumeAfterAudio() {
        showMonsterReadButton();

        if (!isProgressAhead()) {
            // continue
            handler.sendEmptyMessage(1);
        } else {
            stage = 2;
            advanceStage();
        }
    }

    /**
     * Ignores its argument, which shadows the progress field, and reads the position from the
     * player instead. Once that position reaches the next item's timestamp times 1000 (12.5 gives
     * 12500) playback pauses and resumeAfterAudio continues the item; it returns the position, or
     * 0 with no player.
     */
    private int onAudioProgress(float progress) {
        int ms = 0;
        if (audioPlayer == null) {
            return ms;
        }

        ms = audioPlayer.getCurrentPosition();
        if (nextItem != null && ms >= (Float.valueOf(nextItem.getString("timestamp")) * 1000)) {
            audioPlayer.pausePlayback();

            resumeAfterAudio();
        }
        return ms;
    }

    /**
     * Starts item index, or submits the grade when index is past the last item. It raises progress
     * to index, sets pendingCount, the current and next items and the timestamp, then either only
     * refreshes the picture for a revisit or, for a new item, queues the quiz or takes the item's
     * picture and clears waitingForAudio. Finally it shows the item's text and resumes paused
     * playback from the item's timestamp.
     */
    @Override
    protected void startAt(int index) {
        if (index >= ListUtils.size(answers)) {
            submitGrade();
            return;
        }

        if (index == 0) {

            // The paragraph audio is started here as a one-entry playlist; when the service has
            // not connected yet this step is skipped.
            if (audioPlayer != null) {
                ArrayList<Post> songs = new ArrayList<Post>();
                Post song = new Post();
                song.putString("audioUrl", paragraph2.getAudio());
                song.putString("name", "test");
                songs.add(song);
                this.audioPlayer.startPlaylist(PlayMode.SINGLE, songs, "", 0);
            }

            currentImage = answers.get(0).getString("image");
        }

        // Example: progress 2.9 and index 3 gives 3; index 1 leaves 2.9, so the fractions for
        // finished stages survive going back.
        if (index > progress) {
            progress = index;
        }

        hideNavButtons();
        // pendingCount is the current index for isBehindProgress, isProgressAhead, showNavButtons
        // and onClick.
        pendingCount = index;
        currentItem = answers.get(index);
        if (index + 1 < ListUtils.size(answers)) {
            nextItem = answers.get(index + 1);
        } else {
            nextItem = null;
        }
        // Each item needs a numeric timestamp string; Double.valueOf throws otherwise.
        timestamp = Double.valueOf(currentItem.getString("timestamp"));
        if (isBehindProgress()) {
            String newImage = currentItem.getString("image");
            if (newImage != null) {
                // item has new image, update the image
                currentImageName = newImage;
                lastImageIndex = pendingCount;
                readingAdapter.notifyDataSetChanged();
            } else {
                // item has no new image, reload old image
                currentImageName = currentImage;
                readingAdapter.notifyDataSetChanged();
            }
        } else {
            if (ListUtils.size(currentItem.getModelList("options")) > 0) {
                // Posted rather than called, so showQuiz runs after this method has shown the text
                // and resumed the audio.
                handler.sendEmptyMessage(0);
            } else {
                String newImage = currentItem.getString("image");
                if (newImage != null) {
                    // item has new image, update the image
                    currentImage = currentImageName;
                    currentImageName = newImage;
                    lastImageIndex = pendingCount;
                    readingAdapter.notifyDataSetChanged();
                }

                // With no quiz pending, message 1 can start the target stage as soon as playback
                // reaches the next item.
                waitingForAudio = false;
            }
        }

        showMonsterReading(currentItem.getString("content"));
        // onAudioProgress pauses playback at each item boundary, so starting an item resumes it
        // from that item's timestamp.
        if (audioPlayer != null && audioPlayer.isPaused()) {
            audioPlayer.seekTo((int) (timestamp * 1000));
            audioPlayer.resumePlayback();
        }
    }

    /**
     * Runs once images and audio are ready; both one-item lists get their adapters before
     * startAt(0) fills them.
     */
    @Override
    protected void startTest() {
        super.startTest();

        readingList = (RecyclerView) findViewById(R.id.jigsaw_reading_list);
        readingList.setLayoutManager(new LinearLayoutManager(this));
        readingAdapter = new ReadingAdapter();
        readingList.setAdapter(readingAdapter);

        quizList = (RecyclerView) findViewById(R.id.jigsaw_quiz_list);
        quizList.setLayoutManager(new LinearLayoutManager(this));
        quizAdapter = new QuizAdapter();
        quizList.setAdapter(quizAdapter);

        readingList.setVisibility(View.VISIBLE);
        startAt(0);
    }

    @Override
    protected void loadData() {
        // Fetches the test, passing the display width as imageSize; on success it stores the
        // paragraph, answers and words and starts preloading through checkAllLoaded, and on
        // failure it hands the exception to ErrorHandler.
        testUrl = getIntent().getStringExtra("test_url");
        showLoading();
        new RequestBuilder(testUrl)
            .putParam("paragraphPtype", "pp_story_jigsaw")
            .putParam("imageSize", getWindowManager().getDefaultDisplay().getWidth())
            .get(new RequestBuilder.ResponseListener() {

                @Override
                public void onResponse(RequestBuilder request, ApiException ex, JsonModel json) {
                    hideLoading();
                    if (ex != null) {
                        ErrorHandler.handleApiException(activity, ex);
                    } else {
                        paragraph2 = json.getModel(Paragraph.class, "paragraph");
                        answers = json.getModelList("answers");
                        words = json.getModelList("words");
                        checkAllLoaded();
                    }
                }
            });
    }

    @Override
    public void onClick(View v) {
        // Start restarts from item 0, previous is ignored on the first item, and next past the
        // last item makes startAt submit the grade.
        switch (v.getId()) {
        case R.id.jigsaw_start:
            startAt(0);
            break;
        case R.id.jigsaw_previous:
            if (pendingCount >= 1) {
                startAt(pendingCount - 1);
            }
            break;
        case R.id.jigsaw_next:
            startAt(pendingCount + 1);
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // audioPlayer stays null until onServiceConnected runs.
        bindService(new Intent(this, AudioPlayer.class), serviceConnection, BIND_AUTO_CREATE);

        coverImage = (ImageView) findViewById(R.id.img_jigsaw_cover);
        previousButton = (ImageView) findViewById(R.id.jigsaw_previous);
        previousButton.setOnClickListener(this);
        nextButton = (ImageView) findViewById(R.id.jigsaw_next);
        nextButton.setOnClickListener(this);

        readingContainer = findViewById(R.id.jigsaw_reading);
        readingContent = findViewById(R.id.jigsaw_reading_content);
        monsterImage = (ImageView) readingContainer.findViewById(R.id.jigsaw_monster_reading);
        readingText = (TextView) readingContainer.findViewById(R.id.txt_jigsaw_reading);

        findViewById(R.id.jigsaw_keyword).setOnClickListener(this);
        findViewById(R.id.jigsaw_start).setOnClickListener(this);

        SoundEffectPlayer.getSoundId("monster_runaway.mp3");
        SoundEffectPlayer.getSoundId("great.mp3");
        SoundEffectPlayer.getSoundId("stop_to_choose.mp3");

        findText = (TextView) findViewById(R.id.txt_find_something);
        findTip = findViewById(R.id.tip_find_something);
        // Flashes the first rectangular region of the current target for one second; it does not
        // change hasShownTarget or any count.
        findTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FindSomethingView view = getReadingView();
                List<Region> regions = targets.get(targetIndex).getRegions();
                for (Region region : regions) {
                    if (region instanceof RectRegion) {
                        Rect rect = ((RectRegion) region).getRect(view);
                        view.setHighlightRect(rect);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.clearHighlight();
                            }
                        }, 1000);
                        break;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops queued quiz and stage messages so none run after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (audioPlayer != null) {
            audioPlayer.removeListener(playerListener);
            audioPlayer.releasePlayer();
            unbindService(serviceConnection);
            audioPlayer = null;
        }
    }

    /**
     * During the target stage, an ACTION_DOWN inside any region of the current target is a hit:
     * the picture is disabled, the region highlighted, and 500 ms later a coin appears there and
     * the next target comes up. A hit scores only if no miss came before it, while a miss clears
     * hasShownTarget and plays the runaway sound. Every event is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.jigsaw_reading_view) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean found = false;
                final FindSomethingView view = (FindSomethingView) v;
                List<Region> regions = targets.get(targetIndex).getRegions();
                for (Region region : regions) {
                    // Each region is cast to RectRegion, so targets are expected to carry
                    // rectangular regions only.
                    final Rect rect = ((RectRegion) region).getRect(view);
                    if (rect.contains((int) event.getX(), (int) event.getY())) {
                        found = true;
                        // A disabled view gets no more touch callbacks, so a second tap cannot
                        // count the same target twice; showNextTarget enables the view again.
                        view.setEnabled(false);
                        view.setHighlightRect(rect);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.clearHighlight();
                                // Centres the coin on the region by subtracting half the coin
                                // view's size; x is also shifted by the picture's left edge.
                                showCoinReward(rect.centerX() + view.getLeft() - addCoinView.getWidth() / 2, rect.centerY() - addCoinView.getHeight() / 2, grade, 3);
                                targetIndex++;
                                showNextTarget();
                            }
                        }, 500);

                        if (hasShownTarget) {
                            rightCount++;
                            correctCount++;
                        } else {
                            hasShownTarget = true;
                        }

                        break;
                    }
                }

                if (!found) {
                    hasShownTarget = false;
                    SoundEffectPlayer.play("monster_runaway.mp3");
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Resets the image counters and queues every download: the paragraph audio when present, the
     * cover image, each answer's image, each option's image and each target's audio. If all audio
     * counts as loaded here and images are already ready the test starts at once; otherwise
     * imageLoadListener starts it when the last image arrives and audio is ready.
     */
    @Override
    protected void checkAllLoaded() {
        showLoadingDialog();
        loadedImageCount = 0;
        imageTotal = 0;
        String paragraphAudioUrl = paragraph2.getAudio();
        if (paragraphAudioUrl != null) {
            downloadAudio(paragraphAudioUrl);
        }

        preloadImageWithListener(paragraph2.getCoverImageUrl(), imageLoadListener);

        for (JsonModel answer : answers) {
            // Preloading every answer and option image fills imageOrientations before the adapters
            // and prepareQuizOptions read it.
            preloadImageWithListener(answer.getString("image"), imageLoadListener);
            List<JsonModel> options = answer.getModelList("options");
            for (JsonModel option : options) {
                preloadImageWithListener(option.getString("image"), imageLoadListener);
            }
            // preload the audio of every target
            List<Page> targets = answer.getList(Page.class, "targets");
            for (Page target : targets) {
                downloadAudio(target.getString("audio"));
            }
        }

        if (audioTotal == loadedAudioCount) {
            audioReady = true;
            if (imagesReady) {
                loadingDialog2.dismiss();
                startTest();
            }
        }
        updateLoadingText();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jigsaw3;
    }

    /**
     * Thresholds are strict: with totalCount 10, 10 correct gives 3, 9 gives 2 because 9 is not
     * above 9.0, and 5 gives 1; a totalCount of 0 gives 1. The counts, coins and grade are also
     * stored in testResult.
     */
    @Override
    protected int computeGrade() {
        int grade;
        if (correctCount > totalCount * 0.9f) {
            grade = 3;
        } else if (correctCount > totalCount * 0.5f) {
            grade = 2;
        } else {
            grade = 1;
        }

        testResult = new JsonModel();
        testResult.putInt("totalCount", totalCount);
        testResult.putInt("correctCount", correctCount);
        testResult.putInt("coin", gotCoinCount);
        testResult.putInt("grade", grade);
        return grade;
    }

    private class ReadingHolder extends ViewHolder {

        private View view;

        public ReadingHolder(View itemView) {
            super(itemView);
            view = itemView;
        }

        /**
         * Loads whatever currentImageName holds at bind time into the picture view.
         */
        public void bind() {
            ListUtils.loadImage((FindSomethingView) view.findViewById(R.id.jigsaw_reading_view), currentImageName);
        }
    }

    /**
     * Its view type picks the portrait or landscape layout from the picture's recorded
     * orientation, so when a rebind changes the orientation the list inflates the other layout.
     */
    private class ReadingAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public ReadingAdapter() {
            this.inflater = getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Before any picture is chosen the first answer's image decides.
            String image = currentImageName;
            if (image == null) {
                image = answers.get(0).getString("image");
            }
            // The Boolean is unboxed, so the image must have finished preloading for its
            // orientation to be recorded.
            boolean isPortrait = imageOrientations.get(image);
            if (isPortrait) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                view = inflater.inflate(R.layout.jigsaw_reading_portait, parent, false);
            } else if (viewType == 1) {
                view = inflater.inflate(R.layout.jigsaw_reading_landscape, parent, false);
            } else {
                throw new IllegalArgumentException();
            }

            ViewHolder holder = new ReadingHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ((ReadingHolder) holder).bind();
        }
    }

    /**
     * Each option view carries its JsonModel as a tag, which onOptionClicked reads to check the
     * correct flag.
     */
    private class QuizOptionHolder extends ViewHolder implements OnClickListener {

        private ImageView optionOne;
        private ImageView optionTwo;

        public QuizOptionHolder(View itemView) {
            super(itemView);
            optionOne = (ImageView) itemView.findViewById(R.id.jigsaw_quiz_1);
            optionTwo = (ImageView) itemView.findViewById(R.id.jigsaw_quiz_2);
        }

        @Override
        public void onClick(View v) {
            onOptionClicked((ImageView) v);
        }

        public void bind() {
            optionOne.setTag(quizItems[0]);
            optionTwo.setTag(quizItems[1]);

            optionOne.setOnClickListener(this);
            optionTwo.setOnClickListener(this);

            ListUtils.loadImage(optionOne, quizItems[0].getString("image"));
            ListUtils.loadImage(optionTwo, quizItems[1].getString("image"));
        }
    }

    private class QuizAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public QuizAdapter() {
            this.inflater = getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // quizCount picks one of the three quiz layouts below; any other value throws.
            return quizCount;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                view = inflater.inflate(R.layout.jigsaw_quiz_2_landscape, parent, false);
            } else if (viewType == 1) {
                view = inflater.inflate(R.layout.jigsaw_quiz_portrait_landscape, parent, false);
            } else if (viewType == 2) {
                view = inflater.inflate(R.layout.jigsaw_quiz_2_portait, parent, false);
            } else {
                throw new IllegalArgumentException();
            }

            ViewHolder holder = new QuizOptionHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ((QuizOptionHolder) holder).bind();
        }
    }

    // returns the quiz layout type: 0 both landscape, 1 portrait first, 2 both portrait
    private int prepareQuizOptions(List<JsonModel> options) {
        int type = 0;
        String imageOne = options.get(0).getString("image");
        boolean imageOnePortrait = imageOrientations.get(imageOne);
        String imageTwo = options.get(1).getString("image");
        boolean imageTwoPortrait = imageOrientations.get(imageTwo);
        optionImages = new String[2];
        quizItems = new JsonModel[2];
        if (imageOnePortrait == imageTwoPortrait) {
            // both have the same orientation
            optionImages[0] = imageOne;
            optionImages[1] = imageTwo;
            quizItems[0] = options.get(0);
            quizItems[1] = options.get(1);
            type = imageOnePortrait ? 2 : 0;
        } else {
            // Example: option 0 landscape and option 1 portrait gives quizItems of option 1 then
            // option 0 and type 1, so the portrait picture takes the first slot.
            optionImages[0] = imageOnePortrait ? imageOne : imageTwo;
            optionImages[1] = imageOnePortrait ? imageTwo : imageOne;
            if (imageOnePortrait) {
                quizItems[0] = options.get(0);
                quizItems[1] = options.get(1);
            } else {
                quizItems[0] = options.get(1);
                quizItems[1] = options.get(0);
            }
            type = 1;
        }
        return type;
    }

    /**
     * Centres the coin on the option's on-screen rectangle; a percentage of 3 passes grade and any
     * other passes grade - 1.
     */
    private void playRewardAt(View view, int percentage) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect, new Point());
        showCoinReward(rect.centerX(), rect.centerY(), percentage == 3 ? grade : grade - 1, percentage);
    }

    /**
     * Scores a correct tap, then in every case hides the quiz, rebinds the reading list to show
     * the image showQuiz picked, adds 0.2 to progress, releases message 1 by clearing
     * waitingForAudio and advances the stage.
     */
    private void onOptionClicked(ImageView view) {
        JsonModel item = (JsonModel) view.getTag();
        if (item.getBoolean("correct")) {
            rightCount++;
            correctCount++;
            playRewardAt(view, 3);
        } else {
            SoundEffectPlayer.play("monster_runaway.mp3");
        }

        quizList.setVisibility(View.GONE);
        readingAdapter.notifyDataSetChanged();

        progress += 0.2f;
        waitingForAudio = false;
        stage++;
        advanceStage();

    }

    /**
     * Starts the monster's reading animation; the cast requires the drawable resource to be an
     * AnimationDrawable.
     */
    private void showMonsterReading(String text) {
        readingText.setText(text);
        monsterImage.setVisibility(View.VISIBLE);
        monsterImage.setImageResource(R.drawable.jigsaw_monster_reading);
        final AnimationDrawable drawable = (AnimationDrawable) monsterImage.getDrawable();
        drawable.start();
    }

    @Override
    protected String getPracticeType() {
        return "pp_story_jigsaw";
    }

    @Override
    protected int getDefaultGrade(boolean completed) {
        // Returns 2 whether or not the test was completed.
        return 2;
    }

    /**
     * Image URL -> Portrait/Landscape
     */
    private Map<String, Boolean> imageOrientations = new HashMap<String, Boolean>();

    /**
     * Records each loaded image's orientation under its URI, portrait when taller than wide so a
     * square counts as landscape, and counts the loads. The load that brings loadedImageCount up
     * to imageTotal marks images ready and starts the test if audio is ready too. The first
     * failure dismisses the loading dialog and shows the failure dialog; later failures do
     * nothing.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage.getHeight() > loadedImage.getWidth()) {
                imageOrientations.put(imageUri, true);
            } else {
                imageOrientations.put(imageUri, false);
            }
            loadedImageCount++;
            if (loadedImageCount >= imageTotal) {
                imagesReady = true;
                if (audioReady) {
                    loadingDialog2.dismiss();
                    startTest();
                }
            }

            updateLoadingText();
            loadingUrls.remove(imageUri);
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
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    /**
     * Index into targets; each hit advances it, and showNextTarget resets it to 0 when the list is
     * done.
     */
    private int targetIndex = 0;

    /**
     * Quizzes and targets shown, the denominator in computeGrade.
     */
    private int totalCount = 0;
    /**
     * Correct quiz answers plus target hits that had no miss before them.
     */
    private int correctCount = 0;

    /*********************
     * Service Binding
     ************************/

    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registers playerListener so progress and stop events reach this activity; onDestroy
            // removes it.
            JigsawActivity3.this.audioPlayer = ((AudioPlayer.LocalBinder) service).getService();
            JigsawActivity3.this.audioPlayer.addListener(playerListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            JigsawActivity3.this.audioPlayer = null;
        }
    };

    /**
     * onStopped repeats the steps of resumeAfterAudio, and onProgress drives the per-item pause
     * check; the other callbacks do nothing.
     */
    private PlayerListener playerListener = new PlayerListener() {

        @Override
        public void onStopped(AudioPlayer player) {
            showMonsterReadButton();
            if (!isProgressAhead()) {
                // continue
                handler.sendEmptyMessage(1);
            } else {
                stage = 2;
                advanceStage();
            }
        }

        @Override
        public void onStarted(AudioPlayer player) {

        }

        @Override
        public void onSourceChanged(AudioPlayer player, String sourceTitle, String sourceUrl) {

        }

        @Override
        public void onSongChanged(AudioPlayer player, Post post, boolean statusChanged) {

        }

        @Override
        public void onSeekComplete(AudioPlayer player, float progress) {

        }

        @Override
        public void onReset(AudioPlayer player) {

        }

        @Override
        public void onProgress(float progress) {
            onAudioProgress(progress);
        }

        @Override
        public void onPaused(AudioPlayer service) {

        }

        @Override
        public void onResumed(AudioPlayer player) {

        }
    };
}
