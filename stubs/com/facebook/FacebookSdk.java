// SKELETON stand-in of the Facebook SDK.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        callback.onInitialized();
    }
}
