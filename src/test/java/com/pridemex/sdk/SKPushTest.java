/*
 * Checks SKPush's per-option switches against the server's player record, through both the Java
 * API and the broker's Push interfaces. Switch calls run on a worker after the app is started and
 * a Google account authorized; the test then reads the player map in the shared state. The device,
 * player and night options land in the player's agreement map along with a version, while any
 * other option name lands in its pushOption map.
 */
package com.pridemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

import testsupport.PlatformTest;

public class SKPushTest extends PlatformTest {

    /**
     * First player in the state; each test signs in only one, and callers hold the lock too while
     * they read the returned map.
     */
    private Map<String, Object> player() {
        synchronized (state) {
            return state.players.values().iterator().next();
        }
    }

    private void login() throws Exception {
        onWorker(() -> SKApplication.start(activity));
        // Authorizing creates the player that the options are stored on.
        assertTrue(onWorker(() -> SKAuth.authorize(SKAccount.createGoogleAccount("user", "token"))).isSuccess());
    }

    @Test
    public void enablesDevicePlayerNightAsTermsAndOtherOptionsOnThePlayer() throws Exception {
        login();
        assertTrue(onWorker(() -> SKPush.enablePush(SKPush.PUSH_OPTION_DEVICE, true)).isSuccess());
        assertTrue(onWorker(() -> SKPush.enablePush(SKPush.PUSH_OPTION_PLAYER, false)).isSuccess());
        assertTrue(onWorker(() -> SKPush.enablePush(SKPush.PUSH_OPTION_NIGHT, true)).isSuccess());
        synchronized (state) {
            // Values follow the three calls above in order: y, n, y.
            Map<?, ?> agreement = (Map<?, ?>) player().get("agreement");
            assertEquals("y", agreement.get("N001"));
            assertEquals("n", agreement.get("N002"));
            assertEquals("y", agreement.get("N003"));
            assertEquals("1.0", agreement.get("version"));
        }
        assertTrue(SKPush.isEnablePush(SKPush.PUSH_OPTION_DEVICE));
        assertFalse(SKPush.isEnablePush(SKPush.PUSH_OPTION_PLAYER));
        assertTrue(SKPush.isEnablePush(SKPush.PUSH_OPTION_NIGHT));

        // An option never set reads false.
        assertFalse(SKPush.isEnablePush("event"));
        assertEquals("[0,\"success\",{}]", broker("[\"SKNS://Push.enablePush\",{\"pushOption\":\"event\",\"enable\":true}]"));
        assertEquals("[0,\"success\",{\"enable\":true}]", broker("[\"SKNS://Push.isEnablePush\",{\"pushOption\":\"event\"}]"));
        // Turning guildWar off leaves event on: other options are kept one by one.
        assertTrue(onWorker(() -> SKPush.enablePush("guildWar", false)).isSuccess());
        assertTrue(SKPush.isEnablePush("event"));
        assertFalse(SKPush.isEnablePush("guildWar"));
        assertTrue(onWorker(() -> SKPush.enablePush("event", false)).isSuccess());
        assertFalse(SKPush.isEnablePush("event"));
        synchronized (state) {
            // Other options are stored as y or n under pushOption.
            assertEquals("n", ((Map<?, ?>) player().get("pushOption")).get("event"));
        }
    }

    @Test
    public void refusesAnEmptyOptionAndOptionsWithoutPlayer() throws Exception {
        onWorker(() -> SKApplication.start(activity));
        // 4000 for an empty option name, 4001 for any option while no player is authorized, and
        // nothing is stored either way.
        assertEquals(4000, onWorker(() -> SKPush.enablePush("", true)).getCode());
        assertEquals(4001, onWorker(() -> SKPush.enablePush("event", true)).getCode());
        assertFalse(SKPush.isEnablePush("event"));
    }
}
