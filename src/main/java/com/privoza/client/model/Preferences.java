/*
 * Static wrappers over the app's private SharedPreferences file. Every write opens its own editor
 * and calls commit, so each write is saved synchronously on the calling thread. Every read needs
 * TxpApp.instance to be set.
 */
package com.privoza.client.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.privoza.client.TxpApp;

public class Preferences {
    /**
     * Gives null when the key is absent. Use getStringOrDefault for any other fallback.
     */
    public static String getString(String key) {
        return getPreferences().getString(key, null);
    }

    public static void clearSessionPrefs() {
        // Removes the session keys listed here in one editor and saves them with a single commit.
        // Any key not named here survives, so a new per-session key has to be added to this chain
        // to be cleared.
        getPreferences().edit().remove("newFriend").remove("pushTokenRegisterd").remove("showSamples").remove("showAddHint").remove("latest_photo_id").remove("show_invite_guide").remove("show_invite_friend_guide").remove("invited_role").remove("choose_role").remove("last_choosed_child").remove("last_time_choose_child").remove("showStudentGuide").commit();
    }

    /**
     * commit blocks until the value is written, so frequent calls on the main thread stall it.
     */
    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    public static void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).commit();
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    private static SharedPreferences getPreferences() {
        // Uses the private file "prefs". TxpApp.instance must already be set, so this
        // fails if called before onCreate.
        return TxpApp.instance.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static String getStringOrDefault(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

}
