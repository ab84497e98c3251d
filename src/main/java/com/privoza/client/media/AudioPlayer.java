/*
 * Runs a bound Android service that plays the audio of a list of posts through one reused
 * MediaPlayer, and can also run as a foreground alarm that fetches and plays a wake-up playlist.
 * startPlaylist keeps only the posts that have audio and calls playNext, which moves currentIndex
 * and calls playIndex, which passes the URL to prepareSource. Preparation is asynchronous, so stop
 * and pause requests made while preparing only set flags, and the prepared callback reads them.
 * Playback events go to every registered PlayerListener, and a Handler polls progress every 50 ms
 * while playing. A phone-state listener pauses playback during a call and resumes it when the line
 * goes idle, and the service holds a wake lock and a Wi-Fi lock from onCreate to onDestroy.
 */
package com.privoza.client.media;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Post;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ListUtils;
import com.privoza.client.util.Logger;
import com.privoza.client.util.ResourceCache;
import com.privoza.client.ui.BroadcastActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioPlayer extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {
    private MediaPlayer mediaPlayer;
    /**
     * True from prepareAsync until onPrepared finishes; while it is set, getDuration and
     * getProgress report 0 and stop or pause only set flags.
     */
    private boolean preparing;
    /**
     * Set by stopMedia during preparation, so onPrepared reports stopped instead of starting
     * playback.
     */
    private boolean stopOnPrepare;
    /**
     * Set by pausePlayback during preparation or by restoreState, so onPrepared reports paused and
     * seeks to seekPosition instead of starting.
     */
    private boolean seekOnPrepare;
    /**
     * Seek target in milliseconds, used once by onPrepared and then cleared to 0.
     */
    private int seekPosition;
    private boolean paused;
    /**
     * Marks a pause made by the call listener, so that returning to idle resumes only that kind of
     * pause.
     */
    private boolean pausedByCall;
    /**
     * The Message what code used both to post and to remove progress polls.
     */
    private int progressMessage;
    private int playlistId;
    /**
     * Set by startPlaylist for every mode except SINGLE; onCompletion then moves on to the next
     * song.
     */
    private boolean playAll;
    private PlayMode playMode;
    private int sourceId;
    private String sourceName;
    private List<Post> playlist = new ArrayList<>();

    private String currentPath;
    public String currentMediaId;
    public Post currentSong;
    private TelephonyManager telephonyManager;
    /**
     * -1 means no song has been picked yet, so the next playNext lands on index 0.
     */
    private int currentIndex = -1;
    /**
     * When set, onCompletion does not queue playNext, and outside playAll mode it queues
     * advanceAndRestore instead.
     */
    private boolean advancing = false;
    /**
     * Counts failed fetches of the alarm playlist; it is reset on each alarm start and limits the
     * retries to three.
     */
    private int retryCount = 0;
    private boolean loopEnabled = false;
    private boolean shuffleEnabled = false;
    private PlaybackState resumeState;
    /**
     * Static, so one lock is shared by every instance of the service; acquireWakeLock creates it
     * only when none is held.
     */
    private static PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Set by an alarm start; after that, each prepareSource also posts a notification showing the
     * media id.
     */
    private boolean alarmTriggered = false;
    private PlayStateListener playStateListener;

    /**
     * A partial wake lock keeps the CPU running while the screen is off. Repeated calls do nothing
     * while a lock is held, so a single releaseWakeLock undoes them all.
     */
    public static void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager manager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioPlayer");
            wakeLock.acquire();
        }
    }

    public static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            // Clearing the field lets the next acquireWakeLock create a fresh lock.
            wakeLock = null;
        }
    }


    /**
     * Loads path into the shared MediaPlayer and starts asynchronous preparation; playback itself
     * begins in onPrepared, unless a stop or pause arrives first. The player and its callbacks are
     * built once, and later calls stop, reset and reuse it.
     */
    private void prepareSource(Context context, String path, String mediaId, String sourceName) {
        paused = false;

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    JSONObject data = new JSONObject();
                    data.put("what", what);
                    data.put("extra", extra);
                    ErrorHandler.reportDeviceWarning(data.toJSONString());
                    // Returning false makes MediaPlayer go on to call onCompletion after the error
                    // has been reported.
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // A pending stop wins over a pending seek. A stop only reports stopped and
                    // leaves the prepared player idle, while a seek reports paused and jumps to
                    // seekPosition without starting.
                    if (stopOnPrepare || seekOnPrepare) {
                        if (stopOnPrepare) {
                            stopOnPrepare = false;
                            dispatchStopped();
                        } else if (seekOnPrepare) {
                            seekOnPrepare = false;
                            dispatchPaused();
                            if (seekPosition > 0) {
                                mediaPlayer.seekTo(seekPosition);
                                seekPosition = 0;
                                for (PlayerListener listener : listeners) {
                                    // Progress is given in thousandths from integer math; for
                                    // example, 30000 ms of 120000 ms gives 30000*1000/120000 =
                                    // 250.
                                    listener.onSeekComplete(AudioPlayer.this, resumeState.positionMs * 1000 / resumeState.durationMs);
                                }
                            }
                        }
                    } else {
                        // Normal path: notify listeners, start playback and begin the 50 ms
                        // progress poll.
                        dispatchStarted();
                        mediaPlayer.start();
                        progressHandler.sendEmptyMessage(progressMessage);
                    }
                    // Cleared last, so getDuration still returns 0 during the listener calls
                    // above.
                    preparing = false;
                }
            });
            mediaPlayer.setOnCompletionListener(this);
        } else {
            // A reused player is stopped if it is playing and reset to the idle state, because
            // setDataSource is only accepted in that state.
            if (mediaPlayer.isPlaying()) {
                stopMedia();
            }
            mediaPlayer.reset();
            dispatchReset();
        }

        try {
            // Clears flags left over from the previous source, so an old stop or pause does not
            // apply to the new one.
            stopOnPrepare = false;
            seekOnPrepare = false;

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            ResourceCache resourceCache = ResourceCache.getInstance(context);
            // During an active call the new source plays at one eighth of full volume; the call
            // listener sets it back to full when the line goes idle.
            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                mediaPlayer.setVolume(0.125f, 0.125f);
            }
            // Uses a locally cached copy when there is one, and otherwise streams from the path.
            if (resourceCache.isCached(path)) {
                mediaPlayer.setDataSource(resourceCache.resolveLocalPath(path));
            } else {
                mediaPlayer.setDataSource(path);
            }

            // prepareAsync returns at once, and onPrepared fires later to finish the work.
            mediaPlayer.prepareAsync();
            preparing = true;
            MediaPlayerManager.getInstance().setAudioPlayer(this);

            dispatchSourceChange(mediaId, sourceName);

            currentMediaId = mediaId;
            currentPath = path;

            // Only sessions started by the alarm post this notification, with the media id as its
            // text.
            if (alarmTriggered) {
                showNotification(currentMediaId);
            }
        } catch (IOException e) {
            ErrorHandler.reportThrowable(e);
        }
    }

    /**
     * Kept in registration order; a listener added twice receives each event twice.
     */
    private List<PlayerListener> listeners = new ArrayList<>();

    private void dispatchSourceChange(String mediaId, String name) {
        for (PlayerListener listener : listeners) {
            listener.onSourceChanged(this, mediaId, name);
        }
    }

    private void dispatchSongChange(Post song, boolean completed) {
        for (PlayerListener listener : listeners) {
            listener.onSongChanged(this, song, completed);
        }
    }

    private void dispatchStarted() {
        for (PlayerListener listener : listeners) {
            listener.onStarted(this);
        }
    }

    private void dispatchPaused() {
        for (PlayerListener listener : listeners) {
            listener.onPaused(this);
        }
    }

    private void dispatchStopped() {
        for (PlayerListener listener : listeners) {
            listener.onStopped(this);
        }
    }

    private void dispatchReset() {
        for (PlayerListener listener : listeners) {
            listener.onReset(this);
        }
    }

    private void dispatchProgress(float progress) {
        for (PlayerListener listener : listeners) {
            listener.onProgress(progress);
        }
    }

    /**
     * Progress values passed to onProgress and onSeekComplete are in thousandths, from 0 to 1000.
     */
    public interface PlayerListener {
        void onSourceChanged(AudioPlayer audioPlayer, String mediaId, String sourceName);

        void onStarted(AudioPlayer audioPlayer);
        void onPaused(AudioPlayer audioPlayer);
        void onStopped(AudioPlayer audioPlayer);
        void onResumed(AudioPlayer audioPlayer);
        void onSongChanged(AudioPlayer audioPlayer, Post song, boolean completed);
        void onSeekComplete(AudioPlayer audioPlayer, float progress);
        void onProgress(float progress);
        void onReset(AudioPlayer audioPlayer);
    }

    public void addListener(PlayerListener listener) {
        // Null listeners are ignored, so the dispatch loops never receive null.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void addPlayerListener(PlayerListener listener) { addListener(listener); }

    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * While preparing, it reports 0 and polls again after 50 ms. Once prepared, it reports
     * progress and polls again only while playing and below 1000. Otherwise it stops polling and
     * reports 0 unless paused, so a pause leaves the last progress value in place.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == progressMessage) {
                if (!isPreparing()) {
                    float progress = getProgress();
                    if (progress < 1000 && mediaPlayer != null && mediaPlayer.isPlaying()) {
                        progressHandler.sendEmptyMessageDelayed(progressMessage, 50);
                        dispatchProgress(progress);
                    } else {
                        if (!isPaused()) {
                            dispatchProgress(0);
                        }
                    }
                } else {
                    progressHandler.sendEmptyMessageDelayed(progressMessage, 50);
                    dispatchProgress(0);
                }
            }
        }
    };

    public boolean isPreparing() {
        return preparing;
    }

    /**
     * Returns thousandths of the duration; for example, 45000 ms into a 180000 ms track gives
     * 45000*1000/180000 = 250.
     */
    public float getProgress() {
        int total = getDuration();
        // A duration of 0 covers both a missing player and one still preparing, so the division
        // below never divides by zero and never dereferences a null player.
        if (total == 0) {
            return 0;
        }
        int current = mediaPlayer.getCurrentPosition();
        return current * 1000 / total;
    }

    /**
     * Stops playback and gives listeners a copy of the current song with completed=false. While
     * preparing, the MediaPlayer cannot be stopped, so it only sets stopOnPrepare and returns,
     * leaving paused unchanged.
     */
    public void stopMedia() {
        if (mediaPlayer != null) {

            if (playStateListener != null) {
                playStateListener.onPlayStateChanged(playMode, false, sourceId);
            }

            // Polling is removed first, so no progress update arrives after the stop.
            progressHandler.removeMessages(progressMessage);

            if (preparing) {
                stopOnPrepare = true;
                return;
            } else {
                mediaPlayer.stop();
                if (currentSong != null) {
                    // Listeners receive a new Post built from the song's JSON, not the currentSong
                    // object itself.
                    Post copy = new Post(currentSong.getJson());
                    dispatchSongChange(copy, false);
                }
            }
        }

        paused = false;
    }

    /**
     * Stops playback, then clears the current song, media id and source id and reports stopped.
     */
    public void stopAndReset() {
        stopMedia();
        resetPlayback();
    }

    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Frees the native player; the next prepareSource builds a new one and registers its callbacks
     * again.
     */
    public void releasePlayer() {
        paused = false;

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                stopMedia();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * MediaPlayer has no valid duration before preparation completes, so 0 is returned until then.
     */
    public int getDuration() {
        if (mediaPlayer != null && !isPreparing()) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    /**
     * During preparation it sets seekOnPrepare, so onPrepared reports paused and does not start.
     * Otherwise it stops polling, pauses the player if it is playing, and always reports paused.
     */
    public void pausePlayback() {
        if (mediaPlayer != null) {

            if (playStateListener != null) {
                playStateListener.onPlayStateChanged(playMode, false, sourceId);
            }

            if (preparing) {
                seekOnPrepare = true;
                paused = true;
            } else {
                progressHandler.removeMessages(progressMessage);
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                dispatchPaused();
                paused = true;
            }
        }
    }

    /**
     * The value goes straight to MediaPlayer.seekTo, so it is a position in milliseconds, not a
     * progress fraction.
     */
    public void seekTo(int progress) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(progress);
        }
    }

    public void resumePlayback() {
        if (mediaPlayer != null) {
            MediaPlayerManager.getInstance().setAudioPlayer(this);

            if (preparing) {
                // onPrepared starts playback itself once preparation finishes.
                seekOnPrepare = false;
            } else {
                // Restarts playback and the progress poll that pausePlayback had removed.
                mediaPlayer.start();
                progressHandler.sendEmptyMessage(progressMessage);
            }
            paused = false;

            // onResumed is sent even when playback is resumed during preparation, before any audio
            // has started.
            for (PlayerListener listener : listeners) {
                listener.onResumed(this);
            }

            if (playStateListener != null) {
                playStateListener.onPlayStateChanged(playMode, true, sourceId);
            }

        }
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * A snapshot of the current source; positionMs and durationMs stay 0 unless the player was
     * playing or paused when the snapshot was taken.
     */
    public class PlaybackState {
        public String path;
        public String mediaId;
        public String sourceTag;
        public boolean playing;
        public int positionMs;
        public int durationMs;
        public Post song;
    }

    public PlaybackState saveState() {
        // Returns null when there is no player, so callers must check for it before restoring.
        if (mediaPlayer == null) {
            return null;
        }

        PlaybackState state = new PlaybackState();
        state.path = currentPath;
        state.mediaId = currentMediaId;
        state.sourceTag = sourceName;
        state.playing = mediaPlayer.isPlaying();
        // A stopped or still-preparing player leaves the position and duration at 0.
        if (state.playing || isPaused()) {
            state.positionMs = mediaPlayer.getCurrentPosition();
            state.durationMs = getDuration();
        }
        state.song = currentSong;

        return state;
    }

    /**
     * The flags must be set after prepareSource, because prepareSource clears seekOnPrepare. Since
     * onPrepared runs later, it sees these values and pauses at the saved position instead of
     * starting.
     */
    private void restoreState(PlaybackState state) {
        sourceName = state.sourceTag;
        prepareSource(this, state.path, state.mediaId, state.sourceTag);
        seekOnPrepare = true;
        seekPosition = state.positionMs;
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every focus change falls through to break, so no focus event pauses or ducks playback
        // here.
        switch (focusChange) {
            case android.media.AudioManager.AUDIOFOCUS_GAIN:
            case android.media.AudioManager.AUDIOFOCUS_LOSS:
            case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            default:
                break;
        }
    }

    /**
     * Clients in the same process cast the IBinder from onBind and call getService to reach this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public AudioPlayer getService() {
            return AudioPlayer.this;
        }
    }

    private LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Listeners receive a copy of the finished song with completed=true before the next step
        // is chosen.
        dispatchSongChange(new Post(currentSong.getJson()), true);

        if (playAll) {
            if (!advancing) {
                // Posting delays playNext until after MediaPlayer's completion callback has
                // returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        playNext();
                    }
                });
            }
        } else {
            // Without playAll, playback ends here; the media id is cleared and listeners are told
            // it has stopped.
            currentMediaId = "";
            dispatchStopped();
            if (advancing) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        advanceAndRestore();
                        advancing = false;
                    }
                });
            }
        }
    }

    /**
     * Any state other than idle, such as ringing or off-hook, pauses playback if it is playing and
     * marks pausedByCall. Idle restores full volume and resumes only if a call caused the pause
     * and the player is still paused.
     */
    private PhoneStateListener callStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // restore to original state
                    if (mediaPlayer != null) {
                        mediaPlayer.setVolume(1f, 1f);
                    }
                    if (pausedByCall && isPaused()) {
                        resumePlayback();
                    }
                    pausedByCall = false;
                    break;

                default:
                    if (isPlaying()) {
                        pausePlayback();
                        pausedByCall = true;
                    }
            }
        }
    };

    /**
     * Registers the call listener and takes a partial wake lock and a full Wi-Fi lock, which are
     * held until onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        acquireWakeLock(this);

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AlarmWifiLock");
        wifiLock.acquire();

        Logger.logDebug("Alarm", "start AudioPlayer service");
    }

    @Override
    public void onDestroy() {
        // The player is released before the call listener is removed, and the locks are released
        // last.
        releasePlayer();
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);

        Logger.logDebug("Alarm", "destroy AudioPlayer service");

        wifiLock.release();
        releaseWakeLock();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent i, int flags, int startId) {
        // Only the alarm action, and only while nothing is playing, starts an alarm session; any
        // other start just logs and falls through to the default return value.
        if (i != null && "com.privoza.client.ALARM_ALERT".equals(i.getAction()) && !isPlaying()) {
            alarmTriggered = true;

            startAlarmForeground();

            retryCount = 0;

            // 获取起床铃声数据
            final int studentId = i.getIntExtra("studentId", 0);
            fetchGetUpRadio(studentId);
            // START_STICKY asks the system to recreate the service if it is killed while the alarm
            // session is running.
            return Service.START_STICKY;
        } else {
            Logger.logDebug("Alarm", "start AudioPlayer service again");
        }
        return super.onStartCommand(i, flags, startId);
    }

    /**
     * Requests the wake-up playlist for the student id and logs the Wi-Fi state with each
     * response. On success it starts a CD-mode playlist, or plays the bundled song if no entry has
     * audio. On error it retries after 500 ms while retryCount is below 3, which makes four
     * requests in all, and then falls back to the bundled song.
     */
    private void fetchGetUpRadio(final int studentId) {

        if (studentId != 0) {
            final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            new RequestBuilder(String.format("v3/students/%d/getUpRadio", studentId))
                    .get(new RequestBuilder.ResponseListener() {
                        @Override
                        public void onResponse(RequestBuilder request, ApiException err, JsonModel response) {
                            Logger.logFormat("Alarm", "get getup radio data: %d", retryCount);

                            Logger.logFormat("Alarm", "WiFi state: %d", wm.getWifiState());
                            WifiInfo wifiInfo = wm.getConnectionInfo();
                            if (wifiInfo != null) {
                                Logger.logFormat("Alarm", "WiFi info: %s", wifiInfo.toString());
                            }

                            if (err == null) {
                                List<Post> songs = response.getList(Post.class, "songs");
                                if (!startPlaylist(PlayMode.CD, songs, "起床闹钟", 0)) {
                                    playWakeupSong();
                                }
                                // This runs after startPlaylist has already started the first
                                // song, so loop and shuffle only take effect when playNext wraps
                                // around, and they are also set when the fallback song plays.
                                setLoopAndShuffle(true, true);
                            } else {
                                Logger.logDebug("Alarm", "get getup radio data, err = " + Log.getStackTraceString(err));
                                if (retryCount < 3) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            retryCount += 1;
                                            fetchGetUpRadio(studentId);
                                        }
                                    }, 500);
                                } else {
                                    playWakeupSong();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Uses a separate MediaPlayer that is already prepared by create, apart from the main player
     * and its listeners, and releases itself when it finishes.
     */
    private void playWakeupSong() {
        final MediaPlayer wakeupPlayer = MediaPlayer.create(this, R.raw.wakeup_song_short);
        wakeupPlayer.start();
        Logger.logDebug("Alarm", "start playing wakeup song");
        wakeupPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                wakeupPlayer.release();
            }
        });
        wakeupPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.logFormat("Alarm", "play wakeup song error: what=%d, extra=%d", what, extra);
                // Returning false makes MediaPlayer call the completion listener, which then
                // releases the player.
                return false;
            }
        });
    }

    /**
     * Uses notification id 1, the same id as the foreground notification, so it replaces that
     * notification. FLAG_NO_CLEAR keeps it from being dismissed, and tapping it opens
     * BroadcastActivity with the alarm action.
     */
    private void showNotification(String message) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, BroadcastActivity.class).setAction("com.privoza.client.ALARM_ALERT"), 0);
        Notification.Builder n = new Notification.Builder(this).setSmallIcon(R.drawable.ic_app_share).setStyle(new Notification.BigTextStyle()).setContentTitle(getString(R.string.app_name)).setContentText(message).setTicker(message);
        n.setContentIntent(intent);
        Notification notification = n.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(1, notification);
    }

    private void startAlarmForeground() {
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, BroadcastActivity.class).setAction("com.privoza.client.ALARM_ALERT"), 0);
        Notification.Builder n = new Notification.Builder(this).setSmallIcon(R.drawable.ic_app_share).setStyle(new Notification.BigTextStyle()).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.wake_up_alarm)).setTicker(getString(R.string.wake_up_alarm));
        n.setContentIntent(intent);
        Notification n2 = n.build();
        n2.flags |= Notification.FLAG_AUTO_CANCEL;
        // Makes the service a foreground service for the alarm session, with the wake-up text as
        // its notification.
        startForeground(1, n2);
    }

    public interface PlayStateListener {
        void onPlayStateChanged(PlayMode playMode, boolean isPlaying, int sourceId);
    }

    public void setLoopAndShuffle(boolean loop, boolean shuffle) {
        loopEnabled = loop;
        shuffleEnabled = shuffle;
    }

    public boolean hasPrevious() {
        // There is no backward wrap, even with loop on; at index 0 this returns false.
        return playlist.size() != 0 && currentIndex > 0;
    }

    public boolean hasNext() {
        int count = playlist.size();
        // With loop on, any non-empty list has a next song. Otherwise, for example, 3 songs at
        // index 2 give 2+1 < 3, which is false.
        return count != 0 && (loopEnabled || currentIndex + 1 < count);
    }

    /**
     * Moves the index forward by one, then reloads the saved state's path and seeks to its saved
     * position.
     */
    private void advanceAndRestore() {
        currentIndex += 1;
        restoreState(resumeState);
    }

    /**
     * Clears the current song's identity and reports stopped; the MediaPlayer itself is left
     * untouched.
     */
    private void resetPlayback() {
        currentMediaId = "";
        currentSong = null;
        sourceId = 0;

        if (playStateListener != null) {
            playStateListener.onPlayStateChanged(playMode, false, sourceId);
        }

        dispatchStopped();
    }

    public void playPrevious() {
        if (hasPrevious()) {
            currentIndex -= 1;
            playIndex(currentIndex);
        }
    }

    /**
     * Without a next song it resets. Otherwise it steps forward, or wraps to 0 after shuffling
     * when shuffle is on. For example, 3 songs at index 2 with loop on wrap to index 0.
     */
    public void playNext() {
        if (!hasNext()) {
            resetPlayback();
        } else {
            if (currentIndex + 1 < playlist.size()) {
                currentIndex += 1;
            } else {
                if (shuffleEnabled) {
                    // Shuffles the service's own list in place, so callers of getPlaylist see the
                    // new order.
                    Collections.shuffle(playlist);
                }
                currentIndex = 0;
            }
            playIndex(currentIndex);
        }
    }

    public void playIndex(int index) {
        // An index out of range does nothing; currentSong is set before prepareSource, so
        // onCompletion and stopMedia can see it.
        if (index >= 0 && index < ListUtils.size(playlist)) {
            this.currentIndex = index;
            Post song = playlist.get(currentIndex);
            currentSong = song;
            // The id comes from the hash of "playlist" plus the audio URL and is set only for
            // lists with more than one song; a one-song list keeps the previous id.
            if (ListUtils.size(playlist) != 1) {
                setPlaylistId(("playlist" + song.getAudioUrl()).hashCode());
            }
            prepareSource(this, song.getAudioUrl(), song.getName(this), sourceName);

            if (playMode == PlayMode.CD) {
                Map<String, Object> data = new HashMap<>();
                data.put("resId", song.getId());
                data.put("name", song.getString("name"));
            }
        }
    }

    /**
     * Returns the service's own list, so changes made by the caller affect playback order.
     */
    public List<Post> getPlaylist() {
        return playlist;
    }

    public boolean startPlaylist(PlayMode playMode, List<Post> playlist, String sourceName, int sourceId) {
        // An empty or null input returns false before anything changes.
        if (ListUtils.size(playlist) == 0) {
            return false;
        }

        // The old playlist is cleared before filtering, so if no post has audio the method returns
        // false with the playlist already empty.
        this.playlist.clear();
        for (Post post : playlist) {
            if (post.hasAudio()) {
                this.playlist.add(post);
            }
        }

        if (ListUtils.size(this.playlist) == 0) {
            return false;
        }

        this.playMode = playMode;
        this.sourceId = sourceId;

        if (playStateListener != null) {
            playStateListener.onPlayStateChanged(playMode, true, sourceId);
        }

        this.sourceName = sourceName;

        // -1 together with a non-empty list makes the following playNext select index 0.
        currentIndex = -1;
        // SINGLE skips setting playAll and leaves whatever value an earlier playlist set.
        if (playMode != PlayMode.SINGLE) {
            playAll = true;
        }

        playNext();
        return true;
    }

    public void setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
    }

    /**
     * Within this class only SINGLE, which skips setting playAll, and CD, which the alarm uses,
     * are tested.
     */
    public static enum PlayMode {
        TIMELINE,
        MY_ALL,
        CHILD_ALL,
        SINGLE,
        CD,
    }
}
