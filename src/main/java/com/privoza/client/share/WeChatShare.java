/*
 * Builds and sends share and login requests to WeChat and QQ/QZone through their SDKs, using one
 * lazily created shared instance. The constructor creates both API clients, and the WeChat
 * initializer also stores the context that toasts and analytics use later. QQ and QZone shares put
 * a title, summary, target link and logo URL into a Bundle, and ShareListener reports errors or
 * cancels as toasts. WeChat shares wrap a link or an image in a media message with an optional
 * thumbnail, and a boolean sends it either to a chat or to Moments. Assignment-based methods
 * derive the title and summary from the assignment, then follow the same paths as the plain link
 * methods.
 */
package com.privoza.client.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.privoza.client.R;
import com.privoza.client.model.Assignment;
import com.privoza.client.model.UserModel;
import com.privoza.client.util.Analytics;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class WeChatShare {

    /**
     * These app identifiers are read only when the API clients are created, so changing them after
     * getInstance has built the instance does not affect it.
     */
    public static String wxAppId = "YOUR_WECHAT_APP_ID";
    public static String qqAppId = "YOUR_QQ_APP_ID";

    private IWXAPI wxApi;

    /** The state sent with the last login request; WXEntryActivity takes an answer only with it. */
    public String loginState;

    /**
     * Set in initWeChatApi and read by showToast and loginWithWeChat, so both need that
     * initializer to have run first; the constructor ensures it does.
     */
    private Context context;

    private Tencent qqApi;

    private static WeChatShare instance;

    private WeChatShare(Context context) {
        initWeChatApi(context);
        initQQApi(context);
    }

    /**
     * Only the context from the first call is used; later calls return the existing instance
     * whatever context they pass.
     */
    public static WeChatShare getInstance(Context context) {
        if (instance == null) {
            instance = new WeChatShare(context);
        }
        
        return instance;
    }

    /**
     * The summary is the assignment's full title, then a fixed Chinese "from" marker, then the
     * name of the user model stored under "creator", e.g. "Unit 3 Reading,来自" followed by the
     * creator's name.
     */
    private String buildSummary(Assignment assignment) {
        return assignment.getFullTitle() + ",来自" + assignment.getModel(UserModel.class, "creator").getName();
    }

    /**
     * The title is the class name followed by a fixed homework label, e.g. "Class 2" gives "Class
     * 2: 家庭作业".
     */
    private String buildTitle(Assignment assignment) {
        return assignment.getClassName() + ": 家庭作业";
    }

    /**
     * Returns the current millisecond count, prefixed by type when type is not null, so "img"
     * yields "img" followed by those digits.
     */
    private String buildTransactionId(String type) {
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return type + System.currentTimeMillis();
        }
    }

    /**
     * Joins action and data with three spaces and shows them as a long toast on the stored
     * context.
     */
    private void showToast(String action, String data) {
        Toast.makeText(this.context, action + "   " + data, Toast.LENGTH_LONG).show();
    }

    private String getLogoUrl() {
        return "https://static.example/app_launcher.png";
    }

    /**
     * Shares a local image file by its absolute path; the request-type and flag integers go to the
     * QQ SDK exactly as given.
     */
    public void shareImageToQQ(Activity context, File file) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", file.getAbsolutePath());
        params.putString("appName", context.getString(R.string.app_name));
        params.putInt("cflag", 2);
        this.qqApi.shareToQQ(context, params,  new ShareListener());
    }

    /**
     * Builds the same link bundle as shareLinkToQQ, but takes the title and summary from the
     * assignment.
     */
    public void shareHomeworkToQQ(Activity context, String url, Assignment assignment) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", this.buildTitle(assignment));
        params.putString("summary", this.buildSummary(assignment));
        params.putString("targetUrl", url);
        params.putString("imageUrl", this.getLogoUrl());
        params.putString("appName", context.getString(R.string.app_name));
        params.putInt("cflag", 2);
        this.qqApi.shareToQQ(context, params,  new ShareListener());
    }

    public void shareLinkToQQ(Activity context, String url, String title, String summary) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", url);
        params.putString("imageUrl", this.getLogoUrl());
        params.putString("appName", context.getString(R.string.app_name));
        params.putInt("cflag", 2);
        this.qqApi.shareToQQ(context, params,  new ShareListener());
    }

    public void shareWebpageToWeChat(Context context, String url, Bitmap bitmap, String title, String summary, boolean moment) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // For Moments, the summary is appended to the title on a new line and no description is
        // set, e.g. title "Quiz" and summary "Due Friday" give the title "Quiz\nDue Friday". For a
        // chat, title and summary go into separate fields.
        if (moment) {
            msg.title = title;
            if (summary != null) {
                msg.title = msg.title + "\n" + summary;
            }
        } else {
            msg.title = title;
            msg.description = summary;
        }

        // A null bitmap sends the message with no thumbnail.
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);
            msg.thumbData = baos.toByteArray();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // This request always uses one fixed transaction string, unlike shareImageToWeChat, which
        // builds a timestamped one.
        req.transaction = "transaction_invite";
        req.message = msg;
        // The moment flag chooses Moments (timeline) over a single chat (session).
        req.scene = moment ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        wxApi.sendReq(req);
    }

    public void shareHomeworkToWeChat(Context context, String url, Bitmap bitmap, Assignment assignment, boolean moment) {
        this.shareWebpageToWeChat(context, url, bitmap, this.buildTitle(assignment), this.buildSummary(assignment), moment);
    }

    public void shareImageToWeChat(Context context, Bitmap bitmap, boolean moment) {
        WXImageObject imageObject = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // The thumbnail is one eighth of each side, e.g. an 800×600 image gives 100×75, then
        // compressed as JPEG at quality 20 to keep thumbData small.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 8, bitmap.getHeight() / 8, true);
        thumbBmp.compress(Bitmap.CompressFormat.JPEG, 20, baos);
        
        // The scaled copy is needed only for its bytes, so it is recycled once compressed; the
        // original bitmap stays in use by the image object.
        thumbBmp.recycle();

        msg.thumbData = baos.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("img");
        req.message = msg;
        req.scene = moment ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        wxApi.sendReq(req);
    }



    /**
     * Decodes the launcher icon as ARGB_8888 to use as the link thumbnail, then shares it the same
     * way as shareHomeworkToWeChat.
     */
    public void shareHomeworkLinkToWeChat(Context context, String url, Assignment assignment, boolean moment) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher, options);
        this.shareHomeworkToWeChat(context, url, bm, assignment, moment);
    }

    /**
     * Uses the same launcher-icon thumbnail as shareHomeworkLinkToWeChat, but with a title and
     * description supplied by the caller.
     */
    public void shareLinkToWeChat(Context context, String url, String title, String description, boolean moment) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher, options);
        this.shareWebpageToWeChat(context, url, bm, title, description, moment);
    }

    public boolean isWeChatInstalled() {
        return this.wxApi.isWXAppInstalled();
    }

    /**
     * Logs a login event, then sends an auth request with the user-info scope. It stores a fresh
     * random UUID state in loginState before sending, so the reply can be matched to this request.
     */
    public void loginWithWeChat(){
        Analytics.onEvent(this.context, "login_wx");

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = this.loginState = UUID.randomUUID().toString();
        this.wxApi.sendReq(req);
    }

    /**
     * QZone takes the image as a list under "imageUrl", here holding only the logo URL; unlike the
     * QQ link shares, no app name or flag is set.
     */
    public void shareHomeworkToQZone(Activity context, String url, Assignment assignment) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", this.buildTitle(assignment));// 标题

        params.putString("summary", this.buildSummary(assignment));// 摘要

        params.putString("targetUrl", url);// 内容地址

        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(this.getLogoUrl());// 图片地址
        params.putStringArrayList("imageUrl", imageUrls);


        this.qqApi.shareToQzone(context, params,  new ShareListener());
    }

    /**
     * Builds the same bundle as shareHomeworkToQZone, with a title and summary supplied by the
     * caller.
     */
    public void shareLinkToQZone(Activity context, String url, String title, String summary) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);// 标题

        params.putString("summary", summary);// 摘要

        params.putString("targetUrl", url);// 内容地址

        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(this.getLogoUrl());// 图片地址
        params.putStringArrayList("imageUrl", imageUrls);

        this.qqApi.shareToQzone(context, params,  new ShareListener());
    }

    /**
     * Creates the WeChat client and registers the app ID. It also stores the context used later
     * for toasts and analytics, so it must run before those.
     */
    public void initWeChatApi(Context context) {
        this.wxApi = WXAPIFactory.createWXAPI(context, wxAppId, true);
        this.wxApi.registerApp(wxAppId);
        this.context = context;

    }

    /**
     * Creates the QQ client with the application context rather than the context that was passed
     * in.
     */
    public void initQQApi(Context context) {
        this.qqApi = Tencent.createInstance(qqAppId, context.getApplicationContext());
    }

    /**
     * Receives QQ and QZone share results. Success is ignored; an error shows its code, message
     * and detail, and a cancel shows a short toast, both through the outer showToast.
     */
    private class ShareListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onError(UiError uiError) {
            showToast("onError:", "code:" + uiError.errorCode + ", msg:"
                    + uiError.errorMessage + ", detail:"
                    + uiError.errorDetail);
        }

        @Override
        public void onCancel() {
            showToast("onCancel", "");
        }
    }
}
