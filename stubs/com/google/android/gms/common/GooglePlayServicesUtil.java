// Stand-in of Google Play services (common): whether the device's Play services package can serve
// the app (installed, and at least the version the app's manifest asks for), and the dialog that
// tells the user when it cannot.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {

    private static final String PACKAGE_NAME = "com.google.android.gms";
    private static final String VERSION_META_DATA = "com.google.android.gms.version";

    public static int isGooglePlayServicesAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo installed;
        int required;
        try {
            installed = packageManager.getPackageInfo(PACKAGE_NAME, 0);
            ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Missing version meta-data counts as no requirement here; Play services throws an
            // IllegalStateException instead.
            required = app.metaData != null ? app.metaData.getInt(VERSION_META_DATA) : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        return installed.getLongVersionCode() < required ? ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED : ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String message = errorCode == ConnectionResult.SERVICE_MISSING
                ? "This app needs Google Play services, which is not on your device."
                : "This app needs an update of Google Play services (error " + errorCode + ").";
        // Only an OK button, and the request code is unused; Play services' dialog offers to
        // install or update.
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
