/*
 * Shows one unit, a catalogue of type 2, with a header of cover, book, grade and unit title, word
 * and sentence practice sections, a passage list and a list of recommended links. The studentId
 * extra picks the mode: zero gives the teacher layout, where words and sentences appear as text
 * that opens UnitSubPracticesActivity and a scenes entry is loaded; any other value gives the
 * student layout, with star-graded practice grids that start practices for a result. Each
 * WordCache fetch returns a value that is drawn at once, and its listener redraws the same section
 * when the request succeeds. In assignment mode a class is parsed from the intent, a unit switch
 * button appears, and onAssign posts a homework request.
 */
package com.privoza.client.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.ContentLink;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Lesson;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Sentence;
import com.privoza.client.model.WordCache;
import com.privoza.client.model.Word;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.ShareDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class UnitContentsActivity extends BaseActivity implements
        HomeworkAssignmentDialog.OnAssignListener{

    /**
     * The unit on screen, parsed from the "parentResource" extra. The student catalogue fetch can
     * replace it with another object, and onActivityResult can overwrite its JSON in place. It is
     * serialized into most intents this activity starts.
     */
    private Catalogue catalogue;

    private ImageView coverView;
    private TextView bookNameView;
    private TextView gradeNameView;
    private TextView unitTitleView;

    private View scenesView;
    private TextView sceneNameView;
    /**
     * Loaded only in teacher mode. It first holds the value returned by the cache and is then
     * replaced by the listener's result.
     */
    private List<Lesson> scenes;

    /**
     * Response of fetchWordCatalogueWords, holding the "words", "sentences" and "paragraphs"
     * lists. It is handed whole to UnitSubPracticesActivity as "practices".
     */
    private JsonModel dataSet;
    private List<Word> words;
    private List<Sentence> sentences;
    private List<Paragraph> paragraphs;

    /**
     * Grade entries read from the catalogue when the word section is drawn. They are used only to
     * decide visibility and to build the student grid.
     */
    private List<GradeEntry> wordPractices;
    private List<GradeEntry> sentencePractices;
    private View passagePracticesView;

    private PassageAdapter passageAdapter;

    private List<ContentLink> recommendLinks;
    private View recommendView;
    private RecommendAdapter recommendAdapter;

    /**
     * Set from the "assignment" extra. When true, classInfo is parsed in onCreate, and
     * openSubPractices serializes it, so it must be non-null by then.
     */
    private boolean isAssignment;
    private HomeworkAssignmentDialog classPicker;
    private Classroom classInfo;
    private String dueDate;
    /**
     * assignHomework reads the label of the first entry to pick which request parameter carries
     * practiceTypes.
     */
    private List<GradeEntry> assignedPractices;
    private String practiceTypes;

    private GridView wordGrid;
    private PracticeGridAdapter wordAdapter;
    private GridView sentenceGrid;
    private PracticeGridAdapter sentenceAdapter;
    /**
     * PracticeManager singleton, set in onCreate. Grid item clicks use it to clear records, build
     * the practice intent and build the test URL.
     */
    private PracticeManager practiceRegistry;

    /**
     * Zero selects the teacher layout and behaviour throughout the class, including the passage
     * title colour and click target; any other value selects the student ones.
     */
    private int studentId;

    /**
     * categoryId is 0 for words, 1 for sentences and 2 for a paragraph in the calls in this class.
     * The second argument is 3 for words and sentences, and the paragraph id for passages. The
     * class is added only in assignment mode.
     */
    private void openSubPractices(int categoryId, int typeOrParagraphId) {
        Intent intent = new Intent(UnitContentsActivity.this, UnitSubPracticesActivity.class);
        intent.putExtra("catalogue", catalogue.toJSONString());
        intent.putExtra("practices", dataSet.toJSONString());
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("typeOrParagraphId", typeOrParagraphId);
        if(isAssignment) {
            intent.putExtra("class", classInfo.toJSONString());
        }
        startActivity(intent);
    }

    /**
     * The cache's return value is assigned and drawn first. The listener later replaces scenes and
     * redraws, so showScenes can run twice, and the second call replaces the click listener set by
     * the first.
     */
    private void loadScenes() {
        scenes = WordCache.getInstance().fetchFindSomethings(catalogue.getId(),
                new ListListener<Lesson>() {
            @Override
            public void onResults(ApiException e, List<Lesson> results) {
                if(e == null) {
                    scenes = results;
                    showScenes();
                }
            }
        });
        showScenes();
    }

    /**
     * Only the first scene's title is shown. A click wraps the whole current list in a JsonModel
     * under "scenes", so the receiving activity gets every scene, not just the one shown.
     */
    private void showScenes() {
        if(ListUtils.size(scenes) == 0) {
            scenesView.setVisibility(View.GONE);
        } else {
            scenesView.setVisibility(View.VISIBLE);
            sceneNameView.setText(scenes.get(0).getTitle());
            sceneNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UnitContentsActivity.this, ScenesActivity.class);
                    JsonModel model = new JsonModel();
                    model.putList("scenes", scenes);
                    intent.putExtra("scenes", model.toJSONString());
                    intent.putExtra("catalogue", catalogue.toJSONString());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Reads the hierarchy unit → level (parent) → book (grandparent). When the parent is not
     * embedded, it looks up the cached root catalogues by parentId, takes their "parentCatalogue"
     * model as the level, and takes that level's parent as the book.
     */
    private void bindHeader() {
        ListUtils.loadImage(coverView, catalogue.getCoverUrl(), R.drawable.ic_default_book);
        unitTitleView.setText(catalogue.getName());
        Catalogue level = catalogue.getParent();
        Catalogue book = catalogue.getGrandparent();
        if (level == null) {
            level = WordCache.getInstance().getCachedRootCatalogues(
                    catalogue.getParentId()).getModel(Catalogue.class, "parentCatalogue");
            if (level != null) {
                book = level.getParent();
            }
        }
        // With a book known, the book name goes in the book slot and the level name in the grade
        // slot. With only a level, the level name goes in the book slot and the grade text is left
        // as the layout set it.
        if (book != null) {
            bookNameView.setText(book.getName());
            gradeNameView.setText(level.getName());
        } else if (level != null) {
            bookNameView.setText(level.getName());
        }
    }

    /**
     * Runs once with cached data in onCreate and again from the words listener, so in student mode
     * the grid adapter is rebuilt each time. An empty or absent grade list hides the whole
     * section.
     */
    private void loadWordPractices() {
        wordPractices = catalogue.getGrades();
        if(ListUtils.size(wordPractices) == 0) {
            findViewById(R.id.word_practices).setVisibility(View.GONE);
        } else {
            if(studentId == 0) {
                showWordList();
            } else {
                showWordGrid();
            }
        }
    }

    /**
     * A new adapter replaces any earlier one. A non-null wordAdapter tells the catalogue listener
     * and onActivityResult that a grid exists to refresh.
     */
    private void showWordGrid() {
        wordGrid = (GridView) findViewById(R.id.word_practice_grid);
        wordAdapter = new PracticeGridAdapter(wordPractices);
        wordGrid.setAdapter(wordAdapter);
    }

    /**
     * Same flow as loadWordPractices, using the catalogue's sentence grades and the sentence
     * views.
     */
    private void loadSentencePractices() {
        sentencePractices = catalogue.getSentenceGrades();
        if(ListUtils.size(sentencePractices) == 0) {
            findViewById(R.id.sentence_practices).setVisibility(View.GONE);
        } else {
            if(studentId == 0) {
                showSentenceText();
            } else {
                showSentenceGrid();
            }
       }
    }

    /**
     * Item views set their own click listener in PracticeGridAdapter.getView, and that listener
     * starts the practice.
     */
    private void showSentenceGrid() {
        sentenceGrid = (GridView) findViewById(R.id.sentence_practice_grid);
        sentenceAdapter = new PracticeGridAdapter(sentencePractices);
        sentenceGrid.setAdapter(sentenceAdapter);
        sentenceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
            }
        });
    }

    /**
     * PassageAdapter reads the paragraphs field directly, so reassigning the field and notifying
     * the adapter is enough to redraw the list.
     */
    private void refreshPassages() {
        if(ListUtils.size(paragraphs) == 0) {
            passagePracticesView.setVisibility(View.GONE);
        } else {
            passagePracticesView.setVisibility(View.VISIBLE);
            passageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Joins each word's "name" with two trailing spaces; for example, names "cat" and "dog" give
     * "cat  dog  ". Tapping the text opens the word sub-practices (category 0).
     */
    private void showWordList() {
        StringBuilder sb = new StringBuilder();
        for(Word word : words) {
            sb.append(word.getString("name")).append("  ");
        }
        ((TextView) findViewById(R.id.unit_words)).setText(sb);
        findViewById(R.id.unit_words).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubPractices(0, 3);
            }
        });
    }

    /**
     * Only the first sentence is shown. The click handler is attached even when there are no
     * sentences.
     */
    private void showSentenceText() {
        if(ListUtils.size(sentences) > 0) {
            ((TextView) findViewById(R.id.unit_sentence)).setText(sentences.get(0).getSentence());
        }
        findViewById(R.id.unit_sentence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSubPractices(1, 3);
            }
        });
    }

    private void updateRecommendVisibility() {
        recommendView.setVisibility(ListUtils.size(recommendLinks) > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Remembers this unit's parent id under a key made from the class id. It then posts to a path
     * built from the catalogue id; for example, id 42 gives "words/catalogues/42/newWordSet".
     */
    private void assignHomework() {
        Preferences.putInt("last_homework_book_" + classInfo.getId(), catalogue.getParentId());
        RequestBuilder request = new RequestBuilder(String.format("words/catalogues/%d/newWordSet",
                catalogue.getId())).putParam("classIds", classInfo.getId());

        // The first assigned practice's label picks the parameter name: "practiceTypes" for a
        // listen type, "sentencePtypes" for a sentence type, "paragraphPtypes" otherwise.
        String practiceType = assignedPractices.get(0).getLabel();
        if(PracticeManager.isListenType(practiceType)) {
            request.putParam("practiceTypes", practiceTypes);
        } else if(PracticeManager.isSentenceType(practiceType)) {
            request.putParam("sentencePtypes", practiceTypes);
        } else {
            request.putParam("paragraphPtypes", practiceTypes);
        }
        request.putParam("dueDate", dueDate);

        // On success, a dialog names the class. Cancel opens ClassActivity for that class, and
        // share reads the "wordSet" model from the response into a ShareDialog. On failure,
        // ErrorHandler reports the ApiException.
        request.postWithTimeout(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException error, final JsonModel json) {
                if(error == null) {
                    final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
                    View view = getLayoutInflater().inflate(R.layout.dialog_assign_homework_done, null, false);
                    view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent intent = new Intent(UnitContentsActivity.this, ClassActivity.class);
                            intent.putExtra("class", classInfo.toJSONString());
                            startActivity(intent);
                        }
                    });
                    ((TextView) view.findViewById(R.id.class_name)).setText(classInfo.getName());
                    view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Assignment assignment = json.getModel(Assignment.class, "wordSet");
                            ShareDialog shareDialog = new ShareDialog(activity);
                            shareDialog.setContent(assignment);
                            shareDialog.show();
                        }
                    });
                    dialog.setContentView(view);
                    dialog.show();
                } else {
                    ErrorHandler.handleApiException(activity, error);
                }
            }
        });
    }

    /**
     * Called back by HomeworkAssignmentDialog. The chosen date replaces the default set in
     * onCreate before the request is built, since assignHomework reads both fields.
     */
    @Override
    public void onAssign(Classroom classroom, String dueDate) {
        classInfo = classroom;
        this.dueDate = dueDate;
        assignHomework();
    }

    /**
     * Request code 0 with RESULT_OK carries the picked class as JSON and forwards it to
     * classPicker. Request code 1 comes from grid practices and is handled whatever the result
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK && requestCode == 0) {
            String classStr = data.getStringExtra("class");
            Classroom classInfo = new Classroom(JSONObject.parseObject(classStr));
            classPicker.onClassSelected(classInfo);
        } else if(requestCode == 1) {
            // The cached student catalogue's JSON is copied into the existing object rather than
            // replacing it, so anything holding this.catalogue sees the new grades. Each grid is
            // then reloaded only if it was built.
            Catalogue catalogue = WordCache.getInstance().getCachedWordCatalogue(studentId, this.catalogue.getId());
            if(catalogue != null) {
                this.catalogue.setJson(catalogue.getJson());
                if (wordAdapter != null)
                    wordAdapter.setPractices(this.catalogue.getGrades());
                if (sentenceAdapter != null)
                    sentenceAdapter.setPractices(this.catalogue.getSentenceGrades());
            }
        }
    }

    /**
     * Finishes at once when "parentResource" is empty or its catalogue type is not 2. The layout
     * must be set before any findViewById. In student mode the cached catalogue may replace the
     * parsed one before the title and header are bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String params = intent.getStringExtra("parentResource");
        if (TextUtils.isEmpty(params)) {
            finish();
            return;
        }

        catalogue = new Catalogue(JSONObject.parseObject(params));
        int type = catalogue.getCatalogueType();
        if (type != 2) {
            finish();
            return;
        }

        studentId = intent.getIntExtra("studentId", 0);
        if (studentId == 0) {
            setContentView(R.layout.activity_unit_contents);
            scenesView = findViewById(R.id.scenes_practices);
            sceneNameView = (TextView) scenesView.findViewById(R.id.unit_scenes);
            loadScenes();
        } else {
            setContentView(R.layout.activity_student_unit_contents);
            // Units opened from a recommendation skip the student catalogue fetch and keep the
            // catalogue passed in the intent.
            if(!intent.getBooleanExtra("recommendation", false)) {
                // The cached catalogue is used immediately if present. The callback swaps the field
                // and redraws the practice grids already built with the fresh grades.
                Catalogue catalogue2  = WordCache.getInstance().fetchWordCatalogue(studentId, catalogue.getId(),
                        new ItemListener<Catalogue>() {
                            @Override
                            public void onResult(ApiException error, Catalogue result) {
                                if(error == null) {
                                    catalogue = result;
                                    // Paragraphs already loaded by the words fetch are copied onto
                                    // the new catalogue object.
                                    if(paragraphs != null) {
                                        catalogue.putList("paragraphs", paragraphs);
                                    }
                                    if (wordAdapter != null)
                                        wordAdapter.setPractices(catalogue.getGrades());
                                    if (sentenceAdapter != null)
                                        sentenceAdapter.setPractices(catalogue.getSentenceGrades());
                                }
                            }
                        });
                if(catalogue2 != null) {
                    catalogue = catalogue2;
                }
            }
        }
        // The title uses whichever catalogue is current at this point, and it is not refreshed by
        // the later catalogue callback.
        setTitle(catalogue.getName());

        coverView = (ImageView) findViewById(R.id.img_textbook);
        bookNameView = (TextView) findViewById(R.id.txt_textbook_name);
        gradeNameView = (TextView) findViewById(R.id.txt_textbook_grade);
        unitTitleView = (TextView) findViewById(R.id.txt_textbook_unit);

        bindHeader();

        // The "class" extra is parsed without a check, so callers that set "assignment" must also
        // supply it.
        isAssignment = intent.getBooleanExtra("assignment", false);
        if(isAssignment) {
            String classStr = intent.getStringExtra("class");
            classInfo = new Classroom(JSONObject.parseObject(classStr));
            View switchView = findViewById(R.id.unit_switch);
            switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UnitContentsActivity.this, ChooseBookActivity.class);
                    // Copies every extra of this activity's intent, then replaces "parentResource"
                    // with the parent catalogue when one is known. It also marks the launch with
                    // "switch_unit".
                    intent.putExtras(getIntent());
                    intent.removeExtra("parentResource");
                    Catalogue parent = catalogue.getParent();
                    if(parent != null) {
                        intent.putExtra("parent_id", parent.getId());
                        intent.putExtra("parent_name", parent.getName());
                        intent.putExtra("parentResource", parent.toJSONString());
                    }
                    intent.putExtra("switch_unit", true);
                    startActivity(intent);
                }
            });
            switchView.setVisibility(View.VISIBLE);
        }

        passagePracticesView = findViewById(R.id.passage_practices);
        RecyclerView passageList = (RecyclerView) passagePracticesView.findViewById(R.id.passage_list);
        passageList.setLayoutManager(new LinearLayoutManager(this));
        // Light grey dashed stroke, 8 on and 8 off with width 1. The same paint is shared by the
        // passage and recommend dividers.
        Paint paint = new Paint();
        paint.setColor(Color.rgb(0xdd, 0xdd, 0xdd));
        paint.setAntiAlias(true);
        paint.setPathEffect(new DashPathEffect(new float[] {8, 8}, 0));
        paint.setStrokeWidth(1);
        RecyclerView.ItemDecoration itemDecoration = new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(this).paint(paint).build();
        passageList.addItemDecoration(itemDecoration);
        passageAdapter = new PassageAdapter();
        passageList.setAdapter(passageAdapter);

        recommendView = findViewById(R.id.unit_recommend);
        RecyclerView recommendList = (RecyclerView) recommendView.findViewById(R.id.recommend_list);
        recommendList.setLayoutManager(new LinearLayoutManager(this));
        recommendList.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration.Builder(this).paint(paint).build());
        recommendAdapter = new RecommendAdapter();
        recommendList.setAdapter(recommendAdapter);

        practiceRegistry = PracticeManager.getInstance();
        // Returned data is drawn right after this call. The listener later replaces words,
        // sentences, paragraphs and dataSet, and redraws all three sections.
        dataSet = WordCache.getInstance().fetchWordCatalogueWords(catalogue.getId(),
                new ItemListener<JsonModel>() {
                    @Override
                    public void onResult(ApiException error, JsonModel result) {
                        if(error == null) {
                            words = result.getList(Word.class, "words");
                            sentences = result.getList(Sentence.class, "sentences");
                            paragraphs = result.getList(Paragraph.class, "paragraphs");
                            dataSet = result;
                            loadWordPractices();
                            loadSentencePractices();
                            refreshPassages();
                        }
                    }
                }
        );
        // dataSet is dereferenced without a null check, so the cache's return value is relied on
        // here.
        words = dataSet.getList(Word.class, "words");
        sentences = dataSet.getList(Sentence.class, "sentences");
        paragraphs = dataSet.getList(Paragraph.class, "paragraphs");
        loadWordPractices();
        loadSentencePractices();
        refreshPassages();

        // Default due date is today in the device's time zone, formatted year-month-day. onAssign
        // overwrites it with the date chosen in the dialog.
        dueDate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

        // The cached "links" list is drawn now. The listener replaces it and redraws, and
        // visibility is updated before notifying the adapter.
        recommendLinks = WordCache.getInstance().fetchLinks(catalogue.getId(), new ItemListener<JsonModel>() {
            @Override
            public void onResult(ApiException error, JsonModel result) {
                if (error == null) {
                    recommendLinks = result.getList(ContentLink.class, "links");
                    updateRecommendVisibility();
                    recommendAdapter.notifyDataSetChanged();
                }
            }
        }).getList(ContentLink.class, "links");
        updateRecommendVisibility();
    }

    /**
     * Grid adapter over grade entries. setPractices swaps the list and notifies the grid, which is
     * how refreshed grades reach the stars.
     */
    private class PracticeGridAdapter extends BaseAdapter {
        private List<GradeEntry> practices;

        public PracticeGridAdapter(List<GradeEntry> practices) {
            this.practices = practices;
        }

        public GradeEntry getPractice(int position) {
            return practices.get(position);
        }

        public void setPractices(List<GradeEntry> practices) {
            this.practices = practices;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return ListUtils.size(practices);
        }

        @Override
        public Object getItem(int i) {
            return getPractice(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycles convertView. The icon and title come from the PracticeType for the entry's
         * label. The "grade" value lights stars in order: 0 leaves all three dark; 2 lights star1
         * and star2 and darkens star3; 3 or more lights all three.
         */
        @Override
        public View getView(int pos, View convertView, ViewGroup root) {
            View view = convertView;
            if(view == null) {
                view = getLayoutInflater().inflate(R.layout.practice_detail_item_2, root, false);
            }
            final GradeEntry entry = getPractice(pos);
            String type = entry.getLabel();
            PracticeManager.PracticeType practiceType = PracticeManager.getInstance().getPracticeType(type);
            ((ImageView) view.findViewById(R.id.practice_icon)).setImageResource(practiceType.iconRes);
            int grade = entry.getInt("grade");
            ImageView star1 = (ImageView) view.findViewById(R.id.practice_star_1);
            ImageView star2 = (ImageView) view.findViewById(R.id.practice_star_2);
            ImageView star3 = (ImageView) view.findViewById(R.id.practice_star_3);
            if(grade == 0) {
                star1.setImageResource(R.drawable.ic_practice_star_dark);
                star2.setImageResource(R.drawable.ic_practice_star_dark);
                star3.setImageResource(R.drawable.ic_practice_star_dark);
            } else {
               if(grade < 3) {
                   star3.setImageResource(R.drawable.ic_practice_star_dark);
               } else {
                   star3.setImageResource(R.drawable.ic_practice_star_light);
               }
                if(grade < 2) {
                    star2.setImageResource(R.drawable.ic_practice_star_dark);
                } else {
                    star2.setImageResource(R.drawable.ic_practice_star_light);
                }
                if(grade < 1) {
                    star1.setImageResource(R.drawable.ic_practice_star_dark);
                } else {
                    star1.setImageResource(R.drawable.ic_practice_star_light);
                }
            }
            ((TextView) view.findViewById(R.id.practice_name)).setText(practiceType.title);
            // Clears the registry's records before building the intent. Starts with request code
            // 1, so onActivityResult reloads grades from the cache when the practice returns.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    practiceRegistry.clearRecords();
                    Intent intent = practiceRegistry.createIntent(UnitContentsActivity.this,
                            entry.getLabel());
                    int pid = entry.getParagraphId();
                    int cid = catalogue.getId();
                    String url = practiceRegistry.buildTestUrl(entry.getLabel(), cid, pid);
                    intent.putExtra("test_url", url);
                    intent.putExtra("paragraph_id", pid);
                    intent.putExtra("catalogue_id", cid);
                    intent.putExtra("catalogue", catalogue.toJSONString());
                    intent.putExtra("studentId", studentId);
                    startActivityForResult(intent, 1);
                }
            });
            return view;
        }
    }

    /**
     * Holds the cover, unit and book views of one recommendation row, plus its own reference to
     * the row view for the click listener.
     */
    private class RecommendViewHolder extends RecyclerView.ViewHolder {
        public RecommendViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.img_textbook);
            unitText = (TextView) itemView.findViewById(R.id.txt_textbook_unit);
            bookText = (TextView) itemView.findViewById(R.id.txt_textbook_name);
            this.itemView = itemView;
        }

        private ImageView coverView;
        private TextView bookText;
        private TextView unitText;
        private View itemView;

        /**
         * Kind 0 links to another unit and kind 1 links to a paragraph. The bound position indexes
         * recommendLinks directly, so it must match the current list.
         */
        public void bindRecommend(final int pos) {
            final ContentLink link = recommendLinks.get(pos);
            int kind = link.getKind();
            if(kind == 0) {
                final Catalogue catalogue = link.getCatalogueItem();
                ListUtils.loadImage(coverView, catalogue.getCoverUrl(),
                        R.drawable.ic_default_book);
                unitText.setText(catalogue.getName());
                Catalogue p = catalogue.getParent();
                if(p != null) {
                    bookText.setText(p.getName());
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reopens this activity for the linked unit with the same extras, and sets
                        // "recommendation" so the student catalogue fetch is skipped there.
                        Intent intent = new Intent(UnitContentsActivity.this, UnitContentsActivity.class);
                        intent.putExtras(getIntent());
                        intent.putExtra("parentResource", catalogue.toJSONString());
                        intent.putExtra("recommendation", true);
                        startActivity(intent);
                    }
                });
            } else if(kind == 1) {
                final Paragraph paragraph = link.getParagraph();
                ListUtils.loadImage(coverView, paragraph.getCoverImageUrl());
                unitText.setText(paragraph.getTitle());
                String description = link.getDescription();
                if(description != null) {
                    bookText.setText(description);
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Interactive paragraphs open PicturebookPracticesActivity. The others go
                        // through openSubPractices as a paragraph (category 2).
                        if(paragraph.isInteractive()) {
                            Intent intent = new Intent(UnitContentsActivity.this, PicturebookPracticesActivity.class);
                            intent.putExtra("paragraphId", paragraph.getId());
                            intent.putExtra("paragraph", paragraph.toJSONString());
                            // Here catalogue is the activity's current unit, not a linked one,
                            // because the local in the kind 0 branch is out of scope.
                            intent.putExtra("catalogueId", catalogue.getId());
                            intent.putExtra("parentId", catalogue.getParentId());
                            intent.putExtra("studentId", studentId);
                            startActivity(intent);
                        } else {
                            openSubPractices(2, paragraph.getId());
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads recommendLinks directly, so a null list gives a count of zero through ListUtils.size.
     */
    private class RecommendAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return ListUtils.size(recommendLinks);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.unit_recommend_item, parent, false);
            return new RecommendViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((RecommendViewHolder) holder).bindRecommend(position);
        }
    }

    /**
     * In student mode the title takes the primary colour, matching its role as a link to
     * PassagePracticesActivity.
     */
    private class PassageViewHolder extends RecyclerView.ViewHolder {
        public PassageViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.passage_title);
            if(studentId != 0) {
                titleView.setTextColor(getResources().getColor(R.color.primary_color));
            }
        }

        private TextView titleView;

        /**
         * A teacher click opens the paragraph's sub-practices. A student click opens
         * PassagePracticesActivity with the student id, catalogue and paragraph as JSON.
         */
        public void bindPassage(int position) {
            final Paragraph paragraph = paragraphs.get(position);
            titleView.setText(paragraph.getTitle());
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(studentId == 0) {
                        openSubPractices(2, paragraph.getId());
                    } else {
                        Intent intent = new Intent(UnitContentsActivity.this, PassagePracticesActivity.class);
                        intent.putExtra("studentId", studentId);
                        intent.putExtra("catalogue", catalogue.toJSONString());
                        intent.putExtra("paragraph", paragraph.toJSONString());
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Counts and binds straight from the paragraphs field, which refreshPassages relies on after
     * that field is reassigned.
     */
    private class PassageAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return ListUtils.size(paragraphs);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.unit_passage_item, parent, false);
            return new PassageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((PassageViewHolder) holder).bindPassage(position);
        }
    }
}
