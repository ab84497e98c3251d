package com.privoza.client;

import android.os.Looper;

import com.privoza.client.model.Preferences;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend replacement once for the test JVM, brings its store back to the seed before
 * each test and points the app's own host preference at it.
 */
public final class TestBackend {
    private static server.Backend backend;

    public static server.Backend start() {
        if (backend == null) {
            backend = server.Backend.start(0);
        }
        backend.reset();
        Preferences.putString("hostIp", "127.0.0.1:" + backend.port());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return backend;
    }

    /** Idles the main looper until the condition holds: network answers arrive from other threads. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }
}
