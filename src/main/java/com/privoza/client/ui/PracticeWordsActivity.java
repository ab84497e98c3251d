/*
 * Lists a student's words for the given practice types, grouped into status sections that each
 * start with a header row showing the section's count. onCreate requests the words once, sorts
 * them into wordsByStatus and then sets WordsAdapter. The adapter turns the map into one list of
 * header and word rows by walking the map's keys in the same order in every method. Positions map
 * to rows only through that walk, so the map must not change after the adapter is set.
 */
package com.privoza.client.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Word;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PracticeWordsActivity extends BaseActivity {
    private int studentId;
    /**
     * Maps each status to its words. A status gets an entry only when it has at least one word, so
     * only non-empty sections get a header.
     */
    private Map<Integer, List<Word>> wordsByStatus = new HashMap<Integer, List<Word>>();
    private String studentName;
    private List<Word> words;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_words);
        studentId = getIntent().getIntExtra("studentId", 0);
        studentName = getIntent().getStringExtra("studentName");
        String practiceTypesStr = getIntent().getStringExtra("practiceTypes");
        String title = getIntent().getStringExtra("title");
        // A missing studentId finishes the activity before any request is sent.
        if (studentId == 0){
            finish();
            return;
        }
        setTitle(title);
        listView = ((ListView)findViewById(R.id.list));
        // The practiceTypes extra is passed through unchanged as the request parameter.
        new RequestBuilder(String.format("students/%d/words/findByPracticeType", studentId))
                .putParam("practiceTypes", practiceTypesStr)
                .get(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(final RequestBuilder request,
                                           final ApiException error,
                                           final JsonModel result) {
                        if (error != null) {
                            handleError(error);
                        } else {
                            words = result.getList(Word.class, "studentWords");
                            for (Word word : words) {
                                // classify words by status: failed / needs review / mastered
                                int status;
                                if (word.getInt("isCorrect") == 0) {
                                    status = 0;
                                } else {
                                    status = word.getInt("smInterval") == 0 ? 1 : 2;
                                }
                                List<Word> wordsInStatus = wordsByStatus.get(status);
                                if (wordsInStatus == null) {
                                    wordsInStatus = new ArrayList<Word>();
                                    wordsByStatus.put(status, wordsInStatus);
                                }
                                wordsInStatus.add(word);
                            }
                        }
                        // The adapter is set whether or not the request failed; after an error the
                        // map stays empty.
                        listView.setAdapter(new WordsAdapter());
                    }
                });
    }

    private class WordsAdapter extends BaseAdapter {
        /**
         * Example: two non-empty statuses with 2 and 3 words give 2 headers plus 5 words, so 7
         * rows.
         */
        @Override
        public int getCount() {
            // headers + words
            return wordsByStatus.keySet().size() + ListUtils.count(words);
        }

        @Override
        public Object getItem(final int i) {
            // Rows are read from wordsByStatus directly, so no item object is exposed.
            return null;
        }

        @Override
        public long getItemId(final int i) {
            return i;
        }

        @Override
        public int getItemViewType(final int position) {
            // Walks the sections in key order; each takes one header position, then one position
            // per word. Example: status 0 with 2 words, then status 2 with 3 words, gives header
            // 0, words 1-2, header 3 and words 4-6. Position 3 is not below 1 or 3 in the first
            // section but is below 4 in the second, so it is a header.
            int viewType = 0;
            int offset = 0;
            for (Integer status : wordsByStatus.keySet()) {
                offset += 1;
                if (position < offset) {
                    viewType = 0;
                    break;
                }
                offset += wordsByStatus.get(status).size();
                if (position < offset) {
                    viewType = 1;
                    break;
                }
            }
            return viewType;
        }

        /**
         * Two view types, 0 for headers and 1 for words, so a recycled view is reused only for a
         * row with the same layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.word_status_item, parent, false);
                }
                // The same walk finds the status whose header sits at this position.
                int status = 0;
                int offset = 0;
                for (Integer s : wordsByStatus.keySet()) {
                    offset += 1;
                    if (position < offset) {
                        status = s;
                        break;
                    }
                    offset += wordsByStatus.get(s).size();
                }
                TextView textView = ((TextView) convertView.findViewById(R.id.practice_name));
                String statusString;
                // Each status has its own label and colour pair; any status other than 0 or 1 is
                // styled as status 2.
                if (status ==  0) {
                    statusString = "出错";
                    textView.setTextColor(0xfff74545);
                    convertView.setBackgroundColor(0xffffebeb);
                } else if (status == 1) {
                    statusString = "需复习";
                    textView.setTextColor(0xff21acb3);
                    convertView.setBackgroundColor(0xfff7fbfb);
                } else {
                    statusString = "已掌握";
                    textView.setTextColor(0xff94d357);
                    convertView.setBackgroundColor(0xfff4ffea);
                }
                int countInStatus = ListUtils.count(wordsByStatus.get(status));
                // The header text is the label followed by the section size in parentheses.
                textView.setText(String.format("%s(%d)", statusString, countInStatus));
                return convertView;
            } else {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.word_status, parent, false);
                }
                // Skips each header and each earlier section; the word's index inside its section
                // is the position minus the offset just after that section's header. Example:
                // position 4 above reaches offset 4 in the second section and picks that section's
                // word at index 0.
                int offset = 0;
                Word w = null;
                for (Integer s : wordsByStatus.keySet()) {
                    offset += 1;
                    if (position < offset) {
                        continue;
                    }
                    List<Word> items = wordsByStatus.get(s);
                    if (position < offset + items.size()) {
                        w = items.get(position - offset);
                        break;
                    }
                    offset += items.size();
                }
                if (w != null) {
                    int failCount = w.getInt("failCount");
                    int passCount = w.getInt("passCount");
                    TextView textView = (TextView) convertView.findViewById(R.id.word_name);
                    TextView statusText = (TextView) convertView.findViewById(R.id.word_status);
                    textView.setText(w.getStringValue("wordName"));
                    // The status column shows failures over attempts: failCount 2 and passCount 3
                    // give "2/5".
                    statusText.setText(String.format("%d/%d", failCount, failCount + passCount));
                }
                return convertView;
            }
        }
    }
}
