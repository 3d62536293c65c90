package com.welrador.zinny;

import com.welrador.zinny.core.CoreManager;
import com.welrador.zinny.util.DeviceUtil;
import com.welrador.zinny.util.LocaleUtil;
import com.welrador.zinny.util.NetworkUtil;

/**
 * System info.
 */
public class NZSystem {

    private static final String TAG = "NZSystem";

    /** Network type value. */
    public static final String NETWORK_TYPE_UNKNOWN = "unknown";

    /** Network type value. */
    public static final String NETWORK_TYPE_NETWORK = "wifi";

    /** Network type value. */
    public static final String NETWORK_TYPE_CELLULAR = "cellular";

    /**
     * No instances are made; every member is static.
     */
    private NZSystem() { }

    /**
     * Return the unique identifier for this device.
     *
     * @return The device ID, or an empty string if it cannot be determined.
     */
    public static String getDeviceId() {
        // Each getter starts from "" and keeps it when CoreManager has no context or the lookup
        // throws. Callers get an empty string instead of an exception, and the failure is only
        // logged.
        String result = "";
        try {
            if (CoreManager.getInstance().getContext() == null) {
                result = "";
            } else {
                result = DeviceUtil.getDeviceId(CoreManager.getInstance().getContext());
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }

        return result;
    }

    /**
     * Return the network type.
     *
     * @return The network type, or an empty string if it cannot be determined.
     */
    public static String getNetworkType() {
        String result = "";
        try {
            if (CoreManager.getInstance().getContext() == null) {
                result = "";
            } else {
                result = NetworkUtil.getNetworkType(CoreManager.getInstance().getContext());
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }
        return result;
    }

    /**
     * Return the user's country code.
     *
     * @return The country code, or an empty string if it cannot be determined.
     */
    public static String getCountryCode() {
        String result = "";
        try {
            if (CoreManager.getInstance().getContext() == null) {
                result = "";
            } else {
                result = LocaleUtil.getCountry(CoreManager.getInstance().getContext());
            }
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }

        return result;
    }

    /**
     * Return the user's language code.
     *
     * @return The language code, or an empty string if it cannot be determined.
     */
    public static String getLanguageCode() {
        String result = "";
        try {
            // Language and model need no context, so they are read even before CoreManager holds
            // one.
            result = LocaleUtil.getLanguageCode();
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }

        return result;
    }

    /**
     * Return the user's device model.
     *
     * @return The device model, or an empty string if it cannot be determined.
     */
    public static String getDeviceModel() {
        String result = "";
        try {
            result = DeviceUtil.getDeviceModel();
        } catch (Exception e) {
            NZLog.e(TAG, e.toString(), e);
        }

        return result;
    }

    /**
     * Return the user's OS name.
     *
     * @return The OS name.
     */
    public static String getOSName() {
        // A fixed value, never empty and never failing.
        return "android";
    }
}
