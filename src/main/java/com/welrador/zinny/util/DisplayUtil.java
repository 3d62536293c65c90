/*
 * Tells whether the current configuration is anything other than landscape, so an undefined
 * orientation also counts as portrait.
 */
package com.welrador.zinny.util;

import android.content.Context;
import android.content.res.Configuration;

public final class DisplayUtil {

    private DisplayUtil() {
    }

    public static boolean isScreenPortrait(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
