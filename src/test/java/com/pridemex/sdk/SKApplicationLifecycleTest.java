/*
 * Tests the application lifecycle calls made through the interface broker, whose replies are JSON
 * arrays of code, description and content. Pause and resume close and reopen the player's session,
 * resume shows pending notices only after a pause, resume with an account signs in, and the SDK
 * version and configuration are reported. broker, signIn, start, state and the dialog helpers come
 * from SkTest.
 */
package com.pridemex.sdk;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.pridemex.sdk.broker.InterfaceBrokerManager;
import com.welrador.zinny.session.SessionService;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import testsupport.SkTest;

public class SKApplicationLifecycleTest extends SkTest {

    /**
     * The broker's reply for success with empty content: code 0, description "success" and {}.
     */
    private static final String SUCCESS = "[0,\"success\",{}]";

    @Test
    public void pauseClosesThePlayersSessionAndResumeOpensItAgain() throws Exception {
        signIn();
        assertEquals(SUCCESS, broker("[\"SKNS://Application.pause\"]"));
        assertFalse(SessionService.isOpen());
        // Recorded requests are cleared under the state's lock, so the check after resume sees
        // only what resume sent, whose first request must be the session open.
        synchronized (state) {
            state.sessionRequests.clear();
        }

        assertEquals(SUCCESS, broker("[\"SKNS://Application.resume\"]"));
        assertTrue(SessionService.isOpen());
        synchronized (state) {
            assertEquals("session://v2/open", state.sessionRequests.get(0));
        }
    }

    @Test
    public void resumeWithoutAnAccountShowsTheInfodeskAgainOnlyAfterAPause() throws Exception {
        start();
        Map<String, Object> notice = new LinkedHashMap<String, Object>();
        notice.put("noticeId", "N1");
        notice.put("msg", "maintenance at noon");
        // A notice is placed in the infodesk data; the first resume, with no pause before it,
        // returns success at once without a dialog.
        synchronized (state) {
            ((List<Object>) state.infodesk.get("notices")).add(notice);
        }
        assertEquals(SUCCESS, broker("[\"SKNS://Application.resume\"]"));

        assertEquals(SUCCESS, broker("[\"SKNS://Application.pause\"]"));
        // After a pause, resume does not finish until the notice dialog is answered, so it runs on
        // a worker while this thread finds the dialog, checks its text and presses the positive
        // button.
        FutureTask<String> reply = startOnWorker(() -> InterfaceBrokerManager.request(activity, "[\"SKNS://Application.resume\"]"));
        AlertDialog dialog = alert();
        assertEquals("maintenance at noon", message(dialog));
        press(dialog, BUTTON_POSITIVE);
        idleUntil(reply::isDone);
        assertEquals(SUCCESS, reply.get());
    }

    @Test
    public void resumeWithAnAccountSignsItIn() throws Exception {
        start();
        assertEquals(SUCCESS, broker("[\"SKNS://Application.resume\",{\"account\":"
                + SKAccount.createGoogleAccount("user", "token") + "}]"));
        assertTrue(SKAuth.isAuthorized());
        assertTrue(SessionService.isOpen());
        // Called directly with a null account, resume returns 4000 instead of success.
        assertEquals(4000, SKApplication.resume((SKAccount) null).getCode());
    }

    @Test
    public void givesTheSdkVersionAndTheConfiguration() throws Exception {
        start();
        assertEquals("1.0.0", SKApplication.getSdkVersion());
        assertEquals("[0,\"success\",{\"sdkVersion\":\"1.0.0\"}]", broker("[\"SKNS://Application.getSdkVersion\"]"));
        // The configuration comes back as nested content under "configuration", and
        // getConfiguration gives the same values as an object.
        assertEquals("[0,\"success\",{\"configuration\":{\"appId\":\"abysslord\",\"market\":\"googlePlay\",\"serverType\":\"beta\"}}]",
                broker("[\"SKNS://Application.getConfiguration\"]"));
        assertEquals("abysslord", SKApplication.getConfiguration().getAppId());
    }
}
