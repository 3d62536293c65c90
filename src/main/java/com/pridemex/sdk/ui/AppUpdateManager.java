/*
 * Decides from an infodesk's service and update statuses whether a blocking dialog must be shown
 * before the app continues, and returns an SKResult describing the outcome. checkUpdate checks the
 * service status first: a closed service shows an OK-only dialog and the update status is never
 * read. Otherwise a required update shows a non-cancelable dialog that opens the market URL. A
 * recommended update shows a dismissible dialog at most once per calendar day, keyed in
 * preferences by the appId set by initialize. Each dialog is built on the calling thread and shown
 * through runOnUiThread; lock() is then called, and the dialog's handlers set the MutexLock
 * content before unlock(), so getContent() returns the user's choice.
 */
package com.pridemex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.util.AppUtil;
import com.welrador.zinny.util.MutexLock;
import com.welrador.zinny.util.PreferenceUtil;
import com.welrador.zinny.util.ResourceUtil;
import com.pridemex.sdk.SKConfiguration;
import com.pridemex.sdk.SKInfodesk;
import com.pridemex.sdk.SKResult;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * internal class for App update.
 */
public class AppUpdateManager {

	private static final String TAG = "UpdateManager";
	private static final String PREF_NAME = "SKNS_AppUpdateRecommDate";

	/**
	 * Preference key under which the last recommendation date is stored; showUpdateRecommend reads
	 * and writes with it, so initialize must run before checkUpdate.
	 */
	private static String appId;

	public static void initialize(SKConfiguration config) {
		appId = config.getAppId();
	}


	/**
	 * Removes the whole date store, so the next recommended update shows its dialog again even on
	 * the same day; any failure is logged and swallowed.
	 */
	public static void clearPreference(Context context) {

		try {
			PreferenceUtil.remove(context, PREF_NAME);
		} catch(Exception e) {
			NZLog.e(TAG, e.toString(), e);
		}
	}

	/**
	 * check update for app
	 *
	 * @param activity a activity
	 * @param skInfodesk infodesk instance
	 * @return {@link com.pridemex.sdk.SKResult}
	 */
	public static SKResult<Void> checkUpdate(final Activity activity, SKInfodesk skInfodesk) {

		NZLog.d(TAG, "checkUpdate");

		SKResult<Void> result = null;

		try {

			SKInfodesk.SKInfodeskAppServiceStatus appServiceStatus = skInfodesk.getAppServiceStatus();
			NZLog.d(TAG, "appServiceStatus: " + appServiceStatus);

			// A closed service ends the check here, so no update dialog can follow the close
			// dialog.
			if(appServiceStatus == SKInfodesk.SKInfodeskAppServiceStatus.CLOSE) {
				result = showServiceClose(activity);
				return result;
			}

			SKInfodesk.SKInfodeskAppUpdateStatus appUpdateStatus = skInfodesk.getAppUpdateStatus();
			NZLog.d(TAG, "appUpdateStatus: " + appUpdateStatus);

			String marketUrl = skInfodesk.getMarketUrl();
			NZLog.d(TAG, "marketUrl: " + marketUrl);

			if(appUpdateStatus == SKInfodesk.SKInfodeskAppUpdateStatus.UPDATE_RECOMMEND) {
				result = showUpdateRecommend(activity, marketUrl);
			} else if(appUpdateStatus == SKInfodesk.SKInfodeskAppUpdateStatus.UPDATE_REQUIRED) {
				result = showUpdateRequired(activity, marketUrl);
			} else {
				// Any other update status, including null, succeeds without a dialog; the ==
				// comparisons cannot throw on null.
				result = SKResult.getSuccessResult();
			}


		} catch(Exception e) {
			NZLog.e(TAG, e.toString(), e);
			// Any exception from the infodesk or a dialog helper becomes code 4001 carrying the
			// exception text.
			result = SKResult.getResult(4001, e.toString());
		}

		return result;
	}


	private static SKResult<Void> showServiceClose(Activity activity) {

		NZLog.d(TAG, "showServiceClose");

		final MutexLock<SKResult<Void>> dialogLock = MutexLock.createLock();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String message = ResourceUtil.getString(activity, "skns_sdk_app_service_status_close");
		builder.setMessage(message);

		String posButtonName = ResourceUtil.getString(activity, "skns_sdk_common_button_ok");
		builder.setPositiveButton(posButtonName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// OK yields code 9900 rather than success, so the caller can tell a closed service
				// apart from a normal pass.
				SKResult<Void> r = SKResult.getResult(9900);
				dialogLock.setContent(r);
				dialogLock.unlock();
			}
		});

		// With cancel disabled, the OK button is the only path that sets content and calls
		// unlock().
		builder.setCancelable(false);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				builder.show();
			}
		});

		dialogLock.lock();

		return dialogLock.getContent();
	}



	private static SKResult<Void> showUpdateRequired(final Activity activity, final String marketUrl) {

		NZLog.d(TAG, "showUpdateRequired: " + marketUrl);

		final MutexLock<SKResult<Void>> dialogLock = MutexLock.createLock();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String message = ResourceUtil.getString(activity, "skns_sdk_app_update");
		builder.setMessage(message);

		String posButtonName = ResourceUtil.getString(activity, "skns_sdk_app_update_button_now");
		builder.setPositiveButton(posButtonName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The market URL is opened before the result is stored; the result is 9900, the
				// same code the closed-service path returns.
				AppUtil.launchApp(activity, marketUrl);

				SKResult<Void> r = SKResult.getResult(9900);
				dialogLock.setContent(r);
				dialogLock.unlock();
			}
		});

		builder.setCancelable(false);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				builder.show();
			}
		});

		dialogLock.lock();

		return dialogLock.getContent();
	}


	private static SKResult<Void> showUpdateRecommend(final Activity activity, final String marketUrl) {

		NZLog.d(TAG, "showUpdateRecommend: " + marketUrl);

		// Only year, month and day are kept, so any two calls on the same local calendar day give
		// equal strings whatever the time.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String nowDateStr = dateFormat.format(new Date());

		// A null default means the first run, or a run after clearPreference, has no stored date
		// and falls through to the dialog.
		String prefStr = PreferenceUtil.getString(activity, PREF_NAME, appId, null);

		// the recommendation is shown at most once a day
		if(prefStr != null && prefStr.equalsIgnoreCase(nowDateStr)) {

			NZLog.d(TAG, "showUpdateRecommend: already show today");

			return SKResult.getSuccessResult();
		}

		// Today's date is saved before the dialog appears, so it will not reappear today even if
		// the user dismisses it or an exception occurs later.
		PreferenceUtil.setString(activity, PREF_NAME, appId, nowDateStr);


		final MutexLock<SKResult<Void>> dialogLock = MutexLock.createLock();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		String message = ResourceUtil.getString(activity, "skns_sdk_app_update");
		builder.setMessage(message);

		String posButtonName = ResourceUtil.getString(activity, "skns_sdk_app_update_button_now");
		builder.setPositiveButton(posButtonName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Unlike the required path, this opens the URL with launchViewer and still returns
				// success.
				AppUtil.launchViewer(activity, marketUrl);

				SKResult<Void> r = SKResult.getSuccessResult();
				dialogLock.setContent(r);
				dialogLock.unlock();
			}
		});

		String negButtonName = ResourceUtil.getString(activity, "skns_sdk_app_update_button_later");
		builder.setNegativeButton(negButtonName, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				SKResult<Void> r = SKResult.getSuccessResult();
				dialogLock.setContent(r);
				dialogLock.unlock();
			}
		});

		// The dialog can be cancelled, so the cancel listener is needed to set content and call
		// unlock(); a back press would otherwise never unlock.
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				SKResult<Void> r = SKResult.getSuccessResult();
				dialogLock.setContent(r);
				dialogLock.unlock();
			}
		});

		activity.runOnUiThread(new Runnable() {
			public void run() {
				builder.show();
			}
		});

		dialogLock.lock();

		return dialogLock.getContent();
	}

}
