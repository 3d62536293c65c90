// Stand-in of Google Play services (auth): the id of a Google account the device holds (its name)
// and OAuth tokens issued for it, made from the account, the scope and the time of issue.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import java.io.IOException;

public class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * Gives the account name as its id; Play services gives a separate account id, not the name.
     */
    public static String getAccountId(Context context, String accountName) throws GoogleAuthException, IOException {
        checkAccount(context, new Account(accountName, GOOGLE_ACCOUNT_TYPE));
        return accountName;
    }

    public static String getToken(Context context, Account account, String scope) throws GoogleAuthException, IOException {
        checkAccount(context, account);
        String grant = account.name + "\n" + scope + "\n" + System.currentTimeMillis();
        return "google-" + Base64.encodeToString(grant.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static void checkAccount(Context context, Account account) throws GoogleAuthException {
        for (Account held : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (held.equals(account)) {
                return;
            }
        }
        throw new GoogleAuthException("BadAuthentication: the device holds no account " + account.name);
    }
}
