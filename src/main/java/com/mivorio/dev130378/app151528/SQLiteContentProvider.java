/*
 * Wraps each write call in a transaction on the helper's writable database and hands the actual
 * work to the abstract InTransaction methods. Subclasses supply the helper through
 * createOpenHelper, which onCreate calls once. If a subclass method throws,
 * setTransactionSuccessful is skipped and endTransaction rolls the write back.
 */
package com.mivorio.dev130378.app151528;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A content provider over one SQLite database whose insert, update and delete each run in a
 * transaction.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Set by onCreate and used by each write method to get the database.
     */
    protected SQLiteOpenHelper openHelper;

    public abstract SQLiteOpenHelper createOpenHelper(Context context);

    public abstract Uri insertInTransaction(Uri uri, ContentValues values);

    public abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        openHelper = createOpenHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // getWritableDatabase returns the helper's one open database, so work that
        // insertInTransaction does through openHelper joins this transaction.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            Uri result = insertInTransaction(uri, values);
            db.setTransactionSuccessful();
            return result;
        } finally {
            // Runs on success and on exception; unless setTransactionSuccessful ran first,
            // everything written since beginTransaction is discarded.
            db.endTransaction();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    protected void notifyChange(Uri uri) {
        // Passing no observer means every observer registered for the URI is told of the change.
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
