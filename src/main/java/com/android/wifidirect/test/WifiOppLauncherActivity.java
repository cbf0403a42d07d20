/*
 * Entry point for share intents. It reads one stream for ACTION_SEND or a list for
 * ACTION_SEND_MULTIPLE, passes them with the intent's MIME type to WifiTransferMgr, then opens
 * WifiDirectDeviceList.
 */
package com.android.wifidirect.test;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Takes the file or files another app shares, records them with WifiTransferMgr and opens the
 * peer list to pick the receiver.
 */
public class WifiOppLauncherActivity extends Activity {

    private static final String TAG = "WifiOppLauncherActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The type may be null when the sending app set none; it is passed on unchecked.
        String type = intent.getType();
        boolean saved = false;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                WifiTransferMgr.getInstance(this).saveSendingFileInfo(type, uri.toString());
                saved = true;
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                WifiTransferMgr.getInstance(this).saveSendingFileInfo(type, uris);
                saved = true;
            }
        }
        if (saved) {
            startActivity(new Intent(this, WifiDirectDeviceList.class));
        } else {
            Log.e(TAG, "nothing to share in " + intent);
        }
        // Finishing in every case leaves no screen of its own; the device list, when started, runs
        // as a separate activity.
        finish();
    }
}
