/*
 * Runs a listening quiz over one paragraph recording. Once the paragraph and its answer list load,
 * the audio plays through a bound AudioPlayer service and pauses at each question's timestamp so
 * the user can pick an option. Progress callbacks from the player go to updateProgress, which
 * pauses at stopTimestampMs and opens the option popup. A pick then goes through startAt, which
 * moves stopTimestampMs forward to the next question and resumes playback. pendingCount indexes
 * the current question in answers and progressViews alike, and its options fill the list. After
 * the last question the rest of the audio plays, and the player's stop callback leads to
 * submitGrade, whose result computeGrade builds from totalScore.
 */
package com.privoza.client.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.Post;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.ResourceCache;
import com.privoza.client.waveform.WaveformView;

import java.util.ArrayList;
import java.util.List;

public class ParagraphListenActivity3 extends ParagraphTestActivity {

    /**
     * True after a wrong pick; it makes the adapter rebind with the correct option highlighted and
     * cued. startAt resets it to false for each new question.
     */
    private boolean retryMode;
    private ImageView monsterView;
    private RecyclerView optionList;
    private int totalScore;
    private AudioPlayer audioPlayer;
    private OptionAdapter optionAdapter;
    /**
     * Playback position in ms at which updateProgress pauses. -1 means no stop point yet, so the
     * check is skipped until startAt sets one, and Integer.MAX_VALUE means play to the end.
     */
    private int stopTimestampMs = -1;
    private View optionPopupView;
    private View coinView;
    private WaveformView view;
    /**
     * Position in ms at which the revealed sentence is hidden again; -1 turns the check off. It
     * starts at 0, so the first progress callback hides the sentence and sets it to -1.
     */
    private int endTimestampMs;
    private JsonModel currentAnswer;
    /**
     * Start of the segment replayed when the monster is tapped: the stop point that came before
     * the current one.
     */
    private int previousStopTimestampMs;
    private List<ImageView> progressViews = new ArrayList<>();
    /**
     * Blocks further option taps after one pick until startAt's delayed task reloads the options,
     * so a double tap can't score twice.
     */
    private boolean answerPending;
    /**
     * Set by an option's play button so that the pause reached at that option's end does not
     * reopen the option popup.
     */
    private boolean replayRequested;

    /**
     * Keeps the service once it is bound and registers the player listener. audioPlayer stays null
     * until then, and the waveform view only gets the player here.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioPlayer.LocalBinder binder = (AudioPlayer.LocalBinder) service;
            audioPlayer = binder.getService();
            audioPlayer.addListener(playerListener);
            view.setAudioPlayer(audioPlayer);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioPlayer = null;
        }

    };

    /**
     * Player events mostly keep the waveform view in step. onStopped ends the current question,
     * and onProgress drives the stop points.
     */
    private AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener() {

        @Override
        public void onStarted(AudioPlayer player) {
            view.invalidate();
        }

        @Override
        public void onSourceChanged(AudioPlayer player, String oldSource, String newSource) {
            view.notifySourceChanged();
            view.invalidate();
        }

        @Override
        public void onStopped(AudioPlayer player) {
            stopSpeakingAnimation();
            // Playback reaching its end counts as moving past the current question; for the last
            // question this sends startAt into its submit branch.
            startAt(pendingCount + 1);
            view.notifyStopped();
        }

        @Override
        public void onPaused(AudioPlayer player) {
            view.notifyPaused();
        }

        @Override
        public void onResumed(AudioPlayer player) {
            view.notifyResumed();
            view.invalidate();
        }

        @Override
        public void onSongChanged(AudioPlayer player, Post song, boolean forward) {
        }

        @Override
        public void onProgress(float percent) {
            updateProgress(percent);
        }

        @Override
        public void onReset(AudioPlayer player) {
        }

        @Override
        public void onSeekComplete(AudioPlayer player, float percent) {
        }

    };

    WaveformView.WaveformListener waveformListener = new WaveformView.WaveformListener() {

        @Override
        public void onTouchDown(float x) {
        }

        @Override
        public void onTouchUp() {
        }

        @Override
        public void onFrame() {
        }

        @Override
        public void onZoomIn() {
        }

        @Override
        public void onTouchMove(float x) {
        }

        @Override
        public void onFling(float vx) {
        }

        @Override
        public void onZoomOut() {
        }

    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_paragraph_listen2;
    }

    @Override
    protected String getPracticeType() {
        return "pp_alisten3";
    }

    /**
     * Turns the points back into a count of correct picks, since each correct pick adds grade to
     * totalScore, then grades against the number of questions. With 10 questions and 16 points at
     * 2 per pick, score is 8: not above 9 but above 5, so the grade is 2. The counts and the coin
     * total are also stored in testResult.
     */
    @Override
    protected int computeGrade() {
        int score = totalScore / this.grade;
        int count = ListUtils.size(answers);
        int grade;

        if (score > count * 0.9f) {
            grade = 3;
        } else if (score > count * 0.5f) {
            grade = 2;
        } else {
            grade = 1;
        }

        testResult = new JsonModel();
        testResult.putInt("totalCount", count);
        testResult.putInt("correctCount", score);
        testResult.putInt("coin", gotCoinCount);
        testResult.putInt("grade", grade);

        return grade;
    }

    @Override
    protected void showCoinReward(int x, int y, int count, int grade) {
        // Negative amounts are clamped to zero before animateCoinToCounter adds them to
        // gotCoinCount.
        addCoinAmount = count;
        if (addCoinAmount < 0)
            addCoinAmount = 0;

        coinView.setX(x);
        coinView.setY(y);
        coinView.setScaleX(1);
        coinView.setScaleY(1);
        coinView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.light_coin_monster);
        coinView.startAnimation(animation);

        // The coin flies to its progress dot after the 2 s entry animation.
        coinView.postDelayed(new Runnable() {

            @Override
            public void run() {
                animateCoinToCounter();
            }

        }, 2000);

        if (grade == 3)
            SoundEffectPlayer.play(getSuperAudioPath());
        else
            SoundEffectPlayer.play("good.mp3");
    }

    /**
     * Fills the list with the current question's options. startAt calls this after a 1 s delay, at
     * the same point where taps are accepted again.
     */
    private void onFinished() {
        @SuppressWarnings("unchecked")
        List<JsonModel> options = answers.get(pendingCount).getModelList("options");
        optionAdapter.setOptions(options);
    }

    /**
     * Returns the monster to its resting place, fades out the help bubble, disables monster taps
     * and slides the popup down by its own height out of view. openTestScore reverses each of
     * these steps.
     */
    private void updateCoinCount() {
        monsterView.animate().translationY(0).translationX(0).scaleY(1).scaleX(1);
        findViewById(R.id.bubble_need_help).animate().translationX(0).translationY(0).alpha(0);
        monsterView.setEnabled(false);
        optionPopupView.animate().translationY(optionPopupView.getMeasuredHeight());
    }

    /**
     * Moves and shrinks the monster toward the top left and shows the help bubble. It also enables
     * tapping the monster for a replay and slides the option popup in.
     */
    private void openTestScore() {
        monsterView.animate().translationY(-ListUtils.dpToPx(380)).translationX(-monsterView.getX() - ListUtils.dpToPx(40)).scaleX(0.70f).scaleY(0.70f);
        findViewById(R.id.bubble_need_help).animate().translationY(-ListUtils.dpToPx(360)).translationX(-monsterView.getX() - ListUtils.dpToPx(40)).alpha(1);
        monsterView.setEnabled(true);
        optionPopupView.setVisibility(View.VISIBLE);
        optionPopupView.animate().translationY(0);
        SoundEffectPlayer.play("stop_to_choose.mp3");
    }

    /**
     * Converts the current question's timestamp from seconds to ms, for example 12.5 to 12500. A
     * timestamp of 0 yields Integer.MAX_VALUE, so playback does not stop for that question.
     */
    private int getTimestampMs() {
        float timestamp = answers.get(pendingCount).getFloat("timestamp");
        if (timestamp != 0)
            return (int) (timestamp * 1000);
        else
            return Integer.MAX_VALUE;
    }

    @Override
    protected void startAt(int position) {
        if (position >= ListUtils.size(answers)) {
            // All questions done: play the rest of the paragraph before submitting
            if (audioPlayer.isPaused()) {
                stopTimestampMs = Integer.MAX_VALUE;
                audioPlayer.resumePlayback();
                updateCoinCount();
                startSpeakingAnimation();
            } else {
                submitGrade();
            }
        } else {
            pendingCount = position;
            retryMode = false;

            // The delay keeps the previous pick's feedback visible before the new options replace
            // it and taps are accepted again.
            optionPopupView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    answerPending = false;
                    onFinished();
                }

            }, 1000);

            int newStopTimestampMs = getTimestampMs();

            // Stop points only move forward. For example, after a stop at 12500, a next question
            // at 30000 makes previousStopTimestampMs 12500 and stopTimestampMs 30000, and paused
            // playback resumes. A timestamp not beyond the current stop leaves both values and the
            // player as they are.
            if (newStopTimestampMs > stopTimestampMs) {
                previousStopTimestampMs = stopTimestampMs;
                stopTimestampMs = newStopTimestampMs;

                if (audioPlayer.isPaused()) {
                    audioPlayer.resumePlayback();
                    startSpeakingAnimation();
                }
            }

            // Closes the popup whatever the next question is; updateProgress reopens it at the new
            // stop.
            updateCoinCount();
        }
    }

    /**
     * Adds one dot per answer between two empty spacers, all with equal weight. progressViews
     * index i therefore matches answers index i and pendingCount.
     */
    private void buildProgressDots() {
        LinearLayout container = (LinearLayout) findViewById(R.id.progress_container);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        int margin = DisplayUtils.dpToPx(this, 2);
        layoutParams.setMargins(margin, margin * 2, margin, margin * 2);

        container.addView(new ImageView(this), layoutParams);

        for (int i = 0; i < answers.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.listen3_monster_undo);
            container.addView(imageView, layoutParams);
            progressViews.add(imageView);
        }

        container.addView(new ImageView(this), layoutParams);
    }

    private void showNextSentence() {
        TextView sentence = (TextView) findViewById(R.id.next_sentence);
        sentence.setVisibility(View.VISIBLE);
        // Shows the text of the option just answered. endTimestampMs, converted to ms, tells
        // updateProgress when to hide it again.
        sentence.setText(currentAnswer.getString("answer"));
        findViewById(R.id.listen_hint).setVisibility(View.GONE);
        endTimestampMs = (int) (currentAnswer.getFloat("endTimestamp") * 1000);
    }

    private void hideNextSentence() {
        TextView sentence = (TextView) findViewById(R.id.next_sentence);
        sentence.setVisibility(View.GONE);
        findViewById(R.id.listen_hint).setVisibility(View.VISIBLE);
    }

    /**
     * Pauses when playing. Otherwise it builds a one-item playlist from the paragraph audio URL
     * and starts it at index 0.
     */
    private void togglePlayback() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pausePlayback();
            stopSpeakingAnimation();
        } else {
            ArrayList<Post> list = new ArrayList<Post>();
            Post post = new Post();
            post.putString("audioUrl", paragraph2.getAudio());
            post.putString("name", "test");
            list.add(post);
            audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, list, "", 0);
            startSpeakingAnimation();
        }
    }

    /**
     * The speaking drawable is an AnimationDrawable and must be started after it is set.
     */
    private void startSpeakingAnimation() {
        monsterView.setImageResource(R.drawable.listen_monster_speaking);
        ((AnimationDrawable) monsterView.getDrawable()).start();
    }

    private void stopSpeakingAnimation() {
        if (null != monsterView)
            monsterView.setImageResource(R.drawable.listen_monster_speak_1);
    }

    /**
     * Runs once data and downloads are ready. loadAudio's callback starts playback and the first
     * question, and sound effects are preloaded by asking for their ids.
     */
    @Override
    protected void startTest() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        monsterView = (ImageView) findViewById(R.id.monster_speaking);
        // Tapping the monster closes the popup and, if playback is paused at a stop, replays from
        // the previous stop point. updateProgress then pauses again at the current stop and
        // reopens the popup.
        monsterView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateCoinCount();

                if (audioPlayer.isPaused()) {
                    audioPlayer.seekTo(previousStopTimestampMs);
                    audioPlayer.resumePlayback();
                }

                startSpeakingAnimation();
            }

        });
        optionPopupView = findViewById(R.id.option_popup_view);
        // Starts the popup pushed down by its own height, so it stays hidden until openTestScore.
        optionPopupView.setTranslationY(optionPopupView.getMeasuredHeight());
        optionList = (RecyclerView) findViewById(R.id.recycler_view);
        optionList.setLayoutManager(new LinearLayoutManager(this));
        optionAdapter = new OptionAdapter();
        optionList.setAdapter(optionAdapter);
        ListUtils.loadImage((ImageView) findViewById(R.id.paragraph_cover), paragraph2.getCoverImageUrl());
        ((TextView) findViewById(R.id.paragraph_title)).setText(paragraph2.getTitle());

        WindowManager manager = getWindowManager();
        Point point = new Point();
        Display display = manager.getDefaultDisplay();
        display.getSize(point);

        // The waveform loads the locally cached copy of the audio, while togglePlayback hands the
        // original URL to the player.
        String audioPath = ResourceCache.getInstance(this).resolveLocalPath(paragraph2.getAudio());
        loadAudio(audioPath);

        SoundEffectPlayer.getSoundId("super.mp3");
        SoundEffectPlayer.getSoundId("action_feedback_failure.mp3");
        SoundEffectPlayer.getSoundId("stop_to_choose.mp3");

        buildProgressDots();

    }

    /**
     * Fetches the test for this practice type. On success it stores the paragraph and its answers,
     * then checkAllLoaded starts the downloads.
     */
    @Override
    protected void loadData() {
        testUrl = getIntent().getStringExtra("test_url");
        showLoading();

        new RequestBuilder(testUrl).putParam("paragraphPtype", getPracticeType()).get(new RequestBuilder.ResponseListener() {

            @Override
            public void onResponse(RequestBuilder builder, ApiException ex, JsonModel result) {
                hideLoading();

                if (ex != null) {
                    ErrorHandler.handleApiException(activity, ex);
                } else {
                    paragraph2 = result.getModel(Paragraph.class, "paragraph");
                    answers = result.getModelList("answers");
                    checkAllLoaded();
                }
            }

        });
    }

    /**
     * Resets the image counters, queues the audio download and the cover preload, and starts the
     * test here only when the audio counts match and images are ready.
     */
    @Override
    protected void checkAllLoaded() {
        showLoadingDialog();
        imageTotal = 0;
        loadedImageCount = 0;
        String audioUrl = paragraph2.getAudio();

        if (audioUrl != null) {
            downloadAudio(audioUrl);
        }

        preloadImage(paragraph2.getCoverImageUrl());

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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = (WaveformView) findViewById(R.id.audio_visualizer);
        view.setWaveColor(0xFF57FCFF);
        view.setListener(waveformListener);

        // BIND_AUTO_CREATE starts the AudioPlayer service if needed; serviceConnection fills in
        // audioPlayer once it connects.
        Intent service = new Intent(this, AudioPlayer.class);
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);

        coinView = findViewById(R.id.got_monster);
    }

    /**
     * Uses the current question's dot as the target. The coin moves so its corner lines up with
     * the dot and scales to the dot's width over 300 ms; once that move ends, addCoinAmount is
     * added to the total.
     */
    private void animateCoinToCounter() {
        Rect rect = new Rect();
        Point point = new Point();
        View view = progressViews.get(pendingCount);
        view.getGlobalVisibleRect(rect, point);
        coinView.animate().translationX(rect.left - coinView.getMeasuredWidth() + view.getMeasuredWidth())
                .translationY(rect.top - coinView.getMeasuredHeight() + view.getMeasuredWidth())
                .scaleX((float) view.getMeasuredWidth() / (float) coinView.getMeasuredWidth())
                .scaleY((float) view.getMeasuredWidth() / (float) coinView.getMeasuredWidth())
                .setDuration(300);
        
        coinView.postDelayed(new Runnable() {

            @Override
            public void run() {
                gotCoinCount += addCoinAmount;
                totalCoinView.setText("" + gotCoinCount);
                coinView.setVisibility(View.GONE);
            }
            
        }, 300);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed and the service unbound only if it ever connected; then the
        // waveform is released.
        if (audioPlayer != null) {
            audioPlayer.removeListener(playerListener);
            unbindService(serviceConnection);
        }

        if (view != null) {
            view.setListener(null);
            view.release();
            view = null;
        }
        super.onDestroy();
    }

    // Pauses at the current question's timestamp and hides the shown sentence once it has been played
    private int updateProgress(float percent) {
        int current = 0;

        if (audioPlayer != null) {
            current = audioPlayer.getCurrentPosition();

            // -1 means no stop target has been set yet.
            if (stopTimestampMs != -1 && current >= stopTimestampMs) {
                audioPlayer.pausePlayback();

                // A replay from an option's play button only pauses, because the popup is already
                // open.
                if (replayRequested) {
                    replayRequested = false;
                } else {
                    stopSpeakingAnimation();
                    openTestScore();
                }
            }

            if (endTimestampMs != -1 && current >= endTimestampMs) {
                hideNextSentence();
                endTimestampMs = -1;
            }

            if (progressBar != null) {
                progressBar.setProgress((int) percent);
            }
        }

        return current;
    }

    /**
     * After the waveform loads, the visible range is set to the whole wave. Playback then starts
     * and question 0 is opened, and its stop point ends the first stretch.
     */
    private void loadAudio(String uri) {
        showLoading();

        view.load(uri, new Runnable() {

            @Override
            public void run() {
                hideLoading();

                double viewDuration = view.toSeconds(view.getWaveWidth());
                view.setRange(0, view.toPixels(viewDuration), 0);
                togglePlayback();
                startAt(0);
            }

        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        // mediaPlayer is inherited and separate from the bound audioPlayer.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            stopSpeakingAnimation();
        }
    }

    @Override
    protected int getDefaultGrade(boolean isCorrect) {
        return 2;
    }

    /**
     * Lists the current question's options. Binding wires each row's pick and replay buttons, and
     * in retry mode it highlights and cues the correct option.
     */
    private class OptionAdapter extends RecyclerView.Adapter {

        List<JsonModel> options;

        public OptionAdapter() {
            setHasStableIds(true);
            options = new ArrayList<>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createOptionView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindOption((OptionViewHolder) holder, position);
        }

        public void bindOption(OptionViewHolder holder, int position) {
            final JsonModel option = options.get(position);
            holder.optionText.setText(option.getString("answer"));

            if (retryMode) {
                // After a wrong answer, reveal the correct option and jump to it
                if (option.getBoolean("correct")) {
                    holder.optionText.setBackgroundResource(R.drawable.bg_listen3_option_correct);
                    holder.optionText.setTextColor(0xFFFFFFFF);
                    float timestamp = option.getFloat("timestamp");
                    // Seeking to the correct option's timestamp and making it the stop point keeps
                    // playback parked there until the next question's startAt moves on.
                    stopTimestampMs = (int) (timestamp * 1000);
                    audioPlayer.seekTo(stopTimestampMs);
                    currentAnswer = option;
                    showNextSentence();
                }
            } else {
                holder.optionText.setBackgroundResource(R.drawable.bg_listen3_option);
                holder.optionText.setTextColor(getResources().getColor(R.color.text_color_primary));
            }

            holder.optionText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only the first pick per question counts; startAt's delayed task clears the
                    // flag.
                    if (answerPending)
                        return;

                    answerPending = true;

                    // With grade 2, for example, a correct pick adds 2 to totalScore and to
                    // gotCoinCount and refreshes the counter. After 500 ms playback seeks to the
                    // option's timestamp and the next question starts.
                    if (option.getBoolean("correct")) {
                        rightCount++;
                        addCoinAmount = grade;
                        totalScore += grade;
                        gotCoinCount += grade;
                        totalCoinView.setText("" + gotCoinCount);
                        SoundEffectPlayer.play("super.mp3");
                        holder.optionText.setBackgroundResource(R.drawable.bg_listen3_option_correct);
                        holder.optionText.setTextColor(0xFFFFFFFF);

                        optionPopupView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                float timestamp = option.getFloat("timestamp");
                                stopTimestampMs = (int) (timestamp * 1000);
                                audioPlayer.seekTo(stopTimestampMs);
                                startAt(pendingCount + 1);
                            }

                        }, 500);

                        currentAnswer = option;
                        showNextSentence();

                        ImageView progressView = progressViews.get(pendingCount);
                        progressView.setImageResource(R.drawable.listen3_monster_correct);
                    } else {
                        SoundEffectPlayer.play("action_feedback_failure.mp3");
                        holder.optionText.setBackgroundResource(R.drawable.bg_listen3_option_wrong);
                        holder.optionText.setTextColor(0xFFFFFFFF);

                        ImageView progressView = progressViews.get(pendingCount);
                        progressView.setImageResource(R.drawable.listen3_monster_wrong);

                        // The wrong pick stays on screen for 500 ms before retry mode rebinds
                        // every row to reveal the correct one. The next question follows at 2000
                        // ms.
                        optionPopupView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                SoundEffectPlayer.play("stop_to_choose.mp3");
                                retryMode = true;
                                optionAdapter.notifyDataSetChanged();
                            }

                        }, 500);

                        optionPopupView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                startAt(pendingCount + 1);
                            }

                        }, 2000);
                    }
                }

            });

            // Replays only this option's span, from its timestamp to its endTimestamp, where
            // updateProgress pauses without reopening the popup.
            holder.playButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    replayRequested = true;
                    float timestamp = option.getFloat("timestamp");
                    audioPlayer.seekTo((int) (timestamp * 1000));
                    audioPlayer.resumePlayback();
                    float endTimestamp = option.getFloat("endTimestamp");
                    stopTimestampMs = (int) (endTimestamp * 1000);
                }

            });
        }

        public void setOptions(List<JsonModel> options) {
            this.options = options;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        /**
         * Ids equal positions, matching the stable ids set in the constructor.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        public OptionViewHolder createOptionView(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.paragraph_listen_item, parent, false);
            return new OptionViewHolder(view);
        }

    }

    /**
     * Holds a row's option text (android.R.id.text1) and its replay button from
     * paragraph_listen_item.
     */
    static class OptionViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder {

        TextView optionText;
        View playButton;

        public OptionViewHolder(View itemView) {
            super(itemView);
            optionText = (TextView) itemView.findViewById(android.R.id.text1);
            playButton = itemView.findViewById(R.id.btn_play_option);
        }

    }

}
