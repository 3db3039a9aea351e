/*
 * Thin wrappers over the default SharedPreferences of the given context for reading and writing
 * string and int values.
 */
package com.mideria.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class Prefs {
    private static String defaultValue = "";
    private static int defaultInt = 0;
    private static long defaultLong = 0L;

    public static String getString(Context ctx, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, defaultValue);
    }

    public static boolean putInt(Context context, String key, int value) {
        boolean result = false;
        // A null or blank key writes nothing and returns false; otherwise the result is the
        // success flag from commit, which writes synchronously.
        if (!StringUtils2.isBlank(key)) {
            result = PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
        }
        return result;
    }

    public static boolean putString(Context context, String key, String value) {
        boolean result = false;
        if (!StringUtils2.isBlank(key)) {
            result = PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
        }
        return result;
    }

    public static String getString(Context context, String key) {
        // A missing key reads as an empty string.
        return getString(context, key, defaultValue);
    }
}
