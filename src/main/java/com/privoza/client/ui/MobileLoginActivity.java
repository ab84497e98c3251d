/*
 * Collects a phone number, checks it, asks the server for an SMS code and then opens the
 * verification screen. It also offers WeChat login, either in the WeChat app or through a web scan
 * page. The static requestTimes map lives as long as the process, across activity instances, and
 * blocks repeat requests for the same number within 60 seconds. The login button is disabled on
 * click and re-enabled on every outcome of requestSmsCode.
 */
package com.privoza.client.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.share.WeChatShare;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.ViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class MobileLoginActivity extends BaseActivity {
    private EditText phoneInput;
    private TextView loginButton;

    /**
     * Keyed by the exact entered string; a time is stored only after a successful request, so
     * failed requests start no cooldown.
     */
    private static Map<String, Long> requestTimes = new HashMap<String, Long>();

    private static boolean isMobileNumber(String number) {
        // Requires the whole string to be "1" plus ten more digits, with an optional "+86" prefix.
        Pattern pattern = Pattern.compile("(\\+86)?1\\d{10}");
        return pattern.matcher(number).matches();
    }

    private static boolean isTestNumber(String number) {
        // Accepts only eight-digit numbers beginning with 8888.
        Pattern pattern = Pattern.compile("8888\\d{4}");
        return number.length() == 8 && pattern.matcher(number).matches();
    }

    private String getDevicePhoneNumber() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number may return null, which passes through unchanged. A longer number keeps
        // its last 11 characters, so a 14-character "+86" number loses the prefix.
        String phoneNumber = tm.getLine1Number();
        if (phoneNumber != null && phoneNumber.length() > 11) {
            phoneNumber = phoneNumber.substring(phoneNumber.length() - 11);
        }

        return phoneNumber;
    }

    private void requestSmsCode() {
        final String phone = phoneInput.getText().toString();
        if (PhoneNumberUtils.isGlobalPhoneNumber(phone) && (isMobileNumber(phone) || isTestNumber(phone))) {
            // Blocks a second request for the same number within 60,000 ms of its last successful
            // one.
            if (requestTimes.containsKey(phone) && System.currentTimeMillis() - requestTimes.get(phone) < 60 * 1000) {
                showToastResId(R.string.request_frequently);
                loginButton.setEnabled(true);
            } else {
                showLoading();
                new RequestBuilder("requestSmsCode")
                    .putParam("mobile", phone)
                    .putParam("appId", "com.privoza.client")
                    .postWithTimeout(new RequestBuilder.ResponseListener() {
                        @Override
                          public void onResponse(RequestBuilder requestBuilder, ApiException error, JsonModel jsonModel) {
                            hideLoading();
                            // Re-enabled before the error check so both outcomes unlock the
                            // button.
                            loginButton.setEnabled(true);

                            // The code treats a false return as no error to report and moves on to
                            // verification.
                            if (!ErrorHandler.handleApiException(MobileLoginActivity.this, error)) {
                            requestTimes.put(phone, System.currentTimeMillis());
                                Intent intent = new Intent(MobileLoginActivity.this, SmsVerifyActivity.class);
                                intent.putExtra("mobile", phone);
                                startActivity(intent);
                            }
                        }
                    }
                );
            }
        } else {
            // Invalid input shows a toast, refocuses the field and unlocks the button.
            Toast.makeText(this, getString(R.string.error_invalid_phonenumber), Toast.LENGTH_SHORT).show();
            phoneInput.requestFocus();
            loginButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_login_2);
        // Role 1 gets student registration styling and role 0 keeps the layout as is. Any other
        // value, including the default -1, gets mobile-login styling and hides WeChat login.
        int chooseRole = Preferences.getInt("choose_role", -1);
        if (chooseRole == 1) {
            findViewById(R.id.register_view).setBackgroundResource(R.drawable.bg_register_student);
            ((TextView) findViewById(R.id.text_register_role)).setText("学生(家长)注册");
        } else if (chooseRole != 0) {
            findViewById(R.id.register_view).setBackgroundResource( R.drawable.bg_mobile_login);
            ((TextView) findViewById(R.id.text_register_role)).setText("手机号登录");
            findViewById(R.id.btn_wx_login).setVisibility(View.GONE);
        }
        loginButton = (TextView)findViewById(R.id.btn_login);
        // Starts disabled; the watcher enables it only while the field is non-empty.
        loginButton.setEnabled(false);
        phoneInput = (EditText)findViewById(R.id.phone);
        TextWatcher loginBtnWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                loginButton.setEnabled(s.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        phoneInput.addTextChangedListener(loginBtnWatcher);

        String phoneNumber = getDevicePhoneNumber();
        // Prefills the device number; setText fires the watcher, so a non-empty number enables the
        // button.
        phoneInput.setText(phoneNumber);

        ViewUtils.hideViews(loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling before the request blocks double taps until requestSmsCode re-enables
                // it.
                loginButton.setEnabled(false);
                requestSmsCode();
            }
        });
        setTitle(R.string.title_login_by_mobile);

        //微信登陆
        TextView weChatLogin = (TextView) findViewById(R.id.btn_wx_login);
        // With WeChat installed, login goes through the app and this activity is set as the
        // account UI host. Otherwise a web page for QR-code login opens.
        if (WeChatShare.getInstance(this).isWeChatInstalled()) {
            weChatLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountManager.getInstance().setUiHost(MobileLoginActivity.this);
                    WeChatShare.getInstance(MobileLoginActivity.this).loginWithWeChat();
                }
            });
        } else {
            weChatLogin.setText("微信扫码登录");
            weChatLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, WxLoginWebActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the host set before WeChat login so the account manager no longer points at this
        // destroyed activity.
        AccountManager.getInstance().setUiHost(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
