/*
 * Serves the score screen after a homework practice and works out which practice comes next.
 * initData reads the homework, its id and code, the catalogue and an optional practices list from
 * the launch intent into fields. loadNextTest picks the entry after the one that matches
 * currentType. createNextIntent then builds the launch intent for that entry. When studentId is
 * not 0, onCreate also records the grade and coins of the practice just finished.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.PracticeManager;

import java.util.List;

/**
 * Score screen for a homework (quiz set) practice and for a teacher's try-out; the next test is
 * the homework's next practice, as WebGameActivity finds it.
 */
public class QuizSetTestScoreActivity extends TestScoreActivity {
    /**
     * Parsed from the "quiz_set" extra; stays null when that extra is absent, and later steps fall
     * back on it only when it is set.
     */
    private Assignment quizSet;
    private int quizSetId;
    private String quizSetCode;
    private Catalogue catalogue;
    /**
     * Kept as the raw JSON text so createNextIntent can pass it on unchanged, rather than
     * re-serializing parsed entries.
     */
    private String practicesJson;

    @Override
    protected void initData() {
        Intent intent = getIntent();
        String quizSetStr = intent.getStringExtra("quiz_set");
        if (quizSetStr != null) {
            quizSet = new Assignment(JSONObject.parseObject(quizSetStr));
        }
        // The id defaults to 0 when the extra is missing.
        quizSetId = intent.getIntExtra("quiz_set_id", 0);
        quizSetCode = intent.getStringExtra("quiz_set_code");
        String catalogueStr = intent.getStringExtra("catalogue");
        // An explicit "catalogue" extra wins over the homework's own catalogue, and the field
        // stays null if neither exists.
        if (catalogueStr != null) {
            catalogue = new Catalogue(JSONObject.parseObject(catalogueStr));
        } else if (quizSet != null) {
            catalogue = quizSet.getCatalogue();
        }
        practicesJson = intent.getStringExtra("practices");
    }

    @Override
    protected GradeEntry loadNextTest() {
        List<GradeEntry> practices;
        // An explicit practices list takes precedence over the homework's grade list, and with
        // neither there is no next test.
        if (practicesJson != null) {
            practices = new JsonModel(JSONObject.parseObject(practicesJson)).getList(GradeEntry.class, "practices");
        } else if (quizSet != null) {
            practices = quizSet.getAllGrades();
        } else {
            return null;
        }
        // Paragraph practices are named "<paragraphId>:<type>", as getCurrentType() reports them;
        // the web games report the bare type.
        int currentIndex = practices.size();
        for (GradeEntry entry : practices) {
            if (currentType.equals(entry.getJson().getString("name")) || currentType.equals(entry.getLabel())) {
                // indexOf finds the first equal element, and the break keeps the first matching
                // entry.
                currentIndex = practices.indexOf(entry);
                break;
            }
        }
        if (currentIndex + 1 < practices.size()) {
            return practices.get(currentIndex + 1);
        }
        return null;
    }

    @Override
    protected Intent createNextIntent() {
        Intent intent;
        String type = nextTest.getLabel();
        int paragraphId = nextTest.getParagraphId();
        int cid = 0;
        boolean vertical = false;
        // Without a catalogue, cid stays 0 and the layout is not vertical.
        if (catalogue != null) {
            cid = catalogue.getId();
            vertical = catalogue.getViewType() == 1;
        }
        PracticeManager practiceManager = PracticeManager.getInstance();
        // A studentId of 0 takes the path that forwards this screen's browsing extras. Int extras
        // fall back to 0 when absent.
        if (studentId == 0) {
            intent = practiceManager.createTestIntent(this, type, cid, paragraphId, vertical);
            Intent extras = getIntent();
            intent.putExtra("class", extras.getStringExtra("class"));
            intent.putExtra("categoryId", extras.getIntExtra("categoryId", 0));
            intent.putExtra("typeOrParagraphId", extras.getIntExtra("typeOrParagraphId", 0));
            intent.putExtra("paragraph", extras.getStringExtra("paragraph"));
            // The same raw practice list goes on, so a later lookup uses the same entries and
            // order.
            intent.putExtra("practices", practicesJson);
            if (catalogue != null) {
                intent.putExtra("catalogue", catalogue.toJSONString());
            }
        } else {
            // Only a vertical catalogue's "pp_imitate" practice opens PicturebookImitateActivity,
            // and every other type goes through PracticeManager.createIntent.
            if (vertical && "pp_imitate".equals(type)) {
                intent = new Intent(this, PicturebookImitateActivity.class);
            } else {
                intent = PracticeManager.createIntent(this, type);
            }
            // The test URL combines type, homework code, student and paragraph, so the next
            // practice is graded against the same homework.
            intent.putExtra("test_url", practiceManager.buildWordsetTestUrl(type, quizSetCode, studentId, paragraphId));
            intent.putExtra("paragraph_id", paragraphId);
            intent.putExtra("classId", classId);
        }
        // These extras go to both branches, and "quiz_set" is copied as the original string from
        // this screen's intent.
        intent.putExtra("quiz_set_id", quizSetId);
        intent.putExtra("quiz_set_code", quizSetCode);
        intent.putExtra("quiz_set", getIntent().getStringExtra("quiz_set"));
        intent.putExtra("studentId", studentId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, which this code expects to have set testResult.
        setupStars(testResult);
        showDelayedViews();

        // As in PicturebookImitate2Activity: the cached homework lists get this practice's grade,
        // so the homework screen shows it on return.
        if (studentId != 0) {
            // The coin count defaults to 0 when the launch intent does not carry it.
            int grade = testResult.getInt("grade");
            PracticeManager.recordGradeAndCoins(studentId, classId, quizSetId, currentType, grade,
                    getIntent().getIntExtra("got_coin_count", 0));
        }
    }
}
