/*
 * Wraps player records fetched from PlayerService as SKPlayer objects backed by each record's own
 * map. loadPlayers checks authorization and the id list, requests only the playerId and
 * customProperty fields, and converts each returned Player. The callback variant runs it on an
 * AsyncTask. The broker handler returns the players as a JSONArray of raw maps. The accessors
 * return null instead of throwing when a value is missing or has the wrong type.
 */
package com.pridemex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.welrador.zinny.NZLog;
import com.welrador.zinny.NZResult;
import com.welrador.zinny.common.AsyncTaskManager;
import com.welrador.zinny.player.Player;
import com.welrador.zinny.player.PlayerService;
import com.welrador.zinny.util.json.JSONArray;
import com.pridemex.sdk.broker.InterfaceBrokerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SKPlayer extends SKObject {
    private static final long serialVersionUID = 6094436585478755491L;

    private static final String TAG = "SKPlayer";

    public static class SKPlayerResultCode {
        public static final int PLAYER_PUNISHMENT = 461;

        public static final int PLAYER_UNREGISTERED = 463;
    }

    static void initialize(Context context) {
        initInterfaceBroker();
    }

    /**
     * Protected, so outside the package and subclasses, instances come only from loadPlayers.
     */
    protected SKPlayer(Map<String, Object> m) {
        super(m);
    }

    /**
     * A missing key gives null; a non-String value fails the cast, is logged, and also gives null.
     */
    public String getPlayerId() {
        String playerId = null;
        try {
            playerId = (String) get("playerId");
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }
        return playerId;
    }

    /**
     * The map cast is unchecked, so a non-String value fails when it is assigned to value. That
     * failure is inside the try, so it is logged and gives null, as does a customProperty that is
     * not a Map.
     */
    public String getCustomProperty(String key) {
        String value = null;
        try {
            @SuppressWarnings("unchecked")
            Map<String, String> customPropertyMap = (Map<String, String>) content
                    .get("customProperty");
            value = (customPropertyMap != null) ? customPropertyMap.get(key) : null;
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }
        return value;
    }

    /**
     * A null list and an empty list each give 4000 before any service call.
     */
    public static SKResult<List<SKPlayer>> loadPlayers(List<String> playerIds) {
        NZLog.d(TAG, "loadPlayers: " + playerIds);

        SKResult<List<SKPlayer>> skResult = null;

        try {
            if (!SKAuth.isAuthorized()) {
                skResult = SKResult.getResult(3002, "Not Authorized");
            } else if (playerIds == null) {
                skResult = SKResult.getResult(4000, "getPlayerIds is null");
            } else if (playerIds.size() == 0) {
                skResult = SKResult.getResult(4000, "getPlayerIds is empty");
            } else {
                // Limits the request to the two fields that getPlayerId and getCustomProperty
                // read.
                List<String> fields = Arrays.asList("playerId", "customProperty");
                NZResult<List<Player>> result = PlayerService.getPlayers(playerIds, fields);

                if (result.isSuccess()) {
                    List<Player> nzPlayerList = result.getContent();
                    List<SKPlayer> playerList = new ArrayList<SKPlayer>();
                    for (Player nzPlayer : nzPlayerList) {
                        // The Player's map is wrapped directly as the SKPlayer content.
                        SKPlayer player = new SKPlayer(nzPlayer.getObject());
                        playerList.add(player);
                    }
                    skResult = SKResult.getSuccessResult(playerList);
                } else {
                    // A service failure is passed on as an SKResult.
                    skResult = SKResult.getResult(result);
                }
            }
        } catch(Exception e) {
            NZLog.e(TAG, e.toString(), e);
            skResult = SKResult.getResult(4001, e.toString());
        }

        return skResult;
    }

    /**
     * Runs the blocking loadPlayers in the background and passes its result to the callback if it
     * is not null.
     */
    public static void loadPlayers(final List<String> playerIds, final SKResultCallback<List<SKPlayer>> callback) {
        AsyncTask<Object, Integer, SKResult<List<SKPlayer>>> asyncTask = new AsyncTask<Object, Integer, SKResult<List<SKPlayer>>>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected SKResult<List<SKPlayer>> doInBackground(Object... params) {
                return loadPlayers(playerIds);
            }

            @Override
            protected void onPostExecute(SKResult<List<SKPlayer>> result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };
        AsyncTaskManager.execute(asyncTask);
    }

    private static void initInterfaceBroker() {
        InterfaceBrokerManager.registerInterfaceBroker("SKNS://Player.loadPlayers", new InterfaceBrokerManager.InterfaceBroker() {
            @Override
            public SKResult<?> request(final Activity activity, final InterfaceBrokerManager.InterfaceRequest request) {
                // A missing parameter arrives as null, and loadPlayers answers it with 4000.
                @SuppressWarnings("unchecked")
                List<String> playerIds = (List<String>) request.getParameter("playerIds");

                SKResult<List<SKPlayer>> skResult = loadPlayers(playerIds);
                if (skResult.isSuccess()) {
                    // Each player goes out as its raw map, so the broker caller receives plain
                    // JSON data under "players".
                    JSONArray playerArray = new JSONArray();
                    for (SKPlayer player : skResult.getContent()) {
                        playerArray.add(player.getObject());
                    }

                    Map<String, Object> content = new LinkedHashMap<String, Object>();
                    content.put("players", playerArray);

                    SKResult<Map<String, Object>> result = SKResult.getSuccessResult(content);
                    // Unchecked cast through the raw type, so the map result can be returned
                    // through the list-typed variable.
                    skResult = (SKResult<List<SKPlayer>>) (SKResult) result;
                }

                return skResult;
            }
        });
    }
}
