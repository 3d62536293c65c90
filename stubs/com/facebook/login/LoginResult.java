// SKELETON stand-in of the Facebook SDK.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    public AccessToken getAccessToken() {
        return null;
    }
}
