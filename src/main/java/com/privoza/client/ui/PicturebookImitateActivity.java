/*
 * Runs a sentence-by-sentence imitation exercise for a picture book. loadData fetches the
 * paragraph and its list of sentences. startTest binds the views and starts at sentence zero, and
 * startAt shows each sentence and calls resumeAudio, after which onFinished or updateCoinCount
 * reveals the record view. Holding the record button drives the PronunciationEvaluator, whose
 * callbacks play the take back and rate it with stars; Next encodes the take into recordings
 * together with its score. After the last sentence the done options let the user redo everything,
 * play all takes in order, or submit them and save one grade built by buildGradeRequest.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.media.AacEncoder;
import com.privoza.client.media.EvaluatorCallback;
import com.privoza.client.media.PronunciationEvaluator;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.AudioFile;
import com.privoza.client.model.FileAttachment;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.ApiService;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PicturebookImitateActivity extends BaseAudioActivity implements View.OnClickListener, View.OnTouchListener, EvaluatorCallback {

	/**
	 * Counts upload callbacks that have returned in submitRecordings; it is reset there before any
	 * upload starts.
	 */
	private int submittedCount;

	private ImageView readingImage;
	private ImageView playAudioButton;
	private TextView readingText;

	private View recordView;
	private View recordButton;
	private ImageView recordVolumeImage;
	private View speakMonsterView;
	private ImageView monsterSpeakingImage;
	private View imitateResultView;
	private ImageView starOneImage;
	private ImageView starTwoImage;
	private ImageView starThreeImage;

	private MediaPlayer playAllPlayer;

	/**
	 * Index into recordings and answers used only while playing all takes back; it is separate
	 * from currentPosition so playback does not disturb the exercise position.
	 */
	private int currentIndex;
	/**
	 * Index in answers of the sentence being practised, set by startAt and reused by redo-one,
	 * recordSentenceScore and onDelayedTick.
	 */
	private int currentPosition;
	private boolean isPaused;
	/**
	 * rating, stars and coins are set together by showStars and read when Next is pressed, so they
	 * always describe the latest rated take.
	 */
	private int rating;
	private int stars;
	private int coins;
	private View rightMarkView;
	private View doneOptionView;

	private PronunciationEvaluator voiceRecorder;

	/**
	 * Score of the latest take, stored into the saved AudioFile by saveRecording.
	 */
	private float lastScore;
	/**
	 * Filled by onGradeSaved and passed to the score screen through createScoreIntent.
	 */
	private int paragraphResultId;
	/**
	 * One encoded take per sentence, appended in sentence order by Next and cleared by redo-all.
	 */
	private List<AudioFile> recordings = new ArrayList<>();

	private void showMonsterReady() {
		playAudioButton.setImageResource(R.drawable.picturebook_monster_read);
		playAudioButton.setEnabled(true);
	}

	private void showDoneOptions() {
		doneOptionView.setVisibility(View.VISIBLE);

		playAudioButton.setEnabled(false);
		monsterSpeakingImage.setVisibility(View.INVISIBLE);
		recordView.setVisibility(View.INVISIBLE);
		rightMarkView.setVisibility(View.INVISIBLE);
	}

	private void hideDoneOptions() {
		doneOptionView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds a JSON array with one entry per take, holding its sentence text, upload URL, duration
	 * and evaluation score. The sentence is looked up in answers by the take's index in
	 * recordings, so take i is paired with sentence i.
	 */
	private String buildPayloadJson() {
		JSONArray p = new JSONArray();
		for (AudioFile record : recordings) {
			JSONObject j = new JSONObject();
			j.put("sentence", answers.get(recordings.indexOf(record)).getString("content"));
			j.put("voice", record.getUrl());
			j.put("duration", record.getDuration());
			j.put("evalScore", record.getFloat("evalScore"));

			p.add(j);
		}

		return p.toJSONString();
	}

	/**
	 * Mean evaluation score over all takes, or 0 when there are none. Scores 4.0 and 2.0 give 6.0
	 * / 2 = 3.0.
	 */
	private float averageScore() {
		float total = 0;
		for (AudioFile record: recordings) {
			total += record.getFloat("evalScore");
		}

		int count = ListUtils.size(recordings);
		return (count == 0) ? total : total / count;
	}

	/**
	 * Holds the extras shared by openCatalogueScore and openQuizSetScore, which each add their own
	 * extras before starting the screen.
	 */
	private Intent createScoreIntent() {
		Intent intent = new Intent(this, PicturebookTestScoreActivity.class);
		intent.putExtra("studentId", studentId);
		intent.putExtra("test_url", testUrl);
		intent.putExtra("current_type", "pp_imitate");
		intent.putExtra("got_coin_count", gotCoinCount);
		intent.putExtra("cover_url", paragraph2.getCoverImageUrl());
		intent.putExtra("paragraph_result_id", paragraphResultId);
		intent.putExtra("paragraph_title", paragraph2.getTitle());
		putCommonExtras(intent);
		return intent;
	}

	private String getSentence() {
		return currentPage.getString("content");
	}

	/**
	 * Fixed WAV path that the evaluator writes each take to. Playback, encoding and duration
	 * lookup all read this file, so each new take overwrites the previous one.
	 */
	private String getRecordPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/msc/" + "ise.wav";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_picturebook_imitate;
	}

	@Override
	protected String getPracticeType() {
		return "pp_imitate";
	}

	/**
	 * Does the same as onFinished: it restores the monster button and shows the record view so the
	 * user can start recording.
	 */
	@Override
	public void updateCoinCount() {
		showMonsterReady();
		playAudioButton.setImageResource(R.drawable.picturebook_monster_read);
		recordView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFinished() {
		showMonsterReady();
		playAudioButton.setImageResource(R.drawable.picturebook_monster_read);
		recordView.setVisibility(View.VISIBLE);
	}

	protected void startSpeakAnimation() {
		AnimationDrawable animationDrawable = (AnimationDrawable) monsterSpeakingImage.getDrawable();
		animationDrawable.start();
	}

	private void showSpeakMonster() {
		speakMonsterView.setVisibility(View.VISIBLE);
		// Starts the view one full height lower so it slides up into place over 200 ms.
		speakMonsterView.setTranslationY(speakMonsterView.getMeasuredHeight());
		speakMonsterView.animate().translationY(0).setDuration(200L);
	}

	private void hideSpeakMonster() {
		// Slides the view back down by its own height; its visibility is left unchanged.
		speakMonsterView.animate().translationY(speakMonsterView.getMeasuredHeight());
	}

	private void resetStars() {
		starThreeImage.setImageResource(R.drawable.ic_picturebook_imitate_star_empty);
		starTwoImage.setImageResource(R.drawable.ic_picturebook_imitate_star_empty);
		starOneImage.setImageResource(R.drawable.ic_picturebook_imitate_star_empty);
	}

	/**
	 * Stores this sentence's coins against its position, and appends the position followed by a
	 * comma to correctWords when the take earned at least one star.
	 */
	private void recordSentenceScore() {
		practiceData.putGradeRecord(currentPosition, coins);
		if (stars >= 1) {
			correctWords.append(currentPosition + ",");
		}
	}

	/**
	 * Shows the tick first so its on-screen rectangle can be read, then starts the coin reward 13
	 * dp left of and 4 dp above its top-left corner.
	 */
	protected void animateRightMark(int rating, int stars) {
		final Rect targetRect = new Rect();
		Point globalOffset = new Point();

		rightMarkView.setVisibility(View.VISIBLE);
		rightMarkView.getGlobalVisibleRect(targetRect, globalOffset);

		recordView.setVisibility(View.INVISIBLE);
		showCoinReward(
				targetRect.left - DisplayUtils.dpToPx(this, 13),
				targetRect.top - DisplayUtils.dpToPx(this, 4),
				rating,
				stars
		);
	}

	/**
	 * Encodes the WAV take into a file named after the current time: M4A with an .mp4 suffix on
	 * Lollipop or later, ADTS on Jelly Bean. On an encoding IOException, or below API 16, it
	 * returns without adding anything to recordings.
	 */
	private void saveRecording() {
		String fileName = String.format("%s/msc/%s",
				Environment.getExternalStorageDirectory().getAbsolutePath(),
				String.valueOf(System.currentTimeMillis()));

		String output;
		int version = Build.VERSION.SDK_INT;
		if (version >= Build.VERSION_CODES.LOLLIPOP) {
			output = fileName + ".mp4";
			try {
				AacEncoder.encodeToM4a(getRecordPath(), output);
			} catch(IOException e) {
				System.err.println(e.getMessage());
				return;
			}
		} else if (version >= Build.VERSION_CODES.JELLY_BEAN) {
			output = fileName + ".adts";
			AacEncoder.encodeToAdts(getRecordPath(), output);
		} else {
			System.err.println("does not support API under 16");
			return;
		}

		AudioFile audio = new AudioFile(new File(output));
		audio.putInt("id", 0);
		audio.putFloat("evalScore", lastScore);
		// The duration is read from the source WAV, not from the encoded file.
		audio.setDuration(getAudioDuration(getRecordPath()));
		recordings.add(audio);
	}

	/**
	 * Works as a three-state toggle. While playing it pauses; when paused it resumes; otherwise it
	 * starts from the first take, and the completion listener moves through the takes one by one.
	 */
	private void togglePlayAll() {
		if (playAllPlayer != null && playAllPlayer.isPlaying()) {
			playAllPlayer.pause();
			isPaused = true;

			((ImageView)findViewById(R.id.btn_play_all))
					.setImageResource(R.drawable.btn_imitate_play_all);
		}  else if (isPaused) {
			playAllPlayer.start();
			isPaused = false;

			((ImageView)findViewById(R.id.btn_play_all))
					.setImageResource(R.drawable.btn_imitate_pause_all);
		} else {
			isPaused = false;

			((ImageView)findViewById(R.id.btn_play_all))
					.setImageResource(R.drawable.btn_imitate_pause_all);

			currentIndex = 0;
			if (!recordings.isEmpty()) {
				readingText.setText(answers.get(currentIndex).getString("content"));
				ListUtils.loadImage(readingImage, answers.get(currentIndex).getString("image"));

				AudioFile record = recordings.get(currentIndex);
				playAllPlayer = MediaPlayer.create(activity, Uri.fromFile(new File(record.getLocalPath())));
				playAllPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Each completion moves to the next take and reuses the same player
						// through reset, setDataSource and a synchronous prepare. After the last
						// take the player is released and the button shows play again.
						currentIndex++;
						if (currentIndex < ListUtils.size(recordings)) {
							String image = answers.get(currentIndex).getString("image");
							if (image != null) {
								ListUtils.loadImage(readingImage, image);
							}

							AudioFile r = recordings.get(currentIndex);
							try {
								readingText.setText(answers.get(currentIndex).getString("content"));
								playAllPlayer.reset();
								playAllPlayer.setDataSource(activity, Uri.fromFile(new File(r.getLocalPath())));
								playAllPlayer.prepare();
								playAllPlayer.start();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							playAllPlayer.release();
							playAllPlayer = null;
							((ImageView)findViewById(R.id.btn_play_all))
									.setImageResource(R.drawable.btn_imitate_play_all);
						}
					}
				});
				playAllPlayer.start();
			}
		}
	}

	/**
	 * Used on the submit path when no student is set: the local take files are only deleted and
	 * nothing is uploaded.
	 */
	private void evaluateAll() {
		for(AudioFile record: recordings) {
			deleteRecordFile(record);
		}
	}

	private void showFullStar(ImageView starImage) {
		SoundEffectPlayer.play("test_score_star.mp3");
		starImage.setImageResource(R.drawable.ic_picturebook_imitate_star_full);
	}

	/**
	 * Rates the score with thresholds that can each raise the result: 4.0 or more gives 3 stars
	 * and 5 coins; 3.0 gives 2 and 4; 1.5 gives 1 and 3; anything lower gives 0 stars and 1 coin
	 * and plays the runaway sound. For example, 3.2 skips the first block and sets 2, 2, 4; the
	 * third block keeps those through max, and stars one and two fill in at 200 ms and 700 ms.
	 */
	protected void showStars(float score) {
		showToast(score + "");

		imitateResultView.setVisibility(View.VISIBLE);

		coins = 0;
		stars = 0;
		rating = 0;
		resetStars();
		// Float.compare is used, so a NaN score counts as greater than every threshold and would
		// earn three stars.
		if (Float.compare(score, 4.0f) >= 0) {
			rating = 3;
			stars = 3;
			coins = 5;
			starThreeImage.postDelayed(new Runnable() {
				@Override
				public void run() {
					showFullStar(starThreeImage);
				}
			}, 1200);
		}

		if (Float.compare(score, 3.0f) >= 0) {
			rating = Math.max(rating, 2);
			stars = Math.max(stars, 2);
			coins = Math.max(coins, 4);
			starTwoImage.postDelayed(new Runnable() {
				@Override
				public void run() {
					showFullStar(starTwoImage);
				}
			}, 700);
		}

		if (Float.compare(score, 1.5f) >= 0) {
			rating = Math.max(rating, 1);
			stars = Math.max(stars, 1);
			coins = Math.max(coins, 3);
			starOneImage.postDelayed(new Runnable() {
				@Override
				public void run() {
					showFullStar(starOneImage);
				}
			}, 200);
		} else {
			coins = Math.max(coins, 1);
			SoundEffectPlayer.play("runaway.mp3");
		}
	}

	private void deleteRecordFile(FileAttachment audio) {
		String filename = audio.getLocalPath();
		File file = new File(filename);
		file.delete();
	}

	/**
	 * Plays the recorded take. Any earlier player is stopped and released first, and completion
	 * and error both hide the monster and show the stars for the given score.
	 */
	private void playAudio(String path, final float score) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}

			mediaPlayer.release();
			mediaPlayer = null;
		}

		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(path);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					hideSpeakMonster();
					readingImage.post(new Runnable() {
						@Override
						public void run() {
							showStars(score);
						}
					});

					// The completion listener clears the field, so a later playAudio call finds no
					// player to release.
					mediaPlayer.release();
					mediaPlayer = null;
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					hideSpeakMonster();
					readingImage.post(new Runnable() {
						@Override
						public void run() {
							showStars(score);
						}
					});

					mediaPlayer.release();
					mediaPlayer = null;

					// Returning true keeps MediaPlayer from also calling the completion listener.
					return true;
				}
			});
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch(IOException e) {}
	}

	/**
	 * Uploads every take in parallel. Each callback deletes that local file and counts itself,
	 * whether or not it carries an exception, and the callback that brings the count to the total
	 * hides the loading view and saves the grade.
	 */
	private void submitRecordings() {
		submittedCount = 0;
		final int total = recordings.size();

		showLoading();
		for(final AudioFile record: recordings) {
			ApiService.getInstance().send(record, new ApiService.ApiCallback() {
				@Override
				public void onResult(FileAttachment attachment, ApiException e) {
					deleteRecordFile(attachment);
					submittedCount++;
					if (submittedCount >= total) {
						hideLoading();
						submitGrade();
					}
				}
			});
		}
	}

	/**
	 * Switches the monster button to its reading animation. The cast requires
	 * picturebook_monster_reading to be an animation drawable.
	 */
	private void showReadingText(String text) {
		readingText.setText(text);
		readingText.setVisibility(View.VISIBLE);
		playAudioButton.setVisibility(View.VISIBLE);
		playAudioButton.setImageResource(R.drawable.picturebook_monster_reading);

		AnimationDrawable animationDrawable = (AnimationDrawable) playAudioButton.getDrawable();
		animationDrawable.start();
	}

	@Override
	protected void onGradeSaved(JsonModel result) {
		paragraphResultId = result.getInt("paragraphResultId");
	}

	/**
	 * Posts the grade to the saveTestGrade endpoint built from the student and paragraph ids. The
	 * word set and catalogue ids are sent only when non-zero, and mergeBySkillType is sent only in
	 * standalone mode.
	 */
	@Override
	protected RequestBuilder buildGradeRequest() {
		String type = getPracticeType();
		RequestBuilder request = new RequestBuilder(
				String.format("students/%d/words/paragraphs/%d/saveTestGrade", studentId, paragraph2.getId()));
		request.putParam("paragraphPtype", type);
		request.putParam("totalScore", computeGrade());
		request.putParam("totalCoins", gotCoinCount);
		request.putParam("payload", buildPayloadJson());
		request.putParam("evalScore", averageScore());
		if (quizSetId != 0) {
			request.putParam("wordSetId", quizSetId);
		}

		if (catalogueId != 0) {
			request.putParam("catalogueId", catalogueId);
		}

		if (isStandalone()) {
			request.putParam("mergeBySkillType", 1);
		}

		request.putParam("usedTime", elapsedSeconds);

		return request;
	}

	/**
	 * Returns the length in milliseconds, as stored under METADATA_KEY_DURATION. It falls back to
	 * 1 and reports the error if the file cannot be read or has no duration.
	 */
	private int getAudioDuration(String path) {
		int duration = 1;
		try {
			MediaMetadataRetriever m = new MediaMetadataRetriever();
			m.setDataSource(path);
			duration = Integer.parseInt(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

		} catch (Exception e) {
			ErrorHandler.reportThrowable(e);
		}

		return duration;
	}

	@Override
	protected int getDefaultGrade(boolean hint) {
		return 2;
	}

	@Override
	protected void startAt(int n) {
		// An index past the last sentence ends the exercise, so onDelayedTick after the final
		// sentence lands here.
		if (n >= ListUtils.size(answers)) {
			// Show actions for all done
			showDoneOptions();
		} else {
			imitateResultView.setVisibility(View.GONE);
			recordView.setVisibility(View.INVISIBLE);
			rightMarkView.setVisibility(View.INVISIBLE);

			// The test score screen is opened only when the exercise starts or restarts at the
			// first sentence.
			if (n == 0) {
				openTestScore();
			}

			currentPosition = n;
			currentPage = answers.get(currentPosition);
			// timedPage is null on the last sentence.
			if (currentPosition + 1 < ListUtils.size(answers)) {
				timedPage = answers.get(currentPosition + 1);
			} else {
				timedPage = null;
			}

			String image = currentPage.getString("image");
			if (image != null) {
				ListUtils.loadImage(readingImage, image);
			}

			showReadingText(currentPage.getString("content"));
			resumeAudio();
		}
	}

	@Override
	public void onBeginOfSpeech() {
		recordVolumeImage.setVisibility(View.VISIBLE);
		recordVolumeImage.setImageResource(R.drawable.record_volumn_1);
	}

	/**
	 * Maps volume to four meter images: 0 gives level 1, 1 gives level 2, 2 to 5 give level 3, and
	 * 6 or more give level 4.
	 */
	@Override
	public void onVolume(int volume) {
		if (volume == 0) {
			recordVolumeImage.setImageResource(R.drawable.record_volumn_1);
		} else if (volume < 2) {
			recordVolumeImage.setImageResource(R.drawable.record_volumn_2);
		} else if (volume < 6) {
			recordVolumeImage.setImageResource(R.drawable.record_volumn_3);
		} else {
			recordVolumeImage.setImageResource(R.drawable.record_volumn_4);
		}
	}

	@Override
	public void onError(int errorCode) {
		// For this one code only a permission toast appears; any other code rates the take as
		// zero, showing no stars and awarding one coin.
		if (errorCode == 10118) {
			showToast(activity.getString(R.string.recording_permission_required));
		} else {
			recordVolumeImage.setVisibility(View.INVISIBLE);
			lastScore = 0;
			showStars(0);
		}
	}

	@Override
	public void onEndOfSpeech() {
		recordVolumeImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides the record view, slides the speaking monster in, and after 300 ms starts its animation
	 * and plays the take back; the rating appears when that playback ends or fails.
	 */
	@Override
	public void onScore(float score) {
		recordView.setVisibility(View.INVISIBLE);
		showSpeakMonster();

		lastScore = score;
		speakMonsterView.postDelayed(new Runnable() {
			@Override
			public void run() {
				startSpeakAnimation();
				playAudio(Uri.fromFile(new File(getRecordPath())).toString(), lastScore);
			}
		}, 300);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		voiceRecorder = PronunciationEvaluator.create(this);

		SoundEffectPlayer.getSoundId("runaway.mp3");
		SoundEffectPlayer.getSoundId("great.mp3");
		SoundEffectPlayer.getSoundId("good.mp3");
	}

	@Override
	protected void onDestroy() {
		// The play-all player is released here because nothing else does so when the screen closes
		// mid-playback.
		if (playAllPlayer != null) {
			if (playAllPlayer.isPlaying()) {
				playAllPlayer.stop();
			}

			playAllPlayer.release();
			playAllPlayer = null;
		}

		super.onDestroy();
	}

	@Override
	protected void loadData() {
		testUrl = getIntent().getStringExtra("test_url");
		showLoading();

		RequestBuilder requestBuilder = new RequestBuilder(testUrl);
		requestBuilder.putParam("paragraphPtype", getPracticeType());
		// Asks for images sized to the display width. On success it stores the paragraph and
		// sentences and then calls checkAllLoaded.
		requestBuilder.putParam("imageSize", getWindowManager().getDefaultDisplay().getWidth())
				.get(new RequestBuilder.ResponseListener() {
					@Override
					public void onResponse(RequestBuilder requestBuilder, ApiException e, JsonModel r) {
						hideLoading();
						if (e != null) {
							ErrorHandler.handleApiException(activity, e);
						} else {
							paragraph2 = r.getModel(Paragraph.class, "paragraph");
							answers = r.getModelList("answers");
							checkAllLoaded();
						}
					}
				});
	}

	@Override
	protected void startTest() {
		super.startTest();

		// Views are bound here rather than in onCreate, and startAt(0) runs only after every field
		// it touches is set.
		readingImage = (ImageView) findViewById(R.id.img_jigsaw_reading);
		playAudioButton = (ImageView) findViewById(R.id.play_audio);
		playAudioButton.setOnClickListener(this);
		readingText = (TextView) findViewById(R.id.txt_jigsaw_reading);

		recordView = findViewById(R.id.record_view);
		recordButton = recordView.findViewById(R.id.btn_record);
		recordButton.setOnTouchListener(this);

		recordVolumeImage = (ImageView)recordView.findViewById(R.id.record_volume);
		speakMonsterView = findViewById(R.id.speak_monster);
		monsterSpeakingImage = (ImageView) speakMonsterView.findViewById(R.id.monster_speaking);
		rightMarkView = findViewById(R.id.ic_right);

		doneOptionView = findViewById(R.id.done_option_view);
		doneOptionView.findViewById(R.id.btn_redo).setOnClickListener(this);
		doneOptionView.findViewById(R.id.btn_play_all).setOnClickListener(this);
		doneOptionView.findViewById(R.id.btn_submit).setOnClickListener(this);

		imitateResultView = findViewById(R.id.imitate_result);
		starOneImage = (ImageView) imitateResultView.findViewById(R.id.imitate_star_1);
		starTwoImage = (ImageView) imitateResultView.findViewById(R.id.imitate_star_2);
		starThreeImage = (ImageView) imitateResultView.findViewById(R.id.imitate_star_3);
		imitateResultView.findViewById(R.id.btn_redo_one).setOnClickListener(this);
		imitateResultView.findViewById(R.id.btn_next).setOnClickListener(this);

		startAt(0);
	}

	@Override
	protected void openCatalogueScore(int id) {
		Intent intent = createScoreIntent();
		intent.putExtra("catalogue", catalogue.toJSONString());
		startActivity(intent);
		finish();
	}

	@Override
	protected void openQuizSetScore(int quizSetId) {
		Intent intent = createScoreIntent();
		intent.putExtra("quiz_set", quizSet.toJSONString());
		intent.putExtra("classId", classId);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Saves the take and its score before hiding the result view; the tick and coin
			// animation follow using the rating from showStars.
			case R.id.btn_next:
				saveRecording();
				recordSentenceScore();

				imitateResultView.setVisibility(View.GONE);
				animateRightMark(rating, stars);
				break;
			case R.id.play_audio:
				// The monster button stays disabled until onFinished or updateCoinCount re-enables
				// it, which prevents overlapping replays.
				playAudioButton.setEnabled(false);
				showReadingText(currentPage.getString("content"));
				resumeAudio();
				break;
			case R.id.btn_redo_one:
				startAt(currentPosition);
				break;
			case R.id.btn_play_all:
				togglePlayAll();
				break;
			// Clears recordings before restarting, so the takes recorded next stay aligned with
			// the sentence indexes.
			case R.id.btn_redo:
				hideDoneOptions();
				recordings.clear();
				startAt(0);
				break;

			case R.id.btn_submit:
				// Disabling the button stops a second tap from uploading or grading twice.
				view.setEnabled(false);

				if (studentId != 0) {
					submitRecordings();
				} else {
					evaluateAll();
					submitGrade();
				}
				break;

		}
	}

	/**
	 * Recording lasts only while the button is held. Returning true consumes ACTION_DOWN, which
	 * Android requires before it will deliver the matching ACTION_UP to this listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				playAudioButton.setEnabled(false);
				voiceRecorder.startEvaluating(getSentence(), getRecordPath(), this);
				break;

			case MotionEvent.ACTION_UP:
				voiceRecorder.stop();
				recordVolumeImage.setVisibility(View.INVISIBLE);
				playAudioButton.setEnabled(true);
				break;
		}
		return true;
	}

	/**
	 * Moves on to the next sentence, or to the done options after the last one.
	 */
	@Override
	protected void onDelayedTick() {
		startAt(currentPosition + 1);
	}
}
