/*
 * Runs a listening cloze test over one paragraph. The inherited bodyStructure has its blank
 * markers turned into placeholders in a scrolling text view. Each entry of the inherited answers
 * list is then asked in turn against the first placeholder still showing. startTest sets up the
 * views and the row width and calls startAt(0). startAt lays out that entry's choice buttons in
 * rows, highlights the current placeholder and scrolls to it. A correct tap fills the placeholder,
 * adds coins and calls startAt with the next index until submitGrade is reached, and computeGrade
 * turns first-try answers into a 1–3 grade.
 */
package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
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
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.JsonModel;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.RoundedBackgroundSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClozeTestActivity extends ParagraphTestActivity {
    /**
     * Wrong taps on the current question; startAt resets it to 0, and the correct-answer branch
     * reads it to choose the coin award and fill color.
     */
    private int wrongCount2;
    private View playButton;
    /**
     * Grows by 3 for each question answered right on the first tap, so computeGrade divides by 3
     * to get the number of such questions.
     */
    private int correctCount;
    /**
     * Inner texts of the non-empty {{...}} markers found by parseBlanks, in the order they appear.
     */
    private List<String> blanks = new ArrayList<>();
    /**
     * Pixels one row of options may use: screen width minus 40dp, set in startTest before
     * startAt(0) reads it.
     */
    private int optionWidth;
    private LinearLayout optionContainer;
    private ScrollView scrollView;
    private TextView contentView;

    /**
     * Span around the current placeholder; startAt replaces it for each question, and the delayed
     * scroll task reads its baseline.
     */
    private RoundedBackgroundSpan highlightSpan;

    /**
     * Play-button handler that toggles paragraph audio. If the inherited mediaPlayer is playing,
     * it is stopped, released and nulled, and openTestScore puts the button back at rest.
     * Otherwise playAudioOnly starts the paragraph audio and updateCoinCount shows the speaking
     * state.
     */
    private void onFinished() {
        if (mediaPlayer!=null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            openTestScore();
        }
        else {
            playAudioOnly(paragraph2.getAudio());
            updateCoinCount();
        }
    }

    private void updateCoinCount() {
        // Lifts the play button 40dp, fades its label out and swaps in the speaking image; the
        // cast below needs that drawable to be an AnimationDrawable or it throws
        // ClassCastException.
        playButton.animate().translationY(-DisplayUtils.dpToPx(this, 40));
        playButton.findViewById(R.id.text_listen).animate().alpha(0.0f);

        ImageView speakingImage = (ImageView) playButton.findViewById(R.id.play_monster);
        speakingImage.setImageResource(R.drawable.cloze_monster_speaking);

        AnimationDrawable animationDrawable = (AnimationDrawable) speakingImage.getDrawable();
        animationDrawable.start();
    }

    /**
     * Undoes updateCoinCount: the button goes back to its resting place, the label fades back in
     * and the static image returns.
     */
    private void openTestScore() {
        playButton.animate().translationY(0.0f);
        playButton.findViewById(R.id.text_listen).animate().alpha(1.0f);
        ImageView speakingImage = (ImageView) playButton.findViewById(R.id.play_monster);
        speakingImage.setImageResource(R.drawable.cloze_monster_speak_1);
    }

    /**
     * Example: "I {{0}} home {{x}}." leaves blanks as ["0", "x"] and returns "I  ____  home  ____
     * ." with each marker swapped for a spaced placeholder.
     */
    private String parseBlanks() {
        Pattern pattern = Pattern.compile("\\{\\{(.*?)\\}\\}");
        Matcher matcher = pattern.matcher(bodyStructure);

        blanks.clear();
        while (matcher.find()) {
            // start()+2 and end()-2 strip the two braces on each side; an empty marker {{}} still
            // becomes a placeholder below but adds nothing to blanks.
            String blank = bodyStructure.subSequence(matcher.start()+2, matcher.end()-2).toString();
            if (!TextUtils.isEmpty(blank)) {
                blanks.add(blank);
            }
        }

        // startAt and the click handler search for exactly this six-character " ____ " string, so
        // the replacement text and those searches must stay identical.
        String matchedContent = bodyStructure.replaceAll("\\{\\{(.*?)\\}\\}", " ____ ");
        return matchedContent;
    }

    @Override
    protected String getPracticeType() {
        return "pp_cloze";
    }

    /**
     * Wraps the whole text in one RoundedBackgroundSpan of the given color; used to show a chosen
     * answer where a placeholder was.
     */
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
        // The same grade is returned whether or not isLastOne is set.
        return 2;
    }

    /**
     * Shows question index, or ends the test once index reaches the answer count (e.g. with 5
     * answers, startAt(5) calls submitGrade). startTest calls it with 0, and the click handler
     * calls it with pendingCount+1 after each correct tap.
     */
    @Override
    protected void startAt(int index) {
        if (index >= ListUtils.size(answers)) {
            submitGrade();
        }
        else {
            pendingCount = index;

            // Old options are dropped and an empty first row is added; rest tracks the pixels
            // still free in the current row.
            optionContainer.removeAllViews();
            LayoutInflater layoutInflater = getLayoutInflater();
            LinearLayout container = (LinearLayout) layoutInflater.inflate(R.layout.cloze_option_container, optionContainer, false);
            optionContainer.addView(container);
            int rest = optionWidth;

            wrongCount2 = 0;
            List<JsonModel> parts = answers.get(pendingCount).getModelList("parts");
            for (int i=0;i<ListUtils.size(parts);i++) {
                final View option = layoutInflater.inflate(R.layout.cloze_option, optionContainer, false);
                TextView optionText = (TextView) option.findViewById(R.id.char_option);
                optionText.setText(parts.get(i).getString("answer"));

                // measure(0, 0) passes UNSPECIFIED for both axes, so getMeasuredWidth gives the
                // option's natural width before layout.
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
                // The part is stored as the view's tag and read back from the view inside the
                // listener.
                option.setTag(currentOption);
                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final JsonModel itemValue = (JsonModel) option.getTag();

                        // A first-try correct tap gives grade coins, a green fill, a rightCount
                        // and a correctWords entry, and 3 points in correctCount. A second try
                        // gives grade-1 coins and orange, and any later try gives 0 coins and
                        // orange. Example with grade 2: 2, 1 or 0 coins.
                        if (itemValue.getBoolean("correct")) {
                            int blankHighlightColor = 0xFF32D691;

                            if (wrongCount2 == 0) {
                                rightCount += 1;
                                correctWords.append(itemValue.getId());

                                addCoinAmount = grade;
                                correctCount += 3;
                                SoundEffectPlayer.play("super.mp3");
                            }
                            else if (wrongCount2 == 1) {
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

                            // Filled blanks no longer contain " ____ ", so the first remaining
                            // placeholder is the current one. The answer is padded with a space on
                            // each side like the placeholder, and the test moves on only when a
                            // placeholder was found.
                            int index = text.toString().indexOf(" ____ ");
                            if (index!=-1) {
                                builder.replace(index, index + " ____ ".length(), buildSpan(" "+itemValue.getString("answer") + " ", blankHighlightColor));
                                contentView.setText(builder);

                                startAt(pendingCount + 1);
                            }
                        }
                        else {
                            // A wrong tap is counted and the button switches to the wrong style
                            // with white text; the question stays open for another choice.
                            wrongCount2 += 1;
                            option.findViewById(R.id.char_option).setBackgroundResource(R.drawable.bg_wrong_option);
                            ((TextView)option.findViewById(R.id.char_option)).setTextColor(0xFFFFFFFF);
                            SoundEffectPlayer.play("action_feedback_failure.mp3");
                        }
                    }
                });
            }

            // Rebuilds the text with the first placeholder wrapped in a fresh highlight span;
            // appending the old CharSequence keeps the spans of answers already filled.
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

            // After half a second, scrolls so the highlighted blank is visible. Example: scrollY
            // 0, view height 1000, baseline 1300: 1300 is past the middle (500), so it scrolls by
            // 800, which brings the blank to mid-height.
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
                            // When the blank is above the visible top, it scrolls so the blank
                            // sits 200 pixels below the top edge.
                            scrollView.smoothScrollTo(0, targetPosition-200);
                        }
                    }
                }
            }, 500);

        }
    }

    /**
     * Order matters here: the content text and optionWidth must be set before startAt(0), which
     * reads both.
     */
    @Override
    protected void startTest() {
        super.startTest();

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        optionContainer = (LinearLayout) findViewById(R.id.option_container);

        playButton = findViewById(R.id.btn_play_pause);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClozeTestActivity.this.onFinished();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.paragraph_title);
        titleView.setText(paragraph2.getTitle());

        String paragraphText = parseBlanks();
        contentView = (TextView) findViewById(R.id.paragraph_content);
        // A newline is added before and after the paragraph; it does not affect the " ____ "
        // lookups.
        contentView.setText("\n"+paragraphText+"\n");


        WindowManager windowManager = getWindowManager();
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        // Screen width in pixels minus 40dp converted to pixels, shared by every option row.
        optionWidth = size.x - DisplayUtils.dpToPx(this, 40);

        startAt(0);

        // Asks SoundEffectPlayer for the ids of the success and failure effects after the first
        // question is shown.
        SoundEffectPlayer.getSoundId("super.mp3");
        SoundEffectPlayer.getSoundId("action_feedback_failure.mp3");
    }

    /**
     * Leaving the screen stops and releases playing audio the same way the play button does, and
     * resets the button.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer!=null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            openTestScore();
        }
    }

    /**
     * Starts the test directly once the base class reports that loading is done.
     */
    @Override
    protected void checkAllLoaded() {
        startTest();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cloze_test;
    }

    /**
     * Example with 10 answers: 9 first-try answers are not more than 9.0, so the grade is 2, and
     * 10 give 3. 5 are not more than 5.0, so the grade is 1, and 6 give 2. With no answers at all,
     * 0 > 0 fails and the grade is 1.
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
}
