/*
 * Checks SKAuth's session calls, directly and through the broker, against the shared server state
 * from PlatformTest. It covers authorize and token lookup, logout clearing the agreements
 * preference, unauthorize, and start's re-login of a stored account. restartApp between starts
 * makes each start run as on a fresh launch, while whatever the earlier authorize stored is kept.
 */
package com.pridemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welrador.zinny.NZAccount;
import com.welrador.zinny.core.CoreManager;

import org.junit.Test;

import testsupport.PlatformTest;

/** Job 9: the session calls, and the auto-login that the start runs on them. */
public class SKAuthSessionTest extends PlatformTest {

    @Test
    public void authorizeThenLogoutAndUnauthorize() throws Exception {
        String playerId = startAndAuthorize("alice");

        assertTrue(SKAuth.isAuthorized());
        assertEquals("alice", SKAuth.getAccount().getUserId());
        String token = SKAuth.getAccessToken();
        synchronized (state) {
            // The server maps the client's token to the authorized player, so the token shown is
            // the one the server issued.
            assertEquals(playerId, state.accessTokens.get(token));
        }
        assertEquals("[0,\"success\",{\"accessToken\":\"" + token + "\"}]", broker("[\"SKNS://Auth.getAccessToken\"]"));
        assertTrue(broker("[\"SKNS://Auth.getAccount\"]").contains("\"userId\":\"alice\""));

        // logout ends the platform session and clears the agreements stored on the device
        activity.getSharedPreferences("SKNS_Agreements", Context.MODE_PRIVATE).edit().putString("abysslord", "{}").commit();
        assertEquals("[0,\"success\",{}]", broker("[\"SKNS://Auth.logout\"]"));
        assertFalse(SKAuth.isAuthorized());
        assertNull(SKAuth.getAccount());
        assertTrue(activity.getSharedPreferences("SKNS_Agreements", Context.MODE_PRIVATE).getAll().isEmpty());
        synchronized (state) {
            assertFalse(state.accessTokens.containsKey(token));
        }

        // unauthorize: the server drops the authorization, the client is back where it was
        assertEquals(0, onWorker(() -> SKAuth.authorize(SKAccount.createOpenKakaoAccount("alice", "kakao-alice"))).getCode());
        assertEquals("[0,\"success\",{}]", broker("[\"SKNS://Auth.unauthorize\"]"));
        assertFalse(SKAuth.isAuthorized());
        synchronized (state) {
            assertTrue(state.accessTokens.isEmpty());
        }
        // A second unauthorize, with nothing left to drop, fails with 3002.
        assertEquals(3002, onWorker(SKAuth::unauthorize).getCode());
    }

    @Test
    public void startSignsTheStoredAccountInAgain() throws Exception {
        // no stored account: the start leaves the player signed out
        assertEquals("[0,\"success\",{\"isAuthorized\":false}]", broker("[\"SKNS://Application.start\"]"));

        // an account stored by an earlier sign-in is signed in again on the next launch
        assertTrue(onWorker(() -> CoreManager.getInstance().authorize(
                NZAccount.createAccount("openKakao", "bob", "kakao-bob"), true)).isSuccess());
        restartApp();
        assertEquals("[0,\"success\",{\"isAuthorized\":true}]", broker("[\"SKNS://Application.start\"]"));
        assertEquals("bob", SKAuth.getAccount().getUserId());

        // credentials the platform now refuses: the start still succeeds, signed out
        synchronized (state) {
            // A refused token makes the re-login fail, yet start still answers success, with
            // isAuthorized false.
            state.refusedIdpTokens.add("kakao-bob");
        }
        restartApp();
        assertEquals("[0,\"success\",{\"isAuthorized\":false}]", broker("[\"SKNS://Application.start\"]"));
    }
}
