// Stand-in for the analytics SDK's IgawCommon: the members the activity calls. It only logs the
// calls; nothing in the project reads them back.
package com.igaworks;

import android.app.Activity;
import android.util.Log;

public class IgawCommon {

    private static final String TAG = "IgawCommon";

    public static void startApplication(Activity activity) {
        Log.i(TAG, "startApplication: " + activity.getPackageName());
    }

    public static void startSession(Activity activity) {
        Log.i(TAG, "startSession: " + activity.getPackageName());
    }

    public static void endSession() {
        Log.i(TAG, "endSession");
    }
}
