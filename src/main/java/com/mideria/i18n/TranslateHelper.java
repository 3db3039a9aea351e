package com.mideria.i18n;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.mideria.mcm.HostThread;
import com.mideria.util.Logger;
import com.mideria.util.StringUtils2;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Provides static helper methods for translations.
 */
public class TranslateHelper {
    private static String localeSeparator = "-";
    private static WeakReference<Resources> resourcesRef = null;
    private static boolean showPlaceholders = false;
    public static native String computeTranslationHash(String translationText);

    /**
     * Gets a tag representing the default locale (e.g "en-us").
     * @return The locale tag.
     */
    public static String getLocaleTag() {
        // Both parts are lowercased with Locale.US so that the casing rules of the device locale
        // cannot change the letters. For example, "en" and "US" give "en-us". An empty country
        // gives a trailing separator, as in "en-".
        String localeTag = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        localeTag += localeSeparator;
        localeTag += Locale.getDefault().getCountry().toLowerCase(Locale.US);

        return localeTag;
    }

    /**
     * Convenience method for getting a translation (from the server if necessary) or a default translation (if
     * the server is unavailable).
     * @param hostThread The host thread object.
     * @param defaultString The default string.
     * @return The translation.
     */
    public static String getTranslationOrDefault(HostThread hostThread, String defaultString)
    {
        // Stays "" when hostThread is null, rather than falling back to defaultString.
        String translation = "";

        if (hostThread != null)
        {
            // do we have a connection to the device thread?
            if (hostThread.isClientValid())
            {
                translation = hostThread.getTranslation(defaultString);
            }
            else
            {
                translation = hostThread.getDefaultTranslation(defaultString);
            }
        }

        return translation;
    }

    /**
     * As {@link #getTranslationOrDefault(HostThread, String)}, falling back to the string resource
     * textResId when no translation is found.
     */
    public static String getTranslationOrDefault(HostThread hostThread, String translNumber, int textResId)
    {
        return getFormattedTranslation(hostThread, translNumber, textResId);
    }

    /**
     * Convenience method for getting a translation (from the server if necessary) or a default translation (if the
     * server is unavailable). If no translation is found, the string resource textResIdWithParams is used instead.
     * @param hostThread The host thread object.
     * @param translNumber The translation number.
     * @param textResIdWithParams The fallback string resource id.
     * @return The translation.
     */
    public static String getFormattedTranslation(HostThread hostThread, String translNumber, int textResIdWithParams) {
        // Left "" when hostThread is null, so formatTranslation falls through to the string
        // resource.
        String defaultString = "";

        if (hostThread != null)
        {
            // do we have a connection to the device thread?
            if (hostThread.isClientValid())
            {
                defaultString = hostThread.getTranslation(translNumber);
            }
            else
            {
                defaultString = hostThread.getDefaultTranslation(translNumber);
            }
        }

        return formatTranslation(defaultString, textResIdWithParams);
    }

    /**
     * Returns the translation text, or the text of the string resource if the translation is blank.
     * @param translationText The translation text.
     * @param textResIdWithParams The fallback string resource id.
     * @return The resolved text.
     */
    public static String formatTranslation(String translationText, int textResIdWithParams) {
        return resolveText(translationText, null, null, textResIdWithParams);
    }

    /**
     * (Private) Multi-purpose routine to resolve a translation that may be acquired from the server,
     * or failing that from the given resource text, or failing that from the application resources.
     */
    private static String resolveText(String serverText, String resText, Resources resources, int id) {
        // Order of preference: non-blank server text, then non-blank resText, then resource id
        // when id > 0. An explicit resources argument wins over the stored weak reference.
        String text = "";
        if (StringUtils2.isNotBlank(serverText)) {
            // Did we get the (non blank) translation from the server?
            text = serverText;
        }
        else if (StringUtils2.isNotBlank(resText)) {
            // Did we get the (non blank) translation from the resource text?
            text = resText;
        }
        else if (id > 0) {
            // Did we get it from the application resources or strings.xml?
            try {
                if (resources != null) {
                    text = resources.getString(id);
                }
                else if (resourcesRef != null && resourcesRef.get() != null) {
                    // The weak reference may already be cleared. In that case text stays "" and
                    // the blank handling below applies.
                    text = resourcesRef.get().getString(id);
                }
            } catch(Exception e) {
                // Catch in the event that the id was not valid
                Logger.error("Error doing translation with id", "" + id, e.getMessage());
            }

            // Blank after lookup (no resources, unknown id, or an empty string resource). With
            // placeholders on, id 42 shows as "*** 42"; otherwise the result is "".
            if (StringUtils2.isBlank(text)) {
                if (showPlaceholders) {
                    // Didn't resolve from application resources or strings.xml, so show a placeholder
                    // so we know something is wrong
                    text = "*** " + id;
                } else {
                    text = "";
                }
            }
        }
        else {
            // An invalid (or unresolvable) id was specified
            Logger.error("translation id is invalid", ""+id);
            // Reached when id <= 0 and both texts are blank. The placeholder here carries no id.
            Logger.error("serverText, resText, id = ", serverText, resText, id);

            if (showPlaceholders) {
                text = "***";
            } else {
                text = "";
            }
        }
        return text;
    }


    /**
     * Convenience method for setting text on a view to the result of a getFormattedTranslation call (see above).
     * @param view The view, expected to be a TextView.
     * @param hostThread The host thread object.
     * @param translNumber The translation number.
     * @param textResIdWithParams The fallback string resource id.
     */
    public static void setTranslatedText(View view, HostThread hostThread, String translNumber, int textResIdWithParams) {
        // The view must be a TextView; any other View type fails on the cast below.
        if (view != null) {
            String defaultString = "";

            if (hostThread != null)
            {
                // do we have a connection to the device thread?
                if (hostThread.isClientValid())
                {
                    defaultString = hostThread.getTranslation(translNumber);
                }
                else
                {
                    defaultString = hostThread.getDefaultTranslation(translNumber);
                }
            }

            ((TextView)view).setText(formatTranslation(defaultString, textResIdWithParams));
        }
    }

    /**
     * Allows application resources to be specified for use in future translation lookups.
     * @param resources The application resources.
     * @return true, if the resources are not null
     */
    public static boolean setResources(Resources resources) {
        // Only a weak reference is held, so a collected Resources object leaves id lookups empty.
        // A null argument still replaces the previous reference.
        resourcesRef = new WeakReference<Resources>(resources);
        return resources != null;
    }

    /**
     * Gets the default locale, normalizing so that any "en" locale maps to en-us,
     * and any "fr" locale maps to fr-ca
     * @return The normalized locale tag.
     */
    public static String getNormalizedLocaleTag()
    {
        String localeTag = getLocaleTag();

        // Matches on the whole tag's prefix, so "en-gb" becomes "en-us" and "fr-fr" becomes
        // "fr-ca"; every other tag is returned unchanged.
        if (localeTag.startsWith("en"))
        {
            localeTag = "en" + localeSeparator + "us";
        }
        else if (localeTag.startsWith("fr"))
        {
            localeTag = "fr" + localeSeparator + "ca";
        }

        return localeTag;
    }
}
