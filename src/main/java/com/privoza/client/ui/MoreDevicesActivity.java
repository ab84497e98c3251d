package com.privoza.client.ui;

import android.os.Bundle;

import com.privoza.client.R;

/**
 * Shows the multi-device login screen, which only sets its layout and title.
 */
public class MoreDevicesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_devices);
        setTitle("多设备登录");
    }
}
