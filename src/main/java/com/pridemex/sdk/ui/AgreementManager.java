/*
 * Shows the terms-agreement web page in a full-screen dialog and records the user's choices per
 * app id in preferences. showAgreement posts the dialog to the UI thread, then waits on
 * agreementLock. The dialog fills and releases that lock on one of three events: the page loads
 * the ok URL, the page loads the cancel URL, or the user confirms exit after pressing back. On ok,
 * the query parameters and the agreement version are saved as JSON. saveAgreementInfo later reads
 * that JSON and sends it to the player's private properties, adding the phone number and network
 * country when agreement N002 is "y". It then refreshes the player. initialize must run first,
 * because the static methods depend on the context and app id it sets.
 */
package com.pridemex.sdk.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.server.ServerRequest;
import com.welrador.zinny.server.ServerResult;
import com.welrador.zinny.session.SessionService;
import com.welrador.zinny.util.MutexLock;
import com.welrador.zinny.util.PreferenceUtil;
import com.welrador.zinny.util.ResourceUtil;
import com.welrador.zinny.util.StringUtil;
import com.welrador.zinny.util.TelephonyUtil;
import com.welrador.zinny.util.json.JSONObject;
import com.welrador.zinny.util.json.JSONValue;
import com.pridemex.sdk.SKConfiguration;
import com.pridemex.sdk.SKInfodesk;
import com.pridemex.sdk.SKResult;

import java.util.Map;

/**
 * {@hide} 약관 매니저 클래스입니다.
 */
public class AgreementManager {

    private static final String TAG = "AgreementManager";
    /**
     * Preferences file for agreements; each entry is stored under the app id.
     */
    private static final String PREF_NAME = "SKNS_Agreements";

    /**
     * Query key whose "y" value means the user agreed to share the phone number.
     */
    private static final String phoneNumberAction = "N002";

    /**
     * Authorities of http URLs that the agreement page loads to report its result; the web client
     * intercepts them.
     */
    private static final String AGREEMENT_OK_URL = "skns.agreementsOk";
    private static final String AGREEMENT_CANCEL_URL = "skns.agreementsCancel";

    private static final String SKNS_SCHEME = "http";

    public static final String KEY_VERSION = "version";
    private static final String VALUE_YES = "y";
    private static final String VALUE_NO = "n";

    private static Context context;
    private static String appId;

    /**
     * Each manager has its own lock. Every release path sets the content before it unlocks, so
     * showAgreement always reads a result.
     */
    private final MutexLock<SKResult<Uri>> agreementLock = MutexLock.createLock();

    public static void initialize(Context context, SKConfiguration configuration) {
        AgreementManager.context = context;
        AgreementManager.appId = configuration.getAppId();
    }

    /**
     * Maps consent to the stored strings: true gives "y", false gives "n".
     */
    public static String getValue(boolean isConsent) {
        return ((isConsent == true) ? VALUE_YES : VALUE_NO);
    }

    public static void clearPreference() {
        try {
            // A failure to remove the preference is logged only; the caller gets no error.
            PreferenceUtil.remove(context, PREF_NAME);

        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static SKResult<Void> saveAgreementInfo(Activity activity) {
        SKResult<Void> result;
        try {
            String agreements = PreferenceUtil.getString(context, PREF_NAME, appId);
            NZLog.d(TAG, "PreferenceUtil.getString: " + agreements);

            // If no agreement is stored for this app id, there is nothing to send and the method
            // reports success.
            if (TextUtils.isEmpty(agreements) == true) {
                result = SKResult.getSuccessResult();
                return result;
            }

            // A stored value that is not a JSON object fails this cast and becomes 4001.
            Map<String, String> agreement = (Map<String, String>) JSONValue.parse(agreements);

            String isAgreeN002 = agreement.get(phoneNumberAction);
            NZLog.d(TAG, "saveAgreementInfo(N002): " + isAgreeN002);

            String phoneNumber = null, usimCountry = null;
            // The match ignores case, so "Y" also counts, while a missing key gives null and fails
            // the match.
            if (VALUE_YES.equalsIgnoreCase(isAgreeN002) == true) {
                // 국가 코드와 전화번호가 함께 조회된 경우 국가 코드를 제거하고 한국의 경우 국가 코드에 의한 국번 대치 처리
                phoneNumber = TelephonyUtil.getPhoneNumber(context);
                usimCountry = TelephonyUtil.getNetworkCountryCode(context);

                NZLog.d(TAG, "saveAgreementInfo: " + phoneNumber + " : " + usimCountry);

                if (TextUtils.isEmpty(phoneNumber) == false) {
                    // Every "+82" is replaced with "0". For example, "+821012345678" becomes
                    // "01012345678".
                    phoneNumber = phoneNumber.replace("+82", "0");
                }
            }

            // A null phone number or country is left out of the request, so without N002 consent
            // only the agreement map is sent.
            NZResult<Void> playerResult = setPrivateProperties(agreement, phoneNumber, usimCountry);

            if (playerResult.isSuccess() == false) {
                result = SKResult.getResult(playerResult);
                return result;
            }

            // The player is refreshed only after the server accepts the properties.
            CoreManager.getInstance().refreshPlayer();

            result = SKResult.getSuccessResult();

        } catch (Exception e) {
            NZLog.d(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }
        return result;
    }


    @SuppressWarnings("unchecked")
    public SKResult<Void> showAgreement(final Activity activity, final SKInfodesk infodesk) {
        SKResult<Void> result;
        try {
            final String agreementUrl = infodesk.getAppOption().getAgreementUrl();
            NZLog.d(TAG, "agreementUrl: " + agreementUrl);

            // 약관 주소가 설정되지 않은 경우 약관 창을 활성화시키지 않고 단순 성공으로 처리한다.
            if (TextUtils.isEmpty(agreementUrl) == true) {
                result = SKResult.getSuccessResult();
                return result;
            }

            // The dialog is created on the UI thread, while this thread goes on to block on the
            // lock.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebDialog webDialog = new WebDialog(activity, agreementUrl);
                    webDialog.show();
                }
            });

            // Waits until a dialog handler stores a result: success with the ok URI, 9001 for the
            // cancel URL, or 9900 when exit is confirmed.
            agreementLock.lock();
            SKResult<Uri> agreementResult = agreementLock.getContent();
            NZLog.d(TAG, "agreementResult: " + agreementResult);

            if (agreementResult.isSuccess() == false) {
                result = SKResult.getResult(agreementResult);
                return result;
            }

            Uri agreementUri = agreementResult.getContent();
            NZLog.d(TAG, "agreementUri: " + agreementUri);

            if (agreementUri == null) {
                result = SKResult.getResult(9999, "agreements info is not exist");
                return result;
            }

            JSONObject agreements = new JSONObject();

            // The version is stored first, so a "version" key in the query string overwrites it in
            // putAll below.
            agreements.put(KEY_VERSION, infodesk.getAppOption().getAgreementVersion());

            // 전화번호 가져오기 동의 서비스를 허용한 경우 READ_PHONE_STATE 권한 요청
            Map<String, String> queryMap = StringUtil.parseQueryString(agreementUri.getQuery());
            NZLog.d(TAG, "agreement queryMap: " + queryMap);

            agreements.putAll(queryMap);

            String isAgreeN002 = (String) agreements.get(phoneNumberAction);
            NZLog.d(TAG, "saveAgreementInfo(N002): " + isAgreeN002);

            if (VALUE_YES.equalsIgnoreCase(isAgreeN002) == true) {
                // The permission is only requested here; the result is not waited for, and a later
                // saveAgreementInfo reads the phone number with whatever access exists then.
                PermissionManager.checkPermission(activity, Manifest.permission.READ_PHONE_STATE);
            }

            String agreementsStr = agreements.toJSONString();
            NZLog.d(TAG, "PreferenceUtil.setString: " + agreementsStr);

            // Stored under the same appId key that saveAgreementInfo reads. Nothing is stored on
            // cancel or exit.
            PreferenceUtil.setString(activity, PREF_NAME, appId, agreementsStr);

            result = SKResult.getSuccessResult();

        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }
        return result;
    }

    private static NZResult<Void> setPrivateProperties(Map<String, String> agreement, String phoneNumber, String usimCountry) {
        NZLog.d(TAG, "setPrivateProperties: " + agreement);

        NZResult<Void> result;
        try {
            ServerRequest request = new ServerRequest("profile://v2/player/setPrivateProperties");
            // The app and player ids come from CoreManager, not from the appId field set by
            // initialize.
            request.putBody("appId", CoreManager.getInstance().getAppId());
            request.putBody("playerId", CoreManager.getInstance().getPlayerId());
            request.putBody("agreement", agreement);
            if (phoneNumber != null ) request.putBody("phoneNumber", phoneNumber);
            if (usimCountry != null) request.putBody("usimCountry", usimCountry);

            ServerResult serverResult = SessionService.requestSession(request);
            NZLog.d(TAG, "requestSession: " + serverResult);

            result = NZResult.getResult(serverResult);

        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = NZResult.getResult(4001, e.toString());
        }
        return result;
    }

    /**
     * A non-static inner class, so its handlers reach the enclosing manager's agreementLock.
     */
    private class WebDialog extends Dialog {

        private static final String TAG = "WebDialog";

        private Activity activity;
        private WebView webView;
        private String webUrl;

        @SuppressWarnings("deprecation")
        private WebDialog(Activity activity, String webUrl) {
            super(activity, android.R.style.Theme_Translucent_NoTitleBar);

            this.activity = activity;

            this.webUrl = webUrl;

            this.webView = new WebView(activity);
            WebSettings webSettings = webView.getSettings();

            // A scale of 1, together with a wide viewport and overview mode, lets the page be laid
            // out to fit the dialog width.
            webView.setInitialScale(1);
            webView.requestFocus(View.FOCUS_DOWN);
            webView.setVerticalScrollbarOverlay(true);

            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setUseWideViewPort(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setDomStorageEnabled(true); // html5 스토리지 on/off 설정
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 캐시 사용 여부 설정
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(true);

            // The custom client intercepts the ok and cancel URLs that end the dialog.
            webView.setWebViewClient(new WebViewContainerImpl());
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            webView.loadUrl(webUrl);

            // requestWindowFeature must be called before setContentView, or the window rejects it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(webView);

            setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean isConsumed = true;

                    // Only the back key's release is consumed. This stops the dialog's default
                    // back handling and shows the exit prompt instead, while every other key event
                    // passes through.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        showEndPopup();
                    } else {
                        isConsumed = false;
                    }
                    return isConsumed;
                }
            });
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void onStart() {
            super.onStart();
            NZLog.d(TAG, "onStart");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // WebView.onResume exists from API 11; resumeTimers is called on every version.
                webView.onResume();
            }
            webView.resumeTimers();
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        protected void onStop() {
            super.onStop();
            NZLog.d(TAG, "onStop");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            }
        }


        private void showEndPopup() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            String message = ResourceUtil.getString(activity, "skns_sdk_app_finish");
            builder.setMessage(message);

            String posButtonName = ResourceUtil.getString(activity, "skns_sdk_common_button_ok");
            builder.setPositiveButton(posButtonName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // This closes the agreement dialog itself, not only the prompt.
                    dismiss();

                    // Confirming exit closes the agreement page and releases showAgreement with
                    // 9900. Cancel only closes the prompt and leaves the lock held, so the
                    // agreement page stays open.
                    SKResult<Uri> result = SKResult.getResult(9900);
                    agreementLock.setContent(result);
                    agreementLock.unlock();
                }
            });

            String negButtonName = ResourceUtil.getString(activity, "skns_sdk_common_button_cancel");
            builder.setNegativeButton(negButtonName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Tapping outside the prompt or pressing back only closes the prompt, as Cancel does,
            // and showAgreement keeps waiting.
            builder.setCancelable(true);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
        }

        private class WebViewContainerImpl extends WebViewClient {

            /**
             * Remembers the last URL handed to shouldOverrideUrlLoading, so the pre-API 11 path in
             * onPageStarted does not handle the same URL twice.
             */
            private String shouldOverrideUrl;

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // A form resubmission is always sent again, without asking the user.
                resend.sendToTarget();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Below API 11, each page start that shouldOverrideUrlLoading has not already seen
                // is run through it. If it consumes the URL, loading stops and the remembered URL
                // is cleared.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    if (url.equals(shouldOverrideUrl) == false) {
                        boolean isShouldOverrideUrl = shouldOverrideUrlLoading(view, url);
                        if (isShouldOverrideUrl == true) {
                            shouldOverrideUrl = null;
                            view.stopLoading();
                        }
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                NZLog.d(TAG, "shouldOverrideUrlLoading: " + url);

                boolean isConsume = false;

                if (TextUtils.isEmpty(url) == false) {
                    this.shouldOverrideUrl = url;

                    Uri uri = Uri.parse(url);

                    String scheme = uri.getScheme();
                    NZLog.d(TAG, "scheme: " + scheme);

                    if (SKNS_SCHEME.equalsIgnoreCase(scheme) == true) {
                        String authority = uri.getAuthority();
                        NZLog.d(TAG, "authority: " + authority);

                        if (AGREEMENT_OK_URL.equalsIgnoreCase(authority) == true) {
                            dismiss();

                            SKResult<Uri> result = SKResult.getSuccessResult(uri);
                            agreementLock.setContent(result);
                            agreementLock.unlock();

                            isConsume = true;

                        } else if (AGREEMENT_CANCEL_URL.equalsIgnoreCase(authority) == true) {
                            dismiss();

                            SKResult<Uri> result = SKResult.getResult(9001);
                            agreementLock.setContent(result);
                            agreementLock.unlock();

                            isConsume = true;
                        }
                    }
                }
                // Returning false lets the WebView load every other URL itself.
                return isConsume;
            }
        }
    }
}
