/*
 * Shows one student's weekly learning profile: coin and word totals, four per-skill bars of
 * mastered and forgotten words, and a line chart of daily word counts. onCreate reads the student
 * and class ids from the intent and asks AccountManager for weekly stats. The model returned at
 * once fills the screen, and the listener's result later replaces it. Both go through loadProfile,
 * which sets userData, profile and dailyProfiles; refreshViews and drawChart only read those
 * fields. The role preference and classId decide whether the nickname editor or the QR button is
 * offered. A nickname edit goes out to TextEditActivity and comes back through onActivityResult,
 * which sends it to the server.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.UserModel;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StudentProfileActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * A studentId of 0 means none was passed. A classId of 0 means no class context. editable is
	 * true only when the stored role preference is 0.
	 */
	private int studentId;
	private int classId;
	private boolean editable;
	private UserModel child;

	/**
	 * userData is the whole weekly-stat response and profile is its "profile" sub-object;
	 * refreshViews reads counters from both.
	 */
	private JsonModel profile;
	private JsonModel userData;

	/**
	 * These are the source of the chart points, thinned to at most six by getRecentProfiles.
	 */
	private List<JsonModel> dailyProfiles;

	private TextView totalCoinView;
	private TextView coinCountView;
	private TextView forgottenCountView;
	private TextView totalCountView;
	private TextView wordSetCountView;
	private TextView songListenDurationView;

	private LineChart lineChart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_profile);
		setTitle("");
		// With no studentId the activity finishes before any view is bound.
		studentId = getIntent().getIntExtra("studentId", 0);
		if (studentId == 0)
			finish();
		else {
			String childInfo = getIntent().getStringExtra("child");
			child = new UserModel(JSONObject.parseObject(childInfo));
			classId = getIntent().getIntExtra("classId", 0);

			// The returned model is rendered immediately. The listener reloads the fields from the
			// server result and then refreshes, and it is the only place the chart gets drawn.
			JsonModel data = AccountManager.getInstance().fetchWeeklyStat(
					studentId, new ItemListener<JsonModel>() {
						@Override
						public void onResult(ApiException e, JsonModel result) {
							if (e != null) {
								ErrorHandler.handleApiException(
										StudentProfileActivity.this, e);
							} else {
								loadProfile(result);
								refreshViews();
								drawChart();
							}
						}
					});

			// An unset preference defaults to 1, which means not editable.
			editable = (Preferences.getInt("choose_role", 1) == 0);

			loadProfile(data);

			((TextView) findViewById(R.id.child_name)).setText(child
					.getDisplayName());
			ListUtils.loadImage((ImageView) findViewById(R.id.child_avatar),
					child.getAvatarUrl(), R.drawable.ic_default_avatar);
			totalCoinView = (TextView) findViewById(R.id.total_coin);
			coinCountView = (TextView) findViewById(R.id.coin_count);
			forgottenCountView = (TextView) findViewById(R.id.forgotten_count);
			totalCountView = (TextView) findViewById(R.id.total_count);
			wordSetCountView = (TextView) findViewById(R.id.word_set_count);
			songListenDurationView = (TextView) findViewById(R.id.song_listen_duration);
			lineChart = (LineChart) findViewById(R.id.chart);

			wordSetCountView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(StudentProfileActivity.this,
							WeeklyWordSetsActivity.class);
					i.putExtra("studentId", studentId);
					startActivity(i);
				}
			});

			// This is the first render from the immediately returned model; refreshViews does
			// nothing while profile is null.
			refreshViews();

			// There are three cases. An editable view inside a class shows the nickname editor and
			// hides the QR button. With no class, the editor is hidden and the QR button is
			// active, whatever the role. A non-editable view inside a class hides both.
			if (editable && classId != 0) {
				((TextView) findViewById(R.id.nick_name)).setText(child
						.getDisplayName());
				findViewById(R.id.edit_nick_name).setOnClickListener(this);
				findViewById(R.id.qr_code).setVisibility(View.GONE);
			} else if (classId == 0) {
				findViewById(R.id.edit_nick_name).setVisibility(View.GONE);
				findViewById(R.id.qr_code).setOnClickListener(this);
			} else {
				findViewById(R.id.edit_nick_name).setVisibility(View.GONE);
				findViewById(R.id.qr_code).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds two series over the sampled daily profiles, using the list position i as the x index
	 * for both the entry and its label. With 12 mastered and 3 forgotten, the first series gets 15
	 * and the second gets 3 at the same x.
	 */
	private LineData buildChartData(int count, float range) {

		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<Entry> yVals1 = new ArrayList<Entry>();
		ArrayList<Entry> yVals2 = new ArrayList<Entry>();

		List<JsonModel> models = getRecentProfiles();
		for (int i = 0; i < ListUtils.sizeOf(models); i++) {
			JsonModel profile = models.get(i);
			Float val = (Float) (float) (profile.getInt("masteredWords") + profile
					.getInt("forgottenWords"));
			yVals1.add(new Entry(val, i));

			Float val2 = (Float) (float) (profile.getInt("forgottenWords"));
			yVals2.add(new Entry(val2, i));

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			try {
				// statDate is parsed as yyyy-MM-dd and shown as month and day.
				xVals.add(TimeFormatter.formatMonthDay(this, sdf.parse(profile.getString("statDate"))).toString());
			} catch (ParseException e) {
				// The placeholder label keeps xVals the same length as the entries when a date
				// fails to parse.
				xVals.add("x.x");
			}
		}

		// Both sets receive the same sequence of calls; only the color passed after the fill color
		// differs between them.
		LineDataSet set1 = new LineDataSet(yVals1, "总知识点");
		set1.c(6f);
		set1.b(5f);
		set1.a(true);
		set1.c(0xfff4f7f7);

		set1.j(Color.parseColor("#9AD34A"));

		set1.a(Color.parseColor("#ffffff"));
		set1.d(Color.parseColor("#CCD6D7"));
		set1.a(12f);

		LineDataSet set3 = new LineDataSet(yVals2, "有问题");
		set3.c(6f);
		set3.b(5f);
		set3.a(true);
		set3.c(0xfff4f7f7);
		set3.j(Color.parseColor("#ED443F"));
		set3.a(Color.parseColor("#ffffff"));
		set3.d(Color.parseColor("#CCD6D7"));
		set3.a(12f);

		ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
		dataSets.add(set1);
		dataSets.add(set3);
		// Each entry's x index refers to a position in xVals, so labels and points must be added
		// in step.
		LineData data = new LineData(xVals, dataSets);
		return data;
	}

	/**
	 * Sizes the two bar segments with layout weights, so their widths follow the ratio of mastered
	 * to forgotten words. For example, 30 and 10 split the row 3:1. Tapping the bar opens the word
	 * list for the comma-joined practice types built in refreshViews.
	 */
	private void bindPracticeBar(View view, final JsonModel stat,
			final String title) {
		((TextView) view.findViewById(R.id.bar_name)).setText(title);
		int mastered = stat.getInt("masteredWords");
		int forgotten = stat.getInt("forgottenWords");

		View masteredBar = view.findViewById(R.id.bar_mastered);
		View forgottenBar = view.findViewById(R.id.bar_forgotten);
		TextView masteredCount = (TextView) view
				.findViewById(R.id.count_mastered);
		TextView forgottenCount = (TextView) view
				.findViewById(R.id.count_forgotten);
		LinearLayout.LayoutParams lp;
		lp = (LinearLayout.LayoutParams) masteredBar.getLayoutParams();
		lp.weight = mastered;
		masteredBar.setLayoutParams(lp);
		// Each count label gets the same weight as its bar, so the label and the bar scale
		// together.
		lp = (LinearLayout.LayoutParams) masteredCount.getLayoutParams();
		lp.weight = mastered;
		masteredCount.setLayoutParams(lp);
		lp = (LinearLayout.LayoutParams) forgottenBar.getLayoutParams();
		lp.weight = forgotten;
		forgottenBar.setLayoutParams(lp);
		lp = (LinearLayout.LayoutParams) forgottenCount.getLayoutParams();
		lp.weight = forgotten;
		forgottenCount.setLayoutParams(lp);

		masteredCount.setText("" + stat.getInt("masteredWords"));
		forgottenCount.setText("" + stat.getInt("forgottenWords"));
		// stat and title are final so the click listener can capture them.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity, PracticeWordsActivity.class);
				i.putExtra("practiceTypes", stat.getString("practiceTypes"));
				i.putExtra("studentId", studentId);
				i.putExtra("title", title);
				startActivity(i);
			}
		});
	}

	/**
	 * Fills the counters and the four skill bars from userData and profile. Weekly coins come from
	 * profile and total coins from userData. The total count is forgotten plus mastered words.
	 * Word sets show as done/total, for example "4/10".
	 */
	private void refreshViews() {
		if (profile != null) {
			totalCoinView.setText("" + userData.getInt("coins"));
			coinCountView.setText("" + profile.getInt("coins"));
			forgottenCountView.setText("" + profile.getInt("forgottenWords"));
			totalCountView.setText(""
					+ (profile.getInt("forgottenWords") + profile
							.getInt("masteredWords")));
			wordSetCountView.setText(userData.getInt("doneWordSets") + "/"
					+ userData.getInt("totalWordSets"));
			songListenDurationView.setText(formatSongDuration());

			// Sum the per-practice grades into one bar per skill
			List<JsonModel> stats = userData
					.getModelList("wordGradesGroupByPractice");
			JsonModel listenStat = new JsonModel();
			JsonModel speakStat = new JsonModel();
			JsonModel readStat = new JsonModel();
			JsonModel writeStat = new JsonModel();
			// Merges the per-practice grades into one accumulator per skill, chosen by the
			// practice type's skill icon; practices with any other icon are left out of every bar.
			// Two listening practices with 5 and 7 mastered words give the listening bar 12.
			for (int i = 0; i < ListUtils.sizeOf(stats); i++) {
				JsonModel stat = stats.get(i);
				PracticeManager.PracticeType type = PracticeManager.getInstance()
						.getPracticeType(stat.getString("practiceType"));
				switch (type.skillIconRes) {
				case R.drawable.ic_listen:
					listenStat.putInt("masteredWords",
							listenStat.getInt("masteredWords")
									+ stat.getInt("masteredWords"));
					int forgotten = listenStat.getInt("forgottenWords");
					listenStat.putInt("forgottenWords",
							stat.getInt("forgottenWords") + forgotten);
					String types = listenStat.getString("practiceTypes");
					// The first key is stored alone and later keys are appended after a comma, so
					// the list never starts with a comma.
					if (TextUtils.isEmpty(types)) {
						listenStat.putString("practiceTypes", type.key);
					} else {
						listenStat.putString("practiceTypes", types + ","
								+ type.key);
					}
					break;
				case R.drawable.ic_speak:
					speakStat.putInt("masteredWords",
							speakStat.getInt("masteredWords")
									+ stat.getInt("masteredWords"));
					int forgotten2 = speakStat.getInt("forgottenWords");
					speakStat.putInt("forgottenWords",
							stat.getInt("forgottenWords") + forgotten2);
					String types2 = speakStat.getString("practiceTypes");
					if (TextUtils.isEmpty(types2)) {
						speakStat.putString("practiceTypes", type.key);
					} else {
						speakStat.putString("practiceTypes", types2 + ","
								+ type.key);
					}
					break;
				case R.drawable.ic_read:
					readStat.putInt("masteredWords",
							readStat.getInt("masteredWords")
									+ stat.getInt("masteredWords"));
					int forgotten3 = readStat.getInt("forgottenWords");
					readStat.putInt("forgottenWords",
							stat.getInt("forgottenWords") + forgotten3);
					String types3 = readStat.getString("practiceTypes");
					if (TextUtils.isEmpty(types3)) {
						readStat.putString("practiceTypes", type.key);
					} else {
						readStat.putString("practiceTypes", types3 + ","
								+ type.key);
					}
					break;
				case R.drawable.ic_write:
					writeStat.putInt("masteredWords",
							writeStat.getInt("masteredWords")
									+ stat.getInt("masteredWords"));
					int forgotten4 = writeStat.getInt("forgottenWords");
					writeStat.putInt("forgottenWords",
							stat.getInt("forgottenWords") + forgotten4);
					String types4 = writeStat.getString("practiceTypes");
					if (TextUtils.isEmpty(types4)) {
						writeStat.putString("practiceTypes", type.key);
					} else {
						writeStat.putString("practiceTypes", types4 + ","
								+ type.key);
					}
					break;
				}
			}

			// The bars are bound in a fixed order to four layout slots.
			bindPracticeBar(findViewById(R.id.profile_0), listenStat, "听");
			bindPracticeBar(findViewById(R.id.profile_1), speakStat, "说");
			bindPracticeBar(findViewById(R.id.profile_2), readStat, "读");
			bindPracticeBar(findViewById(R.id.profile_3), writeStat, "写");
		}
	}

	/**
	 * Converts listening seconds to hours with at most one decimal. 5400 seconds gives "1.5", and
	 * 3600 gives "1" because "#" drops a trailing zero.
	 */
	private String formatSongDuration() {
		float hours = userData.getInt("songListenDuration") / 3600f;
		DecimalFormat df = new DecimalFormat("######.#");
		return df.format(hours);
	}

	/**
	 * All three fields are replaced together, so refreshViews and drawChart always read one
	 * response.
	 */
	private void loadProfile(JsonModel data) {
		userData = data;
		profile = data.getModelValue("profile");
		dailyProfiles = data.getModelList("dailyProfiles");
	}

	private void drawChart() {
		LineData data = buildChartData(6, 100);
		styleChart(lineChart, data, Color.rgb(114, 188, 223));
	}

	/**
	 * Turns off touch, drag, scaling and pinch zoom, hides the right axis and the legend, and
	 * animates the x axis over 1000 ms.
	 */
	private void styleChart(LineChart mChart, LineData chartData, int lineColor) {
		mChart.setDrawBorders(false);
		mChart.setDescription("");
		mChart.setNoDataTextDescription("You need to provide data for the chart.");
		mChart.setDrawGridBackground(false);
		mChart.setGridBackgroundColor(Color.WHITE);
		mChart.setTouchEnabled(false);
		mChart.setDragEnabled(false);
		mChart.setScaleEnabled(false);
		mChart.setMaxVisibleValueCount(1);
		mChart.setPinchZoom(false);
		mChart.setBackgroundColor(Color.WHITE);
		mChart.setData(chartData);
		XAxis x = mChart.getXAxis();
		x.setPosition(XAxis.XAxisPosition.BOTTOM);
		x.setTextSize(10f);
		x.setTextColor(0xffbbbbbb);
		x.b(true);
		x.a(true);
		YAxis y = mChart.getAxisLeft();
		y.setTextColor(0xffbbbbbb);
		y.a(false);
		y.d(true);
		y.b(false);
		// Sets the left axis to start at zero, so counts are drawn from a zero baseline.
		y.mAxisMinimum = 0;
		mChart.getAxisRight().setEnabled(false);
		Legend l = mChart.getLegend();
		l.setForm(Legend.LegendForm.CIRCLE);
		l.setFormSize(6f);
		l.setTextColor(0xffbbbbbb);
		l.setEnabled(false);

		mChart.animateX(1000);

	}

	// Picks six evenly spaced daily profiles, oldest first, once there are enough of them
	private List<JsonModel> getRecentProfiles() {
		// With 14 profiles the step is 2, so indices 13, 11, 9, 7, 5 and 3 are picked. Each is
		// inserted at the front, which gives ascending order; indices below 3 are skipped. With
		// fewer than six, the list itself is returned.
		int count = ListUtils.sizeOf(dailyProfiles);
		List<JsonModel> result;
		if (count < 6) {
			result = dailyProfiles;
		} else {
			result = new ArrayList<JsonModel>();
			int step = count / 6;
			for (int i = 0; i < 6; i++)
				result.add(0, dailyProfiles.get(count - 1 - step * i));
		}
		return result;
	}

	/**
	 * Request code 0 is the nickname edit started from onClick. An empty text is ignored.
	 * Otherwise the new nickname is PUT to the class's student resource, and both name views are
	 * updated only after success.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent intent) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				final String text = intent.getStringExtra("text");
				if (TextUtils.isEmpty(text))
					return;

				showLoading();
				new RequestBuilder(String.format("classes/%d/students/%d",
						classId, studentId)).putParam("nickName", text).put(
						new RequestBuilder.ResponseListener() {
							@Override
							public void onResponse(RequestBuilder builder,
									ApiException e, JsonModel result) {
								hideLoading();
								if (e != null) {
									ErrorHandler.handleApiException(activity, e);
								} else {
									((TextView) findViewById(R.id.child_name))
											.setText(text);
									((TextView) findViewById(R.id.nick_name))
											.setText(text);
									// Result code 2 tells the activity that opened this profile
									// that the nickname changed.
									setResult(2);
								}
							}
						});
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_nick_name:
			// Editing is allowed only inside a class, because the update request is built from
			// classId.
			if (classId != 0) {
				Intent i = new Intent(activity, TextEditActivity.class);
				i.putExtra("hint", "备注");
				i.putExtra("title", "编辑");
				i.putExtra("content", child.getDisplayName());
				this.startActivityForResult(i, 0);
			}
			break;
		case R.id.qr_code:
			// Opens the QR screen for this student; only the student id is passed along.
			Intent i = new Intent(activity, QrCodeActivity.class);
			i.putExtra("studentId", studentId);
			startActivity(i);
			break;
		default:
			break;
		}

	}
}
