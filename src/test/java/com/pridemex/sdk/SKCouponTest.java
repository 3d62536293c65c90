/*
 * Exercises SKCoupon's popup, through the broker and directly, and useCoupon against the coupons
 * map in the shared server state. The popup helper types a code, presses OK and closes the outcome
 * alert, so each test checks both the broker reply and the message shown. A coupon that has been
 * used records the player's id under usedBy, and using it again gives 460.
 */
package com.pridemex.sdk;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.pridemex.sdk.broker.InterfaceBrokerManager;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.concurrent.FutureTask;

import testsupport.SkTest;

public class SKCouponTest extends SkTest {

    @Test
    public void popupUsesTheTypedCodeAndShowsTheOutcome() throws Exception {
        String playerId = signIn();
        synchronized (state) {
            // An empty entry is an unused coupon; using it adds usedBy.
            state.coupons.put("GOOD", new LinkedHashMap<String, Object>());
        }

        assertEquals("[0,\"success\",{}]", popup("GOOD", R.string.skns_sdk_coupon_success));
        synchronized (state) {
            assertEquals(playerId, state.coupons.get("GOOD").get("usedBy"));
        }
        // Reusing the same code answers 460 and shows the used-coupon message.
        assertEquals("[460,\"coupon is used\",{}]", popup("GOOD", R.string.skns_sdk_coupon_error_used));
    }

    @Test
    public void popupCancelAnswers9001AndOtherFailuresShowTheCommonError() throws Exception {
        signIn();
        // A one-slot array lets the callback lambda hand its result out.
        final SKResult<?>[] result = new SKResult<?>[1];
        SKCoupon.showCouponPopup(activity, r -> result[0] = r);
        Dialog popup = dialog(R.id.skns_sdk_coupon_popup_code);
        popup.findViewById(R.id.skns_sdk_coupon_popup_cancel).performClick();
        idleUntil(() -> result[0] != null);
        assertEquals(9001, result[0].getCode());
        // Cancel both answers 9001 and closes the popup.
        assertFalse(popup.isShowing());

        // A blank code is rejected as null with 4000, and the popup shows the common error
        // message.
        assertEquals("[4000,\"couponCode is null\",{}]", popup(" ", R.string.skns_sdk_error));
    }

    @Test
    public void useCouponUsesACodeOnce() throws Exception {
        String playerId = signIn();
        synchronized (state) {
            state.coupons.put("GOOD", new LinkedHashMap<String, Object>());
        }

        assertEquals("[0,\"success\",{}]", broker("[\"SKNS://Coupon.useCoupon\",{\"couponCode\":\"GOOD\"}]"));
        assertEquals(460, onWorker(() -> SKCoupon.useCoupon("GOOD")).getCode());
        // An unknown code answers 403 and an empty one 4000; neither changes who used GOOD.
        assertEquals(403, onWorker(() -> SKCoupon.useCoupon("NONE")).getCode());
        assertEquals(4000, onWorker(() -> SKCoupon.useCoupon("")).getCode());
        synchronized (state) {
            assertEquals(playerId, state.coupons.get("GOOD").get("usedBy"));
        }
    }

    /** Opens the popup through the broker, types the code, presses OK and closes the outcome. */
    private String popup(String code, int messageId) throws Exception {
        FutureTask<String> reply = startOnWorker(
                () -> InterfaceBrokerManager.request(activity, "[\"SKNS://Coupon.showCouponPopup\"]"));
        // Waits for the dialog that holds the code field, so the clicks below reach the popup.
        Dialog popup = dialog(R.id.skns_sdk_coupon_popup_code);
        ((EditText) popup.findViewById(R.id.skns_sdk_coupon_popup_code)).setText(code);
        popup.findViewById(R.id.skns_sdk_coupon_popup_ok).performClick();
        AlertDialog outcome = alert();
        assertEquals(activity.getString(messageId), message(outcome));
        press(outcome, BUTTON_POSITIVE);
        idleUntil(reply::isDone);
        return reply.get();
    }
}
