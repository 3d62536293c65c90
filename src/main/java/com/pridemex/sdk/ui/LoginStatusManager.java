/*
 * Shows account-status alerts for a player, either a restriction notice built from login data or a
 * notice that the player is unregistered, as dialogs that cannot be cancelled, and blocks the
 * caller until OK is pressed. Each method posts its dialog to the UI thread and waits on a
 * MutexLock that the OK listener fills with a success result. Any exception is turned into a 4001
 * result carrying the exception text.
 */
package com.pridemex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.auth.LoginData;
import com.welrador.zinny.util.MutexLock;
import com.welrador.zinny.util.ResourceUtil;
import com.pridemex.sdk.SKResult;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginStatusManager {
    private static final String TAG = "LoginStatusManager";

    /**
     * Returns 3002 without any dialog when loginData is null. Otherwise loginData must hold
     * restrReason as a String and restrEndTime and restrDay as numbers; a missing or wrongly typed
     * entry throws and becomes the 4001 result.
     */
    public static SKResult<Void> showPunishment(final Activity activity, LoginData loginData) {
        NZLog.d(TAG, "showPunishment: " + loginData);
        SKResult<Void> result;
        try {
            if (loginData == null) {
                result = SKResult.getResult(3002);
            } else {
                String restrReason = (String) loginData.get("restrReason");
                // Used as epoch milliseconds, since it is passed straight to Date.
                long restrEndTime = ((Number) loginData.get("restrEndTime")).longValue();
                int restrDay = ((Number) loginData.get("restrDay")).intValue();

                String message;
                // A non-negative day count shows the end time, formatted with the localized
                // pattern from resources; restrDay 3, for example, gives the dated message. A
                // negative count such as -1 shows the permanent message, which carries only the
                // reason.
                if (restrDay >= 0) {
                    String dateFormat = ResourceUtil.getString(activity, "skns_sdk_player_punishment_date_format");
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                    String restrEndTimeStr = sdf.format(new Date(restrEndTime));
                    message = ResourceUtil.getString(activity, "skns_sdk_player_punishment", new Object[]{restrReason, restrEndTimeStr});
                } else {
                    message = ResourceUtil.getString(activity, "skns_sdk_player_punishment_forever", new Object[]{restrReason});
                }

                final MutexLock<SKResult<Void>> dialogLock = MutexLock.createLock();
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                String posButtonName = ResourceUtil.getString(activity, "skns_sdk_common_button_ok");
                builder.setPositiveButton(posButtonName,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SKResult<Void> result = SKResult.getSuccessResult();
                                dialogLock.setContent(result);
                                dialogLock.unlock();
                            }
                        });

                // Not cancellable, so only the OK button can release the lock.
                builder.setCancelable(false);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
                // Waits here until the OK listener has stored its result; a call made on the UI
                // thread would block the thread that has to deliver that click.
                dialogLock.lock();
                result = dialogLock.getContent();
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }
        return result;
    }

    /**
     * Follows the same flow as showPunishment, with a fixed resource message and no input to
     * check; the result is success once OK is pressed.
     */
    public static SKResult<Void> showUnregistered(final Activity activity) {
        NZLog.d(TAG, "showUnregistered");
        SKResult<Void> result;
        try {
            final MutexLock<SKResult<Void>> dialogLock = MutexLock.createLock();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = ResourceUtil.getString(activity, "skns_sdk_player_unregistered");
            builder.setMessage(message);
            String posButtonName = ResourceUtil.getString(activity, "skns_sdk_common_button_ok");
            builder.setPositiveButton(posButtonName,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SKResult<Void> result = SKResult.getSuccessResult();
                            dialogLock.setContent(result);
                            dialogLock.unlock();
                        }
                    });

            builder.setCancelable(false);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.show();
                }
            });
            dialogLock.lock();
            result = dialogLock.getContent();
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
            result = SKResult.getResult(4001, e.toString());
        }
        return result;
    }

}
