/*
 * Runs a listening test: for each word its audio plays, its name shows, and four picture cards are
 * filled from its "answers" list. A tap compares the tapped card's answer id with the current
 * word's id. A first correct tap shows the check icon and a coin reward, records the word as
 * correct and disables that card; a wrong tap plays a sound, reveals which card was right and
 * records the word as wrong. The current word is the testWords entry at pendingCount, which
 * startAt sets and onDelayedTick advances by one.
 */
package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.Word;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.WordPicCheckableCard;

import java.util.List;

/**
 * 听声音选出一个对应图片（单独发音）
 */
public class SelectPicBySoundActivity extends BaseTestActivity implements View.OnClickListener{
    private TextView wordName;
    private WordPicCheckableCard card1;
    private WordPicCheckableCard card2;
    private WordPicCheckableCard card3;
    private WordPicCheckableCard card4;

    /**
     * Wrong-answer feedback: the card whose answer id matches the current word gets the sliding
     * hint and the others get the disable overlay. Each card has its own try, so a short answers
     * list only skips the missing cards.
     */
    private void onFinished() {
        SoundEffectPlayer.play("monster_runaway.mp3");
        List<Word> answers = testWords.get(pendingCount).getList(Word.class,"answers");
        Word current = testWords.get(pendingCount);
        try{
            showAnswerFeedback(card1, answers.get(0).getId() == current.getId());
        }catch(Exception ex){}
        try{
            showAnswerFeedback(card2, answers.get(1).getId() == current.getId());
        }catch(Exception ex){}
        try{
            showAnswerFeedback(card3, answers.get(2).getId() == current.getId());
        }catch(Exception ex){}
        try{
            showAnswerFeedback(card4, answers.get(3).getId() == current.getId());
        }catch(Exception ex){}
    }

    /**
     * Prepares a card for a new word by hiding all three feedback views and undoing the disable
     * set after a correct tap.
     */
    private void clearFeedback(View v){
        v.findViewById(R.id.ic_right).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.disable_view).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.right_hint).setVisibility(View.INVISIBLE);
        v.setEnabled(true);
    }

    private void showCorrectStar(View cardView,int scoreType){
        Rect rect = new Rect();
        Point point = new Point();
        View ic_right = cardView.findViewById(R.id.ic_right);
        ic_right.setVisibility(View.VISIBLE);
        ic_right.getGlobalVisibleRect(rect, point);
        // The coin starts 20dp, converted through DisplayUtils.dpToPx, above and left of the check
        // icon's on-screen top-left corner.
        showCoinReward(rect.left - DisplayUtils.dpToPx(this,20),rect.top - DisplayUtils.dpToPx(this,20) ,grade,scoreType);
    }

    private void showAnswerFeedback(View v,boolean isCorrect){
        if(isCorrect)
        {
            View rightHint = v.findViewById(R.id.right_hint);
            rightHint.setVisibility(View.VISIBLE);
            // The hint slides in from the bottom-left: one 60px wide and 40px high starts offset
            // by (-60, +40) and reaches (0, 0) in 300ms. The hint is INVISIBLE rather than GONE,
            // so it already has a measured size.
            rightHint.setTranslationX(-rightHint.getMeasuredWidth());
            rightHint.setTranslationY(rightHint.getMeasuredHeight());
            rightHint.animate().translationX(0).translationY(0).setDuration(300);
        }else{
            v.findViewById(R.id.disable_view).setVisibility(View.VISIBLE);
        }
    }

    private void onAnswerChosen(View optionCard) {
        Word current = testWords.get(pendingCount);
        List<Word> answers = current.getList(Word.class,"answers");
        Word wordChosen = null;
        View numericV = null;
		// A short or missing answers list throws here; the catch leaves wordChosen null, so the
		// return below ignores a tap on a card without an answer.
		try {
            int id = optionCard.getId();
			if (id == card1.getId()) {
                wordChosen = answers.get(0);
                numericV = card1;
            } else if (id == card2.getId()) {
                wordChosen = answers.get(1);
                numericV = card2;
            } else if (id == card3.getId()) {
                wordChosen = answers.get(2);
                numericV = card3;
            } else if (id == card4.getId()) {
                wordChosen = answers.get(3);
                numericV = card4;
            }
		}catch (Exception ex) {
        }
        if(wordChosen == null || card1 == null) return;
        answerLog.append(current.getId() + ",");
        if(testWords.get(pendingCount).getId() == wordChosen.getId()) { //回答正确
            // The hint is visible only after a wrong tap revealed it, so this branch is the user
            // then tapping the revealed card: no reward, and the next word starts 500ms later.
            if(numericV.findViewById(R.id.right_hint).isShown())//第二次回答正确
            {
                //第二次答对
                numericV.findViewById(R.id.ic_right).setVisibility(View.VISIBLE);
                numericV.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onDelayedTick();
                    }
                },500);
            }else{//第一次答对
                // The reward uses score type 3, and the word is saved as correct with the current
                // grade; a wrong answer below is saved with grade 0.
                showCorrectStar(numericV,3);
                correctWords.append(current.getId() + ",");
                practiceData.saveWordOutcome(current, true, getPracticeType(), grade);
            }
            numericV.setEnabled(false); //不允许修改答案。
        }else{//回答错误
            onFinished();
            practiceData.saveWordOutcome(current, false, getPracticeType(),0);
        }
    }

    @Override
    protected String getPracticeType() {
        return "select_picture_by_sound";
    }

    @Override
    protected int getDefaultGrade(boolean isPositive) {
        return 2;
    }

    @Override
    protected void startAt(int pos) {
        // Past the last word the grade is submitted instead of loading cards.
        if (pos >= ListUtils.sizeOf(testWords)) {
            submitGrade();
        } else {
            pendingCount = pos;
            Word w = testWords.get(pos);
            playAudioOnly(w.getString("audio"));
            wordName.setText(w.getName());
            progressBar.setProgress(pos + 1);
            List<Word> answers = w.getList(Word.class,"answers");
            // Each card is cleared before its answer is read, so a card with no answer ends up
            // cleared, with a null image and its earlier click listener.
            try
            {
                clearFeedback(card1);
                card1.loadImage(answers.get(0).getImage());
                card1.setOnClickListener(this);
            }catch(Exception ex)
            {
                card1.loadImage(null);
            }
            try
            {
                clearFeedback(card2);
                card2.loadImage(answers.get(1).getImage());
                card2.setOnClickListener(this);
            }catch(Exception ex)
            {
                card2.loadImage(null);
            }
            try
            {
                clearFeedback(card3);
                card3.loadImage(answers.get(2).getImage());
                card3.setOnClickListener(this);
            }catch(Exception ex)
            {
                card3.loadImage(null);
            }
            try
            {
                clearFeedback(card4);
                card4.loadImage(answers.get(3).getImage());
                card4.setOnClickListener(this);
            }catch(Exception ex)
            {
                card4.loadImage(null);
            }
        }
    }

    @Override
    protected void startTest() {
        wordName = (TextView)findViewById(R.id.word_name);
        card1 = (WordPicCheckableCard)findViewById(R.id.word_1);
        card2 = (WordPicCheckableCard)findViewById(R.id.word_2);
        card3 = (WordPicCheckableCard)findViewById(R.id.word_3);
        card4 = (WordPicCheckableCard)findViewById(R.id.word_4);
        findViewById(R.id.play_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replays only while pendingCount still indexes into testWords, so a tap after the
                // last word does nothing.
                if(pendingCount < ListUtils.sizeOf(testWords)){
                    Word w = testWords.get(pendingCount);
                    playAudioOnly(w.getString("audio"));
                }
            }
        });

        // Views are bound before the base startTest so they exist when startAt later uses them.
        super.startTest();
    }

    @Override
    public void onClick(View view) {
        SoundEffectPlayer.play("action_tap.mp3");
        onAnswerChosen(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up both effect ids at creation, before any tap plays them; the returned ids are
        // not kept.
        SoundEffectPlayer.getSoundId("monster_runaway.mp3");
        SoundEffectPlayer.getSoundId("action_tap.mp3");
    }

    @Override
    protected void onDelayedTick() {
        startAt(pendingCount + 1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_pic_by_sound;
    }

}
