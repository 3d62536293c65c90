// SKELETON stand-in of Google Play services auth.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getAccountId(Context context, String accountName) throws GoogleAuthException, IOException {
        throw new GoogleAuthException("not implemented");
    }

    public static String getToken(Context context, Account account, String scope) throws GoogleAuthException, IOException {
        throw new GoogleAuthException("not implemented");
    }
}
