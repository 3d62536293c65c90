/*
 * Keeps one process-wide version string, "0.0.0" until setSdkVersion is called; loadInfodesk sends
 * it to the info server as sdkVersion.
 */
package com.welrador.zinny.common;

/**
 * Holds the SDK version that the core reports to the platform.
 */
public final class SdkManager {

    private static String sdkVersion = "0.0.0";

    private SdkManager() {
    }

    public static void setSdkVersion(String version) {
        sdkVersion = version;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }
}
