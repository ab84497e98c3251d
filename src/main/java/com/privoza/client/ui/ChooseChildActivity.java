/*
 * Shows the account's students by name and opens StudentMainActivity for the one tapped, finishing
 * itself. The tapped student's id and the tap time are stored first, so later launches can read
 * the last choice and when it was made.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Student;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要使用的孩子；选择记在 last_choosed_child / last_time_choose_child，IntentRouter 在 30 分钟内直接进入该孩子。
 */
public class ChooseChildActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui1_activity_list);
        setTitle(R.string.ui1_title_choose_child);
        final List<Student> students = AccountManager.getInstance().getStudents();
        List<String> names = new ArrayList<>();
        for (Student student : students) {
            names.add(student.getName());
        }
        ListView listView = (ListView) findViewById(R.id.ui1_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int studentId = students.get(position).getId();
                // Both values are written before the next screen starts. The time is in
                // milliseconds since the epoch.
                Preferences.putInt("last_choosed_child", studentId);
                Preferences.putLong("last_time_choose_child", System.currentTimeMillis());
                Intent intent = new Intent(ChooseChildActivity.this, StudentMainActivity.class);
                intent.putExtra("studentId", studentId);
                startActivity(intent);
                // Finishing keeps this chooser off the back stack.
                finish();
            }
        });
    }
}
