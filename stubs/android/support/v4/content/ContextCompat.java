// Stand-in for android.support.v4.content.ContextCompat (support library, served only as an AAR):
// the member the project calls, handed on to the framework.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
