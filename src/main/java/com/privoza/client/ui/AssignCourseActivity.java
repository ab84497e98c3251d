/*
 * Lets the user pick practice types for one catalogue unit's words, sentences and paragraphs, then
 * assign them as homework. onCreate reads the catalogue from the "parentResource" extra, closes
 * unless its type is 2, and loads cached words, sentences and paragraphs. It then fills a word
 * grid, a sentence grid and one grid per paragraph, each backed by PracticeAdapter. Every grid
 * click recounts the checked items in all grids into selectedCount, which drives the assign button
 * and summary label. onAddQuizSet turns the checked positions into request strings and either
 * posts them for the class named in the intent or passes them to AssignHomeworkDialog.
 */
package com.privoza.client.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Sentence;
import com.privoza.client.model.Word;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.ShareDialog;

import java.util.List;

public class AssignCourseActivity extends BaseActivity {
    private List<String> sentencePracticeTypes;
    /**
     * Total of checked items across every grid, recomputed on each click; onAddQuizSet does
     * nothing while it is zero.
     */
    private int selectedCount;
    private TextView summaryText;
    private View assignButton;
    private List<Sentence> sentences;
    private PracticeAdapter sentenceAdapter;
    private List<String> wordPracticeTypes;
	private PracticeAdapter wordAdapter;
	private List<Paragraph> paragraphs;
	private GridView wordGrid;
	private GridView sentenceGrid;
    private PracticeManager practiceRegistry;
    private List<Word> words;
	private Catalogue catalogue;

    /**
     * Shared by all grids; position i maps straight to items.get(i), which the collect and JSON
     * methods rely on when reading checked positions.
     */
    private class PracticeAdapter extends BaseAdapter {
        private List<String> items;

        public PracticeAdapter(List<String> items) {
            this.items = items;
        }

        public String itemAt(int i) {
            return items.get(i);
        }

        @Override
        public int getCount() {
        	return ListUtils.size(items);
        }

        @Override
        public Object getItem(int i) {
            return itemAt(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable across data changes.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row view when the grid supplies one and inflates only when there
            // is none.
            if(view == null) {
                view = getLayoutInflater().inflate(R.layout.teacher_practice_detail_item, viewGroup, false);
            }
            String typeKey = itemAt(i);
            // The string item is a type key; the registry supplies its title and icons, and the
            // selected icon is shown whatever the checked state.
            PracticeManager.PracticeType type = PracticeManager.getInstance().getPracticeType(typeKey);
            ((TextView)(view.findViewById(R.id.practice_name))).setText(type.title);
            ((ImageView)(view.findViewById(R.id.practice_icon))).setImageResource(type.selectedIconRes);
            ((ImageView)(view.findViewById(R.id.practice_category))).setImageResource(type.skillIconRes);
            return view;
        }
    }

    /**
     * 获取已选择的练习类型数目
     */
    private int countSelectedPractices() {
        // Sums the checked counts of the word grid, the sentence grid and every paragraph row's
        // grid, e.g. 2 word + 1 sentence + 3 across two paragraphs gives 6.
        int count = wordGrid.getCheckedItemCount();
        int sentenceCount = sentenceGrid.getCheckedItemCount();
        int paragraphCount = 0;
        // Children here are the rows added by populateParagraphPractices, each holding one
        // p_practice_grid.
        ViewGroup pContainer = (ViewGroup) findViewById(R.id.paragraph_practices_container);
        for (int i = 0; i < pContainer.getChildCount(); i++) {
            View child = pContainer.getChildAt(i);
            GridView grid = (GridView) child.findViewById(R.id.p_practice_grid);
            paragraphCount += grid.getCheckedItemCount();
        }
        return count + sentenceCount + paragraphCount;
    }

    private void setupWordPractices() {
    	// An empty type list hides the whole word section, and no adapter or listener is attached.
    	wordPracticeTypes = catalogue.getPracticeTypes();
    	if (ListUtils.size(wordPracticeTypes) == 0) {
    		findViewById(R.id.word_practices).setVisibility(View.GONE);
    	} else {
    	    // The word summary is only built when the section is shown.
    	    setupWordSummary();
            wordAdapter = new PracticeAdapter(wordPracticeTypes);
            wordGrid.setAdapter(wordAdapter);
            // Recounts every grid instead of adding or subtracting one, so checking and unchecking
            // the same item stays consistent.
            wordGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedCount = countSelectedPractices();
                    updateAssignButton();
                }
            });
    	}
    }
    
    private void updateAssignButton() {
    	// The button is enabled only with at least one selection, and the label gains the count,
    	// e.g. three checked gives "Assign to...(3)".
    	if (selectedCount == 0) {
    	    assignButton.setEnabled(false);
            summaryText.setText("Assign to...");
    	} else {
    		assignButton.setEnabled(true);
    		summaryText.setText("Assign to...(" + selectedCount + ")");
    	}
    }
    
    private void setupSentencePractices() {
    	sentencePracticeTypes = catalogue.getSentenceTypes();
    	if (ListUtils.size(sentencePracticeTypes) == 0) {
    		findViewById(R.id.sentence_practices).setVisibility(View.GONE);
    	} else {
    	    setupSentenceSummary();
	        sentenceAdapter = new PracticeAdapter(sentencePracticeTypes);
	        sentenceGrid.setAdapter(sentenceAdapter);
	        sentenceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
	                selectedCount = countSelectedPractices();
	                updateAssignButton();
	            }
	        });
    	}
    }

    private void setupParagraphPractices() {
    	// With no paragraphs the paragraph section is hidden and no rows are built.
    	if (ListUtils.size(paragraphs) == 0) {
    		findViewById(R.id.paragraph_practices).setVisibility(View.GONE);
    	} else {
    	    populateParagraphPractices();
    	}
    }

    private void setupWordSummary() {
        StringBuilder sb = new StringBuilder();
        // Each word name is followed by two spaces, e.g. "cat  dog  ".
        for(Word word : words) {
            sb.append(word.getString("name") + "  ");
        }
        TextView summary = (TextView) findViewById(R.id.unit_words);
        summary.setText(sb);
        ((TextView)findViewById(R.id.word_count)).setText("Words(" + ListUtils.size(words) + ")");
        // Tapping the word preview opens WordsActivity for this catalogue's id.
        findViewById(R.id.unit_words).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, WordsActivity.class);
                intent.putExtra("catalogueId", catalogue.getId());
                startActivity(intent);
            }
        });
    }

    private void setupSentenceSummary() {
        // Only the first sentence is shown as a preview, while the label counts all of them.
        if (ListUtils.size(sentences) > 0) {
            TextView summary = (TextView) findViewById(R.id.unit_sentence);
            summary.setText(sentences.get(0).getSentence());
        }
        ((TextView)findViewById(R.id.sentence_count)).setText("Sentences(" + ListUtils.size(sentences) + ")");
        findViewById(R.id.unit_sentence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SentencesActivity.class);
                intent.putExtra("catalogueId", catalogue.getId());
                startActivity(intent);
            }
        });
    }

    private void populateParagraphPractices() {
        ViewGroup pContainer = (ViewGroup) findViewById(R.id.paragraph_practices_container);
        // Clears old rows first so filling the container again does not duplicate paragraphs.
        pContainer.removeAllViews();
        for (Paragraph p : paragraphs) {
            View v = getLayoutInflater().inflate(R.layout.paragraph_practices, pContainer, false);

            final GridView grid = (GridView) v.findViewById(R.id.p_practice_grid);
            // Each paragraph carries its own type list, so each row gets its own adapter.
            List<String> ptypes = p.getPtypes();
            grid.setAdapter(new PracticeAdapter(ptypes));
            TextView textView = (TextView) v.findViewById(R.id.paragraph_title);
            textView.setText(p.getTitle());

            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedCount = countSelectedPractices();
                    updateAssignButton();
                }
            });
            // Tagging the row with its Paragraph lets buildParagraphPracticeJson recover which
            // paragraph each grid belongs to.
            v.setTag(p);
            pContainer.addView(v);
        }
    }

    private String collectCheckedWords() {
        StringBuilder sb = new StringBuilder();
        // Checked positions are read by the same index as wordPracticeTypes and joined with commas
        // in list order, e.g. checking 0 and 2 of [a, b, c] gives "a,c"; nothing checked gives an
        // empty string.
        SparseBooleanArray positions = wordGrid.getCheckedItemPositions();
        for (int i = 0; i < ListUtils.size(wordPracticeTypes); i++) {
            if (positions.get(i)) {
                if (sb.length() == 0) {
                    sb.append(wordPracticeTypes.get(i));
                } else {
                    sb.append("," + wordPracticeTypes.get(i));
                }
            }
        }

        return sb.toString();
    }

    private String collectCheckedSentences() {
        StringBuilder sb = new StringBuilder();
        // Works like collectCheckedWords but for the sentence grid and sentencePracticeTypes.
        SparseBooleanArray positions = sentenceGrid.getCheckedItemPositions();
        for (int i = 0; i < ListUtils.size(sentencePracticeTypes); i++) {
            if (positions.get(i)) {
                if (sb.length() == 0) {
                    sb.append(sentencePracticeTypes.get(i));
                } else {
                    sb.append("," + sentencePracticeTypes.get(i));
                }
            }
        }

        return sb.toString();
    }

    /**
     * Builds one object per paragraph row with at least one checked type, e.g.
     * [{"paragraphs":[7],"pTypes":["x","y"]}]; rows with nothing checked are left out, so no
     * selections gives "[]".
     */
    private String buildParagraphPracticeJson() {
    	JSONArray arr = new JSONArray();
        ViewGroup pContainer = (ViewGroup) findViewById(R.id.paragraph_practices_container);
        for (int i = 0; i < pContainer.getChildCount(); i++) {
            View child = pContainer.getChildAt(i);
            Paragraph p = (Paragraph)child.getTag();
            GridView grid = (GridView) child.findViewById(R.id.p_practice_grid);
            JSONArray pids = new JSONArray();
            JSONArray pTypes = new JSONArray();
            SparseBooleanArray positions = grid.getCheckedItemPositions();
            // The paragraph id is wrapped in a one-element array.
            pids.add(Integer.valueOf(p.getId()));
            List<String> ptypes = p.getPtypes();
            for (int j = 0; j < ListUtils.size(ptypes); j++) {
                if (positions.get(j)) {
                    pTypes.add(ptypes.get(j));
                }
            }

            if (pTypes.size() > 0) {
                JSONObject obj = new JSONObject();
                obj.put("paragraphs", pids);
                obj.put("pTypes", pTypes);
                arr.add(obj);
            }
        }

        return arr.toJSONString();
    }

    public void onAddQuizSet(View view) {
        // Ignores the call while nothing is selected, matching the disabled button.
        if (selectedCount > 0) {
            final String practiceTypes = collectCheckedWords();
            final String sentencePtypes = collectCheckedSentences();
            final String paragraphPtypes = buildParagraphPracticeJson();
            // Whether "class_name" is present chooses the path: a direct post for that class, or a
            // dialog for choosing the assignment target.
            final String className = getIntent().getStringExtra("class_name");
            if (className != null) {
                final int classId = getIntent().getIntExtra("class_id", 0);
                // Remembers this catalogue's parent id per class under "last_homework_book_" plus
                // the class id; a missing "class_id" extra gives 0.
                Preferences.putInt("last_homework_book_" + classId, catalogue.getParentId());

                // The catalogue id fills the path, and the three payload strings from above are
                // sent as parameters.
                RequestBuilder requestBuilder = new RequestBuilder(String.format("words/catalogues/%d/newWordSet", catalogue.getId()))
                .putParam("classIds", classId);
                requestBuilder.putParam("practiceTypes", practiceTypes);
                requestBuilder.putParam("sentencePtypes", sentencePtypes);
                requestBuilder.putParam("paragraphPtypes", paragraphPtypes);
                requestBuilder.postWithTimeout(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(final RequestBuilder request, ApiException error, final JsonModel response) {
                        // On success a completion dialog is shown; any API error goes to
                        // ErrorHandler instead.
                        if (error == null) {
                            final Dialog dialog = new Dialog(AssignCourseActivity.this, R.style.CustomDialog);
                            View contentView = getLayoutInflater().inflate(R.layout.dialog_assign_homework_done, null, false);
                            contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Cancel closes the dialog and opens ClassActivity with this
                                    // activity's intent extras copied over.
                                    dialog.dismiss();
                                    Intent classIntent = new Intent(AssignCourseActivity.this, ClassActivity.class);
                                    classIntent.putExtras(getIntent());
                                    startActivity(classIntent);
                                }
                            });

                            TextView classNameView = (TextView) contentView.findViewById(R.id.class_name);
                            classNameView.setText(className);

                            contentView.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    // Share reads the "wordSet" entry of the response as an
                                    // Assignment and passes it to ShareDialog.
                                    Assignment assignment = response.getModel(Assignment.class, "wordSet");
                                    ShareDialog shareDialog = new ShareDialog(AssignCourseActivity.this);
                                    shareDialog.setContent(assignment);
                                    shareDialog.show();
                                }
                            });
                            dialog.setContentView(contentView);
                            dialog.show();
                        } else {
                            ErrorHandler.handleApiException(AssignCourseActivity.this, error);
                        }
                    }
                });
            } else {
                // Without a class name, AssignHomeworkDialog gets the same three payloads plus the
                // catalogue and parent ids.
                AssignHomeworkDialog dialog = new AssignHomeworkDialog(this);
                dialog.setupAssignment(catalogue.getId(), practiceTypes, sentencePtypes, paragraphPtypes, catalogue.getParentId());
                dialog.show();
            }
        }
    }

    public void onAssignCource(View view) {
        // Starts a new instance of this activity for the same catalogue, serialized back to JSON,
        // along with the word count.
        Intent intent = new Intent(this, AssignCourseActivity.class);
        intent.putExtra("parentResource", catalogue.toJSONString());
        intent.putExtra("wordCount", ListUtils.size(words));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String extra = getIntent().getStringExtra("parentResource");
        // A missing or empty extra ends the activity before any layout is set.
        if (TextUtils.isEmpty(extra)) {
            finish();
            return;
        }

        catalogue = new Catalogue(JSONObject.parseObject(extra));
        // Only catalogue type 2 is handled here; any other type closes the activity.
        if (catalogue.getCatalogueType() != 2) {
        	finish();
            return;
        }

        setContentView(R.layout.activity_assign_course);
        
        assignButton = findViewById(R.id.btn_assign_homework);
        // Stays disabled until the first grid selection.
        assignButton.setEnabled(false);
        
        summaryText = (TextView) findViewById(R.id.summary);

        setTitle(catalogue.getName());

        practiceRegistry = PracticeManager.getInstance();
        
        // Words, sentences and paragraphs are read from the cached JSON for this catalogue id, not
        // fetched here.
        JsonModel model = WordCache.getInstance().getCachedWordCatalogueWords(catalogue.getId());
        words = model.getList(Word.class, "words");
        sentences = model.getList(Sentence.class, "sentences");
        paragraphs = model.getList(Paragraph.class, "paragraphs");
        
        // Both grids are looked up before the setup calls, because those calls attach adapters and
        // the click handlers read both grids' counts.
        sentenceGrid = (GridView) findViewById(R.id.sentence_practice_grid);
        wordGrid = (GridView) findViewById(R.id.word_practice_grid);
        
        // Each setup call hides its own section when its list is empty; the paragraph rows are
        // built last.
        setupWordPractices();
        setupSentencePractices();
        setupParagraphPractices();
    }
}
