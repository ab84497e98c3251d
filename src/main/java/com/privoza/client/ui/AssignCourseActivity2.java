/*
 * Builds a screen of checkable practice-type grids for one catalogue's words, sentences and
 * paragraphs, then assigns the chosen types as homework. The checked positions held by the
 * GridViews are the only record of the selection. Each tap calls updateSummary, which recounts the
 * checks, shows the item count and estimated minutes, and sets up the due-date choice. The
 * catalogue model comes first from WordCache, and the listener may replace it later and rebuild
 * all three sections. onAddQuizSet turns the checks into comma-separated type lists and a
 * paragraph JSON array, then hands them to AssignHomeworkDialog when there is no class or posts
 * them to the server for the class.
 */
package com.privoza.client.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Recommendations;
import com.privoza.client.model.Sentence;
import com.privoza.client.model.Word;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.ShareDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class AssignCourseActivity2 extends BaseActivity {
    private Catalogue book;
    /**
     * Catalogue content model, first the value WordCache returns at creation and later the
     * listener's result; it supplies the word, sentence and paragraph lists and the testIndexes
     * used for time estimates.
     */
    private JsonModel detail;
    private Recommendations recommendation;
    private List<Word> words;
    private List<Sentence> sentences;
    private List<Paragraph> paragraphs;
    private TextView summaryText;
    private View assignButton;
    private GridView wordGrid;
    private GridView sentenceGrid;
    private ViewGroup paragraphContainer;
    private View practicePanel;
    private View summaryPanel;
    private PracticeAdapter wordAdapter;
    private PracticeAdapter sentenceAdapter;
    /**
     * Practice-type codes shown by the word grid; grid position i is wordTexts.get(i), which the
     * CSV and time methods rely on.
     */
    private List<String> wordTexts;
    private List<String> sentenceTexts;
    /**
     * 0 when no class_id extra was given; that hides the class name and picks the dialog path in
     * onAddQuizSet.
     */
    private int classId;
    private String className;
    /**
     * Sum of checked items across all grids, refreshed by updateSummary; onAddQuizSet does nothing
     * while it is 0.
     */
    private int totalSelected;
    /**
     * Number of paragraphs with at least one checked type, written as a side effect of
     * countCheckedItems.
     */
    private int paragraphCount;
    /**
     * Due date as yyyy-MM-dd, starting as the creation day and sent with the assignment.
     */
    private String dueDate;
    private Calendar dueCalendar;
    /**
     * Day of month at creation, the base for the same-day, +1 and +2 due choices.
     */
    private int today;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String resource = getIntent().getStringExtra("parentResource");
        // Without the parentResource extra there is no catalogue to show, so the activity closes
        // before any layout is set.
        if (TextUtils.isEmpty(resource)) {
            finish();
            return;
        }

        JSONObject object = JSONObject.parseObject(resource);
        book = new Catalogue(object);
        // Only catalogues of type 2 are handled here; any other type closes the screen.
        if (book.getCatalogueType() != 2) {
            finish();
            return;
        }

        classId = getIntent().getIntExtra("class_id", 0);
        className = getIntent().getStringExtra("class_name");

        setContentView(R.layout.activity_assign_course);
        assignButton = findViewById(R.id.btn_assign_homework);
        // Stays disabled until updateSummary sees at least one checked item.
        assignButton.setEnabled(false);
        summaryText = (TextView) findViewById(R.id.summary);
        TextView textView = (TextView) findViewById(R.id.txt_class_name);
        if (classId == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(className);
        }
        setTitle(book.getName());
        // fetchWordCatalogueWords returns a model at once, and the lines below read it straight
        // away, so it must not be null; the listener may later deliver a fresh copy that rebuilds
        // all three sections.
        detail = WordCache.getInstance().fetchWordCatalogueWords(book.getId(), new ItemListener<JsonModel>() {
            @Override
            public void onResult(ApiException error, JsonModel item) {
                // On failure the data already shown stays; only an actual error is reported, and a
                // null item is dropped without a message.
                if (error != null || item == null) {
                    if (error != null) {
                        ErrorHandler.handleApiException(activity, error);
                    }
                    return;
                }
                detail = item;
                // Refresh list when needed.
                words = detail.getList(Word.class, "words");
                sentences = detail.getList(Sentence.class, "sentences");
                paragraphs = detail.getList(Paragraph.class, "paragraphs");
                setupWordPractices();
                setupSentencePractices();
                setupParagraphPractices();
                updateSummary();
            }
        });
        // Lists from the model returned at once, so setupWordUnit and setupSentenceUnit have data
        // before any refreshed result arrives.
        words = detail.getList(Word.class, "words");
        sentences = detail.getList(Sentence.class, "sentences");
        paragraphs = detail.getList(Paragraph.class, "paragraphs");
        sentenceGrid = (GridView) findViewById(R.id.sentence_practice_grid);
        wordGrid = (GridView) findViewById(R.id.word_practice_grid);
        paragraphContainer = (ViewGroup) findViewById(R.id.paragraph_practices_container);
        practicePanel = findViewById(R.id.homework_practice_selection_panel);
        summaryPanel = findViewById(R.id.homework_summary_panel);
        // The empty listener makes the panel consume taps so they don't reach the practice grids
        // beneath it.
        summaryPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Eat all clicks when summary is showing.
            }
        });

        // Starts the due date as the current day, in the same yyyy-MM-dd format the radio choices
        // use.
        dueCalendar = Calendar.getInstance();
        today = dueCalendar.get(Calendar.DAY_OF_MONTH);
        dueDate = new SimpleDateFormat("yyyy-MM-dd").format(dueCalendar.getTime());
        recommendation = new Recommendations(JSONObject.parseObject(getIntent().getStringExtra("recommendation")));
        // The setup calls need the grids and panels found above and the recommendation parsed just
        // before; updateSummary comes last because it reads the grids' checked state.
        setupWordPractices();
        setupSentencePractices();
        setupParagraphPractices();
        updateSummary();
    }

    /**
     * Hides the word section when the catalogue lists no word practice types; otherwise fills the
     * grid and pre-checks recommended types. A tap only calls updateSummary, because the grid
     * itself keeps the checked state.
     */
    private void setupWordPractices() {
        wordTexts = book.getPracticeTypes();
        if (ListUtils.size(wordTexts) == 0) {
            findViewById(R.id.word_practices).setVisibility(View.GONE);
        } else {
            setupWordUnit();
            wordAdapter = new PracticeAdapter(wordTexts);
            wordGrid.setAdapter(wordAdapter);
            wordGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    updateSummary();
                }
            });
            checkSavedItems(wordGrid, wordTexts);
        }
    }

    /**
     * Same steps as the word section, using the catalogue's sentence types and the sentence grid.
     */
    private void setupSentencePractices() {
        sentenceTexts = book.getSentenceTypes();
        if (ListUtils.size(sentenceTexts) == 0) {
            findViewById(R.id.sentence_practices).setVisibility(View.GONE);
        } else {
            setupSentenceUnit();
            sentenceAdapter = new PracticeAdapter(sentenceTexts);
            sentenceGrid.setAdapter(sentenceAdapter);
            sentenceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    updateSummary();
                }
            });
            checkSavedItems(sentenceGrid, sentenceTexts);
        }
    }

    /**
     * Builds one grid per paragraph; restoring checks must follow building, since it walks the
     * container's children.
     */
    private void setupParagraphPractices() {
        if (ListUtils.size(paragraphs) == 0) {
            findViewById(R.id.paragraph_practices).setVisibility(View.GONE);
        } else {
            buildParagraphViews();
            restoreParagraphChecks();
        }
    }

    /**
     * Uses the Paragraph stored as each child's tag to get the type list whose order matches that
     * child's grid adapter.
     */
    private void restoreParagraphChecks() {
        for (int i = 0; i < paragraphContainer.getChildCount(); i++) {
            View view = paragraphContainer.getChildAt(i);
            Paragraph paragraph = (Paragraph) view.getTag();
            GridView grid = (GridView) view.findViewById(R.id.p_practice_grid);
            List<String> types = paragraph.getPtypes();
            checkSavedItems(grid, types);
        }
    }

    /**
     * Position j in the grid is types.get(j) because the adapter was made from the same list;
     * recommended types get checked and the others keep their state. Example: types [a, b, c] with
     * only b recommended checks position 1.
     */
    private void checkSavedItems(GridView grid, List<String> types) {
        // Pre-check the recommended practice types.
        for (int j = 0; j < types.size(); j++) {
            String type = types.get(j);
            if (recommendation.hasRecommendType(type)) {
                grid.setItemChecked(j, true);
            }
        }
    }

    /**
     * Recomputes the totals from the grids and shows or hides the summary panel; it runs after
     * setup and after every grid tap.
     */
    private void updateSummary() {
        // countCheckedItems also refreshes paragraphCount, which the paragraph label below reads,
        // so it must run first.
        totalSelected = countCheckedItems();
        // With nothing selected the button is disabled, the panel is hidden and the practice panel
        // loses the bottom padding reserved for it.
        if (totalSelected == 0) {
            assignButton.setEnabled(false);
            summaryText.setText("布置练习");
            // Hide homework summary panel.
            summaryPanel.setVisibility(View.INVISIBLE);
            practicePanel.setPadding(0, 0, 0, 0);
        } else {
            assignButton.setEnabled(true);
            summaryText.setText("布置练习 (" + totalSelected + ")");

            // Update homework summary
            summaryPanel.setVisibility(View.VISIBLE);
            int wordCount = wordGrid.getCheckedItemCount();
            // The label shows how many words the catalogue has, not how many types were checked;
            // the checked count only decides whether the label is visible.
            setCountLabel((TextView) summaryPanel.findViewById(R.id.homework_practice_word), wordCount, words.size() + " 单词");
            int sentenceCount = sentenceGrid.getCheckedItemCount();
            setCountLabel((TextView) summaryPanel.findViewById(R.id.homework_practice_sentence), sentenceCount, sentences.size() + " 句子");
            // totalSelected is the sum of word, sentence and paragraph checks, so the paragraph
            // share is what remains. Example: 5 in total, 2 word and 1 sentence leaves 2 paragraph
            // types.
            int paragraphCheckedCount = totalSelected - wordCount - sentenceCount;
            setCountLabel((TextView) summaryPanel.findViewById(R.id.homework_practice_paragraph), paragraphCheckedCount, paragraphCount + " 语篇");

            // Estimated times are in seconds and shown as rounded minutes: 150 seconds gives 2.5,
            // which Math.round turns into 3.
            int time = getTotalEstimateTime();
            ((TextView) summaryPanel.findViewById(R.id.homework_practice_duration)).setText(String.format("%d 分钟", Math.round(time / 60.0f)));

            // The due-date listeners are set on every pass through this branch, replacing the
            // previous ones.
            RadioGroup due = (RadioGroup) findViewById(R.id.homework_due_group);
            due.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // A fresh Calendar with only the day of month changed keeps the current month
                    // and year; Calendar is lenient by default, so today + 2 on the 30th of a
                    // 30-day month rolls to the 2nd of the next month.
                    dueCalendar = Calendar.getInstance();
                    switch (checkedId) {
                        case R.id.homework_due_0:
                            dueCalendar.set(Calendar.DAY_OF_MONTH, today);
                            dueDate = new SimpleDateFormat("yyyy-MM-dd").format(dueCalendar.getTime());
                            break;
                        case R.id.homework_due_1:
                            dueCalendar.set(Calendar.DAY_OF_MONTH, today + 1);
                            dueDate = new SimpleDateFormat("yyyy-MM-dd").format(dueCalendar.getTime());
                            break;
                        case R.id.homework_due_2:
                            dueCalendar.set(Calendar.DAY_OF_MONTH, today + 2);
                            dueDate = new SimpleDateFormat("yyyy-MM-dd").format(dueCalendar.getTime());
                            break;
                        // Choosing the picker option only resets the calendar to today; dueDate
                        // changes once a date is set in the dialog.
                        case R.id.homework_due_date_picker:
                            dueCalendar.set(Calendar.DAY_OF_MONTH, today);
                            break;
                    }
                }
            });

            final DatePickerDialog.OnDateSetListener datePickerListener
                    = new DatePickerDialog.OnDateSetListener() {
                // Called when the user sets a date in the picker.
                public void onDateSet(DatePicker view, int selectedYear,
                                      int selectedMonth, int selectedDay) {
                    // DatePicker months are zero-based, hence the + 1; the result matches the
                    // yyyy-MM-dd format used elsewhere, so month 0 and day 5 become -01-05.
                    dueDate = String.format("%d-%02d-%02d", selectedYear, selectedMonth + 1, selectedDay);
                    // This local shadows the field, so the field is reached through
                    // AssignCourseActivity2.this.
                    RadioButton dueDate = (RadioButton) summaryPanel.findViewById(R.id.homework_due_date_picker);
                    dueDate.setText(AssignCourseActivity2.this.dueDate);
                }
            };
            summaryPanel.findViewById(R.id.homework_due_date_picker).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens on the date currently held in dueCalendar.
                    DatePickerDialog dialog = new DatePickerDialog(AssignCourseActivity2.this,
                            datePickerListener,
                            dueCalendar.get(Calendar.YEAR),
                            dueCalendar.get(Calendar.MONTH),
                            dueCalendar.get(Calendar.DATE));
                    // A minimum of one second before now makes the current day the earliest
                    // selectable day, so past days can't be picked.
                    dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    dialog.show();
                }
            });

            // Reserve space for the homework summary panel.
            practicePanel.setPadding(0, 0, 0, summaryPanel.getHeight());
        }
    }

    /**
     * Hides the label when its count is 0; otherwise shows the given text.
     */
    private void setCountLabel(TextView textView, int count, String text) {
        if (count == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checked counts come from the grids' choice mode. A paragraph grid with no checks adds
     * nothing and doesn't raise paragraphCount, so three paragraphs with 2, 0 and 1 checks give
     * paragraphCount 2 and 3 checked items.
     */
    private int countCheckedItems() {
        int total = 0;
        // Count words
        int checkedWords = wordGrid.getCheckedItemCount();
        // Count sentences
        int checkedSentences = sentenceGrid.getCheckedItemCount();
        // Count paragraphs
        paragraphCount = 0;
        int checkedParagraphs = 0;
        for (int i = 0; i < paragraphContainer.getChildCount(); i++) {
            View view = paragraphContainer.getChildAt(i);
            GridView grid = (GridView) view.findViewById(R.id.p_practice_grid);
            if (grid.getCheckedItemCount() > 0) {
                paragraphCount += 1;
                checkedParagraphs += grid.getCheckedItemCount();
            }
        }
        total = checkedWords + checkedSentences + checkedParagraphs;
        return total;
    }

    /**
     * Joins every word name, each followed by two spaces, into one line; tapping it opens
     * WordsActivity for the same catalogue id. It iterates words directly, so the list must be
     * non-null here.
     */
    private void setupWordUnit() {
        StringBuilder text = new StringBuilder();
        for (Word word : words) {
            text.append(word.getString("name") + "  ");
        }
        ((TextView) findViewById(R.id.unit_words)).setText(text);
        ((TextView) findViewById(R.id.word_count)).setText("Words(" + ListUtils.size(words) + ")");
        findViewById(R.id.unit_words).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WordsActivity.class);
                intent.putExtra("catalogueId", book.getId());
                startActivity(intent);
            }
        });
    }

    /**
     * Only the first sentence is previewed; with no sentences the preview keeps its layout text
     * while the count shows 0.
     */
    private void setupSentenceUnit() {
        if (ListUtils.size(sentences) > 0) {
            ((TextView) findViewById(R.id.unit_sentence)).setText(sentences.get(0).getSentence());
        }
        ((TextView) findViewById(R.id.sentence_count)).setText("Sentences(" + ListUtils.size(sentences) + ")");
        findViewById(R.id.unit_sentence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SentencesActivity.class);
                intent.putExtra("catalogueId", book.getId());
                startActivity(intent);
            }
        });
    }

    // Build all paragraph views
    private void buildParagraphViews() {
        // Clearing first means a rebuild from the refresh listener replaces the paragraph views
        // instead of adding a second set.
        paragraphContainer.removeAllViews();
        for (Paragraph paragraph : paragraphs) {
            // Inflated with attachToRoot false and added below, so the container's layout params
            // still apply.
            View view = getLayoutInflater().inflate(R.layout.paragraph_practices, paragraphContainer, false);
            GridView grid = (GridView) view.findViewById(R.id.p_practice_grid);
            List<String> types = paragraph.getPtypes();
            grid.setAdapter(new PracticeAdapter(types));
            TextView title = (TextView) view.findViewById(R.id.paragraph_title);
            title.setText(paragraph.getTitle());
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    updateSummary();
                }
            });
            // restoreParagraphChecks, getParagraphEstimateTime and buildParagraphsJson read this
            // tag to map a child view back to its Paragraph.
            view.setTag(paragraph);
            paragraphContainer.addView(view);
        }
    }

    /**
     * Lists checked word types in grid order, comma-separated with no spaces; nothing checked
     * gives an empty string. Example: [a, b, c] with positions 0 and 2 checked gives a,c.
     */
    private String getSelectedWordsCsv() {
        StringBuilder types = new StringBuilder();
        SparseBooleanArray checkedItems = wordGrid.getCheckedItemPositions();
        for (int i = 0; i < ListUtils.size(wordTexts); i++) {
            if (checkedItems.get(i)) {
                if (types.length() == 0) {
                    types.append(wordTexts.get(i));
                } else {
                    types.append("," + wordTexts.get(i));
                }
            }
        }
        return types.toString();
    }

    /**
     * Adds up the estimateTime of each checked word type, looked up under wordIndexes; a type
     * without an entry adds 0.
     */
    private int getWordEstimateTime() {
        int result = 0;
        SparseBooleanArray checkedItems = wordGrid.getCheckedItemPositions();
        for (int i = 0; i < ListUtils.size(wordTexts); i++) {
            if (checkedItems.get(i)) {
                int estimateTime = getPracticeTypeTime("wordIndexes", wordTexts.get(i));
                result += estimateTime;
            }
        }
        return result;
    }

    /**
     * Same sum for sentence types, looked up under sentencesIndexes.
     */
    private int getSentenceEstimateTime() {
        int result = 0;
        SparseBooleanArray checkedItems = sentenceGrid.getCheckedItemPositions();
        for (int i = 0; i < ListUtils.size(sentenceTexts); i++) {
            if (checkedItems.get(i)) {
                int estimateTime = getPracticeTypeTime("sentencesIndexes", sentenceTexts.get(i));
                result += estimateTime;
            }
        }
        return result;
    }

    /**
     * Same CSV rule as the word list, applied to the sentence grid and its types.
     */
    private String getSelectedSentencesCsv() {
        StringBuilder types = new StringBuilder();
        SparseBooleanArray checkedItems = sentenceGrid.getCheckedItemPositions();
        for (int i = 0; i < ListUtils.size(sentenceTexts); i++) {
            if (checkedItems.get(i)) {
                if (types.length() == 0) {
                    types.append(sentenceTexts.get(i));
                } else {
                    types.append("," + sentenceTexts.get(i));
                }
            }
        }
        return types.toString();
    }

    /**
     * Each checked type's time is looked up by its paragraph's id, so the same type code in two
     * paragraphs can carry different times.
     */
    private int getParagraphEstimateTime() {
        int result = 0;
        for (int i = 0; i < paragraphContainer.getChildCount(); i++) {
            View view = paragraphContainer.getChildAt(i);
            Paragraph paragraph = (Paragraph) view.getTag();
            GridView grid = (GridView) view.findViewById(R.id.p_practice_grid);
            SparseBooleanArray checkedItems = grid.getCheckedItemPositions();
            List<String> types = paragraph.getPtypes();
            for (int j = 0; j < ListUtils.size(types); j++) {
                if (checkedItems.get(j)) {
                    int estimateTime = getParagraphPtypeTime(paragraph.getId(), types.get(j));
                    result += estimateTime;
                }
            }
        }
        return result;
    }

    /**
     * Total in seconds across all three sections; updateSummary converts it to minutes.
     */
    private int getTotalEstimateTime() {
        int result = 0;
        result += getWordEstimateTime();
        result += getSentenceEstimateTime();
        result += getParagraphEstimateTime();
        return result;
    }

    /**
     * Scans the list under indexKey in testIndexes and takes the first entry whose practiceType
     * matches; no testIndexes or no match gives 0.
     */
    private int getPracticeTypeTime(String indexKey, String practiceType) {
        int result = 0;
        JsonModel testIndexes = detail.getModelValue("testIndexes");
        if (testIndexes != null) {
            for (JsonModel index : testIndexes.getModelList(indexKey)) {
                if (index.getString("practiceType").equals(practiceType)) {
                    result = index.getInt("estimateTime");
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds entries for the paragraph id, then returns the first inner entry whose paragraphPtype
     * matches; with no match in any of them the result stays 0.
     */
    private int getParagraphPtypeTime(int paragraphId, String practiceType) {
        int result = 0;
        // Like the word and sentence lookup, a missing testIndexes gives 0 seconds.
        JsonModel testIndexes = detail.getModelValue("testIndexes");
        if (testIndexes == null) {
            return result;
        }
        List<JsonModel> indexes = testIndexes.getModelList("paragraphIndexes");
        for (JsonModel index : indexes) {
            if (index.getInt("paragraphId") == paragraphId) {
                for (JsonModel type : index.getModelList("indexes")) {
                    if (type.getString("paragraphPtype").equals(practiceType)) {
                        result = type.getInt("estimateTime");
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the paragraph part of the request: one object per paragraph with any checked type,
     * holding a one-element paragraphs id array and its checked pTypes, such as
     * [{"paragraphs":[7],"pTypes":["a"]}]; with nothing checked the result is an empty JSON array.
     */
    private String buildParagraphsJson() {
        JSONArray paragraphs = new JSONArray();
        for (int i = 0; i < paragraphContainer.getChildCount(); i++) {
            View view = paragraphContainer.getChildAt(i);
            Paragraph paragraph = (Paragraph) view.getTag();
            GridView grid = (GridView) view.findViewById(R.id.p_practice_grid);

            JSONArray paragraphIds = new JSONArray();
            JSONArray paragraphPtypes = new JSONArray();
            SparseBooleanArray checkedItems = grid.getCheckedItemPositions();
            paragraphIds.add(paragraph.getId());
            List<String> types = paragraph.getPtypes();
            for (int j = 0; j < ListUtils.size(types); j++) {
                if (checkedItems.get(j)) {
                    paragraphPtypes.add(types.get(j));
                }
            }
            // A paragraph without any checked type is left out entirely.
            if (paragraphPtypes.size() > 0) {
                JSONObject jsonParagraph = new JSONObject();
                jsonParagraph.put("paragraphs", paragraphIds);
                jsonParagraph.put("pTypes", paragraphPtypes);
                paragraphs.add(jsonParagraph);
            }
        }

        return paragraphs.toJSONString();
    }

    /**
     * Does nothing while totalSelected is 0; both paths send the same word CSV, sentence CSV,
     * paragraph JSON and dueDate.
     */
    public void onAddQuizSet(View view) {
        if (totalSelected > 0) {
            String wordPractices = getSelectedWordsCsv();
            String sentencePractices = getSelectedSentencesCsv();
            String paragraphPractices = buildParagraphsJson();

            // Without a class the selections go to AssignHomeworkDialog, which also receives the
            // book's parent id.
            if (classId == 0) {
                AssignHomeworkDialog dialog = new AssignHomeworkDialog(this);
                dialog.setupAssignment(book.getId(), wordPractices, sentencePractices, paragraphPractices, book.getParentId());
                dialog.setDueDate(dueDate);
                dialog.show();
            } else {
                // Stores this book's parent id under a key per class before posting.
                Preferences.putInt("last_homework_book_" + classId, book.getParentId());
                // The catalogue id goes into the path; the class id, type lists, paragraph JSON
                // and due date go in as parameters.
                final RequestBuilder request = new RequestBuilder(String.format("words/catalogues/%d/newWordSet", book.getId()))
                        .putParam("classIds", classId);
                request.putParam("practiceTypes", wordPractices);
                request.putParam("sentencePtypes", sentencePractices);
                request.putParam("paragraphPtypes", paragraphPractices);
                request.putParam("dueDate", dueDate);

                request.postWithTimeout(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(RequestBuilder req, ApiException error, final JsonModel result) {
                        // On success a confirmation dialog offers a return to the class screen or
                        // sharing the wordSet model from the response; any error goes to
                        // ErrorHandler.
                        if (error == null) {
                            final Dialog doneDialog = new Dialog(activity, R.style.CustomDialog);
                            View view = getLayoutInflater().inflate(R.layout.dialog_assign_homework_done, null, false);
                            view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    doneDialog.dismiss();
                                    Intent intent = new Intent(AssignCourseActivity2.this, ClassActivity.class);
                                    // Copies this activity's extras, so ClassActivity receives the
                                    // same class_id and class_name.
                                    intent.putExtras(getIntent());
                                    startActivity(intent);
                                }
                            });
                            TextView textView = (TextView) view.findViewById(R.id.class_name);
                            textView.setText(className);
                            view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    doneDialog.dismiss();
                                    Assignment assignment = result.getModel(Assignment.class, "wordSet");
                                    ShareDialog dialog = new ShareDialog(activity);
                                    dialog.setContent(assignment);
                                    dialog.show();
                                }
                            });
                            doneDialog.setContentView(view);
                            doneDialog.show();
                        } else {
                            ErrorHandler.handleApiException(activity, error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Grid adapter over practice-type codes; item ids are positions, which keeps grid positions
     * aligned with the list indexes used by the CSV, time and JSON methods.
     */
    private class PracticeAdapter extends BaseAdapter {
        private List<String> items;

        public PracticeAdapter(List<String> models) {
            items = models;
        }

        public String getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return ListUtils.size(items);
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the given view when there is one; each code is mapped through PracticeManager to
         * the title, icon and skill icon shown in the cell.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.teacher_practice_detail_item, viewGroup, false);
            }
            String practice = getItemAt(position);
            PracticeManager.PracticeType type = PracticeManager.getInstance().getPracticeType(practice);

            TextView title = (TextView) view.findViewById(R.id.practice_name);
            title.setText(type.title);
            ImageView icon = (ImageView) view.findViewById(R.id.practice_icon);
            icon.setImageResource(type.selectedIconRes);

            ImageView category = (ImageView) view.findViewById(R.id.practice_category);
            category.setImageResource(type.skillIconRes);

            return view;
        }
    }
}
