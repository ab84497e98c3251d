/*
 * Score screen shown after a practice within a catalogue, built on TestScoreActivity. The
 * catalogue is parsed from the intent, and the next test is found in one ordered list made of the
 * catalogue's own practice grades followed by each paragraph's grade entries in turn. The next
 * test's intent carries the catalogue id read in onCreate. A grade is recorded under the
 * catalogue's parent id and this catalogue id whenever the student id is non-zero.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.PracticeManager;

import java.util.ArrayList;
import java.util.List;

public class CatalogueTestScoreActivity extends TestScoreActivity {
    private Catalogue catalogue;
    private int catalogueId;

    @Override
    protected void initData() {
        String catalogueStr = getIntent().getStringExtra("catalogue");
        // Only a present extra is parsed into a catalogue.
        if (catalogueStr != null) {
            JSONObject json = JSONObject.parseObject(catalogueStr);
            catalogue = new Catalogue(json);
        }
    }

    @Override
    protected GradeEntry loadNextTest() {
        List<GradeEntry> gradeEntries = new ArrayList<GradeEntry>();

        //for test catalogue, we have both practices and paragraph practices
        gradeEntries.addAll(catalogue.getPracticeGrades());

        List<Paragraph> paragraphs = catalogue.getList(Paragraph.class, "paragraphs");
        for (Paragraph paragraph:paragraphs) {
            gradeEntries.addAll(paragraph.getGradeEntries());
        }

        // A large starting index means that when no label matches, index + 1 is not below the size
        // of any list under 100001 entries, so no next test is returned.
        int currentIndex = 100000;
        for (GradeEntry entry:gradeEntries) {
            if (currentType.endsWith(entry.getLabel())) {
                currentIndex = gradeEntries.indexOf(entry);
                break;
            }
        }

        GradeEntry nextEntry = null;
        if (currentIndex + 1 < gradeEntries.size()) {
            nextEntry = gradeEntries.get(currentIndex + 1);
        }
        return nextEntry;
    }

    @Override
    protected Intent createNextIntent() {
        Intent intent;
        // Only a catalogue with view type 1 sends the imitate practice to the picture-book imitate
        // screen; every other case gets its intent from the practice manager.
        if (catalogue.getViewType() == 1 && "pp_imitate".equals(nextTest.getLabel())) {
            intent = new Intent(this, PicturebookImitateActivity.class);
        } else {
            intent = PracticeManager.getInstance().createIntent(this, nextTest.getLabel());
        }
        intent.putExtra("test_url", PracticeManager.getInstance().buildTestUrl(nextTest.getLabel(), catalogueId, nextTest.getParagraphId()));
        intent.putExtra("catalogue_id",catalogueId);
        intent.putExtra("catalogue",catalogue.toJSONString());
        intent.putExtra("studentId", studentId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStars(testResult);
        showDelayedViews();

        // Read after the base onCreate; createNextIntent uses this value in the test URL and in
        // the extras it forwards.
        catalogueId = getIntent().getIntExtra("catalogue_id", 0);
        if (studentId != 0) {
            int grade = testResult.getInt("grade");
            PracticeManager practiceManager = PracticeManager.getInstance();
            practiceManager.recordGrade(studentId, catalogue.getParentId(), catalogueId, currentType, grade);
        }
    }


}
