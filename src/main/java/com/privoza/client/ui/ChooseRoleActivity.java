/*
 * Stores the chosen role as 0 for teacher or 1 for parent and then leaves this screen. A teacher
 * with a session token goes to UserNameActivity; every other case goes to the home screen.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.util.IntentRouter;

/**
 * 登录后选择身份：老师(choose_role = 0)或学生家长(choose_role = 1)，然后按 IntentRouter 继续。
 */
public class ChooseRoleActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui1_activity_choose_role);
        setTitle(R.string.ui1_title_choose_role);
        findViewById(R.id.ui1_btn_role_teacher).setOnClickListener(this);
        findViewById(R.id.ui1_btn_role_parent).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any click other than the teacher button counts as the parent role.
        int role = v.getId() == R.id.ui1_btn_role_teacher ? 0 : 1;
        Preferences.putInt("choose_role", role);
        Intent intent;
        // The teacher role skips the name screen when the user has no session token.
        if (role == 0 && AccountManager.getUser().hasSessionToken()) {
            // 老师先设置学生对自己的称呼
            intent = new Intent(this, UserNameActivity.class);
        } else {
            intent = IntentRouter.getHomeIntent(this);
        }
        startActivity(intent);
        // Finishing keeps the role chooser off the back stack.
        finish();
    }
}
