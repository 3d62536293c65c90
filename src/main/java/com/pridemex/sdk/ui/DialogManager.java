/*
 * Shows SDK messages in a plain OK dialog and tells the caller when it closes. The dialog is built
 * on the caller's thread, but only its show is posted to the UI thread.
 */
package com.pridemex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.util.ResourceUtil;
import com.pridemex.sdk.R;

/**
 * Message dialogs of the SDK.
 */
public class DialogManager {

    private static final String TAG = "DialogManager";

    /**
     * Shows the message with an OK button on the UI thread. The listener hears when the dialog
     * closes, by OK or by the back key.
     */
    public static void showErrorDialog(final Activity activity, String message, DialogInterface.OnDismissListener listener) {
        NZLog.d(TAG, "showErrorDialog: " + message);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);

        String posButtonName = ResourceUtil.getString(activity, R.string.skns_sdk_common_button_ok);
        // A null listener is allowed here: OK just closes the dialog, which still reaches the
        // dismiss listener.
        builder.setPositiveButton(posButtonName, null);

        builder.setCancelable(true);
        builder.setOnDismissListener(listener);

        // Only show touches the window, so only show is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }
}
