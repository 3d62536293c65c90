/*
 * The contract each identity-provider handler meets for IdpAuthManager: it is initialised once,
 * then signs in, checks a stored account again, signs out and takes activity results.
 */
package com.welrador.zinny.idp;

import android.app.Activity;
import android.content.Intent;

import com.welrador.zinny.NZAccount;
import com.welrador.zinny.NZResult;

/**
 * Sign-in with one identity provider.
 */
interface IdpAuthHandler {

    NZResult<Void> initialize(Activity activity);

    NZResult<NZAccount> idpLogin(Activity activity);

    NZResult<NZAccount> checkAuth(Activity activity, NZAccount authData);

    NZResult<Void> logout();

    NZResult<Void> unregister();

    NZResult<Void> onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Takes the activity result and completes the sign-in in one call, yielding the account.
     */
    NZResult<NZAccount> onActivityResultAndIdpLogin(Activity activity, int requestCode, int resultCode, Intent data);
}
