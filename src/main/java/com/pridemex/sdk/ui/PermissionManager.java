/*
 * Requests a single runtime permission on demand and, when it is refused, tells the user with a
 * dialog whose OK button ends the app process. checkPermission checks the current grant, may show
 * a rationale popup, and then calls requestPermissionImpl. That method asks through a helper
 * activity and waits on a MutexLock for the callback. It also records in preferences that the
 * permission was asked, and later calls read this record to choose the refusal message. showPopup
 * blocks until its dialog is dismissed, so every step runs in order on the calling thread.
 */
package com.pridemex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.welrador.zinny.NZAuthActivity;
import com.welrador.zinny.NZLog;
import com.welrador.zinny.util.AppUtil;
import com.welrador.zinny.util.MutexLock;
import com.welrador.zinny.util.PreferenceUtil;
import com.pridemex.sdk.R;

public class PermissionManager {
    private static final String TAG = "PermissionManager";

    private static final String PREF_NAME = "SKNS_Permissions";

    /**
     * Tags the request so that the callback can ignore results belonging to other requests.
     */
    private static final int REQUEST_CODE = 192483;

    /**
     * Returns true at once when the permission is already granted, with no dialog and no
     * preference change. requestedBefore is read before this call's request is recorded, so on the
     * first refusal ever it is still false.
     */
    public static boolean checkPermission(final Activity activity, final String permission) {
        NZLog.i(TAG, "checkPermission: " + permission);

        boolean result = true;
        boolean requestedBefore = PreferenceUtil.getBoolean(activity, PREF_NAME, permission);
        NZLog.i(TAG, "requestedBefore: " + requestedBefore);
        boolean checkSelfPermission = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        NZLog.i(TAG, "checkSelfPermission: " + checkSelfPermission);
        if (checkSelfPermission == false) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            NZLog.i(TAG, "shouldShowRequestPermissionRationale: " + shouldShowRequestPermissionRationale);

            // Shows the rationale before the request is made and waits until the user dismisses
            // it.
            if (shouldShowRequestPermissionRationale) {
                showPopup(activity, R.string.skns_sdk_permission_request, false);
            }

            result = requestPermissionImpl(activity, permission);
            NZLog.i(TAG, "permissionGranted: " + result);

            // A refusal after a rationale gives denied_again. With no rationale, a permission
            // asked before gives denied_forever, and one never asked before gives the plain denied
            // message. The popup is a finishing one, so its OK button kills the process.
            if (result == false) {
                int msgId;
                if (shouldShowRequestPermissionRationale) {
                    msgId = R.string.skns_sdk_permission_denied_again;
                } else {
                    if (requestedBefore) {
                        msgId = R.string.skns_sdk_permission_denied_forever;
                    } else {
                        msgId = R.string.skns_sdk_permission_denied;
                    }
                }
                showPopup(activity, msgId, true);
            }
        }
        return result;
    }

    /**
     * Starts the helper activity, which issues the system request. The result callback stores
     * whether the first grant result is PERMISSION_GRANTED and releases the lock, and then the
     * helper activity tied to this lock is finished.
     */
    private static boolean requestPermissionImpl(final Activity activity, final String permission) {
        NZLog.d(TAG, "requestPermissionImpl: " + permission);
        final MutexLock<Boolean> permissionResultLock = MutexLock.createLock();
        NZAuthActivity.start(activity,
                new NZAuthActivity.NZActivityAction() {
                    @Override
                    public void onActivityAction(Activity activity) {
                        String[] permissions = new String[]{permission};
                        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                    }
                },
                permissionResultLock,
                new ActivityCompat.OnRequestPermissionsResultCallback() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                        NZLog.i(TAG, "onRequestPermissionsResult: " + requestCode + " : " + permissions + " : " + grantResults);
                        // Results that carry another request code are ignored and leave the caller
                        // waiting.
                        if (requestCode == REQUEST_CODE) {
                            boolean permissionGranted = checkGrantResult(grantResults);
                            permissionResultLock.setContent(permissionGranted);
                            permissionResultLock.unlock();
                        }
                    }
                });
        permissionResultLock.lock();
        NZAuthActivity.finishActivity(permissionResultLock);

        // Marks that this permission has been requested. checkPermission reads this as
        // requestedBefore.
        PreferenceUtil.setBoolean(activity, PREF_NAME, permission, true);

        // No result delivered: ask again
        Boolean content = permissionResultLock.getContent();
        // A null content means the lock was released without a stored grant result, and the
        // request is then repeated recursively.
        boolean result = content != null ? content.booleanValue() : requestPermissionImpl(activity, permission);

        return result;
    }

    private static boolean checkGrantResult(int[] grantResults) {
        // Only the first entry counts, since exactly one permission is requested; a null or empty
        // array counts as denied.
        boolean result = (grantResults != null && grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        return result;
    }

    private static void showPopup(final Activity activity, final int msgResId, final boolean finish) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msgResId);
        // A finishing popup cannot be cancelled, so only OK, which kills the process, can close
        // it; any other popup may be cancelled or closed with OK.
        if (finish) {
            builder.setCancelable(false);
        } else {
            builder.setCancelable(true);
        }
        builder.setPositiveButton(R.string.skns_sdk_common_button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finish) {
                            AppUtil.killAppProcess();
                        } else {
                            dialog.dismiss();
                        }
                    }
                });

        // Released by the dismiss listener, so the caller resumes only after the dialog closes,
        // however it closes.
        final MutexLock<Void> uiLock = MutexLock.createLock();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog ad = builder.create();
                // The listener is attached before show, so that a close by OK or by cancel both
                // release uiLock.
                ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        uiLock.unlock();
                    }
                });
                ad.show();
            }
        });
        uiLock.lock();
    }
}
