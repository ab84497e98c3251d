/*
 * Receives the WeChat app's answers. onCreate hands the launching intent to the WeChat SDK with
 * this object as handler, and the SDK calls back onReq or onResp; the screen then finishes at
 * once. A login answer counts only if it is a SendAuth.Resp, a UI host is registered in
 * AccountManager, and its state equals WeChatShare.loginState. When it counts, the state is
 * cleared and the code is posted as "loginWebWeixin". Every toast and every next screen comes from
 * the host, not from this screen.
 */
package com.privoza.client.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.push.PushManager;
import com.privoza.client.share.WeChatShare;
import com.privoza.client.ui.BaseActivity;
import com.privoza.client.ui.ChooseRoleActivity;
import com.privoza.client.util.ErrorHandler;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Where the WeChat app answers: a login code is logged in on the waiting ui host, which then
 * closes; share answers just finish.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WeChatShare.wxAppId, false).handleIntent(getIntent(), this);
        // Finishing here does not drop a login in progress, because the listener below works only
        // on the host and never on this screen.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        final BaseActivity host = AccountManager.getInstance().getUiHost();
        WeChatShare share = WeChatShare.getInstance(this);
        // An answer counts once, and only with the state of the request this app sent.
        if (!(resp instanceof SendAuth.Resp) || host == null
                || share.loginState == null || !share.loginState.equals(((SendAuth.Resp) resp).state)) {
            return;
        }
        // The state is cleared before errCode is read, so a refusal uses it up just as a success
        // does. A second answer carrying the same state then fails the check above.
        share.loginState = null;
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            // An empty errStr falls back to the fixed failure text. The test's denied answer sets
            // no errStr and so sees that text.
            host.showToast(TextUtils.isEmpty(resp.errStr) ? "微信登录失败" : resp.errStr);
            return;
        }
        // The same login as WxLoginWebActivity's, run on the host, which stays open until it ends.
        RequestBuilder request = new RequestBuilder("loginWebWeixin");
        request.putParam("code", ((SendAuth.Resp) resp).code);
        request.postWithTimeout(new RequestBuilder.ResponseListener() {
            @Override
            public void onResponse(RequestBuilder request, ApiException e, JsonModel response) {
                if (e != null) {
                    ErrorHandler.handleApiException(host, e);
                } else {
                    PushManager.register(host);
                    AccountManager.getInstance().replaceUser(response.getModelValue("user").getJson());
                    Intent intent = new Intent(host, ChooseRoleActivity.class);
                    // These flags start ChooseRoleActivity in a fresh task, so no login screen is
                    // left behind it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    host.startActivity(intent);
                    host.finish();
                }
            }
        });
    }
}
