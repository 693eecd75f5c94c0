/*
 * Stores RSS channels and their entries in a SQLite database and serves them through content URIs
 * for channels, entries, single rows and one channel's entries. Inserts avoid duplicates: a
 * channel is matched by title and link, and an entry first by guid, then by title, thumb and
 * optionally pubdate. A matched entry is rewritten only when its fields differ, and listeners are
 * notified only for significant changes. DatabaseHelper builds and migrates the schema and trims
 * large channels when it is constructed. It also sets the static cacheDir that entry inserts use
 * for thumbnail paths, so it must exist before any entry with a thumb is inserted.
 */
package com.mivorio.dev130378.app151528;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {
    /**
     * Maps paths under the provider authority to the U_ constants; each switch below branches on
     * the result and rejects anything else with IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher;

    private static final int U_CHANNELS = 1;
    private static final int U_CHANNEL_ID = 2;
    private static final int U_ENTRIES = 3;
    private static final int U_ENTRY_ID = 4;
    private static final int U_CHANNEL_ENTRIES = 5;
    private static final int U_ICON_CHANNEL_ID = 7;

    /**
     * Identity column maps that query applies to list URIs, which limits a requested projection to
     * the listed columns; single-row URIs are queried without a map.
     */
    private static HashMap<String, String> channelProjectionMap;
    private static HashMap<String, String> entryProjectionMap;

    /**
     * Created once by createOpenHelper and returned again on later calls.
     */
    private DatabaseHelper dbHelper;

    public RSSFeedProvider() {
    }

    /**
     * Returns the rssfeed_channel._id of the channel with the given title and link, or null if no such channel exists
     */
    private static Long findChannelId(SQLiteDatabase db, String channelTitle, String channelLink) {
        Long channelId = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?", new String[]{channelTitle, channelLink});
            // Column 0 is _id, the first column of rssfeed_channel; when several rows match, only
            // the first is used.
            if (cursor.moveToFirst())
                channelId = cursor.getLong(0);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return channelId;
    }

    /**
     * Returns the matching rssfeed_entry record as a map, or null if guid is empty or no rssfeed_entry was found
     */
    private static Map<String, String> findEntry(SQLiteDatabase db, long channelId, String guid, String title) {
        Map<String, String> existingEntryMap = null;
        Cursor cursor = null;
        try {
            if (guid != null && guid.length() > 0) {
                ArrayList<String> args = new ArrayList<String>();
                args.add(guid);
                args.add(Long.toString(channelId));
                String sql = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
                // With a null title the match rests on guid and channel alone; insertInTransaction
                // defaults a missing title, so it normally passes one.
                if (title != null) {
                    args.add(title);
                    sql += " AND title=?";
                }
                cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
                if (cursor.moveToFirst()) {
                    final Long entryId = cursor.getLong(0);
                    existingEntryMap = new HashMap<String, String>();
                    // Keys are column names and every value is read as a string, so hasChanged
                    // compares stored text against the new ContentValues; the loop starting at
                    // column 1 copies every column after _id.
                    existingEntryMap.put("_id", Long.toString(entryId));
                    existingEntryMap.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                    for (int i = 1; i < cursor.getColumnCount(); ++i)
                        existingEntryMap.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return existingEntryMap;
    }

    /**
     * Fallback duplicate lookup on title, channel and thumb, adding pubdate only when one is
     * given; unlike findEntry it always queries and returns the first match or null.
     */
    private static Map<String, String> findEntryByTitleThumb(SQLiteDatabase db, long channelId, String title, String pubdate, String thumb) {
        Map<String, String> existingEntryMap = null;
        Cursor cursor = null;
        try {
            ArrayList<String> args = new ArrayList<String>();
            args.add(title);
            args.add(Long.toString(channelId));
            args.add(thumb);
            String sql = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
            if (pubdate != null) {
                args.add(pubdate);
                sql += " AND pubdate=?";
            }
            cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
            if (cursor.moveToFirst()) {
                final Long entryId = cursor.getLong(0);
                existingEntryMap = new HashMap<String, String>();
                existingEntryMap.put("_id", Long.toString(entryId));
                existingEntryMap.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
                for (int i = 1; i < cursor.getColumnCount(); ++i)
                    existingEntryMap.put(cursor.getColumnName(i), cursor.getString(i));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return existingEntryMap;
    }

    /**
     * Two non-null values are compared with equals, otherwise by reference, so null against null
     * counts as unchanged but null against "" counts as a change. For example, an author missing
     * on both sides is equal, while a stored NULL link against the defaulted "" is changed. Every
     * field is checked; the loop does not stop at the first difference.
     */
    private static boolean hasChanged(Map<String, String> existingEntry, ContentValues newEntryValues, List<String> fields) {
        boolean changed = false;
        for (String field : fields) {
            Object existingData = existingEntry.get(field);
            Object newData = newEntryValues.get(field);
            if (existingData != null && newData != null) {
                if (!existingData.equals(newData))
                    changed = true;
            } else {
                if (existingData != newData)
                    changed = true;
            }
        }
        return changed;
    }

    @Override
    public final int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        SQLiteDatabase db = openHelper.getWritableDatabase();
        String table;
        String taterSelection;
        switch (uriMatcher.match(uri)) {
            case U_CHANNEL_ID: {
                // An item URI such as channels/7 with selection "title=?" becomes "_id=7 AND
                // (title=?)"; the case then falls through to the collection case, which picks the
                // table.
                taterSelection = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                selection = taterSelection;
            }
            case U_CHANNELS: {
                table = "rssfeed_channel";
                break;
            }
            case U_ENTRY_ID: {
                taterSelection = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                selection = taterSelection;
            }
            case U_ENTRIES: {
                table = "rssfeed_entry";
                break;
            }
            default: {
                // no support for updating unknown tables
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // notifyChange is sent for the request URI whether or not any row was updated; the
        // returned count is the number of rows affected.
        count = db.update(table, values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public final int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        SQLiteDatabase db = openHelper.getWritableDatabase();
        String table;
        String taterSelection;
        // Item URIs are handled as in updateInTransaction: they are restricted by the _id in path
        // segment 1 and fall through to pick the table.
        switch (uriMatcher.match(uri)) {
            case U_CHANNEL_ID: {
                taterSelection = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                selection = taterSelection;
            }
            case U_CHANNELS: {
                table = "rssfeed_channel";
                break;
            }
            case U_ENTRY_ID: {
                taterSelection = "_id=" + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                selection = taterSelection;
            }
            case U_ENTRIES: {
                table = "rssfeed_entry";
                break;
            }
            default: {
                // no support for deleting unknown tables
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        count = db.delete(table, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }


    @Override
    public final SQLiteOpenHelper createOpenHelper(Context context) {
        // Constructing DatabaseHelper also sets the static cacheDir and opens the database to trim
        // old entries, so the first call does that work.
        if (dbHelper == null)
            dbHelper = new DatabaseHelper(context);
        return dbHelper;
    }

    /**
     * Inserts a channel row or entry row, unless a matching row already exists.
     *
     * @param values Channel or entry field values.
     * @return the uri of the inserted or matching row.
     */
    @Override
    public final Uri insertInTransaction(final Uri uri, ContentValues values) {
        // has_date is a request flag, not a table column. It defaults to true when absent or when
        // values is null, and it is removed from a copy so the caller's values stay unchanged and
        // the insert names only real columns.
        boolean hasDate = (values != null && values.getAsBoolean("has_date") != null) ? values.getAsBoolean("has_date") : true;
        values = (values != null) ? new ContentValues(values) : new ContentValues();
        if (values.containsKey("has_date"))
            values.remove("has_date");
        ContentValues entryValues = values;

        final int match = uriMatcher.match(uri);
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (match) {
            case U_CHANNELS: { // table name "rssfeed_channel"
                // Defaults are applied before the lookup, so a channel sent without a title
                // matches one stored under the system "untitled" string.
                if (!entryValues.containsKey("title"))
                    entryValues.put("title", Resources.getSystem().getString(android.R.string.untitled));
                if (!entryValues.containsKey("link"))
                    entryValues.put("link", "");
                if (!entryValues.containsKey("last_update"))
                    entryValues.put("last_update", "");
                // An existing channel with the same title and link is returned as is, with no
                // write and no change notification.
                final Long channelId = findChannelId(db, (String) entryValues.get("title"), (String) entryValues.get("link"));
                if (channelId == null) {
                    long channelRowId = db.insert("rssfeed_channel", "title", entryValues);
                    // SQLiteDatabase.insert returns -1 on failure, and that is turned into an
                    // exception here.
                    if (channelRowId < 0)
                        throw new IllegalStateException("could not insert content values: " + entryValues);
                    Uri channelUri = ContentUris.withAppendedId(FeedContract.ChannelsTable.CONTENT_URI, channelRowId);

                    assert channelUri != null;
                    notifyChange(channelUri);

                    return channelUri;
                } else {
                    return ContentUris.withAppendedId(FeedContract.ChannelsTable.CONTENT_URI, channelId);
                }
            }
            case U_ENTRIES: {
                // Omitted columns get defaults; author and _data have none here. A missing pubdate
                // becomes the current date string, which is why hasDate can leave pubdate out of
                // the fallback lookup below.
                if (!entryValues.containsKey("channel_id"))
                    entryValues.put("channel_id", 0L);
                if (!entryValues.containsKey("title"))
                    entryValues.put("title", Resources.getSystem().getString(android.R.string.untitled));
                if (!entryValues.containsKey("description"))
                    entryValues.put("description", "");
                if (!entryValues.containsKey("summary"))
                    entryValues.put("summary", "");
                if (!entryValues.containsKey("content"))
                    entryValues.put("content", "");
                if (!entryValues.containsKey("link"))
                    entryValues.put("link", "");
                if (!entryValues.containsKey("pubdate"))
                    entryValues.put("pubdate", DateUtils.getCurrentDateString());
                if (!entryValues.containsKey("updated"))
                    entryValues.put("updated", "");
                if (!entryValues.containsKey("thumb"))
                    entryValues.put("thumb", "");
                if (!entryValues.containsKey("has_been_read"))
                    entryValues.put("has_been_read", false);
                // True only when the caller supplied a non-empty updated value, since the default
                // set above is "".
                boolean hasUpdated = !entryValues.get("updated").equals("");
                if (!entryValues.containsKey("media_link"))
                    entryValues.put("media_link", "");
                if (!entryValues.containsKey("guid"))
                    entryValues.put("guid", "");
                // Because last_update is refreshed to the current date when absent or empty, a
                // re-inserted entry can differ from its stored last_update and be rewritten
                // without a notification.
                if (!entryValues.containsKey("last_update") || entryValues.get("last_update").equals(""))
                    entryValues.put("last_update", DateUtils.getCurrentDateString());
                // check for dup entries
                final Long channelId = (Long) entryValues.get("channel_id");
                final String entryTitle = (String) entryValues.get("title");
                final String entryGuid = (String) entryValues.get("guid");
                final String entryThumb = (String) entryValues.get("thumb");
                // Duplicates are checked in two steps. The first matches guid, channel and title
                // and is skipped when guid is empty. The second matches title, channel and thumb,
                // and compares pubdate only when hasDate is true.
                Map<String, String> existingEntryMap = findEntry(db, channelId, entryGuid, entryTitle);
                Long existingEntryId = null;
                if (existingEntryMap == null) {
                    String entryPubDate = (hasDate) ? (String) entryValues.get("pubdate") : null;
                    existingEntryMap = findEntryByTitleThumb(db, channelId, entryTitle, entryPubDate, entryThumb);
                }
                if (existingEntryMap == null) {
                    try {
                        // The row id is known only after the insert, so _data is filled in by a
                        // second update. With a thumb, row 57 gets cacheDir/thumb_57.bmp; without
                        // one, _data is an empty string. Any failure in this block, including a -1
                        // row id, surfaces as IllegalStateException.
                        long entryRowId = db.insert("rssfeed_entry", "title", entryValues);
                        if (entryRowId < 0)
                            throw new IllegalStateException("could not insert content values: " + entryValues);
                        Uri entryUri = ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, entryRowId);
                        if ((entryThumb != null) && !entryThumb.equals("")) {
                            if (!cacheDir.exists())
                                cacheDir.mkdirs();
                            entryValues.put("_data", new File(cacheDir, "thumb_" + entryRowId + ".bmp").getPath());
                        } else {
                            entryValues.put("_data", "");
                        }
                        db.update("rssfeed_entry", entryValues, "_id=?", new String[]{String.valueOf(entryRowId)});

                        assert entryUri != null;
                        notifyChange(entryUri);

                        return entryUri;
                    } catch (Exception e) {
                        throw new IllegalStateException("could not insert content values: " + entryValues, e);
                    }
                } else {
                    // With a non-empty new updated value, the matched row is overwritten outright.
                    // Listeners are notified only when the stored updated text is null or differs:
                    // stored "A" against new "B" notifies, "A" against "A" stays silent.
                    String existingEntryIdStr = existingEntryMap.get("_id");
                    existingEntryId = (existingEntryIdStr != null) ? Long.parseLong(existingEntryIdStr) : null;
                    // if the feed has updated dates, then check for new updated date
                    if (hasUpdated && (existingEntryId != null)) {
                        String existingEntryUpdated = existingEntryMap.get("updated");
                        String newEntryUpdated = (String) entryValues.get("updated");
                        Uri entryUri = ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, existingEntryId);
                        // The whole entryValues set is written, defaults included, so the row's
                        // has_been_read becomes false unless the caller supplied it.
                        db.update("rssfeed_entry", entryValues, "_id=?", new String[]{String.valueOf(existingEntryId)});

                        assert entryUri != null;

                        if (existingEntryUpdated != null)
                            existingEntryUpdated.equals(newEntryUpdated);

                        if ((existingEntryUpdated == null) || !existingEntryUpdated.equals(newEntryUpdated))
                            notifyChange(entryUri);

                        return entryUri;
                    }
                    // fields whose change updates the row and sends a change notification
                    boolean significantDataChange = false;
                    List<String> importantFields = Arrays.asList(
                        "title",
                        "pubdate",
                        "updated",
                        "thumb",
                        "media_link");
                    if (hasChanged(existingEntryMap, entryValues, importantFields))
                        significantDataChange = true;
                    // fields whose change only updates the row
                    boolean anyDataChange = significantDataChange;
                    List<String> nonImportantFields = Arrays.asList(
                        "description",
                        "summary",
                        "content",
                        "link",
                        "author",
                        "last_update");
                    if (hasChanged(existingEntryMap, entryValues, nonImportantFields))
                        anyDataChange = true;
                    // When no listed field differs, the row is not written and the existing
                    // entry's URI is returned below, so re-importing an unchanged entry sends no
                    // notification.
                    if (anyDataChange) {
                        Uri entryUri = ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, existingEntryId);
                        db.update("rssfeed_entry", entryValues, "_id=?", new String[]{String.valueOf(existingEntryId)});

                        assert entryUri != null;

                        if (significantDataChange)
                            notifyChange(entryUri);

                        return entryUri;
                    }
                }
                return ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, existingEntryId);
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
    }

    /**
     * List URIs, including one channel's entries, return dir types; single-row URIs return item
     * types.
     */
    @Override
    public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {
            case U_CHANNELS:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
            case U_CHANNEL_ID:
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
            case U_ENTRIES:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
            case U_ENTRY_ID:
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
            case U_CHANNEL_ENTRIES:
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Set only in the DatabaseHelper constructor and shared by insert, cleanupOldEntries and
     * clearCacheDir.
     */
    private static File cacheDir;

    /**
     * Only single-entry URIs are accepted. ContentProvider.openFileHelper reads that row's _data
     * column and opens the file at that path, so an entry whose _data is empty or whose file does
     * not exist yet gives FileNotFoundException.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = uriMatcher.match(uri);
        if (match != U_ENTRY_ID)
            throw new IllegalArgumentException("openFile only supported for entry id");
        try {
            return openFileHelper(uri, mode);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        final String orderBy;

        // For example, entrieslist/5 reads rssfeed_entry rows with channel_id=5, newest pubdate
        // first; a non-empty sortOrder from the caller replaces that default. pubdate is TEXT, so
        // the ordering is string order of the stored dates.
        switch (uriMatcher.match(uri)) {
            case U_CHANNELS:
                qb.setTables("rssfeed_channel");
                qb.setProjectionMap(channelProjectionMap);
                orderBy = null;
                break;
            case U_CHANNEL_ID:
                qb.setTables("rssfeed_channel");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = null;
                break;
            case U_ENTRIES:
                qb.setTables("rssfeed_entry");
                qb.setProjectionMap(entryProjectionMap);
                orderBy = "pubdate DESC";
                break;
            case U_ENTRY_ID:
                qb.setTables("rssfeed_entry");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                orderBy = null;
                break;
            case U_CHANNEL_ENTRIES:
                qb.setTables("rssfeed_entry");
                qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
                qb.setProjectionMap(entryProjectionMap);
                orderBy = "pubdate DESC";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        final String theOrderBy = TextUtils.isEmpty(sortOrder) ? orderBy : sortOrder;

        // Get the database and run the query
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, theOrderBy);
        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    static {
        // # matches one numeric segment, which the methods later read back as path segment 1.
        uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("com.mivorio.dev130378.app151528.provider.RSSFeed", "channels", U_CHANNELS);
        uriMatcher.addURI("com.mivorio.dev130378.app151528.provider.RSSFeed", "channels/#", U_CHANNEL_ID);
        uriMatcher.addURI("com.mivorio.dev130378.app151528.provider.RSSFeed", "channels/#/icon", U_ICON_CHANNEL_ID);
        uriMatcher.addURI("com.mivorio.dev130378.app151528.provider.RSSFeed", "entries", U_ENTRIES);
        uriMatcher.addURI("com.mivorio.dev130378.app151528.provider.RSSFeed", "entries/#", U_ENTRY_ID);
        uriMatcher.addURI("com.mivorio.dev130378.app151528.provider.RSSFeed", "entrieslist/#", U_CHANNEL_ENTRIES);

        channelProjectionMap = new HashMap<String, String>();
        channelProjectionMap.put("_id", "_id");
        channelProjectionMap.put("title", "title");
        channelProjectionMap.put("last_update", "last_update");
        channelProjectionMap.put("link", "link");

        entryProjectionMap = new HashMap<String, String>();
        entryProjectionMap.put("_id", "_id");
        entryProjectionMap.put("channel_id", "channel_id");
        entryProjectionMap.put("title", "title");
        entryProjectionMap.put("description", "description");
        entryProjectionMap.put("summary", "summary");
        entryProjectionMap.put("content", "content");
        entryProjectionMap.put("guid", "guid");
        entryProjectionMap.put("link", "link");
        entryProjectionMap.put("pubdate", "pubdate");
        entryProjectionMap.put("updated", "updated");
        entryProjectionMap.put("author", "author");
        entryProjectionMap.put("thumb", "thumb");
        entryProjectionMap.put("has_been_read", "has_been_read");
        entryProjectionMap.put("last_update", "last_update");
        entryProjectionMap.put("media_link", "media_link");
        entryProjectionMap.put("_data", "_data");
    }

    /**
     * Opens rssfeed.db at schema version 4. The constructor trims old entries at once, which opens
     * the database and so runs onCreate or onUpgrade first when needed.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, "rssfeed.db", null, 4);
            cacheDir = context.getExternalCacheDir();
            cleanupOldEntries();
        }

        private final void cleanupOldEntries() {
            // for each channel with more than 200 entries, delete all but the newest 100 entries and their cached files
            SQLiteDatabase db = getWritableDatabase();
            Cursor entries = null;
            String sql;
            Cursor channels = db.rawQuery("SELECT * FROM rssfeed_channel", null);
            if (channels != null && channels.moveToFirst()) {
                do {
                    long channelId = channels.getLong(0);
                    // A channel with 250 entries loses its 150 oldest by pubdate, while one with
                    // exactly 200 is left alone. LIMIT -1 OFFSET 100 selects every row after the
                    // first 100 in pubdate DESC order.
                    if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channelId, null) > 200) {
                        sql = "SELECT * FROM rssfeed_entry WHERE _id in( "
                            + "SELECT _id FROM rssfeed_entry WHERE channel_id="
                            + channelId
                            + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100" + ")";
                        entries = db.rawQuery(sql, null);
                        if (entries.moveToFirst()) {
                            do {
                                // When the table has no _data column the index is -1 and only the
                                // rows are deleted. Files are removed before the rows because
                                // their paths are read from those rows.
                                int noIndex = entries.getColumnIndex("_data");
                                if (noIndex != -1) {
                                    String thumb = entries.getString(noIndex);
                                    File file = new File(thumb);
                                    if (file.exists())
                                        file.delete();
                                }
                            } while (entries.moveToNext());
                        }
                        entries.close();
                        db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( "
                            + "SELECT _id FROM rssfeed_entry WHERE channel_id="
                            + channelId
                            + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100" + ")");
                    }
                } while (channels.moveToNext());
            }
            if (channels != null)
                channels.close();
            if (entries != null)
                entries.close();
        }

        /**
         * title and link are each UNIQUE on their own. A channel that shares only its title or
         * only its link with a stored one is not matched by findChannelId, and its insert then
         * fails in db.insert.
         */
        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "title TEXT UNIQUE,"
                + "link TEXT UNIQUE,"
                + "last_update TEXT);");
            db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "channel_id INTEGER,"
                + "title TEXT,"
                + "description TEXT,"
                + "summary TEXT,"
                + "content TEXT,"
                + "link TEXT,"
                + "pubdate TEXT,"
                + "updated TEXT,"
                + "author TEXT,"
                + "thumb TEXT,"
                + "has_been_read boolean,"
                + "media_link TEXT,"
                + "guid TEXT,"
                + "last_update TEXT,"
                + "_data TEXT);");
        }

        /**
         * Deletes each entry listed directly in cacheDir; File.delete does not remove a
         * subdirectory that is not empty.
         */
        private static final void clearCacheDir() {
            if (cacheDir.isDirectory()) {
                String[] files = cacheDir.list();
                File file = null;
                for (int i = 0; i < files.length; i++) {
                    file = new File(cacheDir, files[i]);
                    file.delete();
                }
            }
        }

        /**
         * Versions 1 to 3 fall through the cases, adding each later column in order; from 2, for
         * example, it adds guid and then last_update. SQLExceptions are ignored, so an existing
         * column does not stop the chain. Any other version pair drops both tables, clears the
         * cached files and rebuilds the schema.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            assert newVersion == 4;
            if (newVersion == 4 && oldVersion > 0 && oldVersion <= 4) {
                switch (oldVersion) {
                    case 1:
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
                        } catch (SQLException e) {
                        }
                    case 2:
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
                        } catch (SQLException e) {
                        }
                    case 3:
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
                        } catch (SQLException e) {
                        }
                    case 4:
                        return;
                }
                return;
            }
            db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
            db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
            clearCacheDir();
            onCreate(db);
        }
    }
}
