package com.android.wifidirect.test;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.preference.Preference;

/**
 * A peer on the list: its name, and its status as the array wifi_p2p_status words it.
 */
public class WifiP2pPeer extends Preference {

    public WifiP2pDevice device;

    public WifiP2pPeer(Context context, WifiP2pDevice dev) {
        super(context);
        device = dev;
        setTitle(device.deviceName);
        setSummary(context.getResources().getStringArray(R.array.wifi_p2p_status)[device.status]);
    }
}
