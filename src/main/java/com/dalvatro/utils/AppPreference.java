/*
 * Reads and writes typed settings in one private SharedPreferences file named app_preference. The
 * file is fetched from BaseApp's application context on every call, and no instance is kept. Each
 * setter commits with apply(), which updates the in-memory values at once and writes to disk in
 * the background. A read straight after a set therefore already sees the new value.
 */
package com.dalvatro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvatro.BaseApp;

/**
 * The app's settings, kept in one SharedPreferences file of the application context.
 */
public class AppPreference {
    private static final String PREFERENCE_NAME = "app_preference";

    private static SharedPreferences getPreferences() {
        // BaseApp.getAppContext must already return a context, since every getter and setter goes
        // through here.
        return BaseApp.getAppContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when the key was never set.
     */
    public static String getStringValue(String key) {
        return getStringValue(key, "");
    }

    public static String getStringValue(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void setStringValue(String key, String value) {
        // apply() gives no success result; a failed disk write is not reported to the caller.
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * 0 when the key was never set.
     */
    public static int getInt(String key) {
        return getPreferences().getInt(key, 0);
    }

    public static void setInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void setLongValue(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }
}
