package com.android.wifidirect.test;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;

/**
 * State shared by the screens and the service, and the lines of the exchange on TCP 7982.
 */
public class Constants {

    /** The last connection info, kept by WifiConnectionListen. */
    public static WifiP2pInfo mInfo;

    /** The last peer list, kept by WifiPeersListen and drawn by WifiDirectDeviceList. */
    public static WifiP2pDeviceList finalPeers = new WifiP2pDeviceList();

    public static final int bufferReader = 8192;

    public static final String FTP_COMMAND_CONNECTED = "CONNECTED";
    public static final String FTP_COMMAND_LIST = "LIST";
    public static final String FTP_COMMAND_MIMETYPE_ERROR = "MIMETYPE_ERROR";
    public static final String FTP_COMMAND_DOWNLOAD = "DOWNLOAD";
    public static final String FTP_COMMAND_READY = "READY";
    public static final String FTP_COMMAND_REJECT = "REJECT";
    public static final String FTP_COMMAND_FINISH = "FINISH";
    public static final String FTP_COMMAND_FILEERROR = "FILEERROR";
    public static final String FTP_COMMAND_DISCONNECT = "DISCONNECT";

    /** Bytes asked for by each read of a download. */
    public static final int OutputDataSize = 64 * 1024;

    /** Size of the download buffer: not smaller than OutputDataSize. */
    public static final int InputDataSize = 64 * 1024;

    public static final String[] ACCEPTABLE_SHARE_INBOUND_TYPES = {
            "image/*", "video/*", "audio/*", "text/*", "application/pdf", "application/zip",
            "application/vnd.android.package-archive",
    };

    /** True when type matches one of the patterns; "*" matches either half of a type. */
    public static boolean mimeTypeMatches(String type, String[] patterns) {
        String[] halves = type.split("/");
        for (String pattern : patterns) {
            String[] p = pattern.split("/");
            if (halves.length == 2 && p.length == 2
                    && (p[0].equals("*") || p[0].equals(halves[0]))
                    && (p[1].equals("*") || p[1].equals(halves[1]))) {
                return true;
            }
        }
        return false;
    }

    public static void wifiupdateShareStatus(Context context, int id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        context.getContentResolver().update(Uri.parse(WifiShare.CONTENT_URI + "/" + id), values,
                null, null);
    }
}
