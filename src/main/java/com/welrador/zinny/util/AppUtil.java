/*
 * Small app-level helpers: ending the app's own process, and opening a URL through an ACTION_VIEW
 * intent on one private path that both launch methods share.
 */
package com.welrador.zinny.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.welrador.zinny.NZLog;

public final class AppUtil {

    private static final String TAG = "AppUtil";

    private AppUtil() {
    }

    /** Ends the app's process the Android way. */
    public static void killAppProcess() {
        NZLog.i(TAG, "killAppProcess");
        Process.killProcess(Process.myPid());
    }

    /** Opens the URL in the app that views it. */
    public static void launchViewer(Context context, String url) {
        launch(context, url);
    }

    /** Opens the URL (a market page) in the app that handles it. */
    public static void launchApp(Context context, String url) {
        launch(context, url);
    }

    private static void launch(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed when context is not an Activity, such as the application context, where
            // startActivity without a new task throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // When no app handles the URL, the ActivityNotFoundException is only logged and the
            // caller gets no sign of it.
            NZLog.e(TAG, e.toString(), e);
        }
    }
}
