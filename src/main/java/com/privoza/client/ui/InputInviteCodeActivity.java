/*
 * Sends the typed invite code to the backend to look up a child. On success it opens
 * FollowChildActivity with the found child and the same code. An error goes to handleError and
 * leaves the user on this screen to try again.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.privoza.client.R;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Student;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;

/**
 * 输入其他家长分享的邀请码，找到孩子后交给 FollowChildActivity 确认关注。
 */
public class InputInviteCodeActivity extends BaseActivity {
    private EditText codeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui1_activity_input);
        setTitle(R.string.ui1_title_input_invite_code);
        codeInput = (EditText) findViewById(R.id.ui1_input);
        codeInput.setHint(R.string.ui1_hint_invite_code);
        Button nextButton = (Button) findViewById(R.id.ui1_btn_bottom);
        nextButton.setText(R.string.ui1_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is trimmed, so a code of only spaces counts as empty.
                final String code = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    // An empty code shows the hint text as a toast and sends no request.
                    showToastResId(R.string.ui1_hint_invite_code);
                    return;
                }
                showLoading();
                // The code is appended to the path as typed, after trimming.
                new RequestBuilder("students/findByInvitationDynamicCode/" + code).get(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(RequestBuilder request, ApiException error, JsonModel result) {
                        hideLoading();
                        if (error != null) {
                            handleError(error);
                            return;
                        }
                        // The child comes from the "student" field of the response.
                        Student student = result.getModel(Student.class, "student");
                        Intent intent = new Intent(activity, FollowChildActivity.class);
                        intent.putExtra("child", student.toJSONString());
                        // The code goes along with the child, and this screen stays open under the
                        // follow screen.
                        intent.putExtra("code", code);
                        startActivity(intent);
                    }
                });
            }
        });
    }
}
