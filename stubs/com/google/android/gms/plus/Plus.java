// Stand-in of Google Play services (plus): the account a client signs in with, as the user chose
// it for this app in AccountChooserActivity, and clearing that choice.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {
    public static final Api API = new Api();
    public static final Account AccountApi = new Account();

    public static class Account {
        public String getAccountName(GoogleApiClient client) {
            return preferences(client).getString(GoogleApiClient.KEY_DEFAULT_ACCOUNT, null);
        }

        public void clearDefaultAccount(GoogleApiClient client) {
            preferences(client).edit().remove(GoogleApiClient.KEY_DEFAULT_ACCOUNT).commit();
        }

        private static SharedPreferences preferences(GoogleApiClient client) {
            return client.getContext().getSharedPreferences(GoogleApiClient.PREFS_NAME, Context.MODE_PRIVATE);
        }
    }
}
