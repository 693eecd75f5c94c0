package com.mivorio.dev130378.app151528;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Builds the URI that a link hands on to another app. The int that the pages pass with each link
 * (one value for its kind) does not change the URI.
 */
public final class UriBuilder {
    private UriBuilder() {
    }

    /** A tel: URI that dials the number. */
    public static Uri build(String number, int kind) {
        return Uri.fromParts("tel", number, null);
    }

    /** The link with its scheme in lower case, the form that apps' intent filters match. */
    public static Uri build(Uri uri, int kind) {
        return uri.normalizeScheme();
    }

    /**
     * Where an app link can be viewed: for an intent: link, its browser_fallback_url or else its
     * data; any other link as it is. Throws when an intent: link is malformed or names neither.
     */
    public static Uri fallbackUri(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback != null) {
            return Uri.parse(fallback);
        }
        if (intent.getData() == null) {
            throw new URISyntaxException(uri.toString(), "names no page to view");
        }
        return intent.getData();
    }
}
