// Stand-in of the Naver login SDK: one module per app. Its sign-in runs in OAuthLoginActivity,
// which signs in the Naver account the device holds; the tokens issued for it (made from the
// account and the time of issue, the access token valid for ten minutes) are kept on the device.
// The profile API answers the account's id for the current access token.
package com.nhn.android.naverlogin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;
import com.nhn.android.naverlogin.ui.OAuthLoginActivity;

public class OAuthLogin {

    /** The account type under which the device holds its Naver account (OAuthLoginActivity reads it). */
    public static final String ACCOUNT_TYPE = "standin.naver";

    private static final String PREFS_NAME = "com.nhn.android.naverlogin.tokens";
    private static final long ACCESS_TOKEN_LIFETIME_MILLIS = 10L * 60 * 1000;

    private static final OAuthLogin instance = new OAuthLogin();

    private volatile String clientId;
    private volatile OAuthLoginHandler loginHandler;
    private volatile OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private volatile String lastErrorDesc;

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    public OAuthLoginState getState(Context context) {
        if (clientId == null) {
            return OAuthLoginState.NEED_INIT;
        }
        SharedPreferences tokens = tokens(context);
        if (tokens.getString("refreshToken", null) == null) {
            return OAuthLoginState.NEED_LOGIN;
        }
        if (System.currentTimeMillis() >= tokens.getLong("expiresAt", 0)) {
            return OAuthLoginState.NEED_REFRESH_TOKEN;
        }
        return OAuthLoginState.OK;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        loginHandler = handler;
        activity.startActivity(new Intent(activity, OAuthLoginActivity.class));
    }

    /**
     * Called by OAuthLoginActivity when it ends: with the account the user signed in with, or null
     * when there was none to sign in with. The handler given to startOauthLoginActivity hears of it.
     */
    public void onLoginActivityFinished(Context context, String accountName) {
        if (accountName != null) {
            tokens(context).edit()
                    .putString("account", accountName)
                    .putString("refreshToken", makeToken("RT", accountName))
                    .commit();
            issueAccessToken(context, accountName);
            lastErrorCode = OAuthErrorCode.NONE;
            lastErrorDesc = null;
        } else {
            lastErrorCode = OAuthErrorCode.CLIENT_USER_CANCEL;
            lastErrorDesc = "no Naver account to sign in with";
        }
        loginHandler.run(accountName != null);
    }

    public String getAccessToken(Context context) {
        return getState(context) == OAuthLoginState.OK ? tokens(context).getString("accessToken", null) : null;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    /** The profile API's answer: the signed-in account's id, or an authentication error. */
    public String requestApi(Context context, String accessToken, String url) {
        String account = heldAccount(context);
        if (account == null || accessToken == null || !accessToken.equals(getAccessToken(context))) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><result><resultcode>refused</resultcode>"
                    + "<message>Authentication failed</message></result></data>";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><result><resultcode>ok</resultcode>"
                + "<message>success</message></result><response><id>" + account + "</id></response></data>";
    }

    /** A new access token while the device still holds the signed-in account; null otherwise. */
    public String refreshAccessToken(Context context) {
        String account = heldAccount(context);
        if (account == null || tokens(context).getString("refreshToken", null) == null) {
            return null;
        }
        return issueAccessToken(context, account);
    }

    public boolean logoutAndDeleteToken(Context context) {
        return tokens(context).edit().clear().commit();
    }

    private String issueAccessToken(Context context, String accountName) {
        String accessToken = makeToken("AT", accountName);
        tokens(context).edit()
                .putString("accessToken", accessToken)
                .putLong("expiresAt", System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_MILLIS)
                .commit();
        return accessToken;
    }

    /** The signed-in account, if the device still holds it. */
    private static String heldAccount(Context context) {
        String name = tokens(context).getString("account", null);
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (account.name.equals(name)) {
                return name;
            }
        }
        return null;
    }

    private static String makeToken(String prefix, String accountName) {
        String grant = accountName + "\n" + System.nanoTime();
        return prefix + Base64.encodeToString(grant.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static SharedPreferences tokens(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
