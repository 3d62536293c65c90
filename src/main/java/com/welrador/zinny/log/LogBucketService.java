/*
 * Writes one app log entry for the signed-in player through the session, sending the code, the two
 * tags and the log body map as given.
 */
package com.welrador.zinny.log;

import com.welrador.zinny.NZResult;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.server.ServerRequest;
import com.welrador.zinny.session.SessionService;

import java.util.Map;

public final class LogBucketService {

    private LogBucketService() {
    }

    public static NZResult<Void> writePlayerLogForApp(String code, String tag1, String tag2, Map<String, Object> logBody) {
        ServerRequest request = new ServerRequest("log://v2/writePlayerLogForApp");
        request.putBody("appId", CoreManager.getInstance().getAppId());
        request.putBody("playerId", CoreManager.getInstance().getPlayerId());
        request.putBody("code", code);
        request.putBody("tag1", tag1);
        request.putBody("tag2", tag2);
        request.putBody("logBody", logBody);
        // Returns only the code and description of the session reply, and drops any content.
        return NZResult.getResult(SessionService.requestSession(request));
    }
}
