/*
 * Copies one row of the share table into fields. The cursor must sit on a row and include every
 * column read, as a query with a null projection does, or getColumnIndexOrThrow throws
 * IllegalArgumentException.
 */
package com.android.wifidirect.test;

import android.database.Cursor;

/**
 * One share row as the service and SessionThread act on it.
 */
public class WifiOppShareInfo {

    public int mId;

    public String mUri;

    public String mHint;

    public String mMimetype;

    public long mTotalBytes;

    /**
     * 0 means waiting; WifiOppConfirmActivity writes 1 or 3, and a timeout writes 4.
     */
    public int mConfirm;

    public int mStatus;

    public WifiOppShareInfo(Cursor cursor) {
        mId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        mUri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
        mHint = cursor.getString(cursor.getColumnIndexOrThrow("hint"));
        mMimetype = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
        mTotalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes"));
        mConfirm = cursor.getInt(cursor.getColumnIndexOrThrow("confirm"));
        mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
    }
}
