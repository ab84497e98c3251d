/*
 * Score screen shown after a picture-book practice, built on the TestScoreActivity base. It parses
 * the book from the intent and finds the practice after the current one in the book's grade
 * entries. It then builds the intent that starts that practice, and records the grade when the
 * student id is non-zero.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.ParagraphItem;
import com.privoza.client.model.PracticeManager;

import java.util.List;

public class BookTestScoreActivity extends TestScoreActivity {
    private ParagraphItem picturebook;

    @Override
    protected void initData() {
        String jsonStr = getIntent().getStringExtra("picturebook");
        picturebook = new ParagraphItem(JSONObject.parseObject(jsonStr));
    }

    @Override
    protected GradeEntry loadNextTest() {
        List<GradeEntry> gradeEntries = picturebook.getGradeEntries();

        // Defaults to the list size so that, when no label matches, size + 1 is never below size
        // and no next test is returned.
        int currentIndex = gradeEntries.size();
        for (GradeEntry entry:gradeEntries) {
            // An entry matches when the current type ends with its label, and the first match in
            // list order wins.
            if (currentType.endsWith(entry.getLabel())) {
                currentIndex = gradeEntries.indexOf(entry);
                break;
            }
        }

        GradeEntry nextEntry = null;
        // The last entry has no successor, e.g. with 4 entries and a match at index 3, 4 < 4 fails
        // and the result is null.
        if (currentIndex + 1 < gradeEntries.size()) {
            nextEntry = gradeEntries.get(currentIndex + 1);
        }
        return nextEntry;
    }

    @Override
    protected Intent createNextIntent() {
        Intent intent;
        String practiceType = nextTest.getLabel();
        if ("pp_imitate".equals(practiceType)) {
            intent = new Intent(BookTestScoreActivity.this, PicturebookImitate2Activity.class);
        } else {
            PracticeManager practiceManager = PracticeManager.getInstance();
            intent = practiceManager.createIntent(BookTestScoreActivity.this, practiceType);
        }

        int paragraphId = nextTest.getParagraphId();
        intent.putExtra("test_url", PracticeManager.getInstance().buildTestUrl(practiceType, 0, paragraphId));

        intent.putExtra("picturebook", picturebook.toJSONString());
        intent.putExtra("paragraph_id", paragraphId);
        intent.putExtra("studentId", studentId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupStars(testResult);
        showDelayedViews();

        // Grades are stored only for a non-zero student id, keyed by the book id and the current
        // practice type.
        if (studentId != 0) {
            int grade = testResult.getInt("grade");
            PracticeManager.getInstance().recordSubjectGrade(studentId, picturebook.getId(), currentType, grade);
        }
    }
}
