/*
 * Runs a sentence-by-sentence listening cloze. loadData fetches the paragraph, its sentences and
 * their answers, joins the sentence structures into bodyStructure and flattens the answers in
 * sentence order. startTest then shows the text and calls startAt(0). The paragraph audio plays
 * through a bound AudioPlayer service, and onProgress pauses it whenever it reaches lastTimestamp.
 * startAt asks onFinished for the start of the next sentence group and resumes the audio up to it,
 * while the options are hidden during playback. A correct tap fills the first placeholder, adds
 * coins and calls startAt with the next index until submitGrade.
 */
package com.privoza.client.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.Post;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.widget.RoundedBackgroundSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClozeTestActivity2 extends ParagraphTestActivity {
    /**
     * Index into sentences of the sentence whose blanks are being asked.
     */
    private int sentenceIndex;
    /**
     * Wrong taps on the current question; startAt resets it to 0, and the correct branch reads it
     * to choose coins and fill color.
     */
    private int wrongCount3;
    private JsonModel currentSentence;
    /**
     * Number n of the current {{n}} marker in currentSentence; it starts at -1 so the first
     * startAt raises it to 0.
     */
    private int blankIndex = -1;
    private View playButton;
    /**
     * Grows by 3 for each first-try correct answer; computeGrade divides by 3.
     */
    private int correctCount;
    /**
     * Index of the next sentence holding {{0}}, set by onFinished. The value 0 means not yet set,
     * which works because onFinished only ever stores indexes of 1 or more.
     */
    private int nextSentenceIndex;
    private List<String> blanks = new ArrayList<>();
    private int optionWidth;
    private LinearLayout optionContainer;
    private ScrollView scrollView;
    private TextView contentView;

    private RoundedBackgroundSpan highlightSpan;

    private List<JsonModel> sentences;
    /**
     * Position in ms at which onProgress pauses the audio; it starts at 0 and startAt only ever
     * raises it.
     */
    private int lastTimestamp;

    private AudioPlayer audioPlayer;
    /**
     * On connection, keeps the service, registers playerListener and, if the paragraph has loaded,
     * starts its audio as a one-item playlist with the speaking state shown. If the data loads
     * later, updateCoinCount in startTest starts the audio instead, so whichever of the two comes
     * last begins playback.
     */
    protected ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioPlayer = ((AudioPlayer.LocalBinder)service).getService();
            audioPlayer.addListener(playerListener);

            if (paragraph2!=null) {
                ArrayList<Post> playlist = new ArrayList<>();
                Post post = new Post();
                post.putString("audioUrl", paragraph2.getAudio());
                post.putString("name", "test");
                playlist.add(post);
                audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, playlist, "", 0);

                openTestScore();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that later null checks skip every playback call.
            audioPlayer = null;
        }
    };

    // start time in ms of the next sentence that opens with blank {{0}}, -1 while the current
    // sentence has blanks left, or Integer.MAX_VALUE when no such sentence follows
    private int onFinished() {
        // Example: with structure "He {{0}} to {{1}}." and blankIndex 0, "{{1}}" is found and -1
        // is returned. At blankIndex 1 it looks for "{{2}}", fails and scans later sentences; one
        // with timestamp "12.5" gives 12500 and is stored in nextSentenceIndex.
        int currentQuestionIndex = blankIndex + 1;
        String question = String.format("{{%d}}", currentQuestionIndex);
        if (currentSentence.getString("structure").contains(question)) {
            return -1;
        }

        for (int i = sentenceIndex+1;i<sentences.size();i++) {
            JsonModel sentence = sentences.get(i);
            if (sentence.getString("structure").contains("{{0}}")) {
                nextSentenceIndex = i;
                // The timestamp string is read as seconds and multiplied by 1000 to get
                // milliseconds.
                return (int) (1000 * Float.valueOf(sentence.getString("timestamp")));
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Toggles playback; the else branch starts playback only once audioPlayer is bound.
     */
    private void updateCoinCount() {
        // Pausing also shows the options again through hideSpeakingAnimation; starting builds the
        // same one-item playlist that audioConnection uses.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pausePlayback();
            hideSpeakingAnimation();
        }
        else if (audioPlayer != null) {
            ArrayList<Post> playlist = new ArrayList<>();
            Post post = new Post();
            post.putString("audioUrl", paragraph2.getAudio());
            post.putString("name", "test");
            playlist.add(post);
            audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, playlist, "", 0);

            openTestScore();
        }
    }

    private void openTestScore() {
        // playButton is null until startTest runs, so a service connection that arrives first only
        // starts the audio. The options become INVISIBLE, keeping their space, while audio plays.
        if (playButton != null) {
            playButton.setVisibility(View.VISIBLE);
            playButton.animate().translationY(-DisplayUtils.dpToPx(this, 40));

            ImageView speakingImage = (ImageView) playButton.findViewById(R.id.play_monster);
            speakingImage.setImageResource(R.drawable.cloze_monster_speaking);

            AnimationDrawable animationDrawable = (AnimationDrawable) speakingImage.getDrawable();
            animationDrawable.start();

            optionContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reverse of openTestScore, called whenever audio is paused: the button moves back down and
     * becomes GONE, and the options are shown again.
     */
    private void hideSpeakingAnimation() {
        playButton.animate().translationY(0.0f);
        ImageView speakingImage = (ImageView) playButton.findViewById(R.id.play_monster);
        speakingImage.setImageResource(R.drawable.cloze_monster_speak_1);
        playButton.setVisibility(View.GONE);

        optionContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Collects marker texts into blanks and returns the body with every {{...}} replaced by " ____
     * "; empty markers are replaced but not collected.
     */
    private String parseBlanks() {
        Pattern pattern = Pattern.compile("\\{\\{(.*?)\\}\\}");
        Matcher matcher = pattern.matcher(bodyStructure);

        blanks.clear();
        while (matcher.find()) {
            String blank = bodyStructure.subSequence(matcher.start()+2, matcher.end()-2).toString();
            if (!TextUtils.isEmpty(blank)) {
                blanks.add(blank);
            }
        }

        String matchedContent = bodyStructure.replaceAll("\\{\\{(.*?)\\}\\}", " ____ ");
        return matchedContent;
    }

    @Override
    protected String getPracticeType() {
        // Also sent as the paragraphPtype request parameter in loadData.
        return "pp_cloze2";
    }

    public SpannableString buildSpan(String text, int color) {
        SpannableString spannedString = SpannableString.valueOf(text);
        int length = text.length();

        spannedString.setSpan(
                new RoundedBackgroundSpan(color),
                0,
                length,
                0);
        return spannedString;
    }

    @Override
    protected int getDefaultGrade(boolean isLastOne) {
        // The same grade is returned regardless of isLastOne.
        return 2;
    }

    /**
     * Shows question index, or calls submitGrade once index reaches the answer count. Besides
     * laying out options, it tracks which sentence and blank number are current and sets the next
     * audio stop point.
     */
    @Override
    protected void startAt(int index) {
        if (index >= ListUtils.size(answers)) {
            submitGrade();
        }
        else {
            pendingCount = index;

            currentSentence = sentences.get(sentenceIndex);
            // Advances to the next blank number. If the sentence has no such marker, it jumps to
            // the sentence onFinished found, or, when nextSentenceIndex is still 0, to the first
            // sentence holding {{0}}, and restarts numbering at 0.
            blankIndex += 1;
            String question = String.format("{{%d}}", blankIndex);
            // the current sentence has no more blanks: move on to the next sentence
            if (!currentSentence.getString("structure").contains(question)) {
                if (nextSentenceIndex>0) {
                    sentenceIndex = nextSentenceIndex;
                }
                else {
                    for (JsonModel sentence : sentences) {
                        if (sentence.getString("structure").contains("{{0}}")) {
                            currentSentence = sentence;
                            sentenceIndex = sentences.indexOf(currentSentence);
                            blankIndex = 0;
                            break;
                        }
                    }
                }
                blankIndex = 0;
            }
            // Read again because sentenceIndex may have just changed.
            currentSentence = sentences.get(sentenceIndex);

            optionContainer.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            LinearLayout container = (LinearLayout) layoutInflater.inflate(R.layout.cloze_option_container, optionContainer, false);
            optionContainer.addView(container);
            int rest = optionWidth;

            wrongCount3 = 0;
            // pendingCount indexes the flattened answers, which loadData built in sentence order,
            // so the k-th answer is matched with the k-th placeholder left in the text.
            List<JsonModel> parts = answers.get(pendingCount).getModelList("parts");
            for (int i=0;i<ListUtils.size(parts);i++) {
                final View option = layoutInflater.inflate(R.layout.cloze_option, optionContainer, false);
                TextView optionText = (TextView) option.findViewById(R.id.char_option);
                optionText.setText(parts.get(i).getString("answer"));

                // UNSPECIFIED in both axes gives the option's natural width for the row-wrapping
                // check.
                option.measure(0, 0);
                int measuredWidth = option.getMeasuredWidth();

                // wrap options onto a new row when the current one is full
                if (measuredWidth < rest) {
                    container.addView(option);
                    rest -= measuredWidth;
                }
                else {
                    container = (LinearLayout) layoutInflater.inflate(R.layout.cloze_option_container, optionContainer, false);
                    optionContainer.addView(container);
                    container.addView(option);
                    rest = optionWidth - measuredWidth;
                }

                final JsonModel currentOption = parts.get(i);
                option.setTag(currentOption);
                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final JsonModel itemValue = (JsonModel) option.getTag();

                        // A first-try correct tap gives grade coins, green, a correctWords entry
                        // and 3 points in correctCount. A second try gives grade-1 coins and
                        // orange, and later tries give 0 coins and orange.
                        if (itemValue.getBoolean("correct")) {
                            int blankHighlightColor = 0xFF32D691;

                            if (wrongCount3 == 0) {
                                correctWords.append(itemValue.getId());

                                addCoinAmount = grade;
                                correctCount += 3;
                                SoundEffectPlayer.play("super.mp3");
                            }
                            else if (wrongCount3 == 1) {
                                addCoinAmount = grade-1;
                                SoundEffectPlayer.play("good.mp3");
                                blankHighlightColor = 0xFFFFA729;
                            }
                            else {
                                addCoinAmount = 0;
                                blankHighlightColor = 0xFFFFA729;
                            }
                            gotCoinCount += addCoinAmount;
                            totalCoinView.setText(""+gotCoinCount);

                            CharSequence text = contentView.getText();
                            SpannableStringBuilder builder = new SpannableStringBuilder();
                            builder.append(text);

                            // The first " ____ " left is always the current blank, since filled
                            // ones now hold answer text.
                            int index = text.toString().indexOf(" ____ ");
                            builder.replace(index, index + " ____ ".length(), buildSpan(" " + itemValue.getString("answer") + " ", blankHighlightColor));
                            contentView.setText(builder);

                            startAt(pendingCount + 1);
                        }
                        else {
                            // A wrong tap is counted and restyled with white text; the same
                            // question stays open.
                            wrongCount3 += 1;
                            option.findViewById(R.id.char_option).setBackgroundResource(R.drawable.bg_wrong_option);
                            ((TextView)option.findViewById(R.id.char_option)).setTextColor(0xFFFFFFFF);
                            SoundEffectPlayer.play("action_feedback_failure.mp3");
                        }
                    }
                });
            }

            // Wraps the first remaining placeholder in a new highlight span; appending the old
            // text keeps the spans of earlier answers.
            CharSequence text = contentView.getText();
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(text);

            String currentQuestion = " ____ ";
            int blankStart = text.toString().indexOf(currentQuestion);

            highlightSpan = new RoundedBackgroundSpan(0xFF7DBF6F);
            SpannableString spannedString = SpannableString.valueOf(currentQuestion);
            int length = currentQuestion.length();
            spannedString.setSpan(highlightSpan, 0, length, 0);
            builder.replace(blankStart, blankStart + currentQuestion.length(), spannedString);
            contentView.setText(builder);

            // After 500 ms, keeps the highlighted blank in view. If its baseline lies below
            // mid-height, it scrolls down by the difference. If it lies above the top, it scrolls
            // to 200 px above it, e.g. a baseline of 300 with scrollY 800 scrolls to 100.
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int scrollerLocation = scrollView.getScrollY();
                    int targetPosition = highlightSpan.getBaseline();

                    int scrollBy = scrollView.getMeasuredHeight() / 2;
                    if (targetPosition > scrollerLocation+scrollBy) {
                        if (scrollView.canScrollVertically(1)) {
                            scrollView.smoothScrollBy(0, targetPosition - scrollerLocation - scrollBy);
                        }
                    }
                    else if (targetPosition < scrollerLocation) {
                        if (scrollView.canScrollVertically(-1)) {
                            scrollView.smoothScrollTo(0, targetPosition-200);
                        }
                    }
                }
            }, 500);

            // resume the audio up to the start of the next sentence
            int startTimestamp = onFinished();
            // A result of -1 (blanks remain in the sentence) never exceeds lastTimestamp, so audio
            // stays paused between blanks of one sentence. A new group start such as 12500 becomes
            // the stop point and playback resumes toward it, and Integer.MAX_VALUE lets it run to
            // the end.
            if (startTimestamp > lastTimestamp) {
                lastTimestamp = startTimestamp;
                // Nothing to resume until the audio service is bound.
                if (audioPlayer != null && audioPlayer.isPaused()) {
                    audioPlayer.resumePlayback();
                    openTestScore();
                }
            }
        }
    }

    /**
     * updateCoinCount runs before startAt(0), so with the service already bound, playback starts
     * before the first stop point is set.
     */
    @Override
    protected void startTest() {
        super.startTest();

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        optionContainer = (LinearLayout) findViewById(R.id.option_container);

        playButton = findViewById(R.id.btn_play_pause);

        TextView titleView = (TextView) findViewById(R.id.paragraph_title);
        titleView.setText(paragraph2.getTitle());

        String paragraphText = parseBlanks();
        contentView = (TextView) findViewById(R.id.paragraph_content);
        contentView.setText("\n"+paragraphText+"\n");

        WindowManager windowManager = getWindowManager();
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        optionWidth = size.x - DisplayUtils.dpToPx(this, 40);
        updateCoinCount();
        startAt(0);

        SoundEffectPlayer.getSoundId("super.mp3");
        SoundEffectPlayer.getSoundId("action_feedback_failure.mp3");
    }

    @Override
    protected void loadData() {
        // The test address comes from the "test_url" intent extra; the request also carries this
        // screen's practice type.
        testUrl = getIntent().getStringExtra("test_url");

        showLoading();
        new RequestBuilder(testUrl).putParam("paragraphPtype", getPracticeType()).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException error, JsonModel response) {
                hideLoading();

                if (error != null) {
                    ErrorHandler.handleApiException(activity, error);
                } else {
                    paragraph2 = response.getModel(Paragraph.class, "paragraph");
                    // Structures are concatenated with nothing between them, e.g. "A {{0}}." and
                    // "B {{0}}." become "A {{0}}.B {{0}}.", and each sentence's answers are
                    // appended in the same order.
                    sentences = response.getModelList("sentences");

                    answers = new ArrayList<>();
                    StringBuilder builder = new StringBuilder();
                    for (JsonModel sentence : sentences) {
                        builder.append(sentence.getString("structure"));

                        if (!ListUtils.isEmpty(sentence.getModelList("answers"))) {
                            answers.addAll(sentence.getModelList("answers"));
                        }
                    }
                    // checkAllLoaded then starts the test straight away.
                    bodyStructure = builder.toString();
                    checkAllLoaded();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE creates the AudioPlayer service if needed; audioConnection receives it
        // once connected.
        bindService(new Intent(this, AudioPlayer.class), audioConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only when the service was connected, removing playerListener first.
     */
    @Override
    protected void onDestroy() {
        // Unbind from the service
        if (audioPlayer != null) {
            audioPlayer.removeListener(playerListener);
            unbindService(audioConnection);
        }

        super.onDestroy();
    }

    /**
     * If the inherited mediaPlayer is playing, it is stopped, released and cleared, and the
     * options are shown again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer!=null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            hideSpeakingAnimation();
        }
    }

    @Override
    protected void checkAllLoaded() {
        startTest();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cloze_test_2;
    }

    /**
     * Example with 20 answers: 19 first-try answers exceed 18.0 and give grade 3, 11 exceed 10.0
     * and give 2, and 10 give 1.
     */
    @Override
    protected int computeGrade() {
        int correctWordsCount = correctCount/3;
        int totalQuestion = ListUtils.size(answers);
        int grade;

        if (correctWordsCount > totalQuestion*0.9f) {
            grade = 3;
        }
        else if (correctWordsCount > totalQuestion*0.5f) {
            grade = 2;
        }
        else {
            grade = 1;
        }

        testResult = new JsonModel();
        testResult.putInt("totalCount", totalQuestion);
        testResult.putInt("correctCount", correctWordsCount);
        testResult.putInt("coin", gotCoinCount);
        testResult.putInt("grade", grade);

        return grade;
    }

    /**
     * Only onProgress is acted on; it forwards each tick to the activity's onProgress, and the
     * other callbacks do nothing.
     */
    private AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener() {
        @Override
        public void onPaused(AudioPlayer audioPlayer) {

        }

        @Override
        public void onProgress(float progress) {
            ClozeTestActivity2.this.onProgress(progress);
        }

        @Override
        public void onResumed(AudioPlayer audioPlayer) {

        }

        @Override
        public void onSongChanged(AudioPlayer audioPlayer, Post nowPlaying, boolean isAutoChanged) {

        }

        @Override
        public void onSourceChanged(AudioPlayer audioPlayer, String sourceId, String sourceName) {

        }

        @Override
        public void onStarted(AudioPlayer audioPlayer) {

        }

        @Override
        public void onStopped(AudioPlayer audioPlayer) {

        }

        @Override
        public void onReset(AudioPlayer audioPlayer) {

        }

        @Override
        public void onSeekComplete(AudioPlayer audioPlayer, float percent) {

        }
    };

    // pauses playback once the end of the current sentence is reached
    private int onProgress(float progress) {
        // Returns the position in ms, or 0 when no service is bound. Example: with lastTimestamp
        // 12500, a tick at 12530 pauses the audio and brings the options back.
        int currentPosition = 0;

        if (audioPlayer == null) {
            return currentPosition;
        }
        currentPosition = audioPlayer.getCurrentPosition();
        if (currentPosition >= lastTimestamp) {
            audioPlayer.pausePlayback();
            hideSpeakingAnimation();
        }

        return currentPosition;
    }
}
