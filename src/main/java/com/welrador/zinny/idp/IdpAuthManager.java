package com.welrador.zinny.idp;

import android.app.Activity;
import android.content.Intent;

import com.welrador.zinny.NZAccount;
import com.welrador.zinny.NZResult;

/**
 * SKELETON: creates the identity providers' handlers and hands calls on to them.
 */
public final class IdpAuthManager {

    private IdpAuthManager() {
    }

    public static NZResult<NZAccount> idpLogin(Activity activity, String idpCode) {
        return NZResult.getResult(4010, "not implemented");
    }

    public static boolean isIdpLoginProcess() {
        return false;
    }

    public static NZResult<Void> onActivityResult(int requestCode, int resultCode, Intent data) {
        return NZResult.getResult(3001);
    }

    public static NZResult<NZAccount> onActivityResultAndIdpLogin(int requestCode, int resultCode, Intent data) {
        return NZResult.getResult(3001);
    }

    /** For CoreManager.autoLogin: the stored account checked again with its provider. */
    public static NZResult<NZAccount> checkAuth(Activity activity, NZAccount account) {
        return NZResult.getSuccessResult(account);
    }

    /** For CoreManager.logout: signs out of the account's provider. */
    public static NZResult<Void> logout(String idpCode) {
        return NZResult.getSuccessResult();
    }
}
