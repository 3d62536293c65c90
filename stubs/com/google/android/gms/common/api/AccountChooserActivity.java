// Stand-in of Google Play services' account chooser, the screen a SIGN_IN_REQUIRED connection
// result resolves with: the device's Google account becomes the account this app connects with,
// and the screen answers RESULT_OK; with none on the device (or when the user backs out) it
// answers RESULT_CANCELED.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;

public class AccountChooserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes the first Google account without asking; Play services' chooser lets the user pick
        // one.
        Account[] accounts = AccountManager.get(this).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
        if (accounts.length > 0) {
            getSharedPreferences(GoogleApiClient.PREFS_NAME, MODE_PRIVATE).edit()
                    .putString(GoogleApiClient.KEY_DEFAULT_ACCOUNT, accounts[0].name).commit();
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
