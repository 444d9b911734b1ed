/*
 * Gates logcat output behind one static switch that starts off. d and e write only after
 * setDebug(true), and e logs the throwable's message together with its stack trace.
 */
package com.dalvatro.utils;

import android.util.Log;

/**
 * Logcat output that is written only after setDebug(true).
 */
public class LogUtils {
    /**
     * The flag is static and unsynchronised, so it applies process-wide to every caller.
     */
    private static boolean sDebug = false;

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, Throwable e) {
        if (sDebug) {
            Log.e(tag, e.getMessage(), e);
        }
    }
}
