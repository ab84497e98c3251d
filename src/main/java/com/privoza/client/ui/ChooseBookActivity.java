/*
 * Lists the catalogues under a parent id and lets the user walk down the tree on one screen.
 * Clicking an entry that is not a unit reloads the list in place with that entry's children and
 * takes its name as the title. Clicking a unit hands over to openUnit, which forwards the incoming
 * extras and finishes this screen. ChooseUnitActivity reuses the list and the walk, overriding
 * only getParentId and openUnit.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.util.List;

/**
 * Chooses a class's textbook unit, or switches book or unit while assigning: lists the catalogues
 * under "parent_id" (0 = the roots), goes down a set or book in place, and opens a unit's content
 * screen in assignment mode with the incoming extras.
 */
public class ChooseBookActivity extends BaseActivity {
    /**
     * Null until the first load fills it; the adapter reads it through ListUtils.size and indexes
     * into it directly.
     */
    private List<Catalogue> catalogues;
    private CatalogueAdapter adapter;

    /**
     * Protected so that a subclass can read its starting parent from another extra.
     */
    protected int getParentId() {
        return getIntent().getIntExtra("parent_id", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui3_activity_choose_book);
        String parentName = getIntent().getStringExtra("parent_name");
        // The "parent_name" extra, when present, names the starting level; otherwise the generic
        // title is used.
        setTitle(parentName != null ? parentName : getString(R.string.ui3_choose_book_title));

        ListView listView = (ListView) findViewById(R.id.ui3_catalogue_list);
        // The empty view appears while the list has no entries, including before the first load.
        listView.setEmptyView(findViewById(R.id.ui3_empty_view));
        adapter = new CatalogueAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Catalogue catalogue = catalogues.get(position);
                // Type 2 marks a unit. Any other type is descended into on this screen, so no new
                // activity is started for each level.
                if (catalogue.getCatalogueType() == 2) {
                    openUnit(catalogue);
                } else {
                    setTitle(catalogue.getName());
                    loadCatalogues(catalogue.getId());
                }
            }
        });
        loadCatalogues(getParentId());
    }

    private void loadCatalogues(int parentId) {
        // Whatever fetchCatalogueList returns right away is shown at once by the notify below. The
        // listener's results replace it later, and on an error the list keeps what was shown.
        catalogues = WordCache.getInstance().fetchCatalogueList(parentId, new ListListener<Catalogue>() {
            @Override
            public void onResults(ApiException error, List<Catalogue> results) {
                if (error == null) {
                    catalogues = results;
                    adapter.notifyDataSetChanged();
                } else {
                    handleError(error);
                }
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the unit as ClassActivity does for a class textbook; the forwarded class carries the
     * chosen unit as its textbook.
     */
    protected void openUnit(Catalogue unit) {
        // Units with viewType 1 open the picture-book set screen, and all others open the unit
        // contents screen.
        Intent intent = new Intent(this, unit.getViewType() == 1 ? PicturebookSetActivity.class : UnitContentsActivity.class);
        // All incoming extras are copied first, so the puts below override any extras of the same
        // name.
        intent.putExtras(getIntent());
        intent.putExtra("parentResource", unit.toJSONString());
        intent.putExtra("assignment", true);
        String classJson = getIntent().getStringExtra("class");
        // Without a "class" extra, only the unit and the assignment flag are forwarded.
        if (classJson != null) {
            Classroom classroom = new Classroom(JSONObject.parseObject(classJson));
            classroom.setCatalogueId(unit.getId());
            intent.putExtra("class", classroom.toJSONString());
            intent.putExtra("catalogueId", unit.getId());
        }
        startActivity(intent);
        // Finishing the chooser means that going back from the unit skips it.
        finish();
    }

    private class CatalogueAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ListUtils.size(catalogues);
        }

        @Override
        public Object getItem(int position) {
            return catalogues.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and only its name text is replaced.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ui3_catalogue_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.ui3_catalogue_name)).setText(catalogues.get(position).getName());
            return convertView;
        }
    }
}
