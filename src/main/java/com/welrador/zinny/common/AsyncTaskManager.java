/*
 * Starts an AsyncTask on the shared thread-pool executor instead of execute's serial default, so
 * tasks do not queue behind one another.
 */
package com.welrador.zinny.common;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks in parallel: a task may wait inside for another task to finish.
 */
public final class AsyncTaskManager {

    private AsyncTaskManager() {
    }

    @SuppressWarnings("unchecked")
    public static <P, G, R> void execute(AsyncTask<P, G, R> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
