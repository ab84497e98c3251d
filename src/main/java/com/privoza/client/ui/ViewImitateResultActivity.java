/*
 * Plays back a stored imitation result as one continuous run of recorded sentences and tracks
 * overall progress. On create it binds to the AudioPlayer service and fetches the paragraph and
 * its result from the server. The response fills the header and turns each payload entry into a
 * Post in sentences, summing their lengths into totalDuration in milliseconds. The play button
 * drives the service, and the player listener reports source changes and progress, which
 * updateProgress turns into a bar value and an elapsed-time label. audioPlayer stays null until
 * the service connects, so code that uses it checks for null first.
 */
package com.privoza.client.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Paragraph;
import com.privoza.client.model.Post;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

public class ViewImitateResultActivity extends BaseActivity {

    /**
     * Set by serviceConnection once bound, and cleared on disconnect or destroy; while null, the
     * play button does nothing.
     */
    private AudioPlayer audioPlayer;
    private TextView currentSentenceView;
    /**
     * Built from the result payload in payload order; updateProgress sums the leading entries'
     * durations, so it relies on the player moving through them in this order.
     */
    private List<Post> sentences = new ArrayList<Post>();
    /**
     * Sum of all sentence durations in milliseconds; the compound assignment casts the running sum
     * to int at each step. It stays zero until the response arrives.
     */
    private int totalDuration;
    /**
     * Counts source changes since playback last started from the top, so the sentence now playing
     * is entry playedCount - 1.
     */
    private int playedCount;
    private ProgressBar progressBar;
    private TextView timerView;

    /**
     * Overall position is the summed durations of the earlier sentences plus the player's position
     * in the current one. Example: durations of 2.5 s and 3 s give a totalDuration of 5500. With
     * playedCount 2 and position 1000 ms, preTotalDuration is 2500, the bar gets 1000 * 3500 /
     * 5500 = 636, and the timer shows 3500 ms formatted.
     */
    private void updateProgress(final float progress) {
        if (audioPlayer != null) {
            int preTotalDuration = 0;

            // durations of the sentences that have already finished playing
            for (int k = 0; k < playedCount - 1; ++k) {
                Post p = sentences.get(k);
                preTotalDuration += p.getDuration() * 1000;
            }

            int position = audioPlayer.getCurrentPosition();
            // The totalDuration check avoids dividing by zero before the response arrives or when
            // the payload is empty; the bar value is in thousandths of the whole.
            if (progressBar != null && totalDuration > 0) {
                int percentage = 1000 * (preTotalDuration + position) / totalDuration;
                progressBar.setProgress(percentage);
            }

            if (timerView != null) {
                timerView.setText(TimeFormatter.formatDuration(preTotalDuration + position));
            }
        }
    }

    private AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener() {

        @Override
        public void onStarted(AudioPlayer player) {

        }

        @Override
        public void onPaused(AudioPlayer player) {

        }

        @Override
        public void onResumed(AudioPlayer player) {

        }

        // Restores the play icon when playback stops.
        @Override
        public void onStopped(AudioPlayer player) {
            ((ImageView) findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_play_all);
        }

        @Override
        public void onProgress(float progress) {
            updateProgress(progress);
        }

        // Each switch to a new source shows its text and counts one more sentence started, which
        // moves the base that updateProgress adds to.
        @Override
        public void onSourceChanged(AudioPlayer player, String source, String sourceId) {
            currentSentenceView.setText(source);
            ++playedCount;
        }

        @Override
        public void onSeekComplete(AudioPlayer player, float percentage) {
        }

        @Override
        public void onReset(AudioPlayer player) {

        }

        @Override
        public void onSongChanged(AudioPlayer player, Post origin, boolean complete) {

        }
    };

    /**
     * The listener is registered only once the binder arrives, so player events from before then
     * are not seen here.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioPlayer = ((AudioPlayer.LocalBinder)iBinder).getService();
            audioPlayer.addPlayerListener(playerListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioPlayer = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_imitate_result);

        // A missing paragraph_id falls back to 0 and closes the screen; result_id also defaults to
        // 0 and is still sent in the request path.
        int paragraphId = getIntent().getIntExtra("paragraph_id", 0);
        int resultId = getIntent().getIntExtra("result_id", 0);

        if (paragraphId == 0) {
            finish();
            return;
        }

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        currentSentenceView = (TextView) findViewById(R.id.current_sentence);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        timerView = (TextView) findViewById(R.id.play_timer);

        bindService(new Intent(this, AudioPlayer.class), serviceConnection, BIND_AUTO_CREATE);

        showLoading();

        // Example: paragraph 12 and result 5 request words/paragraphs/12/results/5.
        RequestBuilder builder = new RequestBuilder(String.format("words/paragraphs/%d/results/%d", paragraphId, resultId));
        builder.get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder builder, ApiException e, JsonModel data) {
                hideLoading();

                if (e == null) {
                    Paragraph paragraph = data.getModel(Paragraph.class, "paragraph");
                    ((TextView) findViewById(R.id.paragraph_title)).setText(paragraph.getTitle());
                    ImageView paragraphCover = (ImageView) findViewById(R.id.paragraph_cover);
                    ListUtils.loadImage(paragraphCover, paragraph.getCoverImageUrl());

                    JsonModel result = data.getModelValue("result");
                    List<JsonModel> payload = result.getModelList("payload");

                    totalDuration = 0;

                    // Each payload entry maps voice to audioUrl, sentence to name and duration to
                    // duration on the Post handed to the player.
                    for(JsonModel sentence: payload) {
                        Post post = new Post();
                        post.putString("audioUrl", sentence.getString("voice"));
                        post.putString("name", sentence.getString("sentence"));
                        post.putFloat("duration", sentence.getFloat("duration"));
                        totalDuration += sentence.getFloat("duration") * 1000;
                        sentences.add(post);
                    }

                    // The button is wired only after a successful response, so it cannot start a
                    // playlist before data arrives.
                    findViewById(R.id.btn_play_all).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps while the player is preparing are dropped, so a start or pause
                            // cannot interleave with loading.
                            if (audioPlayer == null || audioPlayer.isPreparing()) {
                                return;
                            }
                            
                            if (audioPlayer != null && audioPlayer.isPlaying()) {
                                audioPlayer.pausePlayback();
                                ((ImageView) findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_play_all);
                            } else if (audioPlayer.isPaused()) {
                                audioPlayer.resumePlayback();
                                ((ImageView) findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_pause_all);
                            } else {
                                // Starting from the top resets the counter that onSourceChanged
                                // increments, so progress restarts from the first sentence.
                                playedCount = 0;
                                findViewById(R.id.sentence_view).setVisibility(View.VISIBLE);
                                audioPlayer.startPlaylist(AudioPlayer.PlayMode.CD, sentences, "", 0);
                                ((ImageView) findViewById(R.id.btn_play_all)).setImageResource(R.drawable.btn_imitate_pause_all);
                            }
                        }
                    });

                    // Before playback starts, the timer shows the full length rather than elapsed
                    // time.
                    timerView.setText(TimeFormatter.formatDuration(totalDuration));
                } else {
                    handleError(e);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releasing and unbinding happen only if the service connected; if the binding never
        // completed, both are skipped.
        if (audioPlayer != null) {
            audioPlayer.releasePlayer();
            unbindService(serviceConnection);
            audioPlayer = null;
        }

        super.onDestroy();
    }
}
