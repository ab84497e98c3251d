/*
 * Shows one student's read-aloud results for a practice. The intent supplies the student id, the
 * practice type, a JSON practice status and an average score, which together build an
 * ExerciseReport and fill the header. A RecyclerView with a single item lists each evaluation of
 * that student as a row with its text, its score and a record icon. Tapping a record icon plays
 * the stored voice through one MediaPlayer held by the activity, preferring a locally cached copy
 * of the audio.
 */
package com.privoza.client.ui;

import android.media.AudioManager;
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
import com.privoza.client.model.ExerciseReport;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.UserModel;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.ResourceCache;

import java.io.IOException;

/**
 * 跟读作业详情页
 *
 */
public class ListenRepeatActivity extends BaseActivity {
    private RecyclerView issueList;
    private PracticeAdapter listAdapter;
    private ExerciseReport practice;
    private String practiceType;
    private int studentId;
    /**
     * playAudio releases any earlier player before creating a new one, and the completion and
     * error listeners release and clear the current one.
     */
    private MediaPlayer mediaPlayer;

    private void playAudio(String url) {
        // Releasing the earlier player first means a new tap cuts off any recording already
        // playing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            final ResourceCache resourceCache = ResourceCache.getInstance(this);
            // A cached url plays from its local path; otherwise the url itself is streamed.
            if (resourceCache.isCached(url)) {
                mediaPlayer.setDataSource(resourceCache.resolveLocalPath(url));
            } else {
                mediaPlayer.setDataSource(url);
            }
            // prepareAsync returns at once, and playback begins only in this callback once the
            // source is ready.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int i, int i1) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    // Returning true marks the error handled, so the completion listener is not called.
                    return true;
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listen_repeat);
        setTitle("");

        studentId = getIntent().getIntExtra("studentId", 0);
        // Without a studentId extra, the default of 0 closes the screen before any report is
        // parsed.
        if (studentId == 0) { // 没有传递学生ID直接返回
            finish();
            return;
        }
        practiceType = getIntent().getStringExtra("practiceType");
        JSONObject json = JSONObject.parseObject(getIntent().getStringExtra("practiceStatus"));
        practice = new ExerciseReport(practiceType, json);

        PracticeManager.PracticeType practiceTypeObj = PracticeManager.getInstance().getPracticeType(practiceType);
        ((TextView) findViewById(R.id.homework_sub_name)).setText(practiceTypeObj.title);

        UserModel student = practice.getStudent(studentId);
        ListUtils.loadImage((ImageView) findViewById(R.id.student_avatar), student.getAvatarUrl(), R.drawable.ic_default_avatar);
        ((TextView) findViewById(R.id.student_name)).setText(student.getName());

        // When the extra is missing, the average shown is 0.
        float averageScore = getIntent().getFloatExtra("evalScore", 0);

        TextView scoreView = (TextView) findViewById(R.id.homework_practice_accuracy);
        ScoreTextHelper.setScoreText(this, scoreView, averageScore);

        issueList = (RecyclerView) findViewById(R.id.practice_issue_student_list);
        issueList.setLayoutManager(new LinearLayoutManager(this));

        listAdapter = new PracticeAdapter(practiceType);
        issueList.setAdapter(listAdapter);
    }

    private class PracticeAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        private String practiceType;
        public PracticeAdapter(String practiceType) {
            this.practiceType = practiceType;
            this.inflater = getLayoutInflater();
        }

        @Override
        public int getItemCount() {
            // 只有一项，所有评测记录都在该项内展开
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            // The listen-type check picks the word layout, and every other type uses the sentence
            // layout; bindDetails makes the same choice for the rows.
            if (PracticeManager.isListenType(practiceType)) {
                v = inflater.inflate(R.layout.homework_word_repeat, parent, false);
            } else {
                v = inflater.inflate(R.layout.homework_sentence_repeat, parent, false);
            }
            return new PracticeHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PracticeHolder practiceHolder = (PracticeHolder) holder;
            practiceHolder.bindDetails();
        }
    }

    /**
     * 练习详情 Item
     */
    private class PracticeHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private LinearLayout detailList;
        private LayoutInflater inflater;

        public PracticeHolder(View itemView) {
            super(itemView);
            inflater = getLayoutInflater();
            detailList = (LinearLayout) itemView.findViewById(R.id.practice_detail_list);
        }

        /**
         * Each record icon carries its voice url as a tag, so this one listener serves all rows;
         * an icon with no tag does nothing.
         */
        @Override
        public void onClick(View v) {
            Object url = v.getTag();
            if (url != null) {
                playAudio(url.toString()); // 播放录音
            }
        }

        public void bindDetails() {
            // Earlier rows are cleared so that rebinding the single item does not append
            // duplicates.
            detailList.removeAllViewsInLayout();
            boolean isListenType = PracticeManager.isListenType(practiceType);
            int layoutRes = isListenType ?
                    R.layout.word_repeat_evaluation_item : R.layout.sentence_repeat_evaluation_item;
            int wordIndex = 0;
            // Rows follow the order in which getEvaluations returns this student's records.
            for(ExerciseReport.EvalRecord eval : practice.getEvaluations(studentId)) {

                View itemLayout = inflater.inflate(layoutRes, detailList, false);
                TextView itemName = (TextView) itemLayout.findViewById(R.id.practice_name);
                if (isListenType) {
                    itemName.setText(eval.text);
                } else {
                    // Sentence rows are numbered from 0, so the first reads "0. text" and the
                    // second "1. text"; listen-type rows show only the text.
                    itemName.setText(String.format("%d. %s", wordIndex, eval.text));
                    ++wordIndex;
                }
                ScoreTextHelper.setScoreText(ListenRepeatActivity.this,
                        (TextView) itemLayout.findViewById(R.id.practice_score), eval.score);
                View recordIcon = itemLayout.findViewById(R.id.practice_record);
                recordIcon.setTag(eval.voice);
                recordIcon.setOnClickListener(this);

                detailList.addView(itemLayout);
            }
        }
    }
}
