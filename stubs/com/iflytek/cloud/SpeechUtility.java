// Stand-in for the iFlytek MSC speech SDK's SpeechUtility (the speech service is not rebuilt).
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;

    /**
     * Params ignored; nothing initialised.
     */
    public static SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }
}
