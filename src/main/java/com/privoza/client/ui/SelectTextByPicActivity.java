/*
 * A multiple-choice test screen: each word shows its picture and up to four text answer slots,
 * which startAt fills from the word's "answers" list. startTest binds the views and the replay
 * button, then calls the base class. Every slot tap goes through onClick to handleAnswer, which
 * compares the chosen answer's id with the current word's id. A right first choice shows the coin
 * reward and saves a positive outcome; a wrong one calls onFinished to mark all slots and saves a
 * zero-grade outcome. currentIndex is the position shared by the replay button, handleAnswer and
 * onDelayedTick, and onDelayedTick advances it.
 */
package com.privoza.client.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.Word;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;

import java.util.List;

/**
 * The activity of select text by picture
 */
public class SelectTextByPicActivity extends BaseTestActivity implements View.OnClickListener {

	private ImageView wordImage;
	private View answerOne, answerTwo, answerThree, answerFour;
	/**
	 * Index into testWords of the word on screen. Only startAt assigns it, and only when the index
	 * is in range, so after the last word it still holds the last valid index.
	 */
	private int currentIndex;
	private View rightIcon;

	@Override
	protected String getPracticeType() {
		// Passed to every saved outcome in handleAnswer, so subclasses change how results are
		// filed by overriding it.
		return "select_text_by_picture";
	}

	@Override
	protected int getDefaultGrade(boolean skipped) {
		// The same grade, 2, is returned whether or not the word was skipped.
		return 2;
	}

	@Override
	protected void startAt(int index) {
		// Reaching the end submits instead of showing a word: with 5 test words, startAt(5) calls
		// submitGrade and leaves currentIndex at 4.
		if (index >= ListUtils.size(testWords)) {
			submitGrade();
			return;
		}
		currentIndex = index;
		Word word = testWords.get(index);
		ListUtils.loadImage(wordImage, word.getImage(), 0);
		// Progress is one-based, so index 0 shows progress 1.
		progressBar.setProgress(index + 1);
		// Each answer slot is filled in its own try block; the third and fourth slots are hidden
		// when the word has no answer for them, while the earlier slots still work.
		List<Word> answers = word.getList(Word.class, "answers");
		try {
			// Clears the previous word's tick, overlay and hint and re-enables the slot before the
			// new text goes in.
			resetAnswerView(answerOne);
			TextView tv = (TextView) answerOne.findViewById(R.id.text);
			Word answer = answers.get(0);
			tv.setText(answer.getName());
			answerOne.setOnClickListener(this);
		} catch (Exception ignored) {
		}
		try {
			resetAnswerView(answerTwo);
			TextView tv = (TextView) answerTwo.findViewById(R.id.text);
			Word answer = answers.get(1);
			tv.setText(answer.getName());
			answerTwo.setOnClickListener(this);
		} catch (Exception ignored) {
		}
		try {
			resetAnswerView(answerThree);
			TextView tv = (TextView) answerThree.findViewById(R.id.text);
			Word answer = answers.get(2);
			tv.setText(answer.getName());
			answerThree.setOnClickListener(this);
			answerThree.setVisibility(View.VISIBLE);
		} catch (Exception ignored) {
			// A word with only two answers makes answers.get(2) throw and lands here; INVISIBLE
			// keeps the slot's space so the other slots do not move.
			answerThree.setVisibility(View.INVISIBLE);
		}
		try {
			resetAnswerView(answerFour);
			TextView tv = (TextView) answerFour.findViewById(R.id.text);
			Word answer = answers.get(3);
			tv.setText(answer.getName());
			answerFour.setOnClickListener(this);
			answerFour.setVisibility(View.VISIBLE);
		} catch (Exception ignored) {
			answerFour.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void startTest() {
		wordImage = (ImageView)findViewById(R.id.word_pic);
		answerOne = findViewById(R.id.answer_1);
		answerTwo = findViewById(R.id.answer_2);
		answerThree = findViewById(R.id.answer_3);
		answerFour = findViewById(R.id.answer_4);
		rightIcon = findViewById(R.id.ic_right);

		// Reads currentIndex at tap time, so it replays whichever word is on screen; with an empty
		// testWords the bounds check makes the tap do nothing.
		findViewById(R.id.play_audio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentIndex < ListUtils.size(testWords)) {
					final Word word = testWords.get(currentIndex);
					playAudioOnly(word.getStringValue("audio"));
				}
			}
		});
		// The fields above are assigned before the base class starts the test.
		super.startTest();
	}

	@Override
	public void onClick(View v) {
		// Only the four answer slots are registered with this listener, so every call here is an
		// answer choice.
		handleAnswer(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This class plays monster_runaway itself, in onFinished.
		SoundEffectPlayer.preload("monster_runaway.mp3");
		SoundEffectPlayer.preload("action_feedback_success.mp3");
		SoundEffectPlayer.preload("action_tap.mp3");
	}


	@Override
	protected void onDelayedTick() {
		// Steps one word forward; startAt submits the grade once this passes the last word.
		startAt(currentIndex + 1);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_select_text_by_pic;
	}


	/**
	 * Reveals the answer after a wrong choice. The sound plays, then each slot that has an answer
	 * gets the sliding hint if its id matches the word, or the disable overlay if not. Slots past
	 * the end of the answers list are skipped by the catch blocks.
	 */
	private void onFinished() {
		SoundEffectPlayer.play("monster_runaway.mp3");
		List<Word> answers = testWords.get(currentIndex).getList(Word.class, "answers");
		Word answerIsWord = testWords.get(currentIndex);
		try {
			Word word = answers.get(0);
			showAnswerFeedback(answerOne, word.getId() == answerIsWord.getId());
		} catch (Exception ignored) {
		}
		try {
			Word word = answers.get(1);
			showAnswerFeedback(answerTwo, word.getId() == answerIsWord.getId());
		} catch (Exception ignored) {
		}
		try {
			Word word = answers.get(2);
			showAnswerFeedback(answerThree, word.getId() == answerIsWord.getId());
		} catch (Exception ignored) {
		}
		try {
			Word word = answers.get(3);
			showAnswerFeedback(answerFour, word.getId() == answerIsWord.getId());
		} catch (Exception ignored) {
		}
	}

	/**
	 * Undoes everything showAnswerFeedback and handleAnswer leave on a slot, including the
	 * disabled state set after a correct tap.
	 */
	private void resetAnswerView(View answerView) {
		answerView.findViewById(R.id.ic_right).setVisibility(View.INVISIBLE);
		answerView.findViewById(R.id.disable_view).setVisibility(View.INVISIBLE);
		answerView.findViewById(R.id.right_hint).setVisibility(View.INVISIBLE);
		answerView.setEnabled(true);
	}

	private void showAnswerFeedback(View answerView, boolean isRemited) {
		if (isRemited) {
			final View htv = answerView.findViewById(R.id.right_hint);
			htv.setVisibility(View.VISIBLE);
			// The hint starts shifted right by its own measured width and slides back to 0 over
			// 300 ms; with a width of 120 px it enters from 120 px to the right.
			final int offset = htv.getMeasuredWidth();
			htv.setTranslationX(offset);
			htv.animate().translationX(0).setDuration(300);
		} else {
			answerView.findViewById(R.id.disable_view).setVisibility(View.VISIBLE);
		}
	}

	private void handleAnswer(View v) {
		Word word = testWords.get(currentIndex);
		List<Word> answers = word.getList(Word.class, "answers");
		int id = v.getId();
		Word answerWord = null;
		View answerView = null;
		// A tap on a slot with no matching answer throws here and leaves answerWord null, so the
		// tap is ignored.
		try {
			if (id == answerOne.getId()) {
				answerWord = answers.get(0);
				answerView = answerOne;
			} else if (id == answerTwo.getId()) {
				answerWord = answers.get(1);
				answerView =  answerTwo;
			} else if (id == answerThree.getId()) {
				answerWord = answers.get(2);
				answerView = answerThree;
			} else if (id == answerFour.getId()) {
				answerWord = answers.get(3);
				answerView = answerFour;
			}
		} catch (Exception ignored) {
		}
		if (answerWord != null && answerOne != null) {
			// answer feedback
			answerLog.append(word.getId() + ",");
			if (testWords.get(currentIndex).getId() == answerWord.getId()) {
				// right_hint is only visible after onFinished revealed the answer following a
				// wrong choice. Tapping that slot then shows the tick and moves to the next word
				// after 500 ms, with no reward and no new outcome saved.
				if (answerView.findViewById(R.id.right_hint).isShown()) {
					answerView.findViewById(R.id.ic_right).setVisibility(View.VISIBLE);
					answerView.postDelayed(new Runnable() {
						@Override
						public void run() {
							onDelayedTick();
						}
					}, 500);
				} else {
					animateRightIcon(answerView);
					correctWords.append(word.getId() + ",");
					practiceData.saveWordOutcome(word, true, getPracticeType(), grade);
				}
				// A disabled view gets no further clicks, so the slot cannot be scored twice until
				// resetAnswerView runs for the next word.
				answerView.setEnabled(false);
			} else {
				// The word stays on screen after a miss, so the learner can then tap the revealed
				// right slot.
				onFinished();
				practiceData.saveWordOutcome(word, false, getPracticeType(), 0);
			}
		}
	}

	private void animateRightIcon(View v) {
		Rect src = new Rect();
		Point point = new Point();
		View icon = v.findViewById(R.id.ic_right);
		icon.setVisibility(View.VISIBLE);
		icon.getGlobalVisibleRect(src, point);
		// The coin starts 16 dp above and left of the tick's on-screen corner: a tick at (300,
		// 500) px on a density-2 screen gives (268, 468).
		showCoinReward(src.left - DisplayUtils.dpToPx(this, 16), src.top - DisplayUtils.dpToPx(this, 16), grade, 3);
	}
}
