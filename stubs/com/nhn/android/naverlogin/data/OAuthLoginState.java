// Stand-in of the Naver login SDK: where the module stands with its tokens.
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    NEED_INIT, NEED_LOGIN, NEED_REFRESH_TOKEN, OK
}
