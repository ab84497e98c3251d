/*
 * Holds one shared manager, created lazily by getInstance, that owns a MediaPlayer made when the
 * manager is built. setAudioPlayer first releases that MediaPlayer if it still exists, then stores
 * the given AudioPlayer. Releasing notifies and drops any release listener and leaves the field
 * null, so later calls only swap the AudioPlayer.
 */
package com.privoza.client.media;

import android.media.MediaPlayer;

public class MediaPlayerManager {
    private static MediaPlayerManager instance;
    private boolean ready = false;
    private MediaPlayerManager.PlayerReleaseListener listener;
    private AudioPlayer audioPlayer;
    private MediaPlayer mediaPlayer = new MediaPlayer();

    public interface PlayerReleaseListener {
        /**
         * Called when the player has been released.
         *
         * @param mediaPlayer the player, or null.
         */
        public void onPlayerReleased(MediaPlayer mediaPlayer);
    }

    public static MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager();
        }
        return instance;
    }

    /**
     * Failures in stop and release are swallowed, so the listener is still told and the field is
     * still cleared.
     */
    private void releasePlayer() {
        try {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        } catch (Exception ignored) {
        }
        try {
            mediaPlayer.release();
        } catch (Exception ignored) {
        }
        if (listener != null) {
            listener.onPlayerReleased(null);
            listener = null;
        }
        mediaPlayer = null;
    }

    public void setAudioPlayer(AudioPlayer player) {
        if (this.mediaPlayer != null) {
            releasePlayer();
        }
        this.audioPlayer = player;
    }
}
