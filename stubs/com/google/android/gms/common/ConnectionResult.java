// Stand-in of Google Play services (common): the outcome of a connection attempt, with the screen
// that can resolve it when there is one.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    /**
     * These codes differ from Play services' own values, so code should compare them only by name.
     */
    public static final int SUCCESS = 100;
    public static final int SERVICE_MISSING = 101;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 102;
    public static final int SERVICE_DISABLED = 103;
    public static final int SIGN_IN_REQUIRED = 104;
    public static final int SERVICE_INVALID = 105;
    public static final int CANCELED = 106;

    private final int statusCode;
    private final PendingIntent resolution;

    public ConnectionResult(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public PendingIntent getResolution() {
        return resolution;
    }

    public int getErrorCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + ", resolution=" + resolution + "}";
    }
}
