/*
 * Shows the result of a picture book practice: the cover, the coins earned, a share button for a
 * student, and a button to go on to the next practice. The next practice is the grade entry after
 * the first one whose label equals current_type, taken from the quiz set or, failing that, from
 * the catalogue. The next button clears practice records, builds the intent for that entry,
 * appends this run to the shareResults list carried in extras, and starts it with request code
 * 100. Whatever that screen returns is passed straight up and this one finishes, so a chain of
 * practices closes together.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.GradeEntry;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.PracticeItem;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.util.ListUtils;
import com.privoza.client.widget.InviteStudentDialog;

import java.util.ArrayList;
import java.util.List;

public class PicturebookTestScoreActivity extends BaseActivity
        implements View.OnClickListener {

    private View shareView;
    private View nextView;

    private GradeEntry nextPractice;
    private String currentType;

    private ImageView coverView;
    private TextView coinsView;

    private List<PracticeItem> shareResults;

    private Assignment quizSet;
    private Catalogue catalogue;

    private int studentId;
    private int practiceWords;
    private int elapsedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picturebook_test_score);

        shareView = findViewById(R.id.share_view);
        nextView = findViewById(R.id.next_view);

        coverView = (ImageView)findViewById(R.id.picturebook_cover);
        coinsView = (TextView)findViewById(R.id.got_coins);

        Intent intent = getIntent();

        currentType = intent.getStringExtra("current_type");

        ListUtils.displayImage(coverView, intent.getStringExtra("cover_url"));
        int gotCoins = intent.getIntExtra("got_coin_count", 0);
        // For example 5 coins show as +5.
        coinsView.setText("+" + gotCoins);

        studentId = intent.getIntExtra("studentId", 0);
        // Sharing is offered only when a student id is set, so btn_share gets a listener only
        // then.
        if (studentId != 0) {
            shareView.setVisibility(View.VISIBLE);
            shareView.findViewById(R.id.btn_share).setOnClickListener(this);
        }
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);

        // A quiz set takes precedence; the catalogue extra is read only when no quiz set was
        // passed.
        String quizSetString = intent.getStringExtra("quiz_set");
        if (quizSetString != null) {
            quizSet = new Assignment(JSONObject.parseObject(quizSetString));

        } else {
            String catalogueString = intent.getStringExtra("catalogue");
            if (catalogueString != null) {
                catalogue = new Catalogue(JSONObject.parseObject(catalogueString));
            }
        }

        nextPractice = findNextPractice();
        if (nextPractice == null) {
            nextView.setVisibility(View.GONE);
        } else {
            PracticeManager.PracticeType type = PracticeManager.getInstance().getPracticeType(nextPractice.getLabel());
            ((TextView)findViewById(R.id.next_practice_name)).setText(type.title);

            // Read only when a next practice exists, since only the next button uses them.
            practiceWords = intent.getIntExtra("practiceWords", 0);
            elapsedTime = intent.getIntExtra("elapsedTime", 0);
        }
    }

    /**
     * Entries come from the quiz set, or from the catalogue's own practice grades followed by each
     * paragraph's entries in order. For labels A, B, C and current B it returns the C entry; for
     * current C, or a label not in the list, index ends at or past the last position and it
     * returns null.
     */
    private GradeEntry findNextPractice() {

        List<GradeEntry> gradeEntries = null;
        if (quizSet != null) {
            gradeEntries = quizSet.getAllGrades();
        } else if (catalogue != null) {
            gradeEntries = new ArrayList<>();
            List<GradeEntry> charGrades = catalogue.getPracticeGrades();
            gradeEntries.addAll(charGrades);
            for (Paragraph para : catalogue.getList(Paragraph.class, "paragraphs")) {
                List<GradeEntry> grades = para.getGradeEntries();
                gradeEntries.addAll(grades);
            }
        }

        if (gradeEntries != null) {
            // the entry after the current practice type, if any
            int index = gradeEntries.size();
            for (GradeEntry grade: gradeEntries) {
                if (grade.getLabel().equals(currentType)) {
                    index = gradeEntries.indexOf(grade);
                    break;
                }
            }
            // When the label is not found, index stays at size, so this test fails and null is
            // returned.
            if (index + 1 < gradeEntries.size()) {
                return gradeEntries.get(index + 1);
            }
        }
        return null;
    }

    /**
     * Called only from the next button, which is hidden when nextPractice is null. With a quiz set
     * and no student the intent comes from PracticeManager's test intent for the set's catalogue;
     * with a student the URL is built from the share code and student id and the class id is
     * passed on. Both quiz set paths forward the set's id, code and JSON.
     */
    private Intent buildNextIntent() {

        Intent intent = null;

        String nextType = nextPractice.getLabel();
        int paragraphId = nextPractice.getParagraphId();

        if (quizSet != null) {
            if (studentId == 0) {
                Catalogue settingCatalogue = quizSet.getCatalogue();
                PracticeManager helper = PracticeManager.getInstance();
                intent = helper.createTestIntent(this, nextType, settingCatalogue.getId(), paragraphId, true);
                intent.putExtra("catalogue", settingCatalogue.toJSONString());

            } else {

                PracticeManager practiceHelper = PracticeManager.getInstance();
                intent = PracticeManager.createIntent(this, nextType);

                String url = practiceHelper.buildWordsetTestUrl(nextType, quizSet.getShareCode(), studentId, paragraphId);
                intent.putExtra("test_url", url);
                intent.putExtra("classId", getIntent().getIntExtra("classId", 0));
                intent.putExtra("studentId", studentId);
            }

            intent.putExtra("quiz_set_id", quizSet.getId());
            intent.putExtra("quiz_set_code", quizSet.getShareCode());
            intent.putExtra("quiz_set", getIntent().getStringExtra("quiz_set"));

        } else if (catalogue != null) {

            PracticeManager practiceHelper = PracticeManager.getInstance();
            intent = PracticeManager.createIntent(this, nextType);

            String catalogueTestUrl = practiceHelper.buildTestUrl(nextType, catalogue.getId(), paragraphId);
            intent.putExtra("test_url", catalogueTestUrl);
            intent.putExtra("catalogue_id", catalogue.getId());
            intent.putExtra("catalogue", catalogue.toJSONString());
            intent.putExtra("studentId", studentId);
        }
        return intent;
    }

    /**
     * Parses the list from extras once and keeps it; an absent extra gives an empty list.
     */
    private void loadShareResults() {

        if (shareResults == null) {

            String resultList = getIntent().getStringExtra("shareResults");
            if (resultList != null) {
                shareResults = (new JsonModel(JSONObject.parseObject(resultList))).getList(PracticeItem.class, "shareResults");
            } else {
                shareResults = new ArrayList<>();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 100 is the next practice started above; its result and data are handed to this
        // screen's caller.
        if (requestCode == 100) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                PracticeManager.getInstance().clearRecords();
                Intent intent = buildNextIntent();

                loadShareResults();
                // Each press appends one entry for this run under the pp_imitate label with its
                // word count and elapsed time, and the whole list is passed on so later screens
                // see earlier runs.
                shareResults.add(new PracticeItem("pp_imitate", practiceWords, elapsedTime));
                JSONObject resultSpec = new JSONObject();
                resultSpec.put("shareResults", shareResults);
                intent.putExtra("shareResults", resultSpec.toJSONString());
                startActivityForResult(intent, 100);
                break;

            case R.id.btn_share:
                InviteStudentDialog dialog = new InviteStudentDialog(this);
                // The share content uses the result id and title from extras and the student's
                // name from AccountManager.
                int resultId = getIntent().getIntExtra("paragraph_result_id", 0);
                String title = getIntent().getStringExtra("paragraph_title");

                AccountManager accountManager = AccountManager.getInstance();
                String name = accountManager.getStudent(studentId).getName();

                dialog.setShareContent("https://app.example/para/results/" + resultId, name + " English Show", title);
                dialog.show();
                break;

            case R.id.btn_back:
                finish();
                break;
        }
    }
}
