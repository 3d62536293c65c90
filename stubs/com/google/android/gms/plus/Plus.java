// SKELETON stand-in of Google Play services plus.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {
    public static final Api API = new Api();
    public static final Account AccountApi = new Account();

    public static class Account {
        public String getAccountName(GoogleApiClient client) {
            return null;
        }

        public void clearDefaultAccount(GoogleApiClient client) {
        }
    }
}
