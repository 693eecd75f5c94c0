package com.mivorio.dev130378.app151528;

import android.database.Cursor;

/**
 * One feed item as the list shows it, read from a row of the items table.
 */
public final class Item {
    public final String title;
    public final String description;
    public final String link;
    public final String pubdate;
    public final String thumb;

    public Item(Cursor cursor) {
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
    }

    @Override
    public String toString() {
        return title;
    }
}
