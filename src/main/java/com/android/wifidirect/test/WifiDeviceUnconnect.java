/*
 * Screen for a peer that has no connection: the title comes from the "WifiDirect" extra, the
 * device name line from "deviceName", and its only button closes it.
 */
package com.android.wifidirect.test;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a peer that is not connected, by the extras "WifiDirect" and "deviceName".
 */
public class WifiDeviceUnconnect extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unconnect_device);
        ((TextView) findViewById(R.id.deviceNameTitle))
                .setText(getIntent().getStringExtra("WifiDirect"));
        ((TextView) findViewById(R.id.unconnectDeviceName))
                .setText(getIntent().getStringExtra("deviceName"));
        // A missing extra gives a null string, which setText shows as empty text.
        findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
