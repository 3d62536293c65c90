// Stand-in of the Naver login SDK's sign-in screen, opened by OAuthLogin.startOauthLoginActivity:
// it signs in the Naver account the device holds, or ends as cancelled when there is none.
package com.nhn.android.naverlogin.ui;

import android.accounts.Account;
import android.app.Activity;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.nhn.android.naverlogin.OAuthLogin;

public class OAuthLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Account[] accounts = AccountManager.get(this).getAccountsByType(OAuthLogin.ACCOUNT_TYPE);
        finish();
        OAuthLogin.getInstance().onLoginActivityFinished(this, accounts.length > 0 ? accounts[0].name : null);
    }
}
