/*
 * Sends the AdMob plug-in's log lines to android.util.Log under one tag; Log reads
 * AVAdMobManager.verboseLoggingEnabled on every call, so a change to that flag applies to the very
 * next line.
 */
package com.sytera.admob.sdk;

/**
 * Logging helpers of the AdMob plug-in. Log writes only while verbose logging is enabled on the
 * AVAdMobManager; errors are always written.
 */
public class AVUtils {
    private static final String TAG = "AVAdMobManager";

    public static void Log(String message) {
        if (AVAdMobManager.verboseLoggingEnabled) {
            android.util.Log.i(TAG, message);
        }
    }

    public static void LogError(String message) {
        android.util.Log.e(TAG, message);
    }
}
