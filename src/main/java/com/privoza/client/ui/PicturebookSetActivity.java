/*
 * Shows the picture books of one catalogue as a grid of covers and opens the practice screen for
 * the tapped book. The catalogue comes as JSON in the parentResource extra, and the activity
 * finishes without it. The book list comes from a WordCache fetch: loadParagraphs runs once on the
 * value the fetch returns and again from its callback, each time re-reading paragraphs from
 * picturebookData and creating the adapter on the first pass only.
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

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class PicturebookSetActivity extends BaseActivity {

    private GridView gridView;
    private Catalogue catalogue;

    private List<Paragraph> paragraphs;
    private JsonModel picturebookData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picturebook_set);

        gridView = (GridView)findViewById(R.id.picturebook_grid);

        Intent intent = getIntent();
        String unitString = intent.getStringExtra("parentResource");
        if (TextUtils.isEmpty(unitString)) {
            finish();
        } else {
            // The student id only changes the toolbar background here and is passed on when a book
            // is tapped.
            int studentId = intent.getIntExtra("studentId", 0);
            if (studentId != 0) {
                findViewById(R.id.toolbar_view).setBackgroundResource(R.drawable.bg_student_bar);
            }

            catalogue = new Catalogue(JSONObject.parseObject(unitString));
            setTitle(catalogue.getName());

            // When opened for an assignment, a switch button opens the book chooser with all
            // current extras, the parent catalogue in place of this one and switch_unit set.
            if (intent.getBooleanExtra("assignment", false)) {

                View btnSwitch = findViewById(R.id.unit_switch);
                btnSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent finishIntent = new Intent(PicturebookSetActivity.this, ChooseBookActivity.class);
                        finishIntent.putExtras(getIntent());
                        // Removed first so that, when there is no parent, no parentResource
                        // reaches the chooser at all.
                        finishIntent.removeExtra("parentResource");

                        Catalogue parentCatalogue = catalogue.getParent();
                        if (parentCatalogue != null) {
                            finishIntent.putExtra("parent_id", parentCatalogue.getId());
                            finishIntent.putExtra("parent_name", parentCatalogue.getName());
                            finishIntent.putExtra("parentResource", parentCatalogue.toJSONString());
                        }
                        finishIntent.putExtra("switch_unit", true);
                        startActivity(finishIntent);
                    }
                });
                btnSwitch.setVisibility(View.VISIBLE);
            }

            picturebookData = WordCache.getInstance().fetchWordCatalogueWords(catalogue.getId(), new ItemListener<JsonModel>() {
                @Override
                public void onResult(ApiException error, JsonModel item) {
                    if (error == null) {
                        picturebookData = item;

                        loadParagraphs();
                    }
                }
            });

            // Fills the grid from cached data (an empty model when nothing was cached).
            loadParagraphs();
        }
    }

    /**
     * picturebookData must be set before the first call; it is the value the fetch returns in
     * onCreate. The adapter reads the paragraphs field directly, so replacing it and notifying is
     * enough to redraw.
     */
    private void loadParagraphs() {

        paragraphs = picturebookData.getList(Paragraph.class, "paragraphs");
        if (adapter == null) {
            adapter = new ParagraphAdapter();
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private ParagraphAdapter adapter;

    private class ParagraphAdapter extends BaseAdapter {

        public  Paragraph getParagraph(int position) { return paragraphs.get(position); }

        @Override
        public int getCount() {
            return ListUtils.size(paragraphs);
        }

        @Override
        public Object getItem(int position) {
            return getParagraph(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.picturebook_item, parent, false);
            }

            final Paragraph paragraph = getParagraph(position);

            ImageView cover = (ImageView)convertView.findViewById(R.id.picturebook_cover);

            ListUtils.displayImage(cover, paragraph.getCoverImageUrl());

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Passes the whole catalogue plus the book id; the practice screen fetches the
                    // catalogue's words itself and picks the book by this id. The student id is
                    // forwarded, 0 when absent.
                    Intent intent = new Intent(PicturebookSetActivity.this, PicturebookPracticesActivity.class);
                    intent.putExtra("parentResource", catalogue.toJSONString());
                    intent.putExtra("paragraphId", paragraph.getId());
                    intent.putExtra("studentId", getIntent().getIntExtra("studentId", 0));
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }
}
