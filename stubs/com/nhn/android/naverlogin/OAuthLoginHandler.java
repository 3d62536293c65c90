// Stand-in of the Naver login SDK: told whether a sign-in succeeded.
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
