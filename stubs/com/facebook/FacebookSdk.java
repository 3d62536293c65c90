// Stand-in of the Facebook SDK: initialisation, which loads the access token kept on the device
// from an earlier sign-in and then calls back.
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    /** The account type under which the device holds its Facebook account. */
    static final String ACCOUNT_TYPE = "standin.facebook";

    private static volatile Context applicationContext;

    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        applicationContext = context.getApplicationContext();
        AccessToken.loadCurrentAccessToken(applicationContext);
        callback.onInitialized();
    }

    static Context getApplicationContext() {
        return applicationContext;
    }
}
