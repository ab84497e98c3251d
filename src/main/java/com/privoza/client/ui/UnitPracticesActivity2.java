/*
 * Shows the practices for one catalogue unit, passed in as JSON under the parentResource extra, in
 * three groups: word grids, sentence grids and one grid per paragraph. onCreate parses and checks
 * the unit, asks WordCache for the unit's words, sentences and paragraphs, and fills the sections
 * from the model the call returns. When the listener later reports a successful load, it redraws
 * the summaries and paragraph blocks. Every grid cell comes from PracticeGridAdapter, whose click
 * path ends in startPractice, which builds a one-entry test script and launches the screen
 * PracticeManager picks for that label.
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
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Sentence;
import com.privoza.client.model.Word;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class UnitPracticesActivity2 extends BaseActivity {

    /**
     * Parsed from the incoming extra before anything else runs; every section and every launched
     * screen reads its id.
     */
    private Catalogue unit;
    /**
     * Holds the model returned by WordCache in onCreate and is replaced by each successful
     * listener result.
     */
    private JsonModel response;
    /**
     * These three lists come from the "words", "sentences" and "paragraphs" keys of the response
     * and are reassigned whenever new data arrives.
     */
    private List<Word> words;
    private List<Sentence> sentences;
    private List<Paragraph> paragraphs;

    private GridView wordGrid;
    private PracticeGridAdapter wordAdapter;
    /**
     * Same singleton that PracticeManager.getInstance() returns; it is set in onCreate, before any
     * cell can be tapped.
     */
    private PracticeManager practiceRegistry;
    /**
     * Filled from the unit's own grades rather than from the fetched response, so a later listener
     * result does not change these grids.
     */
    private List<GradeEntry> wordPractices;
    private GridView sentenceGrid;
    private PracticeGridAdapter sentenceAdapter;
    private List<GradeEntry> sentencePractices;

    /**
     * Binds a list of grade entries to grid cells; each cell shows the practice type named by the
     * entry's label and starts that practice when tapped.
     */
    private class PracticeGridAdapter extends BaseAdapter {

        private List<GradeEntry> practices;

        public PracticeGridAdapter(List<GradeEntry> practices) {
            this.practices = practices;
        }

        public GradeEntry getPractice(int position) {
            return practices.get(position);
        }

        @Override
        public int getCount() {
            return ListUtils.size(practices);
        }

        @Override
        public Object getItem(int position) {
            return getPractice(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled cell when the grid supplies one and inflates a new one only
            // otherwise.
            if(view == null) {
                view = getLayoutInflater().inflate(R.layout.course_overview_item, viewGroup, false);
            }

            final GradeEntry grade = getPractice(i);
            // The entry's label is the key for PracticeManager's type lookup, which supplies the
            // title, the selected icon and the skill icon.
            final PracticeManager.PracticeType practiceType =
                    PracticeManager.getInstance().getPracticeType(grade.getLabel());

            TextView practiceName = (TextView) view.findViewById(R.id.practice_name);
            practiceName.setText(practiceType.title);

            ImageView icon = (ImageView) view.findViewById(R.id.practice_icon);
            icon.setImageResource(practiceType.selectedIconRes);

            ImageView category = (ImageView) view.findViewById(R.id.practice_category);
            category.setImageResource(practiceType.skillIconRes);

            // The listener sits on the cell itself, so taps go straight to startPractice with this
            // entry's label and paragraph id.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startPractice(grade.getLabel(), grade.getParagraphId());
                }
            });
            return view;
        }
    }

    private void loadWordPractices() {
        wordPractices = unit.getGrades();
        // With no word grades the whole word section is hidden and the summary is skipped.
        if(ListUtils.size(wordPractices) == 0) {
            findViewById(R.id.word_practices).setVisibility(View.GONE);
            return;
        }

        showWordSummary();

        wordGrid = (GridView) findViewById(R.id.word_practice_grid);
        wordAdapter = new PracticeGridAdapter(wordPractices);
        wordGrid.setAdapter(wordAdapter);
        // The listener does nothing; practice taps are handled by the click listener each cell
        // sets in getView.
        wordGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
    }

    private void loadSentencePractices() {
        sentencePractices = unit.getSentenceGrades();
        // With no sentence grades the sentence section is hidden and its summary is skipped, as
        // for words.
        if(ListUtils.size(sentencePractices) == 0) {
            findViewById(R.id.sentence_practices).setVisibility(View.GONE);
            return;
        }

        showSentenceSummary();

        sentenceGrid = (GridView) findViewById(R.id.sentence_practice_grid);
        sentenceAdapter = new PracticeGridAdapter(sentencePractices);
        sentenceGrid.setAdapter(sentenceAdapter);
        sentenceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
    }

    private void loadParagraphPractices() {
        // This runs from onCreate and again from the load listener, so the section is set to
        // VISIBLE explicitly to undo an earlier hide once paragraphs arrive.
        if(ListUtils.size(paragraphs) == 0) {
            findViewById(R.id.paragraph_practices).setVisibility(View.GONE);
            return;
        } else {
            findViewById(R.id.paragraph_practices).setVisibility(View.VISIBLE);
        }

        showParagraphs();
    }

    private void showWordSummary() {
        StringBuilder sb = new StringBuilder();
        // Names are joined with two trailing spaces each, so the words "cat" and "dog" give "cat
        // dog  ".
        for(Word word: words) {
            sb.append(word.getString("name") + "  ");
        }
        ((TextView)findViewById(R.id.unit_words)).setText(sb);
        ((TextView)findViewById(R.id.word_count)).setText("Words(" + ListUtils.size(words) + ")");
        // Tapping the word list opens the full word screen for this unit's id.
        findViewById(R.id.unit_words).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, WordsActivity.class);
                intent.putExtra("catalogueId", unit.getId());
                startActivity(intent);
            }
        });
    }

    private void showSentenceSummary() {
        // Only the first sentence is shown as a sample; with an empty list the text is left as it
        // was while the count still reads "Sentences(0)".
        if(ListUtils.size(sentences) > 0) {
            String sentence = sentences.get(0).getSentence();
            ((TextView)findViewById(R.id.unit_sentence)).setText(sentence);
        }
        ((TextView)findViewById(R.id.sentence_count)).setText("Sentences("
                + ListUtils.size(sentences) + ")");

        findViewById(R.id.unit_sentence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SentencesActivity.class);
                intent.putExtra("catalogueId", unit.getId());
                startActivity(intent);
            }
        });
    }

    private void showParagraphs() {
        ViewGroup paragraphPracticesContainer = (ViewGroup) findViewById(R.id
                .paragraph_practices_container);
        // Clearing first keeps a second call, from the load listener, from adding duplicate
        // paragraph blocks.
        paragraphPracticesContainer.removeAllViews();
        for(final Paragraph paragraph: paragraphs) {
            View paragraphPracticesView = getLayoutInflater().inflate(R.layout.paragraph_practices,
                    paragraphPracticesContainer, false);
            GridView gridView = (GridView) paragraphPracticesView.findViewById(R.id
                    .p_practice_grid);
            List<GradeEntry> paragraphPractices = paragraph.getGradeEntries();
            // Each paragraph gets its own adapter over its own grade entries, so its cells pass
            // that paragraph's id to startPractice.
            gridView.setAdapter(new PracticeGridAdapter(paragraphPractices));

            ((TextView)paragraphPracticesView.findViewById(R.id.paragraph_title)).setText(paragraph
                    .getTitle());

            paragraphPracticesView.findViewById(R.id.paragraph_title).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(activity, ParagraphActivity.class);
                            // The whole paragraph is sent as a JSON string rather than by id.
                            intent.putExtra("paragraph", paragraph.toJSONString());
                            startActivity(intent);
                        }
                    });

            paragraphPracticesContainer.addView(paragraphPracticesView);
        }
    }

    private void startPractice(String practiceType, int paragraphId) {
      PracticeManager pm = PracticeManager.getInstance();
      // Records held by the manager are cleared before every launch.
      pm.clearRecords();
      Intent intent = PracticeManager.getInstance().createIntent(this, practiceType);
      // The test URL is built from the practice label, this unit's id and the paragraph id from
      // the tapped entry.
      intent.putExtra("test_url", practiceRegistry.buildTestUrl(practiceType, unit.getId(),
                      paragraphId));
      // The script holds a single entry, giving for a label "x":
      // {"practice_types":[{"name":"x","grade":0}]}.
      List<JsonModel> gradeEntries = new ArrayList<>();
      JsonModel gradeEntry = new JsonModel();
      gradeEntry.putString("name", practiceType);
      gradeEntry.putInt("grade", 0);
      gradeEntries.add(gradeEntry);
      JsonModel testScript = new JsonModel();
      testScript.putList("practice_types", gradeEntries);
      intent.putExtra("test_script", testScript.toJSONString());
      intent.putExtra("catalogue_id", unit.getId());
      intent.putExtra("paragraph_id", paragraphId);
      // The student id is always sent as 0 from this screen.
      intent.putExtra("studentId", 0);
      startActivity(intent);
    }

    public void onAssignCource(View view) {
        Intent intent = new Intent(this, AssignCourseActivity2.class);
        // The unit is sent back as JSON together with the number of loaded words.
        intent.putExtra("parentResource", unit.toJSONString());
        intent.putExtra("wordCount", ListUtils.size(words));
        // The incoming extras are copied last, so any key they share with the two above, such as
        // parentResource, takes the incoming value.
        intent.putExtras(getIntent());
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String parentResourceJson = getIntent().getStringExtra("parentResource");
        // Without the unit JSON there is nothing to show, so the activity closes at once.
        if(TextUtils.isEmpty(parentResourceJson)) {
            finish();
            return;
        }
        unit = new Catalogue(JSONObject.parseObject(parentResourceJson));
        // Only catalogues whose type is 2 are handled here; any other type closes the activity
        // before the layout is set.
        if(unit.getCatalogueType() != 2) {
            finish();
            return;
        }

        setContentView(R.layout.activity_unit_practices_2);
        setTitle("");

        ((TextView) findViewById(R.id.unit_name)).setText(unit.getName());

        findViewById(R.id.unit_switch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UnitPracticesActivity2.this, ChooseUnitActivity.class);
                // The switcher gets the current extras without the unit itself, plus the unit's
                // parent id.
                intent.putExtras(getIntent());
                intent.removeExtra("parentResource");
                intent.putExtra("parentId", unit.getParentId());
                startActivity(intent);
            }
        });

        practiceRegistry = PracticeManager.getInstance();

        // The returned model is used at once below; the listener later reloads the lists and
        // redraws the sections, but only when no ApiException is reported.
        response = WordCache.getInstance().fetchWordCatalogueWords(unit.getId(), new
                ItemListener<JsonModel>() {
                    @Override
                    public void onResult(ApiException e, JsonModel response) {
                    if(e == null) {
                        words = response.getList(Word.class, "words");
                        sentences = response.getList(Sentence.class, "sentences");
                        paragraphs = response.getList(Paragraph.class, "paragraphs");
                        UnitPracticesActivity2.this.response = response;

                        // Both summaries are redrawn here even if their section was hidden because
                        // the unit has no grades of that kind.
                        showWordSummary();
                        showSentenceSummary();
                        loadParagraphPractices();
                        }
                    }
                });

        // These lists are read from the returned model before the sections are built, because the
        // summaries and paragraph blocks use them.
        words = response.getList(Word.class, "words");
        sentences = response.getList(Sentence.class, "sentences");
        paragraphs = response.getList(Paragraph.class, "paragraphs");

        // Word and sentence grids are built only here, since their grades come from the unit;
        // paragraph blocks are built again by the listener.
        loadWordPractices();
        loadSentencePractices();
        loadParagraphPractices();
    }
}
