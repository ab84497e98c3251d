/*
 * Handles the alarm broadcast. It rebuilds the alarm settings from the parcel bytes carried in the
 * intent and drops the alarm if it arrives more than 30 minutes late. Otherwise it takes a wake
 * lock, then turns off a one-shot alarm or schedules the next occurrence of a repeating one, and
 * starts AudioPlayer with the alert action and the stored child id. The bytes are written by
 * AlarmSettings.scheduleAlarm in the field order the parcel constructor reads.
 */
package com.privoza.client.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.privoza.client.media.AudioPlayer;
import com.privoza.client.model.Preferences;
import com.privoza.client.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the alarm broadcast, reschedules or disables the alarm and starts
 * the alarm audio playback.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * If the alarm is older than STALE_WINDOW, ignore.
     */
    private final static int STALE_WINDOW = 30 * 60 * 1000;

    @Override
    public void onReceive(final Context context, Intent intent) {
        AlarmSettings alarm = null;

        byte[] data = intent.getByteArrayExtra(AlarmSettings.INTENT_EXTRA_ALARM_RAW);
        if (data != null) {
            Parcel in = Parcel.obtain();
            in.unmarshall(data, 0, data.length);
            // Unmarshalling leaves the read position at the end of the data, so it must be rewound
            // before the fields can be read.
            in.setDataPosition(0);
            alarm = AlarmSettings.CREATOR.createFromParcel(in);
        }

        if (alarm == null) {
            Logger.logDebug("AlarmReceiver", "Failed to parse the alarm from the intent");
            return;
        }

        long currentTime = System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS aaa");
        Logger.logDebug("AlarmReceiver", "AlarmReceiver.onReceive() setFor " + sdf.format(new Date(alarm.triggerTime)));

        // 30 * 60 * 1000 is 1,800,000 ms. For a 07:00:00.000 trigger, a broadcast delivered after
        // 07:30:00.000 is ignored; exactly 07:30 still fires because the comparison is strict.
        if (currentTime > alarm.triggerTime + STALE_WINDOW) {
            Logger.logDebug("AlarmReceiver", "AlarmReceiver ignoring stale alarm");
            return;
        }

        AudioPlayer.acquireWakeLock(context);

        // Reschedule works from the stored settings, not from the received parcel, and registers
        // the repeating alarm's next computed time.
        if (!alarm.repeat.isRepeating()) {
            AlarmSettings.setEnabled(context, false);
        } else {
            AlarmSettings.reschedule(context);
        }

        // Defaults to 0 when no child is stored, and is passed to the player under the "studentId"
        // extra.
        int childId = Preferences.getInt("alarm_content_child", 0);

        Intent playerIntent = new Intent(context, AudioPlayer.class);
        playerIntent.setAction(AlarmSettings.INTENT_ACTION_ALARM_ALERT);
        playerIntent.putExtra("studentId", childId);
        context.startService(playerIntent);
    }
}
