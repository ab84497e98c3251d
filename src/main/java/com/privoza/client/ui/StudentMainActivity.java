/*
 * Hosts the student (parent) home with three tabs that share one content container. A tab click
 * replaces the fragment in that container. The class tab keeps a reference to its fragment so that
 * a class chosen in the picker dialog can be handed to it. After a restore, that reference is
 * taken from the fragment manager instead of being created again.
 */
package com.privoza.client.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.privoza.client.R;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.Preferences;

import java.util.List;

/**
 * 学生(家长)主页：首页、班级、我的三个标签，以及班级标签的班级切换。
 */
public class StudentMainActivity extends BaseActivity implements View.OnClickListener,
        StudentHomeFragment.StudentHomeListener, StudentClassFragment.ClassPickerListener {

    private StudentClassFragment classFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 各标签页按 last_choosed_child 取孩子
        int studentId = getIntent().getIntExtra("studentId", 0);
        // A missing or 0 id leaves the stored child as it was.
        if (studentId != 0) {
            Preferences.putInt("last_choosed_child", studentId);
        }
        setContentView(R.layout.ui1_activity_student_main);
        findViewById(R.id.ui1_tab_home).setOnClickListener(this);
        findViewById(R.id.ui1_tab_class).setOnClickListener(this);
        findViewById(R.id.ui1_tab_me).setOnClickListener(this);
        // On a restore the fragment manager brings back the last tab itself, so only the class
        // fragment reference needs re-linking; otherwise onClassesPicked would have nothing to
        // switch.
        if (savedInstanceState == null) {
            showTab(R.id.ui1_tab_home);
        } else {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.ui1_tab_content);
            if (current instanceof StudentClassFragment) {
                classFragment = (StudentClassFragment) current;
            }
        }
    }

    @Override
    public void onClick(View v) {
        showTab(v.getId());
    }

    private void showTab(int tabId) {
        Fragment fragment;
        if (tabId == R.id.ui1_tab_class) {
            // Each tap creates a fresh class fragment with classId 0, replacing any earlier one
            // and its state.
            classFragment = new StudentClassFragment();
            Bundle args = new Bundle();
            args.putInt("classId", 0);
            classFragment.setArguments(args);
            fragment = classFragment;
        } else {
            // The class picker is hidden on the home and "me" tabs; any id other than class or
            // "me" opens home.
            findViewById(R.id.ic_class_picker).setVisibility(View.GONE);
            fragment = tabId == R.id.ui1_tab_me ? new StudentProfileFragment() : new StudentHomeFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.ui1_tab_content, fragment).commit();
    }

    @Override
    public void onClassesPicked(final List<Classroom> classes) {
        // Names keep the list's order, so the dialog's "which" index maps straight back to
        // classes.get(which).
        String[] names = new String[classes.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = classes.get(i).getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.ui1_switch_class)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        classFragment.switchClass(classes.get(which));
                    }
                })
                .show();
    }
}
