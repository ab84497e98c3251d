/*
 * Overview screen for a word catalogue: shows its words and a grid of its practice types, and
 * starts a practice or the course assignment screen. onCreate rebuilds the catalogue from the JSON
 * in the intent and closes unless its catalogue type is 2. Words are shown at once from the cache
 * fetch and again when the fetch succeeds. Tapping a grid cell builds a one-item test script for
 * that practice type and launches it.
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
import com.privoza.client.model.Word;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class WordsPracticeActivity extends BaseActivity {
	private Catalogue catalogue;
	private TextView practiceSummary;
	private View assignButton;
	private GridView gridView;
	private PracticeAdapter practiceAdapter;
	private List<Word> words;
	private PracticeManager practiceManager;
	private List<String> practiceTypes;

	private class PracticeAdapter extends BaseAdapter {

		public String getPracticeType(int position) {
			return practiceTypes.get(position);
		}

		@Override
		public int getCount() {

			return ListUtils.size(practiceTypes);
		}

		@Override
		public Object getItem(int position) {
			return getPracticeType(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.course_overview_item, parent, false);
			}
			// Captured as final so the cell's click listener starts this row's practice type; a
			// recycled view gets a new listener each time.
			final String practiceType = getPracticeType(position);
			// The title and both icons come from the PracticeManager entry for the type string.
			PracticeManager.PracticeType type = PracticeManager.getInstance().getPracticeType(practiceType);
			TextView textView = (TextView) view.findViewById(R.id.practice_name);
			textView.setText(type.title);
			ImageView iconView = (ImageView) view.findViewById(R.id.practice_icon);
			iconView.setImageResource(type.selectedIconRes);
			ImageView typeView = (ImageView) view.findViewById(R.id.practice_category);
			typeView.setImageResource(type.skillIconRes);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startPractice(practiceType);
				}
			});
			return view;
		}
	}

	private void startPractice(String practiceType) {
		// Records from earlier practice runs are cleared before a new one starts.
		PracticeManager.getInstance().clearRecords();
		PracticeManager practiceManager = PracticeManager.getInstance();
		Intent intent = practiceManager.createIntent(this, practiceType);
		// The test comes from the catalogue's generalTest path, so id 7 gives
		// "words/catalogues/7/generalTest".
		intent.putExtra("test_url",String.format("words/catalogues/%d/generalTest", catalogue.getId()));
		// The script holds one entry under "practice_types", named after the chosen practice type
		// with grade 0.
		List<JsonModel> list = new ArrayList<JsonModel>();
		JsonModel model = new JsonModel();
		model.putString("name", practiceType);
		model.putInt("grade", 0);
		
		list.add(model);
		model = new JsonModel();
		model.putList("practice_types", list);
		intent.putExtra("test_script", model.toJSONString());
		intent.putExtra("catalogue_id", catalogue.getId());
		intent.putExtra("studentId", 0);
		startActivity(intent);
	}

	private void showWords() {
		StringBuilder builder = new StringBuilder();
		// Each name is followed by two spaces, so "cat" and "dog" give "cat  dog  " with a
		// trailing gap.
		for (Word w:words) {
			builder.append(w.getString("name")+"  ");
		}
		TextView unitWordsView = (TextView) findViewById(R.id.unit_words);
		unitWordsView.setText(builder);
		TextView wordCount = (TextView) findViewById(R.id.word_count);
		// The count comes from ListUtils.size, so 12 words show "Words:12".
		wordCount.setText("Words:" + ListUtils.size(words));
	}

	public void onAssignCource(View view) {
		Intent intent = new Intent(this, AssignCourseActivity.class);
		// Passes the catalogue as JSON and the current word count to the course assignment screen.
		intent.putExtra("parentResource", catalogue.toJSONString());
		intent.putExtra("wordCount", ListUtils.size(words));
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String parent = intent.getStringExtra("parentResource");
		// Without a catalogue in the intent there's nothing to show, so the screen closes before
		// setting a layout.
		if (TextUtils.isEmpty(parent)) {
			finish();
			return;
		}
		catalogue = new Catalogue(JSONObject.parseObject(parent));
		// Any catalogue type other than 2 also closes the screen.
		if (catalogue.getCatalogueType() != 2) {
			finish();
			return;
		}
		
		setContentView(R.layout.activity_course_overview);
		setTitle(catalogue.getName());
		// The returned list is shown right away; a successful callback replaces it and redraws the
		// word text.
		words = WordCache.getInstance().fetchCatalogueWords(catalogue.getId(), new ListListener<Word>(){
			@Override
			public void onResults(ApiException e, List<Word> results) {
				if (e == null) {
					words = results;
					showWords();
				}
			}});
		showWords();
		practiceSummary = (TextView) findViewById(R.id.practice_summary);
		assignButton = findViewById(R.id.btn_assign_homework);
		gridView = (GridView) findViewById(R.id.grid_view);
		practiceAdapter = new PracticeAdapter();
		gridView.setAdapter(practiceAdapter);
		practiceManager = PracticeManager.getInstance();
		practiceTypes = catalogue.getPracticeTypes();
		
		// Cell taps are handled by the listener each cell gets in getView.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

	}
}
