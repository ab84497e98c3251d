/*
 * Adds audio playback from a bound AudioPlayer service to the paragraph test, and tracks answer
 * images loading alongside it. onCreate binds the service, and audioConnection stores the player
 * once it connects, so every playback method checks it for null first. openTestScore queues the
 * paragraph audio as a one-item playlist. resumeAudio seeks to the currentPage timestamp and
 * plays, and the progress listener pauses and calls onFinished once the timedPage timestamp is
 * reached. checkAllLoaded routes each answer image through imageListener2, which starts the test
 * when images and audio are both ready, or shows one failure dialog.
 */
package com.privoza.client.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.privoza.client.media.AudioPlayer;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseAudioActivity extends ParagraphTestActivity {
    private AudioPlayer audioPlayer;
    private Map<String, Boolean> portraitImages = new HashMap<>();
    /**
     * Set false when a playlist starts and true when the player reports a stop. resumeAudio also
     * replays while it is true, not only while the player is paused.
     */
    private boolean audioReady2;
    private double startTime2;
    /**
     * The "timestamp" string of each page holds seconds. currentPage gives where resumeAudio
     * starts, and timedPage gives where playback is cut off.
     */
    protected JsonModel currentPage, timedPage;

    protected com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener2 = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
            loadedImageCount++;

            // Uses >= so the check holds from the last expected image on. For example, with
            // imageTotal 3 the third completion sets imagesReady and, if audioReady is already
            // set, closes the dialog and starts the test.
            if (loadedImageCount >= imageTotal) {
                imagesReady = true;
                if (audioReady) {
                    loadingDialog2.dismiss();
                    startTest();
                }
            }
            updateLoadingText();

            loadingUrls.remove(imageUri);
            // A square bitmap counts as not portrait: 400 by 400 stores false, while 300 wide by
            // 500 high stores true.
            Boolean isPortrait = loadedImage.getHeight() > loadedImage.getWidth();
            if (isPortrait) {
                portraitImages.put(imageUri, true);
            } else {
                portraitImages.put(imageUri, false);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            // failureShown keeps several failing images from stacking dialogs. Only the first
            // failure dismisses the loading dialog and shows the failure dialog.
            if (!failureShown) {
                failureShown = true;
                loadingDialog2.dismiss();
                showFailureDialog();
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    private AudioPlayer.PlayerListener playbackListener = new AudioPlayer.PlayerListener() {
        @Override
        public void onStarted(AudioPlayer player) {

        }

        @Override
        public void onStopped(AudioPlayer player) {
            audioReady2 = true;
            updateCoinCount();
        }

        @Override
        public void onReset(AudioPlayer player) {

        }

        @Override
        public void onProgress(float progress) {
            int positionInMilliseconds = audioPlayer.getCurrentPosition();
            if (timedPage != null) {
                // Compares milliseconds against the page's seconds. For example, a timestamp of
                // "12.5" stops playback once the position reaches 12500 ms. While timedPage is
                // null, playback is never cut off.
                if (positionInMilliseconds >= Float.valueOf(timedPage.getString("timestamp")) * 1000) {
                    audioPlayer.pausePlayback();
                    onFinished();
                }
            }
        }

        @Override
        public void onPaused(AudioPlayer player) {

        }

        @Override
        public void onResumed(AudioPlayer player) {

        }

        @Override
        public void onSeekComplete(AudioPlayer player, float progress) {

        }

        @Override
        public void onSongChanged(AudioPlayer player, Post post, boolean isPost) {

        }

        @Override
        public void onSourceChanged(AudioPlayer player, String sourceName, String sourceId) {

        }

    };

    /**
     * Does nothing while the service is unbound. The listener added by an earlier call is removed
     * first, so the one removal in onDestroy leaves none behind on the shared player.
     */
    protected void openTestScore() {
        if (audioPlayer != null) {
            ArrayList<Post> posts = new ArrayList<>();
            Post p = new Post();
            p.putString("audioUrl", paragraph2.getAudio());
            p.putString("name", "test");
            posts.add(p);
            audioPlayer.startPlaylist(AudioPlayer.PlayMode.SINGLE, posts, "", 0);
            audioPlayer.removeListener(playbackListener);
            audioPlayer.addListener(playbackListener);
            // Cleared after the playlist starts, so resumeAudio does nothing until the player
            // pauses or reports a stop.
            audioReady2 = false;
        }
    }

    protected void resumeAudio() {
        if (audioPlayer != null) {
            // Restarts from the page start when paused midway or after the clip has stopped. A
            // clip that is still playing is left alone.
            if (audioPlayer.isPaused() || audioReady2){
                startTime2 = Double.valueOf(currentPage.getString("timestamp"));
                // Seconds become whole milliseconds by truncation: "3.25" seeks to 3250, and
                // "3.2504" also seeks to 3250.
                audioPlayer.seekTo((int)(startTime2 * 1000));
                audioPlayer.resumePlayback();
            }
        }
    }

    protected void pauseAudio() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.pausePlayback();
        }
    }

    protected ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // bindService connects asynchronously, so audioPlayer stays null from onCreate until
            // this callback runs, and the playback methods do nothing in that gap.
            audioPlayer = ((AudioPlayer.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioPlayer = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, AudioPlayer.class);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the player is released, so no playback callback reaches
        // this activity afterwards. The unbind runs only when a player was connected.
        if (audioPlayer != null) {
            audioPlayer.removeListener(playbackListener);
            audioPlayer.releasePlayer();
            unbindService(audioConnection);
            audioPlayer = null;
        }
        super.onDestroy();
    }

    public abstract void onFinished();

    public abstract void updateCoinCount();

    @Override
    protected void checkAllLoaded() {
        super.checkAllLoaded();
        // Runs after the superclass check and sends the "image" URL of each answer through
        // imageListener2, so the completion and failure handling above applies to those images.
        for (JsonModel a : answers) {
            String url = a.getString("image");
            preloadImageWithListener(url, imageListener2);
        }
    }
}
