/*
 * Fetches players by id through the session and wraps each returned map as a Player, in the order
 * the server lists them.
 */
package com.welrador.zinny.player;

import com.welrador.zinny.NZResult;
import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.server.ServerRequest;
import com.welrador.zinny.server.ServerResult;
import com.welrador.zinny.session.SessionService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PlayerService {

    private PlayerService() {
    }

    /** The players of those ids with those fields; null fields asks for all of them. */
    @SuppressWarnings("unchecked")
    public static NZResult<List<Player>> getPlayers(List<String> playerIds, List<String> fields) {
        ServerRequest request = new ServerRequest("player://v2/getPlayers");
        request.putBody("appId", CoreManager.getInstance().getAppId());
        request.putBody("playerIds", playerIds);
        request.putBody("fields", fields);
        ServerResult result = SessionService.requestSession(request);
        if (!result.isSuccess()) {
            // A failure keeps the session's code and description and has no list.
            return NZResult.getResult(result);
        }
        List<Player> players = new ArrayList<Player>();
        // Expects the reply content to hold a "players" list of maps, and each entry is cast and
        // wrapped as it comes.
        for (Object player : (List<Object>) result.getContent().get("players")) {
            players.add(new Player((Map<String, Object>) player));
        }
        return NZResult.getSuccessResult(players);
    }
}
