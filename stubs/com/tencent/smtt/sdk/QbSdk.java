// Stand-in for the Tencent X5 (TBS) browser SDK's QbSdk: the X5 engine is not rebuilt; the WebView
// stand-in uses the framework WebView, so there is nothing to set up.
package com.tencent.smtt.sdk;

import android.content.Context;

public class QbSdk {
    public interface PreInitCallback {
    }

    /**
     * Callback never called.
     */
    public static void initX5Environment(Context context, PreInitCallback callback) {
    }
}
