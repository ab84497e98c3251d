/*
 * Shows one unit catalogue, passed as JSON in the "parentResource" extra, and offers buttons that
 * open word practice or sentence practice for it. onCreate parses the extra and closes the screen
 * when the extra is empty or the catalogue is not of type 2. It hides each button whose type list
 * is empty, and registers the activity as the click listener for both buttons. onClick then sends
 * the same catalogue, serialized again, to the chosen practice screen under the same extra key.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Catalogue;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class UnitCoursesActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate before any listener is attached, so onClick can always read it.
     */
    private Catalogue catalogue;

    private View wordPracticeButton, sentencePracticeButton;

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.word_practice:
                intent = new Intent(this, WordsPracticeActivity.class);
                // Serializes the catalogue again so the practice screen reads it under the same
                // "parentResource" key this screen expects.
                intent.putExtra("parentResource", catalogue.toJSONString());
                startActivity(intent);
                break;
            case R.id.sentence_practice:
                intent = new Intent(this, SentencePracticeActivity.class);
                intent.putExtra("parentResource", catalogue.toJSONString());
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_courses);
        String parentResourceData = getIntent().getStringExtra("parentResource");
        // An empty or absent extra ends the activity before any parsing is tried.
        if (TextUtils.isEmpty(parentResourceData)) {
            finish();
            return;
        }
        catalogue = new Catalogue(JSONObject.parseObject(parentResourceData));
        // only unit catalogues (type 2) are shown here
        if (catalogue.getCatalogueType() != 2) {
            finish();
            return;
        }
        setTitle(catalogue.getName());
        List<String> practiceTypes = catalogue.getPracticeTypes();
        List<String> sentenceTypes = catalogue.getSentenceTypes();
        wordPracticeButton = findViewById(R.id.word_practice);
        sentencePracticeButton = findViewById(R.id.sentence_practice);
        // A word button with no practice types is removed, and GONE also frees its space in the
        // layout.
        if (ListUtils.isEmpty(practiceTypes)) {
            wordPracticeButton.setVisibility(View.GONE);
        }

        if (ListUtils.isEmpty(sentenceTypes)) {
            sentencePracticeButton.setVisibility(View.GONE);
        }

        // Hidden buttons still get the listener, but a GONE view cannot be tapped, so onClick only
        // sees the visible ones.
        wordPracticeButton.setOnClickListener(this);
        sentencePracticeButton.setOnClickListener(this);
    }
}
