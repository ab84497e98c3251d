package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;

import com.privoza.client.R;
import com.privoza.client.model.Catalogue;

/**
 * Switches the unit of the unit overview: lists the catalogues under "parentId" and opens the
 * chosen unit in UnitPracticesActivity2 with the incoming extras.
 */
public class ChooseUnitActivity extends ChooseBookActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.ui3_choose_unit_title));
    }

    @Override
    protected int getParentId() {
        // This key differs from the "parent_id" key used by ChooseBookActivity.
        return getIntent().getIntExtra("parentId", 0);
    }

    @Override
    protected void openUnit(Catalogue unit) {
        Intent intent = new Intent(this, UnitPracticesActivity2.class);
        intent.putExtras(getIntent());
        // Unlike ChooseBookActivity, this sets no assignment flag and does not rewrite the class.
        intent.putExtra("parentResource", unit.toJSONString());
        startActivity(intent);
        finish();
    }
}
