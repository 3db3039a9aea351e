/*
 * Wraps one shared SharedPreferences instance behind static getters and committing setters. init
 * creates the instance once from the application context and then reuses it. Every other method
 * goes through prefs, which throws IllegalStateException until init has run.
 */
package com.telravio.android.centrifypreference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

/**
 * Static access to the app's default SharedPreferences. init must run (from the application's
 * onCreate) before any other call. Writes are committed synchronously and report whether the
 * commit succeeded.
 */
public final class TelravioPreferenceUtils {

    /**
     * Set at most once; a later init call is ignored, even with another context.
     */
    private static SharedPreferences sPreferences;

    private TelravioPreferenceUtils() {
    }

    /**
     * synchronized so two threads calling init together cannot both create the instance. Using the
     * application context keeps the stored reference from holding an activity.
     */
    public static synchronized void init(Context context) {
        if (sPreferences == null) {
            sPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
    }

    /**
     * Failing here turns a missing init into a clear error instead of a NullPointerException at
     * the first call.
     */
    private static SharedPreferences prefs() {
        if (sPreferences == null) {
            throw new IllegalStateException("TelravioPreferenceUtils.init has not been called");
        }
        return sPreferences;
    }

    /**
     * Each call returns a new Editor. The put methods below each commit their own editor, so
     * writing several keys through them commits once per key.
     */
    public static SharedPreferences.Editor getEditor() {
        return prefs().edit();
    }

    public static Map<String, ?> getAll() {
        return prefs().getAll();
    }

    public static boolean contains(String key) {
        return prefs().contains(key);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static Set<String> getStringSet(String key, Set<String> defValues) {
        return prefs().getStringSet(key, defValues);
    }

    public static boolean putString(String key, String value) {
        // A null value removes the key, as SharedPreferences defines for putString.
        return getEditor().putString(key, value).commit();
    }

    public static boolean putBoolean(String key, boolean value) {
        return getEditor().putBoolean(key, value).commit();
    }

    public static boolean putInt(String key, int value) {
        return getEditor().putInt(key, value).commit();
    }

    public static boolean putLong(String key, long value) {
        return getEditor().putLong(key, value).commit();
    }

    public static boolean putStringSet(String key, Set<String> values) {
        return getEditor().putStringSet(key, values).commit();
    }

    public static boolean remove(String key) {
        return getEditor().remove(key).commit();
    }

    /**
     * SharedPreferences holds listeners weakly, so the caller must keep a strong reference or the
     * listener may stop being called.
     */
    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs().registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs().unregisterOnSharedPreferenceChangeListener(listener);
    }
}
