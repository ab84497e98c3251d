/*
 * Shows one book's units for a student. The book arrives as JSON in the parentResource extra, and
 * its cover, name and description fill a list header, while the units below come from WordCache.
 * Tapping a unit opens UnitContentsActivity with that unit's JSON and the same studentId. A
 * missing extra or a catalogue that is not type 1 closes the screen before any layout is set.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class StudentBookActivity extends BaseActivity {
	private List<Catalogue> units;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		String bookJson = intent.getStringExtra("parentResource");
		if (TextUtils.isEmpty(bookJson)) {
			finish();
			return;
		} else {
			book = new Catalogue(JSONObject.parseObject(bookJson));
			// only catalogues of type 1 (books) are shown here
			if (book.getCatalogueType() != 1) {
				finish();
				return;
			}
		}

		studentId = intent.getIntExtra("studentId", 0);

		setContentView(R.layout.activity_book);
		// A nonzero studentId switches the toolbar to the student background.
		if (studentId != 0) {
			findViewById(R.id.toolbar_view).setBackgroundResource(R.drawable.bg_student_bar);
		}
		setTitle(book.getName());

		bookList = (ListView) findViewById(R.id.list);
		unitAdapter = new UnitAdapter();

		// The header is added before setAdapter and takes list position 0, which shifts every unit
		// by one in click positions.
		View headerView = getLayoutInflater().inflate(R.layout.student_book_header, bookList, false);
		bookList.addHeaderView(headerView);
		bookList.setAdapter(unitAdapter);

		ImageView bookCoverView = (ImageView) headerView.findViewById(R.id.book_cover);
		ListUtils.loadImage(bookCoverView, book.getCoverUrl());

		// The list returned at once fills the adapter. On success the listener swaps in the new
		// list and redraws, and a failure keeps the first list.
		units = WordCache.getInstance().fetchCatalogueChildren(studentId, book.getId(), new ListListener<Catalogue>() {
			@Override
			public void onResults(ApiException exception, List<Catalogue> value) {
				if (exception == null) {
					units = value;
					unitAdapter.notifyDataSetChanged();
				}
			}
		});

		bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header view
				if (position == 0) {
					return;
				}
				Intent intent = new Intent(activity, UnitContentsActivity.class);
				// Example: the first unit row is at list position 1, so it reads units index 0.
				Catalogue unit = units.get(position - 1);
				// The student id passed on is this screen's studentId.
				int studentId = StudentBookActivity.this.studentId;
				intent.putExtra("parentResource", unit.toJSONString());
				intent.putExtra("studentId", studentId);
				startActivity(intent);
			}
		});

		TextView bookNameText = (TextView) headerView.findViewById(R.id.book_name);
		bookNameText.setText(book.getName());

		TextView bookDescriptionText = (TextView) headerView.findViewById(R.id.book_description);
		bookDescriptionText.setText(book.getDescription());
	}

	private UnitAdapter unitAdapter;

	private class UnitAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return ListUtils.size(units);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.student_unit_item, parent, false);
			}

			// Adapter positions exclude the header, so even rows (0, 2, ...) are white and odd
			// rows take the tinted color.
			if (position % 2 == 0) {
				convertView.setBackgroundColor(0xFFFFFFFF);
			} else {
				convertView.setBackgroundColor(0xFFF7FBFB);
			}

			TextView indexText = (TextView) convertView.findViewById(R.id.index);
			// Shows a 1-based index: position 0 prints 1.
			indexText.setText((position + 1) + "");

			Catalogue unit = units.get(position);

			// type 2 marks a unit entry
			if (unit.getCatalogueType() != 2) {
				TextView nameText = (TextView) convertView.findViewById(R.id.unit_name);
				nameText.setText("");
			} else {
				TextView nameText = (TextView) convertView.findViewById(R.id.unit_name);
				nameText.setText(unit.getString("name"));

				// The new badge shows when the unit has no gradeMap entry and is hidden otherwise.
				if (unit.getModelValue("gradeMap") == null) {
					convertView.findViewById(R.id.ic_new).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.ic_new).setVisibility(View.GONE);
				}
			}

			return convertView;
		}
	}
	private ListView bookList;
	private Catalogue book;
	private int studentId;
}
