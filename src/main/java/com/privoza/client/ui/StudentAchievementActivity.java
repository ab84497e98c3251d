/*
 * Shows a child's sticker achievements: a grid of sticker totals and a list of recently received
 * stickers, both read from one JSON model. onCreate needs a nonzero studentId and a child JSON
 * extra. It builds both adapters and only then calls loadStudent, because refreshStickers notifies
 * those adapters. The adapters read the activity's stickers and recentStickers fields directly, so
 * a refresh consists of swapping those fields and notifying.
 */
package com.privoza.client.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.StickerRecord;
import com.privoza.client.model.UserModel;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;

import java.util.Date;
import java.util.List;

public class StudentAchievementActivity extends BaseActivity {

	/**
	 * Parsed from the child extra; its name is used in the header and in every recent-sticker row.
	 */
	private UserModel child;

	private JsonModel studentData;
	private List<StickerRecord> stickers;

	private List<StickerRecord> recentStickers;

	private View noStickerView;
	private int studentId;
	private ScrollView stickersView;

	/**
	 * The model returned by fetchStickers is rendered at once. On success the listener replaces it
	 * and renders again, while a failure leaves the first result on screen.
	 */
	private void loadStudent(int studentId) {
		studentData = WordCache.getInstance().fetchStickers(studentId, new ItemListener<JsonModel>() {
			@Override
			public void onResult(ApiException exception, JsonModel value) {
				if (exception == null) {
					studentData = value;
					refreshStickers();
				}
			}
		});
		refreshStickers();
	}

	/**
	 * Both lists come from the same model under different keys. Only the summary list decides
	 * between the empty view and the scroll view, so having recent stickers alone still shows the
	 * empty view.
	 */
	private void refreshStickers() {
		stickers = studentData.getList(StickerRecord.class, "stickersSummary");
		recentStickers = studentData.getList(StickerRecord.class, "studentStickers");

		stickerAdapter.notifyDataSetChanged();
		recentAdapter.notifyDataSetChanged();

		if (ListUtils.size(stickers) == 0) {
			noStickerView.setVisibility(View.VISIBLE);
			stickersView.setVisibility(View.GONE);
		} else {
			stickersView.setVisibility(View.VISIBLE);
			// Each refresh returns the scroll view to its top.
			stickersView.fullScroll(View.FOCUS_UP);
			noStickerView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_student_achievement);
		setTitle("");
		studentId = getIntent().getIntExtra("studentId", 0);
		// Without a student id there is nothing to load, so the screen closes at once.
		if (studentId == 0) {
			finish();
		} else {

			String childJson = getIntent().getStringExtra("child");
			child = new UserModel(JSONObject.parseObject(childJson));

			TextView childName = (TextView) findViewById(R.id.child_name);
			childName.setText(child.getName());

			noStickerView = findViewById(R.id.no_sticker_view);
			stickersView = (ScrollView) findViewById(R.id.stickers_view);

			stickersGrid = (GridView) stickersView.findViewById(R.id.stickers);
			stickerAdapter = new StickerGridAdapter();
			stickersGrid.setAdapter(stickerAdapter);

			recentStickersList = (RecyclerView) stickersView.findViewById(R.id.recent_stickers);
			recentStickersList.setLayoutManager(new LinearLayoutManager(this));
			recentAdapter = new RecentStickerAdapter();
			recentStickersList.setAdapter(recentAdapter);
			recentStickersList.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(this).build());

			loadStudent(studentId);
		}
	}

	private RecyclerView recentStickersList;
	private RecentStickerAdapter recentAdapter;

	/**
	 * Rows come from recentStickers, which is reread at bind time, so the field must be replaced
	 * before notifyDataSetChanged.
	 */
	private class RecentStickerAdapter extends RecyclerView.Adapter {
		@Override
		public int getItemCount() {
			return ListUtils.size(recentStickers);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = getLayoutInflater().inflate(R.layout.recent_sticker_item, null, false);
			return new RecentStickerHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			StickerRecord record = recentStickers.get(position);
			RecentStickerHolder viewHolder = (RecentStickerHolder) holder;
			viewHolder.bind(record);
		}
	}

	private class RecentStickerHolder extends RecyclerView.ViewHolder {
		private ImageView stickerIcon;
		private TextView childName;
		private TextView stickerEvent;
		private TextView assignedBy;
		private TextView assignedWhen;

		public RecentStickerHolder(View v) {
			super(v);
			this.stickerIcon = (ImageView) v.findViewById(R.id.sticker_icon);
			this.childName = (TextView) v.findViewById(R.id.child_name);
			this.stickerEvent = (TextView) v.findViewById(R.id.sticker_event);
			this.assignedBy = (TextView) v.findViewById(R.id.sticker_assigned_by);
			this.assignedWhen = (TextView) v.findViewById(R.id.sticker_assigned_when);
		}

		/**
		 * Fills one row. A missing courseware name becomes an empty string, so the source line
		 * shows only the creator name with a trailing space.
		 */
		public void bind(StickerRecord sticker) {
			ListUtils.loadImage(stickerIcon, sticker.getStickerIconUrl());
			childName.setText(child.getName());
			stickerEvent.setText(getString(R.string.student_sticker_event, sticker.getStickerName()));
			String coursewareName = sticker.getCoursewareName();
			if (coursewareName == null) {
				coursewareName = "";
			}
			assignedBy.setText(String.format("来自%s %s", sticker.getCreatorName(), coursewareName));
			Date date = sticker.getCreatedAt();
			assignedWhen.setText(TimeFormatter.formatDate(date));
		}
	}

	private StickerGridAdapter stickerAdapter;
	private GridView stickersGrid;

	/**
	 * Grid of per-sticker totals. Item ids are just positions, and getView reuses convertView when
	 * the grid passes one.
	 */
	private class StickerGridAdapter extends BaseAdapter {

		public StickerRecord getSticker(int position) {
			return stickers.get(position);
		}

		@Override
		public int getCount() {
			return ListUtils.size(stickers);
		}

		@Override
		public Object getItem(int position) {
			return getSticker(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.sticker_item, parent, false);
			}
			StickerRecord sticker = getSticker(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.sticker_icon);
			ListUtils.loadImage(icon, sticker.getStickerIconUrl());
			TextView nameText = (TextView) convertView.findViewById(R.id.sticker_name);
			nameText.setText(sticker.getStickerName());
			TextView stickerCount = (TextView) convertView.findViewById(R.id.sticker_count);
			// The counter is converted to a string because passing an int to setText would be
			// taken as a resource id.
			stickerCount.setText(Integer.toString(sticker.getCounter()));
			return convertView;
		}
	}
}
