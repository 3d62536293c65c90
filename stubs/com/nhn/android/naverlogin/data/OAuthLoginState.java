// SKELETON stand-in of the Naver login SDK.
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    NEED_INIT, NEED_LOGIN, NEED_REFRESH_TOKEN, OK
}
