/*
 * Signs a user in through the Naver login SDK and turns the result into an NZAccount. initialize
 * must run first: it checks that the manifest declares the SDK's two login activities, reads the
 * client id, secret and app title from string resources, and keeps the activity that logout later
 * uses. idpLogin and checkAuth lazily build the shared OAuthLogin module from those values.
 * idpLogin starts the SDK login on the UI thread, waits on a MutexLock for the handler's result,
 * then fetches the user profile XML and takes its id. Failures come back as an NZResult with a
 * numeric code rather than as thrown exceptions.
 */
package com.welrador.zinny.idp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;
import com.welrador.zinny.NZAccount;
import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.util.AndroidManifestUtil;
import com.welrador.zinny.util.MutexLock;
import com.welrador.zinny.util.ResourceUtil;
import com.welrador.zinny.util.XMLUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

class NZNaverAuth implements IdpAuthHandler {
    private static final String IDP_CODE = "naver";
    private static final String TAG = "NZNaverAuth";

    /**
     * Filled by initialize from string resources and passed to the SDK in initLoginModule; still
     * null if initialize was not called or returned before reading them.
     */
    private String oauthClientId = null;
    private String oauthClientSecret = null;
    private String oauthClientName = null;
    /**
     * Kept from initialize and read only by logout, which has no activity parameter of its own.
     */
    private Activity activity;
    /**
     * Created lazily by initLoginModule and then reused; null until idpLogin or checkAuth has run.
     */
    private OAuthLogin mOAuthLoginModule;

    @Override
    public NZResult<Void> initialize(Activity activity) {
        try {
            this.activity = activity;

            // Both SDK activities must be declared in the manifest; if the check fails its result
            // is returned and the credentials are not read at all.
            List<String> activities = Arrays.asList("com.nhn.android.naverlogin.ui.OAuthLoginActivity",
                    "com.nhn.android.naverlogin.ui.OAuthLoginInAppBrowserActivity");

            NZResult<Void> checkActivitiesResult = AndroidManifestUtil.checkActivities(activity, activities);
            if (!checkActivitiesResult.isSuccess()) {
                return NZResult.getResult(checkActivitiesResult);
            }

            oauthClientId = ResourceUtil.getString(activity, "naver_consumer_key");
            oauthClientSecret = ResourceUtil.getString(activity, "naver_consumer_secret");
            oauthClientName = ResourceUtil.getString(activity, "naver_app_title");

            // Checked in this order, so only the first empty value is reported, each with code
            // 4000.
            if (TextUtils.isEmpty(oauthClientId)) {
                return NZResult.getResult(4000, "string resource \"naver_oauth_client_id\" is not defined");
            } else if (TextUtils.isEmpty(oauthClientSecret)) {
                return NZResult.getResult(4000, "string resource \"oauthClientSecret\" is not defined");
            } else if (TextUtils.isEmpty(oauthClientName)) {
                return NZResult.getResult(4000, "string resource \"oauthClientName\" is not defined");
            } else {
                return NZResult.getSuccessResult();
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return NZResult.getResult(4001, e.toString());
        }
    }

    @Override
    public NZResult<NZAccount> idpLogin(Activity activity) {
        NZLog.d(TAG, "idpLogin");

        try {

            // The module is built with this activity only on first use; later calls reuse it as it
            // is.
            NZResult<Void> initResult = initLoginModule(activity);
            if (!initResult.isSuccess()) {
                return NZResult.getResult(initResult);
            }

            NZLog.d(TAG, "State: " + mOAuthLoginModule.getState(activity));

            // The SDK reports through a callback on the UI thread, so this lock carries the
            // callback's result back to the thread that called idpLogin, which reads it after
            // lock().
            final MutexLock<NZResult<String>> idpLoginLock = MutexLock.createLock();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OAuthLoginHandler loginHandler = new OAuthLoginHandler() {
                        @Override
                        public void run(boolean success) {
                            NZLog.d(TAG, "OAuthLoginHandler: " + success);

                            try {
                                // Each branch stores its result before unlock, so the waiting side
                                // reads a result rather than null.
                                if (success) {
                                    String accessToken = mOAuthLoginModule.getAccessToken(activity);

                                    NZResult<String> idpLoginResult = NZResult.getSuccessResult(accessToken);
                                    idpLoginLock.setContent(idpLoginResult);
                                    idpLoginLock.unlock();

                                } else {
                                    NZResult<String> idpLoginResult;
                                    // A user cancel becomes code 9001 with no detail; any other
                                    // SDK error becomes 4010 with a message built as
                                    // "errorCode:<code>, errorDesc:<desc>".
                                    if (mOAuthLoginModule.getLastErrorCode(activity) == OAuthErrorCode.CLIENT_USER_CANCEL) {
                                        idpLoginResult = NZResult.getResult(9001);
                                    } else {
                                        String errorCode = mOAuthLoginModule.getLastErrorCode(activity).getCode();
                                        String errorDesc = mOAuthLoginModule.getLastErrorDesc(activity);
                                        String errorDetail = "errorCode:" + errorCode + ", errorDesc:" + errorDesc;

                                        idpLoginResult = NZResult.getResult(4010, errorDetail);
                                    }

                                    idpLoginLock.setContent(idpLoginResult);
                                    idpLoginLock.unlock();
                                }
                            } catch (Exception e) {
                                NZResult<String> idpLoginResult = NZResult.getResult(4001, e.toString());
                                idpLoginLock.setContent(idpLoginResult);
                                idpLoginLock.unlock();
                            }
                        }
                    };

                    mOAuthLoginModule.startOauthLoginActivity(activity, loginHandler);
                }
            });

            idpLoginLock.lock();
            final NZResult<String> idpLoginResult = idpLoginLock.getContent();

            NZLog.d(TAG, "idpLoginResult: " + idpLoginResult);

            // Null content means the lock was released without the handler storing a result, which
            // is reported as a destroyed activity.
            if (idpLoginResult == null) {
                return NZResult.getResult(4010, "activity is destroyed");
            }

            if (!idpLoginResult.isSuccess()) {
                return NZResult.getResult(idpLoginResult);
            }

            String accessToken = idpLoginResult.getContent();

            NZLog.d(TAG, "accessToken received: " + !TextUtils.isEmpty(accessToken));

            // Calls the profile endpoint with the new token on this same thread; the XML reply
            // must carry an id element for the login to succeed.
            String responseString = mOAuthLoginModule.requestApi(activity, accessToken, "https://apis.naver.com/nidlogin/nid/getUserProfile.xml");

            NZLog.d(TAG, "responseString: " + responseString);

            NZResult<String> requestUserProfileResult = parseGetUserProfileResponse(responseString);
            NZLog.d(TAG, "requestUserProfileResult: " + requestUserProfileResult);

            if (!requestUserProfileResult.isSuccess()) {
                return NZResult.getResult(requestUserProfileResult);
            }

            String id = requestUserProfileResult.getContent();

            NZLog.d(TAG, "id: " + id);

            // The account pairs the profile id with the access token under the "naver" provider
            // code.
            NZAccount authData = NZAccount.createAccount(IDP_CODE, id, accessToken);

            return NZResult.getSuccessResult(authData);
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return NZResult.getResult(4001, e.toString());
        }
    }

    /**
     * The SDK delivers login results through OAuthLoginHandler, so activity results need no
     * handling here and both methods report success with no content.
     */
    @Override
    public NZResult<Void> onActivityResult(int requestCode, int resultCode, Intent data) {
        return NZResult.getSuccessResult();
    }

    @Override
    public NZResult<NZAccount> onActivityResultAndIdpLogin(Activity activity, int requestCode, int resultCode, Intent data) {
        return NZResult.getSuccessResult();
    }

    @Override
    public NZResult<NZAccount> checkAuth(Activity activity, NZAccount authData) {
        NZLog.d(TAG, "checkAuth");

        try {
            NZResult<Void> initResult = initLoginModule(activity);
            if (!initResult.isSuccess()) {
                return NZResult.getResult(initResult);
            }

            NZLog.d(TAG, "State: " + mOAuthLoginModule.getState(activity));

            String accessToken = mOAuthLoginModule.refreshAccessToken(activity);

            // A null refresh result maps to 4010 with no message.
            if (accessToken == null) {
                return NZResult.getResult(4010);
            } else {
                NZAccount newAuthData = NZAccount.createAccount(IDP_CODE, authData.getUserId(), accessToken);

                return NZResult.getSuccessResult(newAuthData);
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return NZResult.getResult(4001, e.toString());
        }
    }

    @Override
    public NZResult<Void> logout() {
        NZLog.d(TAG, "logout");

        try {
            // Needs a module already built by idpLogin or checkAuth and a login state of OK;
            // otherwise it returns 4010 without calling the SDK's logout.
            if (mOAuthLoginModule == null) {
                return NZResult.getResult(4010, "login module is not init");
            }

            OAuthLoginState loginState = mOAuthLoginModule.getState(activity);

            NZLog.d(TAG, "loginState: " + loginState);

            if (loginState != OAuthLoginState.OK) {
                return NZResult.getResult(4010, "login state is not OK: " + loginState);
            }

            boolean success = mOAuthLoginModule.logoutAndDeleteToken(activity);

            NZLog.d(TAG, "logoutAndDeleteToken: " + success);

            return success ? NZResult.getSuccessResult() : NZResult.getResult(4010, "logoutAndDeleteToken failed");
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            return NZResult.getResult(4001, e.toString());
        }
    }

    @Override
    public NZResult<Void> unregister() {
        NZLog.e(TAG, "unregister: not supported");
        return NZResult.getResult(9999);
    }

    /**
     * Reads the credential fields set by initialize, so initialize must have run before the first
     * idpLogin or checkAuth.
     */
    private NZResult<Void> initLoginModule(Context context) {
        // 이미 init 되어있을 경우 pass
        if (mOAuthLoginModule != null) {
            return NZResult.getSuccessResult();
        }

        try {
            // Naver SDK는 하나의 OAuthLogin 객체만 사용 가능함 (Singleton Pattern)
            mOAuthLoginModule = OAuthLogin.getInstance();
            mOAuthLoginModule.init(context, oauthClientId, oauthClientSecret, oauthClientName);

            return NZResult.getSuccessResult();
        } catch (Exception e) {
            return NZResult.getResult(4001, e.toString());
        }
    }

    /**
     * Flattens the XML reply into a map through XMLUtil and succeeds only when it holds a
     * non-empty id; otherwise the whole map is returned as the 4010 message, and a parse exception
     * gives 4001.
     */
    private static NZResult<String> parseGetUserProfileResponse(String responseString) {
        try {
            Map<String, String> xmlMap = XMLUtil.convertNodesFromXml(responseString);

            NZLog.d(TAG, "XmlMap: " + xmlMap);

            String resultCode = xmlMap.get("resultcode");

            NZLog.d(TAG, "parseGetUserProfileResponse: " + resultCode);

            String message = xmlMap.get("message");

            String id = xmlMap.get("id");

            if (TextUtils.isEmpty(id)) {
                return NZResult.getResult(4010, xmlMap.toString());
            }

            return NZResult.getSuccessResult(id);
        } catch (Exception e) {
            return NZResult.getResult(4001, e.toString());
        }
    }
}
