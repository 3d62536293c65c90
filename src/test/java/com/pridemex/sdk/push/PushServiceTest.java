/*
 * Checks the push registration that follows a sign-in. After SKAuth.authorize, the push service
 * reads the app profile's gcmProjectId, registers with GCM when the device declares the receive
 * permission, and stores the token and device id on the player. Every test starts the app in
 * prepareDevice with a fixed ANDROID_ID and only the framework permissions declared, then varies
 * the profile and the declared permissions. Registration runs in the background, so results are
 * awaited by polling the player map or the log.
 */
package com.pridemex.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PermissionInfo;
import android.provider.Settings;

import com.pridemex.sdk.SKAccount;
import com.pridemex.sdk.SKApplication;
import com.pridemex.sdk.SKAuth;
import com.welrador.zinny.util.DeviceUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;

import testsupport.PlatformTest;

public class PushServiceTest extends PlatformTest {

    /** The device's part: the framework's permissions (USE_CREDENTIALS is gone since API 23) and the one Play services declares. */
    private void declareDevicePermissions(String... names) {
        for (String name : names) {
            PermissionInfo info = new PermissionInfo();
            info.name = name;
            // Names starting with android. belong to the framework package, all others to Play
            // services.
            info.packageName = name.startsWith("android.") ? "android" : "com.google.android.gms";
            shadowOf(activity.getPackageManager()).addPermissionInfo(info);
        }
    }

    @Before
    public void prepareDevice() throws Exception {
        declareDevicePermissions("android.permission.INTERNET", "android.permission.VIBRATE");
        // A fixed ANDROID_ID makes the device id the deviceId check compares against.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b9e8d7c6a");
        // Started once here, so login() only has to authorize.
        onWorker(() -> SKApplication.start(activity));
    }

    private void login() throws Exception {
        assertTrue(onWorker(() -> SKAuth.authorize(SKAccount.createGoogleAccount("user", "token"))).isSuccess());
    }

    private Map<String, Object> player() {
        synchronized (state) {
            return state.players.values().iterator().next();
        }
    }

    /**
     * Read under the lock because registration writes the player from another thread.
     */
    private Object playerField(String name) {
        synchronized (state) {
            return player().get(name);
        }
    }

    /**
     * Counts the app info requests the session saw, which tells whether the profile was fetched
     * again.
     */
    private int appInfoRequests() {
        synchronized (state) {
            return Collections.frequency(state.sessionRequests, "profile://v2/app/getAppInfo");
        }
    }

    private void idleUntilLogged(String tag, String message) throws InterruptedException {
        // Polls Robolectric's log buffer for an exact message under the tag.
        idleUntil(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message)));
    }

    @Test
    public void loginStoresPushTokenAndDeviceIdOnThePlayer() throws Exception {
        declareDevicePermissions("com.google.android.c2dm.permission.RECEIVE");
        synchronized (state) {
            state.appProfile.put("gcmProjectId", "402981736551");
        }
        login();
        idleUntil(() -> playerField("pushToken") != null);
        String token = (String) playerField("pushToken");
        assertFalse(token.isEmpty());
        assertEquals(DeviceUtil.getDeviceId(activity), playerField("deviceId"));

        synchronized (state) {
            // Dropping the token lets the second login show whether it is sent again.
            player().remove("pushToken");
        }
        login();
        idleUntil(() -> playerField("pushToken") != null);
        assertEquals(token, playerField("pushToken"));
        // Across both logins the app info was requested only once, yet the same token came back.
        assertEquals(1, appInfoRequests());
    }

    @Test
    public void profileWithoutGcmProjectIdRegistersNothingAndIsAskedAgain() throws Exception {
        declareDevicePermissions("com.google.android.c2dm.permission.RECEIVE");
        login();
        // The profile has no gcmProjectId, so registration stops and logs this.
        idleUntilLogged("PushService", "gcm project id is not registered in app profile");
        assertEquals(null, playerField("pushToken"));

        synchronized (state) {
            state.appProfile.put("gcmProjectId", "402981736551");
        }
        login();
        idleUntil(() -> playerField("pushToken") != null);
        // Two requests: a missing project id is not kept, so the second login asks again and now
        // registers.
        assertEquals(2, appInfoRequests());
    }

    @Test
    public void failedManifestCheckRegistersNothing() throws Exception {
        // Without Play services the device does not know the GCM receive permission.
        synchronized (state) {
            state.appProfile.put("gcmProjectId", "402981736551");
        }
        // The project id is present, so the failure comes from the permission check alone.
        login();
        idleUntilLogged("PushService", "GCM Push Register Failed");
        assertEquals(null, playerField("pushToken"));
    }
}
