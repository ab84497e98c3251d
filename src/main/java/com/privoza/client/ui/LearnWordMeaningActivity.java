/*
 * Runs a listening quiz in which each word's audio plays and its name is shown, and the learner
 * taps the matching picture among the word's answer cards, laid out two per row. A tap on a card
 * whose word ids include the current word marks that card selected and fades it out. A wrong tap
 * lowers wrongCount by two and slides in a hint. onDelayedTick decides what follows: while correct
 * cards remain unselected it schedules an audio replay through delayHandler after 3 s, otherwise
 * it logs and saves the word's result and calls startAt with the next index. A startAt past the
 * last word submits the grade once.
 */
package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.Word;
import com.privoza.client.model.WordCard;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

/// 听单词选出对应的图片
public class LearnWordMeaningActivity extends BaseTestActivity {
    /**
     * Word at wordIndex, set by startAt and read by the replay handler, onFinished and
     * onDelayedTick.
     */
    private Word currentWord;
    private TextView wordNameView;
    private RecyclerView answersView;
    private OptionAdapter optionAdapter;
    /**
     * Answer cards of the current word, cleared and refilled in place by startAt; the adapter and
     * the click handler both index this same list.
     */
    private List<WordCard> currentAnswers = new ArrayList<>();
    private int wordIndex; // 当前单词编号
    private boolean finished = false;
    private GridLayoutManager gridManager; // 网格布局
    private boolean answerLocked; // 为 true 时忽略点击
    /**
     * Traced per word: no wrong tap leaves 5, one leaves 3, two leave 1, and three leave -1, which
     * onDelayedTick saves as 0 through Math.max; startAt resets it to 5.
     */
    private int wrongCount = 5; // 初始值为 5，每次答错减 2
    /**
     * Sum of grade over the correct taps that got full coin feedback; reset for each word and
     * passed to saveWordResult.
     */
    private int scoreTotal = 0;// 初始化总得分

    // 延时操作，无人选择时重播单词音频
    private Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Message 1 is the only one posted here, by onDelayedTick; it replays the current
            // word's audio, and an option click removes any pending one before judging the tap.
            switch (message.what) {
                case 1:
                    playAudioOnly(currentWord.getAudio());
                    break;
                default:
                    break;
            }
            super.handleMessage(message);
        }
    };

    /**
     * 延时发送 handler 消息
     *
     * @param what
     * @param delayMillis
     * @return
     */
    private final boolean sendDelayedMessage(int what, long delayMillis) {
        // Message.obtain takes a message from the platform pool; the result is false when the
        // message could not be queued.
        Message msg = Message.obtain();
        msg.what = what;
        return delayHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * 是否还有未被选中的正确选项
     *
     * @return
     */
    private boolean onFinished() {
        // Returns true as soon as one card contains the current word id and is not yet flagged
        // is_selected; with no cards, or with every such card selected, it returns false and
        // onDelayedTick wraps up the word.
        for (WordCard word : currentAnswers) {
            if (word.containsWordId(currentWord.getId()) && word.getBoolean("is_selected") == false) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getPracticeType() {
        return "learn_word_meaning";
    }

    @Override
    protected void preloadWordImages(Word word) {
        preloadImage(word.getImage());

        // The answers list may be absent, so card images are preloaded only when a non-null list
        // is found.
        List<WordCard> descriptions = word.getList(WordCard.class, "answers");
        if (descriptions != null) {
            for(WordCard option : descriptions) {
                preloadImage(option.getImage());
            }
        }
    }

    /**
     * 当前题目的金币数
     *
     * @return
     */
    private int updateCoinCount() {

        // The coin count shown for a correct answer is the base class grade, the same value added
        // to scoreTotal.
        return grade;
    }

    @Override
    protected int getDefaultGrade(boolean isQuestion) {
        // 默认一颗星
        return 1;
    }

    @Override
    protected void startAt(int index) {
        // An index at or past the end of testWords ends the test; with 10 words, startAt(10)
        // submits the grade and a second startAt(10) only returns, because finished is already
        // true.
        if (index >= ListUtils.sizeOf(testWords)) {
            if (!finished) {
                finished = true;
                submitGrade(); // 提交成绩
            }
            return;
        }

        wordIndex = index; // 记录当前单词编号
        wrongCount = 5; // 重置出错计数
        scoreTotal = 0; // 重置当前得分

        currentWord = testWords.get(index);

        playAudioOnly(currentWord.getString("audio"));
        // TextView 控件显示单词名字
        wordNameView.setText(currentWord.getName());

        // Progress is one-based: the first word sets 1 out of a maximum equal to the word count,
        // which startTest sets.
        progressBar.setProgress(index + 1);

        // The list is refilled rather than replaced, because the adapter reads currentAnswers
        // directly when notifyDataSetChanged rebinds the items.
        currentAnswers.clear();
        currentAnswers.addAll(currentWord.getList(WordCard.class, "answers"));

        answersView.setVisibility(View.VISIBLE);

        // 刷新选项列表
        optionAdapter.notifyDataSetChanged();
    }

    /**
     * 每一项元素的内间距
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * Applied to all four sides, so two neighbouring cards are separated by twice this value.
         */
        private int margin;

        public SpacingDecoration(int bothMargin) {
            this.margin = bothMargin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = margin;
            outRect.right = margin;
            outRect.bottom = margin;
            outRect.top = margin;
        }
    }

    @Override
    protected void startTest() {
        // Looked up here, not in onCreate: cached words start the test inside super.onCreate.
        answersView = (RecyclerView) findViewById(R.id.word_answers);
        gridManager = new GridLayoutManager(this, 2); // 每行显示2个元素
        answersView.setLayoutManager(gridManager);
        optionAdapter = new OptionAdapter();
        answersView.setAdapter(optionAdapter);
        findViewById(R.id.play_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against an empty word list, where index 0 has no word to play.
                if (wordIndex < ListUtils.sizeOf(testWords)) {
                    Word word = testWords.get(wordIndex);
                    playAudioOnly(word.getString("audio"));
                }
            }
        });
        wordNameView = (TextView) findViewById(R.id.word_name);

        // The adapter and the name view are built before this call, so any startAt it leads to can
        // use them.
        super.startTest();

        // The maximum equals the word count, matching the one-based progress set in startAt.
        progressBar.setMax(ListUtils.sizeOf(testWords));

        // 设置每项的间距
        answersView.addItemDecoration(new SpacingDecoration(DisplayUtils.dpToPx(this, 4)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each effect that the feedback methods play is requested by name once at creation; the
        // returned ids are not kept.
        SoundEffectPlayer.getSoundId("monster_runaway.mp3");
        SoundEffectPlayer.getSoundId("action_feedback_success.mp3"); // 答对音效
        SoundEffectPlayer.getSoundId("action_tap.mp3"); // 点击音效
        SoundEffectPlayer.getSoundId("great.mp3");
    }

    /**
     * 错误反馈
     */
    private void playWrongFeedback(View view) {
        SoundEffectPlayer.play("monster_runaway.mp3"); // 答错音效

        // 显示错误提示，一秒后隐藏
        final View wrongIcon = view.findViewById(R.id.right_hint); // 获取图标 View

        wrongIcon.setVisibility(View.VISIBLE); // 显示图标
        // 从右下角滑入 错误 图标
        wrongIcon.setTranslationX(wrongIcon.getMeasuredWidth());
        wrongIcon.setTranslationY(wrongIcon.getMeasuredHeight());
        wrongIcon.animate()
                .translationX(0)
                .translationY(0)
                .setDuration(300);

        // After 1 s the slide back starts and the icon is made invisible; until then isShown on it
        // returns true.
        wrongIcon.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 向右下角滑出，然后隐藏 错误 图标
                wrongIcon.animate()
                        .translationX(wrongIcon.getMeasuredWidth())
                        .translationY(wrongIcon.getMeasuredHeight())
                        .setDuration(300);
                wrongIcon.setVisibility(View.INVISIBLE);
            }
        }, 1000); // 延迟1秒钟隐藏 错误 图标
    }

    /**
     * 正确反馈
     */
    private void playRightFeedback(View view, int coinCount) {
        Rect rect = new Rect();
        Point p = new Point();
        final View rightIcon = view.findViewById(R.id.ic_right);

        rightIcon.setVisibility(View.VISIBLE); // 显示图标

        // 显示金币动画反馈
        rightIcon.getGlobalVisibleRect(rect, p); // 支持滚动列表的控件显示在正确位置
        // The coin animation starts 27 dp left of the check icon's on-screen left edge, level with
        // its top.
        int x = rect.left - DisplayUtils.dpToPx(this, 27);
        int y = rect.top;
        showCoinReward(x, y, updateCoinCount(), coinCount); // 显示反馈
    }

    /**
     * The clicked view passed to onClick is the item view, so its child lookups reach the icons of
     * this card only.
     */
    private class WordOptionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView pictureView;
        View hintView; // 错误提示
        View checkIcon; // 正确勾选
        View disableView; // 禁用时的遮罩

        public WordOptionHolder(View itemView) {
            super(itemView);
            pictureView = (ImageView) itemView.findViewById(R.id.word_picture);
            hintView = itemView.findViewById(R.id.right_hint);
            disableView = itemView.findViewById(R.id.disable_view);
            checkIcon = itemView.findViewById(R.id.ic_right);

            itemView.setEnabled(true);
            itemView.setOnClickListener(this);
        }

        public void bind(WordCard option) {
            ListUtils.loadImage(pictureView, option.getImage(), 0);
            // The card is kept as the tag, but the click handler reads the card from
            // currentAnswers by adapter position.
            itemView.setTag(option);

            // Items fade to alpha 0 after a correct tap and when a word ends; 200 ms after
            // binding, the new card fades back to full opacity.
            answersView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    itemView.animate()
                            .alpha(1f)
                            .setDuration(200);
                }
            }, 200);

            hintView.setVisibility(View.INVISIBLE);
            disableView.setVisibility(View.INVISIBLE);
            checkIcon.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(final View view) {
            if (answerLocked)
                return;
            delayHandler.removeMessages(1); // 取消待重播的单词音频
            // The adapter position indexes the same currentAnswers list that the adapter displays.
            WordCard opt = currentAnswers.get(getAdapterPosition());
            // A card is right when its word ids include the current word's id; more than one card
            // can match, and each must be tapped before the word ends.
            if (opt.containsWordId(testWords.get(wordIndex).getId())) {
                // A disabled item view no longer fires clicks, so an answered card cannot be
                // counted twice.
                view.setEnabled(false);

                // While the hint is visible, only the check mark shows, no coin or score is added,
                // and onDelayedTick is called from here after 500 ms.
                if (view.findViewById(R.id.right_hint).isShown()) { // 错误提示正在显示时只打勾
                    view.findViewById(R.id.ic_right).setVisibility(View.VISIBLE);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onDelayedTick();
                        }
                    }, 500);
                } else {
                    // Three coins go to the animation, while scoreTotal grows by grade.
                    playRightFeedback(view, 3);
                    // 累计得分
                    scoreTotal += grade;
                }
                // This flag is what onFinished reads to know that the correct card is done.
                opt.putBoolean("is_selected", true);
                // 淡出选项
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.animate()
                                .alpha(0f)
                                .setDuration(200);
                    }
                }, 300);
            } else {
                // Wrong cards stay enabled, so each repeated wrong tap lowers wrongCount again.
                wrongCount -= 2; // 答错一次，减 2
                playWrongFeedback(view);
            }
        }
    }

    private class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return ListUtils.sizeOf(currentAnswers);
        }

        @Override
        public int getItemViewType(int position) {
            // More than four cards switch to the small layout: 4 cards give type 1 and the large
            // item, while 6 cards give type 0 and the small item.
            return getItemCount() > 4 ? 0 : 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = viewType == 1 ? getLayoutInflater().inflate(R.layout.learn_word_meaning_item, parent, false)
                    : getLayoutInflater().inflate(R.layout.connect_words_option_item_small, parent, false);
            return new WordOptionHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            WordCard option = getItem(position);
            WordOptionHolder opt = (WordOptionHolder) holder;
            opt.bind(option);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        public WordCard getItem(int position) {
            return currentAnswers.get(position);
        }
    }

    @Override
    protected void onDelayedTick() {
        // onFinished returns true while a correct card is still unselected; the word then stays,
        // and its audio replays after 3 s unless a tap cancels the replay.
        if (onFinished()) {
            sendDelayedMessage(1, 3000);
        } else {
            // Each attached item has its icons, overlay and enabled state reset and fades out, so
            // recycled views start clean for the next word.
            int childCount = answersView.getChildCount();
            for(int i = 0; i < childCount; i++) {
                View child = answersView.getChildAt(i);
                // 隐藏图标
                child.findViewById(R.id.ic_right).setVisibility(View.INVISIBLE);
                // 隐藏遮罩
                child.findViewById(R.id.disable_view).setVisibility(View.INVISIBLE);
                // 隐藏答错提示
                child.findViewById(R.id.right_hint).setVisibility(View.INVISIBLE);

                child.setEnabled(true);
                child.animate()
                        .alpha(0f)
                        .setDuration(200);
            }
            answerLog.append(currentWord.getId() + ",");
            // Only a word answered with no wrong tap, with wrongCount still 5, is added to
            // correctWords; every word goes to answerLog.
            if (wrongCount == 5) { // 只有一次点对没错才有计数
                correctWords.append(currentWord.getId() + ",");
            }
            practiceData.saveWordResult(currentWord,Math.max(0, wrongCount),getPracticeType(), scoreTotal);
            // The next word starts 300 ms later, after the 200 ms fade-out has run.
            answersView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAt(wordIndex + 1);
                }
            }, 300);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_sound_to_pic;
    }
}
