package com.mivorio.dev130378.app151528;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells what kind of link a web page follows, and how to name it in a message.
 */
public final class UrlChecks {
    private UrlChecks() {
    }

    /** A mivorio: link, which names one of the app's own pages. */
    public static boolean isMivorioUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    /** A link that the WebView itself shows: a web page, a bundled file or inline content. */
    public static boolean isWebUrl(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "data".equals(scheme);
    }

    /** The number that a tel: link dials, without its separators. */
    public static String getPhoneNumber(Uri uri) {
        return PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart());
    }

    /** The link as a reader would write it, with its escapes decoded. */
    public static String getDisplayText(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its http:// or https:// and its closing slash. */
    public static String formatForDisplay(String url) {
        String text = url.replaceFirst("^(?i)https?://", "");
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }
}
