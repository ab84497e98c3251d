package com.privoza.client.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Arms the alarm again after the device boots. AlarmSettingsActivity enables this receiver only
 * while the alarm is on.
 */
public class AlarmBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms set through AlarmManager are cleared when the device reboots, so the schedule has
        // to be set again here.
        AlarmSettings.reschedule(context);
    }
}
