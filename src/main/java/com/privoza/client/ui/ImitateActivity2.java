/*
 * Runs a sentence-by-sentence imitation exercise over one paragraph. loadData fetches the
 * paragraph, its answers and body structure, checkAllLoaded preloads audio and images, and
 * startTest builds the view before startAt steps through the answers. The paragraph audio plays
 * through a bound AudioPlayer service: it is seeked to each answer's timestamp, and the progress
 * listener pauses it when the next answer's timestamp is reached, which shows the record view.
 * Past the last answer, done options let the user redo, play back all recordings with a second
 * MediaPlayer, or submit a grade request built from the records. Records and answers are paired by
 * list position.
 */
package com.privoza.client.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.AudioFile;
import com.privoza.client.model.FileAttachment;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.Post;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.ApiService;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImitateActivity2 extends FollowUpSoundActivity {

	/**
	 * Sentence items taken from the response's "answers" list; each is read for "content",
	 * "timestamp" (seconds, as a string) and "image", and the entry at position i belongs to the
	 * recording at position i in records.
	 */
	protected List<JsonModel> answers;

	private ImageView wordPicView;
	/**
	 * Position in both records and answers while play-all playback runs.
	 */
	private int playIndex;
	/**
	 * Plays the local recordings during play-all; it stays null until the first play-all tap and
	 * is released and nulled after the last recording.
	 */
	private MediaPlayer mediaPlayer2;
	/**
	 * Marks a play-all session that is paused rather than finished, so the next tap resumes
	 * instead of restarting at index 0.
	 */
	private boolean paused;
	
	protected Paragraph paragraph3;
	protected String bodyStructure;
	
	private TextView paragraphTitleView;
	private TextView wordNameView;
	private ImageView monsterSpeakingView;
	private View rightIconView;

	private View doneOptionView;
	/**
	 * Set by onGradeSaved from the save response and forwarded to the score screen; it stays 0 if
	 * no grade was saved.
	 */
	private int paragraphResultId;
	
	private AudioPlayer audioPlayer;
	private JsonModel currentItem;
	private JsonModel nextItem;
	/**
	 * Start of the current sentence in seconds, converted to milliseconds wherever the player
	 * seeks.
	 */
	private double currentTimestamp;
	private View imitateContentView;

	/**
	 * Bound in onCreate; audioPlayer stays null until the service connects and again after a
	 * disconnect, so every use checks it first.
	 */
	protected ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioPlayer = ((AudioPlayer.LocalBinder)service).getService();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioPlayer = null;
		}
	};
	/**
	 * Number of upload callbacks received in the current submission, compared with the record
	 * count captured before the uploads start.
	 */
	private int completedCount;

	/**
	 * The cast only works because the resource set on the previous line is an animation list;
	 * imitateContentView must already be found by startTest.
	 */
	private void showSpeakMonster() {
		imitateContentView.setVisibility(View.VISIBLE);
		playAudioButton.setVisibility(View.VISIBLE);
		playAudioButton.setImageResource(R.drawable.anim_read_paragraph);
		((AnimationDrawable)playAudioButton.getDrawable()).start();
	}
	
	// Deletes the local recording files.
	private void hideSpeakMonster() {
		for (AudioFile audio : records) {
			deleteRecordFile(audio);
		}
	}

	/**
	 * Uploads all recordings at once and counts every callback, whatever its exception, so
	 * submitGrade runs once, after the last reply.
	 */
	private void showListenMonster() {
		final int count = records.size();
		completedCount = 0;

		showLoading();
		for (final AudioFile audio : records) {
			ApiService.getInstance().send(audio, new ApiService.ApiCallback() {
				@Override
				public void onResult(FileAttachment result, ApiException ex) {
					deleteRecordFile(result);
					completedCount++;
					if (completedCount >= count) {
						hideLoading();
						submitGrade();
					}
				}
			});
		}
	}
	
	@Override
	protected String getPracticeType() {
		return "pp_imitate";
	}

	/**
	 * Builds the "payload" parameter, one object per recording. The sentence text comes from the
	 * answer at the recording's own index, so two recordings give a two-element array whose
	 * sentences are answers 0 and 1.
	 */
	private String getRecordPath() {
		JSONArray result = new JSONArray();
		for (AudioFile audio : records) {
			JSONObject obj = new JSONObject();
			obj.put("sentence", answers.get(records.indexOf(audio)).getString("content"));
			obj.put("voice", audio.getUrl());
			obj.put("duration", audio.getDuration());
			obj.put("evalScore", audio.getFloat("evalScore"));
			result.add(obj);
		}
		return result.toJSONString();
	}

	/**
	 * Returns the mean evalScore, for example (80 + 60) / 2 = 70 for two records; with no records
	 * it returns the zero sum instead of dividing by zero.
	 */
	private float saveRecord() {
		float allEvalScore = 0;
		for (AudioFile audio : records) {
			float evalScore = audio.getFloat("evalScore");
			allEvalScore += evalScore;
		}
		int size = ListUtils.size(records);
		return size != 0 ? allEvalScore / size : allEvalScore;
	}
	
	private void onRecordDone() {
		// INVISIBLE keeps the panel's layout space while hiding it before the exercise restarts.
		doneOptionView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Each score screen receives the shared result extras and then finishes this activity, so back
	 * does not return to the exercise.
	 */
	@Override
	protected void openQuizSetScore(int totalByTestScore) {
		Intent intent = new Intent(this, QuizSetTestScoreActivity.class);
		intent.putExtra("quiz_set", quizSet.toJSONString());
		intent.putExtra("quiz_set_id", quizSetId);
		intent.putExtra("quiz_set_code", quizSetCode);
		intent.putExtra("classId", classId);
		putResultExtras(intent, totalByTestScore);
		putCommonExtras(intent);
		startActivity(intent);
		finish();
	}

	@Override
	protected void openBookScore(int totalByTestScore) {
		Intent intent = new Intent(this, BookTestScoreActivity.class);
		intent.putExtra("picturebook", pictureBook.toJSONString());
		putResultExtras(intent, totalByTestScore);
		putCommonExtras(intent);
		startActivity(intent);
		finish();
	}

	@Override
	protected void openCatalogueScore(int totalByTestScore) {
		Intent intent = new Intent(this, CatalogueTestScoreActivity.class);
		intent.putExtra("catalogue_id", catalogueId);
		intent.putExtra("catalogue", catalogue.toJSONString());
		putResultExtras(intent, totalByTestScore);
		putCommonExtras(intent);
		startActivity(intent);
		finish();
	}
	
	private void putResultExtras(Intent intent, int totalByTestScore) {
		intent.putExtra("test_url", testUrl);
		intent.putExtra("current_type", getCurrentType());
		intent.putExtra("test_result", testResult.toJSONString());
		intent.putExtra("studentId", studentId);
		intent.putExtra("total_coin_count", totalByTestScore);
		intent.putExtra("got_coin_count", gotCoinCount);
		intent.putExtra("paragraph_result_id", paragraphResultId);
		intent.putExtra("paragraph_title", paragraph3.getTitle());
	}

	@Override
	protected void onBeforeSubmit() {}

	@Override
	protected int getPracticeQuantity() {
		return 1;
	}

	@Override
	protected void recordWordResult() {
		// The index is added to correctWords only when more than one star was recorded.
		practiceData.putGradeRecord(wordIndex, pointsEarned);
		if(starCountRecorded > 1) {
			// Indices accumulate with a trailing comma, so stars on sentences 0 and 2 give "0,2,".
			correctWords.append(wordIndex + ",");
		}
	}

	@Override
	protected void onGradeSaved(JsonModel result) {
		paragraphResultId = result.getInt("paragraphResultId");
	}

	@Override
	protected int getCurrentWordId() {
		return wordIndex;
	}

	@Override
	protected String getWordAudioName() {
		return currentItem.getString("content");
	}

	@Override
	protected void resetStars() {
		imitateStar3.setImageResource(R.drawable.ic_star_empty);
		imitateStar2.setImageResource(R.drawable.ic_star_empty);
		imitateStar1.setImageResource(R.drawable.ic_star_empty);
	}

	@Override
	protected String getWordText() {
		return currentItem.getString("content");
	}

	@Override
	protected int getPracticeWordCount() {
		// Counted from the paragraph body, not from answers, which drives the progress bar and the
		// stepping.
		return ListUtils.size(paragraph3.getBody());
	}

	@Override
	protected void startSpeakAnimation() {
		((AnimationDrawable)monsterSpeakingView.getDrawable()).start();
	}

	@Override
	protected void playStarAnimation(ImageView star) {
		SoundEffectPlayer.play("test_score_star.mp3");
		star.setImageResource(R.drawable.ic_star_full);
	}
	
	@Override
	protected void showScoreResult(float score) {
		super.showScoreResult(score);
		imitateContentView.setVisibility(View.GONE);
	}

	@Override
	protected void startTest() {
		super.startTest();
		paragraphTitleView.setText(paragraph3.getTitle());
		// The picture cell is added as a square whose side is the container's measured width, so
		// the container must have been laid out before this runs.
		final View picLayout = getLayoutInflater().inflate(R.layout.grid_item_pic, null);
		wordPicView = (ImageView)picLayout.findViewById(R.id.word_pic);
		RelativeLayout picContainer = (RelativeLayout)findViewById(R.id.pic_container);
		picContainer.addView(picLayout, picContainer.getMeasuredWidth(), picContainer.getMeasuredWidth());
		ListUtils.loadImage(wordPicView, paragraph3.getCoverImageUrl());
		progressBar.setMax(ListUtils.size(answers));
		// Replays the current sentence from its own start: a timestamp of 3.5 seeks to 3500 ms
		// before resuming, and the record view is hidden until the player pauses again.
		playAudioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioPlayer != null) {
					recordView.setVisibility(View.GONE);
					audioPlayer.seekTo((int) (currentTimestamp * 1000));
					audioPlayer.resumePlayback();
					showSpeakMonster();
				}
			}
		});
		playAudioButton.setVisibility(View.INVISIBLE);
		// Looked up last, yet showSpeakMonster needs it, so startTest has to run before any
		// startAt.
		imitateContentView = findViewById(R.id.imitate_content);
	}

	@Override
	protected void startAt(int index) {
		// Past the last answer the coins are grade times the answer count, for example 3 × 5 = 15,
		// and the done options replace the recording controls.
		if (index >= ListUtils.size(answers)) { // finished
			gotCoinCount = grade * ListUtils.size(answers);
			showPlaybackControls();
			return;
		}
		recordView.setVisibility(View.GONE);
		rightIconView.setVisibility(View.INVISIBLE);
		resultView.setVisibility(View.GONE);
		// Only the first sentence starts the single-track playlist of the whole paragraph and
		// registers the listener; later sentences reuse that playback.
		if (index == 0 && audioPlayer != null) {
			ArrayList<Post> playList = new ArrayList<>();
			Post post = new Post();
			post.putString("audioUrl", paragraph3.getAudio());
			post.putString("name", "test");
			playList.add(post);
			audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, playList, "", 0);
			audioPlayer.addListener(playerListener);
		}
		wordIndex = index;
		currentItem = answers.get(index);
		// On the last sentence nextItem is null, so updateProgress never pauses and onStopped
		// shows the record view when the audio ends.
		if (index + 1 < ListUtils.size(answers)) {
			nextItem = answers.get(index + 1);
		} else {
			nextItem = null;
		}
		// The timestamp must be a numeric string; a missing or non-numeric value throws here.
		currentTimestamp = Double.valueOf(currentItem.getString("timestamp"));
		
		wordNameView.setText(currentItem.getString("content"));
		wordNameView.setVisibility(View.VISIBLE);
		String imageUrl = currentItem.getString("image");
		if (imageUrl != null) {
			ListUtils.loadImage(wordPicView, imageUrl);
		}
		progressBar.setProgress(index + 1);
		// Playback resumes only if it is paused at the previous boundary. At index 0 the new
		// playlist already plays from the start.
		if (audioPlayer != null && audioPlayer.isPaused()) {
			audioPlayer.seekTo((int) (currentTimestamp * 1000));
			audioPlayer.resumePlayback();
		}
		showSpeakMonster();
	}
	
	/**
	 * Only onStopped and onProgress act. Progress ticks drive the per-sentence pause, and the stop
	 * event covers the final sentence.
	 */
	private AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener() {

		@Override
		public void onStarted(AudioPlayer player) {
		}

		@Override
		public void onStopped(AudioPlayer player) {
			playAudioButton.setImageResource(R.drawable.ic_read_paragraph);
			recordView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPaused(AudioPlayer player) {
		}

		@Override
		public void onSeekComplete(AudioPlayer player, float currentPercent) {
		}

		@Override
		public void onProgress(float currentPercent) {
			updateProgress(currentPercent);
		}

		@Override
		public void onSongChanged(AudioPlayer player, Post post,
				boolean userChangedSong) {
		}

		@Override
		public void onSourceChanged(AudioPlayer player, String source,
				String referer) {
		}

		@Override
		public void onReset(AudioPlayer player) {
		}

		@Override
		public void onResumed(AudioPlayer player) {
		}
		
	};
	
	// Pauses the paragraph audio once it reaches the start of the next sentence.
	private int updateProgress(float currentPercent) {
		if (audioPlayer != null) {
			int current = audioPlayer.getCurrentPosition();
			// Checked on every progress tick with >=, so a tick that lands past the boundary still
			// pauses. A next timestamp of "4.2" pauses once the position reaches 4200 ms or more.
			if (nextItem != null
					&& current >= (Float
							.valueOf(nextItem.getString("timestamp")) * 1000.0f)) {
				audioPlayer.pausePlayback();
				playAudioButton.setImageResource(R.drawable.ic_read_paragraph);
				recordView.setVisibility(View.VISIBLE);
			}
			return current;
		}
		return 0;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_imitate2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding runs before the views are looked up, but the connection arrives asynchronously,
		// so audioPlayer may still be null when the first clicks come.
		Intent intent = new Intent(this, AudioPlayer.class);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		paragraphTitleView = (TextView)findViewById(R.id.paragraph_title);
		wordNameView = (TextView)findViewById(R.id.word_name);
		monsterSpeakingView = (ImageView)findViewById(R.id.monster_speaking);
		rightIconView = findViewById(R.id.ic_right);

		doneOptionView = findViewById(R.id.done_option_view);
		doneOptionView.findViewById(R.id.btn_redo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Redo discards the recordings and restarts from the first sentence, which also
				// starts the paragraph playlist again.
				records.clear();
				onRecordDone();
				startAt(0);
			}
		});

		doneOptionView.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling submit first blocks a second tap from starting a second upload and
				// grade submission.
				findViewById(R.id.btn_submit).setEnabled(false);
				// With a student id the recordings are uploaded, and their local files deleted,
				// before grading. Otherwise the local files are deleted and the grade is submitted
				// without uploads.
				if (studentId != 0) {
					showListenMonster();
				} else {
					hideSpeakMonster();
					submitGrade();
				}
			}
		});
		
		doneOptionView.findViewById(R.id.btn_play_all).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayAll();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The listener is removed and the service unbound only when a player was bound.
		if (audioPlayer != null) {
			audioPlayer.removeListener(playerListener);
			audioPlayer.releasePlayer();
			unbindService(serviceConnection);
			audioPlayer = null;
		}
		if (mediaPlayer2 != null) {
			if (mediaPlayer2.isPlaying()) {
				mediaPlayer2.stop();
			}
			mediaPlayer2.release();
			mediaPlayer2 = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Counters are reset before preloading. The test starts here only if the audio count already
	 * matches and the images are ready; otherwise this method does not start it.
	 */
	@Override
	protected void checkAllLoaded() {
		showLoadingDialog();
		loadedImageCount = 0;
		imageTotal = 0;
		String audioUrl = paragraph3.getAudio();
		// Without paragraph audio nothing is downloaded, so the audio totals can already match
		// below.
		if (audioUrl != null) {
			downloadAudio(audioUrl);
		}
		preloadImage(paragraph3.getCoverImageUrl());
		for (JsonModel answer : answers) {
			String image = answer.getString("image"); 
			preloadImage(image);
		}

		if (audioTotal == loadedAudioCount) {
			audioReady = true;
			if (imagesReady) {
				loadingDialog2.dismiss();
				startTest();
			}
		}
		updateLoadingText();
	}

	/**
	 * The result of delete is ignored, so a file that cannot be removed is left in place without
	 * notice.
	 */
	private void deleteRecordFile(FileAttachment audioFile) {
		String recordFilePath = audioFile.getLocalPath();
		File recordFile = new File(recordFilePath);
		recordFile.delete();
	}

	@Override
	protected RequestBuilder buildGradeRequest() {
		String currentPracticeType = getPracticeType();
		// For student 12 and paragraph 34 the path becomes
		// "students/12/words/paragraphs/34/saveTestGrade". Set and catalogue ids are sent only
		// when nonzero.
		RequestBuilder request = new RequestBuilder(String.format("students/%d/words/paragraphs/%d/saveTestGrade", studentId, paragraph3.getId()))
					.putParam("paragraphPtype", currentPracticeType)
					.putParam("totalScore", computeGrade())
					.putParam("totalCoins", gotCoinCount)
					.putParam("payload", getRecordPath())
					.putParam("evalScore", saveRecord());
		if (quizSetId != 0) {
			request.putParam("wordSetId", quizSetId);
		}
		if (catalogueId != 0) {
			request.putParam("catalogueId", catalogueId);
		}
		if(isStandalone()) {
			request.putParam("mergeBySkillType", 1);
		}
		request.putParam("usedTime", elapsedSeconds);
		return request;
	}

	/**
	 * Shows the done options and disables replay, hiding the monster, record, tick and result
	 * views so only the options remain.
	 */
	private void showPlaybackControls() {
		doneOptionView.setVisibility(View.VISIBLE);
		playAudioButton.setEnabled(false);
		monsterSpeakingView.setVisibility(View.INVISIBLE);
		recordView.setVisibility(View.INVISIBLE);
		rightIconView.setVisibility(View.INVISIBLE);
		resultView.setVisibility(View.GONE);
	}

	@Override
	protected void loadData() {
		// The test URL comes from the launching intent and is also passed on to the score screen.
		testUrl = getIntent().getStringExtra("test_url");
		showLoading();
		new RequestBuilder(testUrl)
			.putParam("paragraphPtype", getPracticeType())
			.get(new RequestBuilder.ResponseListener() {
				@Override
				public void onResponse(RequestBuilder request, ApiException ex, JsonModel result) {
					hideLoading();
					if (ex != null) {
						ErrorHandler.handleApiException(activity, ex);
					} else {
						// The paragraph, answers and body structure must be set before
						// checkAllLoaded, which reads the first two.
						paragraph3 = result.getModel(Paragraph.class, "paragraph");
						answers = result.getList("answers");
						bodyStructure = result.getString("bodyStructure");
						checkAllLoaded();
					}
				}
			});
	}
	
	/**
	 * Three states: playing pauses, paused resumes, and anything else starts at recording 0. After
	 * the last recording the player is released, so the next tap starts over.
	 */
	private void togglePlayAll() {
		if (mediaPlayer2 != null && mediaPlayer2.isPlaying()) {
			mediaPlayer2.pause();
			paused = true;
			((ImageView)findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_play_all);
		} else if (paused){
			mediaPlayer2.start();
			paused = false;
			((ImageView)findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_pause_all);
		} else {
			paused = false;
			((ImageView)findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_pause_all);
			playIndex = 0;
			if (!records.isEmpty()) {
				wordNameView.setText(answers.get(playIndex).getString("content"));
				String picUrl = answers.get(playIndex).getString("image");
				ListUtils.loadImage(wordPicView, picUrl);
				
				AudioFile playFile = records.get(playIndex);
				// MediaPlayer.create returns null when the file cannot be prepared, and then
				// nothing plays and the icon stays on pause.
				mediaPlayer2 = MediaPlayer.create(activity, Uri.fromFile(new File(playFile.getLocalPath())));
				if (mediaPlayer2 != null) {
					mediaPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
								// The completion handler reuses one player through reset,
								// setDataSource and prepare, showing each sentence's text and
								// image before its recording plays.
								playIndex++;
								if (playIndex < ListUtils.size(records)) {
									String picUrl = answers.get(playIndex).getString("image");
									if (picUrl != null) {
										ListUtils.loadImage(wordPicView, picUrl);
									}
									
									AudioFile playFile = records.get(playIndex);
									try {
										wordNameView.setText(answers.get(playIndex).getString("content"));
										mediaPlayer2.reset();
										mediaPlayer2.setDataSource(activity, Uri.fromFile(new File(playFile.getLocalPath())));
										mediaPlayer2.prepare();
										mediaPlayer2.start();
									} catch (IOException e) {
										e.printStackTrace();
									}
								} else {
									mediaPlayer2.release();
								mediaPlayer2 = null;
								((ImageView)findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_play_all);
							}
						}
					});
					mediaPlayer2.start();
				}
			}
		}
	}
}
