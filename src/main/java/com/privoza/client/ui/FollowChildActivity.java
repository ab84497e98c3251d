/*
 * Shows a student received as JSON in the "child" extra and adds it through the invitation code
 * from the "code" extra. The add button POSTs the code to students/addByInvitationDynamicCode with
 * a timeout. On success the student is added to AccountManager, a result carrying its id is set,
 * and the home screen is started in a cleared task; on failure handleError deals with the error.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Student;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.IntentRouter;
import com.privoza.client.util.ListUtils;

public class FollowChildActivity extends BaseActivity {
    private Student student;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_child);
        Intent intent = getIntent();
        String json = intent.getStringExtra("child");
        // Without the student JSON there is nothing to show, so the screen closes at once.
        if (json == null) {
            finish();
            return;
        }
        student = new Student(JSONObject.parseObject(json));
        // Read once and captured by the click listener; a missing extra is read as null.
        final String code = getIntent().getStringExtra("code");
        ImageView avatar = (ImageView)findViewById(R.id.avatar);
        ListUtils.displayImage(avatar, student.getAvatarUrl(), R.drawable.ic_default_avatar);
        TextView name = (TextView)findViewById(R.id.child_name);
        name.setText(student.getName());
        View addButton = findViewById(R.id.btn_add);
        // The button is enabled here before its listener is set.
        addButton.setEnabled(true);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                RequestBuilder builder =
                        new RequestBuilder("students/addByInvitationDynamicCode");
                builder.putParam("code", code).postWithTimeout(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(RequestBuilder builder, ApiException error, JsonModel response) {
                        hideLoading();
                        if (error == null) {
                            showToast("添加成功");
                            // Resets the stored choice timestamp to 0, as the delete flow in
                            // EditStudentActivity also does.
                            Preferences.putLong("last_time_choose_child", 0L);
                            AccountManager.getInstance().addStudent(student);
                            Intent data = new Intent();
                            data.putExtra("studentId", student.getId());
                            setResult(RESULT_OK, data);
                            Intent intent = IntentRouter.getHomeIntent(activity);
                            // NEW_TASK with CLEAR_TASK clears the back stack, so the home screen
                            // becomes the only activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            handleError(error);
                        }
                    }
                });
            }
        });
    }
}
