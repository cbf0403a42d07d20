/*
 * A content provider over one SQLite table in wifishare.db. Queries, updates and deletes accept
 * either CONTENT_URI or a row URI, and where and args add the row's id to the caller's selection.
 * Every query cursor watches CONTENT_URI and each write sends a notification, so cursors and
 * observers that watch descendants see inserts and status changes.
 */
package com.android.wifidirect.test;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The share rows, one per file sent or received. A row's URI is CONTENT_URI/<id>; observers of
 * CONTENT_URI hear of every change.
 */
public class WifiShare extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.android.wifidirect.test/share");

    private static final String TABLE = "share";

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "wifishare.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Direction 0 is outbound and 1 is inbound, as WifiOppService reads them. confirm
                // starts at 0, waiting, and status stays NULL until a row runs.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " uri TEXT, mimetype TEXT, destination TEXT, timestamp INTEGER,"
                        + " rdevicename TEXT, hint TEXT, total_bytes INTEGER,"
                        + " direction INTEGER DEFAULT 0, devicename TEXT, confirm INTEGER DEFAULT 0,"
                        + " _data TEXT, status INTEGER, current_bytes INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** A URI with an id adds "_id = ?" to the selection, and the id before its arguments. */
    private static String where(Uri uri, String selection) {
        // CONTENT_URI has one path segment, "share"; a row URI has two.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // For example, share/5 with "confirm = 0" gives "_id = ? AND (confirm = 0)". The
        // parentheses stop an OR in the caller's selection from escaping the id test.
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        // The id goes first to match the "_id = ?" that where puts first; share/5 with the args
        // ["x"] gives ["5", "x"].
        args[0] = uri.getLastPathSegment();
        for (int i = 0; i < count; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = mOpenHelper.getReadableDatabase().query(TABLE, projection,
                where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        // The notification URI is the whole table, so a change to any row tells this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
        Uri row = ContentUris.withAppendedId(CONTENT_URI, id);
        // The row URI is notified rather than CONTENT_URI; observers of CONTENT_URI hear it only
        // because they watch descendants.
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                args(uri, selectionArgs));
        // Notifies the URI as given: a table-wide update notifies CONTENT_URI, and a row update
        // notifies its row URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
                args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
