/*
 * Sends a coupon redemption for the configured app and the signed-in player through the player's
 * session.
 */
package com.welrador.zinny.coupon;

import com.welrador.zinny.NZResult;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.server.ServerRequest;
import com.welrador.zinny.session.SessionService;

public final class CouponService {

    private CouponService() {
    }

    /** Uses the coupon for the player; refusals carry SKCoupon.SKCouponResultCode codes. */
    public static NZResult<Void> useCoupon(String couponCode) {
        ServerRequest request = new ServerRequest("coupon://v2/useCoupon");
        request.putBody("appId", CoreManager.getInstance().getAppId());
        request.putBody("playerId", CoreManager.getInstance().getPlayerId());
        request.putBody("couponCode", couponCode);
        // Only the code and description of the session reply are returned; any content the server
        // sends is dropped, so a success carries nothing.
        return NZResult.getResult(SessionService.requestSession(request));
    }
}
