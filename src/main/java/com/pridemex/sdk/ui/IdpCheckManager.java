/*
 * Remembers the identity-provider code of the last stored account for each app id and warns when a
 * login uses a different one. setAuthData writes the code. checkPreviousIDPLoginHistory compares
 * an incoming code with the stored one and shows an OK/Cancel dialog only when both are present
 * and differ. initialize must set the context first, and the app id is read from CoreManager's
 * configuration on every call. A missing account or code gives code 4000, and exceptions give 4001
 * with their text.
 */
package com.pridemex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.util.MutexLock;
import com.welrador.zinny.util.PreferenceUtil;
import com.welrador.zinny.util.ResourceUtil;
import com.pridemex.sdk.SKAccount;
import com.pridemex.sdk.SKResult;

/**
 * internal class for idpCode
 */
public class IdpCheckManager {

	private static final String TAG = "IdpCheckManager";
	private static final String PREF_NAME = "SKNS_AuthIdpCode";

	/**
	 * Set by initialize(); both setAuthData and checkPreviousIDPLoginHistory read preferences
	 * through it and need it set first.
	 */
	private static Context context;

	public static void initialize(Context context) {

		NZLog.d(TAG, "initialize");

		IdpCheckManager.context = context;
	}


	/**
	 * A null account or an empty code returns 4000 and stores nothing; otherwise the new code
	 * replaces whatever was stored before.
	 */
	public static SKResult<Void> setAuthData(SKAccount authData) {

		SKResult<Void> result;
		try {

			if(authData == null) {
				result = SKResult.getResult(4000);
				return result;
			}

			String idpCode = authData.getIdpCode();
			if(TextUtils.isEmpty(idpCode)) {
				result = SKResult.getResult(4000);
				return result;
			}

			// The app id is the key, so each app keeps only its own latest code.
			PreferenceUtil.setString(context, PREF_NAME, CoreManager.getInstance().getConfiguration().getAppId(), idpCode);

			result = SKResult.getSuccessResult();

		} catch(Exception e) {
			NZLog.e(TAG, e.toString(), e);
			result = SKResult.getResult(4001, e.toString());
		}

		return result;
	}

	public static SKResult<Void> checkPreviousIDPLoginHistory(Activity activity, String idpCode) {

		SKResult<Void> result;

		try {

			if(TextUtils.isEmpty(idpCode)) {
				result = SKResult.getResult(4000);
				return result;
			}

			String prevIdpCode = PreferenceUtil.getString(context, PREF_NAME, CoreManager.getInstance().getConfiguration().getAppId());

			// With no history, as on a first login, the check succeeds without a dialog.
			if(TextUtils.isEmpty(prevIdpCode)) {
				result = SKResult.getSuccessResult();
				return result;
			}

			// The match ignores case, so "ABC" and "abc" count as the same provider and give
			// success.
			if(idpCode.equalsIgnoreCase(prevIdpCode)) {
				result = SKResult.getSuccessResult();
				return result;
			}

			// The checked code is never stored here; history changes only when setAuthData is
			// called.
			result = showIdpAlert(activity);

		} catch(Exception e) {
			NZLog.e(TAG, e.toString(), e);
			result = SKResult.getResult(4001, e.toString());
		}

		return result;
	}


	private static SKResult<Void> showIdpAlert(Activity activity) {

		SKResult<Void> result;

		try {

			// The dialog is shown on the UI thread and lock() is called here; each button stores
			// its result before unlock(), and getContent() returns it.
			final MutexLock<SKResult<Void>> dialogLock = MutexLock.createLock();

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			String message = ResourceUtil.getString(activity, "skns_sdk_login_idp_different");
			builder.setMessage(message);

			String posButtonName = ResourceUtil.getString(activity, "skns_sdk_common_button_ok");
			builder.setPositiveButton(posButtonName, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					SKResult<Void> r = SKResult.getSuccessResult();
					dialogLock.setContent(r);
					dialogLock.unlock();
				}
			});

			String negButtonName = ResourceUtil.getString(activity, "skns_sdk_common_button_cancel");
			builder.setNegativeButton(negButtonName, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Cancel yields code 9001, while OK yields success and lets the login with the
					// new provider proceed.
					SKResult<Void> r = SKResult.getResult(9001);
					dialogLock.setContent(r);
					dialogLock.unlock();
				}
			});

			// With cancel disabled, one of the two buttons must set the content and unlock.
			builder.setCancelable(false);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					builder.show();
				}
			});

			dialogLock.lock();

			result = dialogLock.getContent();
		} catch(Exception e) {
			NZLog.e(TAG, e.toString(), e);
			result = SKResult.getResult(4001, e.toString());
		}

		return result;
	}

}
