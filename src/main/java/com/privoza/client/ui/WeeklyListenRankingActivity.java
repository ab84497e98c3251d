/*
 * Shows a ranking of children by listening time, taken from the JSON string in the
 * "weekly_hunter_ranking" extra. onCreate parses the "ranking" list into children and finds the
 * longest duration, converted to whole minutes. RankingAdapter then draws one row per child: rank,
 * avatar, name, minutes, a bar sized against that maximum, and a crown for the first three places.
 * Tapping a row opens StudentProfileActivity for that child.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.UserModel;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class WeeklyListenRankingActivity extends BaseActivity {
	private ListView rankingList;
	private RankingAdapter adapter;
	private List<UserModel> children;
	/**
	 * Largest "duration" among the children, kept in seconds during the loop and cut to whole
	 * minutes afterwards; it starts at 0, so an empty list or all non-positive durations leave it
	 * 0.
	 */
	private int maxDuration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weekly_listen_ranking);
		
		Intent intent = getIntent();
		String listenRanking = intent.getStringExtra("weekly_hunter_ranking");
		// Without the extra there is nothing to show, so the activity closes before any parsing or
		// view lookups.
		if (listenRanking == null) {
			finish();
			return;
		}
		JSONObject jsonObject = JSONObject.parseObject(listenRanking);
		JsonModel jsonModel = new JsonModel(jsonObject);
		children = jsonModel.getList(UserModel.class, "ranking");
		for (UserModel userModel: children) {
			int d = userModel.getInt("duration");
			if(d > maxDuration) {
				maxDuration = d;
			}
		}
		// Integer division truncates, so a maximum of 185 seconds becomes 3 minutes; dividing once
		// after the loop keeps the comparison on raw seconds.
		maxDuration /= 60;
		
		setTitle("本周小猎手");
		rankingList = (ListView)findViewById(R.id.list);
		adapter = new RankingAdapter();
		rankingList.setAdapter(adapter);
	}
	
	private class RankingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ListUtils.size(children);
		}
		
		public UserModel getChild(int position) {
			return children.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getChild(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, since the ranking has no other stable key here.
			return position;
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			// Rows are recycled, so every widget below is set again on each call and overwrites
			// what the previous row showed.
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(
						R.layout.weekly_listen_item, parent, false);
			}
			final UserModel child = getChild(position);
			ListUtils.loadImage((ImageView)itemView.findViewById(R.id.child_avatar), child.getAvatarUrl(), R.drawable.ic_default_avatar);
			((TextView)itemView.findViewById(R.id.child_name)).setText(child.getName());
			
			((TextView)itemView.findViewById(R.id.index)).setText("" + (position + 1));
			
			// Minutes are truncated the same way as maxDuration, so this row's two weights add up
			// to maxDuration. With a maximum of 3 and 125 seconds here, the bar gets weight 2 and
			// the empty part weight 1, so the bar fills two thirds of the row.
			int thisDuration = child.getInt("duration") / 60;
			
			((TextView)itemView.findViewById(R.id.duration)).setText((child.getInt("duration") / 60) + "’");
			
			View view = itemView.findViewById(R.id.duration_bar);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)view.getLayoutParams();
			lp.weight = thisDuration;
			view.setLayoutParams(lp);
			
			view = itemView.findViewById(R.id.empty_view);
			lp = (LinearLayout.LayoutParams)view.getLayoutParams();
			lp.weight = maxDuration - thisDuration;
			view.setLayoutParams(lp);
			
			ImageView crown = (ImageView)itemView.findViewById(R.id.crown);
			// Positions 0, 1 and 2 get gold, silver and copper crowns. Other rows use INVISIBLE
			// rather than GONE, which keeps the crown's space so rows stay aligned, and also
			// clears a crown left on a recycled view.
			switch (position) {
			case 0:
				crown.setVisibility(View.VISIBLE);
				crown.setImageResource(R.drawable.ic_golden_crown_small);
				break;
			case 1:
				crown.setVisibility(View.VISIBLE);
				crown.setImageResource(R.drawable.ic_silver_crown);
				break;
			case 2:
				crown.setVisibility(View.VISIBLE);
				crown.setImageResource(R.drawable.ic_copper_crown);
				break;
			default:
				crown.setVisibility(View.INVISIBLE);
				break;
			}
			
			// The listener is replaced on every bind, so a recycled row opens the child it
			// currently shows, not the one it first held.
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(WeeklyListenRankingActivity.this, StudentProfileActivity.class);
					intent.putExtra("studentId", child.getId());
					intent.putExtra("child", child.toJSONString());
					startActivity(intent);
				}
			});

			return itemView;
		}
		
	}

}
