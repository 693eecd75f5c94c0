package com.mivorio.dev130378.app151528;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The feed database's date text: UTC "yyyy-MM-dd HH:mm:ss", which sorts as it reads.
 */
public final class DateUtils {
    private DateUtils() {
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String getCurrentDateString() {
        return formatDate(new Date());
    }

    public static String formatDate(Date date) {
        return format().format(date);
    }

    /**
     * Returns null when the text is not a date in the database's form.
     */
    public static Date parseDate(String text) {
        try {
            return format().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The time from date until now in words, e.g. "5 minutes ago".
     */
    public static String formatElapsed(Date date, Date now) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
