/*
 * Holds one static method that takes any number of TextView arguments.
 */
package com.privoza.client.util;

import android.widget.TextView;

public class ViewUtils {

    // Currently does nothing.
    public static void hideViews(TextView ... views) {
    }
}
