/*
 * Shows a grid of catalogue covers and opens a catalogue on tap. WordCache.fetchAllCatalogues
 * supplies catalogues twice: its return value is loaded at once, and its listener reloads and
 * refreshes the adapter when a result arrives. Only group-1 catalogues fill the grid. A tap opens
 * UnitContentsActivity for a teacher, or UnitDetailActivity for a student, with the catalogue's
 * JSON and the last chosen student id.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.privoza.client.R;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class FirstWordsCataloguesActivity extends BaseActivity {
    private RecyclerView catalogueList;
    private CatalogueAdapter catalogueAdapter;
    private List<Catalogue> mainCatalogues;
    private List<Catalogue> secondaryCatalogues;
    /**
     * Set in onCreate from "choose_role" (0 means teacher, default 1) before any catalogue loads,
     * because loadCatalogues reads it.
     */
    private boolean isTeacher;

    private class CatalogueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView coverView;

        public CatalogueViewHolder(View view) {
            super(view);
            coverView = (ImageView) view.findViewById(R.id.category_cover);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (isTeacher) {
                Intent intent = new Intent(activity, UnitContentsActivity.class);
                // getPosition indexes mainCatalogues, which the adapter binds in the same order.
                intent.putExtra("parentResource", mainCatalogues.get(getPosition()).toJSONString());
                startActivity(intent);
            } else {
                Intent intent = new Intent(activity, UnitDetailActivity.class);
                Catalogue catalogue = mainCatalogues.get(getPosition());
                // Last chosen student id, 0 when none is stored.
                int studentId = Preferences.getInt("last_choosed_child", 0);
                intent.putExtra("catalogue_id", catalogue.getId());
                intent.putExtra("catalogue", catalogue.toJSONString());
                intent.putExtra("book_name", catalogue.getName());
                intent.putExtra("cover_url", catalogue.getCoverUrl());
                intent.putExtra("studentId", studentId);
                startActivity(intent);
            }
        }

        public void bind(Catalogue catalogue) {
            // Placeholder 0 means no fallback drawable.
            ListUtils.displayImage(coverView, catalogue.getString("coverUrl"), 0);
        }
    }

    /**
     * Each root entry is assigned by its "catalogueGroup": 1 replaces mainCatalogues, 2 replaces
     * secondaryCatalogues for teachers only, and other values are skipped. If no group-1 entry
     * appears, mainCatalogues keeps its previous value.
     */
    private void loadCatalogues(JsonModel result) {
        for (JsonModel rootItem : result.getModelList("rootCatalogues")) {
            int catalogueGroup = rootItem.getInt("catalogueGroup");
            if (catalogueGroup == 1) {
                mainCatalogues = rootItem.getList(Catalogue.class, "catalogues");
            } else if (catalogueGroup == 2 && isTeacher) {
                secondaryCatalogues = rootItem.getList(Catalogue.class, "catalogues");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);
        int role = Preferences.getInt("choose_role", 1);
        isTeacher = role == 0;
        if (!isTeacher) {
            findViewById(R.id.toolbar_view).setBackgroundResource(R.drawable.bg_student_bar);
        }
        setTitle("发现");
        WordCache word = WordCache.getInstance();
        // The listener refreshes through catalogueAdapter, which is assigned further down in
        // onCreate.
        loadCatalogues(word.fetchAllCatalogues(new ItemListener<JsonModel>() {
            @Override
            public void onResult(ApiException e, JsonModel res) {
                if (e == null) {
                    loadCatalogues(res);
                    catalogueAdapter.notifyDataSetChanged();
                }
            }
        }));

        catalogueList = (RecyclerView) findViewById(R.id.list);
        // The column count comes from a resource.
        int column = getResources().getInteger(R.integer.discover_grid_column_num);
        GridLayoutManager manager = new GridLayoutManager(activity, column);
        catalogueList.setLayoutManager(manager);
        // 4dp on every side gives 8dp between neighbouring items and 4dp at the edges.
        catalogueList.addItemDecoration(new GridSpacingDecoration(DisplayUtils.dpToPx(activity, 4)));
        catalogueAdapter = new CatalogueAdapter();
        catalogueList.setAdapter(catalogueAdapter);
    }

    /**
     * Adds the same fixed spacing on all four sides of every item.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            outRect.top = spacing;
        }
    }

    private class CatalogueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final LayoutInflater inflater;

        public CatalogueAdapter() {
            inflater = activity.getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            // Counts only mainCatalogues, so the grid stays empty until group-1 catalogues are
            // loaded.
            return ListUtils.sizeOf(mainCatalogues);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Single view type: every cell is a cover.
            View view = inflater.inflate(R.layout.category_item, parent, false);
            CatalogueViewHolder holder = new CatalogueViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CatalogueViewHolder cvh = (CatalogueViewHolder) holder;
            cvh.bind(mainCatalogues.get(position));
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across reloads.
            return position;
        }
    }
}
