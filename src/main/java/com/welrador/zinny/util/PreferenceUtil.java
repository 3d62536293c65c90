/*
 * Reads and writes single values in a private SharedPreferences file chosen by name; each write
 * commits synchronously and ignores commit's boolean result, and remove wipes every key in that
 * file.
 */
package com.welrador.zinny.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences by store name.
 */
public final class PreferenceUtil {

    private PreferenceUtil() {
    }

    private static SharedPreferences get(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String name, String key) {
        // A missing key gives null.
        return getString(context, name, key, null);
    }

    public static String getString(Context context, String name, String key, String defaultValue) {
        return get(context, name).getString(key, defaultValue);
    }

    /**
     * commit blocks until the value is written, unlike apply.
     */
    public static void setString(Context context, String name, String key, String value) {
        get(context, name).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String name, String key) {
        // A missing key reads as false.
        return get(context, name).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String name, String key, boolean value) {
        get(context, name).edit().putBoolean(key, value).commit();
    }

    /** Clears the whole store. */
    public static void remove(Context context, String name) {
        get(context, name).edit().clear().commit();
    }
}
