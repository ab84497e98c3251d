/*
 * Runs a picture-choice quiz over a list of sentences: each question shows either a play-audio
 * button or the sentence text, and the learner taps the matching picture among that sentence's
 * answer options in a two-column grid. checkAllLoaded starts the audio and image downloads, and
 * startTest builds the grid. startAt then loads one question into the shared options list that
 * PictureAdapter renders. A wrong tap in PictureViewHolder costs two stars and shows a hint; a
 * correct tap marks the option selected. onDelayedTick then saves that question's result and moves
 * on after 300 ms, until startAt passes the end and submits the grade once.
 */
package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.Sentence;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Word;
import com.privoza.client.model.WordCard;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class SentenceSelectPicActivity extends BaseTestActivity {
    /**
     * Filled by loadTestWords; checkAllLoaded and getPracticeWordCount iterate it directly, so it
     * must be set before they run.
     */
    private List<Sentence> sentences;
    /**
     * Index into sentences of the question on screen; the replay button and onClick both read it.
     */
    private int currentIndex;
    private Sentence currentSentence;
    private RecyclerView answersView;
    private View playAudioView;
    private PictureAdapter adapter;
    private String selectType;
    /**
     * Answer options of the current question, cleared and refilled by startAt; each option's
     * is_selected flag records that the correct picture was picked.
     */
    private List<Sentence> options = new ArrayList<>();
    private TextView wordNameView;

    /**
     * Stars for the current question: reset to 5 in startAt and lowered by 2 on each wrong tap, so
     * one wrong tap leaves 3 and three wrong taps leave -1, which is saved as 0.
     */
    private int stars = 5;// 满分
    /**
     * Score gained on the current question; it grows by grade on a correct tap and is saved with
     * the result.
     */
    private int totalScore = 0;

    /**
     * Guards startAt so the grade is submitted once even if it is called past the end more than
     * once.
     */
    private boolean finished = false;
    private GridLayoutManager gridLayoutManager;

    /**
     * Returns true only while an option with the current sentence's id exists and is not yet
     * marked is_selected; once the correct picture is picked, or if no option carries that id, it
     * returns false and onDelayedTick goes on.
     */
    private boolean onFinished() {
        for (Sentence option : options) {
            if (option.getId() == currentSentence.getId()) {
                if (!option.getBoolean("is_selected")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Coin count handed to showCoinReward; it is the inherited grade, unchanged.
     */
    private int updateCoinCount() {
        return grade;
    }

    /**
     * Plays the run-away sound and slides this item's right_hint in from one full width and height
     * toward the bottom right, back to its place over 300 ms; one second later it starts sliding
     * out and is set invisible.
     */
    private void showWrongHint(final View itemView) {
        SoundEffectPlayer.play("monster_runaway.mp3");
        final View hintImage = itemView.findViewById(R.id.right_hint);
        hintImage.setVisibility(View.VISIBLE);
        hintImage.setTranslationX(hintImage.getMeasuredWidth());
        hintImage.setTranslationY(hintImage.getMeasuredHeight());
        hintImage.animate().translationX(0).translationY(0).setDuration(300);
        hintImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                hintImage.animate().translationX(hintImage.getMeasuredWidth()).translationY(hintImage.getMeasuredHeight()).setDuration(300);
                hintImage.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    /**
     * Shows the item's correct icon and starts the coin reward next to it.
     */
    private void showCorrectFeedback(View itemView, int maxValue) {
        Rect rect = new Rect();
        Point offset = new Point();
        final View correctIcon = itemView.findViewById(R.id.ic_right);
        correctIcon.setVisibility(View.VISIBLE);
        correctIcon.getGlobalVisibleRect(rect, offset); // 获取图片位置
        // 显示获得金币的动画
        final int startX = rect.left - DisplayUtils.dpToPx(this, 27);
        final int startY = rect.top;
        // The reward starts 27 dp left of the icon's on-screen left edge, level with its top, with
        // updateCoinCount() coins and the maxValue passed in by onClick (3).
        showCoinReward(startX, startY, updateCoinCount(), maxValue);
    }

    @Override
    protected int getTestWordCount() {
        return ListUtils.size(sentences);
    }

    @Override
    protected String getPracticeType() {
        // Falls back to sp_select when the intent has no mode; this is the only place selectType
        // is set, so startAt needs it to have run first.
        selectType = getIntent().getStringExtra("sp_select_type");
        if (selectType == null) {
            selectType = "sp_select";
        }
        return selectType;
    }

    /**
     * Queues the sentence image and each answer image for preloading; a missing answers list is
     * skipped.
     */
    protected void preloadSentence(Sentence sentence) {
        preloadImage(sentence.getFirstImageUrl());
        List<Sentence> answers = sentence.getList(Sentence.class, "answers");
        if (answers != null) {
            for (Sentence answer : answers) {
                preloadImage(answer.getFirstImageUrl());
            }
        }
    }

    @Override
    protected void loadTestWords(JsonModel floorObject) {
        sentences = floorObject.getList(Sentence.class, "testSentences");
    }

    @Override
    protected void preloadWordImages(Word word) {
        preloadImage(word.getImage());
        List<WordCard> answers = word.getList(WordCard.class, "answers");
        if (answers != null) {
            for (WordCard wordCard : answers) {
                preloadImage(wordCard.getImage());
            }
        }
    }

    @Override
    protected int getDefaultGrade(boolean isEasy) {
        // Default grade is 2 in easy mode and 1 otherwise.
        return isEasy ? 2 : 1;
    }

    @Override
    protected void startAt(int wordIndex) {
        // An index past the last sentence ends the test, e.g. index 5 with 5 sentences.
        if (wordIndex >= ListUtils.size(sentences)) {
            if (!finished) {
                finished = true;
                submitGrade();
            }
        } else {
            this.currentIndex = wordIndex;
            // Each question starts with full stars and no score.
            stars = 5;// 满分
            totalScore = 0;
            currentSentence = sentences.get(wordIndex);
            // In sp_select mode the sentence audio plays and only the play button shows; any other
            // mode hides it and shows the sentence text instead.
            if (selectType.equals("sp_select")) {
                playAudioOnly(currentSentence.getString("audio"));
                playAudioView.setVisibility(View.VISIBLE);
                wordNameView.setVisibility(View.GONE);
            } else {
                playAudioView.setVisibility(View.GONE);
                wordNameView.setVisibility(View.VISIBLE);
                wordNameView.setText(currentSentence.getSentence());
            }
            // Progress is one-based: the first question (index 0) shows 1 out of the max set in
            // startTest.
            progressBar.setProgress(wordIndex + 1);
            options.clear();
            // Options are the sentence's answers list, which every test sentence must have, since
            // addAll throws on null.
            options.addAll(currentSentence.getList(Sentence.class, "answers"));
            answersView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void startTest() {
        // startAt dereferences adapter, playAudioView and wordNameView, so they are set up before
        // super.startTest.
        adapter = new PictureAdapter();
        answersView.setAdapter(adapter);
        playAudioView = findViewById(R.id.play_audio);
        playAudioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps the replay button from indexing past the list after the last question.
                if (currentIndex < ListUtils.size(sentences)) {
                    final Sentence sentence = sentences.get(currentIndex);
                    playAudioOnly(sentence.getString("audio"));
                }
            }
        });
        wordNameView = (TextView) findViewById(R.id.word_name);
        super.startTest();

        // Max equals the sentence count, matching the one-based progress in startAt.
        progressBar.setMax(ListUtils.size(sentences));
        // Adds 4 dp around each picture; see SpacingDecoration.
        answersView.addItemDecoration(new SpacingDecoration(DisplayUtils.dpToPx(this, 4)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up the wrong-answer sound before any tap needs it.
        SoundEffectPlayer.getSoundId("monster_runaway.mp3");
        answersView = (RecyclerView) findViewById(R.id.word_answers);
        // Two columns for the answer pictures.
        gridLayoutManager = new GridLayoutManager(this, 2);
        answersView.setLayoutManager(gridLayoutManager);
    }


    @Override
    protected void checkAllLoaded() {
        // Resets the image counters before preloadSentence queues the images again.
        loadedImageCount = 0;
        imageTotal = 0;

        for (Sentence sentence : sentences) {
            final String audioUrl = sentence.getString("audio");// 加载句子语音
            if (audioUrl != null) {
                // Sentences without audio are not downloaded.
                downloadAudio(audioUrl);
            }
            preloadSentence(sentence);
        }

        // If the audio count already matches, audio is marked ready, and the test starts only if
        // images are ready as well.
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
    protected int getPracticeQuantity() {
        return ListUtils.size(sentences);
    }

    @Override
    protected int getPracticeWordCount() {
        // Sums ListUtils.size of each sentence's text over all test sentences.
        int t = 0;
        for (Sentence sentence : sentences) {
            t += ListUtils.size(sentence.getSentence());
        }

        return t;
    }

    @Override
    protected void onDelayedTick() {
        // Proceeds only once the current question is done, i.e. when onFinished returns false.
        if (!onFinished()) {
            int childCount = answersView.getChildCount();
            for (int n = 0; n < childCount; n++) {
                View child = answersView.getChildAt(n);
                // Clears every visible item's overlays, re-enables it and fades it out over 100
                // ms; bind fades rebound items back in.
                child.findViewById(R.id.ic_right).setVisibility(View.INVISIBLE);
                child.findViewById(R.id.disable_view).setVisibility(View.INVISIBLE);
                child.findViewById(R.id.right_hint).setVisibility(View.INVISIBLE);
                child.setEnabled(true);
                child.animate().alpha(0.0f).setDuration(100);
            }
            // Every answered id goes to answerLog; correctWords gets it only when no wrong tap was
            // made (stars still 5).
            answerLog.append(currentSentence.getId() + ",");
            if (stars == 5) {
                correctWords.append(currentSentence.getId() + ",");
            }

            // Stars below zero are clamped, e.g. -1 after three wrong taps is saved as 0.
            practiceData.saveSentenceResult(currentSentence, Math.max(0, stars), getPracticeType(), totalScore, 0);

            answersView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 300 ms the next question loads, or the test ends if this was the last
                    // one.
                    startAt(currentIndex + 1);
                }
            }, 300);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sentence_select_pic;
    }

    /**
     * Serves the options list to the grid, one PictureViewHolder per option.
     */
    private class PictureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return ListUtils.size(options);
        }

        @Override
        public int getItemViewType(int position) {
            // More than 4 options use the small item layout (type 0); e.g. 6 options give small
            // items and 4 give the larger learn_word_meaning_item.
            return getItemCount() > 4 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            if (viewType == 1) {
                itemView = getLayoutInflater().inflate(R.layout.learn_word_meaning_item, parent, false);
            } else {
                itemView = getLayoutInflater().inflate(R.layout.connect_words_option_item_small, parent, false);
            }

            return new PictureViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Sentence sentence = getItem(position);
            ((PictureViewHolder) holder).bind(sentence);
        }

        @Override
        public long getItemId(int position) {
            // The option's sentence id serves as the item id.
            return getItem(position).getId();
        }

        public Sentence getItem(int position) {
            return options.get(position);
        }
    }


    /**
     * Holds one picture item and checks taps on it against the current sentence.
     */
    private class PictureViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView pictureView;
        View rightHintView;
        View disableView;
        View rightIconView;

        public PictureViewHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.word_picture);
            rightHintView = itemView.findViewById(R.id.right_hint);
            disableView = itemView.findViewById(R.id.disable_view);
            rightIconView = itemView.findViewById(R.id.ic_right);
            itemView.setEnabled(true);
            itemView.setOnClickListener(this);
        }

        /**
         * Stores the option in the item tag, resets its overlays and fades the item to full
         * opacity 300 ms after binding, undoing the fade-out from onDelayedTick or a correct tap.
         */
        public void bind(Sentence sentence) {
            ListUtils.loadImage(pictureView, sentence.getFirstImageUrl(), 0);
            itemView.setTag(sentence);

            answersView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    itemView.animate().alpha(1.0f).setDuration(200);
                }
            }, 300);
            rightHintView.setVisibility(View.INVISIBLE);
            disableView.setVisibility(View.INVISIBLE);
            rightIconView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            // The tapped option is compared by id with the sentence at currentIndex.
            final Sentence option = options.get(getPosition());
            final Sentence currentSentence = sentences.get(currentIndex);

            if (option.getId() == currentSentence.getId()) {
                // A correct item is disabled so further taps on it are ignored.
                v.setEnabled(false);
                // If this item's right_hint is on screen, only the check mark shows and
                // onDelayedTick runs after 500 ms with no coins; otherwise coins are shown and
                // grade is added to totalScore.
                if (v.findViewById(R.id.right_hint).isShown()) {
                    // 显示正确标识
                    v.findViewById(R.id.ic_right).setVisibility(View.VISIBLE);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onDelayedTick();
                        }
                    }, 500);
                } else {
                    final int maxValue = 3;

                    showCorrectFeedback(v, maxValue);

                    totalScore += grade;
                }
                // Marking the option lets onFinished report the question as done.
                option.putBoolean("is_selected", true);
                v.animate().alpha(0.0f).setDuration(200);
            } else {
                // Each wrong tap costs 2 stars; the item stays enabled for more taps.
                stars -= 2;
                showWrongHint(v);
            }
        }
    }

    /**
     * Pads all four sides of each item by spacing, so neighbours end up twice that apart: with 4
     * dp, 8 dp lie between pictures and 4 dp at the edges.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            outRect.top = spacing;
        }
    }
}
