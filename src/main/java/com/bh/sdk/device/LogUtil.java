/*
 * Thin wrappers over android.util.Log; error logs an exception's full stack trace under one fixed
 * tag.
 */
package com.bh.sdk.device;

import android.util.Log;

public final class LogUtil {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void error(Exception e) {
        Log.e("zhazha", Log.getStackTraceString(e));
    }
}
