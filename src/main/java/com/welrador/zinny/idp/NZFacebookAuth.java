/*
 * Signs a user in with Facebook through the Facebook SDK and turns the result into an NZAccount
 * holding the provider code, the Facebook user id and the access token string. initialize must run
 * first: it checks the manifest for NZAuthActivity, waits for the SDK to finish initializing and
 * creates the CallbackManager that the login paths and onActivityResult share. Each login path
 * registers a FacebookCallback that stores an NZResult in a MutexLock and unlocks it, while the
 * calling thread waits on that lock and then reads the stored result. Failures come back as
 * NZResult codes rather than exceptions: 4001 for a caught exception, 4010 for a login or token
 * failure and 9001 for a cancelled login.
 */
package com.welrador.zinny.idp;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.welrador.zinny.NZAccount;
import com.welrador.zinny.NZAuthActivity;
import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.util.AndroidManifestUtil;
import com.welrador.zinny.util.MutexLock;

import java.util.Arrays;
import java.util.List;

class NZFacebookAuth implements IdpAuthHandler {

    private static final String TAG = "NZFacebookAuth";
    private static final String IDP_CODE = "facebook";
    private Activity activity;
    /**
     * Null until initialize runs, so calling idpLogin, onActivityResult or
     * onActivityResultAndIdpLogin first fails inside their try blocks.
     */
    private CallbackManager callbackManager;

    @Override
    public NZResult<Void> initialize(final Activity activity) {
        try {
            this.activity = activity;
            // If NZAuthActivity is not declared in the manifest, the check's failure is passed
            // straight back and the SDK is never initialized.
            NZResult<Void> checkActivityResult = AndroidManifestUtil.checkActivity(activity, NZAuthActivity.class.getName());
            if (!checkActivityResult.isSuccess()) {
                return NZResult.getResult(checkActivityResult);
            }
            // The calling thread waits on this lock until the SDK's onInitialized callback unlocks
            // it, so the CallbackManager is created and success reported only after initialization
            // finishes.
            final MutexLock<Void> initLock = MutexLock.createLock();
            FacebookSdk.sdkInitialize(activity, new FacebookSdk.InitializeCallback() {
                @Override
                public void onInitialized() {
                    NZLog.d(TAG, "FacebookSdk.sdkInitialize.onInitialized");
                    initLock.unlock();
                }
            });
            initLock.lock();
            callbackManager = CallbackManager.Factory.create();
            return NZResult.getSuccessResult();
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            // Any exception, including one from the manifest check or SDK setup, becomes code 4001
            // with the exception text.
            return NZResult.getResult(4001, e.toString());
        }
    }

    @Override
    public NZResult<NZAccount> idpLogin(final Activity activity) {
        NZLog.d(TAG, "idpLogin");
        try {
            // The lock carries the login outcome as its content, so whichever callback fires first
            // decides what idpLogin returns.
            final MutexLock<NZResult<LoginResult>> idpLoginLock = MutexLock.createLock();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    NZLog.d(TAG, "onSuccess: " + loginResult);
                    NZResult<LoginResult> idpLoginResult = NZResult.getSuccessResult(loginResult);
                    idpLoginLock.setContent(idpLoginResult);
                    idpLoginLock.unlock();
                }

                @Override
                public void onCancel() {
                    NZLog.d(TAG, "onCancel");
                    // A cancelled login is reported as 9001 with no message.
                    NZResult<LoginResult> idpLoginResult = NZResult.getResult(9001);
                    idpLoginLock.setContent(idpLoginResult);
                    idpLoginLock.unlock();
                }

                @Override
                public void onError(FacebookException exception) {
                    NZLog.d(TAG, "onError: " + exception);
                    // The error text falls back to an empty string when the SDK passes a null
                    // exception.
                    NZResult<LoginResult> idpLoginResult = NZResult.getResult(4010, exception != null ? exception.toString() : "");
                    idpLoginLock.setContent(idpLoginResult);
                    idpLoginLock.unlock();
                }
            });
            // Only these two read permissions are requested.
            final List<String> permissions = Arrays.asList("public_profile", "email");
            // The action receives the started activity and begins the Facebook login from it; that
            // activity's result is expected to come back through onActivityResult, which hands it
            // to the shared CallbackManager and so to the callback registered above.
            NZAuthActivity.start(activity, new NZAuthActivity.NZActivityAction() {
                @Override
                public void onActivityAction(Activity activity) {
                    LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
                }
            }, idpLoginLock);

            // Blocks the calling thread until one of the three callbacks unlocks the lock.
            idpLoginLock.lock();

            // The helper activity is finished after the wait, whatever the outcome, before the
            // result is examined.
            NZAuthActivity.finishActivity(idpLoginLock);

            NZResult<LoginResult> idpLoginResult = idpLoginLock.getContent();
            NZLog.d(TAG, "idpLoginResult: " + idpLoginResult);
            // No stored result means the lock was released without a callback setting content;
            // this is reported as 4010.
            if (idpLoginResult == null) {
                return NZResult.getResult(4010, "activity is destroyed");
            } else if (!idpLoginResult.isSuccess()) {
                return NZResult.getResult(idpLoginResult);
            }
            // On success the account is built from the token in the login result itself, not from
            // the SDK's current token.
            LoginResult loginResult = idpLoginResult.getContent();
            AccessToken accessToken = loginResult.getAccessToken();
            String userId = accessToken.getUserId();
            String token = accessToken.getToken();
            NZAccount authData = NZAccount.createAccount(IDP_CODE, userId, token);
            return NZResult.getSuccessResult(authData);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return NZResult.getResult(4001, e.toString());
        }
    }

    @Override
    public NZResult<NZAccount> checkAuth(final Activity activity, NZAccount authData) {
        NZLog.d(TAG, "checkAuth");
        try {
            // Works from the SDK's current token; the passed authData is not consulted.
            AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
            if (currentAccessToken == null) {
                return NZResult.getResult(4010, "current access token is null");
            }
            if (currentAccessToken.isExpired()) {
                final MutexLock<Void> refreshAccessTokenLock = MutexLock.createLock();
                // The tracker is created before the refresh starts, so a token change caused by
                // the refresh cannot arrive before anything is listening.
                AccessTokenTracker accessTokenTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                        refreshAccessTokenLock.unlock();
                    }
                };
                AccessToken.refreshCurrentAccessTokenAsync();
                final long MAX_TIMEOUT = 10000L;
                // Waits for the tracker to see a token change, for at most 10000 ms (10 s). The
                // current token is read again afterwards whether or not the wait timed out, and a
                // token that is still expired is a failure.
                refreshAccessTokenLock.lock(MAX_TIMEOUT);
                // Tracking is stopped on both the changed and the timed-out paths, so the tracker
                // does not outlive this call.
                accessTokenTracker.stopTracking();
                currentAccessToken = AccessToken.getCurrentAccessToken();
                if (currentAccessToken == null) {
                    return NZResult.getResult(4010, "new access token is null");
                }
                if (currentAccessToken.isExpired()) {
                    return NZResult.getResult(4010, "access token is expired");
                }
            }

            NZLog.d(TAG, "currentAccessToken: " + currentAccessToken);
            // The current token is read again just before building the account, so the returned
            // account reflects whatever token the SDK holds at this moment.
            currentAccessToken = AccessToken.getCurrentAccessToken();
            String userId = currentAccessToken.getUserId();
            String token = currentAccessToken.getToken();
            NZAccount newAuthData = NZAccount.createAccount(IDP_CODE, userId, token);
            return NZResult.getSuccessResult(newAuthData);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return NZResult.getResult(4001, e.toString());
        }
    }

    @Override
    public NZResult<Void> logout() {
        NZLog.d(TAG, "logout");
        try {
            // Only the SDK's login state is cleared; the CallbackManager and stored activity are
            // kept.
            LoginManager.getInstance().logOut();
            return NZResult.getSuccessResult();
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return NZResult.getResult(4001, e.toString());
        }
    }

    @Override
    public NZResult<Void> unregister() {
        NZLog.e(TAG, "unregister: not supported");
        // Returns 9999 on every call.
        return NZResult.getResult(9999);
    }

    @Override
    public NZResult<Void> onActivityResult(int requestCode, int resultCode, Intent data) {
        NZLog.d(TAG, "onActivityResult: " + requestCode + " : " + resultCode + " : " + data);
        try {
            // Passes the result to the CallbackManager so that a callback registered by idpLogin
            // can complete; an exception here is only logged.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }
        // 항상 성공으로 처리함
        return NZResult.getSuccessResult();
    }

    @Override
    public NZResult<NZAccount> onActivityResultAndIdpLogin(Activity activity, int requestCode, int resultCode, Intent data) {
        NZLog.d(TAG, "onActivityResultAndIdpLogin: " + requestCode + " : " + resultCode + " : " + data);
        try {
            // Repeats idpLogin's callback handling but starts no activity: the activity result
            // arrives as arguments and is fed to the CallbackManager directly.
            final MutexLock<NZResult<LoginResult>> idpLoginLock = MutexLock.createLock();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    NZLog.d(TAG, "onSuccess: " + loginResult);
                    NZResult<LoginResult> idpLoginResult = NZResult.getSuccessResult(loginResult);
                    idpLoginLock.setContent(idpLoginResult);
                    idpLoginLock.unlock();
                }

                @Override
                public void onCancel() {
                    NZLog.d(TAG, "onCancel");
                    NZResult<LoginResult> idpLoginResult = NZResult.getResult(9001);
                    idpLoginLock.setContent(idpLoginResult);
                    idpLoginLock.unlock();
                }

                @Override
                public void onError(FacebookException exception) {
                    NZLog.d(TAG, "onError: " + exception);
                    NZResult<LoginResult> idpLoginResult = NZResult.getResult(4010, exception != null ? exception.toString() : "");
                    idpLoginLock.setContent(idpLoginResult);
                    idpLoginLock.unlock();
                }
            });
            callbackManager.onActivityResult(requestCode, resultCode, data);
            // 여기서 callback 이 호출됨
            idpLoginLock.lock();

            // Because the callback runs during the forwarding call, the result is normally stored
            // before the wait begins; this order depends on lock returning when unlock has already
            // happened.
            NZResult<LoginResult> idpLoginResult = idpLoginLock.getContent();
            NZLog.d(TAG, "idpLoginResult: " + idpLoginResult);
            // As in idpLogin, a missing result becomes 4010 and a failed or cancelled result is
            // passed back unchanged.
            if (idpLoginResult == null) {
                return NZResult.getResult(4010, "activity is destroyed");
            } else if (!idpLoginResult.isSuccess()) {
                return NZResult.getResult(idpLoginResult);
            }
            LoginResult loginResult = idpLoginResult.getContent();
            AccessToken accessToken = loginResult.getAccessToken();
            String userId = accessToken.getUserId();
            String token = accessToken.getToken();
            NZAccount authData = NZAccount.createAccount(IDP_CODE, userId, token);
            return NZResult.getSuccessResult(authData);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return NZResult.getResult(4001, e.toString());
        }
    }
}
