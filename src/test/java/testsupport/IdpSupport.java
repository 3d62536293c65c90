/*
 * Adds device-side helpers on top of PlatformTest: every test gets a Play services package
 * installed, and login() starts SKAuth.login on a worker without waiting. The helpers are called
 * in the order the SDK launches screens: createStarted() builds the next launched activity,
 * returnResult() hands a finished screen's result back, and signIn() chains these for each
 * provider before waiting for the login's FutureTask. awaitDialog() and assertSignedIn() then
 * check what the user sees and what the server recorded.
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.pridemex.sdk.SKApplication;
import com.pridemex.sdk.SKAuth;
import com.pridemex.sdk.SKResult;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Base of the identity-provider sign-in tests: the device's part (its accounts, Play services,
 * creating started activities, handing back their results) and the user's (dialog buttons).
 */
public abstract class IdpSupport extends PlatformTest {

    /** The device has Play services of the version the app's manifest asks for. */
    @Before
    public void installPlayServices() throws Exception {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        playServices.setLongVersionCode(1000);
        // Installed through the shadow package manager, so lookups of the Play services package
        // find it.
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    protected void startApp() throws Exception {
        // Code 0 is the success code.
        assertEquals(0, onWorker(() -> SKApplication.start(activity)).getCode());
    }

    protected void addAccount(String name, String type) {
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, type));
    }

    protected FutureTask<SKResult<Void>> login(String idpCode) {
        // Not awaited: the login waits on screens that the test itself has to create and answer.
        return startOnWorker(() -> SKAuth.login(activity, idpCode));
    }

    /**
     * Android creates the activity the app starts next, once it has started it (the system's
     * permission screens are left out: tests answer permission requests themselves).
     */
    protected ActivityController<? extends Activity> createStartedActivity() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        idleUntil(() -> {
            Intent next = application.peekNextStartedActivity();
            // Starts with no component, such as implicit intents, are discarded and the wait goes
            // on; only an explicit activity start ends it.
            if (next != null && next.getComponent() == null) {
                application.getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        Intent intent = application.getNextStartedActivity();
        // Built from the started intent itself, so the activity sees the extras the SDK put in it.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected Activity createStarted() throws Exception {
        return createStartedActivity().get();
    }

    /** Android hands the result of the finished screen to the activity that started it. */
    protected void returnResult(Activity screen, Activity caller) throws Exception {
        // Only a finished screen has a result to hand back.
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(caller);
        ShadowActivity.IntentSenderRequest sent = shadow.getLastIntentSenderRequest();
        // A screen started through an IntentSender is answered by its request code; otherwise the
        // result is matched to the intent that started the screen.
        if (sent != null) {
            shadow.callOnActivityResult(sent.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        } else {
            shadow.receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        idleUntil(() -> true);
    }

    /** The device's part of a sign-in: the provider's screen, and for google and facebook the NZAuthActivity it runs from. */
    protected SKResult<Void> signIn(FutureTask<SKResult<Void>> login, String idpCode) throws Exception {
        // For this one provider code no NZAuthActivity is involved: only the provider's screen
        // starts, and no result is handed back.
        if (idpCode.equals("naver")) {
            createStarted();
        } else {
            Activity nzAuthActivity = createStarted();
            // Order matters: NZAuthActivity starts first and launches the provider's screen, whose
            // result then goes back to it.
            returnResult(createStarted(), nzAuthActivity);
        }
        idleUntil(login::isDone);
        return login.get();
    }

    protected SKResult<Void> signIn(String idpCode) throws Exception {
        return signIn(login(idpCode), idpCode);
    }

    /** The dialog showing a message that contains the text, once it shows. */
    protected AlertDialog awaitDialog(String text) throws Exception {
        // Looks only at the latest alert, so an earlier dialog with the text no longer counts once
        // another has replaced it.
        idleUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage().toString().contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Authorized with the platform as the player of that provider's user id. */
    protected void assertSignedIn(String idpCode, String userId) {
        assertTrue(SKAuth.isAuthorized());
        synchronized (state) {
            Map<String, Object> player = state.findPlayer(idpCode, userId);
            assertNotNull(player);
            // The current access token maps to this player's id in the server state.
            assertEquals(player.get("playerId"), state.accessTokens.get(SKAuth.getAccessToken()));
        }
    }
}
