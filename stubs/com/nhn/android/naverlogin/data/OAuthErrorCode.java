// SKELETON stand-in of the Naver login SDK.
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
