/*
 * Shows one student's results for a shared assignment: name, wrong count, accuracy, finish time
 * and a single numbered list of wrong words, sentences and passages. onCreate reads studentId and
 * shareCode from the intent, binds the header views and a one-row IssueAdapter, and then calls
 * loadStudent. The report WordCache returns is stored at once, and the callback replaces it and
 * calls renderStats. That method fills the header and rebinds the issue row from the same report.
 */
package com.privoza.client.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.LearningReport;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.model.ItemListener;
import com.privoza.client.util.TimeFormatter;

public class HomeworkPerStudentActivity extends BaseActivity {
    private String shareCode;
    private int studentId;

    private TextView nameView;
    private TextView errorsView;
    private TextView accuracyView;
    private TextView finishedView;

    private LearningReport studentStats;

    private RecyclerView issueList;
    private IssueAdapter adapter;

    /**
     * Errors are ignored, so on failure the header is never filled and the issue row keeps
     * whatever the initial report held.
     */
    private void loadStudent() {
        studentStats = WordCache.getInstance().fetchWordSetAccuracy(shareCode, studentId,
                new ItemListener<JsonModel>() {
                    @Override
                    public void onResult(ApiException e, JsonModel record) {
                        if (e == null) {
                            studentStats = new LearningReport(record.getJson());
                            renderStats();
                        }
                    }
                });
    }

    /**
     * Colours follow fixed thresholds: zero errors uses the good colour, any other count the bad
     * one; accuracy below 60 is bad, so 59 is bad and 60 is good.
     */
    private void renderStats() {
        String name = studentStats.getStudentName();
        setTitle(name);
        nameView.setText(name);

        int errors = studentStats.getWrongCount();
        errorsView.setText(Integer.toString(errors));
        errorsView.setTextColor(getResources().getColor(errors == 0 ? R.color.homework_status_good : R.color.homework_status_bad));

        int accuracy = studentStats.getAccuracy();
        accuracyView.setText(accuracy + "%");
        accuracyView.setTextColor(getResources().getColor(accuracy < 60 ? R.color.homework_status_bad : R.color.homework_status_good));

        finishedView.setText(TimeFormatter.formatDayRelative(this, studentStats.getFinishedAt(), false));

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_per_student);

        // A missing studentId extra defaults to 0, and a missing shareCode leaves the field null.
        studentId = getIntent().getIntExtra("studentId", 0);
        shareCode = getIntent().getStringExtra("shareCode");

        nameView = (TextView) findViewById(R.id.homework_student_name);
        errorsView = (TextView) findViewById(R.id.homework_student_errors);
        accuracyView = (TextView) findViewById(R.id.homework_student_accuracy);
        finishedView = (TextView) findViewById(R.id.homework_student_finished);

        issueList = (RecyclerView) findViewById(R.id.homework_issue_list);
        issueList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new IssueAdapter();
        issueList.setAdapter(adapter);

        loadStudent();
    }

    /**
     * Always exactly one row; it is also bound before the callback, using the report loadStudent
     * stored.
     */
    private class IssueAdapter extends RecyclerView.Adapter {
        public IssueAdapter() {
        }

        @Override
        public int getItemCount() {
            return 1;
        }

        @Override

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.homework_item_issues, parent, false);
            return new StudentIssueViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((StudentIssueViewHolder)holder).renderIssues();
        }
    }

    private class StudentIssueViewHolder extends RecyclerView.ViewHolder {
        private TextView summaryView;
        private LinearLayout listView;
        private LayoutInflater inflater;

        public StudentIssueViewHolder(View v) {
            super(v);
            summaryView = (TextView) v.findViewById(R.id.practice_issue_summary);
            listView = (LinearLayout) v.findViewById(R.id.practice_issue_list);
            inflater = getLayoutInflater();
        }

        /**
         * Adds rows for wrong words, then sentences, then passages, with one running index across
         * all three, so 2 words and 1 sentence are numbered 1, 2 and 3. Each row shows its
         * category, the text or title looked up by id, and the title of the practice type. The key
         * holding that type differs per category: "practiceType", "sentencePtype" or
         * "paragraphPtype".
         */
        public void renderIssues() {
            PracticeManager manager = PracticeManager.getInstance();

            // Clears rows from earlier binds so the rebind after loading does not duplicate them.
            listView.removeAllViewsInLayout();

            int index = 1;
            for (JsonModel wrongWord : studentStats.getWrongWords()) {
                View v = inflater.inflate(R.layout.student_issue_item, listView, false);

                ((TextView) v.findViewById(R.id.student_issue_index)).setText(String.format("%d. ", index++));

                ((TextView) v.findViewById(R.id.student_issue_category)).setText("[Word]");
                ((TextView) v.findViewById(R.id.student_issue_context)).setText(
                        studentStats.getWordText(wrongWord.getInt("wordId")));

                PracticeManager.PracticeType pt = manager.getPracticeType(wrongWord.getStringValue("practiceType"));
                ((TextView) v.findViewById(R.id.student_issue_practice)).setText(String.format("(%s)", pt.title));

                listView.addView(v);
            }

            for (JsonModel wrongSentence : studentStats.getWrongSentences()) {
                View v = inflater.inflate(R.layout.student_issue_item, listView, false);

                ((TextView) v.findViewById(R.id.student_issue_index)).setText(String.format("%d. ", index++));

                ((TextView) v.findViewById(R.id.student_issue_category)).setText("[Sentence]");
                ((TextView) v.findViewById(R.id.student_issue_context)).setText(
                        studentStats.getSentenceText(wrongSentence.getInt("sentenceId")));

                PracticeManager.PracticeType pt = manager.getPracticeType(wrongSentence.getStringValue("sentencePtype"));
                ((TextView) v.findViewById(R.id.student_issue_practice)).setText(String.format("(%s)", pt.title));

                listView.addView(v);
            }

            for (JsonModel wrongParagraph : studentStats.getWrongParagraphs()) {
                View v = inflater.inflate(R.layout.student_issue_item, listView, false);

                ((TextView) v.findViewById(R.id.student_issue_index)).setText(String.format("%d. ", index++));

                ((TextView) v.findViewById(R.id.student_issue_category)).setText("[Passage]");
                ((TextView) v.findViewById(R.id.student_issue_context)).setText(
                        studentStats.getParagraphTitle(wrongParagraph.getInt("paragraphId")));

                PracticeManager.PracticeType pt = manager.getPracticeType(wrongParagraph.getStringValue("paragraphPtype"));
                ((TextView) v.findViewById(R.id.student_issue_practice)).setText(String.format("(%s)", pt.title));

                listView.addView(v);
            }

            // The summary uses the report's wrong count, the same value as the header, not the
            // number of rows added above.
            summaryView.setText(String.format("问题点(%d)", studentStats.getWrongCount()));
        }
    }
}
