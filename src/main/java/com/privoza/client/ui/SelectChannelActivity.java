/*
 * Shows four channel options, saves the tapped one's key under the "broadcast_channel" preference
 * and closes with RESULT_OK. A non-zero "studentId" extra fills the personal channel label with
 * that student's display name.
 */
package com.privoza.client.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.Preferences;
import com.privoza.client.model.Student;

public class SelectChannelActivity extends BaseActivity implements View.OnClickListener{
    @Override
    public void onClick(View v) {
        // An id outside these four cases saves nothing, yet the activity still returns RESULT_OK
        // and finishes.
        switch (v.getId())
        {
            case R.id.channel_personal:
                Preferences.putString("broadcast_channel","channel_personal");
                break;
            case R.id.channel_story:
                Preferences.putString("broadcast_channel","channel_story");
                break;
            case R.id.channel_music:
                Preferences.putString("broadcast_channel","channel_music");
                break;
            case R.id.channel_favorite:
                Preferences.putString("broadcast_channel","channel_favorite");
                break;
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_channel);
        setTitle("选择频道");
        int studentId = getIntent().getIntExtra("studentId",0);
        // 0 is the default when no id is sent; the label then keeps its layout text.
        if(studentId != 0)
        {
            Student student = AccountManager.getInstance().getStudent(studentId);
            TextView txtChannel = (TextView)findViewById(R.id.txt_personal_chanel);
            txtChannel.setText(String.format("%s的电台",student.getDisplayName()));
        }
        findViewById(R.id.channel_personal).setOnClickListener(this);
        findViewById(R.id.channel_story).setOnClickListener(this);
        findViewById(R.id.channel_music).setOnClickListener(this);
        findViewById(R.id.channel_favorite).setOnClickListener(this);
    }
}
