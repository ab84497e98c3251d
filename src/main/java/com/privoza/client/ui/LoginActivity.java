/*
 * Logs in by QR code: it asks the server for a device login code, shows it as a QR image and
 * long-polls for the login result using that code. When the poll returns a user, the account is
 * replaced, push is registered and ChooseRoleActivity starts in a fresh task. Empty results poll
 * again with the same code, and after five in a row a new code is fetched and failCount starts
 * over. Buttons open phone login or WeChat login, the latter inside the app when WeChat is
 * installed and through a web page otherwise.
 */
package com.privoza.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privoza.client.R;
import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.push.PushManager;
import com.privoza.client.share.WeChatShare;
import com.privoza.client.util.ListUtils;

public class LoginActivity extends BaseActivity {
    /**
     * Counts consecutive poll responses that carried no user; it is reset when a new code is
     * requested.
     */
    private int failCount;

    private void loginWithCode(final String code) {
        /// 等待登录结果的请求需要较长的超时时间
        new RequestBuilder("waitDeviceLoginResult").putParam("code", code).setTimeout(65000).postWithTimeout(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(final RequestBuilder requestBuilder, final ApiException error, final JsonModel result) {
                // A screen that is gone polls no more.
                if (isDestroyed()) {
                    return;
                }
                if (error == null) {
                    if (result != null && result.getModelValue("user") != null) {
                        PushManager.register(LoginActivity.this);
                        AccountManager.getInstance().replaceUser(result.getModelValue("user").getJson());

                        Intent intent = new Intent(LoginActivity.this, ChooseRoleActivity.class);
                        // Clearing the task leaves ChooseRoleActivity as the only screen, so Back
                        // cannot return to login.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        // 尚未登录，继续等待；多次后重新获取 code
                        ++failCount;
                        // For example, the fifth empty response in a row requests a new code,
                        // which starts its own poll chain; each earlier empty response polls again
                        // with the same code.
                        if (failCount >= 5) {
                            requestLoginCode();
                            failCount = 0;
                        } else {
                            loginWithCode(code);
                        }
                    }
                } else {
                    // An error ends this poll chain; nothing here retries it.
                    handleError(error);
                }
            }
        });
    }
    private void requestLoginCode(){
        // 并获取登录 code
        RequestBuilder.ResponseListener loginCallback = new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder requestBuilder, ApiException error, JsonModel result) {
                if (error == null) {
                    // Polling starts before the QR image is drawn, and both use the same code.
                    String code = result.getString("code");
                    // 立即等待登录结果
                    loginWithCode(code);
                    // 显示二维码
                    ListUtils.showQrCode((ImageView) findViewById(R.id.qr_code), "italki://login/" + code);
                } else {
                    handleError(error);
                }
            }
        };

        // 请求登录使用的二维码及 code
        new RequestBuilder("genDeviceLoginCode").postWithTimeout(loginCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_2);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Session prefs are cleared before phone login starts, the same step the welcome
                // screen takes before opening this screen.
                Preferences.clearSessionPrefs();
                startActivity(new Intent(LoginActivity.this, MobileLoginActivity.class));
            }
        });
        TextView btnWeChat = (TextView) findViewById(R.id.btn_wechat);
        if (WeChatShare.getInstance(this).isWeChatInstalled()){
            btnWeChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AccountManager.getInstance().setUiHost(LoginActivity.this);
                    WeChatShare.getInstance(LoginActivity.this).loginWithWeChat();
                }
            });
        }else{
            btnWeChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, WxLoginWebActivity.class);
                    startActivity(intent);
                }
            });
        }
        requestLoginCode();
    }
}
