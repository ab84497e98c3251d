/*
 * Shows the result screen after a test. It reads the grade, coin count, practice type, quantities
 * and elapsed time from the launching Intent, fills two summary panels and then reveals the result
 * in stages. setupStars lights stars between 200 and 1000 ms, and the two summary panels appear
 * afterwards at 1500 and 2000 ms. From here the user can share a screenshot or leave. When some
 * words were forgotten, the user can also ask the server for a new practice, whose JSON is handed
 * to the practice screen before this one closes.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.SoundEffectPlayer;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.TimeFormatter;
import com.privoza.client.widget.ShareContentDialog;

public class SrsTestResultActivity extends BaseActivity {
	/**
	 * Panels and labels for the two summaries; the panels are made visible only by the delayed
	 * runnables at the end of onCreate.
	 */
	private View practiceSummary, practiceTypeSummary;
	private TextView practiceCategory,practiceQuantity,practiceExtra,practiceExtraQuantity;
	private TextView practiceTypeCategory, practiceTypeQuantity;

	/**
	 * Maps starCount (the grade extra) to the star animation. Star 1 is always scheduled, star 2
	 * only when starCount is at least 2, and star 3 only when it is at least 3; a missing star has
	 * its view set INVISIBLE so the layout keeps its space. For grade 2, star 3 is hidden, star 1
	 * lights at 200 ms and star 2 at 600 ms. Must run after setContentView, since it looks up the
	 * views itself.
	 */
	private void setupStars(int starCount) {
		star1 = findViewById(R.id.star_1);
		star2 = findViewById(R.id.star_2);
		star3 = findViewById(R.id.star_3);

		starHolder1 = (ImageView) findViewById(R.id.star_holder_1);
		starHolder2 = (ImageView) findViewById(R.id.star_holder_2);
		starHolder3 = (ImageView) findViewById(R.id.star_holder_3);
		if (starCount < 3) {
			star3.setVisibility(View.INVISIBLE);
		} else {
			star3.postDelayed(new Runnable() {
				@Override
				public void run() {
					showStar3();
				}
			}, 1000);
		}
		if (starCount < 2) {
			star2.setVisibility(View.INVISIBLE);
		} else {
			star2.postDelayed(new Runnable() {
				@Override
				public void run() {
					showStar2();
				}
			}, 600);
		}
		star1.postDelayed(new Runnable() {
			@Override
			public void run() {
				showStar1();
			}
		}, 200);
	}

	/**
	 * Each showStar method plays the sound loaded in onCreate and swaps the holder's image; stars
	 * 1 and 3 use the small drawable, and star 2 uses the large one.
	 */
	private void showStar1() {
		SoundEffectPlayer.play("test_score_star.mp3");
		starHolder1.setImageResource(R.drawable.test_score_star_small);
	}

	private void showStar2() {
		SoundEffectPlayer.play("test_score_star.mp3");
		starHolder2.setImageResource(R.drawable.test_score_star_large);
	}

	private void showStar3() {
		SoundEffectPlayer.play("test_score_star.mp3");
		starHolder3.setImageResource(R.drawable.test_score_star_small);
	}

	/**
	 * Built on the first share tap and reused afterwards, so the shared bitmap is the screen as it
	 * looked at that first tap.
	 */
	private ShareContentDialog shareDialog;
	private View star1, star2, star3;

	private ImageView starHolder1, starHolder2, starHolder3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_test_score);
		// Loaded here, ahead of the star runnables that play it 200 ms or more later.
		SoundEffectPlayer.load("test_score_star.mp3");

		Intent intent = getIntent();
		int grade = intent.getIntExtra("grade", 0);
		intent.getIntExtra("correctWords", 0);
		intent.getIntExtra("masteredWords", 0);
		int forgottenWords = intent.getIntExtra("forgottenWords", 0);

		getIntent().getIntExtra("total_coin_count", 0);
		// Shown as "+N" in the coin label further down.
		int gotCoins = getIntent().getIntExtra("got_coin_count", 0);

		TextView practiceCoinCount = (TextView)findViewById(R.id.got_coins);

		practiceSummary = findViewById(R.id.practice_summary);
		practiceCategory = (TextView)practiceSummary.findViewById(R.id.practice_category);
		practiceQuantity = (TextView)practiceSummary.findViewById(R.id.practice_quantity);
		practiceExtra = (TextView)practiceSummary.findViewById(R.id.practice_extra);
		practiceExtraQuantity = (TextView)practiceSummary.findViewById(R.id.practice_extra_quantity);

		practiceTypeSummary = findViewById(R.id.practice_type_summary);
		practiceTypeCategory = (TextView)practiceTypeSummary.findViewById(R.id.practice_type_category);
		practiceTypeQuantity = (TextView)practiceTypeSummary.findViewById(R.id.practice_type_quantity);

		// One asset typeface shared by every numeric label on the screen.
		Typeface dincond = Typeface.createFromAsset(getAssets(), "fonts/dincond-bold.otf");
		practiceCoinCount.setTypeface(dincond);
		practiceQuantity.setTypeface(dincond);
		practiceExtraQuantity.setTypeface(dincond);
		practiceTypeQuantity.setTypeface(dincond);

		String practiceType = intent.getStringExtra("practiceType");
		int quantity = intent.getIntExtra("practiceQuantity", 0);
		int words = intent.getIntExtra("practiceWords", 0);
		int timeUsed = intent.getIntExtra("elapsedTime", 0);

		// Listen practices show only the main count, so the extra row is hidden; sentence and
		// paragraph practices also show the word count. A type matching none of the three leaves
		// the labels as the layout defines them.
		if (PracticeManager.isListenType(practiceType)) {
			practiceCategory.setText("单词:");
			practiceQuantity.setText("+" + quantity);
			practiceExtra.setVisibility(View.GONE);
			practiceExtraQuantity.setVisibility(View.GONE);
		} else if (PracticeManager.isSentenceType(practiceType)) {
			practiceCategory.setText("句子:");
			practiceQuantity.setText("+" + quantity);
			practiceExtraQuantity.setText("+" + words);
		} else if (PracticeManager.isParagraphType(practiceType)) {
			practiceCategory.setText("语篇:");
			practiceQuantity.setText("+" + quantity);
			practiceExtraQuantity.setText("+" + words);
		}

		// the skill category is derived from the practice type's skill icon
		switch (PracticeManager.getInstance().getPracticeType(practiceType).skillIconRes) {
			case R.drawable.ic_listen:
				practiceTypeCategory.setText("听力:");
				break;
			case R.drawable.ic_read:
				practiceTypeCategory.setText("认读:");
				break;
			case R.drawable.ic_speak:
				practiceTypeCategory.setText("发音:");
				break;
			case R.drawable.ic_write:
				practiceTypeCategory.setText("拼写:");
				break;
		}

		// elapsedTime is a count of seconds, formatted by TimeFormatter.
		practiceTypeQuantity.setText("+" + TimeFormatter.formatSecondsShort(timeUsed));

		View shareView = findViewById(R.id.share_view);
		shareView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shareDialog == null) {
					Bitmap bitmap = TestScoreActivity.captureBitmap(SrsTestResultActivity.this.findViewById(R.id.root_view));
					shareDialog = new ShareContentDialog(activity);
					shareDialog.setBitmap(bitmap);
				}
				shareDialog.show();
			}
		});
		shareView.setVisibility(View.VISIBLE);

		findViewById(R.id.next_practice_name).setVisibility(View.INVISIBLE);

		findViewById(R.id.recommend_view).setVisibility(View.GONE);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		practiceCoinCount.setText("+" + gotCoins);

		// With no forgotten words there is nothing to retry, so the next button is removed from
		// the layout.
		if (forgottenWords == 0) {
			findViewById(R.id.btn_next).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The child id comes from preferences, not the Intent; it defaults to 0 and
					// goes into the request path as is.
					final int childId = Preferences.getInt("last_choosed_child", 0);
					showLoading();
					new RequestBuilder(String.format("students/%d/generalWordsPracticeBySkillType", childId))
							.get(new RequestBuilder.ResponseListener() {
								@Override
								public void onResponse(RequestBuilder request, ApiException exception, JsonModel jsonModel) {
									hideLoading();
									if(exception != null) {
										ErrorHandler.handleApiException(SrsTestResultActivity.this, exception);
									} else {
										String practiceType = jsonModel.getString("practiceType");
										// Earlier records are cleared before the new practice
										// starts, and the server JSON then travels to it as the
										// words extra.
										PracticeManager.getInstance().clearRecords();
										Intent intent = PracticeManager.createIntent(activity, practiceType);
										intent.putExtra("studentId", childId);
										intent.putExtra("words", jsonModel.toJSONString());
										intent.putExtra("need_cache", true);
										startActivity(intent);
									}
									// Runs on both branches, so on an error this screen closes
									// right after the error is handled.
									finish();
									overridePendingTransition(0, 0);
								}
							});
				}
			});
		}

		findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, 0);
			}
		});

		// The star timers and the summary timers below all start at the end of onCreate, so the
		// summaries appear after the last star at 1000 ms.
		setupStars(grade);

		practiceSummary.postDelayed(new Runnable() {
			@Override
			public void run() {
				practiceSummary.setVisibility(View.VISIBLE);
			}
		}, 1500);

		practiceTypeSummary.postDelayed(new Runnable() {
			@Override
			public void run() {
				practiceTypeSummary.setVisibility(View.VISIBLE);
			}
		}, 2000);
	}
}
