/*
 * Read-only list of the words in one catalogue, taken from the word cache by the catalogueId in
 * the launching intent. The title shows the word count in parentheses, and each row shows a
 * numbered word name.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Word;
import com.privoza.client.model.WordCache;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class WordsActivity extends BaseActivity {
	private List<Word> words;
	private ListView wordList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_words);
		Intent intent = getIntent();
		// Defaults to 0 when the intent has no catalogueId.
		int catalogueId = intent.getIntExtra("catalogueId", 0);
		JsonModel wordCatalogue = WordCache.getInstance().getCachedWordCatalogueWords(catalogueId);
		words = wordCatalogue.getList(Word.class, "words");
		setTitle("单词(" + ListUtils.size(words) + ")");
		wordList = (ListView) findViewById(R.id.list);
		wordList.setAdapter(new WordAdapter());
	}

	private class WordAdapter extends BaseAdapter {

		public Word getWord(int position) {
			return words.get(position);
		}

		@Override
		public int getCount() {

			return ListUtils.size(words);
		}

		@Override
		public Object getItem(int position) {
			return getWord(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.word_item, parent, false);
			}
			TextView textView = (TextView) view.findViewById(R.id.word_name);
			// Rows are numbered from 1: position 0 shows "1. " followed by the word's name.
			textView.setText((position+1)+". "+getWord(position).getName());
			// Even positions are white and odd ones get a pale tint, giving striped rows.
			if (position%2 == 0) {
				view.setBackgroundColor(Color.WHITE);
			} else {
				view.setBackgroundColor(0xfff7fbfb);
			}
			return view;
		}
	}
}
