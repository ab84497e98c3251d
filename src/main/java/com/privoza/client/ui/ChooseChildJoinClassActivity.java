/*
 * Looks up the class for the "class_code" extra so that its name can head the list. At the same
 * time it lists the account's students, and a tap joins the chosen one through that code. The
 * class lookup and the student list are independent, so a join does not wait for the header. On
 * success the task is cleared and restarted at the home screen. The bottom button opens
 * CreateStudentActivity instead and passes the class details along.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Student;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.IntentRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择用哪个孩子加入班级码 class_code 的班级；也可以为这个班级添加新的孩子。
 */
public class ChooseChildJoinClassActivity extends BaseActivity {
    private String classCode;
    /**
     * Null until the lookup succeeds, and stays null if it fails.
     */
    private Classroom classroom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui1_activity_list);
        setTitle(R.string.ui1_title_choose_child_join_class);
        classCode = getIntent().getStringExtra("class_code");

        final TextView header = (TextView) findViewById(R.id.ui1_header);
        // The code is put into the path unchanged.
        new RequestBuilder(String.format("classes/find/%s", classCode)).get(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException error, JsonModel response) {
                if (error == null) {
                    classroom = response.getModel(Classroom.class, "class");
                    // The header stays hidden until the class name is known.
                    header.setText(String.format("加入\"%s\"", classroom.getName()));
                    header.setVisibility(View.VISIBLE);
                } else {
                    handleError(error);
                }
            }
        });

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
                joinClass(students.get(position));
            }
        });

        Button newChildButton = (Button) findViewById(R.id.ui1_btn_bottom);
        newChildButton.setText(R.string.ui1_new_child);
        newChildButton.setVisibility(View.VISIBLE);
        newChildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CreateStudentActivity.class);
                intent.putExtra("class_code", classCode);
                // The class id and name are only forwarded when the lookup has already finished;
                // the code is always forwarded.
                if (classroom != null) {
                    intent.putExtra("classId", classroom.getId());
                    intent.putExtra("class_name", classroom.getName());
                }
                startActivity(intent);
            }
        });
    }

    /**
     * The join needs only the student id and the class code, not the looked-up class.
     */
    private void joinClass(Student student) {
        showLoading();
        new RequestBuilder(String.format("students/%d/joinClassByCode", student.getId()))
                .putParam("code", classCode)
                .postWithTimeout(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(RequestBuilder request, ApiException error, JsonModel response) {
                        hideLoading();
                        if (error == null) {
                            showToast("加入班级成功");
                            Intent intent = IntentRouter.getHomeIntent(activity);
                            // Clearing the task makes home the only screen, so back cannot return
                            // to the join flow.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            handleError(error);
                        }
                    }
                });
    }
}
