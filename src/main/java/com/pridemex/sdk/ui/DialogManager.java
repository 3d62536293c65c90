package com.pridemex.sdk.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * SKELETON: message dialogs.
 */
public class DialogManager {

    public static void showErrorDialog(Activity activity, String message, DialogInterface.OnDismissListener listener) {
    }
}
