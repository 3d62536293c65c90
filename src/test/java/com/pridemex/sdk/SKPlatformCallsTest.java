/*
 * Calls the infodesk, item delivery, log bucket, player and system APIs, directly and through the
 * broker, after a start, with the shared server state from PlatformTest seeded under its lock.
 * Calls that need a player are first shown to fail with 3002 when nobody is signed in, then
 * checked against what the server stored for the authorized player. Empty arguments are expected
 * to give 4000. networkType sets the device's active network, and startAndSignOut asserts a start
 * that signs nobody in.
 */
package com.pridemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import testsupport.PlatformTest;

/** Jobs 10-13 and 19: infodesk, item delivery, log bucket, players and system info. */
public class SKPlatformCallsTest extends PlatformTest {

    @Test
    public void infodeskAndWhitelist() throws Exception {
        synchronized (state) {
            // The server's verRecent entry is what getAppLatestVersion returns after the start.
            state.infodesk.put("verRecent", "1.2.0");
        }
        String playerId = startAndAuthorize("carol");
        assertEquals("1.2.0", SKInfodesk.getCurrentInfodesk().getAppLatestVersion());
        assertTrue(broker("[\"SKNS://Infodesk.getCurrentInfodesk\"]").contains("\"verRecent\":\"1.2.0\""));

        assertEquals("[0,\"success\",{}]", broker("[\"SKNS://Infodesk.registerWhitelist\",{\"deviceNickname\":\"carol-phone\"}]"));
        synchronized (state) {
            assertEquals("carol-phone", state.whitelist.get(0).get("deviceNick"));
            // modUser holds the id of the player who was authorized when the entry was registered.
            assertEquals(playerId, state.whitelist.get(0).get("modUser"));
        }
        assertEquals(4000, onWorker(() -> SKInfodesk.registerWhitelist("")).getCode());
    }

    @Test
    public void deliveredItemsArePagedByTheCursor() throws Exception {
        startAndSignOut();
        assertEquals(3002, onWorker(SKItemDelivery::loadDeliveredItemCount).getCode());

        String playerId = startAndAuthorize("dave");
        synchronized (state) {
            for (String name : new String[] {"sword", "shield", "potion"}) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("itemName", name);
                state.addItem(playerId, item);
            }
            // An item for another player must not be counted, so the count stays 3.
            state.addItem("someone-else", new LinkedHashMap<String, Object>());
        }
        assertEquals("[0,\"success\",{\"count\":3}]", broker("[\"SKNS://ItemDelivery.loadDeliveredItemCount\"]"));

        // newest first, two at a time; the cursor comes back in the request's itemDelivery
        String first = broker("[\"SKNS://ItemDelivery.loadNextDeliveredItems\",{\"itemDelivery\":{},\"count\":2}]");
        // Newest first, so the first page of two holds potion and shield.
        assertTrue(first, first.contains("\"itemName\":\"potion\"") && first.contains("\"itemName\":\"shield\""));
        // The cursor comes back as nextPageKey 2, the position after the two items returned.
        assertTrue(first, first.endsWith("\"itemDelivery\":{\"nextPageKey\":2}}]"));

        // This instance keeps its own cursor across calls: pages of 2 and then 1, and after that
        // an empty list.
        SKItemDelivery delivery = new SKItemDelivery();
        List<SKItem> page = onWorker(() -> delivery.loadNextDeliveredItems(2)).getContent();
        assertEquals(2, page.size());
        page = onWorker(() -> delivery.loadNextDeliveredItems(2)).getContent();
        assertEquals("sword", page.get(0).get("itemName"));
        assertEquals(1, page.size());
        assertTrue(onWorker(() -> delivery.loadNextDeliveredItems(2)).getContent().isEmpty());
        // A count of 0 is refused with 4000.
        assertEquals(4000, onWorker(() -> delivery.loadNextDeliveredItems(0)).getCode());
    }

    @Test
    public void logsAreWrittenForThePlayer() throws Exception {
        startAndSignOut();
        assertEquals(3002, onWorker(() -> SKLogBucket.sendLog("C1", null, null, null)).getCode());

        String playerId = startAndAuthorize("erin");
        assertEquals("[0,\"success\",{}]",
                broker("[\"SKNS://LogBucket.sendLog\",{\"code\":\"stage\",\"tag1\":\"clear\",\"tag2\":\"3\",\"logBody\":{\"score\":120}}]"));
        synchronized (state) {
            Map<String, Object> log = state.logs.get(0);
            assertEquals(playerId, log.get("playerId"));
            assertEquals("stage", log.get("code"));
            // The number in the JSON log body comes back as a Long, so 120L is compared.
            assertEquals(120L, ((Map<?, ?>) log.get("logBody")).get("score"));
        }
        assertEquals(4000, onWorker(() -> SKLogBucket.sendLog("", "a", "b", null)).getCode());

        // a session request the server does not answer within the session timeout
        restartApp();
        synchronized (state) {
            // The 300 ms timeout is set before the new start so that it applies. The 1500 ms delay
            // is set only after authorizing, so only the log request exceeds the timeout and ends
            // with 4001.
            state.sessionTimeoutMillis = 300;
        }
        startAndAuthorize("erin");
        synchronized (state) {
            state.sessionDelayMillis = 1500;
        }
        SKResult<Void> late = onWorker(() -> SKLogBucket.sendLog("stage", null, null, null));
        assertEquals(4001, late.getCode());
        assertTrue(late.getDescription().contains("timed out"));
    }

    @Test
    public void playersAreLoadedWithIdAndCustomProperty() throws Exception {
        String otherId;
        synchronized (state) {
            otherId = state.addPlayer("google", "frank");
            Map<String, Object> customProperty = new LinkedHashMap<String, Object>();
            customProperty.put("nickname", "Frankie");
            state.players.get(otherId).put("customProperty", customProperty);
            state.players.get(otherId).put("phoneNumber", "01012345678");
        }
        startAndAuthorize("grace");

        List<SKPlayer> players = onWorker(() -> SKPlayer.loadPlayers(Arrays.asList(otherId))).getContent();
        assertEquals("Frankie", players.get(0).getCustomProperty("nickname"));
        // The broker reply carries only playerId and customProperty, so phoneNumber stays on the
        // server.
        assertEquals("[0,\"success\",{\"players\":[{\"playerId\":\"" + otherId + "\",\"customProperty\":{\"nickname\":\"Frankie\"}}]}]",
                broker("[\"SKNS://Player.loadPlayers\",{\"playerIds\":[\"" + otherId + "\"]}]"));
        // An empty id list is refused with 4000.
        assertEquals(4000, onWorker(() -> SKPlayer.loadPlayers(Arrays.<String>asList())).getCode());
    }

    @Test
    public void systemInfo() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // A start runs first; the system calls below are made only after it.
        broker("[\"SKNS://Application.start\"]");
        assertEquals("[0,\"success\",{\"deviceId\":\"0123456789abcdef\"}]", broker("[\"SKNS://System.getDeviceId\"]"));
        assertEquals("[0,\"success\",{\"networkType\":\"wifi\"}]", networkType(ConnectivityManager.TYPE_WIFI, "WIFI"));
        assertEquals("[0,\"success\",{\"networkType\":\"cellular\"}]", networkType(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        assertEquals("[0,\"success\",{\"countryCode\":\"us\"}]", broker("[\"SKNS://System.getCountryCode\"]"));
        assertEquals("[0,\"success\",{\"languageCode\":\"en\"}]", broker("[\"SKNS://System.getLanguageCode\"]"));
        assertEquals("[0,\"success\",{\"deviceModel\":\"" + android.os.Build.MODEL + "\"}]", broker("[\"SKNS://System.getDeviceModel\"]"));
    }

    /** The network the device is on, as Android reports it, then the SDK's answer. */
    private String networkType(int type, String typeName) throws Exception {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name the platform reports, which the SDK turns into wifi or cellular.
        ReflectionHelpers.setField(network, "mTypeName", typeName);
        // Makes the built network the active one, so that the SDK reads it on the next call.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        return broker("[\"SKNS://System.getNetworkType\"]");
    }

    private void startAndSignOut() throws Exception {
        assertEquals("[0,\"success\",{\"isAuthorized\":false}]", broker("[\"SKNS://Application.start\"]"));
    }
}
