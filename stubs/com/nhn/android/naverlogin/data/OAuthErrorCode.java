// Stand-in of the Naver login SDK: why the last sign-in failed.
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    NONE("none"), CLIENT_USER_CANCEL("user_cancel");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
