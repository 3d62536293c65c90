/*
 * Passes each SDK log call unchanged to the platform logger at the matching level. The tag is
 * passed through as given, so Log's usual tag rules apply.
 */
package com.welrador.zinny;

import android.util.Log;

/**
 * Log output of the SDK, handed on to android.util.Log.
 */
public final class NZLog {

    private NZLog() {
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void d(String tag, String message, Throwable t) {
        // The Throwable overloads also print its stack trace.
        Log.d(tag, message, t);
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
