/*
 * Runs a listening game in rounds. Each round takes a batch of words from testWords and shows them
 * as picture options in a grid, then plays one word's audio and shows its name so the player can
 * tap the matching picture. startAt cuts the next batch using wordOffset, getCoinDrawable moves
 * currentIndex to the next word and reshuffles the options, and OptionViewHolder.onClick judges
 * each tap against roundWords.get(currentIndex). A wrong tap reveals the right picture through
 * onFinished, and a correct tap after that hint calls onDelayedTick, which resets the grid and
 * asks for the next word. When a round's words run out, a result dialog shows for one second
 * before startAt builds the next round.
 */
package com.privoza.client.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.Word;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.BottomPopDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ConnectSoundToPicActivity extends BaseTestActivity {
    private TextView wordNameView;
    private ImageView playAudioButton;
    private RecyclerView answerList;
    private OptionAdapter answerAdapter;
    private GridLayoutManager layoutManager;
    /**
     * Index of the next unused word in testWords; only startAt advances it, so a word is taken
     * into at most one round.
     */
    private int wordOffset;
    /**
     * The current round's words in question order; currentIndex points into this list.
     */
    private List<Word> roundWords = new ArrayList<>();
    /**
     * The same words as roundWords, in display order; adapter positions index this list, so it is
     * reordered only together with notifyItemMoved or notifyDataSetChanged.
     */
    private List<Word> shuffledWords = new ArrayList<>();

    /**
     * One grid cell; its tag holds the bound Word, so onFinished can find the right cell among the
     * visible children without adapter positions.
     */
    private class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView wordPicture;
        View rightHint;
        View disableView;
        View icRight;

        public OptionViewHolder(View itemView) {
            super(itemView);
            wordPicture = (ImageView) itemView.findViewById(R.id.word_picture);
            rightHint = itemView.findViewById(R.id.right_hint);
            disableView = itemView.findViewById(R.id.disable_view);
            icRight = itemView.findViewById(R.id.ic_right);
            itemView.setEnabled(true);
            itemView.setOnClickListener(this);
        }

        /**
         * Hides all three overlays, so a recycled cell never carries a hint, dimming or tick from
         * an earlier word.
         */
        public void bind(Word word) {
            ListUtils.loadImage(wordPicture, word.getImage(), 0);

            itemView.setTag(word);

            rightHint.setVisibility(View.INVISIBLE);
            disableView.setVisibility(View.INVISIBLE);
            icRight.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            // The tapped option comes from this holder's adapter position in shuffledWords, while
            // the answer is the word currently being asked.
            Word selectedWord = shuffledWords.get(getPosition());
            final Word wordAns = roundWords.get(currentIndex);

            if (selectedWord.getId() == wordAns.getId()) {
                // Disabling the cell means a second tap on it is ignored until onDelayedTick
                // enables every child again.
                v.setEnabled(false);

                // A visible hint means the player already missed this word: the tick shows, the
                // outcome is saved with zero coins, and half a second later onDelayedTick moves
                // on.
                if (v.findViewById(R.id.right_hint).isShown()) {
                    v.findViewById(R.id.ic_right).setVisibility(View.VISIBLE);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            practiceData.saveWordOutcome(wordAns, true, getPracticeType(), 0);
                            onDelayedTick();
                        }
                    }, 500);
                }
                else {
                    // First-try answer: the tick is sent off as a coin reward, the id is recorded
                    // as correct, and the save carries addCoinAmount; unlike the hinted path, no
                    // delayed tick is posted here.
                    flyIconTo(v, 3);
                    correctWords.append(wordAns.getId()).append(",");
                    practiceData.saveWordOutcome(wordAns, true, getPracticeType(), addCoinAmount);
                }
            }
            else {
                // A wrong pick does not leave the word; it only reveals the right picture so the
                // player can still tap it.
                onFinished();
            }
        }
    }


    @Override
    protected String getPracticeType() {
        return "connect_sound_to_picture";
    }

    private class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return ListUtils.size(shuffledWords);
        }

        /**
         * More than four options switch to the small cell layout, matching the three-column grid
         * that startAt sets up for five or six words.
         */
        @Override
        public int getItemViewType(int position) {
            if (getItemCount() > 4) {
                return 0;
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 1) {
                view = getLayoutInflater().inflate(R.layout.connect_words_option_item, parent, false);
            }
            else {
                view = getLayoutInflater().inflate(R.layout.connect_words_option_item_small, parent, false);
            }
            OptionViewHolder viewHolder = new OptionViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Word item = getItem(position);
            OptionViewHolder viewHolder = (OptionViewHolder) holder;
            viewHolder.bind(item);

        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        public Word getItem(int position) {
            return shuffledWords.get(position);
        }
    }

    /**
     * Pads every side of each cell, so neighbouring cells end up two spacings apart, e.g. 8dp for
     * the 4dp used in startTest.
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

    /**
     * Clears every visible cell's overlays and re-enables it, then advances; getCoinDrawable opens
     * the result dialog if that was the round's last word.
     */
    @Override
    protected void onDelayedTick() {
        for (int i = 0; i < answerList.getChildCount(); i++) {
            View child = answerList.getChildAt(i);
            child.findViewById(R.id.ic_right).setVisibility(View.INVISIBLE);
            child.findViewById(R.id.disable_view).setVisibility(View.INVISIBLE);
            child.findViewById(R.id.right_hint).setVisibility(View.INVISIBLE);
            child.setEnabled(true);
        }

        getCoinDrawable(currentIndex + 1);
    }

    private View testHintView;
    /**
     * Compares each visible cell's tagged Word with the current word: the match gets the sliding
     * hint and every other cell is dimmed.
     */
    private void onFinished() {
        SoundEffectPlayer.play("monster_runaway.mp3");
        Word wordAns = roundWords.get(currentIndex);

        int childCount = answerList.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = answerList.getChildAt(i);
            Word option = (Word) child.getTag();
            if (option.getId() == wordAns.getId()) {
                setHintShown(child, true);
            }
            else {
                setHintShown(child, false);
            }
        }
    }

    private void setHintShown(View view, boolean shown) {
        if (shown) {
            // slide the hint in from its bottom-right corner
            View rightHint = view.findViewById(R.id.right_hint);
            rightHint.setVisibility(View.VISIBLE);
            // The hint starts offset by its own measured size and animates back to zero over
            // 300ms; if it has not been measured yet, the offsets are zero and it simply appears.
            rightHint.setTranslationX(rightHint.getMeasuredWidth());
            rightHint.setTranslationY(rightHint.getMeasuredHeight());
            rightHint.animate().translationX(0).translationY(0).setDuration(300);
        }
        else {
            view.findViewById(R.id.disable_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Position in roundWords of the word being asked; set only in getCoinDrawable.
     */
    private int currentIndex;

    /**
     * Moves to the word at itemPosition; at or past the end of roundWords it shows the result
     * dialog instead and leaves currentIndex unchanged.
     */
    protected void getCoinDrawable(int itemPosition) {
        if (itemPosition >= ListUtils.size(roundWords)) {
            openTestScore();

            return;
        }

        Word word = roundWords.get(itemPosition);
        currentIndex = itemPosition;

        wordNameView.setText(word.getName());
        playAudioOnly(word.getString("audio"));

        testHintView.setVisibility(View.VISIBLE);

        // reshuffle the options, moving each one in the adapter
        Random rand = new Random();
        // Each pass pulls the item at i and reinserts it at a random index, reporting that single
        // move so cells animate to new places instead of being rebound; with four options, i=0 and
        // newIndex=2 moves the first picture to third place.
        for (int i = 0; i < shuffledWords.size(); ++i) {
            int newIndex = rand.nextInt(shuffledWords.size());
            Word swap = shuffledWords.remove(i);
            shuffledWords.add(newIndex, swap);
            answerAdapter.notifyItemMoved(i, newIndex);
        }
    }


    @Override
    protected int getDefaultGrade(boolean needScore) {
        return 2;
    }

    private class ResultDialog extends BottomPopDialog {
        private final Context context;
        private ImageView backgroundView;

        public ResultDialog(Context context) {
            super(context);
            // With both flags off, the delayed runnable in openTestScore is what closes the
            // dialog.
            setCancelable(false);
            setCanceledOnTouchOutside(false);

            this.context = context;
            View view = LayoutInflater.from(this.context).inflate(R.layout.result_dialog_match, null);
            backgroundView = (ImageView) view.findViewById(R.id.background);
            setContentView(view);
        }

        public void playSuccess() {
            backgroundView.setImageResource(R.drawable.bg_match_voice_result);
            SoundEffectPlayer.play("great.mp3");
        }
    }

    private ResultDialog resultDialog;
    private void openTestScore() {
        if (resultDialog == null) {
            resultDialog = new ResultDialog(ConnectSoundToPicActivity.this);
        }
        resultDialog.playSuccess();
        resultDialog.show();

        // After one second the dialog closes and startAt cuts the next batch; startAt ignores its
        // argument, and wordOffset decides what comes next.
        wordNameView.postDelayed(new Runnable() {
            @Override
            public void run() {
                resultDialog.dismiss();
                startAt(-1);
            }
        }, 1000);
    }

    /**
     * The reward starts 27dp left of the tick icon's on-screen rectangle, and its amount is the
     * grade.
     */
    private void flyIconTo(View view, int pos) {
        Rect frame = new Rect();
        Point p = new Point();
        View rightIcon = view.findViewById(R.id.ic_right);
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.getGlobalVisibleRect(frame, p);

        showCoinReward(frame.left - DisplayUtils.dpToPx(this, 27), frame.top, updateCoinCount(), pos);
    }

    private int updateCoinCount() {
        return this.grade;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_sound_to_pic;
    }

    @Override
    protected void startAt(int position) {
        int pictureCount = 4;

        // rounds take 4 words; a remainder of 3 to 6 words becomes the last round
        int left = ListUtils.size(testWords) - wordOffset;
        // Seven or more left gives a round of four that still leaves at least three for later;
        // three to six left become one final round; fewer than three submit the grade. With 11
        // words the rounds are 4, 4 (7 left), then 3; with 10 words they are 4, then 6.
        if (left >= 4 * 2 - 1) {
            pictureCount = 4;
        }
        else if (left == 3 || left == 4
                || left == 5 || left == 6) {
            pictureCount = left;
        }
        else {
            submitGrade();
            return;
        }

        roundWords.clear();
        shuffledWords.clear();
        for (int i = 0; i < pictureCount; ++i) {
            roundWords.add(testWords.get(wordOffset));
            wordOffset++;
        }
        shuffledWords.addAll(roundWords);

        progressBar.setProgress(progressBar.getProgress() + 1);

        answerList.setVisibility(View.VISIBLE);

        // Up to four pictures use two columns; five or six use three.
        if (pictureCount <= 4) {
            layoutManager = new GridLayoutManager(this, 2);
        }
        else {
            layoutManager = new GridLayoutManager(this, 3);
        }
        answerList.setLayoutManager(layoutManager);
        answerAdapter.notifyDataSetChanged();

        Collections.shuffle(shuffledWords);

        getCoinDrawable(0);
    }

    @Override
    protected void startTest() {
        // Replays the current word's audio, guarded so nothing plays while currentIndex is past
        // the round.
        findViewById(R.id.play_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentIndex < ListUtils.size(roundWords)) {
                    Word word = roundWords.get(currentIndex);
                    playAudioOnly(word.getString("audio"));
                }
            }
        });

        wordNameView = (TextView) findViewById(R.id.word_name);
        playAudioButton = (ImageView)findViewById(R.id.play_audio);

        answerAdapter = new OptionAdapter();
        // answerList is looked up in onCreate, so startTest has to run after it.
        answerList.setAdapter(answerAdapter);

        testHintView = findViewById(R.id.test_hint);
        super.startTest();

        int pictureCount = 4;
        int left = ListUtils.size(testWords) / pictureCount;
        int left2 = ListUtils.size(testWords) % pictureCount;

        // The maximum matches the round count startAt produces: full groups of four, plus one only
        // when the remainder is at least three. For 10 words, 10/4=2 and 10%4=2, giving 2 rounds
        // (4 then 6); for 11 words it is 2 plus 1, giving 3.
        progressBar.setMax(left2 >= 3 ? left + 1 : left);

        answerList.addItemDecoration(new SpacingDecoration(DisplayUtils.dpToPx(this, 4)));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sound ids for the effects are requested once, when the screen is created.
        SoundEffectPlayer.getSoundId("monster_runaway.mp3");
        SoundEffectPlayer.getSoundId("action_feedback_success.mp3");
        SoundEffectPlayer.getSoundId("action_tap.mp3");
        SoundEffectPlayer.getSoundId("great.mp3");

        answerList = (RecyclerView) findViewById(R.id.word_answers);
        layoutManager = new GridLayoutManager(this, 2);
        answerList.setLayoutManager(layoutManager);
    }
}
