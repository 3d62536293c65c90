// Stand-in of the Facebook SDK's sign-in screen, started by LoginManager for a result: it signs in
// the Facebook account the device holds and answers RESULT_OK with its new access token, or
// RESULT_CANCELED when the device holds none (or the user backs out).
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {

    public static final String EXTRA_TOKEN = "com.facebook.token";
    public static final String EXTRA_USER_ID = "com.facebook.userId";
    public static final String EXTRA_EXPIRES = "com.facebook.expires";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Signs in the first Facebook account at once, showing nothing; the SDK's screen asks the
        // user to sign in.
        Account[] accounts = AccountManager.get(this).getAccountsByType(FacebookSdk.ACCOUNT_TYPE);
        if (accounts.length > 0) {
            AccessToken token = AccessToken.issue(accounts[0].name);
            Intent data = new Intent();
            data.putExtra(EXTRA_TOKEN, token.token);
            data.putExtra(EXTRA_USER_ID, token.userId);
            data.putExtra(EXTRA_EXPIRES, token.expires);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
