/*
 * Explains, using the role and child names passed in, how to get an invite code from the child's
 * other parent. Its button replaces this screen with the invite code input screen.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privoza.client.R;

/**
 * 说明如何向孩子的另一位家长索取邀请码（role_name、child_name），并可直接去输入邀请码。
 */
public class InvideCodeGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui1_activity_list);
        setTitle(R.string.ui1_title_invite_code_guide);
        TextView guide = (TextView) findViewById(R.id.ui1_header);
        // The guide text is filled in with the "role_name" and "child_name" extras, in that order.
        guide.setText(getString(R.string.ui1_invite_code_guide,
                getIntent().getStringExtra("role_name"), getIntent().getStringExtra("child_name")));
        guide.setVisibility(View.VISIBLE);
        Button inputButton = (Button) findViewById(R.id.ui1_btn_bottom);
        inputButton.setText(R.string.ui1_title_input_invite_code);
        inputButton.setVisibility(View.VISIBLE);
        inputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, InputInviteCodeActivity.class));
                // Finishing means that going back from the input screen skips this guide.
                finish();
            }
        });
    }
}
