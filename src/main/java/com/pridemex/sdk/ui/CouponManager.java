package com.pridemex.sdk.ui;

import android.app.Activity;

import com.pridemex.sdk.SKResult;
import com.pridemex.sdk.SKResultCallback;

/**
 * SKELETON: the coupon popup.
 */
public class CouponManager {

    public static void showCouponPopup(Activity activity, SKResultCallback<Void> callback) {
        if (callback != null) {
            callback.onResult(SKResult.<Void>getResult(9999));
        }
    }
}
