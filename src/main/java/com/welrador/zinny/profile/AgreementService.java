/*
 * Stores the signed-in player's agreement map on the server through the session; only the reply's
 * code and description come back.
 */
package com.welrador.zinny.profile;

import com.welrador.zinny.NZResult;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.server.ServerRequest;
import com.welrador.zinny.session.SessionService;

import java.util.Map;

public final class AgreementService {

    private AgreementService() {
    }

    /** Stores the terms agreed to (code to "y" or "n", and their "version") on the player. */
    public static NZResult<Void> setAgreement(Map<String, String> agreement) {
        ServerRequest request = new ServerRequest("profile://v2/player/setAgreement");
        request.putBody("appId", CoreManager.getInstance().getAppId());
        // playerId comes from CoreManager, so before sign-in it is sent as null.
        request.putBody("playerId", CoreManager.getInstance().getPlayerId());
        request.putBody("agreement", agreement);
        return NZResult.getResult(SessionService.requestSession(request));
    }
}
