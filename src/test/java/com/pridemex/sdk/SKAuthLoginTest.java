/*
 * Signs accounts in through SKAuth.login and the broker, using accounts added to the device's
 * AccountManager under the types below. IdpSupport helpers start logins on a worker, create the
 * activities a login launches and return their results. Shared server state is seeded under its
 * lock with players, restrictions, terms and notices. After a successful login, assertRemembered
 * checks that a login with another provider raises the different-provider dialog and that Cancel
 * ends it with 9001. The restriction and unregistered tests also check that the process was killed
 * and that SKAuth is left unauthorized.
 */
package com.pridemex.sdk;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.pridemex.sdk.broker.InterfaceBrokerManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import testsupport.IdpSupport;

/**
 * Job 8: SKAuth.login with google, facebook and naver signs in the account the device holds and
 * authorizes it with the platform; its failures, the different-provider warning, the 461 and 463
 * notices, and a provider's result that arrives while the app is starting.
 */
@SuppressWarnings("unchecked")
public class SKAuthLoginTest extends IdpSupport {

    /**
     * The account types under which device accounts are added and removed for each provider in
     * these tests.
     */
    private static final String GOOGLE = "com.google";
    private static final String FACEBOOK = "standin.facebook";
    private static final String NAVER = "standin.naver";

    /** The provider is remembered: a login with another one asks first, and Cancel answers 9001. */
    private void assertRemembered(String otherIdpCode) throws Exception {
        FutureTask<SKResult<Void>> login = login(otherIdpCode);
        press(awaitDialog(activity.getString(R.string.skns_sdk_login_idp_different)), BUTTON_NEGATIVE);
        idleUntil(login::isDone);
        assertEquals(9001, login.get().getCode());
    }

    @Test
    public void googleLoginThroughTheBrokerSignsInTheDeviceAccount() throws Exception {
        // Only the google tests grant GET_ACCOUNTS; the facebook and naver tests run without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        addAccount("ann@example.com", GOOGLE);
        startApp();

        FutureTask<String> login = startOnWorker(() -> InterfaceBrokerManager.request(activity, "[\"SKNS://Auth.login\",{\"idpCode\":\"google\"}]"));
        // The first activity the login starts is kept as NZAuthActivity; the second is the
        // provider's screen, and its result is returned to the first.
        Activity nzAuthActivity = createStarted();
        returnResult(createStarted(), nzAuthActivity);
        idleUntil(login::isDone);

        assertEquals("[0,\"success\",{}]", login.get());
        // Once the result is handed over, NZAuthActivity finishes itself.
        assertTrue(nzAuthActivity.isFinishing());
        assertSignedIn("google", "ann@example.com");
        assertRemembered("naver");
    }

    /** The next start checks the saved account with Google again; logout signs out of Google, so the account is chosen again. */
    @Test
    public void savedGoogleAccountIsCheckedAtStartAndSignedOutAtLogout() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        addAccount("hal@example.com", GOOGLE);
        startApp();
        assertEquals(0, signIn("google").getCode());
        // The first token is kept to show that the next start authorizes again and gets a new one.
        String firstToken = SKAuth.getAccessToken();

        // A TRUE content means start signed the saved account back in.
        assertEquals(Boolean.TRUE, onWorker(() -> SKApplication.start(activity)).getContent());
        assertNotEquals(firstToken, SKAuth.getAccessToken());
        assertSignedIn("google", "hal@example.com");

        assertEquals(0, onWorker(SKAuth::logout).getCode());
        // After logout, a fresh google sign-in succeeds again, so the account is chosen anew.
        assertEquals(0, signIn("google").getCode());
    }

    @Test
    public void facebookLoginSignsInTheDeviceAccount() throws Exception {
        addAccount("bea.fb", FACEBOOK);
        startApp();

        assertEquals(0, signIn("facebook").getCode());
        assertSignedIn("facebook", "bea.fb");
        assertRemembered("google");
    }

    /** The saved Facebook token has expired and can't be refreshed, as the device no longer holds the account: the next start signs nobody in. */
    @Test
    public void expiredFacebookTokenThatIsNotRefreshedSignsNobodyIn() throws Exception {
        addAccount("ian.fb", FACEBOOK);
        startApp();
        assertEquals(0, signIn("facebook").getCode());
        // Rebuilds the current token with the same token string and 0 as its last argument; the
        // test relies on this to make the token expired.
        AccessToken.setCurrentAccessToken(new AccessToken(AccessToken.getCurrentAccessToken().getToken(), "ian.fb", 0));
        // Removing the device account is what keeps the expired token from being refreshed.
        AccountManager.get(activity).removeAccountExplicitly(new Account("ian.fb", FACEBOOK));

        restartApp();
        // FALSE content: the start finished with nobody signed in.
        assertEquals(Boolean.FALSE, onWorker(() -> SKApplication.start(activity)).getContent());
    }

    @Test
    public void naverLoginSignsInAndSendsTheAgreementInfo() throws Exception {
        addAccount("cho.naver", NAVER);
        synchronized (state) {
            ((Map<String, Object>) state.infodesk.get("appOption")).put("termsOfServiceUrl", "https://terms.example/agree");
        }
        FutureTask<SKResult<Boolean>> start = startOnWorker(() -> SKApplication.start(activity));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // Only N001 and N003 are answered, so the stored agreement must hold exactly those two
        // plus the version entry.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://skns.agreementsOk?N001=y&N003=n");
        idleUntil(start::isDone);
        assertEquals(0, start.get().getCode());

        assertEquals(0, signIn("naver").getCode());
        assertSignedIn("naver", "cho.naver");
        synchronized (state) {
            Map<String, Object> agreement = (Map<String, Object>) state.findPlayer("naver", "cho.naver").get("agreement");
            // Map equality ignores order, so the stored map only has to hold exactly these
            // entries.
            assertEquals(Map.of("version", "1.0", "N001", "y", "N003", "n"), agreement);
        }
        assertRemembered("facebook");
    }

    @Test
    public void signInWithNoAccountOnTheDeviceFailsOrIsCancelled() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        startApp();

        // Google with permission but no account fails at once with 4010. Facebook and naver end as
        // cancelled with 9001, openKakao is refused with 4000, and no player is created.
        assertEquals(4010, onWorker(() -> SKAuth.login(activity, "google")).getCode());
        assertEquals(9001, signIn("facebook").getCode());
        assertEquals(9001, signIn("naver").getCode());
        assertEquals(4000, onWorker(() -> SKAuth.login(activity, "openKakao")).getCode());
        assertFalse(SKAuth.isAuthorized());
        assertTrue(state.players.isEmpty());
    }

    @Test
    public void loginWithAnotherProviderGoesOnWhenTheUserAgrees() throws Exception {
        addAccount("dan.naver", NAVER);
        addAccount("dan.fb", FACEBOOK);
        startApp();
        assertEquals(0, signIn("naver").getCode());
        // The logout keeps the naver provider remembered, which is why the facebook login below
        // asks first.
        assertEquals(0, onWorker(SKAuth::logout).getCode());

        FutureTask<SKResult<Void>> login = login("facebook");
        press(awaitDialog(activity.getString(R.string.skns_sdk_login_idp_different)), BUTTON_POSITIVE);
        // The same pending login is continued through the provider screen after the user agrees.
        assertEquals(0, signIn(login, "facebook").getCode());
        assertSignedIn("facebook", "dan.fb");
    }

    @Test
    public void punishedPlayerIsToldAndTheAppEnds() throws Exception {
        addAccount("eve.naver", NAVER);
        synchronized (state) {
            Map<String, Object> player = state.players.get(state.addPlayer("naver", "eve.naver"));
            player.put("restrReason", "cheating");
            // The restriction ends a day from now; the dialog is found by the reason shown in
            // parentheses.
            player.put("restrEndTime", System.currentTimeMillis() + 86400000L);
            player.put("restrDay", 1);
        }
        startApp();

        FutureTask<SKResult<Void>> login = login("naver");
        // Only one activity is created and no result is returned before the restriction dialog
        // shows.
        createStarted();
        press(awaitDialog("(cheating)"), BUTTON_POSITIVE);
        idleUntil(login::isDone);

        assertEquals(9900, login.get().getCode());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(SKAuth.isAuthorized());
    }

    @Test
    public void unregisteredPlayerIsToldAndTheAppEnds() throws Exception {
        addAccount("fay.naver", NAVER);
        synchronized (state) {
            state.players.get(state.addPlayer("naver", "fay.naver")).put("unregistered", true);
        }
        startApp();

        FutureTask<SKResult<Void>> login = login("naver");
        createStarted();
        press(awaitDialog(activity.getString(R.string.skns_sdk_player_unregistered)), BUTTON_POSITIVE);
        idleUntil(login::isDone);

        assertEquals(9900, login.get().getCode());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(SKAuth.isAuthorized());
    }

    /**
     * The Facebook screen's result reaches NZAuthActivity while the app is starting again: the
     * start keeps it and replays it once, which signs the account in. The login that waited for it
     * ends when its NZAuthActivity is destroyed.
     */
    @Test
    public void activityResultArrivingDuringStartIsReplayedOnce() throws Exception {
        addAccount("gus.fb", FACEBOOK);
        startApp();
        FutureTask<SKResult<Void>> login = login("facebook");
        // The controller is kept so that this NZAuthActivity can be destroyed later in the test.
        ActivityController<? extends Activity> nzAuth = createStartedActivity();
        Activity facebookScreen = createStarted();
        // The list is taken outside the lock, but it is only changed while holding the lock.
        List<Object> notices = (List<Object>) state.infodesk.get("notices");
        synchronized (state) {
            notices.add(Map.of("noticeId", "n1", "msg", "Maintenance", "displayRule", "always"));
        }

        FutureTask<SKResult<Boolean>> start = startOnWorker(() -> SKApplication.start(activity));
        AlertDialog notice = awaitDialog("Maintenance");
        // The result arrives while start is blocked on the notice; it is held back, so nobody is
        // authorized yet.
        returnResult(facebookScreen, nzAuth.get());
        assertFalse(SKAuth.isAuthorized());
        press(notice, BUTTON_POSITIVE);
        idleUntil(start::isDone);
        // After the notice is closed, the held result is replayed, and start reports the account
        // signed in.
        assertEquals(Boolean.TRUE, start.get().getContent());
        assertSignedIn("facebook", "gus.fb");

        // The original login still waits even though the account is now in; only destroying its
        // activity ends it.
        assertFalse(login.isDone());
        nzAuth.destroy();
        idleUntil(login::isDone);
        assertEquals("activity is destroyed", login.get().getDescription());

        assertEquals(0, onWorker(SKAuth::logout).getCode());
        synchronized (state) {
            notices.clear();
        }
        // With no notice and no held result left, a new start signs nobody in, so the replay
        // happened only once.
        assertEquals(Boolean.FALSE, onWorker(() -> SKApplication.start(activity)).getContent());
    }
}
