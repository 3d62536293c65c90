/*
 * Wraps a player's field map from the server; updatePlayer sends the changed fields through the
 * session and mirrors them locally.
 */
package com.welrador.zinny.player;

import com.welrador.zinny.NZObject;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.server.ServerRequest;
import com.welrador.zinny.server.ServerResult;
import com.welrador.zinny.session.SessionService;

import java.util.Map;

/**
 * A player of the platform, as the server holds it.
 */
public class Player extends NZObject {
    private static final long serialVersionUID = 5190264016850779325L;

    public Player(Map<String, Object> map) {
        super(map);
    }

    /** Writes the fields to the server and, when it accepted them, into this player. */
    public NZResult<Void> updatePlayer(Map<String, Object> fields) {
        ServerRequest request = new ServerRequest("player://v2/updatePlayer");
        request.putBody("appId", CoreManager.getInstance().getAppId());
        // The id is read from this player's own fields, not from CoreManager, so any loaded player
        // can be updated.
        request.putBody("playerId", get("playerId"));
        request.putBody("fields", fields);
        ServerResult result = SessionService.requestSession(request);
        if (result.isSuccess()) {
            // Merged only after success, so a refused update leaves the local copy as it was.
            content.putAll(fields);
        }
        return NZResult.getResult(result);
    }
}
