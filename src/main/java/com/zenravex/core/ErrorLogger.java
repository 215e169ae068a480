package com.zenravex.core;

import android.util.Log;

/**
 * Utility for logging exceptions with a StringBuilder prefix.
 */
public abstract class ErrorLogger {

    /**
     * Appends the exception description to the prefix and logs the result as an error.
     */
    public static void logException(Exception e, StringBuilder sb, String logName) {
        // The caller's builder is changed in place, and the exception text follows its prefix.
        sb.append(SessionHelper.describeException(e));
        Log.e(logName, sb.toString());
    }
}
