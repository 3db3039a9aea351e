package com.mideria.i18n;

import android.content.Context;

import com.mideria.util.Prefs;

/**
 * Keeps the last set of server translations, so they can be used while the server is unavailable.
 */
public class TranslationStore {
    private static final String TRANSLATIONS_KEY = "mcm_translations";

    /**
     * @return the stored translations, or "" when none have been stored
     */
    public static String load(Context context) {
        String translations = Prefs.getString(context, TRANSLATIONS_KEY, "");
        return (translations != null) ? translations : "";
    }

    public static boolean save(Context context, String translations) {
        return Prefs.putString(context, TRANSLATIONS_KEY, translations);
    }
}
