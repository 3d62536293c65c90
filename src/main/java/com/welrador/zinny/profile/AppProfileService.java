/*
 * Reads fields of the app's profile through the session and returns the reply's content map.
 */
package com.welrador.zinny.profile;

import com.welrador.zinny.NZResult;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.server.ServerRequest;
import com.welrador.zinny.server.ServerResult;
import com.welrador.zinny.session.SessionService;

import java.util.List;
import java.util.Map;

public final class AppProfileService {

    private AppProfileService() {
    }

    /** Those fields of the app's profile that it holds. */
    public static NZResult<Map<String, Object>> getAppInfo(List<String> fields) {
        ServerRequest request = new ServerRequest("profile://v2/app/getAppInfo");
        request.putBody("appId", CoreManager.getInstance().getAppId());
        // No playerId is sent, so the request names the app alone.
        request.putBody("fields", fields);
        ServerResult result = SessionService.requestSession(request);
        if (!result.isSuccess()) {
            return NZResult.getResult(result);
        }
        // The content map is passed on as the server gave it, with no filtering to the requested
        // fields.
        return NZResult.<Map<String, Object>>getSuccessResult(result.getContent());
    }
}
