/*
 * Reads carrier details from TelephonyManager: the line number, the operator name and the network
 * country ISO code. Each method fetches the service from the given context, and a missing manager
 * becomes "", "unknown" or "zz" depending on the method. The country code is lowercased and uses
 * LocaleUtil's "zz" marker, so that LocaleUtil.getCountry can tell when to fall back to the
 * Locale.
 */
package com.welrador.zinny.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;

public final class TelephonyUtil {

    private static final String TAG = "TelephonyUtil";

    private TelephonyUtil() {
        /* empty */
    }

    /**
     * 현재 디바이스의 전화번호를 반환한다.
     *
     * @param context 컨텍스트 객체
     * @return 전화번호
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager mgr = (TelephonyManager) context
            .getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            // The value from getLine1Number is returned unchanged; only a missing manager is
            // mapped to "".
            return mgr.getLine1Number();
        } else {
            return "";
        }
    }

    /**
     * 현재 디바이스의 통신사 정보를 반환한다.
     *
     * @param context 컨텍스트 객체
     * @return 통신사 정보
     */
    public static String getNetworkOperatorName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            NZLog.d(TAG, "[getNetworkOperatorName] TelephonyManager is null");
            return "unknown";
        }

        String networkOperatorName = manager.getNetworkOperatorName();
        // An empty or null operator name is replaced by "unknown", so callers always get some
        // text.
        if (TextUtils.isEmpty(networkOperatorName)) {
            NZLog.e(TAG, "[getNetworkOperatorName] networkOperatorName is null");
            networkOperatorName = "unknown";
        }

        NZLog.d(TAG, "[getNetworkOperatorName] networkOperatorName: " + networkOperatorName);
        return networkOperatorName;
    }

    /**
     * 네트워크 Country Code 를 반환한다.
     *
     * @param context 컨텍스트 객체
     * @return countryCode
     */
    public static String getNetworkCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            String countryCode = manager.getNetworkCountryIso();
            // An empty ISO code returns "zz", the marker LocaleUtil.getCountry checks before using
            // the default Locale.
            if (TextUtils.isEmpty(countryCode)) {
                NZLog.e(TAG, "[getNetworkCountryCode] getNetworkCountryIso is null");
                return LocaleUtil.UNKNOWN_COUNTRY_CODE;
            }

            // Lowercased so callers can compare codes directly, e.g. "KR" becomes "kr".
            countryCode = countryCode.toLowerCase();
            NZLog.d(TAG, "[getNetworkCountryCode] getNetworkCountryIso : " + countryCode);
            return countryCode;
        } else {
            NZLog.e(TAG, "[getNetworkCountryCode] TelephonyManager is null");
            return LocaleUtil.UNKNOWN_COUNTRY_CODE;
        }
    }
}
