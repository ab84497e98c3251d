/*
 * Runs a listening fill-in-the-blank exercise. One request loads a paragraph and its sentences.
 * The paragraph audio plays through a bound AudioPlayer service and pauses at each sentence's end
 * timestamp, and the learner then taps an option for each blank in that sentence. loadData fills
 * sentences, answers and bodyStructure, then checkAllLoaded calls startTest, which starts the
 * audio and calls startAt(0). Progress callbacks reach handleProgress, which pauses playback and
 * raises the option popup. getCoinDrawable builds the options for one blank at a time, and correct
 * taps move through the blanks and then to startAt of the next sentence. Past the last sentence,
 * startAt calls submitGrade, and computeGrade maps first-try answers to a grade of 1 to 3.
 */
package com.privoza.client.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.privoza.client.widget.RoundedBackgroundSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParagraphListenActivity extends ParagraphTestActivity {
    private TextView sentenceText;
    private LinearLayout optionContainer;
    /**
     * Set from the old sentenceEndMs when a new sentence begins, so it holds the start of the
     * current sentence; tapping the monster seeks here to replay it.
     */
    private int previousEndMs;
    /**
     * Position in ms at which handleProgress pauses playback; starts at 0 and only ever moves
     * forward in startAt.
     */
    private int sentenceEndMs;
    /**
     * Wrong taps on the current blank, reset whenever options are built: 0 earns the full grade in
     * coins, 1 earns grade - 1, and 2 or more earn nothing.
     */
    private int wrongAttempts;
    /**
     * Width budget in px for one row of options, set in startTest.
     */
    private int optionRowWidth;
    /**
     * Gains 3 only for a blank answered right on the first tap, so computeGrade divides it by 3 to
     * count such blanks.
     */
    private int scorePoints;
    private JsonModel currentSentence;
    /**
     * Number n of the {{n}} placeholder being answered, also the index into currentAnswers.
     */
    private int answerIndex;
    private int sentenceIndex;
    protected List<JsonModel> currentAnswers;
    private ImageView monsterView;
    private View popupView;
    private List<JsonModel> sentences;
    private List<String> blanks = new ArrayList<>();
    private AudioPlayer audioPlayer;

    @Override
    protected String getPracticeType() {
        return "pp_alisten2";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_paragraph_listen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding is asynchronous: audioPlayer stays null until onServiceConnected runs.
        bindService(new Intent(this, AudioPlayer.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Listener removal and unbinding run only while the service is connected; after a
        // disconnect audioPlayer is null and both are skipped.
        if (audioPlayer != null) {
            audioPlayer.removeListener(playerListener);
            unbindService(connection);
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // mediaPlayer is the inherited field, separate from the AudioPlayer service, and is
        // released only if it is playing.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            showIdleMonster();
        }
    }

    @Override
    protected void checkAllLoaded() {
        // All data arrives in the single loadData response, so the test starts as soon as that
        // response has been parsed.
        startTest();
    }

    protected ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioPlayer = ((AudioPlayer.LocalBinder) service).getService();
            audioPlayer.addListener(playerListener);
            // A null paragraph2 means loadData has not finished; startTest then starts the audio
            // through togglePlayback once the data arrives.
            if (paragraph2 != null) {
                ArrayList<Post> playlist = new ArrayList<>();
                Post p = new Post();
                p.putString("audioUrl", paragraph2.getAudio());
                p.putString("name", "test");
                playlist.add(p);
                // A one-item playlist of the paragraph audio, played from position 0.
                audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, playlist, "", 0);
                showSpeakingMonster();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioPlayer = null;
        }
    };

    private AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener() {
        @Override
        public void onPaused(AudioPlayer player) {}

        @Override
        public void onStopped(AudioPlayer player) {
            // Reaching the end of the audio pops the options up as at a normal sentence pause. The
            // grade is submitted by startAt once the last sentence has been answered.
            showIdleMonster();
            updateCoinCount();
        }

        @Override
        public void onReset(AudioPlayer player) {}

        @Override
        public void onSongChanged(AudioPlayer player, Post currentPost, boolean isPlaying) {}

        @Override
        public void onSourceChanged(AudioPlayer player, String callback, String response) {}

        @Override
        public void onProgress(float progress) {
            // Every progress tick checks whether the current sentence's end has been reached.
            handleProgress(progress);
        }
        @Override
        public void onStarted(AudioPlayer player) {}
        @Override
        public void onSeekComplete(AudioPlayer player, float progress) {}

        @Override
        public void onResumed(AudioPlayer player) {

        }
    };

    @Override
    protected void startTest() {
        super.startTest();
        monsterView = (ImageView) findViewById(R.id.monster_speaking);
        monsterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap hides the popup and, if playback is paused, seeks back to the current
                // sentence's start to replay it.
                onFinished();
                if (audioPlayer.isPaused()) {
                    audioPlayer.seekTo(previousEndMs);
                    audioPlayer.resumePlayback();
                }
                showSpeakingMonster();
            }
        });
        optionContainer = (LinearLayout) findViewById(R.id.option_container);
        popupView = findViewById(R.id.option_popup_view);
        // Moving the popup down by its own height places it below its resting position.
        popupView.setTranslationY(popupView.getMeasuredHeight());
        ImageView coverView = (ImageView) findViewById(R.id.paragraph_cover);
        ListUtils.loadImage(coverView, paragraph2.getCoverImageUrl());
        TextView titleText = (TextView) findViewById(R.id.paragraph_title);
        titleText.setText(paragraph2.getTitle());
        sentenceText = (TextView) findViewById(R.id.current_sentence);
        WindowManager wm = getWindowManager();
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // For example, a 1080 px wide display at density 3 gives 1080 - 180 = 900 px per row.
        optionRowWidth = point.x - DisplayUtils.dpToPx(this, 60);
        // Starts the audio here only if the service has already connected; otherwise
        // onServiceConnected starts it.
        togglePlayback();
        startAt(0);
        SoundEffectPlayer.getSoundId("super.mp3");
        SoundEffectPlayer.getSoundId("action_feedback_failure.mp3");
        SoundEffectPlayer.getSoundId("stop_to_choose.mp3");
    }

    @Override
    protected void loadData() {
        // The test URL comes from the intent extra "test_url", and the practice type is sent as
        // paragraphPtype.
        testUrl = getIntent().getStringExtra("test_url");
        showLoading();
        RequestBuilder request = new RequestBuilder(testUrl)
                .putParam("paragraphPtype", getPracticeType());
        request.get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException error, JsonModel model) {
                hideLoading();
                if (error != null) {
                    ErrorHandler.handleApiException(activity, error);
                } else {
                    paragraph2 = model.getModel(Paragraph.class, "paragraph");
                    sentences = model.getModelList("sentences");
                    answers = new ArrayList<>();
                    // bodyStructure joins every sentence structure in order, and answers collects
                    // every sentence's answer list; its size is the total that computeGrade uses.
                    StringBuilder bodyText = new StringBuilder();
                    for (JsonModel sentence: sentences) {
                        bodyText.append(sentence.getString("structure"));
                        // Sentences with no answers add text but no answers.
                        if (!ListUtils.isEmpty(sentence.getModelList("answers"))) {
                            answers.addAll(sentence.getModelList("answers"));
                        }
                    }
                    bodyStructure = bodyText.toString();
                    checkAllLoaded();
                }
            }
        });
    }

    /**
     * Returns the monster to rest, blocks taps on it and slides the popup away while a sentence
     * plays.
     */
    private void onFinished() {
        monsterView.animate().translationY(0);
        monsterView.setEnabled(false);
        popupView.animate().translationY(popupView.getMeasuredHeight());
    }

    /**
     * Lifts the monster 150 dp, makes it tappable for replay, slides the popup in and plays the
     * cue; runs when playback pauses at a sentence end or the audio stops.
     */
    private void updateCoinCount() {
        monsterView.animate().translationY(-ListUtils.dpToPx(150));
        monsterView.setEnabled(true);
        popupView.animate().translationY(0);
        SoundEffectPlayer.play("stop_to_choose.mp3");
    }

    /**
     * Turns the endTimestamp seconds string into ms, e.g. "3.25" gives 3250; without one it gives
     * Integer.MAX_VALUE, so playback is never paused for that sentence. A non-numeric string
     * throws NumberFormatException.
     */
    private int openTestScore() {
        return (sentences.get(sentenceIndex).getString("endTimestamp") != null) ? (int) (Float.valueOf(sentences.get(sentenceIndex).getString("endTimestamp")) * 1000) : Integer.MAX_VALUE;
    }

    /**
     * Pauses playback if it is running, otherwise starts the paragraph audio from the beginning;
     * does nothing before the service connects.
     */
    private void togglePlayback() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pausePlayback();
            showIdleMonster();
        } else if (audioPlayer != null) {
            ArrayList<Post> playlist = new ArrayList<>();
            Post p = new Post();
            p.putString("audioUrl", paragraph2.getAudio());
            p.putString("name", "test");
            playlist.add(p);
            audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, playlist, "", 0);
            showSpeakingMonster();
        }
    }

    private void showSpeakingMonster() {
        monsterView.setImageResource(R.drawable.listen_monster_speaking);
        // The cast holds only because listen_monster_speaking is an animation drawable.
        AnimationDrawable animationDrawable = (AnimationDrawable) monsterView.getDrawable();
        animationDrawable.start();
        // Options stay hidden while audio plays.
        optionContainer.setVisibility(View.INVISIBLE);
    }

    private void showIdleMonster() {
        // The views are assigned in startTest; the null check covers onStop or onStopped arriving
        // before that.
        if (monsterView != null) {
            monsterView.setImageResource(R.drawable.listen_monster_speak_1);
            optionContainer.setVisibility(View.VISIBLE);
        }
    }

    private int handleProgress(float progress) {
        int position = 0;
        if (audioPlayer != null) {
            position = audioPlayer.getCurrentPosition();
            // With sentenceEndMs 3250 and position 3260, playback pauses and the options show. The
            // returned position is not used by this class.
            if (position >= sentenceEndMs) {
                audioPlayer.pausePlayback();
                showIdleMonster();
                updateCoinCount();
            }
        }
        return position;
    }

    @Override
    protected int getDefaultGrade(boolean isPerfectScore) {
        return 2;
    }

    @Override
    protected void startAt(int sentenceId) {
        // An index past the last sentence, which includes an empty sentence list, ends the test.
        if (sentenceId >= ListUtils.size(sentences)) {
            submitGrade();
        } else {
            sentenceIndex = sentenceId;
            currentSentence = sentences.get(sentenceIndex);
            // The sentence text and its first blank's options appear 1 s later; currentSentence is
            // read when the Runnable runs.
            sentenceText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sentenceText.setText(extractBlanks(currentSentence.getString("structure")));
                    currentAnswers = currentSentence.getModelList("answers");
                    getCoinDrawable(0);
                }
            }, 1000);
            // Only a later end time moves the window. For example, going from 3250 to 7000 makes
            // 3250 the replay start, and paused audio resumes through the new sentence.
            int temp = openTestScore();
            if (temp > sentenceEndMs) {
                previousEndMs = sentenceEndMs;
                sentenceEndMs = temp;
                if (audioPlayer != null && audioPlayer.isPaused()) {
                    audioPlayer.resumePlayback();
                    showSpeakingMonster();
                }
            }
            // Hides the options while the new sentence plays.
            onFinished();
        }
    }

    private void getCoinDrawable(int answerIndex) {
        this.answerIndex = answerIndex;
        // Placeholders are looked up as {{0}}, {{1}} and so on; the first missing number ends the
        // sentence, and the next one starts 500 ms later.
        if (!currentSentence.getString("structure").contains(String.format("{{%d}}", this.answerIndex))) {
            sentenceText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAt(sentenceIndex + 1);
                }
            }, 500);
        } else {
            optionContainer.removeAllViews();
            int rowWidth = optionRowWidth;
            LayoutInflater inflater = getLayoutInflater();
            // Options wrap into rows. Each option is measured unconstrained and joins the current
            // row only if it is narrower than the width left. With a 900 px budget, widths 400,
            // 400 and 200 leave 500 and then 100, so the 200 px option starts a new row with 700
            // px left.
            LinearLayout optionRow = (LinearLayout) inflater.inflate(R.layout.cloze_option_container, optionContainer, false);
            optionContainer.addView(optionRow);
            wrongAttempts = 0;
            final List<JsonModel> options = currentAnswers.get(this.answerIndex).getModelList("parts");
            for (int i = 0; i < ListUtils.size(options); i++) {
                final View optionView = inflater.inflate(R.layout.listen_cloze_option, optionContainer, false);
                ((TextView) optionView.findViewById(R.id.char_option)).setText(options.get(i).getString("answer"));
                optionView.measure(0, 0);
                int optionWidth = optionView.getMeasuredWidth();
                if (optionWidth < rowWidth) {
                    optionRow.addView(optionView);
                    rowWidth -= optionWidth;
                } else {
                    optionRow = (LinearLayout) inflater.inflate(R.layout.cloze_option_container, optionContainer, false);
                    optionContainer.addView(optionRow);
                    optionRow.addView(optionView);
                    rowWidth = optionRowWidth - optionWidth;
                }
                // The tag holds the option's answer model; clearing it after a correct tap makes
                // later taps on that view do nothing.
                optionView.setTag(options.get(i));
                optionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JsonModel answer = (JsonModel) optionView.getTag();
                        if (answer != null) {
                            if (answer.getBoolean("correct")) {
                                // The colour and coin amount depend on wrongAttempts: first try
                                // green with grade coins and 3 score points, second try orange
                                // with grade - 1 coins, later tries orange with 0 coins.
                                int color = 0xFF32D691; // Green
                                if (wrongAttempts == 0) {
                                    correctWords.append(answer.getId());
                                    addCoinAmount = grade;
                                    scorePoints += 3;
                                    SoundEffectPlayer.play("super.mp3");
                                } else if (wrongAttempts == 1) {
                                    color = 0xFFFFA729;
                                    addCoinAmount = grade - 1;
                                    SoundEffectPlayer.play("good.mp3");
                                } else {
                                    color = 0xFFFFA729; // Orange
                                    addCoinAmount = 0;
                                }
                                gotCoinCount += addCoinAmount;
                                totalCoinView.setText("" + gotCoinCount);
                                CharSequence newText = sentenceText.getText();
                                SpannableStringBuilder ssb = new SpannableStringBuilder();
                                ssb.append(newText);
                                // Replaces the first remaining six-character " ____ " with the
                                // coloured answer, so blanks fill left to right in answerIndex
                                // order.
                                int indexOfBlank = newText.toString().indexOf(" ____ ");
                                ssb.replace(indexOfBlank, indexOfBlank + 6,
                                        createColorSpan(" " + answer.getString("answer") + " ", color));
                                sentenceText.setText(ssb);
                                // Moves on to the next placeholder number, which rebuilds the
                                // options or finishes the sentence.
                                getCoinDrawable(ParagraphListenActivity.this.answerIndex + 1);
                                optionView.setTag(null);
                            } else {
                                // A wrong option is marked with the wrong background and white
                                // text but stays tappable.
                                wrongAttempts += 1;
                                optionView.findViewById(R.id.char_option).setBackgroundResource(R.drawable.bg_wrong_option);
                                ((TextView) optionView.findViewById(R.id.char_option)).setTextColor(Color.WHITE);
                                SoundEffectPlayer.play("action_feedback_failure.mp3");
                            }
                        }
                    }
                });
            }
        }
    }

    private String extractBlanks(String htmlText) {
        // Stores the non-empty text inside each {{...}} in blanks and returns the text with every
        // placeholder replaced by " ____ ", e.g. "I {{0}} home" becomes "I  ____  home".
        Pattern p = Pattern.compile("\\{\\{(.*?)\\}\\}");
        Matcher m = p.matcher(htmlText);
        blanks.clear();
        while(m.find()) {
            String word = htmlText.subSequence(m.start() + 2, m.end() - 2).toString();
            if (!TextUtils.isEmpty(word)) {
                blanks.add(word);
            }
        }
        return htmlText.replaceAll("\\{\\{(.*?)\\}\\}", " ____ ");
    }

    public SpannableString createColorSpan(String string, int color) {
        SpannableString spannableString = SpannableString.valueOf(string);
        int length = string.length();
        RoundedBackgroundSpan span = new RoundedBackgroundSpan(color);
        // The rounded background span covers the whole string, including the padding spaces.
        spannableString.setSpan(span, 0, length, 0);
        return spannableString;
    }

    @Override
    protected int computeGrade() {
        // Counts only blanks answered on the first tap. With 10 answers, all 10 are needed for 3
        // and 6 to 9 give 2; with no answers, 0 > 0 fails and the grade is 1.
        final int correctCount = scorePoints / 3;
        final int totalCount = ListUtils.size(answers);
        int g;
        if (correctCount > totalCount * 0.9f) {
            g = 3;
        } else if (correctCount > totalCount * 0.5f) {
            g = 2;
        } else {
            g = 1;
        }

        // Packs the counts, coins and grade into testResult.
        testResult = new JsonModel();
        testResult.putInt("totalCount", totalCount);
        testResult.putInt("correctCount", correctCount);
        testResult.putInt("coin", gotCoinCount);
        testResult.putInt("grade", g);
        return g;
    }
}
