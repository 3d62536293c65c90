// Stand-in of the game platform's servers: the data they hold, in memory. Tests and the start put
// data in; PlatformServer computes every answer from it.
package standin.platform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the stand-in servers know. Lock this object while reading or changing it from
 * outside the servers.
 */
public class PlatformState {

    /** The app the servers serve. */
    public String appId = "abysslord";

    /**
     * The app's infodesk: svcStatus, appVerStatus, verRecent, marketUrl, notices (list of maps with
     * noticeId, msg, link, actionOnClose, displayRule) and appOption (termsOfServiceUrl,
     * termsOfServiceVer). The server adds sdk and timestamp.
     */
    public final Map<String, Object> infodesk = new LinkedHashMap<String, Object>();

    /** The app's profile, e.g. gcmProjectId. */
    public final Map<String, Object> appProfile = new LinkedHashMap<String, Object>();

    /**
     * Players by playerId: idpCode, userId, customProperty, agreement, pushOption, pushToken,
     * deviceId, phoneNumber, usimCountry; "unregistered" true for a deleted account, and
     * restrReason, restrEndTime, restrDay for a punished one.
     */
    public final Map<String, Map<String, Object>> players = new LinkedHashMap<String, Map<String, Object>>();

    /** Identity-provider tokens the sign-in server refuses (401). */
    public final Set<String> refusedIdpTokens = new HashSet<String>();

    /** The platform's access tokens by token: the playerId each one signs in. */
    public final Map<String, String> accessTokens = new LinkedHashMap<String, String>();

    /** Items by itemSeq (receiverId, confirmed, and the item's own fields). */
    public final Map<Long, Map<String, Object>> items = new LinkedHashMap<Long, Map<String, Object>>();

    /** Coupons by code: usedBy is the playerId that used it. */
    public final Map<String, Map<String, Object>> coupons = new LinkedHashMap<String, Map<String, Object>>();

    /** Promotions: sequence, type (starting, ending), applyType, linkUrl, portraitImageUrl, landscapeImageUrl. */
    public final List<Map<String, Object>> promotions = new ArrayList<Map<String, Object>>();

    /** Applied promotions: sequence, playerId. */
    public final List<Map<String, Object>> appliedPromotions = new ArrayList<Map<String, Object>>();

    /** Images served at https://info-beta.service.example:20170/images/NAME, by NAME. */
    public final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();

    /** Registered whitelist entries and written logs, as received. */
    public final List<Map<String, Object>> whitelist = new ArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> logs = new ArrayList<Map<String, Object>>();

    /** Session requests received, by URI, and the heartbeats among them. */
    public final List<String> sessionRequests = new ArrayList<String>();

    /** Milliseconds the session server waits before it answers a request (0 for none). */
    public long sessionDelayMillis = 0;

    /** The session timeout the infodesk gives the client. */
    public long sessionTimeoutMillis = 10 * 1000L;

    public PlatformState() {
        infodesk.put("svcStatus", "open");
        infodesk.put("appVerStatus", "noNeedToUpdate");
        infodesk.put("verRecent", "1.0.0");
        infodesk.put("notices", new ArrayList<Object>());
        Map<String, Object> appOption = new LinkedHashMap<String, Object>();
        appOption.put("termsOfServiceVer", "1.0");
        infodesk.put("appOption", appOption);
    }

    /** Adds a player and gives its id. */
    public synchronized String addPlayer(String idpCode, String userId) {
        String playerId = "P" + (players.size() + 1000);
        Map<String, Object> player = new LinkedHashMap<String, Object>();
        player.put("playerId", playerId);
        player.put("idpCode", idpCode);
        player.put("userId", userId);
        player.put("customProperty", new LinkedHashMap<String, Object>());
        player.put("agreement", new LinkedHashMap<String, Object>());
        player.put("pushOption", new LinkedHashMap<String, Object>());
        players.put(playerId, player);
        return playerId;
    }

    /** The player signed in with that provider's user id, or null. */
    public synchronized Map<String, Object> findPlayer(String idpCode, String userId) {
        for (Map<String, Object> player : players.values()) {
            if (idpCode.equals(player.get("idpCode")) && userId.equals(player.get("userId"))) {
                return player;
            }
        }
        return null;
    }

    /** Puts an item for the receiver and gives its itemSeq. */
    public synchronized long addItem(String receiverId, Map<String, Object> fields) {
        long itemSeq = items.size() + 1;
        Map<String, Object> item = new LinkedHashMap<String, Object>(fields);
        item.put("itemSeq", itemSeq);
        item.put("receiverId", receiverId);
        item.put("confirmed", false);
        items.put(itemSeq, item);
        return itemSeq;
    }
}
