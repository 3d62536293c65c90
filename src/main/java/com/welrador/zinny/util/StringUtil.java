/*
 * Parses a URL query string into an insertion-ordered map of decoded names and values.
 */
package com.welrador.zinny.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * "a=y&b=n" to an ordered map of URL-decoded names and values; null or empty gives an empty
     * map. A name without "=" gets an empty value.
     */
    public static Map<String, String> parseQueryString(String query) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (TextUtils.isEmpty(query)) {
            return result;
        }
        for (String pair : query.split("&")) {
            // Empty pieces from "&&" or from a leading or trailing "&" are skipped.
            if (pair.isEmpty()) {
                continue;
            }
            // Only the first "=" splits: "a=1&b&c=x=y" gives a="1", b="" and c="x=y".
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            // A repeated name keeps its first position but takes the last value; URLDecoder turns
            // "+" into a space and throws IllegalArgumentException on a malformed "%" sequence,
            // which is not caught here.
            result.put(decode(name), decode(value));
        }
        return result;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this fallback to the raw text is not expected to run.
            return s;
        }
    }
}
