/*
 * Lists the current week's word sets for one student, loaded by a GET to
 * students/{id}/wordsets/thisWeek. onCreate sends that request, and onActivityResult sends it
 * again after a practice started from a row returns with request code 0. Either response replaces
 * wordSets and creates or refreshes WordSetAdapter. Each row shows the set's name, parent name,
 * creator and class, and whether it is still to do or done; tapping it opens
 * PracticeDetailActivity for a result.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.UserModel;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class WeeklyWordSetsActivity extends BaseActivity {
	private ListView wordSetList;
	private List<Assignment> wordSets;
    private WordSetAdapter adapter;
    private int studentId;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// Only request code 0 is handled, which row taps use, so the list is fetched again after a
		// practice and each set's done state can change.
		if (requestCode == 0) {
			RequestBuilder requestBuilder = new RequestBuilder(String.format("students/%d/wordsets/thisWeek", studentId));
			requestBuilder.get(new RequestBuilder.ResponseListener() {

                @Override
                public void onResponse(RequestBuilder request, ApiException error, JsonModel resp) {
                    // On error the old wordSets and adapter stay as they were and handleError
                    // deals with the failure.
                    if (error == null) {
                        wordSets = resp.getList(Assignment.class, "wordSets");
                        // The adapter is made in onCreate's callback; if this response comes
                        // first, the adapter is made and attached here instead.
                        if (adapter == null) {
                            adapter = new WordSetAdapter();
                            wordSetList.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        handleError(error);
                    }
                }
			});
		}

		super.onActivityResult(requestCode, resultCode, data);
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weekly_word_sets);
		setTitle("完成作业");
		studentId = getIntent().getIntExtra("studentId", 0);
		// 0 is the default when the extra is missing, so the activity closes before any request
		// goes out.
		if (studentId == 0) {
			finish();
			return;
		}

		wordSetList = (ListView)findViewById(R.id.list);
		RequestBuilder requestBuilder = new RequestBuilder(String.format("students/%d/wordsets/thisWeek", studentId));
		requestBuilder.get(new RequestBuilder.ResponseListener() {

            @Override
            public void onResponse(RequestBuilder request, ApiException error, JsonModel resp) {
                if (error == null) {
                    wordSets = resp.getList(Assignment.class, "wordSets");
                    // This callback always makes a new adapter, replacing one that
                    // onActivityResult's callback may have attached first.
                    adapter = new WordSetAdapter();
                    wordSetList.setAdapter(adapter);
                } else {
                    handleError(error);
                }
            }
		});
	}

	private class WordSetAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ListUtils.size(wordSets);
		}

		public Assignment getWordSet(int position) {
			return wordSets.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getWordSet(position);
		}

		@Override
		public long getItemId(int position) {
			// The assignment's own id serves as the row id.
			return getWordSet(position).getId();
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(
						R.layout.weekly_word_set_item, parent, false);
			}
			final Assignment wordSet = getWordSet(position);
			((TextView) itemView.findViewById(R.id.quiz_set_name))
					.setText(wordSet.getName());
			((TextView) itemView.findViewById(R.id.book_name))
					.setText(wordSet.getParentName());
			// The creator line reads "name@class", for example "Amy@Class 2", from the nested
			// "creator" object and the class name.
			UserModel creator = wordSet.getModel(UserModel.class, "creator");
			((TextView) itemView.findViewById(R.id.creator_name))
					.setText(creator.getName() + "@"
							+ wordSet.getClassName());

			// Only status 1 counts as done; a missing status defaults to 0, and every other value
			// shows the to-do marker.
			if (wordSet.getIntOrDefault("status", 0) != 1) {
				itemView.findViewById(R.id.status_todo).setVisibility(
						View.VISIBLE);
				itemView.findViewById(R.id.status_done).setVisibility(View.GONE);
			} else {
				itemView.findViewById(R.id.status_todo).setVisibility(
						View.GONE);
				itemView.findViewById(R.id.status_done).setVisibility(View.VISIBLE);
			}
			
			// The listener is reset on each bind, so a recycled row opens the word set it
			// currently shows.
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(WeeklyWordSetsActivity.this,
							PracticeDetailActivity.class);
					intent.putExtra("studentId", studentId);
					// The test path is built from the student and the set's share code, so student
					// 42 with share code "k9" gives students/42/wordsets/k9/generalTest.
					intent.putExtra("test_url",
                            String.format("students/%d/wordsets/%s/generalTest", studentId, wordSet.getShareCode()));
					intent.putExtra("quiz_set_id", wordSet.getId());
					intent.putExtra("quiz_set", wordSet.toJSONString());
					// Request code 0 is what makes onActivityResult fetch the list again when the
					// practice finishes.
					startActivityForResult(intent, 0);					
				}
			});
			
			return itemView;
		}

	}

}
