/*
 * Shows the practice types for one picture book as a grid and launches the practice a cell names.
 * onCreate works out where the book comes from and finishes if none is usable: an assignment
 * passed as JSON (read only when a student id is set), a single paragraph passed directly, or a
 * catalogue passed as parentResource. Paragraphs then come from WordCache. Each fetch callback
 * replaces the paragraphs list, copies the catalogue's gradeMap onto every paragraph and calls
 * refreshGrid, which builds the adapter once a paragraph is known and afterwards only notifies it.
 * A nonzero student id selects graded cells started for a result; zero shows the recommend button
 * instead.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.WordCache;
import com.privoza.client.model.ItemListener;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields here are shared between onCreate, the fetch callbacks, the click listeners and the
 * adapter, so any of them may run after a later callback has replaced paragraph or catalogue.
 */
public class PicturebookPracticesActivity extends BaseActivity {

    private TextView titleView;
    private ImageView coverView;

    private JsonModel picturebookData;

    private List<Paragraph> paragraphs;
    private Paragraph paragraph;

    private Assignment quizSet;
    private Catalogue catalogue;

    /**
     * In the catalogue path this id selects which fetched paragraph becomes the displayed book.
     */
    private int paragraphId;
    private int parentId;
    private int catalogueId;
    private int studentId;

    private PracticeManager practiceHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Zero selects the mode without a student: the recommend button is shown, cells use the
        // overview layout and practices start without asking for a result.
        studentId = intent.getIntExtra("studentId", 0);
        if (studentId != 0) {

            String quizSetString = intent.getStringExtra("quiz_set");
            if (quizSetString != null) {
                quizSet = new Assignment(JSONObject.parseObject(quizSetString));
                catalogue = quizSet.getCatalogue();
                catalogueId = catalogue.getId();
            }
        }
        paragraphId = intent.getIntExtra("paragraphId", 0);

        // A paragraph passed directly skips the catalogue lookup below; a quiz set read above
        // still drives the fetch further down.
        if (paragraphId != 0) {
            String paragraphString = intent.getStringExtra("paragraph");
            if (paragraphString != null) {
                paragraph = new Paragraph(JSONObject.parseObject(paragraphString));
                paragraphs = new ArrayList<Paragraph>();
                paragraphs.add(paragraph);

                // These extras replace any catalogue id taken from the quiz set.
                catalogueId = intent.getIntExtra("catalogueId", 0);
                parentId = intent.getIntExtra("parentId", 0);
            }
        }
        // With no paragraph, a catalogue is needed, from the quiz set if one was read, otherwise
        // from parentResource. The early returns stop before setContentView, so no view is touched
        // on a finishing activity.
        if (paragraph == null) {

            if (catalogue == null) {

                String catalogueString = intent.getStringExtra("parentResource");
                if (TextUtils.isEmpty(catalogueString)) {
                    finish();
                    return;
                }
                catalogue = new Catalogue(JSONObject.parseObject(catalogueString));
            }
            // only picture book leaf catalogues are shown here
            if (catalogue.getCatalogueType() != 2 || catalogue.getViewType() != 1) {
                finish();
                return;
            }
            catalogueId = catalogue.getId();
            parentId = catalogue.getParentId();
        }

        setContentView(R.layout.activity_picturebook_practices);
        setTitle("");

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView = (TextView)findViewById(R.id.picturebook_title);
        coverView = (ImageView)findViewById(R.id.img_picturebook_cover);

        // Kept for building test URLs and clearing records when a student taps a cell.
        practiceHelper = PracticeManager.getInstance();

        if (quizSet != null) {
            // Assignment path: the set is fetched by its share code and its first paragraph
            // becomes the displayed book.
            picturebookData = WordCache.getInstance().fetchWordSetWords(quizSet.getShareCode(), new ItemListener<JsonModel>() {
                @Override
                public void onResult(ApiException error, JsonModel item) {

                    if (error == null) {
                        paragraphs = item.getList(Paragraph.class, "paragraphs");
                        picturebookData = item;
                        // Runs before the grid is refreshed so each paragraph already carries the
                        // catalogue's grade map when cells read their entries.
                        applyGradeMap();;

                        paragraph = paragraphs.get(0);
                        titleView.setText(paragraph.getTitle());
                        ListUtils.displayImage(coverView, paragraph.getCoverImageUrl());
                        refreshGrid();
                    }
                }
            });

            // The fetch hands back cached data at once (an empty model when nothing was cached)
            // and calls the listener again when the server answers, so this line reads whatever
            // was cached.
            paragraphs = picturebookData.getList(Paragraph.class, "paragraphs");

        } else if (paragraph != null) {

            // A passed paragraph is shown at once with no fetch; paragraphs holds only that one
            // item.
            titleView.setText(paragraph.getTitle());
            ListUtils.displayImage(coverView, paragraph.getCoverImageUrl());
            refreshGrid();

        } else {
            // Catalogue path: every paragraph of the catalogue is fetched and the one whose id
            // equals paragraphId is shown. If none matches, paragraph keeps its old value and
            // refreshGrid builds no adapter when it is still null.
            picturebookData = WordCache.getInstance().fetchWordCatalogueWords(catalogueId, new ItemListener<JsonModel>() {
                @Override
                public void onResult(ApiException error, JsonModel item) {

                    if (error == null) {
                        paragraphs = item.getList(Paragraph.class, "paragraphs");
                        picturebookData = item;
                        applyGradeMap();;

                        for (Paragraph para : paragraphs) {
                            if (para.getId() == paragraphId) {
                                paragraph = para;

                                titleView.setText(paragraph.getTitle());
                                ListUtils.displayImage(coverView, paragraph.getCoverImageUrl());
                                break;
                            }
                        }
                        refreshGrid();
                    }
                }
            });

            paragraphs = picturebookData.getList(Paragraph.class, "paragraphs");
        }

        // For a student, the catalogue is reloaded per student so its gradeMap can be copied onto
        // the paragraphs, and the grid is refreshed with those grades.
        if (studentId != 0) {
            findViewById(R.id.btn_recommend).setVisibility(View.GONE);

            WordCache.getInstance().fetchWordCatalogue(studentId, catalogueId, new ItemListener<Catalogue>() {
                @Override
                public void onResult(ApiException error, Catalogue item) {
                    if (error == null) {
                        catalogue = item;
                        applyGradeMap();
                        refreshGrid();
                    }
                }
            });

        } else {

            findViewById(R.id.btn_recommend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the dialog payload; for paragraphId 12 with entries labelled A and B
                    // it is a one-element array holding an object whose paragraphs key is [12] and
                    // whose pTypes key is [A, B], one label per grade entry in order.
                    JSONArray paragraphArr = new JSONArray();

                    JSONObject paragraph1 = new JSONObject();
                    JSONArray paragraphIds = new JSONArray();
                    paragraphIds.add(paragraphId);
                    paragraph1.put("paragraphs", paragraphIds);

                    JSONArray practices = new JSONArray();
                    // paragraph is null until a fetch finds it, so pressing this early does nothing.
                    if (paragraph == null) {
                        return;
                    }
                    List<GradeEntry> grades = paragraph.getGradeEntries();
                    for (GradeEntry grade: grades) {
                        practices.add(grade.getLabel());
                    }
                    paragraph1.put("pTypes", practices);
                    paragraphArr.add(paragraph1);

                    AssignHomeworkDialog dialog = new AssignHomeworkDialog(PicturebookPracticesActivity.this);
                    // The payload is passed as a JSON string together with the catalogue and
                    // parent ids worked out in onCreate.
                    dialog.setupAssignment(catalogueId, "", "", paragraphArr.toJSONString(), parentId);
                    dialog.show();
                }
            });
        }
        // Covers paragraphs read from the cache just above, which may already give a paragraph to
        // show.
        refreshGrid();
    }

    /**
     * Used without a student: clears recorded answers, builds the test URL with catalogue id 0,
     * and passes a script whose practice_types list holds one entry with this practice name and
     * grade 0. The activity is started without a result, so onActivityResult does not run
     * afterwards.
     */
    private void startPractice(String practiceName, int paragraphId) {

        PracticeManager.getInstance().clearRecords();

        Intent intent = createPracticeIntent(practiceName);

        String url = practiceHelper.buildTestUrl(practiceName, 0, paragraphId);
        intent.putExtra("test_url", url);

        List<JsonModel> phases = new ArrayList<>();
        JsonModel resultItem = new JsonModel();
        resultItem.putString("name", practiceName);
        resultItem.putInt("grade", 0);
        phases.add(resultItem);
        JsonModel resultSpec = new JsonModel();
        resultSpec.putList("practice_types", phases);
        intent.putExtra("test_script", resultSpec.toJSONString());

        intent.putExtra("paragraph_id", paragraphId);
        intent.putExtra("studentId", 0);
        startActivity(intent);
    }

    /**
     * pp_imitate opens the picture book imitation screen; any other name gets its screen from
     * PracticeManager. The quiz set and catalogue are attached as JSON only when present, so the
     * started screen sees whichever of them this one holds.
     */
    private Intent createPracticeIntent(String practiceName) {

        Intent intent;
        if ("pp_imitate".equals(practiceName)) {
            intent = new Intent(PicturebookPracticesActivity.this, PicturebookImitateActivity.class);
        } else {
            intent = PracticeManager.createIntent(this, practiceName);
        }

        if (quizSet != null) {
            intent.putExtra("quiz_set_id", quizSet.getId());
            intent.putExtra("quiz_set", quizSet.toJSONString());
        }
        if (catalogue != null) {
            intent.putExtra("catalogue_id", catalogue.getId());
            intent.putExtra("catalogue", catalogue.toJSONString());
        }
        return intent;
    }

    /**
     * Puts the same gradeMap model onto every paragraph in the list. It does nothing without a
     * catalogue or without a gradeMap in it; otherwise paragraphs must not be null.
     */
    private void applyGradeMap() {

        if (catalogue != null) {
            JsonModel gradeMap = catalogue.getModelValue("gradeMap");
            if (gradeMap != null) {
                for (Paragraph item: paragraphs) {
                    item.putModel("gradeMap", gradeMap);
                }
            }
        }
    }

    /**
     * Does nothing while the list is empty. The first call that finds a paragraph creates and
     * attaches the adapter; later calls only ask it to redraw, since the adapter reads the current
     * paragraph itself.
     */
    private void refreshGrid() {
        if (ListUtils.size(paragraphs) != 0) {
            if (practiceAdapter == null) {
                // Without a paragraph no adapter is created yet, so a later call from a fetch
                // callback tries again.
                if (paragraph != null) {
                    GridView paragraphList = (GridView)findViewById(R.id.picturebook_practice_grid);
                    List<GradeEntry> entries = paragraph.getGradeEntries();
                    practiceAdapter = new PracticeAdapter(entries);
                    paragraphList.setAdapter(practiceAdapter);
                }
            } else {
                practiceAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 0 comes only from a student tapping a cell. The cached catalogue JSON is
        // copied into the existing catalogue object, the current paragraphs are put back under its
        // paragraphs key, and the grid redraws to show new grades.
        if (requestCode == 0) {
            Catalogue item = WordCache.getInstance().getCachedWordCatalogue(studentId, catalogue.getId());
            if (item != null) {
                catalogue.setJson(item.getJson());

                if (paragraphs != null) {
                    catalogue.putList("paragraphs", paragraphs);
                }

                if (practiceAdapter != null) {
                    practiceAdapter.notifyDataSetChanged();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Null until refreshGrid first finds a paragraph to show.
     */
    private PracticeAdapter practiceAdapter;

    /**
     * Lists the grade entries of the activity's current paragraph, one cell per practice type.
     */
    private class PracticeAdapter extends BaseAdapter {

        private List<GradeEntry> items;

        public PracticeAdapter(List<GradeEntry> paras) {
            items = paras;
        }

        /**
         * Reads the entries from the current paragraph on every call rather than using the list
         * given to the constructor, so a paragraph replaced by a fetch shows up on the next
         * redraw.
         */
        public GradeEntry getPractice(int position) {
            items = paragraph.getGradeEntries();
            return items.get(position);
        }

        @Override
        public int getCount() {
            items = paragraph.getGradeEntries();
            return ListUtils.size(items);
        }

        @Override
        public Object getItem(int position) {
            return getPractice(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // The layout depends on the mode; recycled views come from this same adapter, so
                // they always carry the ids the branch below looks up.
                convertView = getLayoutInflater().inflate(studentId != 0 ? R.layout.practice_detail_item: R.layout.course_overview_item,
                        parent, false);
            }
            final GradeEntry entry = getPractice(position);
            PracticeManager.PracticeType type = PracticeManager.getInstance().getPracticeType(entry.getLabel());

            if (studentId != 0) {

                ((ImageView)convertView.findViewById(R.id.practice_name)).setImageResource(type.labelTextRes);
                ((ImageView)convertView.findViewById(R.id.practice_icon)).setImageResource(type.iconRes);

                // Fills stars from the grade, for example 2 gives stars one and two full and star
                // three empty; 3 or more fills all three, and 0 hides the star row.
                int grade = entry.getGrade();
                ImageView star1 = (ImageView)convertView.findViewById(R.id.practice_star_1);
                ImageView star2 = (ImageView)convertView.findViewById(R.id.practice_star_2);
                ImageView star3 = (ImageView)convertView.findViewById(R.id.practice_star_3);
                View star = convertView.findViewById(R.id.star_view);

                if (grade == 0) {
                    star.setVisibility(View.INVISIBLE);
                } else {
                    star.setVisibility(View.VISIBLE);

                    if (grade < 3) {
                        star3.setImageResource(R.drawable.ic_star_big_empty);
                    } else {
                        star3.setImageResource(R.drawable.ic_star_big);
                    }
                    if (grade < 2) {
                        star2.setImageResource(R.drawable.ic_star_big_empty);
                    } else {
                        star2.setImageResource(R.drawable.ic_star_big);
                    }
                    if (grade < 1) {
                        star1.setImageResource(R.drawable.ic_star_big_empty);
                    } else {
                        star1.setImageResource(R.drawable.ic_star_big);
                    }
                }

            } else {

                ((TextView)convertView.findViewById(R.id.practice_name)).setText(type.title);

                ((ImageView)convertView.findViewById(R.id.practice_icon)).setImageResource(type.selectedIconRes);
                ((ImageView)convertView.findViewById(R.id.practice_category)).setImageResource(type.skillIconRes);
            }
            // A new listener is set on every bind so a recycled view starts the entry it now
            // shows, not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (studentId != 0) {
                        if (catalogue == null) {
                            return;
                        }

                        // The student path needs the catalogue for the URL and extras, and starts
                        // with request code 0 so the grades are reloaded on return.
                        practiceHelper.clearRecords();

                        Intent intent = createPracticeIntent(entry.getLabel());
                        int paragraphId = entry.getParagraphId();
                        String url = practiceHelper.buildTestUrl(entry.getLabel(), catalogue.getId(), paragraphId);
                        intent.putExtra("test_url", url);
                        intent.putExtra("paragraph_id", paragraphId);
                        intent.putExtra("catalogue_id", catalogue.getId());
                        intent.putExtra("catalogue", catalogue.toJSONString());
                        intent.putExtra("studentId", studentId);
                        startActivityForResult(intent, 0);

                    } else {
                        startPractice(entry.getLabel(), entry.getParagraphId());
                    }
                }
            });
            return convertView;
        }
    }
}
