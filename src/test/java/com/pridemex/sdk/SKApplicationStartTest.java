/*
 * Drives SKApplication.start, directly and through InterfaceBrokerManager, on a worker thread
 * while the test thread idles the main looper and answers the dialogs and terms page that start
 * shows. Before each start the shared server state inherited from SkTest is edited under its lock
 * to set infodesk entries, the terms URL and notices. startPressingOk and startPressingOkForCode
 * keep answering alerts so the blocked start can finish. The checks cover the result code, whether
 * the process was killed, the data of the next started activity, and the preference dates that
 * gate once-a-day displays.
 */
package com.pridemex.sdk;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pridemex.sdk.broker.InterfaceBrokerManager;
import com.welrador.zinny.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;

import testsupport.SkTest;

public class SKApplicationStartTest extends SkTest {

    /**
     * The callback URL the terms page's client intercepts when the user accepts; the first test
     * expects its query pairs, plus a version entry, to end up on the player after login.
     */
    private static final String AGREED = "http://skns.agreementsOk?E001=y&E002=y&N001=y&N002=n&N003=n";

    @Test
    public void startShowsTheTermsAndSendsTheAgreementAfterLogin() throws Exception {
        terms("http://terms.example/");
        // start runs on a worker because it blocks until the terms are answered, while the test
        // thread must keep idling so the page can be shown and answered.
        FutureTask<String> reply = startOnWorker(() -> InterfaceBrokerManager.request(activity, "[\"SKNS://Application.start\"]"));
        WebView page = termsPage();
        assertEquals("http://terms.example/", shadowOf(page).getLastLoadedUrl());
        // A true answer means the page's client takes the callback itself rather than loading it,
        // and that is what hands the agreement back to the waiting start.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, AGREED));
        idleUntil(reply::isDone);
        // Nobody is signed in yet, so start reports isAuthorized false; the agreement only reaches
        // the player record after the login below.
        assertEquals("[0,\"success\",{\"isAuthorized\":false}]", reply.get());

        String playerId = login();
        synchronized (state) {
            // Copying into a TreeMap sorts the keys, so the comparison does not depend on the
            // stored map's order.
            assertEquals("{E001=y, E002=y, N001=y, N002=n, N003=n, version=1.0}",
                    new TreeMap<Object, Object>((Map<?, ?>) state.players.get(playerId).get("agreement")).toString());
        }
    }

    @Test
    public void noticesShowOnceDailyOrAlways() throws Exception {
        notice("N1", "once", null, "once");
        notice("N2", "daily", null, "none");
        notice("N3", "always", null, "none");

        // The first start shows all three. The second start shows only N3, since the once notice
        // has been seen and the daily one was seen today.
        assertEquals(List.of("N1", "N2", "N3"), startPressingOk());
        assertEquals(List.of("N3"), startPressingOk());
        // A past date stored under N2's key makes the daily rule treat N2 as not yet shown today,
        // so it returns alongside N3 while N1 stays hidden.
        PreferenceUtil.setString(activity, "SKNS_InfodeskNoticeDate", "abysslord_N2", "20000101");
        assertEquals(List.of("N2", "N3"), startPressingOk());
    }

    @Test
    public void terminateNoticeOpensItsLinkAndEndsTheApp() throws Exception {
        notice("N1", "always", "http://notice.example/1", "terminate");
        FutureTask<Integer> code = startOnWorker(() -> SKApplication.start(activity).getCode());
        AlertDialog notice = alert();
        // A terminate notice cannot be dismissed by cancelling, so the start only ends through a
        // button.
        assertFalse(shadowOf(notice).isCancelable());
        // Even the negative button opens the notice link and ends the app with 9900, as the
        // following asserts show.
        press(notice, BUTTON_NEGATIVE);
        idleUntil(code::isDone);
        assertEquals(9900, (int) code.get());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("http://notice.example/1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateRecommendedShowsOnceADay() throws Exception {
        infodesk("appVerStatus", "updateRecommended");
        assertEquals(List.of(activity.getString(R.string.skns_sdk_app_update)), startPressingOk());
        // With no marketUrl in the infodesk, the update dialog opens this fixed store address.
        assertEquals("market://details?id=com.pelsalor.abysslord.google", shadowOf(activity).getNextStartedActivity().getDataString());
        // A second start on the same day shows no update dialog; the past date written below
        // brings it back once.
        assertEquals(List.of(), startPressingOk());
        PreferenceUtil.setString(activity, "SKNS_AppUpdateRecommDate", "abysslord", "20000101");
        assertEquals(1, startPressingOk().size());
        // A recommended update never ends the process, unlike updateRequired.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void updateRequiredOpensTheMarketAndEndsTheApp() throws Exception {
        infodesk("appVerStatus", "updateRequired");
        // A marketUrl in the infodesk replaces the fixed store address used in the previous test.
        infodesk("marketUrl", "market://details?id=abysslord");
        assertEquals(9900, startPressingOkForCode(R.string.skns_sdk_app_update));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals("market://details?id=abysslord", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void closedServiceEndsTheApp() throws Exception {
        infodesk("svcStatus", "close");
        // Both statuses are set, yet only the service-close message shows, so the service status
        // is checked first and ends the start on its own.
        infodesk("appVerStatus", "updateRequired");
        assertEquals(9900, startPressingOkForCode(R.string.skns_sdk_app_service_status_close));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cancelledTermsEndTheApp() throws Exception {
        terms("http://terms.example/");
        FutureTask<Integer> code = startOnWorker(() -> SKApplication.start(activity).getCode());
        WebView page = termsPage();
        // The cancel callback ends start with 9001 and kills the process without storing anything
        // under the agreements preference.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://skns.agreementsCancel");
        idleUntil(code::isDone);
        assertEquals(9001, (int) code.get());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(null, PreferenceUtil.getString(activity, "SKNS_Agreements", "abysslord"));
    }

    @Test
    public void backKeyOnTheTermsAsksBeforeEndingTheApp() throws Exception {
        terms("http://terms.example/");
        FutureTask<Integer> code = startOnWorker(() -> SKApplication.start(activity).getCode());
        termsPage();
        // The terms page is the latest dialog, so the back key is sent straight to that dialog.
        Dialog page = ShadowDialog.getLatestDialog();
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = alert();
        assertEquals(activity.getString(R.string.skns_sdk_app_finish), message(exit));
        // The negative answer to the exit question leaves the terms page open; the second back
        // press answered with positive ends the app with 9900.
        press(exit, BUTTON_NEGATIVE);
        assertTrue(page.isShowing());

        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        press(alert(), BUTTON_POSITIVE);
        idleUntil(code::isDone);
        assertEquals(9900, (int) code.get());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Starts the app, pressing OK on each dialog it shows; gives their messages in order. */
    private List<String> startPressingOk() throws Exception {
        FutureTask<Integer> code = startOnWorker(() -> SKApplication.start(activity).getCode());
        List<String> messages = new ArrayList<String>();
        // Each pass idles until the start ends or an alert is up. isShowing filters out alerts
        // already pressed, so no message is collected twice.
        while (!code.isDone()) {
            idleUntil(() -> code.isDone() || showingAlert());
            if (showingAlert()) {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                messages.add(message(dialog));
                press(dialog, BUTTON_POSITIVE);
            }
        }
        // Every start driven by this helper is expected to succeed with code 0, so any ending path
        // fails the test here.
        assertEquals(0, (int) code.get());
        return messages;
    }

    /** Starts the app, presses OK on the one dialog, which shows that message; gives the code. */
    private int startPressingOkForCode(int messageId) throws Exception {
        FutureTask<Integer> code = startOnWorker(() -> SKApplication.start(activity).getCode());
        AlertDialog dialog = alert();
        assertEquals(activity.getString(messageId), message(dialog));
        // Every blocking dialog checked this way must be non-cancelable, so only its button can
        // release the start.
        assertFalse(shadowOf(dialog).isCancelable());
        press(dialog, BUTTON_POSITIVE);
        idleUntil(code::isDone);
        return code.get();
    }

    private static boolean showingAlert() {
        // The latest alert may already have been dismissed, which is why isShowing is checked too.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }

    /** The terms page the start shows (waits until it shows). */
    private static WebView termsPage() throws Exception {
        // Waits until the dialog's content holds the WebView as its first child, not merely until
        // some dialog shows, so the cast below cannot hit a different dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0) instanceof WebView);
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    private void infodesk(String key, Object value) {
        // The server side reads this state on other threads, so every write takes its lock.
        synchronized (state) {
            state.infodesk.put(key, value);
        }
    }

    @SuppressWarnings("unchecked")
    private void terms(String url) {
        // Writes into the appOption map already held in the infodesk state; the cast and put rely
        // on that map being present.
        synchronized (state) {
            ((Map<String, Object>) state.infodesk.get("appOption")).put("termsOfServiceUrl", url);
        }
    }

    /** A notice whose message is its id. */
    @SuppressWarnings("unchecked")
    private void notice(String noticeId, String displayRule, String link, String actionOnClose) {
        // A null link is stored as an entry with a null value rather than being left out.
        Map<String, Object> notice = new LinkedHashMap<String, Object>();
        notice.put("noticeId", noticeId);
        notice.put("msg", noticeId);
        notice.put("link", link);
        notice.put("actionOnClose", actionOnClose);
        notice.put("displayRule", displayRule);
        synchronized (state) {
            ((List<Object>) state.infodesk.get("notices")).add(notice);
        }
    }
}
