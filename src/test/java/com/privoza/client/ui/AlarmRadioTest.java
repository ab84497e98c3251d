/*
 * Robolectric tests of the wake-up alarm, the radio player and a push notification tap, run
 * against TestBackend. setUp resets the backend and logs in a parent. It then creates a child on
 * the backend and registers it with AccountManager, so screens that take a studentId find that
 * child. Alarm tests drive the settings and repeat screens and read the shadow AlarmManager, then
 * send the alarm's saved broadcast to check the radio start or that no alarm is armed again.
 * Network answers arrive on other threads, so each wait goes through TestBackend.idleUntil.
 */
package com.privoza.client.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.TestBackend;
import com.privoza.client.media.AudioPlayer;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Student;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wake-up alarm, the radio and a push notification's tap. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRadioTest {
    private Application app;
    private int studentId;

    @Before
    public void setUp() {
        // This must run first: it resets the backend and the app singletons and logs out, so each
        // test starts from the seed.
        TestBackend.start();
        app = RuntimeEnvironment.getApplication();
        TestBackend.login("13800000021");
        // The POST runs as the logged-in parent, and its answer holds the created child under
        // "student".
        JsonModel result = TestBackend.call(new RequestBuilder("students").putParam("name", "小明").putParam("roleName", "妈妈"), "POST");
        Student child = result.getModel(Student.class, "student");
        // Registering the child locally lets the screens opened with this studentId find it
        // without another fetch.
        AccountManager.getInstance().addStudent(child);
        studentId = child.getId();
    }

    private static ShadowAlarmManager alarms(Context context) {
        // The shadow lets tests read scheduled alarms without any real timer running.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private Context setAlarm(boolean on) {
        // Opens each sub-screen and backs out of it unchanged, then backs out of settings. The
        // alarm is read only after this returns, and the returned screen serves as the Context.
        AlarmSettingsActivity settings = Robolectric.buildActivity(AlarmSettingsActivity.class,
                new Intent(app, AlarmSettingsActivity.class).putExtra("studentId", studentId)).setup().get();
        ((Switch) settings.findViewById(R.id.alarm_switch)).setChecked(on);
        settings.findViewById(R.id.alarm_repeat).performClick();
        TestBackend.follow(settings, AlarmRepeatActivity.class).onBackPressed();
        settings.findViewById(R.id.alarm_content).performClick();
        TestBackend.follow(settings, AlarmContentActivity.class).onBackPressed();
        settings.onBackPressed();
        return settings;
    }

    @Test
    public void alarmIsScheduledAtItsTimeFiresTheRadioAndSurvivesReboot() {
        // Switching it on schedules the next weekday 07:20, off cancels it.
        Context ctx = setAlarm(true);
        // Only the next alarm is checked, and its time is read back through a Calendar in the
        // default time zone.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(ctx).peekNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(20, at.get(Calendar.MINUTE));
        assertTrue(at.get(Calendar.DAY_OF_WEEK) >= Calendar.MONDAY && at.get(Calendar.DAY_OF_WEEK) <= Calendar.FRIDAY);

        // The alarm's broadcast reaches AlarmReceiver, which starts AudioPlayer on the child's radio.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        TestBackend.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AudioPlayer.class.getName(), start.getComponent().getClassName());
        assertEquals(studentId, start.getIntExtra("studentId", 0));
        // The started Intent is replayed into a real service instance, with flags 0 and start id
        // 1.
        AudioPlayer player = Robolectric.buildService(AudioPlayer.class, start).create().startCommand(0, 1).get();
        TestBackend.idleUntil(() -> player.getPlaylist() != null && !player.getPlaylist().isEmpty());
        assertNotNull(player.currentSong);

        // After a reboot the boot receiver arms it again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        TestBackend.idleUntil(() -> alarms(app).peekNextScheduledAlarm() != null);
        // The re-armed alarm must have the same trigger time as before the reboot.
        assertEquals(alarm.getTriggerAtMs(), alarms(app).peekNextScheduledAlarm().getTriggerAtMs());

        // Switching off through the same flow must leave nothing scheduled.
        assertNull(alarms(setAlarm(false)).peekNextScheduledAlarm());
    }

    @Test
    public void noRepeatDayStaysChosenWhenTheRepeatScreenIsOpenedAgain() {
        // Unticking Monday to Friday means the alarm never repeats, also after reopening.
        AlarmRepeatActivity repeat = Robolectric.buildActivity(AlarmRepeatActivity.class).setup().get();
        GridView days = repeat.findViewById(R.id.alarm_repeat_grid);
        // Positions 0 to 4 are clicked once each, which unticks the five weekdays that start
        // ticked.
        for (int i = 0; i < 5; i++) {
            days.performItemClick(null, i, 0);
        }
        repeat.onBackPressed();
        AlarmRepeatActivity again = Robolectric.buildActivity(AlarmRepeatActivity.class).setup().get();
        // A freshly created repeat screen must show the saved empty choice.
        assertEquals(0, ((GridView) again.findViewById(R.id.alarm_repeat_grid)).getCheckedItemCount());
        assertFalse(AlarmRepeatActivity.loadRepeatDays().isRepeating());
    }

    @Test
    public void radioPlaysTheBackendsSongsSwitchesChannelAndShowsRanking() {
        // The created service's binder is registered for AudioPlayer, so the radio screen's
        // bindService connects to this instance.
        ServiceController<AudioPlayer> service = Robolectric.buildService(AudioPlayer.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayer.class),
                service.get().onBind(null));
        BroadcastActivity radio = Robolectric.buildActivity(BroadcastActivity.class,
                new Intent(app, BroadcastActivity.class).putExtra("studentId", studentId)).setup().get();
        // Playback begins only after the backend's songs arrive, so the test waits for a current
        // song.
        TestBackend.idleUntil(() -> service.get().currentSong != null);

        radio.findViewById(R.id.ui3_btn_broadcast_select_channel).performClick();
        SelectChannelActivity channels = TestBackend.follow(radio, SelectChannelActivity.class);
        channels.findViewById(R.id.channel_story).performClick();
        assertTrue(channels.isFinishing());
        // Finishing the picker does not return a result here, so RESULT_OK with no data is
        // delivered by hand to the radio screen.
        shadowOf(radio).receiveResult(shadowOf(radio).peekNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
        assertEquals(radio.getString(R.string.ui3_channel_story), ((TextView) radio.findViewById(R.id.ui3_broadcast_channel)).getText().toString());

        // Joins the child to a class by code before opening the ranking; the call asserts the
        // backend returned no error.
        TestBackend.call(new RequestBuilder("students/" + studentId + "/joinClassByCode").putParam("code", "ABC123"), "POST");
        radio.findViewById(R.id.ui3_btn_broadcast_ranking).performClick();
        // The ranking screen is started only after idling, so the test waits for the start first.
        TestBackend.idleUntil(() -> shadowOf(radio).peekNextStartedActivity() != null);
        WeeklyListenRankingActivity ranking = TestBackend.follow(radio, WeeklyListenRankingActivity.class);
        // The ranking list must show at least one row.
        assertTrue(((android.widget.ListView) ranking.findViewById(R.id.list)).getAdapter().getCount() > 0);
    }

    @Test
    public void pushNotificationTapOpensHome() throws Exception {
        // Setup must run first, as the handler is then read from PushAgent's private clickHandler
        // field by reflection.
        PushManager.setup(app);
        java.lang.reflect.Field handler = com.umeng.message.PushAgent.class.getDeclaredField("clickHandler");
        handler.setAccessible(true);
        ((com.umeng.message.UmengNotificationClickHandler) handler.get(com.umeng.message.PushAgent.getInstance(app)))
                .launchApp(app, new com.umeng.message.entity.UMessage());
        // An empty message is enough, and the tap must open ChooseChildActivity.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseChildActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void alarmWithoutRepeatDayIsOffAfterItRings() {
        // With Monday to Friday unticked the alarm rings once and is not armed again.
        AlarmSettingsActivity settings = Robolectric.buildActivity(AlarmSettingsActivity.class,
                new Intent(app, AlarmSettingsActivity.class).putExtra("studentId", studentId)).setup().get();
        ((Switch) settings.findViewById(R.id.alarm_switch)).setChecked(true);
        settings.findViewById(R.id.alarm_repeat).performClick();
        AlarmRepeatActivity repeat = TestBackend.follow(settings, AlarmRepeatActivity.class);
        android.widget.GridView days = repeat.findViewById(R.id.alarm_repeat_grid);
        // The same five clicks untick Monday to Friday, this time before settings closes.
        for (int i = 0; i < 5; i++) {
            days.performItemClick(null, i, 0);
        }
        repeat.onBackPressed();
        settings.onBackPressed();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms(settings).peekNextScheduledAlarm();
        assertNotNull(alarm);

        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        TestBackend.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        // After it rings once, nothing may be scheduled again.
        assertNull(alarms(app).peekNextScheduledAlarm());
    }
}
