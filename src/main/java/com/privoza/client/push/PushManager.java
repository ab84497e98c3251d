/*
 * Connects the app to the Umeng push service and the app's server: the device token the SDK
 * returns is posted to the server, and a preference flag records a successful post so later calls
 * skip it. A failed post retries SDK registration every 30 seconds until the server accepts one.
 * unregister clears the flag and asks the server to drop the current registration id. setup runs
 * the conditional registration and installs the handlers for notification clicks and custom
 * messages.
 */
package com.privoza.client.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.privoza.client.model.AccountManager;
import com.privoza.client.model.JsonModel;
import com.privoza.client.model.Preferences;
import com.privoza.client.network.ApiException;
import com.privoza.client.network.RequestBuilder;
import com.privoza.client.util.IntentRouter;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PushManager {
    private static List<Object> pending = new ArrayList<Object>();

    public static void registerIfNeeded(final Context context) {
        // Registration runs only while the flag is unset and the user has a session token, so a
        // logged-out user posts no token.
        if (!Preferences.getBoolean("pushTokenRegisterd", false) && AccountManager.getInstance().getUserData().hasSessionToken()) {
            PushAgent mPushAgent = PushAgent.getInstance(context);
            mPushAgent.setDebugMode(false);
            mPushAgent.setNotificationPlaySound(1);

            //注册推送服务，每次调用register方法都会回调该接口
            register(context);
        }
    }

    /**
     * Called by registerIfNeeded and by the delayed retry; each SDK success posts the token to the
     * server again, whatever the flag says.
     */
    public static void register(final Context context) {
        PushAgent mPushAgent = PushAgent.getInstance(context);
        //注册推送服务，每次调用register方法都会回调该接口
        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                sendTokenToServer(context, deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
            }
        });
    }

    private static void sendTokenToServer(final Context context, String pushToken) {
        new RequestBuilder("words/push/register")
                .putParam("token", pushToken)
                .putParam("os", "android")
                .putParam("appId", "com.example.student")
                .postWithTimeout(new RequestBuilder.ResponseListener() {
                    @Override
                    public void onResponse(RequestBuilder request, ApiException e, JsonModel data) {
                        // The flag is set only when the server accepted the token; any error
                        // starts a new SDK registration 30 seconds later.
                        if(e == null){
                            Preferences.putBoolean("pushTokenRegisterd", true);
                        }else{
                            registerDelayed(context);
                        }
                    }
                });
    }

    private static void registerDelayed(final Context context){
        // The handler posts to the Looper of the thread that received the response, and fires
        // register after 30,000 ms.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                register(context);
            }
        }, 1000 * 30); // 30 sec later
    }

    public static void unregister(final Context context) {
        // The flag is cleared before the request, so a later registerIfNeeded posts the token
        // again whatever this request returns.
        Preferences.putBoolean("pushTokenRegisterd", false);
        String pushToken = PushAgent.getInstance(context).getRegistrationId();
        // With no registration id there is nothing to remove on the server, so no request is sent;
        // the response is ignored either way.
        if(!TextUtils.isEmpty(pushToken)){
            new RequestBuilder("words/push/unregister")
                    .putParam("token", pushToken)
                    .putParam("os", "android")
                    .putParam("appId", "com.example.student")
                    .postWithTimeout(new RequestBuilder.ResponseListener() {
                        @Override
                        public void onResponse(RequestBuilder request, ApiException e, JsonModel data) {
                            //无需任何操作
                        }
                    });
        }
    }

    public static void setup(final Context context) {
        registerIfNeeded(context);

        UmengNotificationClickHandler mNotificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
               //如果不需要自定义行为则在应用里面请空实现即可
            }

            @Override
            public void launchApp(Context context, UMessage msg) {
                // 维护的代码流程为正常的startActivity，只需对需要修改的Intent做进行必要的操作
                Intent targetIntent = IntentRouter.getHomeIntent(context);
                // The context may not be an Activity, so startActivity needs the new-task flag.
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Each message extra is copied into the home intent so the home screen can act on
                // it; entries with a null key are skipped, null values are passed on.
                if(msg != null && msg.extra != null){
                    Iterator<Map.Entry<String, String>> iterator = msg.extra.entrySet().iterator();
                    while(iterator.hasNext()){
                        Map.Entry<String, String> entry = iterator.next();
                        String key = entry.getKey();
                        String value = entry.getValue();

                        if(key != null){
                            targetIntent.putExtra(key, value);
                        }
                    }
                }

                context.startActivity(targetIntent);
            }
        };

        //使用自定义的NotificationHandler，来结合友盟统计处理消息通知
        UmengMessageHandler messageHandler =new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(final Context context, final UMessage msg) {
                // The click is recorded on the main thread through a Handler on the main Looper; a
                // custom message gets no other handling here.
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UTrack.getInstance(context.getApplicationContext()).trackMsgClick(msg);
                    }
                });
            }

            @Override
            public void dealWithNotificationMessage(Context context, UMessage msg) {
                super.dealWithNotificationMessage(context, msg);
            }
        };

        PushAgent mPushAgent = PushAgent.getInstance(context);
        //设置点击事件
        mPushAgent.setNotificationClickHandler(mNotificationClickHandler);
        mPushAgent.setMessageHandler(messageHandler);
    }
}
