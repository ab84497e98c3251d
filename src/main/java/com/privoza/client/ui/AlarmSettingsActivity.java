/*
 * Shows a screen for a daily wake-up alarm. A switch turns the alarm on or off, and three rows
 * show and edit its time, its repeat weekdays and which student's content it plays. The time lives
 * in the hourOfDay and minute fields, while the repeat days, the chosen student and the enabled
 * flag are read from Preferences; the repeat and content rows open other activities and refresh
 * their text in onActivityResult. Turning the switch on starts a chain of prompts through runStep:
 * Wi-Fi sleep policy, then battery optimization, then a vendor protected-apps screen. Pressing
 * Back calls saveAlarm, which schedules or cancels the alarm.
 */
package com.privoza.client.ui;

import android.annotation.TargetApi;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.privoza.client.R;
import com.privoza.client.alarm.AlarmBootReceiver;
import com.privoza.client.alarm.AlarmSettings;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Student;
import com.privoza.client.util.Analytics;
import com.privoza.client.util.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the three rows and as the listener for the time picker it
 * opens.
 */
public class AlarmSettingsActivity extends BaseActivity implements TimePickerDialog.OnTimeSetListener, View.OnClickListener {
    private Switch alarmSwitch;

    private View timeContainer;
    private TextView timeText;

    private View repeatContainer;
    private TextView repeatText;

    private View contentContainer;
    private TextView contentText;

    private List<Student> students;
    private Student selectedStudent;

    /**
     * Alarm time as shown on screen, loaded from Preferences with a default of 07:20 and changed
     * by onTimeSet; saveAlarm passes these values to the scheduler.
     */
    private int hourOfDay, minute;

    /**
     * Student id passed in by the launching intent; 0 means none was given, and updateContentText
     * then falls back to the first student.
     */
    private int studentId;

    /**
     * Holds the step of the permission chain that is currently running (0, 1 or 2), set each time
     * runStep enters a step.
     */
    private int pendingRequest;

    /**
     * Builds the toast text for the time left until the alarm. The remaining span is split into
     * days, hours within the day and minutes within the hour, and each part becomes a singular,
     * plural or empty string. A 3-bit mask of the non-zero parts (days = 1, hours = 2, minutes =
     * 4) picks the format from R.array.alarm_set. For example, 26 h 0 min ahead gives diffDays 1,
     * diffHours 2 and diffMinutes 0, so index 1|2 = 3.
     */
    static String formatCountdown(Context context, long time) {
        long diff = time - System.currentTimeMillis();
        long diffHours = diff / (60 * 60 * 1000);
        long diffMinutes = (diff / (60 * 1000)) % 60;
        long diffDays = diffHours / 24;
        diffHours = diffHours % 24;
        String remainDays = diffDays == 0 ? "" : diffDays == 1 ? context.getString(R.string.day) : context.getString(R.string.days, Long.toString(diffDays));
        String remainMinutes = diffMinutes == 0 ? "" : diffMinutes == 1 ? context.getString(R.string.minute) : context.getString(R.string.minutes, Long.toString(diffMinutes));
        String remainHours = diffHours == 0 ? "" : diffHours == 1 ? context.getString(R.string.hour) : context.getString(R.string.hours, Long.toString(diffHours));
        // The array must hold eight formats, one for each mask value from 0 to 7; all three
        // strings are always passed, so each format uses only the positions it needs.
        int index = (diffDays > 0 ? (1 << 0) : 0) | (diffHours > 0 ? (1 << 1) : 0) | (diffMinutes > 0 ? (1 << 2) : 0);
        return String.format(context.getResources().getStringArray(R.array.alarm_set)[index], remainDays, remainHours, remainMinutes);
    }

    /**
     * Maps a Calendar weekday constant (SUNDAY = 1 through SATURDAY = 7) to its short display
     * label; any other value throws IllegalArgumentException, so stored repeat days must hold only
     * these constants.
     */
    public static String weekdayName(int weekday) {
        String text = null;
        switch (weekday) {
            case Calendar.MONDAY:
                text = "周一";
                break;

            case Calendar.TUESDAY:
                text = "周二";
                break;

            case Calendar.WEDNESDAY:
                text = "周三";
                break;

            case Calendar.THURSDAY:
                text = "周四";
                break;

            case Calendar.FRIDAY:
                text = "周五";
                break;

            case Calendar.SATURDAY:
                text = "周六";
                break;

            case Calendar.SUNDAY:
                text = "周天";
                break;

            default:
                throw new IllegalArgumentException();
        }
        return text;
    }

    /**
     * Shows or hides the three settings rows together. It also persists the enabled flag, so the
     * switch listener must read the old flag before calling this.
     */
    private void setSettingsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        timeContainer.setVisibility(visibility);
        repeatContainer.setVisibility(visibility);
        contentContainer.setVisibility(visibility);
        Preferences.putBoolean("alarm_enabled", visible);
    }

    /**
     * True when at least one activity can handle the intent; used to test whether the vendor
     * screen exists before offering it.
     */
    private boolean canResolveIntent(Intent intent) {
        List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * Runs one step of the setup chain that starts when the alarm is switched on: 0 checks the
     * Wi-Fi sleep policy, 1 asks to ignore battery optimization, and 2 offers the protected-apps
     * screen. Each step moves to the next, either at once or from a dialog, a delayed runnable or
     * onActivityResult.
     */
    private void runStep(int step) {
        switch (step) {
            case 0:
                pendingRequest = step;
                checkWifiSleepPolicy();
                break;

            case 1:
                pendingRequest = step;
                // Battery optimization exemptions exist only from API 23, so older devices skip
                // straight to step 2.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestIgnoreBatteryOptimization();
                } else {
                    runStep(2);
                }
                break;

            case 2:
                pendingRequest = step;
                checkProtectedApps();
                break;

            // Any other step number ends the chain.
            default:
                break;
        }
    }

    /**
     * Reads the global Wi-Fi sleep policy, falling back to the default policy when it is unset,
     * and tests whether Wi-Fi is kept on while the screen is off.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isWifiSleepNever() {
        return Settings.Global.getInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
                Settings.Global.WIFI_SLEEP_POLICY_DEFAULT) == Settings.Global.WIFI_SLEEP_POLICY_NEVER;
    }

    private void checkWifiSleepPolicy() {
        // Below API 17 the policy is in Settings.System and is written directly without asking;
        // from API 17 it is in Settings.Global, so the user is sent to Wi-Fi settings instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Settings.System.putInt(getContentResolver(),
                    Settings.Global.WIFI_SLEEP_POLICY,
                    Settings.Global.WIFI_SLEEP_POLICY_NEVER);
            runStep(1);
        } else {
            if (!isWifiSleepNever()) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.wifi_sleep_policy)
                        .setMessage(getString(R.string.ask_wifi_sleep_policy_never))
                        .setPositiveButton(getString(R.string.wifi_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                // Request code 3 makes onActivityResult re-check the policy when
                                // the user returns.
                                startActivityForResult(intent, 3);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showWifiSleepToast();
                                // Leaves the toast on screen for 5 seconds before the battery
                                // prompt covers it.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        runStep(1);
                                    }

                                }, 5000);
                            }
                        }).show();
            } else {
                runStep(1);
            }
        }
    }

    private void showWifiSleepToast() {
        Toast.makeText(activity, R.string.ask_wifi_sleep_policy_never, Toast.LENGTH_LONG).show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestIgnoreBatteryOptimization() {
        String packageName = getPackageName();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivityForResult(intent, 2);
        }
    }

    private void updateTimeText() {
        // Zero-pads both parts, so 7:05 shows as 07:05.
        timeText.setText(String.format("%02d:%02d", hourOfDay, minute));
    }

    /**
     * Fills the repeat row from the comma-separated weekday constants in "alarm_repeat_days". The
     * default "2,3,4,5,6" is Monday through Friday. Labels are joined with the ideographic comma,
     * so "2,3" gives the Monday and Tuesday labels with that separator between them. A non-numeric
     * entry makes parseInt throw.
     */
    private void updateRepeatText() {
        StringBuilder builder = new StringBuilder();
        String daysOfWeek = Preferences.getStringOrDefault("alarm_repeat_days", "2,3,4,5,6");
        if (!TextUtils.isEmpty(daysOfWeek)) {
            String[] daysOfWeekArray = daysOfWeek.split(",");
            for (String s : daysOfWeekArray) {
                String name = weekdayName(Integer.parseInt(s));
                if (builder.length() == 0) {
                    builder.append(name);
                } else {
                    builder.append("、" + name);
                }
            }
        }
        // An empty stored value leaves the builder empty, so a placeholder prompt is shown
        // instead.
        if (builder.length() == 0) {
            builder.append("选择");
        }
        repeatText.setText(builder.toString());
    }

    /**
     * Picks the student whose content the alarm plays, using the saved "alarm_content_child" id
     * and, if none is saved, the intent's studentId or else the first student's id. The student
     * list must be non-empty, since get(0) is used as the fallback.
     */
    private void updateContentText() {
        students = AccountManager.getInstance().getStudents();
        int id = Preferences.getInt("alarm_content_child", studentId == 0 ? students.get(0).getId() : studentId);
        selectedStudent = AccountManager.getInstance().getStudent(id);
        // The saved id can point to a student who is no longer in the account, so the first
        // student is chosen and saved in its place.
        if (selectedStudent == null) {
            selectedStudent = students.get(0);
            Preferences.putInt("alarm_content_child", selectedStudent.getId());
        }
        contentText.setText(String.format("%s的电台", selectedStudent.getDisplayName()));
    }

    /**
     * Applies the switch state. Enabling the boot receiver component lets the alarm be set again
     * after a reboot, and DONT_KILL_APP keeps the process alive while the component state changes.
     */
    private void saveAlarm() {
        boolean enabled = alarmSwitch.isChecked();
        ComponentName receiver = new ComponentName(activity, AlarmBootReceiver.class);
        PackageManager packageManager = activity.getPackageManager();
        packageManager.setComponentEnabledSetting(receiver, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        if (enabled) {
            // schedule returns the next trigger time in milliseconds, which feeds the countdown
            // toast.
            long timeInMillis = AlarmSettings.schedule(this, hourOfDay, minute, AlarmRepeatActivity.loadRepeatDays());
            Toast.makeText(this, formatCountdown(this, timeInMillis), Toast.LENGTH_LONG).show();
            Map<String, Object> properties = new HashMap<>();
            properties.put("hourOfDay", hourOfDay);
            properties.put("minute", minute);
            properties.put("repeat", AlarmRepeatActivity.loadRepeatDays().describe(this, true));
            properties.put("studentId", selectedStudent.getId());
            Logger.logFormat("Alarm", "set alarm (%d, %d)", hourOfDay, minute);
            Analytics.logEvent("set_up_student_alarm_clock", properties);
            Analytics.logEvent(activity, "student_alarm_on");
        } else {
            AlarmSettings.cancel(this);
            Analytics.logEvent("close_student_alarm_clock");
            Analytics.logEvent(activity, "student_alarm_off");
        }
    }

    // Offers to add the app to Huawei's protected apps list
    private void checkProtectedApps() {
        // The skip flag is kept in its own preferences file named "ProtectedApps", apart from the
        // Preferences helper.
        SharedPreferences preferences = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
        if (!preferences.getBoolean("skipProtectedAppsMessage", false)) {
            final SharedPreferences.Editor editor = preferences.edit();
            Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (canResolveIntent(intent)) {
                // Ticking or unticking the box saves the skip flag at once, whichever button then
                // closes the dialog.
                AppCompatCheckBox checkBox = new AppCompatCheckBox(this);
                checkBox.setText(R.string.app_whitelist_dlg_dismiss);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        editor.putBoolean("skipProtectedAppsMessage", b);
                        editor.apply();
                    }
                });

                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.app_whitelist_dlg_title)
                        .setMessage(String.format(getString(R.string.app_whitelist_dlg_content), getString(R.string.app_name), getString(R.string.app_whitelist_dlg_btn)))
                        .setView(checkBox)
                        .setPositiveButton(getString(R.string.app_whitelist_dlg_btn), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startProtectActivity();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                // If this device has no such screen, the flag is set so the check is not repeated
                // on later runs.
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();
            }
        }
    }

    /**
     * Opens the vendor protect screen through a shell "am start" command; from API 17 the command
     * names the current user's serial. An IOException from exec is dropped, so a failure shows
     * nothing.
     */
    private void startProtectActivity() {
        try {
            String command =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                            ? "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial()
                            : "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            Runtime.getRuntime().exec(command);
        } catch (IOException ignored) {
        }
    }

    /**
     * Gets the current user's serial number through reflection: Process.myUserHandle() and then
     * UserManager.getSerialNumberForUser(handle). It returns an empty string when the service is
     * missing or any reflective step throws, and the command then ends with "--user " and no
     * serial.
     */
    private String getUserSerial() {
        //noinspection ResourceType
        Object userManager = getSystemService(Context.USER_SERVICE);
        if(userManager == null) return "";
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            return userSerial != null ? String.valueOf(userSerial) : "";
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 0 is the repeat-day picker, 1 the content picker, 2 the
        // battery-optimization dialog and 3 the Wi-Fi settings screen.
        if (requestCode == 0) {
            updateRepeatText();
        } else if (requestCode == 1) {
            updateContentText();
        } else if (requestCode == 2) {
            // A cancelled exemption shows a warning toast and waits 5 seconds before moving on to
            // the protected-apps step; otherwise the chain goes on at once.
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(activity, "请开启忽略电池优化，否则你设置的闹钟可能不会响哦", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runStep(2);
                    }
                }, 5000);
            } else {
                runStep(2);
            }
        } else if (requestCode == 3) {
            // Back from Wi-Fi settings, the policy is checked again; if it is still not "never", a
            // toast is shown and the battery step starts 5 seconds later.
            if (!isWifiSleepNever()) {
                showWifiSleepToast();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runStep(1);
                    }
                }, 5000);
            } else {
                runStep(1);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The alarm is scheduled or cancelled only here, so edits to the time take effect when
        // leaving with Back.
        saveAlarm();
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_time:
                new TimePickerDialog(this, this, hourOfDay, minute, true).show();
                break;

            case R.id.alarm_repeat:
                startActivityForResult(new Intent(activity, AlarmRepeatActivity.class), 0);
                break;

            case R.id.alarm_content:
                Intent intent = new Intent(activity, AlarmContentActivity.class);
                // Passes the launching student id on so the content picker can use it.
                intent.putExtra("studentId", studentId);
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);
        setTitle("起床闹钟");

        studentId = getIntent().getIntExtra("studentId", 0);

        alarmSwitch = (Switch) findViewById(R.id.alarm_switch);
        // The listener compares the new state with the stored flag so that restoring the switch in
        // onCreate does not start the setup chain again. The chain runs only on a real change from
        // off to on.
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean wasChecked = Preferences.getBoolean("alarm_enabled", false);
                setSettingsVisible(isChecked);
                if (wasChecked != isChecked && isChecked) {
                    runStep(0);
                }
            }
        });

        timeContainer = findViewById(R.id.alarm_settings_time);
        timeText = (TextView) timeContainer.findViewById(R.id.alarm_time);
        timeText.setOnClickListener(this);

        repeatContainer = findViewById(R.id.alarm_settings_repeat);
        repeatText = (TextView) repeatContainer.findViewById(R.id.alarm_repeat);
        repeatText.setOnClickListener(this);

        contentContainer = findViewById(R.id.alarm_settings_content);
        contentText = (TextView) contentContainer.findViewById(R.id.alarm_content);
        contentText.setOnClickListener(this);

        hourOfDay = Preferences.getInt("alarm_hour_of_day", 7);
        minute = Preferences.getInt("alarm_minute", 20);

        updateTimeText();
        updateRepeatText();
        updateContentText();

        boolean enabled = Preferences.getBoolean("alarm_enabled", false);
        // When the stored flag is true, setChecked fires the listener, but the stored flag already
        // matches, so no prompts appear; setSettingsVisible is called after it for the case where
        // the switch state does not change.
        alarmSwitch.setChecked(enabled);
        setSettingsVisible(enabled);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        updateTimeText();
    }
}
