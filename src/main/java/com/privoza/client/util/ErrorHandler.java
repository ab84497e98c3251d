/*
 * Reports device problems to the server and turns request failures into user feedback.
 * handleException sends ApiException to handleApiException and shows a generic network toast for
 * anything else; both return false only for null input.
 */
package com.privoza.client.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.privoza.client.model.AccountManager;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.ui.LoginActivity;

public class ErrorHandler {

    /**
     * 上报设备异常
     * @param description 问题描述, 可以直接传递throwable.toString
     */
    public static void reportDeviceWarning(String description) {

        JSONObject body = new JSONObject();
        // Needs a loaded user, since the id is read from the account's user data.
        body.put("user", AccountManager.getInstance().getUserData().getId());
        body.put("detail", description);

        new RequestBuilder("deviceWarning")
                .putParam("os", "android")
                .putParam("versionName", "1.0.7")
                .putParam("buildNumber", 13)
                .putParam("body", body.toJSONString())
                .postWithTimeout(null);
    }

    public static void reportThrowable(Throwable e) {
        // Sends the full stack trace text as the description.
        reportDeviceWarning(Log.getStackTraceString(e));
    }


    /**
     * 处理API异常
     * @param ex ApiException，如果为null，则直接返回false，表示没有处理
     * @return true表示已经处理，false表示未处理
     */
    public static boolean handleApiException(Activity activity, ApiException ex) {
        if (ex == null) {
            return false;
        }

        // Code 3031 opens login and finishes the current activity, unless the activity already is
        // LoginActivity; then it falls through and shows the message as a toast.
        if (ex.getCode() == 3031
                && !LoginActivity.class.equals(activity.getClass())) {
            //切换到登陆界面
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
        } else {
            String error = ex.getMessage();
            if (TextUtils.isEmpty(error)) {
                error = "亲，网络不给力啊！";
            }
            Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        }
        // Returns true for every non-null exception, whichever branch ran.
        return true;
    }

    public static boolean handleException(Activity activity, Exception e) {
        if (e == null) {
            return false;
        }

        if (e instanceof ApiException) {
            return handleApiException(activity, (ApiException) e);
        } else {
            Toast.makeText(activity, "亲，网络不给力啊！", Toast.LENGTH_SHORT).show();
            return true;
        }
    }


}
