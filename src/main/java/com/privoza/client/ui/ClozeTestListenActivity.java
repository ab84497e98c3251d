/*
 * Plays a paragraph's audio once before a cloze test, then hands over to the test screen. onCreate
 * requests the test data from the URL passed as "test_url" and binds to the AudioPlayer service.
 * When the response arrives, the paragraph's cover, title and body are shown. Playback of its one
 * audio track is started by whichever of the response callback or the service connection finds the
 * other already in place. Player callbacks drive the play button icon, the progress bar and the
 * time labels, and a stopped player forwards the fetched data to ClozeTestActivity and closes this
 * screen.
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
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.TimeFormatter;

import java.util.ArrayList;

public class ClozeTestListenActivity extends BaseActivity {
    /**
     * Set from the "paragraph" member of a successful response and null before that, which is what
     * onServiceConnected checks before starting playback.
     */
    private Paragraph paragraph;
    private ImageView playButton;
    private TextView progressText;
    private ProgressBar progressBar;
    private TextView durationText;
    /**
     * Whole response of the test request, serialized again into the intent that opens the cloze
     * test.
     */
    private JsonModel testData;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; each method that uses it
     * checks for null first.
     */
    private AudioPlayer audioPlayer;
    private String testUrl;

    /**
     * Sets the bar to the reported progress, truncated to an int, and the text to the player's
     * current position as formatted time; with no player bound it returns 0 and leaves the views
     * alone.
     */
    private int updateProgress(float progress) {
        int position = 0;
        if (audioPlayer == null) {
            return 0;
        }
        position = audioPlayer.getCurrentPosition();
        if (progressBar != null) {
            progressBar.setProgress((int) progress);
        }
        if (progressText != null) {
            progressText.setText(TimeFormatter.formatDuration(position));
        }
        return position;
    }

    /**
     * Needs paragraph to be set; the cover uses the paragraph's first image.
     */
    private void loadParagraph() {
        ImageView coverImg = (ImageView)findViewById(R.id.paragraph_cover);
        ListUtils.loadImage(coverImg, paragraph.getImageUrl(0));
        TextView titleText = (TextView)findViewById(R.id.paragraph_title);
        titleText.setText(paragraph.getTitle());
        TextView contentText = (TextView)findViewById(R.id.paragraph_content);
        contentText.setText(paragraph.getBody());
        // If the service is not bound yet, playback is left to onServiceConnected; the track is
        // wrapped as a one-item playlist played in SINGLE mode from index 0.
        if (audioPlayer != null) {
            ArrayList<Post> postList = new ArrayList<Post>();
            Post post = new Post();
            post.putString("audioUrl", paragraph.getAudio());
            post.putString("name", "test");
            postList.add(post);
            audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, postList, "", 0);
        }
    }

    private void openClozeTest() {
        // Copies every extra of the intent that opened this screen and adds the fetched data under
        // "test_data"; finish closes this screen so it is left behind once the test opens.
        Intent intent = new Intent(activity, ClozeTestActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("test_data", testData.toJSONString());
        startActivity(intent);
        finish();
    }    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloze_test_listen);
        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
        testUrl = getIntent().getStringExtra("test_url");
        new RequestBuilder(testUrl)
            .putParam("paragraphPtype", "pp_cloze")
            .get(new RequestBuilder.ResponseListener(){
                @Override
                public void onResponse(RequestBuilder requestBuilder, ApiException exception, JsonModel response) {
                    // The loading indicator is hidden on failure as well as on success.
                    hideLoading();
                    // On failure the error is reported and nothing is shown or played.
                    if (exception != null) {
                        ErrorHandler.handleApiException(activity, exception);
                        return;
                    }
                    testData = response;
                    paragraph = testData.getModel(Paragraph.class, "paragraph");
                    loadParagraph();
                }
            });
        playButton = (ImageView)findViewById(R.id.btn_play_pause);
        progressBar = (ProgressBar)findViewById(R.id.audio_progress);
        durationText = (TextView)findViewById(R.id.duration_time);
        progressText = (TextView)findViewById(R.id.progress_time);
        playButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                playPause();
            }
        });
        // BIND_AUTO_CREATE creates the player service if needed; the connection callback may
        // arrive before or after the request completes.
        bindService(new Intent(this, AudioPlayer.class), serviceConnection, BIND_AUTO_CREATE);

    }

    @Override
    protected void onDestroy() {
        // The listener is only registered once a player is held, so removing it and unbinding are
        // both tied to audioPlayer being set.
        if (audioPlayer != null) {
            audioPlayer.removeListener(playerListener);
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    protected ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioPlayer = ((AudioPlayer.LocalBinder)service).getService();
            audioPlayer.addListener(playerListener);
            // the paragraph may already be loaded before the service is bound
            if (paragraph != null) {
                ArrayList<Post> postList = new ArrayList<Post>();
                Post post = new Post();
                post.putString("audioUrl", paragraph.getAudio());
                post.putString("name", "test");
                postList.add(post);
                audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, postList, "", 0);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioPlayer = null;
        }
    };

    /**
     * Does nothing until the service is bound; otherwise it toggles playback and swaps the icon at
     * once.
     */
    public void playPause() {
        if (audioPlayer == null) {
            return;
        }
        if (audioPlayer.isPlaying()) {
            audioPlayer.pausePlayback();
            playButton.setImageResource(R.drawable.ic_play_paragraph);
        } else {
            audioPlayer.resumePlayback();
            playButton.setImageResource(R.drawable.ic_pause_paragraph);
        }
    }    

    private AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener(){

        @Override
        public void onStarted(AudioPlayer player) {

        }

        @Override
        public void onSourceChanged(AudioPlayer player, String id, String name) {
            // A new source resets the bar to zero and shows the total length reported by the
            // player.
            playButton.setImageResource(R.drawable.ic_pause_paragraph);
            progressBar.setProgress(0);
            durationText.setText(TimeFormatter.formatDuration(player.getDuration()));
        }

        @Override
        public void onSongChanged(AudioPlayer player, Post song, boolean resetPlaylist) {

        }

        @Override
        public void onStopped(AudioPlayer player) {
            // listening is finished, continue with the test itself
            openClozeTest();
        }

        @Override
        public void onPaused(AudioPlayer player) {
            playButton.setImageResource(R.drawable.ic_play_paragraph);
        }

        @Override
        public void onResumed(AudioPlayer player) {

        }

        // Routed through updateProgress, which ignores updates while no player is held.
        @Override
        public void onProgress(float progress) {
            ClozeTestListenActivity.this.updateProgress(progress);
        }

        @Override
        public void onSeekComplete(AudioPlayer player, float progress) {

        }

        @Override
        public void onReset(AudioPlayer player) {

        }
    };
}
