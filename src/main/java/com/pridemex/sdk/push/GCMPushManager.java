/*
 * Gets a GCM registration ID for one sender ID, but first checks that the app is set up to receive
 * GCM messages. checkManifest requires every listed permission to be defined and granted, and
 * requires at least one broadcast receiver for the c2dm RECEIVE action with the app's package name
 * as its category. The caller sees three outcomes: "" when that check fails, null when
 * registration throws an IOException, and otherwise the ID returned by GoogleCloudMessaging.
 */
package com.pridemex.sdk.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.welrador.zinny.NZLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * GCM을 이용한 푸시 메시지 처리
 */
public final class GCMPushManager {

    private static final String TAG = "GCMPushManager";

    /**
     * The private constructor keeps this a holder of static methods only.
     */
    private GCMPushManager() {
        super();
    }

    /**
     * GCM서버에서 발송하는 푸시 메시지를 발송해야 할 대상 명시
     * 
     * @param context
     * @param senderId
     * @return GCM의 regId값
     */
    public static String register(Context context, String senderId) {

        NZLog.i(TAG, "register: " + senderId);

        // GCM-Sender ID 명시
        String[] senderIds = new String[] {
                senderId
        };
        // This stays null if register throws an IOException, so callers can tell that case apart
        // from the "" returned for a failed check.
        String regId = null;

        try {
            // Any exception is caught here. That includes NameNotFoundException for a permission
            // not defined on the device and IllegalStateException for one that is not granted or
            // for a missing receiver.
            checkManifest(context);
        } catch (Exception e) {
            NZLog.e(TAG, "Push Configuration Failed", e);
            return "";
        }

        try {
            // GCM-Sender ID로 regId를 요청한다.
            regId = GoogleCloudMessaging.getInstance(context).register(senderIds);

        } catch (IOException e) {
            NZLog.e(TAG, e.toString(), e);
        }

        return regId;
    }

    /**
     * GCM Manifest XML 설정 확인
     * 
     * @param context
     * @throws PackageManager.NameNotFoundException
     */
    private static void checkManifest(Context context) throws PackageManager.NameNotFoundException {
        // Push 수신 등록을 위한 Manifest 설정 체크
        PackageManager pm;
        List<String> permissions;

        pm = context.getPackageManager();
        permissions = new ArrayList<String>();
        permissions.add("android.permission.INTERNET");
        // GET_ACCOUNTS is required only on API levels below 15.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            permissions.add("android.permission.GET_ACCOUNTS");
        }
        // USE_CREDENTIALS exists only below API level 23.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissions.add("android.permission.USE_CREDENTIALS");
        }
        permissions.add("android.permission.VIBRATE");
        // The app-specific permission name is built from the package name. For example,
        // "com.example.app" gives "com.example.app.permission.C2D_MESSAGE".
        permissions.add(context.getPackageName() + ".permission.C2D_MESSAGE");
        permissions.add("com.google.android.c2dm.permission.RECEIVE");

        for (String p : permissions) {
            NZLog.d(TAG, "Check permission: " + p);
            // getPermissionInfo throws NameNotFoundException if the permission is not defined. Its
            // protection level is only logged.
            PermissionInfo pi = pm.getPermissionInfo(p, PackageManager.GET_META_DATA);
            NZLog.d(TAG, "Check permission : " + p + " protection level : " + pi.protectionLevel);
            // The first permission that is not granted stops the check with an exception, so later
            // permissions are not examined.
            if (pm.checkPermission(p, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                throw new IllegalStateException("Not granted permission : " + p);
            }
        }

        Intent checkIntent;
        List<ResolveInfo> ris;
        // The receiver must accept the RECEIVE action filtered by the app's package name as
        // category.
        checkIntent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        checkIntent.addCategory(context.getPackageName());

        NZLog.d(TAG, "Check Receiver : " + checkIntent);
        ris = pm.queryBroadcastReceivers(checkIntent, 0);
        // An empty result means nothing would receive the messages, so the check fails. When there
        // are several matches, only the first is logged.
        if (ris.isEmpty()) {
            throw new IllegalStateException("Not found Receiver : " + checkIntent);
        } else {
            NZLog.d(TAG, "Push BroadcastReceiver: " + ris.get(0).activityInfo.toString());
        }
    }
}
