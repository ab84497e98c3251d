/*
 * Verifies a phone number by SMS code and logs the user in. onCreate styles the page from the
 * choose_role preference, shows the formatted number from the mobile extra and starts a 60-second
 * countdown whose ticks show the seconds left. When it runs out, the tip line becomes a clickable
 * link that closes this page. submitCode sends the mobile and a six-character code to loginSms. On
 * success it stores the user and replaces the task with the home screen.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privoza.client.R;
import com.privoza.client.push.PushManager;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.DisplayUtils;
import com.privoza.client.util.ErrorHandler;
import com.privoza.client.util.IntentRouter;
import com.privoza.client.util.ViewUtils;

public class SmsVerifyActivity extends BaseActivity implements View.OnClickListener {

    private EditText codeInput;
    private TextView submitButton;
    private TextView resendView;
    /**
     * Current countdown; showError cancels it so later ticks don't overwrite the error.
     */
    private CountDownTimer countDownTimer;
    private String mobile;

    /**
     * Shows the message in the tip line in error colour and makes it unclickable; cancelling the
     * timer also keeps onFinish from turning it into the resend link.
     */
    private void showError(String message) {
        countDownTimer.cancel();
        resendView.setTextColor(getResources().getColor(R.color.error_text));
        resendView.setText(message);
        resendView.setClickable(false);
    }

    /**
     * Splits an 11-character number into 3-4-4 groups, e.g. 12345678901 becomes 123 4567 8901;
     * null or any other length is returned as is.
     */
    private static String formatPhone(String mobile) {
        if (mobile == null || mobile.length() != 11) {
            return mobile;
        }

        return String.format("%s %s %s", mobile.substring(0, 3), mobile.substring(3, 7), mobile.substring(7, 11));
    }

    private void startCountdown() {
        // Runs 60 seconds with a tick every 200 ms.
        countDownTimer = new ResendTimer(60 * 1000, 200);
        countDownTimer.start();
        showCodeHint();
    }

    /**
     * Turns the tip line into the resend link; its click goes to onClick, which closes this page.
     */
    private void showResendLink() {
        resendView.setTextColor(getResources().getColor(R.color.sms_verify_not_receive));
        DisplayUtils.setText(resendView, getString(R.string.resend_verify_sms));
        resendView.setOnClickListener(this);
    }

    private void showCodeHint() {
        resendView.setText(R.string.hint_sms_verify_code);
        resendView.setTextColor(getResources().getColor(R.color.sub_title_gray));
        resendView.setClickable(false);
    }


    private void closePage() {
        DisplayUtils.hideKeyboard(this, codeInput);
        finish();
    }

    private void submitCode() {
        DisplayUtils.hideKeyboard(this, codeInput);
        final String code = codeInput.getText().toString();
        // The code must be 6 characters once trimmed; e.g. 12345 gets the toast and no request is
        // sent.
        if (TextUtils.isEmpty(code) || TextUtils.getTrimmedLength(code) != 6) {
            Toast.makeText(this, "请输入短信验证码", Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading();
        // Disabled while the request runs so the code isn't sent twice; it is enabled again on
        // error.
        submitButton.setEnabled(false);
        new RequestBuilder("loginSms")
                .putParam("mobile", mobile)
                .putParam("code", code)
                .postWithTimeout(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(RequestBuilder requestBuilder, ApiException error, JsonModel jsonObject) {
                        hideLoading();
                        // A true result means the request failed: its message is shown, if any,
                        // and the user can retry.
                        if (ErrorHandler.handleApiException(SmsVerifyActivity.this, error)) {
                            final String message = error.getMessage();
                            if (!TextUtils.isEmpty(message)) {
                                showError(message);
                            }
                            submitButton.setEnabled(true);
                            return;
                        }

                        int chooseRole = Preferences.getInt("choose_role", -1);
                        // True whenever a choose_role value is stored, i.e. anything but -1.
                        boolean isFirstLogin = chooseRole != -1;

                        PushManager.register(SmsVerifyActivity.this);

                        // Replaces the stored user with the user object from the response.
                        AccountManager.getInstance().replaceUser(jsonObject.getModelValue("user").getJson());
                        final Intent intent = IntentRouter.getHomeIntent(SmsVerifyActivity.this);
                        // These flags clear the task so the home screen becomes its root and back
                        // does not return here.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        if (isFirstLogin) {
                            intent.putExtra("first_login", true);
                        }
                        startActivity(intent);
                        finish();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The tip line closes the page; the submit button sends the code.
        switch (v.getId()) {
            case R.id.verify_sms_tips:
                closePage();
                break;
            case R.id.btn_verify_sms:
                submitCode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verify_2);

        int chooseRole = Preferences.getInt("choose_role", -1);
        // Role 1 gets the student registration look; any role other than 0 or 1 gets the
        // phone-login look and a 登录 button; 0 keeps the layout as is.
        if (chooseRole == 1) {
            findViewById(R.id.register_view).setBackgroundResource(R.drawable.bg_register_student);
            ((TextView) findViewById(R.id.text_register_role)).setText("学生(家长)注册");
        } else if (chooseRole != 0) {
            findViewById(R.id.register_view).setBackgroundResource(R.drawable.bg_mobile_login);
            ((TextView) findViewById(R.id.text_register_role)).setText("手机号登录");
            ((TextView) findViewById(R.id.btn_verify_sms)).setText("登录");
        }

        resendView = (TextView) findViewById(R.id.verify_sms_tips);
        codeInput = (EditText) findViewById(R.id.sms_code);
        submitButton = (TextView) findViewById(R.id.btn_verify_sms);
        // hideViews changes nothing, so the submit button stays shown; it stays disabled until
        // text is entered.
        ViewUtils.hideViews(submitButton);
        submitButton.setOnClickListener(this);

        mobile = getIntent().getStringExtra("mobile");
        ((TextView) findViewById(R.id.hint_sms_code_sent)).setText(Html.fromHtml(getString(R.string.hint_sms_code_sent, formatPhone(mobile))));

        startCountdown();
        // Stays disabled until the watcher sees at least one character.
        submitButton.setEnabled(false);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled for any non-empty text; submitCode still checks the length.
                submitButton.setEnabled(s.length() > 0);
            }
        };
        codeInput.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private class ResendTimer extends CountDownTimer {

        public ResendTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            showResendLink();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds, rounded down: 59,800 ms left shows 59.
            final long second = millisUntilFinished / 1000;
            resendView.setText(Html.fromHtml(getString(R.string.hint_sms_verify_code, second)));
        }
    }
}
