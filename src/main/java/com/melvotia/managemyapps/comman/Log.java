/*
 * Forwards debug and error messages to the platform log, always under the tag ManageMyApps, so one
 * filter shows all of them.
 */
package com.melvotia.managemyapps.comman;

/**
 * Writes the app's log lines to android.util.Log under one tag.
 */
public class Log {

    private static final String TAG = "ManageMyApps";

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
