/*
 * Routes identity-provider calls to handlers kept per code in a static map. getHandler builds and
 * initialises a handler the first time its code is seen, and idpLogin, checkAuth and logout look
 * it up there. idpLogin also records the handler and its activity as the target for later activity
 * results. CoreManager calls checkAuth during autoLogin and logout during its own logout.
 */
package com.welrador.zinny.idp;

import android.app.Activity;
import android.content.Intent;

import com.pridemex.sdk.SKAccount;
import com.welrador.zinny.NZAccount;
import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the identity providers' handlers, initialises each before its first use and hands the
 * calls on to them. The handler of the latest idpLogin is the one in use: activity results go to
 * it. A code with no handler here (openKakao) is one the game signs in with itself.
 */
public final class IdpAuthManager {

    private static final String TAG = "IdpAuthManager";

    /** Initialised handlers by idpCode. */
    private static final Map<String, IdpAuthHandler> handlers = new HashMap<String, IdpAuthHandler>();

    /**
     * Set by idpLogin and never cleared, so results go to the latest provider tried, even after
     * its sign-in has finished or failed.
     */
    private static volatile IdpAuthHandler currentHandler;
    private static volatile Activity currentActivity;
    private static volatile boolean idpLoginProcess = false;

    private IdpAuthManager() {
    }

    private static IdpAuthHandler createHandler(String idpCode) {
        // Compared with equals on the constant, so a null code yields null without throwing.
        if (SKAccount.IDP_CODE_GOOGLE.equals(idpCode)) {
            return new NZGoogleAuth();
        } else if (SKAccount.IDP_CODE_FACEBOOK.equals(idpCode)) {
            return new NZFacebookAuth();
        } else if (SKAccount.IDP_CODE_NAVER.equals(idpCode)) {
            return new NZNaverAuth();
        }
        return null;
    }

    /**
     * The code's handler, initialised on first use; null content for a code with no handler. A
     * handler whose initialisation failed is not kept, so the next use tries again.
     */
    private static synchronized NZResult<IdpAuthHandler> getHandler(Activity activity, String idpCode) {
        IdpAuthHandler handler = handlers.get(idpCode);
        // Initialisation runs inside the lock, so two threads asking for the same new code cannot
        // build two handlers.
        if (handler == null) {
            handler = createHandler(idpCode);
            if (handler == null) {
                // Success with null content tells callers the code has no handler, which callers
                // can tell apart from a failed initialisation.
                return NZResult.getSuccessResult(null);
            }

            // Initialised with whichever activity first asks for the code, and later callers reuse
            // that handler.
            NZResult<Void> initResult = handler.initialize(activity);
            NZLog.d(TAG, "initialize " + idpCode + ": " + initResult);
            if (!initResult.isSuccess()) {
                return NZResult.getResult(initResult);
            }

            handlers.put(idpCode, handler);
        }
        return NZResult.getSuccessResult(handler);
    }

    public static NZResult<NZAccount> idpLogin(Activity activity, String idpCode) {
        NZLog.i(TAG, "idpLogin: " + idpCode);

        try {
            NZResult<IdpAuthHandler> handlerResult = getHandler(activity, idpCode);
            if (!handlerResult.isSuccess()) {
                return NZResult.getResult(handlerResult);
            }

            IdpAuthHandler handler = handlerResult.getContent();
            if (handler == null) {
                return NZResult.getResult(4000, "no sign-in with idpCode " + idpCode + ": the game signs in and calls authorize");
            }

            // Recorded before the sign-in runs, so an activity result that arrives during
            // handler.idpLogin already finds this handler.
            currentHandler = handler;
            currentActivity = activity;
            idpLoginProcess = true;

            return handler.idpLogin(activity);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return NZResult.getResult(4001, e.toString());
        } finally {
            // Cleared on every exit, whether success, failure or exception, so the flag is true
            // only while this call is running.
            idpLoginProcess = false;
        }
    }

    /** True while an idpLogin runs. */
    public static boolean isIdpLoginProcess() {
        return idpLoginProcess;
    }

    /** 3001 when no sign-in has run in this process: the caller keeps the result for later. */
    public static NZResult<Void> onActivityResult(int requestCode, int resultCode, Intent data) {
        NZLog.d(TAG, "onActivityResult: " + requestCode + " : " + resultCode);

        IdpAuthHandler handler = currentHandler;
        if (handler == null) {
            return NZResult.getResult(3001);
        }
        return handler.onActivityResult(requestCode, resultCode, data);
    }

    public static NZResult<NZAccount> onActivityResultAndIdpLogin(int requestCode, int resultCode, Intent data) {
        NZLog.d(TAG, "onActivityResultAndIdpLogin: " + requestCode + " : " + resultCode);

        IdpAuthHandler handler = currentHandler;
        if (handler == null) {
            return NZResult.getResult(3001);
        }
        // Passes the activity recorded by the last idpLogin, not any activity current now.
        return handler.onActivityResultAndIdpLogin(currentActivity, requestCode, resultCode, data);
    }

    /** For CoreManager.autoLogin: the stored account checked again with its provider. */
    public static NZResult<NZAccount> checkAuth(Activity activity, NZAccount account) {
        NZLog.d(TAG, "checkAuth: " + account.getIdpCode());

        try {
            NZResult<IdpAuthHandler> handlerResult = getHandler(activity, account.getIdpCode());
            if (!handlerResult.isSuccess()) {
                return NZResult.getResult(handlerResult);
            }

            IdpAuthHandler handler = handlerResult.getContent();
            if (handler == null) {
                // A code with no handler is not checked, so the stored account is returned as it
                // is and autoLogin signs it in.
                return NZResult.getSuccessResult(account);
            }
            return handler.checkAuth(activity, account);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return NZResult.getResult(4001, e.toString());
        }
    }

    /**
     * For CoreManager.logout: signs out of the account's provider. Nothing to do for a provider
     * not used in this process, or a code with no handler.
     */
    public static NZResult<Void> logout(String idpCode) {
        NZLog.d(TAG, "logout: " + idpCode);

        IdpAuthHandler handler;
        // Only looks the handler up and never creates one, so logout does not initialise a
        // provider just to sign out of it.
        synchronized (IdpAuthManager.class) {
            handler = handlers.get(idpCode);
        }
        if (handler == null) {
            return NZResult.getSuccessResult();
        }
        return handler.logout();
    }
}
