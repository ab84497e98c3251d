/*
 * Runs a picture-and-narration exercise built around one story paragraph and its narration track.
 * loadData fetches the paragraph, answer segments and words, and checkAllLoaded preloads their
 * audio and images; the test starts once audioReady and imagesReady are both set, from whichever
 * side finishes last. startAt is the central step. It branches on learningPhase: while set, it
 * shows word pairs to pick from; otherwise it walks answer segments, each of which is either a
 * picture or a two-image quiz. A bound AudioPlayer service reports progress, and playback pauses
 * at the next segment's timestamp. The correct and total counts kept along the way feed
 * computeGrade.
 */
package com.privoza.client.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.Post;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Fields such as answers, paragraph2, the loading counters, rightCount and grade are not declared
 * here and come from ParagraphTestActivity.
 */
public class JigsawActivity extends ParagraphTestActivity implements OnClickListener {

	// Cached.
	private Map<String, Boolean> imageOrientationCache = new HashMap<String, Boolean>();
	/**
	 * Attached only to the images of answer segments and their options in checkAllLoaded, so only
	 * those images count toward imageTotal and fill the orientation cache.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A square image counts as landscape. Stored before the test can start, as it reads it.
			if (loadedImage.getHeight() > loadedImage.getWidth()) {
				// True means portrait (taller than wide); prepareOptions and ReadingAdapter read
				// this value back by URL.
				imageOrientationCache.put(imageUri, true);
			} else {
				imageOrientationCache.put(imageUri, false);
			}

			loadedImageCount++;
			// Once every tracked image has loaded, images are ready. The test starts here only if
			// audio was ready first; otherwise it waits for audioReady.
			if (loadedImageCount >= imageTotal) {
				imagesReady = true;
				if (audioReady) {
					loadingDialog2.dismiss();
					startTest();
				}
			}

			updateLoadingText();
			loadingUrls.remove(imageUri);

			System.out.println("cached: " + imageUri);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
			// Several images can fail, but the dialog is shown only for the first one.
			if (!failureShown) {
				failureShown = true;
				loadingDialog2.dismiss();
				showFailureDialog();
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {}
	};
	
	// Flag, switched when the user advances to next question.
	private boolean canAdvance = true;
	
	// Total count of all questions.
	private int totalQuestions = 0;
	
	// Count of correct answers. 
	private int correctCount = 0;
	/**
	 * Index into learnNodes or answers, depending on the phase. Learning steps move forward by 2
	 * because each step consumes two words.
	 */
	private int currentProgress;
	
	private ImageView coverImage;
	private ImageView previousButton;
	private ImageView nextButton;
	
	// Learning phase views.
	private View learningView;
	private View learnWord1View;
	private View learnWord2View;
	private ImageView wordImage1;
	private ImageView wordImage2;
	private TextView wordText1;
	private TextView wordText2;
	private View monsterTeaching;
	private TextView monsterQuestion;
	/**
	 * Entries from the response's "words" list, each read for "name", "audio" and an "images"
	 * list.
	 */
	protected List<JsonModel> learnNodes;
	
	// Reading phase views. Either the reading image or the quiz options
	// are visible at one time.
	private View readingView;
	private ImageView readingImageView;
	/**
	 * URL shown by ReadingAdapter; for a quiz segment it is set to the correct option's image
	 * before the answer is given.
	 */
	private String readingImage;
	private ImageView monsterReading;
	private TextView readingText;
	private ReadingAdapter readingAdapter;
	private RecyclerView readingList;
	private View readQuizView;
	private ImageView readQuiz1;
	private ImageView readQuiz2;
	private RecyclerView quizList;
	private QuizAdapter quizAdapter;
	/**
	 * Filled by prepareOptions; when the two orientations differ, the portrait option is at index
	 * 0.
	 */
	private String[] optionPaths;
	private JsonModel[] optionNodes;
	/**
	 * Set by prepareOptions: 0 when both options are landscape, 1 when mixed, 2 when both are
	 * portrait.
	 */
	private int quizViewType;
	/**
	 * Start of the current segment in the narration, in seconds.
	 */
	private double timestampSeconds;
	
	// Media.
	private AudioPlayer audioPlayer;
	/**
	 * Words still to be picked in the current learning step, counting down from 2.
	 */
	private int remainingCount;
	private boolean learningPhase;
	private String pendingText;
	private String pendingAudio;
	/**
	 * 0 or 1: which word image is the expected tap.
	 */
	private int correctSide;
	
	private JsonModel currentNode;
	/**
	 * The following answer segment, or null on the last one; its timestamp is where playback
	 * pauses.
	 */
	private JsonModel nextNode;
	
	/**
	 * Index of the second image shown for each word at question time, chosen to differ from the
	 * first image where the list allows it.
	 */
	private int wordImageIndex1;
	private int wordImageIndex2;
	
	private Random random;
	
	@Override
	protected String getPracticeType() {
		return "pp_story_jigsaw";
	}
	
	@Override
	protected int getDefaultGrade(boolean capped) {
		return capped ? 2 : 2;
	}
	
	@Override
	protected void startAt(int index) {
		if (learningPhase && index >= ListUtils.size(learnNodes)) {
			// Start to play 
			learningPhase = false;
			learningView.setVisibility(View.GONE);
			monsterTeaching.setVisibility(View.GONE);
			readingList.setVisibility(View.VISIBLE);
			index = 0;
		}
		
		if (!learningPhase && index >= ListUtils.size(answers)) {
			submitGrade();
			return;
		}
		
		// The narration is started once, as a one-item playlist, at reading index 0; later
		// segments seek within the same track.
		if (index == 0 && audioPlayer != null && !learningPhase) {
			// Start audio play here.
			ArrayList<Post> playlist = new ArrayList<Post>();
			Post post = new Post();
			post.putString("audioUrl", paragraph2.getAudio());
			post.putString("name", "test");
			playlist.add(post);
			audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, playlist, "", 0);
		}
		
		// This is the common prep for learn & reading phase.
		updateCoinCount();
		
		if (learningPhase) {
			// Each learning step adds one question, although it asks for two picks.
			totalQuestions++;
			currentProgress = index;
			startLearningStep(currentProgress);
		} else {
			currentProgress = index;
			currentNode = answers.get(index);
			
			// If this is last node, then no next node exists.
			if (index + 1 < ListUtils.size(answers)) {
				nextNode = answers.get((index + 1));
			} else {
				nextNode = null;
			}
			
			String timestamp = currentNode.getString("timestamp");
			// The timestamp is a decimal string of seconds; for example, "12.5" becomes 12.5 here
			// and 12500 ms when seeking.
			timestampSeconds = Double.valueOf(timestamp);
			
			List<JsonModel> options = currentNode.getModelList("options");
			// A segment with options is a quiz; only the first two options are used.
			if (ListUtils.size(options) > 0) {
				totalQuestions++;
				readingImageView.setVisibility(View.GONE);
				quizList.setVisibility(View.VISIBLE);
				quizViewType = prepareOptions(options);
				quizAdapter.notifyDataSetChanged();
				// If the first option is not marked correct, the second is taken as the correct
				// one.
				if (options.get(0).getBoolean("correct")) {
					readingImage = options.get(0).getString("image");
				} else {
					readingImage = options.get(1).getString("image");
				}
			} else {
				readingImageView.setVisibility(View.VISIBLE);
				String path = currentNode.getString("image");
				// A segment without an image keeps the previous readingImage.
				if (path != null) {
					ListUtils.loadImage(readingImageView, path);
					readingImage = path;
					readingAdapter.notifyDataSetChanged();
				}
			}
			
			showReadingText(currentNode.getString("content"));
		}
		
		// Resumes the narration from this segment's start after it was paused at the previous
		// boundary, including when the user steps back or forward.
		if (learningPhase == false && audioPlayer != null && audioPlayer.isPaused()) {
			audioPlayer.seekTo((int) (timestampSeconds * 1000));
			audioPlayer.resumePlayback();
		}
	}
	
	@Override
	protected void startTest() {
		// Enters the reading phase directly at index 0.
		super.startTest();
		learningPhase = false;
		learningView.setVisibility(View.GONE);
		readingList.setVisibility(View.VISIBLE);
		startAt(0);
	}

	@Override
	protected void loadData() {
		testUrl = getIntent().getStringExtra("test_url");
		showLoading();
		new RequestBuilder(testUrl)
			.putParam("paragraphPtype", "pp_story_jigsaw")
			.get(new RequestBuilder.ResponseListener() {
				
				@Override
				public void onResponse(RequestBuilder request, ApiException error, JsonModel result) {
					hideLoading();
					if (error != null) {
						ErrorHandler.handleApiException(activity, error);
						return;
					}
					
					paragraph2 = result.getModel(Paragraph.class, "paragraph");
					answers = result.getModelList("answers");
					learnNodes = result.getModelList("words");
					
					// Must run after the three fields are set, because it iterates over them.
					checkAllLoaded();
				}
			});
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.jigsaw_start:
			startAt(0);
			break;
			
		case R.id.img_jigsaw_word_1: {
			onWordPicked(learnWord1View, wordImage1, 0);
			break;
		}
			
		case R.id.img_jigsaw_word_2: {
			onWordPicked(learnWord2View, wordImage2, 1);
			break;
		}
		
		case R.id.jigsaw_read_quiz_1: {
			onQuizAnswer(readQuiz1);
			break;
		}
		
		case R.id.jigsaw_read_quiz_2: {
			onQuizAnswer(readQuiz2);
			break;
		}
		
		case R.id.jigsaw_previous: {
			// Previous does nothing on the first item. Next has no upper bound because startAt
			// submits the grade past the end.
			if (currentProgress >= 1) {
				startAt(currentProgress - 1);
			}
			break;
		}
		
		case R.id.jigsaw_next: {
			startAt(currentProgress + 1);
			break;
		}
			
		}
	}
	
	/**
	 * Switches the monster to a tappable replay that re-reads the current segment from its
	 * timestamp; each tap disables it again.
	 */
	private void onFinished() {
		monsterReading.setImageResource(R.drawable.jigsaw_monster_read);
		monsterReading.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				monsterReading.setEnabled(false);
				showReadingText(currentNode.getString("content"));
				audioPlayer.seekTo((int) (timestampSeconds * 1000));
				audioPlayer.resumePlayback();
			}
		});
		monsterReading.setEnabled(true);
	}
	
	private void updateCoinCount() {
		previousButton.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Previous is shown only past the first item.
	 */
	private void openTestScore() {
		if (currentProgress > 0) {
			previousButton.setVisibility(View.VISIBLE);
		}
		nextButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// audioPlayer stays null until onServiceConnected runs, which is why the code checks it
		// for null.
		bindService(new Intent(this, AudioPlayer.class), audioConnection, BIND_AUTO_CREATE);
		
		coverImage = (ImageView) findViewById(R.id.img_jigsaw_cover);
		
		previousButton = (ImageView) findViewById(R.id.jigsaw_previous);
		previousButton.setOnClickListener(this);
		
		nextButton = (ImageView) findViewById(R.id.jigsaw_next);
		nextButton.setOnClickListener(this);
		
		learningView = findViewById(R.id.jigsaw_learning);
		
		learnWord1View = learningView.findViewById(R.id.jigsaw_learn_word_1);
		learnWord2View = learningView.findViewById(R.id.jigsaw_learn_word_2);
		
		wordImage1 = (ImageView) learningView.findViewById(R.id.img_jigsaw_word_1);
		wordImage1.setOnClickListener(this);
		// Stays disabled until the question stage of startLearningStep, 8500 ms in.
		wordImage1.setEnabled(false);
		wordText1 = (TextView) learningView.findViewById(R.id.txt_jigsaw_word_1);
		wordImage2 = (ImageView) learningView.findViewById(R.id.img_jigsaw_word_2);
		wordImage2.setOnClickListener(this);
		wordImage2.setEnabled(false);
		wordText2 = (TextView) learningView.findViewById(R.id.txt_jigsaw_word_2);
		
		monsterTeaching = findViewById(R.id.img_monster_teaching);
		monsterQuestion = (TextView) findViewById(R.id.monster_question);
		
		readingView = findViewById(R.id.jigsaw_reading);
		readingImageView = (ImageView) readingView.findViewById(R.id.img_jigsaw_reading);
		monsterReading = (ImageView) readingView.findViewById(R.id.jigsaw_monster_reading);
		readingText = (TextView) readingView.findViewById(R.id.txt_jigsaw_reading);
		readQuizView = readingView.findViewById(R.id.jigsaw_read_quiz);
		readQuiz1 = (ImageView) readQuizView.findViewById(R.id.jigsaw_read_quiz_1);
		readQuiz1.setOnClickListener(this);
		readQuiz2 = (ImageView) readQuizView.findViewById(R.id.jigsaw_read_quiz_2);
		readQuiz2.setOnClickListener(this);
		
		findViewById(R.id.jigsaw_keyword).setOnClickListener(this);
		findViewById(R.id.jigsaw_start).setOnClickListener(this);
		
		// Preload the sounds. 
		SoundEffectPlayer.getSoundId("monster_runaway.mp3");
		SoundEffectPlayer.getSoundId("action_tap.mp3");
		SoundEffectPlayer.getSoundId("great.mp3");
		
		readingList = (RecyclerView) findViewById(R.id.jigsaw_reading_list);
		
		readingList.setLayoutManager(new LinearLayoutManager(this));
		readingAdapter = new ReadingAdapter();
		readingList.setAdapter(readingAdapter);
		
		quizList = (RecyclerView) findViewById(R.id.jigsaw_quiz_list);
		quizList.setLayoutManager(new LinearLayoutManager(this));
		quizAdapter = new QuizAdapter();
		quizList.setAdapter(quizAdapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches and unbinds only if the service is still connected.
		if (audioPlayer != null) {
			audioPlayer.removeListener(audioListener2);
			audioPlayer.releasePlayer();
			unbindService(audioConnection);
			audioPlayer = null;
		}
	}
	
	protected ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioPlayer = ((AudioPlayer.LocalBinder) service).getService();
			audioPlayer.addListener(audioListener2);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioPlayer = null;
		}
	};
	
	/**
	 * Runs when playback has reached the next segment's timestamp. It auto-advances only when the
	 * next segment has no image of its own; otherwise the user moves on with the next button.
	 */
	private void onPlaybackComplete() {
		onFinished();
		if (readingImageView.getVisibility() == View.VISIBLE) {
			openTestScore();
		}
		if (nextNode == null || nextNode.getString("image") != null) {
			return;
		}
		startAt(currentProgress + 1);
	}
	
	/**
	 * Only onStopped and onProgress act; the other callbacks are empty.
	 */
	private AudioPlayer.PlayerListener audioListener2 = new AudioPlayer.PlayerListener() {
		
		@Override
		public void onSourceChanged(AudioPlayer player, String url, String name) {}
		
		@Override
		public void onStopped(AudioPlayer player) {
			onFinished();
			openTestScore();
		}
		
		@Override
		public void onStarted(AudioPlayer player) {
			
		}
		
		@Override
		public void onSeekComplete(AudioPlayer player, float percent) {}
		
		@Override
		public void onResumed(AudioPlayer player) {
		}
		
		@Override
		public void onReset(AudioPlayer player) {
			
		}
		
		@Override
		public void onProgress(float percent) {
			checkPlaybackPosition(percent);
		}
		
		@Override
		public void onPaused(AudioPlayer player) {
		}
		
		@Override
		public void onSongChanged(AudioPlayer player, Post song, boolean manual) {}
	};
	
	/**
	 * Example: if the next timestamp is "8.2", the target is 8200 ms, and a position of 8250
	 * pauses playback and ends the segment. Returns the position in ms, or 0 with no player.
	 */
	private int checkPlaybackPosition(float percent) {
		if (audioPlayer == null) {
			return 0;
		}
		
		int position = audioPlayer.getCurrentPosition();
		if (nextNode != null) {
			float toReach = Float.valueOf(nextNode.getString("timestamp")) * 1000.0F;
			if (position >= toReach) {
				audioPlayer.pausePlayback();
				onPlaybackComplete();
			}
		}
		return position;
	}
	
	@Override
	protected void checkAllLoaded() {
		showLoadingDialog();
		
		loadedImageCount = 0;
		imageTotal = 0;

		String audio1 = paragraph2.getAudio();

		if (audio1 != null) {
			downloadAudio(audio1);
		}

		preloadImage(paragraph2.getCoverImageUrl());

		for (JsonModel node1 : learnNodes) {
			downloadAudio(node1.getString("audio"));
			for (JsonModel image : node1.getModelList("images")) {
				preloadImage(image.getString("image"));
			}
		}

		for (JsonModel node : answers) {
			preloadImageWithListener(node.getString("image"), imageLoadListener);
			
			for (JsonModel option : node.getModelList("options")) {
				preloadImageWithListener(option.getString("image"), imageLoadListener);
			}
		}

		// If the counts already match here, for example both 0 when nothing was queued, audio is
		// ready immediately.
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
	 * Shows a coin reward at the centre of the view's visible rectangle. Grade 3 passes
	 * this.grade; any other grade passes this.grade - 1.
	 */
	private void animateWord(View wordView, int grade) {
		Rect rect = new Rect();
		Point offset = new Point();
		wordView.getGlobalVisibleRect(rect, offset);
		
		showCoinReward(rect.centerX(), rect.centerY(), grade == 3 ? this.grade : this.grade - 1, grade);
	}
	
	/**
	 * A correct first try earns grade 3 and rightCount. After any wrong tap, canAdvance stays
	 * false until the step ends, so every later correct pick in that step gets grade 1.
	 */
	private void onWordPicked(View view, ImageView imageView, int pickedSide) {
		if (correctSide == pickedSide) {
			if (canAdvance) {
				rightCount++;
				animateWord(imageView, 3);
			} else {
				animateWord(imageView, 1);
			}
			
			// The other word becomes the target, and the word already picked is hidden and
			// disabled.
			correctSide = pickedSide == 0 ? 1 : 0;
			view.setVisibility(View.INVISIBLE);
			imageView.setImageDrawable(null);
			imageView.setEnabled(false);
			remainingCount--;
			
			// Check if all is done.
			if (remainingCount == 0) {
				monsterQuestion.setVisibility(View.INVISIBLE);
				canAdvance = true;
				// Skips past both words of this step.
				startAt(currentProgress + 2);
			} else {
				// correctCount rises only on the first correct pick of a step, matching the one
				// question added in startAt.
				correctCount++;
				monsterQuestion.setText(pendingText);
				playAudioOnly(pendingAudio);
			}
		} else {
			SoundEffectPlayer.play("monster_runaway.mp3");
			canAdvance = false;
		}
	}

	private void onQuizAnswer(ImageView imageView) {
		// The option node was put in the tag by QuizHolder.bindQuizOptions.
		JsonModel node = (JsonModel) imageView.getTag();
		if (node.getBoolean("correct")) {
			rightCount++;
			correctCount++;
			animateWord(imageView, 3);
			
			readQuizView.setVisibility(View.GONE);
			quizList.setVisibility(View.GONE);
			canAdvance = true;
		}else {
			SoundEffectPlayer.play("monster_runaway.mp3");
		}
		
		// The quiz closes whether the answer was right or wrong; there is no retry, and a wrong
		// answer is not counted.
		readQuizView.setVisibility(View.GONE);
		quizList.setVisibility(View.GONE);
		
		// Rebinds the reading list so it shows readingImage, the correct option's picture.
		readingAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns a random int in [0, drawablesSize) from a lazily created shared Random;
	 * Random.nextInt throws if the bound is not positive.
	 */
	private int getCoinDrawable(int drawablesSize) {
		if (random == null) {
			random = new Random();
		}
		
		return random.nextInt(drawablesSize);
	}
	
	/**
	 * Example: max 3, except 2: a roll of 2 becomes 3, which equals max, so the result wraps to 0.
	 * With max 1, 0 is returned even when it equals except.
	 */
	private int pickRandomIndex(int max, int except) {
		if (random == null) {
			random = new Random();
		}
		
		int index = random.nextInt(max);
		
		// Escape if constraint unsatisfied.
		if (index == except && ++index == max) {
			index = 0;
		}
		
		return index;
	}
	
	/**
	 * Reads orientation from imageOrientationCache, so both images must have finished loading
	 * first. Example: option 1 landscape and option 2 portrait give paths [p2, p1], nodes [o2, o1]
	 * and result 1.
	 */
	private int prepareOptions(List<JsonModel> options) {
		JsonModel node1 = options.get(0);
		String path1 = node1.getString("image");
		boolean option1Portrait = imageOrientationCache.get(path1);
		
		JsonModel node2 = options.get(1);
		String path2 = node2.getString("image");
		boolean option2Portrait = imageOrientationCache.get(path2);
		
		int result;
		optionPaths = new String[2];
		optionNodes = new JsonModel[2];
		
		if (option1Portrait == option2Portrait) {
			// Both option has same orientation, so order is not important.
			optionPaths[0] = path1;
			optionPaths[1] = path2;
			optionNodes[0] = options.get(0);
			optionNodes[1] = options.get(1);
			result = option1Portrait ? 2 : 0;
		} else {
			optionPaths[0] = option1Portrait ? path1 : path2;
			optionPaths[1] = !option1Portrait ? path1 : path2;
			// Portrait node is always first.
			if (option1Portrait) {
				optionNodes[0] = options.get(0);
				optionNodes[1] = options.get(1);
			} else {
				optionNodes[0] = options.get(1);
				optionNodes[1] = options.get(0);
			}
			result = 1;
		}
		
		return result;
	}
	
	/**
	 * Restarts the reading animation; the drawable resource must be an AnimationDrawable for the
	 * cast to succeed.
	 */
	private void showReadingText(String text) {
		readingText.setText(text);
		monsterReading.setVisibility(View.VISIBLE);
		monsterReading.setImageResource(R.drawable.jigsaw_monster_reading);
		AnimationDrawable drawable = (AnimationDrawable) monsterReading.getDrawable();
		drawable.start();
	}
	
	private String getNodeName(JsonModel node) {
		return node.getString("name");
	}
	
	/**
	 * Uses words step and step + 1 on a timeline: the first word appears at 500 ms, the second at
	 * 4500 ms, and the question with the alternate images at 8500 ms.
	 */
	private void startLearningStep(int step) {
		monsterTeaching.setVisibility(View.VISIBLE);
		
		final JsonModel word1 = learnNodes.get(step);
		final JsonModel word2 = learnNodes.get(step + 1);
		
		// Show image following order.
		
		int max1 = word1.getModelList("images").size();
		final int image1 = getCoinDrawable(max1);
		wordImageIndex1 = pickRandomIndex(max1, image1);
			
		learnWord1View.postDelayed(new Runnable() {
			@Override
			public void run() {
				ListUtils.loadImage(wordImage1, word1.getModelList("images").get(image1).getString("image"));
				wordText1.setText(word1.getString("name"));
				wordText1.setVisibility(View.VISIBLE);
				learnWord1View.setVisibility(View.VISIBLE);
				playAudioOnly(word1.getString("audio"));
			}
		}, 500);

		int max2 = word2.getModelList("images").size();
		final int image2 = getCoinDrawable(max2);
		wordImageIndex2 = pickRandomIndex(max2, image2);
		
		learnWord2View.postDelayed(new Runnable() {
			@Override
			public void run() {
				ListUtils.loadImage(wordImage2, word2.getModelList("images").get(image2).getString("image"));
				wordText2.setText(word2.getString("name"));
				wordText2.setVisibility(View.VISIBLE);
				learnWord2View.setVisibility(View.VISIBLE);
				playAudioOnly(word2.getString("audio"));
			}
		}, 4500);
		
		learningView.postDelayed(new Runnable() {
			@Override
			public void run() {
				wordText1.setVisibility(View.GONE);
				wordText2.setVisibility(View.GONE);
				monsterTeaching.setVisibility(View.INVISIBLE);
				monsterQuestion.setVisibility(View.VISIBLE);
				
				ListUtils.loadImage(wordImage1, word1.getModelList("images").get(wordImageIndex1).getString("image"));
				ListUtils.loadImage(wordImage2, word2.getModelList("images").get(wordImageIndex2).getString("image"));
				
				// Include the current question.
				correctSide = getCoinDrawable(2);
				pendingAudio = correctSide == 0 ? word1.getString("audio") : word2.getString("audio");
				pendingText = correctSide == 0 ? getNodeName(word1) : getNodeName(word2);
				monsterQuestion.setText(pendingText);
				playAudioOnly(pendingAudio);
				
				// Include another question that has not been shown. 
				pendingAudio = correctSide == 1 ? word1.getString("audio") : word2.getString("audio");
				pendingText = correctSide == 1 ? getNodeName(word1) : getNodeName(word2);
				
				wordImage1.setEnabled(true);
				wordImage2.setEnabled(true);
			}
		}, 8500);
		
		// Each learn step asks for both words.
		remainingCount = 2;
	}
	
	/**
	 * Holds one item whose layout follows readingImage's orientation: type 0 is portrait and type
	 * 1 is landscape, so changing readingImage and notifying can swap the layout.
	 */
	private class ReadingAdapter extends RecyclerView.Adapter {
		
		private final LayoutInflater inflater;
		
		public ReadingAdapter() {
			inflater = getLayoutInflater();
		}
		
		@Override
		public int getItemCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return imageOrientationCache.get(readingImage) ? 0 : 1;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			
			if (viewType == 0) {
				view = inflater.inflate(R.layout.jigsaw_reading_portait, parent, false);
			} else if (viewType == 1) {
				view = inflater.inflate(R.layout.jigsaw_reading_landscape, parent, false);
			} else {
				throw new IllegalArgumentException();
			}
			
			return new ReadingHolder(view);
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((ReadingHolder) holder).bindReadingImage();
		}
		
	}
	
	private class ReadingHolder extends RecyclerView.ViewHolder {
		
		private ImageView readingImage;
		
		public ReadingHolder(View view) {
			super(view);
			
			readingImage = (ImageView) view.findViewById(R.id.jigsaw_reading_view);
		}
		
		/**
		 * Every bind also reveals the navigation buttons.
		 */
		public void bindReadingImage() {
			ListUtils.loadImage(readingImage, JigsawActivity.this.readingImage);
			openTestScore();
		}
		
	}
	
	/**
	 * Holds one item whose layout is chosen by quizViewType, as set by prepareOptions.
	 */
	private class QuizAdapter extends RecyclerView.Adapter {
		
		private final LayoutInflater inflater;
		
		public QuizAdapter() {
			inflater = getLayoutInflater();
		}
		
		@Override
		public int getItemCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return quizViewType;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			
			if (viewType == 0) {
				view = inflater.inflate(R.layout.jigsaw_quiz_2_landscape, parent, false);
			} else if (viewType == 1) {
				view = inflater.inflate(R.layout.jigsaw_quiz_portrait_landscape, parent, false);
			} else if (viewType == 2) {
				view = inflater.inflate(R.layout.jigsaw_quiz_2_portait, parent, false);
			} else {
				throw new IllegalArgumentException();
			}
			
			return new QuizHolder(view);
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((QuizHolder) holder).bindQuizOptions();
		}
		
	}
	
	private class QuizHolder extends RecyclerView.ViewHolder implements OnClickListener {
		
		private ImageView quiz1Image;
		private ImageView quiz2Image;
		
		public QuizHolder(View view) {
			super(view);
			
			quiz1Image = (ImageView) view.findViewById(R.id.jigsaw_quiz_1);
			quiz2Image = (ImageView) view.findViewById(R.id.jigsaw_quiz_2);
		}
		
		@Override
		public void onClick(View view) {
			onQuizAnswer((ImageView) view);
		}
		
		/**
		 * Tags each image with its option node so onQuizAnswer can read its "correct" flag.
		 */
		public void bindQuizOptions() {
			quiz1Image.setTag(optionNodes[0]);
			quiz2Image.setTag(optionNodes[1]);
			quiz1Image.setOnClickListener(this);
			quiz2Image.setOnClickListener(this);
			ListUtils.loadImage(quiz1Image, optionNodes[0].getString("image"));
			ListUtils.loadImage(quiz2Image, optionNodes[1].getString("image"));
		}
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_jigsaw;
	}
	
	@Override
	protected int computeGrade() {
		int grade = 1;
		
		if (correctCount > totalQuestions * 0.9f) {
			grade = 3;
		} else if (correctCount > totalQuestions * 0.5f) {
			grade = 2;
		}
		
		testResult = new JsonModel();
		testResult.putInt("totalCount", totalQuestions);
		testResult.putInt("correctCount", correctCount);
		testResult.putInt("coin", gotCoinCount);
		testResult.putInt("grade", grade);
		
		return grade;
	}

}
