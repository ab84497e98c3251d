/*
 * Lists a student's classes, followed by one extra row that opens the join-class screen. A
 * successful join fetches the class list again. Like the detail screen, the list returned by the
 * repository is shown at once and replaced by the listener's results. Started with the
 * "action_join_for_new_child" action, the screen ignores back and disables up navigation. In that
 * mode its done button restarts the home screen in a fresh task; otherwise the done button is
 * hidden.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.ClassRepository;
import com.privoza.client.model.Classroom;
import com.privoza.client.model.ListListener;
import com.privoza.client.model.UserModel;
import com.privoza.client.network.ApiException;
import com.privoza.client.util.IntentRouter;
import com.privoza.client.util.ListUtils;

import java.util.List;

public class StudentClassListActivity extends BaseActivity {

    private ListView classListView;
    private List<Classroom> classes;
    private int studentId;

    private class ClassListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row more than there are classes: the last row is the join row.
            return ListUtils.size(classes) + 1;
        }

        @Override
        public Object getItem(int position) {
            return getClassAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The join row, past the end of classes, has no class id.
            return position < ListUtils.size(classes) ? getClassAt(position).getId() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Type 0 rows are class rows. Because getViewTypeCount returns 2, ListView only passes
            // back a convertView of the same type, so a class row is refilled and the join row is
            // never reused as a class row.
            if (getItemViewType(position) == 0) {
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(
                            R.layout.student_class_list_item, parent, false);
                Classroom clazz = classes.get(position);
                ((TextView) convertView.findViewById(R.id.class_name))
                        .setText(clazz.getName());
                ((TextView) convertView.findViewById(R.id.join_code))
                        .setText("班级号：" + clazz.getJoinCode());
                ((TextView) convertView.findViewById(R.id.teacher_name))
                        .setText("老师："
                                + clazz.getModel(UserModel.class, "owner")
                                        .getName());
            } else if (convertView == null) {
                // The join row is set up once when it is inflated. A recycled join view keeps its
                // click listener, so nothing needs rebinding.
                convertView = getLayoutInflater().inflate(
                        R.layout.student_class_list_add, parent, false);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(StudentClassListActivity.this,
                                JoinClassActivity.class);
                        intent.putExtra("studentId", studentId);
                        // Request code 0 is the one onActivityResult checks before it reloads the
                        // classes.
                        startActivityForResult(intent, 0);
                    }
                });
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position < ListUtils.size(classes) ? 0 : 1;
        }

        public Classroom getClassAt(int position) {
            return classes.get(position);
        }

    }

    private ClassListAdapter classAdapter;
    private boolean joinForNewChild;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the join screen triggers a reload; every other result goes to the
        // base class.
        if (resultCode == RESULT_OK && requestCode == 0) {
            ClassRepository
                    .getInstance()
                    .fetchStudentClasses(
                            studentId,
                            new ListListener<Classroom>() {

                                @Override
                                public void onResults(ApiException error,
                                        List<Classroom> results) {
                                    if (error == null) {
                                        classes = results;
                                        classAdapter.notifyDataSetChanged();
                                    }
                                }

                            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // In new-child mode back does nothing, which leaves the done button as the only way on.
        if (!joinForNewChild) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_class_list);
        setTitle("我的班级");

        studentId = getIntent().getIntExtra("studentId", 0);
        // A missing student id arrives as the default 0 and closes the screen.
        if (studentId == 0) {
            finish();
            return;
        }
        joinForNewChild = "action_join_for_new_child".equals(getIntent()
                .getAction());
        if (joinForNewChild) {
            setHomeUpEnabled(false);
        }
        classListView = (ListView) findViewById(R.id.list);
        classes = ClassRepository.getInstance().fetchStudentClasses(studentId,
                new ListListener<Classroom>() {

                    @Override
                    public void onResults(ApiException error,
                            List<Classroom> results) {
                        if (error == null) {
                            classes = results;
                            classAdapter.notifyDataSetChanged();
                        }
                    }

                });
        classAdapter = new ClassListAdapter();
        classListView.setAdapter(classAdapter);
        View doneBtn = findViewById(R.id.btn_done);
        if (joinForNewChild) {
            doneBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent toHome = IntentRouter.getHomeIntent(StudentClassListActivity.this);
                    // NEW_TASK together with CLEAR_TASK starts home in a new task and drops this
                    // screen and everything under it.
                    toHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(toHome);
                }
            });
        } else {
            doneBtn.setVisibility(View.GONE);
        }
    }

}
