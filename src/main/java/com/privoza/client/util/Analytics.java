/*
 * Sends named events to the Umeng MobclickAgent. The forms without a Context use TxpApp.instance,
 * and the property form turns every value into text before sending.
 */
package com.privoza.client.util;

import android.content.Context;

import com.privoza.client.TxpApp;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Event logging over the analytics SDK. The forms without a Context use the application.
 */
public class Analytics {

    public static void onEvent(Context context, String event) {
        MobclickAgent.onEvent(context, event);
    }

    public static void logEvent(Context context, String event) { onEvent(context, event); }

    public static void logEvent(String event) { onEvent(TxpApp.instance, event); }

    /**
     * properties must be non-null, since its entries are iterated.
     */
    public static void logEvent(String event, Map<String, Object> properties) {
        Map<String, String> values = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            // String.valueOf turns null into "null" and a number such as 3 into "3".
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        MobclickAgent.onEvent(TxpApp.instance, event, values);
    }
}
