/*
 * Profile tab for the selected student: name and avatar, an alarm summary, a version label and
 * logout. onCreate resolves the student id from preferences or the account's first student.
 * onViewCreated looks the child up in the account and binds the views. Taps on the name, alarm and
 * logout go through one onClick. The edit and alarm screens are opened for codes 0 and 2, and
 * onActivityResult uses them to redraw the child or alarm, or to go to the home screen.
 */
package com.privoza.client.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Student;
import com.privoza.client.model.User;
import com.privoza.client.util.AccountUtils;
import com.privoza.client.util.IntentRouter;
import com.privoza.client.util.ListUtils;

public class StudentProfileFragment extends BaseFragment implements View.OnClickListener {

    private int studentId;
    private AccountManager session;
    private Student child;
    private User account;
    private TextView nameView;
    private ImageView avatarView;
    private TextView alarmView;

    /**
     * Formats a fixed version name and build number as "name (build n)".
     */
    private String versionText() {
        return String.format("%s (build %d)", "1.0.7", 13);
    }

    private void bindChild() {
        nameView.setText(child.getName());
        ListUtils.loadImage(avatarView, child.getString("avatar"));
    }

    /**
     * When off, a fixed label is shown. When on, the saved repeat days are a comma-separated list
     * of integers; each must parse as an int and is turned into a name by
     * AlarmSettingsActivity.weekdayName.
     */
    private void refreshAlarm() {
        boolean enabled = Preferences.getBoolean("alarm_enabled", false);
        if (enabled) {
            String weekdays = Preferences.getString("alarm_repeat_days");
            int hour = Preferences.getInt("alarm_hour_of_day", 7);
            int minute = Preferences.getInt("alarm_minute", 20);

            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(weekdays)) {
                for (String day: weekdays.split(",")) {
                    String name = AlarmSettingsActivity.weekdayName(Integer.parseInt(day));
                    // Names are joined with "、" and then a zero-padded time is added. Example:
                    // days "1,3" at 7:05 gives the two day names, then " 07:05". With no days
                    // saved, only the time is shown, using defaults 7 and 20 if unset.
                    if (sb.length() == 0) {
                        sb.append(name);
                    } else {
                        sb.append("、" + name);
                    }
                }
            }

            sb.append(String.format(" %02d:%02d", hour, minute));
            alarmView.setText(sb.toString());
        } else {
            alarmView.setText("未开启");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_student_profile, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 0 is the edit screen. RESULT_OK copies the edited name, birthday and avatar into
        // the existing child and redraws it. Result 2 opens the home screen and finishes this
        // activity.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                String modifiedChildJson = data.getStringExtra("modified_child");
                Student modifiedChild = new Student(JSONObject.parseObject(modifiedChildJson));
                child.setName(modifiedChild.getName());
                child.putDate("birthday", modifiedChild.getDate("birthday"));
                child.setAvatar(modifiedChild.getAvatarUrl());
                bindChild();
            } else if (resultCode == 2) {
                startActivity(IntentRouter.getHomeIntent(activity));
                getActivity().finish();
            }
        } else if (requestCode == 2) {
            refreshAlarm();
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        session = AccountManager.getInstance();
        account = session.getUserData();

        // Falls back to the account's first student; any exception, such as no students, leaves
        // studentId at 0.
        studentId = Preferences.getInt("last_choosed_child", 0);
        if (studentId == 0) {
            try {
                studentId = AccountManager.getInstance().getStudents().get(0).getId();
            } catch (Exception ignored) { }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle saveInstance) {
        super.onViewCreated(view, saveInstance);

        setTitleRes(R.string.title_my_profile);

        nameView = (TextView) view.findViewById(R.id.child_name);
        nameView.setOnClickListener(this);

        avatarView = (ImageView) view.findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);

        // The account may have no student with this id; then child is null and is not drawn.
        child = AccountManager.getInstance().getStudent(studentId);

        if (child != null) {
            bindChild();
        }

        alarmView = (TextView) view.findViewById(R.id.alarm_status);
        alarmView.setOnClickListener(this);

        view.findViewById(R.id.logout).setOnClickListener(this);
        view.findViewById(R.id.child_name).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.version_name)).setText(versionText());
        // Draws the alarm summary from the saved preferences when the view is created.
        refreshAlarm();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.child_name:
                Intent intent = new Intent(activity, EditStudentActivity.class);
                intent.putExtra("studentId", studentId);
                startActivityForResult(intent, 0);
                break;
            case R.id.logout:
                // Logs out, then finishes the host activity.
                AccountUtils.logout(activity);
                activity.finish();
                break;
            case R.id.alarm_status:
                intent = new Intent(activity, AlarmSettingsActivity.class);
                intent.putExtra("studentId", studentId);
                startActivityForResult(intent, 2);
                break;
        }
    }

}
