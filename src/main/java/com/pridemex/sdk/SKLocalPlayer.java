/*
 * Gives the signed-in player by wrapping the core's player map. While the core reports no
 * authorization, there is no player.
 */
package com.pridemex.sdk;

import android.content.Context;

import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.player.Player;

import java.util.Map;

/**
 * The signed-in player.
 */
public class SKLocalPlayer extends SKPlayer {
    private static final long serialVersionUID = -1960312412587223185L;

    static void initialize(Context context) {
    }

    private SKLocalPlayer(Map<String, Object> m) {
        super(m);
    }

    /** The signed-in player, or null when not authorized. */
    public static SKLocalPlayer getCurrentPlayer() {
        if (!CoreManager.getInstance().isAuthorized()) {
            return null;
        }
        Player player = CoreManager.getInstance().getPlayer();
        // Builds a new wrapper on each call. A core that is authorized but holds no player also
        // gives null.
        return player != null ? new SKLocalPlayer(player.getObject()) : null;
    }
}
