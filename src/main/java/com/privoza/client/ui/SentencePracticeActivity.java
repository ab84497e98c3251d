/*
 * Overview screen for a sentence catalogue. It parses the catalogue passed as JSON in
 * "parentResource", closes unless the catalogue type is 2, lists its sentences and shows a grid of
 * its sentence practice types. WordCache returns a list that is shown at once and replaced when
 * the listener delivers fresh results. Tapping a cell starts that practice with a test URL and a
 * one-entry test script; onAssignCource hands the catalogue to the assignment screen.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Sentence;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class SentencePracticeActivity extends BaseActivity {

	private GridView gridView;
	private TextView summaryView;
	private PracticeAdapter adapter;
	private List<String> practiceNames;
	private PracticeManager registry;
	private List<Sentence> sentences;
	private Catalogue catalogue;

	/**
	 * Reads the activity's practiceNames at call time, so the grid shows whatever list onCreate
	 * assigns.
	 */
	private class PracticeAdapter extends BaseAdapter {

		public String getPracticeName(int position) {
			return practiceNames.get(position);
		}

		@Override
		public int getCount() {
			return ListUtils.size(practiceNames);
		}

		@Override
		public Object getItem(int position) {
			return getPracticeName(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled cell keeps its old listener until it is replaced below, so each bind
			// points it at its current practice.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.course_overview_item, parent, false);
			}
			final String practiceName = getPracticeName(position);
			final PracticeManager.PracticeType type = PracticeManager.getInstance().getPracticeType(practiceName);
			((TextView)convertView.findViewById(R.id.practice_name)).setText(type.title);
			((ImageView)convertView.findViewById(R.id.practice_icon)).setImageResource(type.selectedIconRes);
			((ImageView)convertView.findViewById(R.id.practice_category)).setImageResource(type.skillIconRes);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startPractice(practiceName);
				}
			});
			return convertView;
		}
	}

	private void startPractice(String practiceName)	{
		// Records from any earlier practice are cleared before the new one starts.
		PracticeManager.getInstance().clearRecords();
		final Intent intent = PracticeManager.getInstance().createIntent(this, practiceName);
		intent.putExtra("test_url",
				PracticeManager.getInstance().buildTestUrl(practiceName, catalogue.getId(), 0));
		// The script is one practice at grade 0, for example
		// {"practice_types":[{"name":"sp_echoing","grade":0}]}.
		List<JsonModel> practiceTypes = new ArrayList<JsonModel>();
		final JsonModel jm = new JsonModel();
		jm.putString("name", practiceName);
		jm.putInt("grade", 0);
		practiceTypes.add(jm);
		final JsonModel sentencePracticeData = new JsonModel();
		sentencePracticeData.putList("practice_types", practiceTypes);
		intent.putExtra("test_script", sentencePracticeData.toJSONString());
		intent.putExtra("catalogue_id", catalogue.getId());
		intent.putExtra("studentId", 0);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String parentResource = getIntent().getStringExtra("parentResource");
		// A missing or empty extra closes the screen before any layout is set.
		if (TextUtils.isEmpty(parentResource)) {
			finish();
			return;
		}
		catalogue = new Catalogue(JSONObject.parseObject(parentResource));
		// Any catalogue type other than 2 closes the screen.
		if (catalogue.getCatalogueType() != 2) {
			finish();
			return;
		}

		setContentView(R.layout.activity_course_overview);
		setTitle(catalogue.getName());
		// The returned list is shown right away by the showWords call below. The listener may run
		// later and replaces it only on success, so after an error the first list stays.
		sentences = WordCache.getInstance().fetchSentences(catalogue.getId(), new ListListener<Sentence>() {
			@Override
			public void onResults(ApiException apiException, List<Sentence> results) {
				if (apiException == null) {
					sentences = results;
					showWords();
				}
			}
		});
		showWords();
		summaryView = (TextView)findViewById(R.id.practice_summary);
		gridView = (GridView) findViewById(R.id.grid_view);
		adapter = new PracticeAdapter();
		gridView.setAdapter(adapter);
		registry = PracticeManager.getInstance();
		practiceNames = catalogue.getSentenceTypes();
		// The handler is empty because taps are taken by the listener that getView puts on each
		// cell.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}

	private void showWords() {
		StringBuilder text = new StringBuilder();
		for (Sentence sentence: sentences) {
			// Line breaks inside a sentence become spaces, so each sentence takes one line.
			text.append(sentence.getSentence().replace("\n", " ") + "\n");
		}
		((TextView)findViewById(R.id.unit_words)).setText(text);
		((TextView)findViewById(R.id.word_count)).setText("Structures:" + ListUtils.size(sentences));
	}

	public void onAssignCource(View v) {
		final Intent intent = new Intent(this, AssignCourseActivity.class);
		intent.putExtra("parentResource", catalogue.toJSONString());
		// The sentence count is sent under the "wordCount" key.
		intent.putExtra("wordCount", ListUtils.size(sentences));
		intent.putExtra("course_type", 1);
		startActivity(intent);
	}

}
