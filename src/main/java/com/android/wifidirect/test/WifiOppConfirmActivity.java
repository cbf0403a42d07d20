/*
 * Finds the newest inbound row still waiting for an answer, shows its hint and sender device name,
 * and writes the user's choice back to that row. WifiOppService observes that change and hands the
 * answer to the waiting session.
 */
package com.android.wifidirect.test;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Asks the user to accept or decline the inbound file that waits for an answer (confirm 0).
 * Accept writes confirm 1, Decline 3; a row that has stopped waiting keeps its answer.
 */
public class WifiOppConfirmActivity extends Activity implements View.OnClickListener {

    private Uri mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_dialog);
        Cursor cursor = getContentResolver().query(WifiShare.CONTENT_URI, null,
                "direction = 1 AND confirm = 0", null, "_id DESC");
        // There is no waiting row, for instance after a timeout marked it confirm 4, so the screen
        // closes before anything is drawn.
        if (!cursor.moveToFirst()) {
            cursor.close();
            finish();
            return;
        }
        mUri = Uri.parse(WifiShare.CONTENT_URI + "/"
                + cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        ((TextView) findViewById(R.id.content)).setText(getString(
                R.string.incoming_file_confirm_content,
                cursor.getString(cursor.getColumnIndexOrThrow("hint")),
                cursor.getString(cursor.getColumnIndexOrThrow("devicename"))));
        cursor.close();
        findViewById(android.R.id.button1).setOnClickListener(this);
        findViewById(android.R.id.button2).setOnClickListener(this);
    }

    public void onClick(View v) {
        ContentValues values = new ContentValues();
        values.put("confirm", v.getId() == android.R.id.button1 ? 1 : 3);
        // mUri carries the row id, so WifiShare turns this into "_id = ? AND (confirm = 0)". The
        // update matches nothing once another writer has changed confirm.
        getContentResolver().update(mUri, values, "confirm = 0", null);
        finish();
    }
}
