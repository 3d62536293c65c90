package com.welrador.zinny;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import com.welrador.zinny.util.MutexLock;

/**
 * SKELETON: helper activity in which sign-in and permission requests run.
 */
public class NZAuthActivity extends Activity {

    public interface NZActivityAction {
        void onActivityAction(Activity activity);
    }

    public interface NZActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static void start(Activity activity, NZActivityAction action, MutexLock<?> lock) {
        start(activity, action, lock, null);
    }

    public static void start(Activity activity, NZActivityAction action, MutexLock<?> lock,
            ActivityCompat.OnRequestPermissionsResultCallback callback) {
    }

    public static void finishActivity(MutexLock<?> lock) {
    }

    public static void addResultListener(NZActivityResultListener listener) {
    }
}
