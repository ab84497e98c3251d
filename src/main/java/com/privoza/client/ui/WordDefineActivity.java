/*
 * Multiple-choice test screen: each word shows a picture or its name, plays its audio and offers
 * up to three definitions. startAt loads the word at an index and fills the answer views, and
 * clicks go through onAnswerClicked. A correct first pick flies a coin reward and saves the
 * outcome. A wrong pick plays a miss sound, reveals the right answer and saves a zero grade, after
 * which tapping the revealed answer moves on to the next word. Running past the last word submits
 * the grade.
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

public class WordDefineActivity extends BaseTestActivity implements View.OnClickListener {
	private ImageView wordPic;
	private View answer1;
	private View answer2;
	private View answer3;
	private TextView wordName;
	private TextView wordNameSecondary;
	/**
	 * Index into testWords of the word now shown; the play buttons and onDelayedTick read it.
	 */
	private int currentIndex;

	// plays the miss sound and reveals which answer was correct
	private void onFinished() {
		SoundEffectPlayer.play("monster_runaway.mp3");
		List<Word> words = testWords.get(currentIndex).getList(Word.class, "answers");
		Word wordDef = testWords.get(currentIndex);

		// Each slot is wrapped on its own so a word with fewer than three answers still gets hints
		// on the slots it has; the missing index throws and is ignored.
		try {
			Word work = words.get(0);
			showRightHint(answer1, work.getBoolean("correct"));
		} catch (Exception e) {}
		try {
			Word work = words.get(1);
			showRightHint(answer2, work.getBoolean("correct"));
		} catch (Exception e) {}
		try {
			Word work = words.get(2);
			showRightHint(answer3, work.getBoolean("correct"));
		} catch (Exception e) {}

	}

	private void resetOption(View answer) {
		answer.findViewById(R.id.right_hint).setVisibility(View.INVISIBLE);
		answer.setEnabled(true);
	}

	/**
	 * Only a correct answer gets the hint, which starts shifted right by its own measured width
	 * and slides back into place over 300 ms.
	 */
	private void showRightHint(View answerView, boolean correct) {
		if (correct) {
			View hint = answerView.findViewById(R.id.right_hint);
			hint.setVisibility(View.VISIBLE);
			hint.setTranslationX(hint.getMeasuredWidth());
			hint.animate().translationX(0).setDuration(300);
		}
	}

	private void onAnswerClicked(View v) {

		Word wordDef = testWords.get(currentIndex);
		List<Word> words = wordDef.getList(Word.class, "answers");
		int id = v.getId();
		Word word = null;

		// Maps the clicked view to its answer slot; a slot with no answer leaves word null and the
		// click is dropped below.
		try {
			if (id == answer1.getId()) {
				word = words.get(0);
				v = answer1;
			} else if (id == answer2.getId()) {
				word = words.get(1);
				v = answer2;
			} else if (id == answer3.getId()) {
				word = words.get(2);
				v = answer3;
			}
		} catch (Exception e) {}

		if (word == null || answer1 == null) {
			return;
		}
		// Every counted click is logged, so a word answered wrong and then right appears twice.
		answerLog.append(wordDef.getId()+",");
		if (word.getBoolean("correct")) {
			// The hint shows only after a wrong pick revealed it, so this tap just moves to the
			// next word after 500 ms, with no reward and no second outcome saved.
			if (v.findViewById(R.id.right_hint).isShown()) {
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						onDelayedTick();
					}
				}, 500);
			} else {
				// A first-try correct pick gets the reward and is recorded; this branch doesn't
				// start the next word itself.
				animateHintFlight(v);
				correctWords.append(wordDef.getId()+",");
				practiceData.saveWordOutcome(wordDef, true, getPracticeType(), grade);
			}
			// Disabling the correct slot stops repeat taps on it; resetOption re-enables it for
			// the next word.
			v.setEnabled(false);
		} else {
			// reveal the correct answer
			onFinished();
			// The wrong slot stays enabled, and the word only advances once the revealed answer is
			// tapped.
			practiceData.saveWordOutcome(wordDef, false, getPracticeType(), 0);
		}
	}

	private void animateHintFlight(View answer) {
		Rect outView = new Rect();
		Point offset = new Point();
		answer.findViewById(R.id.right_hint).getGlobalVisibleRect(outView, offset);
		// Places the coin reward 16 dp left of and above the hint's on-screen top-left corner.
		showCoinReward(outView.left-DisplayUtils.dpToPx(this, 16), outView.top-DisplayUtils.dpToPx(this, 16), grade, 3);
	}

	@Override
	protected String getPracticeType() {
		return "define";
	}

	@Override
	protected int getDefaultGrade(boolean manual) {
		// The grade is 2 whether manual is true or false.
		return manual ? 2 : 2;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_word_define;
	}

	@Override
	protected void startAt(int index) {
		// Past the last word, such as index 10 with 10 words, the test ends and the grade is
		// submitted instead of showing a word.
		if (index >= ListUtils.size(testWords)) {
			submitGrade();
			return;
		}
		currentIndex = index;
		final Word wordDef = testWords.get(index);

		String url = wordDef.getImageAt(0);
		// With no image the picture card is hidden and the name moves to the second card.
		if (url == null) {
			findViewById(R.id.word_card).setVisibility(View.GONE);
			findViewById(R.id.word_card_2).setVisibility(View.VISIBLE);
			wordNameSecondary.setText(wordDef.getName());
		} else {
			findViewById(R.id.word_card).setVisibility(View.VISIBLE);
			findViewById(R.id.word_card_2).setVisibility(View.GONE);

			ListUtils.loadImage(wordPic, url, 0);
			wordName.setText(wordDef.getName());
		}
		playAudioOnly(wordDef.getString("audio"));
		wordName.setText(wordDef.getName());
		// Progress is 1-based: the first word shows 1.
		progressBar.setProgress(index + 1);
		// each answer carries a "desc" text and a "correct" flag
		List<Word> words = wordDef.getList(Word.class, "answers");

		try {
			resetOption(answer1);
			TextView textView = (TextView) answer1.findViewById(R.id.text);
			Word word = words.get(0);
			textView.setText(word.getString("desc"));
			answer1.setOnClickListener(this);
		} catch (Exception e) {}
		try {
			resetOption(answer2);
			TextView textView = (TextView) answer2.findViewById(R.id.text);
			Word word = words.get(1);
			textView.setText(word.getString("desc"));
			answer2.setOnClickListener(this);
		} catch (Exception e) {}
		try {
			resetOption(answer3);
			TextView textView = (TextView) answer3.findViewById(R.id.text);
			Word word = words.get(2);
			textView.setText(word.getString("desc"));
			answer3.setOnClickListener(this);
			answer3.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			answer3.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void startTest() {
		wordPic = (ImageView) findViewById(R.id.word_pic);
		wordName = (TextView) findViewById(R.id.word_name);
		wordNameSecondary = (TextView) findViewById(R.id.word_name_2);
		answer1 = findViewById(R.id.answer_1);
		answer2 = findViewById(R.id.answer_2);
		answer2.setBackgroundResource(R.drawable.bg_word_define_item_2);
		answer3 = findViewById(R.id.answer_3);
		answer3.setBackgroundResource(R.drawable.bg_word_define_item_3);

		findViewById(R.id.play_audio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard keeps a tap after the last word from reading past the list.
				if (currentIndex < ListUtils.size(testWords)) {
					Word wordDef = testWords.get(currentIndex);
					playAudioOnly(wordDef.getString("audio"));
				}
			}
		});
		findViewById(R.id.play_audio_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentIndex < ListUtils.size(testWords)) {
					Word wordDef = testWords.get(currentIndex);
					playAudioOnly(wordDef.getString("audio"));
				}
			}
		});
		// Views and audio buttons are bound before the base class starts the test.
		super.startTest();
	}

	@Override
	public void onClick(View v) {
		onAnswerClicked(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requests sound ids for the three effects once at creation.
		SoundEffectPlayer.getSoundId("monster_runaway.mp3");
		SoundEffectPlayer.getSoundId("action_feedback_success.mp3");
		SoundEffectPlayer.getSoundId("action_tap.mp3");

	}

	@Override
	protected void onDelayedTick() {
		startAt(currentIndex + 1);
	}
}
