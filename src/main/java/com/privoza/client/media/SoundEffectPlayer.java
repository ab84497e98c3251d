/*
 * Plays short sounds through one static SoundPool, created on first use, and caches the pool's
 * sound id for each path so each file or asset is loaded once. load, preload and getSoundId all
 * resolve a path to an id, loading it when it is not cached; play does the same and then plays the
 * sound. A failed load yields -1 and is not cached, so it is retried on the next call.
 */
package com.privoza.client.media;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.privoza.client.TxpApp;

import java.util.HashMap;

public class SoundEffectPlayer {
    private static SoundPool soundPool;
    private static HashMap<String, Integer> soundIds;

    private static int playSound(int sound) {
        // Plays at full volume on both channels, priority 1, no loop and normal rate.
        return soundPool.play(sound, 1, 1, 1, 0, 1f);
    }

    public static int getSoundId(String assetPath) {
        if (soundPool == null) {
            initPool();
        }
        Integer soundId = soundIds.get(assetPath);
        if (soundId == null) {
            soundId = loadSound(assetPath);
            if (soundId != -1) {
                soundIds.put(assetPath, soundId);
            }
        }
        return soundId;
    }

    public static int load(String assetPath) { return getSoundId(assetPath); }

    public static int preload(String assetPath) { return getSoundId(assetPath); }

    private static void initPool() {
        if (soundPool == null) {
            // At most three sounds play at once, on the music stream.
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 5);
            soundIds = new HashMap<>();
        }
    }

    public static void play(String assetPath) {
        if (soundPool == null) {
            initPool();
        }
        Integer soundId = soundIds.get(assetPath);
        if (soundId != null) {
            playSound(soundId);
        } else {
            soundId = getSoundId(assetPath);
            if (soundId != -1) {
                playSound(soundId);
            }
        }
    }

    private static int loadSound(String assetPath) {
        int soundId = -1;
        try {
            // A leading slash is taken as a file path; anything else is opened from the app's
            // assets.
            if (assetPath.startsWith("/")) { // absolute file path
                soundId = soundPool.load(assetPath, 0);
            } else {
                AssetFileDescriptor afd = TxpApp.instance.getAssets().openFd(assetPath);
                soundId = soundPool.load(afd, 0);
            }
        } catch (Exception ex) {
            Log.e("Sound", "error: " + ex.getMessage(), ex);
        }
        // A zero id is mapped to -1 so that callers check a single failure value.
        if (soundId == 0) {
            soundId = -1;
        }
        return soundId;
    }

}
