/*
 * String reads over org.json that turn JSON null into Java null or a fallback, where org.json
 * returns the text "null".
 */
package com.telravio.android.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    private JsonUtils() {}

    /**
     * An explicit JSON null gives null; a missing key still throws JSONException.
     */
    public static String getString(JSONObject json, String name) throws JSONException {
        return json.has(name) && json.isNull(name) ? null : json.getString(name);
    }

    /**
     * isNull is true for a missing key as well as for JSON null, so both return fallback.
     */
    public static String optString(JSONObject json, String name, String fallback) {
        return !json.isNull(name) ? json.optString(name, fallback) : fallback;
    }

    public static String optString(JSONObject json, String name) {
        return optString(json, name, "");
    }

    /**
     * isNull is also true for an out-of-range index, so that case returns null.
     */
    public static String getString(JSONArray array, int index) throws JSONException {
        return array.isNull(index) ? null : array.getString(index);
    }

    public static String optString(JSONArray array, int index, String fallback) {
        return !array.isNull(index) ? array.optString(index, fallback) : fallback;
    }

    public static String optString(JSONArray array, int index) {
        return optString(array, index, "");
    }
}
