/*
 * Resolves the current country code by asking TelephonyUtil for the network country first and
 * falling back to the default Locale, with "zz" as the marker when neither source gives a value.
 * It also reports the default Locale's language in lowercase, or an empty string when none is set.
 */
package com.welrador.zinny.util;

import android.content.Context;
import android.text.TextUtils;

import com.welrador.zinny.NZLog;

import java.util.Locale;

public final class LocaleUtil {
    public static final String UNKNOWN_COUNTRY_CODE = "zz";

    private static final String TAG = "LocaleUtil";

    private LocaleUtil() {
        /* empty */
    }

    public static String getCountry(Context context) {
        String country = TelephonyUtil.getNetworkCountryCode(context);

        // TelephonyUtil returns "zz" when it cannot read a network country, so both "zz" and empty
        // send the lookup to the Locale, e.g. a Locale country of "KR" returns "kr".
        if (TextUtils.isEmpty(country) || UNKNOWN_COUNTRY_CODE.equalsIgnoreCase(country) == true) {
            Locale currentLocale = Locale.getDefault();
            String defaultCountry = currentLocale.getCountry();
            if (TextUtils.isEmpty(defaultCountry)) {
                return UNKNOWN_COUNTRY_CODE;
            }
            return defaultCountry.toLowerCase();
        }
        return country;
    }

    public static String getLanguageCode() {
        Locale currentLocale = Locale.getDefault();
        NZLog.v(TAG, "getLanguageCode: " + currentLocale.getLanguage());
        if (TextUtils.isEmpty(currentLocale.getLanguage())) {
            return "";
        }
        return currentLocale.getLanguage().toLowerCase();
    }
}
