/*
 * Runs the coupon flow on screen: a popup for the code, a progress dialog while SKCoupon.useCoupon
 * works, then a success or error message. The caller's callback is reached by one of two routes.
 * If the user backs out, the popup's cancel listener answers 9001. After a use, the outcome
 * message's dismiss listener passes on the result. CouponPopupDialog owns the input, and
 * showCouponResult with getErrorMessage turns the result into text.
 */
package com.pridemex.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.util.ResourceUtil;
import com.pridemex.sdk.R;
import com.pridemex.sdk.SKCoupon;
import com.pridemex.sdk.SKResult;
import com.pridemex.sdk.SKResultCallback;

/**
 * The coupon popup: the user types a coupon code and the SDK uses it.
 */
public class CouponManager {

    private static final String TAG = "CouponManager";

    /**
     * Shows the coupon popup. OK uses the typed code and shows the outcome, cancel closes the
     * popup with 9001. The callback gets the result on the UI thread once the popup and the
     * outcome message are closed.
     */
    public static void showCouponPopup(final Activity activity, final SKResultCallback<Void> callback) {
        NZLog.d(TAG, "showCouponPopup");

        // The popup is a view, so it is built and shown on the UI thread whatever thread the
        // caller is on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CouponPopupDialog popupDialog = new CouponPopupDialog(activity, callback);
                popupDialog.show();
            }
        });
    }

    /**
     * Shows the outcome of useCoupon: a message on success, an error dialog with the message of
     * its code otherwise. The callback gets the result when the message is closed.
     */
    private static void showCouponResult(final Activity activity, final SKResult<Void> result,
            final SKResultCallback<Void> callback) {
        NZLog.d(TAG, "showCouponResult: " + result);

        // Both branches end through this listener, so the caller hears the result only after the
        // user has closed the message.
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };

        if (result.isSuccess()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(ResourceUtil.getString(activity, R.string.skns_sdk_coupon_success));
            // A null listener still closes the dialog on OK, which fires the dismiss listener.
            builder.setPositiveButton(ResourceUtil.getString(activity, R.string.skns_sdk_common_button_ok), null);
            builder.setCancelable(true);
            builder.setOnDismissListener(dismissListener);
            builder.show();
        } else {
            // The error dialog goes through DialogManager, which posts its show to the UI thread.
            DialogManager.showErrorDialog(activity, getErrorMessage(activity, result.getCode()), dismissListener);
        }
    }

    /**
     * The message for a failed useCoupon: one for each SKCouponResultCode, the common error
     * message for any other code.
     */
    private static String getErrorMessage(Activity activity, int code) {
        int messageId;
        // The case labels are SKCoupon's constants, so they must stay compile-time ints. A code
        // none of them matches, such as 9001, falls to the common error text.
        switch (code) {
        case SKCoupon.SKCouponResultCode.COUPON_INVALID:
            messageId = R.string.skns_sdk_coupon_error_invalid;
            break;
        case SKCoupon.SKCouponResultCode.COUPON_USED:
            messageId = R.string.skns_sdk_coupon_error_used;
            break;
        case SKCoupon.SKCouponResultCode.COUPON_SOLDOUT:
            messageId = R.string.skns_sdk_coupon_error_soldout;
            break;
        case SKCoupon.SKCouponResultCode.COUPON_EXPIRED:
            messageId = R.string.skns_sdk_coupon_error_expired;
            break;
        case SKCoupon.SKCouponResultCode.COUPON_EXCEED:
            messageId = R.string.skns_sdk_coupon_error_exceed;
            break;
        case SKCoupon.SKCouponResultCode.COUPON_NOT_OWNER:
            messageId = R.string.skns_sdk_coupon_error_not_owner;
            break;
        case SKCoupon.SKCouponResultCode.COUPON_IN_PROGRESSING:
            messageId = R.string.skns_sdk_coupon_error_in_progressing;
            break;
        case SKCoupon.SKCouponResultCode.COUPON_FIXED_IN_PROGRESSING:
            messageId = R.string.skns_sdk_coupon_error_fixed_in_progressing;
            break;
        case SKCoupon.SKCouponResultCode.COUPON_SERVER_ERROR:
            messageId = R.string.skns_sdk_coupon_error_server;
            break;
        default:
            messageId = R.string.skns_sdk_error;
            break;
        }
        return ResourceUtil.getString(activity, messageId);
    }

    private static class CouponPopupDialog extends Dialog {

        private static final String TAG = "CouponPopupDialog";

        public CouponPopupDialog(final Activity activity, final SKResultCallback<Void> callback) {
            super(activity);

            // requestWindowFeature must run before setContentView; the platform rejects it once
            // content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Only the cancel button and the back key close the popup without a use; a touch
            // outside does nothing.
            setCanceledOnTouchOutside(false);

            View mainView = ResourceUtil.getLayout(activity, R.layout.skns_sdk_coupon_popup);
            setContentView(mainView);

            final EditText codeView = (EditText) mainView.findViewById(R.id.skns_sdk_coupon_popup_code);
            View okView = mainView.findViewById(R.id.skns_sdk_coupon_popup_ok);
            View cancelView = mainView.findViewById(R.id.skns_sdk_coupon_popup_cancel);

            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Surrounding spaces are dropped, so " AB12 " is sent as "AB12". An empty code
                    // is not blocked here and still goes to useCoupon.
                    String couponCode = codeView.getText().toString().trim();
                    NZLog.d(TAG, "useCoupon: " + couponCode);

                    // The popup closes at once; the outcome follows when the server answers.
                    // Dismissing does not cancel, so the cancel listener stays silent.
                    dismiss();

                    // Covers the wait between the closed popup and the outcome message.
                    final CustomProgressDialog progress = new CustomProgressDialog(activity);
                    progress.show();
                    SKCoupon.useCoupon(couponCode, new SKResultCallback<Void>() {
                        @Override
                        public void onResult(SKResult<Void> result) {
                            // The progress dialog closes before the outcome is shown, so the two
                            // never overlap.
                            progress.dismiss();
                            showCouponResult(activity, result, callback);
                        }
                    });
                }
            });

            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel() dismisses the popup and fires the cancel listener below, the same
                    // route the back key takes.
                    cancel();
                }
            });

            // The cancel button and the back key both answer 9001.
            setCancelable(true);
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (callback != null) {
                        // getResult(int) takes the description from NZResult.describe(9001).
                        callback.onResult(SKResult.<Void>getResult(9001));
                    }
                }
            });
        }
    }
}
