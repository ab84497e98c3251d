/*
 * Runs a quiz round in which each test word's description is shown and the learner taps the
 * matching card in a two-column grid of answers. startTest wires the grid and adapter. startAt
 * loads the word at an index into the shared answers list that the adapter reads. The card click
 * handler scores each tap. onDelayedTick logs and saves the word's result and, 300 ms later, calls
 * startAt with the next index; once the index passes the last word, the grade is submitted a
 * single time, guarded by the finished flag.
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
import com.privoza.client.model.Word;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class GuessByMeaningActivity extends BaseTestActivity {
    private TextView wordNameView;
    private RecyclerView answersView;
    private AnswerAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Index into testWords of the word on screen; onDelayedTick advances from it.
     */
    private int currentIndex;
    private Word currentWord;
    private List<Word> answers = new ArrayList<>();
    /**
     * Per-word score, reset to 5 in startAt; each wrong tap subtracts 2, so three wrong taps leave
     * -1, which is saved as 0 through Math.max.
     */
    private int score = 5;
    /**
     * Coin points gained on the current word, passed to practiceData.saveWordResult with the score.
     */
    private int earnedPoints = 0;
    /**
     * Set on the first arrival past the last word so that a repeated call to startAt cannot submit
     * the grade twice.
     */
    private boolean finished = false;

    @Override
    protected String getPracticeType() {
        return "guess_by_meaning";
    }

    @Override
    protected void preloadWordImages(Word word) {
        preloadImage(word.getImage());

        // Warms the first image of every answer card as well; a word without an answers list skips
        // this loop.
        List<Word> answers = word.getList(Word.class, "answers");
        if (answers != null) {
            for (Word w : answers) {
                preloadImage(w.getImageAt(0));
            }
        }
    }

    @Override
    protected int getDefaultGrade(boolean correct) {
        // The grade is 1 whether or not the answer was right.
        return 1;
    }

    @Override
    protected void startAt(int index) {
        // Past the end of the list: submit the grade on the first arrival only, and leave the
        // views untouched.
        if (index >= ListUtils.size(testWords)) {
            if (!finished) {
                finished = true;
                submitGrade();
            }
            return;
        }

        currentIndex = index;
        // Per-word state is reset before the new word appears; the answers list is refilled in
        // place because the adapter reads this same list object.
        score = 5;
        earnedPoints = 0;
        currentWord = testWords.get(index);
        wordNameView.setText(currentWord.getString("wordDesc"));
        progressBar.setProgress(index + 1);
        answers.clear();
        answers.addAll(currentWord.getList(Word.class, "answers"));
        // The grid is shown again, and rebinding each card fades it back to full opacity after 200
        // ms, undoing the fade-out that onDelayedTick started.
        answersView.setVisibility(View.VISIBLE);
        // notify the recycler view update
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void startTest() {
        // Looked up here, not in onCreate: cached words start the test inside super.onCreate.
        answersView = (RecyclerView) findViewById(R.id.word_answers);
        // Two answer cards per row.
        layoutManager = new GridLayoutManager(this, 2);
        answersView.setLayoutManager(layoutManager);
        adapter = new AnswerAdapter();
        answersView.setAdapter(adapter);
        wordNameView = (TextView) findViewById(R.id.word_name);

        // startAt reads wordNameView, answersView and adapter, so they are assigned before the
        // base class continues the test.
        super.startTest();

        progressBar.setMax(ListUtils.size(testWords));
        // Adds 4 dp on every side of each card, so neighbouring cards sit 8 dp apart.
        answersView.addItemDecoration(new SpacingItemDecoration(DisplayUtils.dpToPx(this, 4)));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls getSoundId on each clip this screen plays later, ahead of the first tap.
        SoundEffectPlayer.getSoundId("monster_runaway.mp3");
        SoundEffectPlayer.getSoundId("action_feedback_success.mp3");
        SoundEffectPlayer.getSoundId("action_tap.mp3");
        SoundEffectPlayer.getSoundId("great.mp3");
    }

    @Override
    protected void onDelayedTick() {
        // Resets only the cards currently attached to the grid: check icon and hint hidden, clicks
        // enabled again, then a 200 ms fade-out.
        int n = answersView.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = answersView.getChildAt(i);
            child.findViewById(R.id.ic_right).setVisibility(View.INVISIBLE);
            child.findViewById(R.id.right_hint).setVisibility(View.INVISIBLE);
            child.setEnabled(true);
            child.animate().alpha(0).setDuration(200);
        }

        // answerLog gets every word id, comma-terminated; correctWords gets only words answered
        // with no wrong tap, since any miss drops score below 5.
        answerLog.append(currentWord.getId()+",");

        if (score == 5) {
            correctWords.append(currentWord.getId()+",");
        }

        // Saves the floored score together with the coin points earned on this word.
        practiceData.saveWordResult(currentWord, Math.max(0, score), getPracticeType(), earnedPoints);

        // The short delay lets the fade-out begin before startAt swaps in the next word's answers.
        answersView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAt(currentIndex + 1);
            }
        }, 300);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guess_by_meaning;
    }

    private int onFinished() {
        // Returns the current grade; showRightHint passes it as the coin amount.
        return grade;
    }

    private void showWrongHint(View anchor) {
        final View rightHint = anchor.findViewById(R.id.right_hint);

        SoundEffectPlayer.play("monster_runaway.mp3");

        rightHint.setVisibility(View.VISIBLE);
        // The hint starts shifted by its own measured width and height toward the lower right,
        // then slides into place over 300 ms.
        rightHint.setTranslationX(rightHint.getMeasuredWidth());
        rightHint.setTranslationY(rightHint.getMeasuredHeight());

        rightHint.animate().translationX(0).translationY(0).setDuration(300);

        // After one second the slide back starts, and the hint is set invisible in the same step.
        rightHint.postDelayed(new Runnable() {
            @Override
            public void run() {
                rightHint.animate().translationX(rightHint.getMeasuredWidth()).translationY(rightHint.getMeasuredHeight()).setDuration(300);
                rightHint.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    private void showRightHint(View anchor, int duration) {
        Rect rect = new Rect();
        Point globalOffset = new Point();
        View rightIcon = anchor.findViewById(R.id.ic_right);
        rightIcon.setVisibility(View.VISIBLE);
        rightIcon.getGlobalVisibleRect(rect, globalOffset);
        // The coin reward starts 27 dp left of the check icon's on-screen left edge, level with
        // its top.
        showCoinReward(rect.left - DisplayUtils.dpToPx(this, 27), rect.top, onFinished(), duration);
    }

    private class AnswerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView answerImage;
        View rightHintView;
        View rightIconView;
        TextView wordNameView;
        TextView plainTextView;
        View picAndTextView;

        public AnswerViewHolder(View itemView) {
            super(itemView);
            answerImage = (ImageView) itemView.findViewById(R.id.word_pic);
            rightHintView = itemView.findViewById(R.id.right_hint);
            rightIconView = itemView.findViewById(R.id.ic_right);
            plainTextView = (TextView) itemView.findViewById(R.id.plain_text);
            wordNameView = (TextView) itemView.findViewById(R.id.word_name);
            picAndTextView = itemView.findViewById(R.id.pic_and_text);
            itemView.setEnabled(true);
            itemView.setOnClickListener(this);
        }

        public void bind(Word w) {
            // no image, fallback to name only mode
            if (w.getImageAt(0) == null) {
                // Without a first image, the card shows only the name in the plain text view;
                // otherwise it shows the image together with the name.
                plainTextView.setVisibility(View.VISIBLE);
                picAndTextView.setVisibility(View.GONE);
                plainTextView.setText(w.getName());
            } else {
                plainTextView.setVisibility(View.GONE);
                picAndTextView.setVisibility(View.VISIBLE);
                wordNameView.setText(w.getName());
                ListUtils.loadImage(answerImage, w.getImageAt(0), 0);
            }

            // The Word is kept as the view tag; the fade-in after 200 ms pairs with the fade-out
            // in onDelayedTick.
            itemView.setTag(w);
            answersView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnswerViewHolder.this.itemView.animate().alpha(1).setDuration(200);
                }
            }, 200);
            rightHintView.setVisibility(View.INVISIBLE);
            rightIconView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(final View v) {
            // The adapter position indexes the shared answers list, which startAt keeps in step
            // with the adapter.
            final Word answer = answers.get(getPosition());
            if (answer.getBoolean("correct")) {
                // The correct card is disabled so that further taps are ignored until
                // onDelayedTick enables it again.
                v.setEnabled(false);
                // If this card's own hint is already visible, only the check icon is shown and
                // onDelayedTick runs after 500 ms; otherwise the coin reward plays and the grade
                // is added to this word's points.
                if (v.findViewById(R.id.right_hint).isShown()) {
                    v.findViewById(R.id.ic_right).setVisibility(View.VISIBLE);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onDelayedTick();
                        }
                    }, 500);
                } else {
                    showRightHint(v, 3);
                    earnedPoints += grade;
                }

                // Marks the chosen answer on the Word object itself.
                answer.putBoolean("is_selected", true);
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.animate().alpha(0).setDuration(200);
                    }
                }, 300);
            } else {
                // A wrong tap costs 2 points and leaves the card enabled, so the card can be
                // tapped again.
                score -= 2;
                showWrongHint(v);
            }
        }
    }

    private class AnswerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return ListUtils.size(answers);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AnswerViewHolder(getLayoutInflater().inflate(R.layout.guess_by_meaning_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Word word = getItem(position);
            ((AnswerViewHolder)holder).bind(word);
        }

        @Override
        public long getItemId(int position) {
            // Each answer's Word id serves as its row id.
            return getItem(position).getId();
        }

        public Word getItem(int position) {
            return answers.get(position);
        }
    }

    /**
     * Gives each card the same margin on all four sides.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingItemDecoration(int spacing) {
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
