/*
 * Tests the GET_ACCOUNTS request that Google sign-in makes through SKAuth.login, handing
 * NZAuthActivity its permission result by hand. login runs on a worker, createStarted builds the
 * activity the SDK launched, and answer grants or denies the request and passes the result back. A
 * grant lets sign-in continue, a rationale puts an explanation dialog before the request, and a
 * denial shows a dialog whose button ends the process.
 */
package com.pridemex.sdk.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.pridemex.sdk.R;
import com.pridemex.sdk.SKResult;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.FutureTask;

import testsupport.IdpSupport;

/**
 * Job 20, through SKAuth.login: Google sign-in asks for GET_ACCOUNTS first. The device holds no Google account, so once the
 * permission is granted the sign-in goes on to answer 4010.
 */
public class PermissionManagerTest extends IdpSupport {

    private static final String GET_ACCOUNTS = Manifest.permission.GET_ACCOUNTS;

    /** The user answers the request that NZAuthActivity made. */
    private void answer(Activity nzAuthActivity, boolean grant) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(nzAuthActivity).getLastRequestedPermission();
        // The SDK must ask for GET_ACCOUNTS and nothing else.
        assertArrayEquals(new String[] {GET_ACCOUNTS}, request.requestedPermissions);
        if (grant) {
            // Granted on the application as well, so the SDK's later permission checks see it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GET_ACCOUNTS);
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        nzAuthActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        // Idles once so the work that the result posts on the main looper runs.
        idleUntil(() -> true);
    }

    @Test
    public void grantedPermissionLetsTheSignInGoOn() throws Exception {
        startApp();
        FutureTask<SKResult<Void>> login = login("google");
        Activity nzAuthActivity = createStarted();
        answer(nzAuthActivity, true);
        idleUntil(login::isDone);

        assertEquals(4010, login.get().getCode());
        // NZAuthActivity finishes itself once sign-in has ended.
        assertTrue(nzAuthActivity.isFinishing());
    }

    @Test
    public void explanationComesBeforeTheRequest() throws Exception {
        // With a rationale due, the SDK shows its explanation dialog first, and pressing its
        // button leads on to the request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(GET_ACCOUNTS, true);
        startApp();
        FutureTask<SKResult<Void>> login = login("google");
        press(awaitDialog(activity.getString(R.string.skns_sdk_permission_request)), BUTTON_POSITIVE);
        answer(createStarted(), true);
        idleUntil(login::isDone);

        assertEquals(4010, login.get().getCode());
    }

    @Test
    public void deniedPermissionEndsTheApp() throws Exception {
        startApp();
        login("google");
        answer(createStarted(), false);
        press(awaitDialog(activity.getString(R.string.skns_sdk_permission_denied)), BUTTON_POSITIVE);

        // The denial dialog's button asks for the process to be killed, which Robolectric only
        // records.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
