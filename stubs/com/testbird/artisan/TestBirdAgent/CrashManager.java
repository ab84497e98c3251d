// Stand-in for the TestBird crash-reporting SDK's CrashManager (the reporting service is not
// rebuilt; nothing is reported).
package com.testbird.artisan.TestBirdAgent;

import android.content.Context;

public class CrashManager {
    public static void register(Context context, String appKey) {
    }

    public static void setDebug(boolean debug) {
    }
}
