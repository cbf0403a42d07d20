package com.android.wifidirect.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Told by SessionThread of an incoming file, it opens the screen where the user answers.
 */
public class WifiOppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.wififtp.intent.action.INCOMING_FILE_NOTIFICATION".equals(intent.getAction())) {
            Intent confirm = new Intent(context, WifiOppConfirmActivity.class);
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(confirm);
        }
    }
}
