/*
 * Builds the content uris for the provider from one authority, with one path per table, so every
 * query and observer names a table through these same constants.
 */
package com.mivorio.dev130378.app151528;

import android.net.Uri;

/**
 * The uris of RSSFeedProvider's tables.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev130378.app151528.provider.RSSFeed";

    private FeedContract() {
    }

    public static final class ChannelsTable {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private ChannelsTable() {
        }
    }

    public static final class ItemsTable {
        /**
         * The items table's path segment is "entries".
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");

        private ItemsTable() {
        }
    }
}
