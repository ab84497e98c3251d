package com.privoza.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.privoza.client.alarm.AlarmSettings;
import com.privoza.client.media.MediaPlayerManager;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.ClassRepository;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.ModelCache;
import com.privoza.client.model.PracticeManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.WordCache;
import com.privoza.client.network.HttpHelper;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.ResourceCache;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend replacement once for the test JVM, brings its store back to the seed before
 * each test, points the app's own host preference at it and starts each test logged out.
 */
public final class TestBackend {
    public static final String TEACHER = "88880001";
    private static server.Backend backend;

    /**
     * Port 0 is passed, and the port actually taken is read back through port() for the host
     * preference.
     */
    public static server.Backend start() {
        if (backend == null) {
            backend = server.Backend.start(0);
        }
        backend.reset();
        Preferences.putString("hostIp", "127.0.0.1:" + backend.port());
        // The media shadow needs info for each source. Every source here lasts 1000 ms and
        // prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each test is a fresh start of the app: its singletons (and what they cached) go.
        for (Class<?> singleton : new Class<?>[]{AccountManager.class, ModelCache.class, WordCache.class,
                ClassRepository.class, PracticeManager.class, ResourceCache.class, AlarmSettings.class, MediaPlayerManager.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                // Only a static field of the class's own type, the instance holder, is nulled.
                // Such a field must not be final, or set throws and the test fails.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == singleton) {
                    field.setAccessible(true);
                    try {
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        // The user is cleared on the new AccountManager before the token update, so no session
        // from an earlier test is sent.
        AccountManager.getInstance().clearUser();
        HttpHelper.updateSessionToken();
        return backend;
    }

    public static server.Backend backend() {
        return backend;
    }

    /** Idles the main looper until the condition holds: network answers arrive from other threads. */
    public static void idleUntil(BooleanSupplier condition) {
        // Polls for at most 10 s, every 20 ms. Idling before the first check means a condition
        // that is already met returns without sleeping.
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

    /** Calls the backend as the app does and waits for the answer. */
    public static JsonModel call(RequestBuilder request, String method) {
        final AtomicReference<Object[]> answer = new AtomicReference<>();
        // The answer is stored as [error, result]. The AtomicReference carries it from the thread
        // that delivers it.
        RequestBuilder.ResponseListener listener = (task, e, result) -> answer.set(new Object[]{e, result});
        switch (method) {
            case "GET": request.get(listener); break;
            case "PUT": request.put(listener); break;
            case "DELETE": request.delete(listener); break;
            // Any other method name is sent as a POST with the timeout.
            default: request.postWithTimeout(listener);
        }
        idleUntil(() -> answer.get() != null);
        // A backend error fails the test here instead of returning null.
        assertNull("backend error", answer.get()[0]);
        return (JsonModel) answer.get()[1];
    }

    /** Logs in with an SMS code as SmsVerifyActivity does, and stores the user as it does. */
    public static void login(String mobile) {
        // The code request must come first, because lastSmsCode reads the code sent to this
        // number.
        call(new RequestBuilder("requestSmsCode").putParam("mobile", mobile).putParam("appId", "student"), "POST");
        JsonModel result = call(new RequestBuilder("loginSms").putParam("mobile", mobile)
                .putParam("code", backend.lastSmsCode(mobile)), "POST");
        AccountManager.getInstance().replaceUser(result.getModelValue("user").getJson());
    }

    /** The screen that the given one started last, created as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so a second follow from the same
        // screen gets the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
