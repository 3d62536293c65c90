// Stand-in for android.support.v4.app.ActivityCompat (support library, served only as an AAR):
// the members the project calls, handed on to the framework's own calls.
package android.support.v4.app;

import android.app.Activity;
import android.support.annotation.NonNull;

public class ActivityCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }

    /**
     * Calls straight through; the support library first checks the device's API level.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
