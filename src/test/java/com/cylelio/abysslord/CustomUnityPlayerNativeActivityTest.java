/*
 * Robolectric tests of the game activity's platform bridge. They cover the storage request at
 * launch, immersive mode and keep-screen-on on focus, analytics session logging across the
 * lifecycle, clipboard text, the SMS permission request and denial toasts, the API level and the
 * network type. Most tests use the activity supplied by PlatformTest; the first one also builds a
 * second instance itself after granting storage.
 */
package com.cylelio.abysslord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import testsupport.PlatformTest;

public class CustomUnityPlayerNativeActivityTest extends PlatformTest {

    /**
     * The system UI flags the activity must put on its decor view; the tests compare the whole
     * value, so any extra or missing flag fails.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Test
    public void launchAsksForStorageRunsTheAnalyticsSessionAndGoesImmersive() throws Exception {
        // The base activity ran without storage permission, so its last request must be for
        // writing storage with request code 8.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowLog.clear();
        // After the grant, a fresh activity is built through create, start and resume, and it must
        // not request anything.
        ActivityController<CustomUnityPlayerNativeActivity> controller =
                Robolectric.buildActivity(CustomUnityPlayerNativeActivity.class).setup();
        CustomUnityPlayerNativeActivity launched = controller.get();
        assertNull(shadowOf(launched).getLastRequestedPermission());
        View decorView = launched.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility());

        // The flags are cleared by hand and keep-screen-on is checked to be off, to show that
        // regaining window focus is what restores both.
        decorView.setSystemUiVisibility(0);
        assertEquals(0, launched.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.windowFocusChanged(true);
        assertEquals(IMMERSIVE, decorView.getSystemUiVisibility());
        assertTrue((launched.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Trace: setup logged the app start and one session start; pause ends it, resume starts
        // another, pause ends that one, and stop or destroy adds one more end, giving the six
        // lines below in order.
        controller.pause().resume().pause().stop().destroy();
        // ShadowLog was cleared before the build, so only lines from the second activity are
        // counted.
        List<String> analytics = ShadowLog.getLogsForTag("IgawCommon").stream().map(log -> log.msg).collect(Collectors.toList());
        String session = "startSession: com.pelsalor.abysslord.google";
        assertEquals(List.of("startApplication: com.pelsalor.abysslord.google", session, "endSession", session,
                "endSession", "endSession"), analytics);
    }

    @Test
    public void clipboardKeepsTheTextAndIsEmptyWithoutClipOrText() {
        // With nothing copied yet, the clipboard reads as an empty string, not null.
        assertEquals("", activity.GetClipBoard());
        activity.SetClipBoard("GIFT-2024-ABYSS");
        assertEquals("GIFT-2024-ABYSS", activity.GetClipBoard());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip that holds only a URI has no text, so it also reads as empty.
        clipboard.setPrimaryClip(ClipData.newRawUri("Picture", Uri.parse("content://media/external/images/1")));
        assertEquals("", activity.GetClipBoard());
    }

    @Test
    public void smsPermissionIsRequestedUntilHeldAndDenialsAreToasted() {
        // While RECEIVE_SMS is not held the method returns 0 and asks for it with request code 4;
        // once granted it returns 1.
        assertEquals(0, activity.CheckPermissionForSms());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECEIVE_SMS}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        assertEquals(1, activity.CheckPermissionForSms());

        // A denial for code 4 and one for code 8 each show a toast; the later grant and the empty
        // result for code 8 show none, which the count of 2 confirms.
        activity.onRequestPermissionsResult(4, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("결제에 필요한 권한을 획득하지 못 하였습니다.", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(8, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("저장공간에 대한 권한을 획득하지 못 하였습니다."));
        activity.onRequestPermissionsResult(4, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(8, new String[0], new int[0]);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void versionIsTheDevicesApiLevel() {
        assertEquals(Build.VERSION.SDK_INT, activity.GetVersion());
    }

    @Test
    public void networkStateTellsWifiMobileAndNone() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each row pairs a connected network type with the expected code: Wi-Fi gives 1, mobile 2,
        // and any other type, such as Ethernet, 0.
        int[][] cases = {{ConnectivityManager.TYPE_WIFI, 1}, {ConnectivityManager.TYPE_MOBILE, 2}, {ConnectivityManager.TYPE_ETHERNET, 0}};
        for (int[] c : cases) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, c[0], 0, true,
                    NetworkInfo.State.CONNECTED));
            assertEquals(c[1], activity.GetNetworkState());
        }
        // No active network at all also gives 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, activity.GetNetworkState());
    }
}
