/*
 * Binds to the AudioPlayer service in onCreate and waits for the connection before doing anything
 * with playback. On connect it registers playerListener and either shows what the player already
 * holds or fetches the radio for studentId and the current channel. From then on the player
 * callbacks keep the play button label and progress bar in step. A channel change comes back
 * through onActivityResult, which relabels the channel and fetches again. The ranking button
 * chains two requests: the child's classes, then the weekly ranking of the first class. onDestroy
 * removes the listener and unbinds.
 */
package com.privoza.client.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.ClassRepository;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.Post;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ListUtils;

import java.util.List;

/**
 * The child's radio: plays the radio songs the backend serves for the chosen channel
 * ("broadcast_channel", set by SelectChannelActivity) through the bound AudioPlayer, and opens the
 * weekly listening ranking of the child's class. Opened from the alarm notification without a
 * studentId, it shows the child whose radio the alarm plays and what is already playing.
 */
public class BroadcastActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for SelectChannelActivity; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_CHANNEL = 1;

    /**
     * Taken from the "studentId" extra, or else from the "alarm_content_child" preference, or 0
     * when neither is set. It goes into the radio path, into startPlaylist, and to
     * SelectChannelActivity.
     */
    private int studentId;
    /**
     * Null until the service connects, and again after a disconnect or onDestroy; each use outside
     * onServiceConnected checks it first.
     */
    private AudioPlayer audioPlayer;
    private TextView channelView;
    private TextView songView;
    private ProgressBar progressBar;
    private Button playButton;

    /**
     * Keeps the play button label in step with the player. onStarted and onResumed show the pause
     * label, while onPaused, onStopped and onReset show the play label, so the button always
     * offers the opposite action.
     */
    private AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener() {
        @Override
        public void onSourceChanged(AudioPlayer player, String mediaId, String sourceName) {
            // The song view shows the raw mediaId here, while onServiceConnected shows the song's
            // display name.
            songView.setText(mediaId);
        }

        @Override
        public void onStarted(AudioPlayer player) {
            playButton.setText(R.string.ui3_broadcast_pause);
        }

        @Override
        public void onPaused(AudioPlayer player) {
            playButton.setText(R.string.ui3_broadcast_play);
        }

        @Override
        public void onStopped(AudioPlayer player) {
            playButton.setText(R.string.ui3_broadcast_play);
        }

        @Override
        public void onResumed(AudioPlayer player) {
            playButton.setText(R.string.ui3_broadcast_pause);
        }

        // Song changes and completed seeks leave the screen as it is; the song view is only
        // updated through onSourceChanged.
        @Override
        public void onSongChanged(AudioPlayer player, Post song, boolean completed) {
        }

        @Override
        public void onSeekComplete(AudioPlayer player, float progress) {
        }

        @Override
        public void onProgress(float progress) {
            // The float progress is truncated for the bar, e.g. 42.7 becomes 42.
            progressBar.setProgress((int) progress);
        }

        @Override
        public void onReset(AudioPlayer player) {
            playButton.setText(R.string.ui3_broadcast_play);
        }
    };

    /**
     * Runs once the bind from onCreate completes; nothing is loaded or played before this.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioPlayer = ((AudioPlayer.LocalBinder) service).getService();
            audioPlayer.addListener(playerListener);
            // The alarm may already be playing the radio; then it is shown, not restarted.
            if (audioPlayer.isPlaying() || audioPlayer.isPaused()) {
                // currentSong may be null even while the player is playing or paused; the song
                // view then keeps its previous text.
                if (audioPlayer.currentSong != null) {
                    songView.setText(audioPlayer.currentSong.getName(BroadcastActivity.this));
                }
                // A paused player gets the play label, so the next click resumes it instead of
                // pausing.
                playButton.setText(audioPlayer.isPlaying() ? R.string.ui3_broadcast_pause : R.string.ui3_broadcast_play);
            } else {
                loadRadio();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference turns later button clicks and late responses into no-ops.
            audioPlayer = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui3_activity_broadcast);
        setTitle(getString(R.string.ui3_broadcast_title));
        // An intent without "studentId" falls back to the alarm's child.
        studentId = getIntent().getIntExtra("studentId", Preferences.getInt("alarm_content_child", 0));

        channelView = (TextView) findViewById(R.id.ui3_broadcast_channel);
        songView = (TextView) findViewById(R.id.ui3_broadcast_song);
        progressBar = (ProgressBar) findViewById(R.id.ui3_broadcast_progress);
        playButton = (Button) findViewById(R.id.ui3_btn_broadcast_play);
        playButton.setOnClickListener(this);
        findViewById(R.id.ui3_btn_broadcast_previous).setOnClickListener(this);
        findViewById(R.id.ui3_btn_broadcast_next).setOnClickListener(this);
        findViewById(R.id.ui3_btn_broadcast_select_channel).setOnClickListener(this);
        findViewById(R.id.ui3_btn_broadcast_ranking).setOnClickListener(this);
        // Labels the channel before binding, so the label is right even while the radio is still
        // loading.
        showChannel();

        bindService(new Intent(this, AudioPlayer.class), serviceConnection, BIND_AUTO_CREATE);
    }

    private String getChannel() {
        // When nothing is stored, "channel_personal" is used.
        return Preferences.getStringOrDefault("broadcast_channel", "channel_personal");
    }

    /**
     * Any stored value other than story, music or favorite, including the default, shows the
     * personal label.
     */
    private void showChannel() {
        String channel = getChannel();
        if ("channel_story".equals(channel)) {
            channelView.setText(R.string.ui3_channel_story);
        } else if ("channel_music".equals(channel)) {
            channelView.setText(R.string.ui3_channel_music);
        } else if ("channel_favorite".equals(channel)) {
            channelView.setText(R.string.ui3_channel_favorite);
        } else {
            channelView.setText(R.string.ui3_channel_personal);
        }
    }

    private void loadRadio() {
        // Requests the song list for this child and channel, e.g. studentId 7 gives path
        // "v3/students/7/getUpRadio" with channel=channel_personal.
        new RequestBuilder(String.format("v3/students/%d/getUpRadio", studentId))
                .putParam("channel", getChannel())
                .get(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(RequestBuilder request, ApiException error, JsonModel response) {
                        if (error != null) {
                            handleError(error);
                        } else if (audioPlayer != null) {
                            List<Post> songs = response.getList(Post.class, "songs");
                            // Starts the songs in CD mode under the radio title for this child;
                            // when startPlaylist returns false, the ui3_broadcast_empty toast is
                            // shown.
                            if (!audioPlayer.startPlaylist(AudioPlayer.PlayMode.CD, songs, getString(R.string.ui3_broadcast_title), studentId)) {
                                showToastResId(R.string.ui3_broadcast_empty);
                            }
                        }
                    }
                });
    }

    private void openListenRanking() {
        // First request: the child's classes. The ranking request starts only after it succeeds.
        ClassRepository.getInstance().fetchStudentClasses(studentId, new ListListener<Classroom>() {
            @Override
            public void onResults(ApiException error, List<Classroom> classes) {
                if (error != null) {
                    handleError(error);
                } else if (ListUtils.size(classes) == 0) {
                    showToastResId(R.string.ui3_broadcast_no_class);
                } else {
                    // Only the first class returned is used for the ranking.
                    new RequestBuilder(String.format("classes/%d/wordStat/studentCoinsWeeklyRanking", classes.get(0).getId()))
                            .get(new RequestBuilder.ResponseListener() {
                                @Override
                                public void onResponse(RequestBuilder request, ApiException error, JsonModel response) {
                                    if (error != null) {
                                        handleError(error);
                                    } else {
                                        Intent intent = new Intent(BroadcastActivity.this, WeeklyListenRankingActivity.class);
                                        // The ranking is passed on as the whole response
                                        // serialized to a JSON string.
                                        intent.putExtra("weekly_hunter_ranking", response.toJSONString());
                                        startActivity(intent);
                                    }
                                }
                            });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ui3_btn_broadcast_play:
                // Clicks do nothing until the service is connected, and also while the player is
                // preparing, so a second click cannot trigger a second load.
                if (audioPlayer == null || audioPlayer.isPreparing()) {
                    return;
                }
                // Playing pauses, paused resumes, and any other state, such as stopped or never
                // started, fetches the radio again.
                if (audioPlayer.isPlaying()) {
                    audioPlayer.pausePlayback();
                } else if (audioPlayer.isPaused()) {
                    audioPlayer.resumePlayback();
                } else {
                    loadRadio();
                }
                break;
            case R.id.ui3_btn_broadcast_previous:
                if (audioPlayer != null) audioPlayer.playPrevious();
                break;
            case R.id.ui3_btn_broadcast_next:
                if (audioPlayer != null) audioPlayer.playNext();
                break;
            case R.id.ui3_btn_broadcast_select_channel:
                Intent intent = new Intent(this, SelectChannelActivity.class);
                // The channel screen gets the same child this screen uses.
                intent.putExtra("studentId", studentId);
                startActivityForResult(intent, REQUEST_CHANNEL);
                break;
            case R.id.ui3_btn_broadcast_ranking:
                openListenRanking();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled channel choice leaves the current playback untouched.
        if (requestCode == REQUEST_CHANNEL && resultCode == RESULT_OK) {
            showChannel();
            // Fetching again replaces the playlist with the songs of the newly chosen channel.
            loadRadio();
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the reference is dropped, so the service no longer calls
        // back into this activity's views.
        if (audioPlayer != null) {
            audioPlayer.removeListener(playerListener);
            audioPlayer = null;
        }
        // Unbinds in every case, matching the unconditional bind in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
