/*
 * Callers cannot rely on ordering: from the main thread the Runnable has already finished when
 * runOnUiThread returns, while from any other thread it has only been queued on the main looper
 * and runs later.
 */
package com.welrador.zinny.common;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on Android's main thread: at once when called there, posted otherwise.
 */
public final class UiThreadManager {

    private UiThreadManager() {
    }

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
