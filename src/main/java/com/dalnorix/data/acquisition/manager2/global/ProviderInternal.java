/*
 * Exposes the single global row of GDDBHelper's table through content-provider style calls. Each
 * method first checks that the Uri matches the authority plus table name, and returns null or 0
 * when it does not; otherwise it runs the matching SQLite operation. query, insert and update go
 * through openDatabase, which seeds a blank row when the table is empty, so readers never see an
 * empty table; delete does not go through it. Successful writes call notifyChange, and query
 * cursors register for the same Uri, so observers of those cursors are told to requery.
 */
package com.dalnorix.data.acquisition.manager2.global;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves content://com.dalnorix.GDProvider/global from the global table of GDDBHelper. The table
 * always holds one row, because GlobalDetect only ever updates it.
 */
public class ProviderInternal {
    private static final String AUTHORITY = "com.dalnorix.GDProvider";
    private static final int CODE_GLOBAL = 1;

    private final Context context;
    private final GDDBHelper helper;
    /**
     * Only the authority with the table name as its path maps to CODE_GLOBAL; any other path,
     * including one with an id appended, yields NO_MATCH.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public ProviderInternal(Context context) {
        this.context = context;
        helper = new GDDBHelper(context);
        uriMatcher.addURI(AUTHORITY, GDDBHelper.TABLE_NAME, CODE_GLOBAL);
    }

    private SQLiteDatabase openDatabase() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // This check runs on every open. A blank row is inserted only when the table has no rows:
        // id 0, empty strings and last_action_time 0. So after a delete, the next query, insert or
        // update seeds the row again.
        if (DatabaseUtils.queryNumEntries(db, GDDBHelper.TABLE_NAME) == 0) {
            ContentValues values = new ContentValues();
            values.put("id", 0);
            values.put("user_id", "");
            values.put("session_id", "");
            values.put("last_action_time", 0L);
            values.put("main_apk_version", "");
            values.put("page_sid", "");
            values.put("page_id", "");
            values.put("event_source", "");
            db.insert(GDDBHelper.TABLE_NAME, null, values);
        }
        return db;
    }

    private void notifyChange(Uri uri) {
        context.getContentResolver().notifyChange(uri, null);
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uriMatcher.match(uri) != CODE_GLOBAL) {
            return null;
        }
        Cursor cursor = openDatabase().query(GDDBHelper.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets a later notifyChange on the same Uri reach observers of this cursor.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    public String getType(Uri uri) {
        return uriMatcher.match(uri) == CODE_GLOBAL ? "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + GDDBHelper.TABLE_NAME : null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != CODE_GLOBAL) {
            return null;
        }
        // A negative row id means the insert failed, so null is returned and no notification is
        // sent.
        long id = openDatabase().insert(GDDBHelper.TABLE_NAME, null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) != CODE_GLOBAL) {
            return 0;
        }
        int count = helper.getWritableDatabase().delete(GDDBHelper.TABLE_NAME, selection, selectionArgs);
        // Observers are notified only when rows actually changed; a selection matching nothing
        // quietly returns 0.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (uriMatcher.match(uri) != CODE_GLOBAL) {
            return 0;
        }
        int count = openDatabase().update(GDDBHelper.TABLE_NAME, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
