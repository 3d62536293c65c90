// SKELETON stand-in of the Naver login SDK.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

public class OAuthLogin {
    public static OAuthLogin getInstance() {
        return new OAuthLogin();
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
    }

    public OAuthLoginState getState(Context context) {
        return OAuthLoginState.NEED_LOGIN;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
    }

    public String getAccessToken(Context context) {
        return null;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return OAuthErrorCode.NONE;
    }

    public String getLastErrorDesc(Context context) {
        return null;
    }

    public String requestApi(Context context, String accessToken, String url) {
        return null;
    }

    public String refreshAccessToken(Context context) {
        return null;
    }

    public boolean logoutAndDeleteToken(Context context) {
        return false;
    }
}
