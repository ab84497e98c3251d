/*
 * Keeps the single alarm configuration (enabled flag, hour, minute, repeat-day bitmask, trigger
 * time) and turns it into one AlarmManager broadcast. The settings live in a static instance that
 * load fills lazily from Preferences and that schedule replaces. schedule and setEnabled both end
 * in reschedule. It asks getActive for the alarm and either registers a pending broadcast carrying
 * the parcel bytes or cancels it. One-shot alarms get a fixed trigger time when they are enabled
 * or loaded; getActive recomputes it for repeating alarms on each call. RepeatDays stores the days
 * as bits 0 to 6, Monday to Sunday.
 */
package com.privoza.client.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.privoza.client.R;
import com.privoza.client.model.Preferences;
import com.privoza.client.ui.AlarmRepeatActivity;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public final class AlarmSettings implements Parcelable {

    /**
     * The same action names the scheduled broadcast and the intent AlarmReceiver sends to the
     * player.
     */
    static final String INTENT_ACTION_ALARM_ALERT = "com.privoza.client.ALARM_ALERT";

    static final String INTENT_EXTRA_ALARM_RAW = "intent.extra.alarm_raw";

    /**
     * Shared in-memory settings. Once set, load no longer rereads Preferences, so later edits to
     * those preferences are seen only after schedule replaces this instance.
     */
    private static AlarmSettings instance = null;

    public boolean enabled;

    public int hour;

    public int minute;

    public RepeatDays repeat;

    /**
     * Wall-clock epoch milliseconds; 0 means no fixed trigger has been computed.
     */
    public long triggerTime;

    public static final Parcelable.Creator<AlarmSettings> CREATOR = new Parcelable.Creator<AlarmSettings>() {

        public AlarmSettings readFrom(Parcel in) {
            return new AlarmSettings(in);
        }

        public AlarmSettings[] newArrayOf(int count) {
            return new AlarmSettings[count];
        }

        @Override
        public AlarmSettings createFromParcel(Parcel in) {
            return readFrom(in);
        }

        @Override
        public AlarmSettings[] newArray(int size) {
            return newArrayOf(size);
        }
    };

    /**
     * Leaves repeat null, so callers must assign it before any method that calls
     * repeat.isRepeating().
     */
    AlarmSettings() {

    }

    /**
     * Reads the five values in exactly the order writeToParcel writes them: enabled as 1 or 0,
     * then hour, minute, the repeat bitmask and the trigger time.
     */
    public AlarmSettings(Parcel in) {
        enabled = (in.readInt() == 1);
        hour = in.readInt();
        minute = in.readInt();
        repeat = new RepeatDays(in.readInt());
        triggerTime = in.readLong();
    }

    /**
     * Persists hour, minute and a cleared expired flag, but not the repeat days, which load takes
     * from AlarmRepeatActivity. It then replaces the shared instance and registers the alarm
     * through reschedule.
     */
    public static long schedule(Context context, int hour, int minute, RepeatDays repeat) {
        Preferences.putBoolean("alarm_expired", false);
        Preferences.putInt("alarm_hour_of_day", hour);
        Preferences.putInt("alarm_minute", minute);

        AlarmSettings alarm = new AlarmSettings();
        alarm.enabled = true;
        alarm.hour = hour;
        alarm.minute = minute;
        alarm.repeat = repeat;
        alarm.triggerTime = 0;
        if (!repeat.isRepeating()) {
            alarm.triggerTime = computeNextTrigger(hour, minute, repeat).getTimeInMillis();
        }

        instance = alarm;

        // Computed again, and for repeating alarms too, so the caller gets the next fire time even
        // when the stored triggerTime is 0.
        long triggerTime = computeNextTrigger(hour, minute, repeat).getTimeInMillis();
        reschedule(context);
        return triggerTime;
    }

    /**
     * Example: on a Wednesday at 08:30, an alarm for 07:20 has already passed today, so the date
     * moves to Thursday 07:20:00.000 (index 3). With only Saturday set (index 5), daysUntilNext
     * returns 2, giving Saturday 07:20. A time equal to the current minute also counts as passed.
     * An empty mask returns -1, so nothing is added.
     */
    public static Calendar computeNextTrigger(int hour, int minute, RepeatDays repeat) {
        Calendar triggerDate = Calendar.getInstance();
        triggerDate.setTimeInMillis(System.currentTimeMillis());

        int hourNow = triggerDate.get(Calendar.HOUR_OF_DAY);
        int minuteNow = triggerDate.get(Calendar.MINUTE);
        boolean skipToTomorrow = hour < hourNow || (hour == hourNow && minute <= minuteNow);

        if (skipToTomorrow) {
            triggerDate.add(Calendar.DAY_OF_YEAR, 1);
        }
        triggerDate.set(Calendar.HOUR_OF_DAY, hour);
        triggerDate.set(Calendar.MINUTE, minute);
        triggerDate.set(Calendar.SECOND, 0);
        triggerDate.set(Calendar.MILLISECOND, 0);

        int daysLater = repeat.daysUntilNext(triggerDate);
        if (daysLater > 0) {
            triggerDate.add(Calendar.DAY_OF_WEEK, daysLater);
        }
        return triggerDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only removes the pending broadcast and keeps the stored enabled state, so a later reschedule
     * registers the alarm again.
     */
    public static void cancel(Context context) {
        cancelAlarmIntent(context);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(repeat.getBits());
        dest.writeLong(triggerTime);
    }

    private static void scheduleAlarm(Context context, AlarmSettings alarm, long triggerTime) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Encode the alarm parcel
        Intent intent = new Intent(INTENT_ACTION_ALARM_ALERT);
        // The alarm travels as marshalled bytes that AlarmReceiver unmarshalls and reads back
        // through CREATOR.
        Parcel out = Parcel.obtain();
        alarm.writeToParcel(out, 0);
        out.setDataPosition(0);
        intent.putExtra(INTENT_EXTRA_ALARM_RAW, out.marshall());

        // Request code 0 with this action matches any earlier registration, and
        // FLAG_CANCEL_CURRENT replaces it, so at most one alarm is pending; cancelAlarmIntent
        // builds the same match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // From API 23 on, setAndAllowWhileIdle lets the wall-clock wakeup fire while the device is
        // idle; older versions use plain set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }else {
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }

    /**
     * Changes only the in-memory settings and the "alarm_expired" preference. Callers reschedule
     * afterwards if the pending broadcast must follow. Enabling a one-shot alarm picks the next
     * occurrence from now.
     */
    private static void applyEnabled(Context context, AlarmSettings alarm, boolean enabled) {
        if (enabled) {
            alarm.enabled = true;
            alarm.triggerTime = 0;
            if (!alarm.repeat.isRepeating()) {
                alarm.triggerTime = computeNextTrigger(alarm.hour, alarm.minute, alarm.repeat).getTimeInMillis();
            }
            Preferences.putBoolean("alarm_expired", false);
        } else {
            alarm.enabled = false;
            Preferences.putBoolean("alarm_expired", true);
        }
    }

    public static void setEnabled(Context context, boolean enabled) {
        setStoredEnabled(context, enabled);
        reschedule(context);
    }

    /**
     * Returns the shared instance itself, not a copy. A one-shot alarm whose time has passed is
     * marked expired here and yields null.
     */
    public static AlarmSettings getActive(Context context) {
        long currentTime = System.currentTimeMillis();
        AlarmSettings alarm = load(context);
        if (!alarm.enabled) {
            return null;
        }

        if (alarm.repeat.isRepeating()) {
            alarm.triggerTime = computeNextTrigger(alarm.hour, alarm.minute, alarm.repeat).getTimeInMillis();
        } else if (alarm.triggerTime < currentTime) {
            applyEnabled(context, alarm, false);
            return null;
        }
        return alarm;
    }

    private static void setStoredEnabled(Context context, boolean enabled) {
        AlarmSettings alarm = load(context);
        applyEnabled(context, alarm, enabled);
    }

    /**
     * Acts on any nonzero past trigger time regardless of the enabled flag, and does not touch the
     * pending broadcast.
     */
    public static void disableIfExpired(Context context) {
        long currentTime = System.currentTimeMillis();
        AlarmSettings alarm = load(context);
        if (alarm.triggerTime != 0 && alarm.triggerTime < currentTime) {
            applyEnabled(context, alarm, false);
        }
    }

    /**
     * Reschedule the currently active alarm. If there is no active alarm
     * then cancel.
     */
    public static void reschedule(Context context) {
        AlarmSettings alarm = getActive(context);
        if (alarm != null) {
            // Schedule the pending intent
            scheduleAlarm(context, alarm, alarm.triggerTime);
        } else {
            // Also reached when getActive has just expired a past one-shot alarm.
            cancelAlarmIntent(context);
        }
    }

    static void cancelAlarmIntent(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(INTENT_ACTION_ALARM_ALERT);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
    }

    /**
     * With nothing stored, the alarm is enabled for 07:20 with the persisted repeat days. A
     * one-shot trigger is computed from the load time, so it always lies ahead at that moment.
     */
    private static AlarmSettings load(Context context) {
        if (instance == null) {
            instance = new AlarmSettings();
            instance.enabled = !Preferences.getBoolean("alarm_expired", false);
            instance.hour = Preferences.getInt("alarm_hour_of_day", 7);
            instance.minute = Preferences.getInt("alarm_minute", 20);
            instance.repeat = AlarmRepeatActivity.loadRepeatDays();

            instance.triggerTime = 0;
            if (!instance.repeat.isRepeating()) {
                instance.triggerTime = computeNextTrigger(instance.hour, instance.minute, instance.repeat).getTimeInMillis();
            }
        }
        return instance;
    }

    /**
     * Bit i stands for dayOrder[i], from Monday in bit 0 to Sunday in bit 6; 0x7F means every day.
     */
    public static final class RepeatDays {

        /**
         * Maps bit index to the Calendar day constant, which also indexes the weekday-name arrays
         * in describe.
         */
        private static int[] dayOrder = { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

        private int bits;

        public RepeatDays(int bits) {
            this.bits = bits;
        }

        private boolean isDaySet(int index) {
            // Days are 0-index
            return (bits & (1 << index)) > 0;
        }

        /**
         * Calendar numbers the days from Sunday=1 to Saturday=7, so adding 5 mod 7 gives Monday 0,
         * Thursday 3 and Sunday 6.
         */
        private int dayIndexOf(Calendar calendar) {
            return (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7; // 0-index on
                                                                // day
        }

        public int getBits() {
            return bits;
        }

        /**
         * @return days until the next one of the set repeat days to trigger, or
         *         -1 if never set
         */
        public int daysUntilNext(Calendar calendar) {
            if (bits == 0) {
                return -1;
            }

            // Returns 0 when today is set; otherwise it counts forward to the first set day, at
            // most 6.
            int today = dayIndexOf(calendar);
            int diff = 0;

            for (int i = 0; i < 7; i++) {
                if (isDaySet((today + i) % 7)) {
                    break;
                }
                diff++;
            }

            return diff;
        }

        /**
         * @return text description of the repeating days
         * @param context the context
         * @param showNever whether to return the "never" text when no day is set
         */
        public String describe(Context context, boolean showNever) {
            StringBuilder sb = new StringBuilder();
            String daysStr = "";

            if (bits == 0) {
                if (showNever) {
                    // Never
                    daysStr = context.getText(R.string.never).toString();
                }
            } else if (bits == 0x7F) {
                daysStr = context.getText(R.string.every_day).toString();
            } else {
                // The local copy shadows the field so the shift-based popcount does not destroy
                // the stored mask.
                int count = 0, bits = this.bits;
                while (bits > 0) {
                    if (((bits >> 0) & 1) == 1)
                        count++;
                    bits >>= 1;
                }

                // Short weekday names when more than one day is set
                String[] days;
                DateFormatSymbols dfs = new DateFormatSymbols();
                if (count > 1) {
                    days = dfs.getShortWeekdays();
                } else {
                    days = dfs.getWeekdays();
                }

                for (int i = 0; i < 7; i++) {
                    if ((this.bits & (1 << i)) != 0) {
                        // DateFormatSymbols arrays are indexed by Calendar day constants, with
                        // slot 0 empty, hence the lookup through dayOrder.
                        sb.append(days[dayOrder[i]]);
                        // Counting down places the separator between names but not after the last
                        // one.
                        count--;
                        if (count > 0) {
                            sb.append(context.getText(R.string.day_concat));
                        }
                    }
                }
                daysStr = sb.toString();
            }

            return daysStr;
        }

        /**
         * Index follows dayOrder, from 0 for Monday to 6 for Sunday.
         */
        public void setDay(int index, boolean isSet) {
            if (isSet) {
                bits |= 1 << index;
            } else {
                bits &= ~(1 << index);
            }
        }

        public boolean isRepeating() {
            return bits != 0;
        }

        public boolean isSetForToday() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            return isDaySet(dayIndexOf(c));
        }
    }
}
