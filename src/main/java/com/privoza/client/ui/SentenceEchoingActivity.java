/*
 * Sentence version of the follow-up recording test. The base class's per-word hooks are answered
 * from Sentence objects taken from "testSentences" in the loaded result. setCurrentWord stores
 * currentSentence, which the text, audio, image and result hooks read, so it has to run before
 * them. checkAllLoaded starts the audio downloads and image preloads. buildSubmitRequest sends one
 * entry per recording, each with the sentence id and the recording's URL.
 */
package com.privoza.client.ui;

import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.privoza.client.R;
import com.privoza.client.model.AudioFile;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Sentence;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class SentenceEchoingActivity extends FollowUpSoundActivity {

	private List<Sentence> sentences;
	private Sentence currentSentence;

	@Override
	protected int getTestWordCount() {
		return ListUtils.size(sentences);
	}

	@Override
	protected String getPracticeType() {
		return "sp_echoing";
	}

	@Override
	protected String getWordAudioName() {
		// Takes the sentence text by wordIndex instead of through currentSentence.
		return sentences.get(wordIndex).getSentence();
	}

	@Override
	protected int getWordPartCount() {
		// The parts are the sentence's images, and getWordPartText(i) returns the i-th image URL,
		// not text.
		return ListUtils.size(currentSentence.getImages());
	}

	@Override
	protected String getWordText() {
		return currentSentence.getSentence();
	}

	@Override
	protected String getWordAudioUrl() {
		return currentSentence.getAudio();
	}

	@Override
	protected void recordWordResult() {
		int sid = currentSentence.getId();
		answerLog.append(sid + ",");
		practiceData.saveSentenceEvaluation(currentSentence, starCountRecorded, score, "sp_echoing", starCount, 0);
		// Only two or more recorded stars count the sentence as correct; one star is logged but
		// not counted.
		if (starCountRecorded > 1) {
			correctWords.append(sid + ",");
		}

	}

	@Override
	protected int getCurrentWordId() {
		return currentSentence.getId();
	}

	@Override
	protected RequestBuilder buildSubmitRequest() {
		final JSONArray jsonArray = new JSONArray();
		for (AudioFile audioFile: records) {
			final JsonModel item = new JsonModel(null);
			// The sentence id comes from the recording's own "id" field, so each AudioFile must
			// carry the id of its sentence.
			item.putInt("sentenceId", audioFile.getInt("id"));
			item.putString("sentencePtype", getPracticeType());
			final JsonModel payload = new JsonModel(null);
			payload.putString("voice", audioFile.getUrl());
			item.putModel("payload", payload);
			jsonArray.add(item);
		}
		// grade is the entries as a JSON string, for example
		// [{"sentenceId":7,"sentencePtype":"sp_echoing","payload":{"voice":"<url>"}}].
		final RequestBuilder rb = new RequestBuilder(String.format("students/%d/words/saveWordSetSentenceGradePayload", studentId))
				.putParam("wordSetId", quizSetId)
				.putParam("grade", jsonArray.toJSONString());
		return rb;
	}

	@Override
	protected void loadTestWords(JsonModel result) {
		sentences = result.getList(Sentence.class, "testSentences");
	}

	@Override
	protected void setCurrentWord(int index) {
		currentSentence = sentences.get(index);
	}

	@Override
	protected String getWordPartText(int index) {
		return currentSentence.getImageUrl(index);
	}

	@Override
	protected boolean isWordIndexPastEnd(int index) {
		return index >= ListUtils.size(sentences);
	}

	@Override
	protected void startTest() {
		super.startTest();
		progressBar.setMax(ListUtils.size(sentences));
		// Set after super.startTest(), so this listener replaces any earlier one on the button and
		// plays the sentence at wordIndex.
		playAudioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (wordIndex < ListUtils.size(sentences)) {
					final Sentence sentence = sentences.get(wordIndex);
					playWordAudio(sentence.getStringValue("audio"));
				}
			}
		});

	}

	@Override
	protected void checkAllLoaded() {
		// Image counters are reset before the preloads; sentences without audio skip the download,
		// and each one preloads only its first image.
		loadedImageCount = 0;
		imageTotal = 0;
		for (Sentence word: sentences) {
			String audio = word.getStringValue("audio");
			if (audio != null) {
				downloadAudio(audio);
			}
			preloadImage(word.getFirstImageUrl());
		}
		// The test starts from here only when every audio file has already loaded and imagesReady
		// is set.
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
		int count = 0;
		for (Sentence sentence: sentences) {
			count += ListUtils.size(sentence.getSentence());
		}
		return count;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_sp_echoing;
	}
}
