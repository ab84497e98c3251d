// Stand-in for the Umeng push SDK's UmengNotificationClickHandler (no notification arrives, so it
// is never called).
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    public void dealWithCustomAction(Context context, UMessage msg) {
    }

    /**
     * Launches nothing here.
     */
    public void launchApp(Context context, UMessage msg) {
    }
}
