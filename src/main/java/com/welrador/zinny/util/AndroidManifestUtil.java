/*
 * Each check reads the package's own entries from the PackageManager and returns an NZResult
 * without throwing. The result is success when everything named is declared; otherwise it is 4001
 * with a message naming the first missing item. checkActivities runs checkActivity over a list and
 * stops at the first failure, and a package-not-found error also becomes 4001.
 */
package com.welrador.zinny.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welrador.zinny.NZResult;

import java.util.Arrays;
import java.util.List;

/**
 * Checks of what the app's manifest declares: success, or 4001 naming what it lacks.
 */
public final class AndroidManifestUtil {

    private AndroidManifestUtil() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static NZResult<Void> checkPermissions(Context context, List<String> permissions) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // An app that requests no permissions has a null array, treated as an empty list, so
            // every name asked for is reported missing.
            List<String> declared = info.requestedPermissions != null ? Arrays.asList(info.requestedPermissions) : Arrays.<String>asList();
            // Names are checked in list order and only the first missing one is reported; an empty
            // list is success.
            for (String permission : permissions) {
                if (!declared.contains(permission)) {
                    return NZResult.getResult(4001, "permission is not declared in AndroidManifest.xml: " + permission);
                }
            }
            return NZResult.getSuccessResult();
        } catch (PackageManager.NameNotFoundException e) {
            return NZResult.getResult(4001, e.toString());
        }
    }

    public static NZResult<Void> checkMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest has no meta-data at all; containsKey accepts a
            // declared key whatever its value.
            if (info.metaData == null || !info.metaData.containsKey(name)) {
                return NZResult.getResult(4001, "meta-data is not declared in AndroidManifest.xml: " + name);
            }
            return NZResult.getSuccessResult();
        } catch (PackageManager.NameNotFoundException e) {
            return NZResult.getResult(4001, e.toString());
        }
    }

    public static NZResult<Void> checkActivity(Context context, String className) {
        try {
            // Flags 0 suffice because only the component's existence matters; the lookup throws
            // NameNotFoundException when the class is not declared as an activity of this package.
            context.getPackageManager().getActivityInfo(new ComponentName(context.getPackageName(), className), 0);
            return NZResult.getSuccessResult();
        } catch (PackageManager.NameNotFoundException e) {
            return NZResult.getResult(4001, "activity is not declared in AndroidManifest.xml: " + className);
        }
    }

    public static NZResult<Void> checkActivities(Context context, List<String> classNames) {
        // An empty list gives success; otherwise the first undeclared class's 4001 result is
        // passed on unchanged.
        for (String className : classNames) {
            NZResult<Void> result = checkActivity(context, className);
            if (!result.isSuccess()) {
                return result;
            }
        }
        return NZResult.getSuccessResult();
    }
}
