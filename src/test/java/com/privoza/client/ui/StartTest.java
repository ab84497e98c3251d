/*
 * Drives the app's entry screens under Robolectric against TestBackend, which setUp starts before
 * each test. The splash screen is moved forward on the main looper's virtual clock, and the intent
 * it starts is read from its shadow. That intent then builds the next activity, so each test
 * follows the same navigation a real launch would.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.model.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Launch and the welcome screen, as a logged-out user starts the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestBackend.start();
    }

    @Test
    public void loggedOutLaunchShowsWelcomeScreenAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Splash navigation must happen between 700 and 900 ms of virtual time: nothing has
        // started after 700 ms, and MainActivity has started once 200 more have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.btn_login));
        assertNotNull(main.findViewById(R.id.btn_register));
    }

    @Test
    public void welcomeScreenOpensLoginAndRegisterAndLoadsIntroVideo() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final VideoView video = main.findViewById(R.id.video_view);
        // The intro video URL is set asynchronously, so the looper idles until the VideoView has
        // one; the prefix check only requires a local HTTPS address on any port.
        TestBackend.idleUntil(() -> shadowOf(video).getVideoURIString() != null);
        assertEquals(true, shadowOf(video).getVideoURIString().startsWith("https://127.0.0.1:"));

        main.findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_register).performClick();
        assertEquals(MobileLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Register also stores role choice 1 in preferences; using -1 as the default makes a
        // missing value fail the check.
        assertEquals(1, Preferences.getInt("choose_role", -1));
    }

    @Test
    public void loggedInLaunchAsksUserInfoAndRoutesOn() {
        TestBackend.login(TestBackend.TEACHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // For a logged-in teacher the splash first waits past its delay, then keeps idling until
        // it finishes after the user-info round trip, and routes to JoinClassActivity with the
        // join-for-login action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        TestBackend.idleUntil(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(JoinClassActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("action_join_for_login", next.getAction());
    }
}
