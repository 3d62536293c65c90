// Stand-in of the Facebook SDK: the access token of the signed-in Facebook account, made from the
// account and its time of issue, valid for a day and kept on the device; trackers hear of each
// change, and a refresh issues a new one while the device still holds the account.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccessToken {

    private static final String PREFS_NAME = "standin.facebook.token";
    private static final long LIFETIME_MILLIS = 24L * 60 * 60 * 1000;

    static final List<AccessTokenTracker> trackers = new CopyOnWriteArrayList<AccessTokenTracker>();

    private static volatile AccessToken currentAccessToken;

    final String token;
    final String userId;
    final long expires;

    public AccessToken(String token, String userId, long expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    /** A new token for the device's account, which is also the Facebook user id. */
    static AccessToken issue(String accountName) {
        long now = System.currentTimeMillis();
        String grant = accountName + "\n" + now;
        return new AccessToken("facebook-" + Base64.encodeToString(grant.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                accountName, now + LIFETIME_MILLIS);
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    /**
     * Tells every tracker at once on the calling thread, even when the token is unchanged; the
     * Facebook SDK tells trackers through a broadcast and only when the token really changes.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = currentAccessToken;
        currentAccessToken = accessToken;

        SharedPreferences.Editor editor = FacebookSdk.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (accessToken == null) {
            editor.clear();
        } else {
            editor.putString("token", accessToken.token).putString("userId", accessToken.userId).putLong("expires", accessToken.expires);
        }
        editor.commit();

        for (AccessTokenTracker tracker : trackers) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }

    static void loadCurrentAccessToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        currentAccessToken = token == null ? null
                : new AccessToken(token, preferences.getString("userId", null), preferences.getLong("expires", 0));
    }

    /**
     * Reissues the token from the device's account on the main thread instead of asking Facebook's
     * servers; nothing happens if the device no longer holds it.
     */
    public static void refreshCurrentAccessTokenAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken current = currentAccessToken;
                if (current == null) {
                    return;
                }
                Account[] accounts = AccountManager.get(FacebookSdk.getApplicationContext()).getAccountsByType(FacebookSdk.ACCOUNT_TYPE);
                for (Account account : accounts) {
                    if (account.name.equals(current.userId)) {
                        setCurrentAccessToken(issue(account.name));
                        return;
                    }
                }
            }
        });
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
