/*
 * Runs a story-jigsaw practice: it fetches a test, preloads its images and audio, then plays the
 * paragraph audio and walks through the answer items by their timestamps. For each item the step
 * field moves from a two-image choice quiz (0), to tapping target regions on the current pager
 * page (1), to showing the navigation arrows (2). Playback progress, the handler and user taps all
 * drive the same shared state: step, awaitingChoice, targetIndex, pendingCount and
 * currentItem/nextItem. The order is loadData, checkAllLoaded, the load callbacks, startTest and
 * then startAt(0). The final grade comes from correctCount against totalChoices.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.AnswerSheet;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Page;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.Post;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.FindSomethingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JigsawActivity2 extends ParagraphTestActivity implements OnClickListener, OnTouchListener {

	private ImageView coverImage;
	private ViewPager viewPager;
	private View readingPanel;
	private View readingContent;
	private TextView readingText;

	private RecyclerView quizList;
	private JigsawQuizAdapter quizAdapter;
	private int quizLayoutType;
	private JsonModel[] choiceItems;
	
	private View tipView;
	private TextView tipText;
	private int step; // 0: choice quiz, 1: finding targets, 2: showing navigation

	private ImageView previousButton;
	private ImageView nextButton;
	private ImageView monsterImage;
	
	/**
	 * True while a choice quiz is on screen; the handler keeps polling instead of advancing step
	 * while it is set.
	 */
	private boolean awaitingChoice = false;
	private boolean timeUp = false;
	private AnswerSheet pageList;
	JigsawPagerAdapter pagerAdapter;
	private String choiceImages[];
	private List<Page> targets;
	
	private AudioPlayer audioPlayer;
	
	private JsonModel currentItem;
	private JsonModel nextItem;
	private double itemTimestamp;
	
	private String correctImage;

	@Override
	protected String getPracticeType() {
		return "pp_story_jigsaw";
	}
	
	@Override
	protected int getDefaultGrade(boolean isWholeParagraph) {
		return 2;
	}

	/**
	 * Message 0 opens the choice quiz for the current item. Message 1 arrives when audio reaches
	 * the end of the item: it retries every 500 ms while a quiz is unanswered, and if step is
	 * still 0 (no quiz, or none shown) it moves on to the targets phase.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				updateCoinCount();
			} else if (msg.what == 1) {
				if (!awaitingChoice) {
					timeUp = true;
					if (step == 0) {
						step = 1; // move on to finding the targets
						onFinished();
					}
				} else {
					handler.sendEmptyMessageDelayed(1, 500);
				}
			}
		}
	};
	
	/**
	 * Dispatches on step; step 1 with no targets falls straight through to step 2 by recursing
	 * once, so an item without targets goes directly to the arrows.
	 */
	private void onFinished() {
		switch (step) {
		case 0:
			updateCoinCount();
			break;
		case 1:
			targets = currentItem.getList(Page.class, "targets");
			if (ListUtils.size(targets) == 0) {
				step++;
				onFinished();
			}
			else
			{
				// Touches on the current page are routed to onTouch only during the targets phase;
				// showNextTarget removes the listener when every target is found.
				getReadingView().setOnTouchListener(this);
				showNextTarget();
			}
			break;
		case 2:
			showNavArrows();
			break;
		}
	}

	/**
	 * Blocks further taps during the 500 ms delay after a hit, so one target can't be scored
	 * twice.
	 */
	private boolean pendingFlag = false;
	/**
	 * Maps an image URL to true when its loaded bitmap is taller than wide; filled in by the load
	 * listener and read by the pager and orderChoices, so those need the image to have loaded
	 * first.
	 */
	private Map<String, Boolean> portraitByImage = new HashMap<String, Boolean>();

	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

		@Override
		public void onLoadingCancelled(String imageUrl, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUrl, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
			// failureShown makes sure the failure dialog appears only once, even if several images
			// fail.
			if (!failureShown) {
				failureShown = true;
				loadingDialog2.dismiss();
				showFailureDialog();
			}
		}

		@Override
		public void onLoadingStarted(String imageUrl, View view) {
		}

		@Override
		public void onLoadingComplete(String imageUrl, View view, Bitmap bitmap) {
			loadedImageCount++;
			// The test starts from whichever finishes last: here when the final image arrives and
			// audio is already ready, or in checkAllLoaded when audio is counted complete.
			if (loadedImageCount >= imageTotal) {
				imagesReady = true;
				if (audioReady) {
					loadingDialog2.dismiss();
					startTest();
				}
			}
			updateLoadingText();
			loadingUrls.remove(imageUrl);
			System.out.println("cached: " + imageUrl);

			// A square bitmap counts as landscape; for example a 600 wide by 800 high image is
			// stored as portrait, and 800 by 800 as landscape.
			if (bitmap.getHeight() > bitmap.getWidth()) {
				portraitByImage.put(imageUrl, true);
			} else {
				portraitByImage.put(imageUrl, false);
			}
		}
	};

	/**
	 * Shows one page per answer image, choosing a portrait or landscape layout from
	 * portraitByImage.
	 */
	private class JigsawPagerAdapter extends android.support.v4.view.PagerAdapter {

		@Override
		public int getCount() {
			return ListUtils.size(pageList.getAnswerImages());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String image = pageList.getAnswerImages().get(position);
			View v;
			if (portraitByImage.get(image)) {
				v = getLayoutInflater().inflate(R.layout.jigsaw_reading_portait, container, false);
			} else {
				v = getLayoutInflater().inflate(R.layout.jigsaw_reading_landscape, container, false);
			}
			FindSomethingView readingView = (FindSomethingView) v.findViewById(R.id.jigsaw_reading_view);
			// Keeps the pager from taking over touches that belong to the reading view, so target
			// taps are not read as page swipes.
			readingView.getParent().requestDisallowInterceptTouchEvent(true);
			ListUtils.displayImage(readingView, image);
			// The position tag is how getReadingView finds the page for the current index.
			v.setTag(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

	}

	/**
	 * Index into targets of the one the user must find next; reset to 0 once all are done.
	 */
	private int targetIndex = 0;
	/**
	 * Counts quizzes shown, used as the denominator in computeGrade.
	 */
	private int totalChoices = 0;
	private int correctCount = 0;
	/**
	 * Either prompts for the target at targetIndex, or once targetIndex passes the end restores
	 * the reading text, hides the tip and advances step to 2.
	 */
	private void showNextTarget() {
		
		if (targetIndex >= ListUtils.size(targets)) {
			getReadingView().setOnTouchListener(null);
			targetIndex = 0;
			readingContent.setVisibility(View.VISIBLE);
			tipText.setVisibility(View.GONE);
			tipView.setVisibility(View.GONE);
			step++;
			onFinished();
		} else {
			readingContent.setVisibility(View.GONE);
			final Page page = targets.get(targetIndex);
			tipText.setText(page.getName());
			tipText.setVisibility(View.VISIBLE);

			// The target's audio is played 500 ms after its name appears.
			tipText.postDelayed(new Runnable() {

				@Override
				public void run() {
					playAudioOnly(page.getAudio());
					
				}
			}, 500);
			
			getReadingView();
			tipView.setVisibility(View.VISIBLE);
		}
	}

	private FindSomethingView getReadingView() {
		System.out.println("========getFindSomethingView: " + viewPager.getCurrentItem());
		// The current page is the attached child tagged with the current index; with an off-screen
		// limit of 1 the pager keeps only neighbouring pages attached.
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			View child = viewPager.getChildAt(i);
			if (Integer.valueOf(viewPager.getCurrentItem()).equals(child.getTag())) {
				return (FindSomethingView) child.findViewById(R.id.jigsaw_reading_view);
			}
		}
		return null;
		
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Only ACTION_DOWN is handled, and each region is assumed to be a Page.RectRegion whose
		// rectangle is computed against the current view size.
		if (!pendingFlag && view.getId() == R.id.jigsaw_reading_view && event.getAction() == MotionEvent.ACTION_DOWN) {
			final FindSomethingView v = (FindSomethingView) view;
			List<Page.Region> rects = targets.get(targetIndex).getRegions();
			for (Page.Region region : rects) {
				final Rect rect = ((Page.RectRegion) region).getRect(v);
				if (rect.contains((int)event.getX(), (int)event.getY())) {
					v.setHighlightRect(rect);
					pendingFlag = true;
					// After 500 ms the highlight is cleared, coins are awarded at the target's
					// centre and the next target is shown.
					v.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							pendingFlag = false;
							v.clearHighlight();
							showCoinReward(rect.centerX(), rect.centerY(), grade, 3);
							targetIndex++;
							showNextTarget();
							
						}
					}, 500);
				} else {
					// This plays once for each region the touch misses.
					SoundEffectPlayer.play("action_feedback_failure.mp3");
				}
			}
		}
		
		// Always consumes the event, so the reading view gets no other touch handling during this
		// phase.
		return true;
	}

	private void hideNavArrows() {
		previousButton.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * The previous arrow only appears when the current item is not the first (pendingCount holds
	 * the current index).
	 */
	private void showNavArrows() {
		if (pendingCount > 0) {
			previousButton.setVisibility(View.VISIBLE);
		}
		nextButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads the position from the player rather than from the argument; when it reaches the next
	 * item's start the audio pauses and the item's listening part ends.
	 */
	private int syncPlayback(float timestamp) {
		int playPos = 0;
		
		if (audioPlayer != null) {
			playPos = audioPlayer.getCurrentPosition();
			
			// stop when playback reaches the start of the next item
			if (nextItem != null && playPos >= Float.valueOf(nextItem.getString("timestamp")) * 1000) {
				audioPlayer.pausePlayback();
				onAudioFinished();
			}
		}
		return playPos;
	}

	/**
	 * Needs at least two choices whose images have loaded. It fills choiceImages and choiceItems
	 * and returns the layout type: 0 for two landscapes, 1 for mixed with the portrait first, 2
	 * for two portraits. For example, a landscape first choice and a portrait second swap places
	 * and give type 1.
	 */
	private int orderChoices(List<JsonModel> choices) {
		String image1 = choices.get(0).getString("image");
		boolean portrait1 = portraitByImage.get(image1);
		String image2 = choices.get(1).getString("image");
		boolean portrait2 = portraitByImage.get(image2);
		int layoutType;
		
		choiceImages = new String[2];
		choiceItems = new JsonModel[2];
		if (portrait1 == portrait2) {
			choiceImages[0] = image1;
			choiceImages[1] = image2;
			choiceItems[0] = choices.get(0);
			choiceItems[1] = choices.get(1);
			if (portrait1) { //both portraits
				layoutType = 2;
			} else { // both landscapes
				layoutType = 0;
			}
		} else { //one is portrait, the other is landscape
			choiceImages[0] = portrait1 ? image1 : image2;
			choiceImages[1] = (!portrait1) ? image1 : image2;
			if (portrait1) {
				choiceItems[0] = choices.get(0);
				choiceItems[1] = choices.get(1);
			} else {
				choiceItems[0] = choices.get(1);
				choiceItems[1] = choices.get(0);
			}
			layoutType = 1;
		}
		return layoutType;
	}
	
	/**
	 * Awards coins at the centre of the view's on-screen rectangle: grade coins for type 3, one
	 * less otherwise.
	 */
	private void highlightView(View view, int type) {
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect, new Point());
		showCoinReward(rect.centerX(), rect.centerY(), type == 3 ? grade : grade-1, type);
	}


	/**
	 * Opens the choice quiz for currentItem if it has options; otherwise clears awaitingChoice so
	 * the handler's end-of-item message can advance step.
	 */
	private void updateCoinCount() {
		awaitingChoice = true;
		List<JsonModel> choices = currentItem.getModelList("options");
		if (ListUtils.size(choices) > 0) {
			SoundEffectPlayer.play("stop_to_choose.mp3");
			totalChoices++;
			quizList.setVisibility(View.VISIBLE);
			quizLayoutType = orderChoices(choices);
			quizAdapter.notifyDataSetChanged();
			// Only the first two options are looked at: the correct image is the first one if it
			// is marked correct, else the second.
			if (choices.get(0).getBoolean("correct")) {
				correctImage = choices.get(0).getString("image");
			} else {
				correctImage = choices.get(1).getString("image");
			}
			
		} else {
			awaitingChoice = false;
		}
	}
	
	private class QuizViewHolder extends RecyclerView.ViewHolder implements OnClickListener {

		private ImageView firstImage;
		private ImageView secondImage;

		public QuizViewHolder(View itemView) {
			super(itemView);
			firstImage = (ImageView) itemView.findViewById(R.id.jigsaw_quiz_1);
			secondImage = (ImageView) itemView.findViewById(R.id.jigsaw_quiz_2);
		}
		
		/**
		 * Each image is tagged with its choice model so onChoiceSelected can read its "correct"
		 * flag.
		 */
		public void bindChoices() {
			firstImage.setTag(choiceItems[0]);
			secondImage.setTag(choiceItems[1]);
			firstImage.setOnClickListener(this);
			secondImage.setOnClickListener(this);
			ListUtils.displayImage(firstImage, choiceItems[0].getString("image"));
			ListUtils.displayImage(secondImage, choiceItems[1].getString("image"));
		}

		@Override
		public void onClick(View view) {
			onChoiceSelected((ImageView) view);
		}


	}
	
	/**
	 * Right or wrong, one tap ends the quiz: it hides the list, clears awaitingChoice and moves
	 * step from 0 to 1, which starts the targets phase.
	 */
	private void onChoiceSelected(ImageView view) {
		JsonModel choice = (JsonModel) view.getTag();
		boolean correct = choice.getBoolean("correct");
		if (correct) {
			rightCount++;
			correctCount++;
			highlightView(view, 3);
		} else {
			SoundEffectPlayer.play("action_feedback_failure.mp3");
		}
		quizList.setVisibility(View.GONE);
		awaitingChoice = false;
		step++;
		onFinished();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_jigsaw2;
	}

	/**
	 * Lets the user replay the item through the monster, and tells the handler the item's audio is
	 * over.
	 */
	private void onAudioFinished() {
		openTestScore();
		handler.sendEmptyMessage(1);
	}
	
	/**
	 * Progress ticks drive syncPlayback, and a full stop ends the item the same way as reaching
	 * the next timestamp.
	 */
	private AudioPlayer.PlayerListener audioListener3 = new AudioPlayer.PlayerListener() {

		@Override
		public void onReset(AudioPlayer player) {
		}

		@Override
		public void onProgress(float percent) {
			syncPlayback(percent);
		}

		@Override
		public void onStopped(AudioPlayer player) {
			onAudioFinished();
		}

		@Override
		public void onStarted(AudioPlayer player) {
		}

		@Override
		public void onPaused(AudioPlayer player) {
		}

		@Override
		public void onResumed(AudioPlayer player) {
		}

		@Override
		public void onSeekComplete(AudioPlayer player, float timestamp) {
		}

		@Override
		public void onSourceChanged(AudioPlayer player, String source, String sourceName) {
		}

		@Override
		public void onSongChanged(AudioPlayer player, Post post, boolean inPost) {
		}

	};
	
	/**
	 * audioPlayer stays null until the bound service connects, so every use of it checks for null
	 * first.
	 */
	protected ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			audioPlayer = ((AudioPlayer.LocalBinder) service).getService();
			audioPlayer.addListener(audioListener3);
		}

		public void onServiceDisconnected(ComponentName className) {
			audioPlayer = null;
		}
	};

	@Override
	protected void startAt(int index) {
		// Moving past the last answer submits the grade, which is how the next arrow ends the
		// test.
		if (index >= ListUtils.size(answers)) {
			submitGrade();
		} else {
			// The paragraph audio is queued as a one-item playlist only when starting at the first
			// item; later items reuse it by seeking.
			if (index == 0 && audioPlayer != null) {
				ArrayList<Post> playList = new ArrayList<Post>();
				Post post = new Post();

				post.putString("audioUrl", paragraph2.getAudio());
				post.putString("name", "test");
				playList.add(post);
				audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, playList, "", 0);
			}
			hideNavArrows();
			// pendingCount carries the current item index for the arrows and for showNavArrows.
			pendingCount = index;
			currentItem = answers.get(index);
			if (index + 1 < ListUtils.size(answers)) {
				nextItem = answers.get(index + 1);
			} else {
				nextItem = null;
			}

			itemTimestamp = (double)Double.valueOf(currentItem.getString("timestamp"));
			step = 0;
			// The quiz is opened through the handler rather than directly, so it runs after this
			// method has set up the item.
			handler.sendEmptyMessage(0);

			showContent(currentItem.getString("content"));

			// The player is paused after the previous item ended, so playback resumes from this
			// item's own timestamp in milliseconds.
			if (audioPlayer != null && audioPlayer.isPaused()) {
				audioPlayer.seekTo((int) (itemTimestamp * 1000));
				audioPlayer.resumePlayback();
			}
		}

	}
	
	private void openTestScore() {
		monsterImage.setImageResource(R.drawable.jigsaw_monster_read);
		// A tap replays the current item from its timestamp; the monster stays disabled until the
		// next openTestScore re-enables it.
		monsterImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				monsterImage.setEnabled(false);
				showContent(currentItem.getString("content"));
				audioPlayer.seekTo((int) (itemTimestamp * 1000));
				audioPlayer.resumePlayback();
				
			}
		});
		monsterImage.setEnabled(true);
	}

	private void showContent(String content) {
		readingText.setText(content);
		monsterImage.setVisibility(View.VISIBLE);
		monsterImage.setImageResource(R.drawable.jigsaw_monster_reading);
		// The cast requires the reading drawable to be an animation resource.
		AnimationDrawable drawing = (AnimationDrawable) monsterImage.getDrawable();
		drawing.start();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BIND_AUTO_CREATE starts the audio service if needed; the connection fills audioPlayer
		// asynchronously.
		bindService(new Intent(this, AudioPlayer.class), audioConnection, BIND_AUTO_CREATE);

		coverImage = (ImageView) findViewById(R.id.img_jigsaw_cover);
		previousButton = (ImageView) findViewById(R.id.jigsaw_previous);
		previousButton.setOnClickListener(this);
		nextButton = (ImageView) findViewById(R.id.jigsaw_next);
		nextButton.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		// An off-screen limit of 1 keeps only neighbouring pages attached, which getReadingView
		// relies on.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setPageMargin(0);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				System.out.println("===onPageChange===");
				System.out.println("... position: " + position);
				System.out.println("...  current: " + viewPager.getCurrentItem());
			}
		});
		readingPanel = findViewById(R.id.jigsaw_reading);
		readingContent = findViewById(R.id.jigsaw_reading_content);
		monsterImage = (ImageView) readingPanel.findViewById(R.id.jigsaw_monster_reading);
		readingText = (TextView) readingPanel.findViewById(R.id.txt_jigsaw_reading);
		findViewById(R.id.jigsaw_keyword).setOnClickListener(this);
		findViewById(R.id.jigsaw_start).setOnClickListener(this);
		
		// Loading these sound IDs early avoids a delay the first time each effect is played.
		SoundEffectPlayer.getSoundId("action_feedback_failure.mp3");
		SoundEffectPlayer.getSoundId("great.mp3");
		SoundEffectPlayer.getSoundId("stop_to_choose.mp3");
		quizList = (RecyclerView) findViewById(R.id.jigsaw_quiz_list);
		quizList.setLayoutManager(new LinearLayoutManager(this));
		quizAdapter = new JigsawQuizAdapter();
		quizList.setAdapter(quizAdapter);
		
		tipText = (TextView) findViewById(R.id.txt_find_something);
		tipView = findViewById(R.id.tip_find_something);
		// The tip acts as a hint: tapping it highlights the first rectangle region of the current
		// target for one second.
		tipView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				final FindSomethingView v = getReadingView();
				final Page page = targets.get(targetIndex);
				List<Page.Region> regions = page.getRegions();
				for (Page.Region region : regions) {
					if (region instanceof Page.RectRegion) {
						final Rect rect = ((Page.RectRegion) region).getRect(v);
						v.setHighlightRect(rect);
						v.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								v.clearHighlight();
							}
						}, 1000);
						break;
					}
				}
			}
		});
		
	}

	@Override
	protected void loadData() {
		testUrl = getIntent().getStringExtra("test_url");
		showLoading();
		// imageSize sends the screen width so the server can size the images for this display.
		new RequestBuilder(testUrl)
		.putParam("paragraphPtype", "pp_story_jigsaw")
		.putParam("imageSize", getWindowManager().getDefaultDisplay().getWidth())
		.get(new RequestBuilder.ResponseListener() {

			@Override
			public void onResponse(RequestBuilder request, ApiException error, JsonModel response) {
				hideLoading();
				if (error != null) {
					ErrorHandler.handleApiException(activity, error);
					return;
				}
				// The data must be set before checkAllLoaded preloads from it; the pager adapter
				// is created afterwards.
				pageList = new AnswerSheet(response.getJson());
				paragraph2 = response.getModel(Paragraph.class, "paragraph");
				answers = response.getModelList("answers");
				checkAllLoaded();
				pagerAdapter = new JigsawPagerAdapter();
				viewPager.setAdapter(pagerAdapter);
				pagerAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jigsaw_start: 
			startAt(0);
			break;
		case R.id.jigsaw_previous:
			// Nothing happens on the first item; otherwise the item and the pager both step back
			// by one.
			if (pendingCount < 1) {
				return;
			} else {
				startAt(pendingCount - 1);
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			}
			break;
		case R.id.jigsaw_next:
			// The pager only advances when the next item has an image, but the item index always
			// advances.
			if (nextItem != null && nextItem.getString("image") != null) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
			startAt(pendingCount + 1);
			break;
		}
	}


	@Override
	protected void startTest() {
		super.startTest();
		readingPanel.setVisibility(View.VISIBLE);
		startAt(0);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes queued handler messages so a pending end-of-item poll doesn't run after the
		// screen is gone.
		handler.removeCallbacksAndMessages(null);
		// Unbinding happens only if the service had connected.
		if (audioPlayer != null) {
			audioPlayer.removeListener(audioListener3);
			audioPlayer.releasePlayer();
			unbindService(audioConnection);
			audioPlayer = null;
		}
	}

	@Override
	protected void checkAllLoaded() {
		showLoadingDialog();
		// Counters are reset before downloads are queued so the completion checks count only this
		// load.
		loadedImageCount = 0;
		imageTotal = 0;
		String sound = paragraph2.getAudio();
		if (sound != null) {
			downloadAudio(sound);
		}
		
		preloadImage(paragraph2.getCoverImageUrl());
		
		for (JsonModel json : answers) {
			String image2 = json.getString("image");
			preloadImageWithListener(image2, imageLoadListener);
			for (JsonModel choice : json.getModelList("options")) {
				String choiceImage = choice.getString("image");
				preloadImageWithListener(choiceImage, imageLoadListener);
			}
			
			for (Page page : json.<Page>getList(Page.class, "targets")) {
				downloadAudio(page.getString("audio"));
			}
		}
		// Handles the case where all audio is already counted complete once queuing is done, such
		// as when there was nothing to download.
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
	 * Always shows a single row, whose view type follows quizLayoutType so a change in layout
	 * after notifyDataSetChanged produces the matching holder.
	 */
	private class JigsawQuizAdapter extends RecyclerView.Adapter {

		private final LayoutInflater inflater;

		public JigsawQuizAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public int getItemCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return quizLayoutType;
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
				// Only layout types 0, 1 and 2 from orderChoices are valid.
				throw new IllegalArgumentException();
			}
			return new QuizViewHolder(view);
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
			((QuizViewHolder) vh).bindChoices();
		}



	}


	@Override
	protected int computeGrade() {
		int grade;
		// With 10 quizzes, 10 right gives grade 3, 6 to 9 give 2 and 5 or fewer give 1; with no
		// quizzes shown, 0 is not above 0 and the grade is 1.
		if (correctCount > totalChoices * 0.9f) {
			grade = 3;
		} else if (correctCount > totalChoices * 0.5f) {
			grade = 2;
		} else {
			grade = 1;
		}
		testResult = new JsonModel();
		testResult.putInt("totalCount", totalChoices);
		testResult.putInt("correctCount", correctCount);
		testResult.putInt("coin", gotCoinCount);
		testResult.putInt("grade", grade);
		return grade;
	}

}
