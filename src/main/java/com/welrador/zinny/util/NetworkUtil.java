/*
 * Reports connectivity state from the active network that ConnectivityManager gives. It answers
 * whether that network is connected, sorts it into "wifi" or "cellular", and reads the Wi-Fi MAC
 * address. Each query asks the system service again and keeps no state between calls. A missing
 * manager or active network becomes false or "unknown" rather than an exception.
 */
package com.welrador.zinny.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;

public final class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    private NetworkUtil() {
        /* empty */
    }

    /**
     * Starts false, so a null context, a missing manager or no active network all report not
     * connected.
     */
    public static boolean isNetworkConnected(Context context) {
        NZLog.v(TAG, "isNetworkConnected()");
        boolean isNetworkConnected = false;

        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                NetworkInfo ni = manager.getActiveNetworkInfo();
                if (ni != null) {
                    isNetworkConnected = ni.isConnected();
                    if (isNetworkConnected == false) {
                        NZLog.v(TAG, "[isNetworkConnected] ActiveNetworkInfo: " + ni.toString());
                    }
                } else {
                    NZLog.e(TAG, "[isNetworkConnected] getActiveNetworkInfo is null");
                }
            } else {
                NZLog.e(TAG, "[isNetworkConnected] ConnectivityManager is null");
            }
        }

        return isNetworkConnected;
    }

    public static String getNetworkType(Context context) {
        // A null context gives an empty string, while "unknown" means the system could not
        // describe the network.
        if (context == null) {
            return "";
        }

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            NZLog.e(TAG, "[getNetworkTypeName] ConnectivityManager is null");
            return "unknown";
        }

        NetworkInfo ni = manager.getActiveNetworkInfo();
        if (ni == null) {
            NZLog.e(TAG, "[getNetworkTypeName] NetworkInfo is null");
            return "unknown";
        }

        String networkTypeName = ni.getTypeName();
        NZLog.d(TAG, "[getNetworkTypeName] networkTypeName: " + networkTypeName);

        if (TextUtils.isEmpty(networkTypeName)) {
            return "unknown";
        }

        // Only TYPE_WIFI maps to "wifi"; every other type with a non-empty name is reported as
        // "cellular".
        return ni.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cellular";
    }

    /**
     * Same lookups as getNetworkType, but returns the raw type name in lowercase, e.g. "WIFI"
     * becomes "wifi" and "MOBILE" becomes "mobile".
     */
    private static String getNetworkTypeName(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            NZLog.e(TAG, "[getNetworkTypeName] ConnectivityManager is null");
            return "unknown";
        }

        NetworkInfo ni = manager.getActiveNetworkInfo();
        if (ni == null) {
            NZLog.e(TAG, "[getNetworkTypeName] NetworkInfo is null");
            return "unknown";
        }

        String networkTypeName = ni.getTypeName();
        NZLog.d(TAG, "[getNetworkTypeName] networkTypeName: " + networkTypeName);

        if (TextUtils.isEmpty(networkTypeName)) {
            return "unknown";
        }

        return networkTypeName.toLowerCase();
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        String macAddress = "";
        // Falls back to an empty string when there is no connection info or it has no MAC address.
        if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
            macAddress = wifiInfo.getMacAddress();
        }

        NZLog.d(TAG, "getMacAddress: " + macAddress);
        return macAddress;
    }
}
