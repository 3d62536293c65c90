/*
 * Lets waiting code borrow a short-lived activity for work that needs one. start stores a Request
 * under a fresh id and launches the activity with that id. onCreate looks the Request up, links
 * itself to it and runs its action. finishActivity and onDestroy both remove the Request from the
 * shared map, but only onDestroy unlocks its lock, so whichever runs first decides whether the
 * waiting thread is released empty.
 */
package com.welrador.zinny;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.welrador.zinny.common.UiThreadManager;
import com.welrador.zinny.util.MutexLock;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper activity in which sign-in screens and permission requests run. start() opens one for a
 * MutexLock and runs the action with it once it exists; finishActivity() with the same lock closes
 * it. Its activity results go to every result listener, its permission results to the callback
 * given to start(). Destroyed before its lock was released, it releases the lock with no content.
 */
public class NZAuthActivity extends Activity {

    private static final String TAG = "NZAuthActivity";

    private static final String EXTRA_REQUEST_ID = "nzAuthRequestId";

    public interface NZActivityAction {
        void onActivityAction(Activity activity);
    }

    public interface NZActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * What one start() asked for. It stays in requests until finishActivity() or the destruction of
     * its activity ends it; both run on the main thread.
     */
    private static class Request {
        final NZActivityAction action;
        final MutexLock<?> lock;
        final ActivityCompat.OnRequestPermissionsResultCallback callback;
        /**
         * Set in onCreate on the main thread. It stays null until the activity exists, which
         * finishActivity checks before calling finish.
         */
        NZAuthActivity activity;

        Request(NZActivityAction action, MutexLock<?> lock, ActivityCompat.OnRequestPermissionsResultCallback callback) {
            this.action = action;
            this.lock = lock;
            this.callback = callback;
        }
    }

    /**
     * Ids start at 1, so the default 0 of a missing extra never finds a Request.
     */
    private static final AtomicInteger lastRequestId = new AtomicInteger();
    /**
     * Written by the thread that calls start and emptied on the main thread, hence the concurrent
     * map.
     */
    private static final Map<Integer, Request> requests = new ConcurrentHashMap<Integer, Request>();
    /**
     * Copy-on-write, so a listener added during delivery does not disturb the loop in
     * onActivityResult.
     */
    private static final List<NZActivityResultListener> resultListeners = new CopyOnWriteArrayList<NZActivityResultListener>();

    private Request request;

    public static void start(Activity activity, NZActivityAction action, MutexLock<?> lock) {
        start(activity, action, lock, null);
    }

    public static void start(final Activity activity, NZActivityAction action, MutexLock<?> lock,
            ActivityCompat.OnRequestPermissionsResultCallback callback) {
        final int requestId = lastRequestId.incrementAndGet();
        NZLog.d(TAG, "start: " + requestId);

        // Stored before the activity is launched, so onCreate finds it unless its request has
        // already ended.
        requests.put(requestId, new Request(action, lock, callback));

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, NZAuthActivity.class);
                intent.putExtra(EXTRA_REQUEST_ID, requestId);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Closes the activity started with this lock. When it does not exist yet, it finishes as soon
     * as it is created.
     */
    public static void finishActivity(final MutexLock<?> lock) {
        UiThreadManager.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Iterator<Request> it = requests.values().iterator();
                while (it.hasNext()) {
                    Request request = it.next();
                    // Locks match by identity, and every Request holding this lock is ended, not
                    // just the first.
                    if (request.lock == lock) {
                        // Removing the Request here means its activity's onDestroy will not unlock
                        // the lock.
                        it.remove();
                        NZLog.d(TAG, "finishActivity: " + request.activity);
                        if (request.activity != null) {
                            request.activity.finish();
                        }
                    }
                }
            }
        });
    }

    public static void addResultListener(NZActivityResultListener listener) {
        resultListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        request = requests.get(getIntent().getIntExtra(EXTRA_REQUEST_ID, 0));
        NZLog.d(TAG, "onCreate: " + request);

        // Its request has already ended: nothing waits for this activity.
        if (request == null) {
            // Reached when finishActivity ran before onCreate.
            finish();
            return;
        }

        request.activity = this;
        request.action.onActivityAction(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NZLog.d(TAG, "onActivityResult: " + requestCode + " : " + resultCode + " : " + data);

        // Every registered listener hears every result, whichever request started the activity, so
        // listeners must check requestCode themselves.
        for (NZActivityResultListener listener : resultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NZLog.d(TAG, "onRequestPermissionsResult: " + requestCode);

        // Permission results, unlike activity results, go only to this activity's own request.
        if (request != null && request.callback != null) {
            request.callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Still registered: finishActivity has not ended it, so the thread waiting on the lock may
        // still wait. It is released with no content.
        if (request != null && requests.values().remove(request)) {
            NZLog.d(TAG, "onDestroy: release lock");
            request.lock.unlock();
        }
    }
}
