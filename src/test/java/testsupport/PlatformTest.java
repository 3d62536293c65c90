/*
 * Holds the shared set-up and thread helpers that every test in this document relies on.
 * startPlatform resets the PlatformServer's state and, by reflection, the SDK's statics before
 * building the host activity, so each test begins with no session, no player and no registered
 * handlers. Blocking SDK calls run on a thread named game while idleUntil keeps draining the main
 * looper, because the SDK posts UI work there that a simply waiting test thread would never run.
 * state is shared with server threads, so tests touch it only inside synchronized (state).
 */
package testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.cylelio.abysslord.CustomUnityPlayerNativeActivity;
import com.pridemex.sdk.SKAccount;
import com.pridemex.sdk.SKApplication;
import com.pridemex.sdk.SKAuth;
import com.pridemex.sdk.broker.InterfaceBrokerManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import standin.platform.PlatformServer;
import standin.platform.PlatformState;

/**
 * Base of the tests that run the app against the platform stand-in server: the host activity is
 * created as Android does, the SDK's static state is reset, and calls that the game makes from its
 * own thread run on a worker while the main looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTest {

    /**
     * Server state for the current test; reads and writes hold its monitor.
     */
    protected PlatformState state;
    protected CustomUnityPlayerNativeActivity activity;

    @Before
    public void startPlatform() throws Exception {
        // start() then reset(): the server may still be running from an earlier test, and reset
        // clears what it held.
        state = PlatformServer.start().reset();
        resetSdk();
        // Built after the reset, so whatever the activity does on creation meets fresh statics.
        activity = Robolectric.buildActivity(CustomUnityPlayerNativeActivity.class).setup().get();
    }

    /**
     * Ends the app's process as far as the SDK is concerned and launches it again, as Android
     * would: the device's stored data stays.
     */
    protected void restartApp() throws Exception {
        resetSdk();
        activity = Robolectric.buildActivity(CustomUnityPlayerNativeActivity.class).setup().get();
    }

    /** Starts the app and signs a player in with the platform, as the game does after its own sign-in. */
    protected String startAndAuthorize(final String userId) throws Exception {
        assertEquals(0, onWorker(() -> SKApplication.start(activity)).getCode());
        assertEquals(0, onWorker(() -> SKAuth.authorize(SKAccount.createOpenKakaoAccount(userId, "kakao-" + userId))).getCode());
        synchronized (state) {
            // The player id the server assigned to this user under that provider code.
            return state.findPlayer(SKAccount.IDP_CODE_OPEN_KAKAO, userId).get("playerId").toString();
        }
    }

    /** The SDK keeps its state in statics, which outlive a test; they are set back here. */
    private static void resetSdk() throws Exception {
        // The session is closed before the statics it may use are cleared.
        Class.forName("com.welrador.zinny.session.SessionService").getMethod("close").invoke(null);
        set("com.pridemex.sdk.SKApplication", "initialized", false);
        set("com.pridemex.sdk.SKApplication", "started", false);
        set("com.pridemex.sdk.CoreImpl", "paused", false);
        set("com.pridemex.sdk.CoreImpl", "starting", false);
        set("com.pridemex.sdk.CoreImpl", "activityResultData", null);
        set("com.pridemex.sdk.push.PushService", "context", null);
        set("com.pridemex.sdk.push.PushService", "gcmProjectId", null);
        // CoreManager is reached through its instance, so its instance fields are cleared rather
        // than statics.
        Object core = Class.forName("com.welrador.zinny.core.CoreManager").getMethod("getInstance").invoke(null);
        for (String name : new String[] {"context", "configuration", "infodesk", "authData", "accessToken", "player"}) {
            set(core, name, null);
        }
        // The state field goes back to the first CoreState constant in declaration order, and
        // listeners left by earlier tests are emptied.
        Class<?> states = Class.forName("com.welrador.zinny.core.CoreManager$CoreState");
        set(core, "state", states.getEnumConstants()[0]);
        ((List<?>) get(core, "listeners")).clear();
        set("com.welrador.zinny.idp.IdpAuthManager", "currentHandler", null);
        set("com.welrador.zinny.idp.IdpAuthManager", "currentActivity", null);
        set("com.welrador.zinny.idp.IdpAuthManager", "idpLoginProcess", false);
        ((Map<?, ?>) get("com.welrador.zinny.idp.IdpAuthManager", "handlers")).clear();
        ((Map<?, ?>) get("com.welrador.zinny.NZAuthActivity", "requests")).clear();
        ((Collection<?>) get("com.welrador.zinny.NZAuthActivity", "resultListeners")).clear();
    }

    /**
     * Reads a static field by name whatever its access; a missing name throws, which fails every
     * test at set-up.
     */
    private static Object get(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(String className, String name, Object value) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField on the runtime class finds only fields declared on that class, not
        // inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Runs the call on a worker thread, as the game does, idling the main looper until it ends. */
    public static <T> T onWorker(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "game").start();
        // Idling instead of blocking on get() lets main-looper work that the call waits on run.
        idleUntil(task::isDone);
        // get() rethrows a failure of the call wrapped in ExecutionException.
        return task.get();
    }

    /** Starts the call on a worker thread and returns at once; get() it later. */
    public static <T> FutureTask<T> startOnWorker(Callable<T> call) {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "game").start();
        return task;
    }

    /** Idles the main looper until the condition holds (at most 30 s). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The 30 s deadline is checked each round, and the assertion fails the test once it has
        // passed.
        long end = System.currentTimeMillis() + 30 * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep leaves worker and server threads time between idles.
            Thread.sleep(5);
        }
        // One more idle runs whatever was posted just as the condition came true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the alert's button (DialogInterface.BUTTON_*) as the user does. */
    protected static void press(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // A condition that always holds makes idleUntil idle once, running what the click posted.
        idleUntil(() -> true);
    }

    /** A broker request as the game sends it, from its own thread. */
    protected String broker(final Activity activity, final String request) throws Exception {
        // Run on a worker because a request can block its caller until the user acts, as the
        // promotion popups do.
        return onWorker(() -> InterfaceBrokerManager.request(activity, request));
    }

    protected String broker(String request) throws Exception {
        return broker(activity, request);
    }
}
