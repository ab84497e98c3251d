/*
 * Shows the practices available for one paragraph of a catalogue as a grid of icons, each with
 * zero to three stars, and opens the chosen practice. onCreate reads a student id and the
 * catalogue and paragraph JSON from the launching intent. It asks WordCache for that student's
 * copy of the catalogue, which can come back both at once from the cache and later through a
 * listener, and copies the copy's gradeMap onto the paragraph before the grid reads the
 * paragraph's grade entries. Tapping a cell starts the practice for result with request code 0.
 * onActivityResult then re-reads the cached catalogue and refreshes the adapter, so the catalogue
 * and paragraph fields are shared by onCreate, the listener, the row clicks and that callback.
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

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class PassagePracticesActivity extends BaseActivity {

    /**
     * Null until the end of onCreate; the WordCache listener checks it because the callback may
     * arrive before the grid is built.
     */
    private PracticeAdapter adapter;
    private Paragraph paragraph;
    private PracticeManager practiceRepository;
    private GridView practiceGrid;
    private Catalogue catalogue;
    /**
     * A value of 0 is treated as no student, and onCreate stops early in that case.
     */
    private int studentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent data = getIntent();

        studentId = data.getIntExtra("studentId", 0);
        // Returns without finishing and before any content view is set, so none of the fields
        // below are initialised on this path.
        if (studentId == 0) {
            return;
        }

        String catalogueJson = data.getStringExtra("catalogue");
        if (TextUtils.isEmpty(catalogueJson)) {
            finish();
            return;
        }

        // The catalogue must exist before the WordCache lookup, because its id is part of the
        // cache key.
        catalogue = new Catalogue(JSONObject.parseObject(catalogueJson));

        String paragraphJson = data.getStringExtra("paragraph");
        if (TextUtils.isEmpty(paragraphJson)) {
            finish();
            return;
        }

        paragraph = new Paragraph(JSONObject.parseObject(paragraphJson));

        // A cached catalogue is returned at once and used below; the listener swaps the field
        // later, copies its gradeMap onto the paragraph and refreshes the grid.
        Catalogue filledCatalogue = WordCache.getInstance().fetchWordCatalogue(studentId, catalogue.getId(), new ItemListener<Catalogue>() {
            @Override
            public void onResult(ApiException err, Catalogue data) {
                if (err == null) {
                    catalogue = data;
                    JsonModel fetchedGradeMap = data.getModelValue("gradeMap");
                    if (fetchedGradeMap != null) {
                        paragraph.putModel("gradeMap", fetchedGradeMap);
                        if (adapter != null) {
                            adapter.setItems(paragraph.getGradeEntries());
                        }
                    }
                }
            }
        });

        // A cached student copy replaces the catalogue from the intent, so the gradeMap read next
        // reflects that student's results.
        if (filledCatalogue != null) {
            catalogue = filledCatalogue;
        }

        // The grade map is attached before the adapter reads getGradeEntries, so the first list
        // built carries it.
        JsonModel gradeMap = catalogue.getModelValue("gradeMap");
        if (gradeMap != null) {
            paragraph.putModel("gradeMap", gradeMap);
        }

        setContentView(R.layout.activity_passage_practices);

        practiceRepository = PracticeManager.getInstance();

        setTitle(paragraph.getTitle());

        bindHeader();
        practiceGrid = (GridView) findViewById(R.id.practice_grid);
        adapter = new PracticeAdapter(paragraph.getGradeEntries());
        practiceGrid.setAdapter(adapter);
    }

    /**
     * Fills the header with the cover image, the title and a count of the paragraph body's items;
     * tapping the count opens ParagraphActivity with the paragraph serialised at that moment.
     */
    private void bindHeader() {
        ImageView coverImage = (ImageView) findViewById(R.id.paragraph_cover);
        TextView paragraphTitle = (TextView) findViewById(R.id.paragraph_title);
        TextView wordCount = (TextView) findViewById(R.id.paragraph_words);

        ListUtils.loadImage(coverImage, paragraph.getCoverImageUrl());

        paragraphTitle.setText(paragraph.getTitle());
        wordCount.setText(String.format("单词量: %d", ListUtils.count(paragraph.getBody())));

        wordCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ParagraphActivity.class);
                intent.putExtra("paragraph", paragraph.toJSONString());
                startActivity(intent);
            }
        });

    }

    /**
     * Request code 0 is the one the practice rows use; any result code refreshes. Only the cache
     * is read here, and setJson updates the existing catalogue object in place, so later row
     * clicks serialise the refreshed data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0) {
            Catalogue filledCatalogue = WordCache.getInstance().getCachedWordCatalogue(studentId, catalogue.getId());
            if (filledCatalogue != null) {
                catalogue.setJson(filledCatalogue.getJson());
                JsonModel gradeMap = catalogue.getModelValue("gradeMap");
                if (gradeMap != null) {
                    paragraph.putModel("gradeMap", gradeMap);
                }
                // Runs even when no gradeMap was found, rebuilding the list from whatever the
                // paragraph already holds.
                adapter.setItems(paragraph.getGradeEntries());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps a reference to the entry list rather than a copy; setItems swaps the reference and
     * notifies the grid.
     */
    private class PracticeAdapter extends BaseAdapter {

        private List<GradeEntry> items;

        public PracticeAdapter(List<GradeEntry> items) {
            this.items = items;
        }

        public GradeEntry getItemAt(int position) {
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
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, so ids are not stable across setItems
            // calls.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses the recycled row when the grid supplies one, so every view set below must be
            // assigned on each call.
            final View row = (convertView != null ? convertView : getLayoutInflater().inflate(R.layout.practice_detail_item_2, parent, false));

            final GradeEntry entry = getItemAt(position);

            String label = entry.getLabel();
            // The entry's label picks the practice type, which supplies both the icon and the
            // display title.
            PracticeManager.PracticeType practiceType = PracticeManager.getInstance().getPracticeType(label);
            ImageView practiceIcon = (ImageView) row.findViewById(R.id.practice_icon);
            practiceIcon.setImageResource(practiceType.iconRes);

            int grade = entry.getInt("grade");

            ImageView star1 = (ImageView) row.findViewById(R.id.practice_star_1);
            ImageView star2 = (ImageView) row.findViewById(R.id.practice_star_2);
            ImageView star3 = (ImageView) row.findViewById(R.id.practice_star_3);

            // Star count follows the grade. Grade 0 darkens all three stars; otherwise star n is
            // lit when grade is at least n. For example, grade 2 lights stars 1 and 2 and darkens
            // star 3, and any grade of 3 or more lights all three.
            if (grade == 0) {
                star1.setImageResource(R.drawable.ic_practice_star_dark);
                star2.setImageResource(R.drawable.ic_practice_star_dark);
                star3.setImageResource(R.drawable.ic_practice_star_dark);
            } else {
                if (grade < 3) {
                    star3.setImageResource(R.drawable.ic_practice_star_dark);
                } else {
                    star3.setImageResource(R.drawable.ic_practice_star_light);
                }

                if (grade < 2) {
                    star2.setImageResource(R.drawable.ic_practice_star_dark);
                } else {
                    star2.setImageResource(R.drawable.ic_practice_star_light);
                }

                if (grade < 1) {
                    star1.setImageResource(R.drawable.ic_practice_star_dark);
                } else {
                    star1.setImageResource(R.drawable.ic_practice_star_light);
                }
            }

            TextView practiceName = (TextView) row.findViewById(R.id.practice_name);
            practiceName.setText(practiceType.title);

            // Practice records are cleared before the intent is built. The intent carries a test
            // URL built from the label, catalogue id and paragraph id, together with the current
            // catalogue JSON and the student id.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    practiceRepository.clearRecords();

                    Intent it = practiceRepository.createIntent(PassagePracticesActivity.this, entry.getLabel());

                    int pid = entry.getParagraphId();
                    // The catalogue field is read at click time, so it reflects any swap made by
                    // the listener or onActivityResult.
                    int cid = catalogue.getId();

                    it.putExtra("test_url", practiceRepository.buildTestUrl(entry.getLabel(), cid, pid));
                    it.putExtra("paragraph_id", pid);
                    it.putExtra("catalogue_id", cid);
                    it.putExtra("catalogue", catalogue.toJSONString());
                    it.putExtra("studentId", studentId);

                    // Request code 0 is what onActivityResult checks before refreshing the grades.
                    startActivityForResult(it, 0);
                }
            });

            return row;
        }
    }
}
