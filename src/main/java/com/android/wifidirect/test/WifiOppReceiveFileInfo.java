package com.android.wifidirect.test;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The file an inbound share is saved to, opened for writing.
 */
public class WifiOppReceiveFileInfo {

    private static final String TAG = "WifiOppReceiveFileInfo";

    public String mFileName;

    public long mLength;

    public FileOutputStream mOutputStream;

    public int mStatus;

    public WifiOppReceiveFileInfo(String fileName, long length, FileOutputStream outputStream) {
        mFileName = fileName;
        mLength = length;
        mOutputStream = outputStream;
    }

    public WifiOppReceiveFileInfo(int status) {
        mStatus = status;
    }

    /**
     * Makes a new file named after the row's hint in the received-files folder; an existing file
     * gets a numbered sibling, never an overwrite. Status 493 when there is no storage, 492 when
     * the file can't be made.
     */
    public static WifiOppReceiveFileInfo generateFileInfo(Context context, WifiOppShareInfo info) {
        File dir = context.getExternalFilesDir("received");
        if (dir == null) {
            return new WifiOppReceiveFileInfo(493);
        }
        String name = new File(info.mHint).getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        try {
            File file = new File(dir, name);
            for (int i = 1; !file.createNewFile(); i++) {
                file = new File(dir, base + "-" + i + extension);
            }
            return new WifiOppReceiveFileInfo(file.getPath(), info.mTotalBytes,
                    new FileOutputStream(file));
        } catch (IOException e) {
            Log.e(TAG, "can't make a file for " + name + ": " + e);
            return new WifiOppReceiveFileInfo(492);
        }
    }
}
