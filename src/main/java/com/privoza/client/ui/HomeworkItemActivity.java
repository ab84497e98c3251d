/*
 * Shows one practice type of an assignment for a whole class: a header score, a numbered list of
 * mistakes with counts, and a per-student list from which a preview test, a student's replay
 * screen or a student's recorded voices can be opened. onCreate reads the assignment JSON and
 * practice type from the intent, fills the header, attaches PracticeAdapter, and only then calls
 * loadHomework. That method picks a WordCache fetch by type and keeps the returned report; the
 * fetch callback later replaces it, stores the raw record, refreshes the adapter and wires the
 * preview click. The view holders share the activity's practiceStats, paragraphId, records and
 * mediaPlayer fields.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.Catalogue;
import com.privoza.client.model.ExerciseReport;
import com.privoza.client.model.ItemListener;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.ListUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeworkItemActivity extends BaseActivity {
    private Assignment quizSet;
    private String practiceType;

    private RecyclerView issueList;
    private PracticeAdapter adapter;
    private ExerciseReport practiceStats;
    private int paragraphId;

    /**
     * Chooses one of four WordCache fetches by practice type; a type matching none leaves
     * practiceStats and currentRecord unset. The fetch's return value is stored at once so the
     * adapter can bind before the callback arrives. Each callback without an error rebuilds the
     * report from the JSON, rebinds both rows and calls setupPreview. An error is ignored, so the
     * preview view never gets a click listener.
     */
    private void loadHomework(final String type) {
        String shareCode = quizSet.getShareCode();

        if (PracticeManager.isListenType(type)) {
            practiceStats = WordCache.getInstance().fetchWordRecords(shareCode, type,
                    new ItemListener<JsonModel>() {
                        @Override
                        public void onResult(ApiException e, JsonModel item) {
                            if (e == null) {
                                currentRecord = item;
                                practiceStats = new ExerciseReport(type, item.getJson());
                                adapter.notifyDataSetChanged();

                                setupPreview();
                            }
                        }
                    });
        } else if (PracticeManager.isSentenceType(type)) {
            practiceStats = WordCache.getInstance().fetchSentenceRecords(shareCode, type,
                    new ItemListener<JsonModel>() {
                        @Override
                        public void onResult(ApiException e, JsonModel item) {
                            if (e == null) {
                                currentRecord = item;
                                practiceStats = new ExerciseReport(type, item.getJson());
                                adapter.notifyDataSetChanged();

                                setupPreview();
                            }
                        }
                    });
        } else if (PracticeManager.isFindSomethingType(type)) {
            practiceStats = WordCache.getInstance().fetchFindSomethingRecords(shareCode, type,
                    new ItemListener<JsonModel>() {
                        @Override
                        public void onResult(ApiException e, JsonModel item) {
                            if (e == null) {
                                currentRecord = item;
                                practiceStats = new ExerciseReport(type, item.getJson());
                                adapter.notifyDataSetChanged();

                                setupPreview();
                            }
                        }
                    });
        } else if (PracticeManager.isParagraphType(type)) {
            // Only paragraph types set the paragraphId field; for every other type it stays 0, and
            // that 0 is what loadAndPlay and bindStudents pass to getPayloads.
            paragraphId = getIntent().getIntExtra("paragraphId", 0);
            practiceStats = WordCache.getInstance().fetchParagraphRecords(shareCode, paragraphId, type,
                    new ItemListener<JsonModel>() {
                        @Override
                        public void onResult(ApiException e, JsonModel item) {
                            if (e == null) {
                                currentRecord = item;
                                practiceStats = new ExerciseReport(type, item.getJson());
                                adapter.notifyDataSetChanged();

                                setupPreview();
                            }
                        }
                    });
        }
    }

    /**
     * Runs only after a successful load, so the preview does nothing until data exists. On each
     * click the PracticeManager's records are cleared before the test intent is built, and the
     * assignment JSON is forwarded under "quiz_set".
     */
    private void setupPreview() {
        View preview = findViewById(R.id.homework_practice_preview);
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PracticeManager manager = PracticeManager.getInstance();
                manager.clearRecords();

                // The paragraph id is read from the intent again rather than from the field, so
                // for non-paragraph types the extra, or 0 if it is absent, is still passed.
                Intent intent = manager.createTestIntent(HomeworkItemActivity.this, practiceType,
                        quizSet.getInt("catalogueId"), getIntent().getIntExtra("paragraphId", 0), isTeacher());

                intent.putExtra("quiz_set", quizSet.toJSONString());
                startActivity(intent);
            }
        });
    }

    /**
     * True only when the assignment has a catalogue whose view type is 1; a missing catalogue
     * counts as false.
     */
    private boolean isTeacher() {
        Catalogue catalogue = quizSet.getCatalogue();
        return catalogue != null && catalogue.getViewType() == 1;
    }

    // Pauses, resumes, or starts playing the loaded records one after another.
    private void togglePlayback() {
        // isPlaying is false both for a paused player and for one never created or already
        // released, so playbackPaused tells them apart: pause and flag, resume the same player, or
        // otherwise restart from the first record.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playbackPaused = true;
        } else if (playbackPaused) {
            mediaPlayer.start();
            playbackPaused = false;
        } else {
            playbackPaused = false;
            playIndex = 0;

            // An empty list plays nothing and leaves any earlier player in place.
            if (!records.isEmpty()) {
                JsonModel record = records.get(playIndex);
                // The previous player is released before a new one is made, so at most one holds
                // the audio resources.
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = new MediaPlayer();

                try {
                    mediaPlayer.setDataSource(record.getStringValue("voice"));
                    // prepare() loads the "voice" source synchronously on the calling thread
                    // before start; on failure the half-built player is released and the field
                    // nulled so later toggles start fresh.
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A voice that can't be loaded can't be started either.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    return;
                }

                // Each completion advances playIndex and reuses the same player through reset,
                // setDataSource and prepare. With 3 records, completions move playIndex to 1, 2
                // and then 3, which equals the size, so the player is released and nulled and the
                // next toggle begins again at index 0. If a later voice fails to load, start is
                // not reached, so no further completion fires.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playIndex++;
                        if (playIndex < ListUtils.size(records)) {
                            JsonModel record = records.get(playIndex);
                            try {
                                mediaPlayer.reset();
                                mediaPlayer.setDataSource(record.getStringValue("voice"));
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    }
                });
                // Only the first record is started here; the completion listener starts the rest.
                mediaPlayer.start();
            }
        }
    }

    /**
     * Lays out two rows for most types, row 0 for mistakes and row 1 for students; speak or
     * imitate types get the student row alone. For a listen type, position 0 maps to view type 0
     * and position 1 to view type 1; for a speak or imitate type, the single position 0 maps to
     * view type 1.
     */
    private class PracticeAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        /**
         * Holds the same value as the activity's practiceType, passed in from onCreate.
         */
        private String practiceType;

        public PracticeAdapter(String practiceType) {
            this.practiceType = practiceType;
            inflater = getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            return PracticeManager.isSpeakOrImitateType(practiceType) ? 1 : 2;
        }

        @Override
        public int getItemViewType(int position) {

            int viewType = !PracticeManager.isSpeakOrImitateType(practiceType) && position == 0 ? 0 : 1;

            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder;

            if (viewType == 0) {
                View v = inflater.inflate(R.layout.homework_item_issues, parent, false);
                holder = new IssueViewHolder(v, practiceType);
            } else {
                View v;

                // Speak or imitate types use the repeat layout, whose record column is shown only
                // for the exact type "pp_imitate".
                if (PracticeManager.isSpeakOrImitateType(practiceType)) {
                    v = inflater.inflate(R.layout.homework_repeat_students, parent, false);
                    if (!practiceType.equals("pp_imitate"))
                        v.findViewById(R.id.practice_student_record).setVisibility(View.GONE);
                } else {
                    v = inflater.inflate(R.layout.homework_item_students, parent, false);
                }

                holder = new StudentViewHolder(v);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Rows are rebuilt from practiceStats on every bind, which is what lets
            // notifyDataSetChanged after loading show the fetched data.
            if (holder instanceof IssueViewHolder)
                ((IssueViewHolder) holder).renderIssues();
            else if (holder instanceof StudentViewHolder)
                ((StudentViewHolder) holder).bindStudents(practiceType);
        }
    }

    /**
     * Renders the mistake list for the holder's practice type into a plain LinearLayout, not a
     * nested recycler.
     */
    private class IssueViewHolder extends RecyclerView.ViewHolder {

        private TextView summaryView;
        private String practiceType;
        private LinearLayout listView;
        private LayoutInflater inflater;

        public IssueViewHolder(View v, String type) {
            super(v);
            practiceType = type;
            summaryView = (TextView) v.findViewById(R.id.practice_issue_summary);
            listView = (LinearLayout) v.findViewById(R.id.practice_issue_list);
            inflater = getLayoutInflater();
        }

        /**
         * Mirrors the type checks in loadHomework; a type matching none yields an empty list, so
         * the summary shows a count of 0.
         */
        private List<ExerciseReport.WordCount> getIssues() {
            if (PracticeManager.isListenType(practiceType))
                return practiceStats.getWordMistakes();
            if (PracticeManager.isSentenceType(practiceType))
                return practiceStats.getSentenceMistakes();
            if (PracticeManager.isFindSomethingType(practiceType))
                return practiceStats.getFindSomethingMistakes();
            if (PracticeManager.isParagraphType(practiceType))
                return practiceStats.getParagraphMistakes();

            return new ArrayList<>();
        }

        public void renderIssues() {
            // Clears the rows from earlier binds so a rebind after loading does not duplicate
            // them.
            listView.removeAllViewsInLayout();
            List<ExerciseReport.WordCount> counts = getIssues();

            int index = 1;
            for (ExerciseReport.WordCount count : counts) {
                View v = inflater.inflate(R.layout.practice_issue_item, listView, false);
                TextView nameView = ((TextView) v.findViewById(R.id.practice_issue_name));
                // Numbering starts at 1, so the second mistake with text "apple" and count 3 shows
                // "2. apple" and "(3)".
                nameView.setText(String.format("%d. %s", index++, count.text));
                TextView countView = ((TextView) v.findViewById(R.id.practice_issue_count));
                countView.setText(String.format("(%d)", count.count));

                listView.addView(v);
            }

            // The summary count is the number of mistake rows rendered.
            summaryView.setText(String.format("问题列表(%d)", ListUtils.size(counts)));
        }
    }

    /**
     * Lists each student's score row and is itself the click listener for speak or imitate rows
     * other than "pp_imitate".
     */
    private class StudentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout studentList;

        private LayoutInflater inflater = getLayoutInflater();

        public StudentViewHolder(View v) {
            super(v);
            studentList = (LinearLayout) v.findViewById(R.id.practice_student_list);
        }

        /**
         * Replaces the shared records with this student's payloads, then toggles. If another
         * student's voices are still playing, the toggle pauses them instead of starting the new
         * list, and if playback is paused it resumes the old player.
         */
        private void loadAndPlay(int studentId) {
            records = practiceStats.getPayloads(studentId, paragraphId);
            togglePlayback();
        }

        public void bindStudents(String type) {
            // Clears rows from earlier binds before rebuilding them.
            studentList.removeAllViewsInLayout();

            List<ExerciseReport.StudentScore> scores = practiceStats.getStudentScores();
            for (final ExerciseReport.StudentScore score : scores) {
                View v = inflater.inflate(R.layout.practice_student_item, studentList, false);
                ((TextView) v.findViewById(R.id.practice_student_name)).setText(score.studentName);

                // Speak or imitate types hide the wrong count and show the average score; other
                // types show the wrong count and an accuracy percentage.
                if (PracticeManager.isSpeakOrImitateType(type)) {
                    v.findViewById(R.id.practice_student_count).setVisibility(View.GONE);

                    ScoreTextHelper.setScoreText(HomeworkItemActivity.this,
                            ((TextView) v.findViewById(R.id.practice_student_accuracy)), score.averageScore);
                    if (type.equals("pp_imitate")) {
                        ImageView play = ((ImageView) v.findViewById(R.id.practice_student_record_play));
                        play.setVisibility(View.VISIBLE);

                        // A student with no recorded payloads gets a play icon with alpha 16 out
                        // of 255, nearly transparent, and no click listener.
                        if (ListUtils.size(practiceStats.getPayloads(score.studentId, paragraphId)) == 0) {
                            play.setAlpha(16);
                        } else {
                            play.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadAndPlay(score.studentId);
                                }
                            });
                        }
                    } else {
                        // The tag carries the id and average score for onClick; Locale.US keeps
                        // '.' as the decimal mark so Float.parseFloat can read it back. Id 12 with
                        // score 85.5 becomes "12:85.500000".
                        v.setTag(String.format(Locale.US, "%d:%f", score.studentId, score.averageScore));
                        v.setOnClickListener(this);
                    }
                } else {
                    ((TextView) v.findViewById(R.id.practice_student_count)).setText(Integer.toString(score.wrongCount));

                    ScoreTextHelper.setPercentText(HomeworkItemActivity.this,
                            ((TextView) v.findViewById(R.id.practice_student_accuracy)), score.accuracy);
                }

                studentList.addView(v);
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks before the first successful load do nothing, because the replay screen needs
            // the raw record.
            if (currentRecord == null)
                return;
            Intent intent = new Intent(HomeworkItemActivity.this, ListenRepeatActivity.class);
            intent.putExtra("practiceStatus", currentRecord.toJSONString());
            intent.putExtra("practiceType", practiceType);

            // Tag holds "studentId:score"
            String data = v.getTag().toString();
            // Splits at the first colon: "12:85.500000" gives studentId 12 and evalScore 85.5.
            int p = data.indexOf(':');
            intent.putExtra("studentId", Integer.parseInt(data.substring(0, p)));
            intent.putExtra("evalScore", Float.parseFloat(data.substring(p + 1)));

            startActivity(intent);
        }
    }

    /**
     * Raw record from the latest successful fetch, null until a callback arrives.
     */
    private JsonModel currentRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_item);

        setTitle("");

        // The intent must carry the assignment as a JSON string under "quiz_set".
        quizSet = new Assignment(JSONObject.parseObject(getIntent().getStringExtra("quiz_set")));

        practiceType = getIntent().getStringExtra("practiceType");
        PracticeManager.PracticeType pt = PracticeManager.getInstance().getPracticeType(practiceType);
        ((TextView) findViewById(R.id.homework_sub_name)).setText(pt.title);
        ((ImageView) findViewById(R.id.homework_practice_ic)).setImageResource(pt.selectedIconRes);
        ((TextView) findViewById(R.id.homework_practice_name)).setText(pt.title);

        // Speak or imitate types show a float class score from "evalScore"; the others show an int
        // percentage from "accuracy"; both default to 0.
        if (PracticeManager.isSpeakOrImitateType(practiceType)) {
            ((TextView) findViewById(R.id.homework_practice_criteria)).setText("班综合评分");
            ScoreTextHelper.setScoreText(this, (TextView) findViewById(R.id.homework_practice_accuracy),
                    getIntent().getFloatExtra("evalScore", 0));
        } else {
            ScoreTextHelper.setPercentText(this, (TextView) findViewById(R.id.homework_practice_accuracy),
                    getIntent().getIntExtra("accuracy", 0));
        }

        issueList = (RecyclerView) findViewById(R.id.practice_issue_student_list);
        issueList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PracticeAdapter(practiceType);
        issueList.setAdapter(adapter);

        // Loading comes last so the adapter exists when the callback calls notifyDataSetChanged.
        loadHomework(practiceType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null)
            mediaPlayer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // playbackPaused is not set here, so after the activity returns the next toggle restarts
        // from the first record instead of resuming.
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    /**
     * The list being played, replaced by loadAndPlay; playIndex points into it, mediaPlayer is
     * null when nothing is loaded, and playbackPaused marks a paused player.
     */
    private List<JsonModel> records;
    private int playIndex;
    private MediaPlayer mediaPlayer;
    private boolean playbackPaused;
}
