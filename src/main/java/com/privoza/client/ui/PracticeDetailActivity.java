/*
 * Shows one assignment's practices as four sections (word, sentence, scene, paragraph), each a
 * grid of tiles with star grades, and launches the tapped practice. onCreate parses the assignment
 * JSON from the intent and loads paragraphs. It then fills the three flat sections from the
 * assignment's item lists and builds the paragraph section from its type config. Every launch uses
 * request code 0. When that request returns, the assignment is looked up again in WordCache, its
 * JSON is copied into quizSet, and the sections are refreshed in place so the tiles show the new
 * grades.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.privoza.client.network.ApiException;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.StudentProgress;
import com.privoza.client.model.WordCache;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class PracticeDetailActivity extends BaseActivity {
    private View wordPracticeView;
    private GridView wordGrid;
    private List<GradeEntry> wordItems;
    private PracticeAdapter wordAdapter;
    private View sentencePracticeView;
    private GridView sentenceGrid;
    private PracticeAdapter sentenceAdapter;
    private List<GradeEntry> sentenceItems;
    private View scenePracticeView;
    private GridView sceneGrid;
    private PracticeAdapter sceneAdapter;
    private List<GradeEntry> sceneItems;
    private View paragraphPracticeView;
    private List<Paragraph> paragraphs;
    /**
     * Paragraphs that appear in at least one paragraph practice group, in config order; cleared
     * and refilled on every rebuild of the paragraph section.
     */
    private List<Paragraph> paragraphsWithPractice = new ArrayList<Paragraph>();

    /**
     * Appends each value's string form followed by a comma, so a non-empty result always ends with
     * a comma: [3, 5] gives "3,5," and an empty array gives an empty string.
     */
    private String joinValues(JSONArray values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            sb.append(values.get(i) + ",");
        }
        return sb.toString();
    }

    /**
     * Shared PracticeManager, used by tiles to map a label to its icon and name images and to
     * build the launch intent and test URL.
     */
    private PracticeManager practiceRegistry;
    /**
     * Passed on unchanged to every launched practice; 0 when the intent has no such extra.
     */
    private int quizSetId;
    /**
     * 0 when no student is given, in which case launched practices get the preview flag.
     */
    private int studentId;
    private Assignment quizSet;
    private int classId;
    /**
     * Id of the assignment's catalogue, used in every tile's test URL.
     */
    private int unitId;
    private Catalogue unit;

    /**
     * Uses the paragraphs from the model that WordCache returns directly. It also registers a
     * listener that, on a result without error, replaces them and rebuilds the paragraph section.
     * An error leaves the returned list in place.
     */
    private void loadParagraphs() {
        WordCache wordCache = WordCache.getInstance();
        String shareCode = quizSet.getShareCode();
        JsonModel data = wordCache.fetchWordSetWords(shareCode,
                new ItemListener<JsonModel>() {
                    @Override
                    public void onResult(ApiException error, final JsonModel result) {
                        if (error == null) {
                            paragraphs = result.getList(Paragraph.class, "paragraphs");
                            refreshParagraphPractices();
                        }
                    }
                });
        paragraphs = data.getList(Paragraph.class, "paragraphs");
    }

    /**
     * Hides the word section when the assignment has no word items, otherwise binds a grid. When
     * hidden, the adapter field stays null, which onActivityResult checks before pushing new
     * items.
     */
    private void setupWordPractice() {
        wordItems = quizSet.getPracticeTypeItems();
        if (ListUtils.count(wordItems) == 0) {
            wordPracticeView.setVisibility(View.GONE);
        } else {
            wordGrid = ((GridView)wordPracticeView.findViewById(R.id.word_practice_grid));
            wordAdapter = new PracticeAdapter(wordItems);
            wordGrid.setAdapter(wordAdapter);
        }
    }

    /**
     * Same pattern for sentence items; the grid's item listener does nothing, and taps reach the
     * listener each tile view sets in PracticeAdapter.getView.
     */
    private void setupSentencePractice() {
        sentenceItems = quizSet.getSentencePtypeItems();
        if (ListUtils.count(sentenceItems) == 0) {
            sentencePracticeView.setVisibility(View.GONE);
        } else {
            sentenceGrid = ((GridView)sentencePracticeView.findViewById(R.id.sentence_practice_grid));
            sentenceAdapter = new PracticeAdapter(sentenceItems);
            sentenceGrid.setAdapter(sentenceAdapter);
            sentenceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });
        }
    }

    /**
     * Same pattern for scene items.
     */
    private void setupScenePractice() {
        sceneItems = quizSet.getFindSomethingItems();
        if (ListUtils.count(sceneItems) == 0) {
            scenePracticeView.setVisibility(View.GONE);
        } else {
            sceneGrid = ((GridView)scenePracticeView.findViewById(R.id.scenes_practice_grid));
            sceneAdapter = new PracticeAdapter(sceneItems);
            sceneGrid.setAdapter(sceneAdapter);
        }
    }

    /**
     * Common entry point used after setup, after the asynchronous paragraph result and after a
     * practice returns.
     */
    private void refreshParagraphPractices() {
        showParagraphPractices();
    }

    /**
     * Rebuilds the paragraph section from the assignment's pTypesConfig, where each
     * paragraphPtypes entry names paragraph ids and the practice types that apply to them. The
     * section is hidden when the config is missing, when it has no entries, or when no paragraphs
     * are loaded.
     */
    private void showParagraphPractices() {
        JsonModel typeConfig = quizSet.getModelValue("pTypesConfig");
        JsonModel gradeMap = quizSet.getModelValue("gradeMap");
        if (typeConfig == null) {
            paragraphPracticeView.setVisibility(View.GONE);
            return;
        }
        List<JsonModel> ptypes = typeConfig.getModelList("paragraphPtypes");
        if (ListUtils.count(ptypes) == 0 || ListUtils.count(paragraphs) == 0) {
            paragraphPracticeView.setVisibility(View.GONE);
            return;
        }
        paragraphPracticeView.setVisibility(View.VISIBLE);
        ViewGroup parent = (ViewGroup)paragraphPracticeView.findViewById(R.id.paragraph_practices_container);
        // The card views and paragraphsWithPractice are both cleared first, because this runs
        // again on every refresh and would otherwise stack duplicate cards.
        parent.removeAllViews();
        paragraphsWithPractice.clear();
        for (JsonModel p : ptypes) {
            JSONArray paragraphIds = p.getJson().getJSONArray("paragraphs");
            JSONArray pTypes = p.getJson().getJSONArray("pTypes");
            // Each id is matched against the loaded paragraphs by linear search. The first match
            // is tagged and taken, and an id with no loaded paragraph is skipped. Example: ids [7,
            // 9] with only paragraph 7 loaded yield one card.
            for (int i = 0; i < paragraphIds.size(); i++) {
                int id = paragraphIds.getIntValue(i);
                for (Paragraph paragraph : paragraphs) {
                    if (paragraph.getId() != id) {
                        continue;
                    }
                    // The joined types and, when present, the assignment's gradeMap are stored on
                    // the shared Paragraph object, so they are in place before getGradeEntries is
                    // called below and they persist across rebuilds.
                    paragraph.putString("paragraphPtypes", joinValues(pTypes));
                    if (gradeMap != null) {
                        paragraph.clearCache();
                        paragraph.putModel("gradeMap", gradeMap);
                    }
                    paragraphsWithPractice.add(paragraph);
                    break;
                }
            }
        }
        for (Paragraph paragraph : paragraphsWithPractice) {
            // Each card is inflated against the container for its layout params but attached with
            // addView, giving one card per entry in paragraphsWithPractice.
            View pview = getLayoutInflater().inflate(R.layout.student_paragraph_practices, parent, false);
            GridView grid = (GridView)pview.findViewById(R.id.p_practice_grid);
            List<GradeEntry> items = paragraph.getGradeEntries();
            // Paragraph tiles pass isInteractive() as the preview flag, which changes only how a
            // pp_imitate tile is launched.
            grid.setAdapter(new PracticeAdapter(items, paragraph.isInteractive()));
            TextView title = ((TextView)pview.findViewById(R.id.paragraph_title));
            title.setText(paragraph.getTitle());
            parent.addView(pview);
        }
    }

    /**
     * Request code 0 is the one every tile launch uses. If the home student holds this set, the
     * refreshed assignment is read from that student's not-done sets; otherwise it comes from the
     * cached class sets for classId and studentId. The first entry with the same id supplies the
     * new JSON, and if none matches nothing on screen changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            StudentProgress currentStudent = WordCache.getInstance().getHomeStudent(studentId);
            List<Assignment> studentOrderedSets = currentStudent.containsWordSet(quizSet)
                    ? currentStudent.getNotDoneWordSets() : WordCache.getInstance().getCachedClassWordSets(classId, studentId);
            for (Assignment set : studentOrderedSets) {
                if (set.getId() != quizSet.getId()) {
                    continue;
                }
                // The JSON is copied into the existing quizSet, so the item lists below and later
                // tile launches read the refreshed data.
                quizSet.setJson(set.getJson());
                // Adapters are null for sections hidden at setup, and those sections are not shown
                // again here even if items now exist.
                if (wordAdapter != null) {
                    wordAdapter.setItems(quizSet.getPracticeTypeItems());
                }
                if (sentenceAdapter != null) {
                    sentenceAdapter.setItems(quizSet.getSentencePtypeItems());
                }
                if (sceneAdapter != null) {
                    sceneAdapter.setItems(quizSet.getFindSomethingItems());
                }
                refreshParagraphPractices();
                break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Without the quiz_set extra the activity finishes before any view is bound; integer extras
     * default to 0 when absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice_detail);
        String setJson = getIntent().getStringExtra("quiz_set");
        if (setJson == null) {
            finish();
            return;
        }
        // One bold font asset is loaded once and applied to all four section headers.
        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/chalkboard-bold.ttf");
        wordPracticeView = findViewById(R.id.word_practices);
        ((TextView)wordPracticeView.findViewById(R.id.text_words)).setTypeface(tf);
        sentencePracticeView = findViewById(R.id.sentence_practices);
        ((TextView)sentencePracticeView.findViewById(R.id.text_sentences)).setTypeface(tf);
        scenePracticeView = findViewById(R.id.scenes_practices);
        ((TextView)scenePracticeView.findViewById(R.id.text_scenes)).setTypeface(tf);
        paragraphPracticeView = findViewById(R.id.paragraph_practices);
        ((TextView)paragraphPracticeView.findViewById(R.id.text_passages)).setTypeface(tf);
        quizSet = new Assignment(JSONObject.parseObject(setJson));
        quizSetId = getIntent().getIntExtra("quiz_set_id", 0);
        studentId = getIntent().getIntExtra("studentId", 0);
        classId = getIntent().getIntExtra("classId", 0);
        quizSet.getAllGrades();
        practiceRegistry = PracticeManager.getInstance();
        // The catalogue's id is kept for test URLs, and its name becomes the screen heading.
        unit = quizSet.getCatalogue();
        unitId = unit.getId();
        ((TextView)findViewById(R.id.unit_name)).setText(unit.getName());
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Paragraphs are loaded before the sections are set up, so the last call can build
        // paragraph cards from them.
        loadParagraphs();
        setupWordPractice();
        setupSentencePractice();
        setupScenePractice();
        refreshParagraphPractices();
    }

    /**
     * Grid adapter for practice tiles: each item's label selects the icon, the name image and the
     * launch target, and its grade field drives three stars. setItems swaps the whole list and
     * redraws.
     */
    private class PracticeAdapter extends BaseAdapter {
        private List<GradeEntry> items;
        /**
         * When true, a pp_imitate tile opens PicturebookImitate2Activity instead of the registry's
         * intent.
         */
        private boolean preview;

        public PracticeAdapter(List<GradeEntry> items) {
            this(items, false);
        }

        public PracticeAdapter(final List<GradeEntry> items, boolean preview) {
            this.items = items;
            this.preview = preview;
        }

        public GradeEntry itemAt(int position) {
            return items.get(position);
        }

        public void setItems(List<GradeEntry> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return ListUtils.count(items);
        }

        @Override
        public Object getItem(final int i) {
            return itemAt(i);
        }

        @Override
        public long getItemId(final int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, final ViewGroup parent) {
            // Views are recycled, so every image and visibility below is set on each bind, not
            // only when the view is inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.practice_detail_item, parent, false);
            }
            final GradeEntry item = itemAt(i);
            String practiceType = item.getLabel();
            // The practice type is looked up in the registry by the item's label; its icon and
            // label-text resources fill the tile.
            PracticeManager.PracticeType type = practiceRegistry.getPracticeType(practiceType);
            ((ImageView)convertView.findViewById(R.id.practice_icon)).setImageResource(type.iconRes);
            int grade = item.getInt("grade");
            ImageView star1 = (ImageView)convertView.findViewById(R.id.practice_star_1);
            ImageView star2 = (ImageView)convertView.findViewById(R.id.practice_star_2);
            ImageView star3 = (ImageView)convertView.findViewById(R.id.practice_star_3);
            // Grade 0 shows three empty stars and hides the group. Any other grade shows star k
            // filled when the grade is at least k, and gray otherwise. Example: grade 2 gives
            // stars 1 and 2 filled and star 3 gray.
            if (grade == 0) {
                star1.setImageResource(R.drawable.ic_star_medium_empty);
                star2.setImageResource(R.drawable.ic_star_medium_empty);
                star3.setImageResource(R.drawable.ic_star_medium_empty);
            } else {
                if (grade < 3) star3.setImageResource(R.drawable.ic_star_medium_gray);
                else star3.setImageResource(R.drawable.ic_star_medium);
                if (grade < 2) star2.setImageResource(R.drawable.ic_star_medium_gray);
                else star2.setImageResource(R.drawable.ic_star_medium);
                if (grade < 1) star1.setImageResource(R.drawable.ic_star_medium_gray);
                else star1.setImageResource(R.drawable.ic_star_medium);
            }
            View starGroup = convertView.findViewById(R.id.star_view);
            if (grade > 0) {
                starGroup.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the star row's space, so ungraded tiles keep
                // the same layout as graded ones.
                starGroup.setVisibility(View.INVISIBLE);
            }
            ImageView name = (ImageView)convertView.findViewById(R.id.practice_name);
            name.setImageResource(type.labelTextRes);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap clears the registry's records, then builds the intent.
                    // PicturebookImitate2Activity is chosen here only for a pp_imitate tile in
                    // preview mode; otherwise PracticeManager.createIntent picks the target from
                    // the label.
                    practiceRegistry.clearRecords();
                    Intent intent;
                    if (preview && "pp_imitate".equals(item.getLabel())) {
                        intent = new Intent(PracticeDetailActivity.this, PicturebookImitate2Activity.class);
                    } else {
                        intent = PracticeManager.createIntent(PracticeDetailActivity.this, item.getLabel());
                    }
                    // The test URL is built from the label, the unit id and the item's
                    // paragraphId, which is also passed as its own extra.
                    String testUrl = practiceRegistry.buildTestUrl(item.getLabel(), unitId, item.getInt("paragraphId"));
                    intent.putExtra("test_url", testUrl);
                    intent.putExtra("paragraph_id", item.getInt("paragraphId"));
                    intent.putExtra("quiz_set_id", quizSetId);
                    intent.putExtra("quiz_set_code", quizSet.getShareCode());
                    intent.putExtra("quiz_set", quizSet.toJSONString());
                    intent.putExtra("studentId", studentId);
                    // classId comes from the assignment JSON, not from the classId intent extra
                    // this activity read.
                    intent.putExtra("classId", quizSet.getClassId());
                    // Without a student id, the practice is opened in preview mode.
                    if (studentId == 0) {
                        intent.putExtra("preview", true);
                    }
                    // Request code 0 routes the return through onActivityResult, which reloads
                    // grades.
                    startActivityForResult(intent, 0);
                }
            });
            return convertView;
        }
    }
}
