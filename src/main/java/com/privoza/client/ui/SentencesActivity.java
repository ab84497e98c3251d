/*
 * Shows the sentences of one cached word catalogue as a numbered list, with the count in the
 * title. The catalogue id comes from the intent's catalogueId extra, defaulting to 0.
 * SentenceAdapter renders the sentences list loaded in onCreate.
 */
package com.privoza.client.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.Sentence;
import com.privoza.client.model.WordCache;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class SentencesActivity extends BaseActivity {
    private ListView listView;
    private List<Sentence> sentences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_words);

        final int wordCatalogueId = getIntent().getIntExtra("catalogueId", 0);
        // Expects the catalogue to be in WordCache already; its sentences list is read as Sentence
        // objects.
        sentences = WordCache.getInstance().getCachedWordCatalogueWords(wordCatalogueId).getList(Sentence.class, "sentences");

        // The title shows the count, e.g. 12 sentences gives 句子(12).
        setTitle("句子(" + ListUtils.size(sentences) + ")");
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new SentenceAdapter());
    }

    private class SentenceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ListUtils.size(sentences);
        }

        @Override
        public Object getItem(int position) {
            return getSentence(position);
        }

        public Sentence getSentence(int position) {
            return sentences.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given and inflates word_item only otherwise.
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.word_item, parent, false);
            }

            final Sentence sentence = getSentence(position);
            final TextView wordName = (TextView) view.findViewById(R.id.word_name);
            // Numbering is one-based: position 0 shows as "1. " followed by the text.
            wordName.setText((position + 1) + ". " + sentence.getSentence());

            // Even positions are white and odd ones a light tint, so rows alternate.
            if (position % 2 == 0) {
                view.setBackgroundColor(0xFFffffff);
            } else {
                view.setBackgroundColor(0xFFf7fbfb);
            }
            return view;
        }
    }
}
