package com.telravio.directcontrol.utilities;

import com.telravio.agent.samsung.utils.LogUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats pinned to a fixed time zone, so server times read the same on every device.
 */
public final class DateTimeUtil {

    private static final String TAG = "DateTimeUtil";

    private DateTimeUtil() {
        //avoid instance creation. Make constructor private
    }

    public static SimpleDateFormat getSimpleDateFormatUTC(String pattern) {
        return getSimpleDateFormat(pattern, "UTC");
    }

    public static SimpleDateFormat getSimpleDateFormatGMT(String pattern) {
        return getSimpleDateFormat(pattern, "GMT");
    }

    /**
     * Returns null when the text is null or does not match the format.
     */
    public static Date getTime(String rawTime, SimpleDateFormat format) {
        if (rawTime == null) {
            return null;
        }
        try {
            return format.parse(rawTime);
        } catch (ParseException e) {
            LogUtil.debug(TAG, "cannot parse " + rawTime + " with " + format.toPattern());
            return null;
        }
    }

    private static SimpleDateFormat getSimpleDateFormat(String pattern, String timeZone) {
        // English names, so "EEE, dd MMM" patterns parse server text whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format;
    }
}
