// Stand-in for the Umeng push SDK's PushAgent (the push service is not rebuilt; no message ever
// arrives; a test hands a tapped one to the click handler it keeps). register hands the callback a device token made once per install, on the main looper.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;
    private final SharedPreferences prefs;
    private UmengNotificationClickHandler clickHandler;

    private PushAgent(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
    }

    public void setNotificationPlaySound(int mode) {
    }

    public void register(final IUmengRegisterCallback callback) {
        if (getRegistrationId().length() == 0) {
            // A random UUID without dashes, 32 hex digits, not a token issued by Umeng's servers.
            prefs.edit().putString("deviceToken", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        final String token = getRegistrationId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onSuccess(token);
            }
        });
    }

    public String getRegistrationId() {
        return prefs.getString("deviceToken", "");
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
    }
}
