/*
 * Shows the login layout and sends both its login and register buttons to MobileLoginActivity.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privoza.client.R;

/**
 * 移动端登录
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment handles clicks for both buttons itself; onClick tells them apart by view
        // id.
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
            // Login and register fall through to the same case, so either opens
            // MobileLoginActivity; other ids do nothing.
            case R.id.btn_register:
                startActivity(new Intent(getActivity(), MobileLoginActivity.class));
                break;
            default:
                break;
        }

    }
}
