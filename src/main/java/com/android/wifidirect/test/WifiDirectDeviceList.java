/*
 * Shows a preference screen of Wi-Fi Direct peers that are already connected; tapping one starts a
 * file transfer through WifiTransferMgr, while a separate item opens the system Wi-Fi Direct
 * settings. onCreate sets up the P2P channel, starts WifiOppService with op 1 and builds the list
 * from Constants.finalPeers. Between onResume and onPause a receiver handles P2P broadcasts,
 * restarts discovery and, once connected, hands connection info to the WifiConnectionListen
 * singleton. startTransfer then picks the remote IP: a group owner looks the chosen peer up in
 * WifiConnectionListen, and a client uses the owner's address.
 */
package com.android.wifidirect.test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
* Show the peer list and let user select the peer to transfer data
*/
public class WifiDirectDeviceList extends PreferenceActivity {

private static final String TAG = "WifiDirectDeviceList";

private static final String KEY_WIFI_OHTER = "wifi_other";

private static final String UP_ACTIVITY_PACKAGE = "com.android.settings";

/**
 * Activity opened by the "other device" item; it starts with CLEAR_TOP and this screen finishes.
 */
private static final String UP_ACTIVITY_CLASS = "com.android.settings.Settings$WifiP2pSettingsActivity";

private final IntentFilter mIntentFilter = new IntentFilter();

private WifiP2pDeviceList mPeers = new WifiP2pDeviceList();

private WifiManager mWifiMgr;

/**
 * Last reported info for this device; its name goes to WifiTransferMgr as the local name in
 * startTransfer, and its address is passed to WifiConnectionListen for the client's IP report.
 */
WifiP2pDevice mThisDevice;

private WifiP2pManager.Channel mChannel;

private WifiP2pManager mWifiP2pManager;

private PreferenceGroup mPeersGroup;

private Preference mOtherDevice;

private WifiP2pInfo mInfo;

private WifiP2pPeer mSelectedWifiPeer;

public void onCreate(Bundle icicle) {

    super.onCreate(icicle);

    addPreferencesFromResource(R.xml.wifi_p2p_settings);

    mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
    mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
    mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    mIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

    mWifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);

    if (mWifiP2pManager != null) {

        // Callbacks run on the main looper; if no channel can be made, mWifiP2pManager is set to
        // null so the discovery and peer requests that check it are skipped.
        mChannel = mWifiP2pManager.initialize(this, getMainLooper(), null);

        if (mChannel == null) {

            Log.e(TAG, "Failed to set up connection with wifi p2p service");
            mWifiP2pManager = null;
        }

    }
    else {
        Log.e(TAG, "mWifiP2pManager is null !");
    }

    Intent intent = new Intent();

    intent.setClass(this, WifiOppService.class);

    Bundle args = new Bundle();

    args.putInt("op", 1);

    intent.putExtras(args);

    startService(intent);

    // The "other device" item is added before the peers category, and setOrderingAsAdded keeps
    // that order on screen.
    AddOtherDeviceItem();

    updateDevicePref();
}

public void onResume() {

    super.onResume();

    // The receiver is active only while the activity is resumed, and discovery restarts on each
    // resume.
    registerReceiver(mReceiver, mIntentFilter);

    startSearch();

}

public void onPause() {

    super.onPause();

    unregisterReceiver(mReceiver);

}

private void startSearch() {

    if (mWifiP2pManager != null) {
        mWifiP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {

                Log.d(TAG, " discover successddddd ");
            }

            @Override
            public void onFailure(int reason) {

                Log.d(TAG, " discover fail " + reason);
            }
        });

    }

}

/**
 * Tapping the "other device" item opens the system settings, finishes and returns true. Tapping a
 * connected peer stops discovery, starts the transfer and finishes; tapping any other peer opens
 * WifiDeviceUnconnect with that peer's name. Both peer cases then fall through to the superclass.
 */
public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

    if (KEY_WIFI_OHTER.equals(preference.getKey())) {

        Intent intent = new Intent(Intent.ACTION_MAIN);

        intent.setClassName(UP_ACTIVITY_PACKAGE, UP_ACTIVITY_CLASS);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);

        finish();

        return true;
    }
    else if (preference instanceof WifiP2pPeer) {

        mSelectedWifiPeer = (WifiP2pPeer) preference;

        if (mSelectedWifiPeer.device.status == WifiP2pDevice.CONNECTED) {

            Log.v(TAG, "peerdeviceName = " + mSelectedWifiPeer.device);
            Log.v(TAG, "sendDeviceName = " + mThisDevice.deviceName);
            mWifiP2pManager.stopPeerDiscovery(mChannel, null);
            // mThisDevice must already have been set by a this-device broadcast. The
            // peer's address is what the group owner uses to find the client's IP.
            startTransfer(Constants.mInfo, mSelectedWifiPeer.device.deviceName,
                    mSelectedWifiPeer.device.deviceAddress);
            finish();
        }
        else {
            Intent in = new Intent(this, WifiDeviceUnconnect.class);

            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            in.putExtra("WifiDirect", "WiFi Direct");
            in.putExtra("deviceName", mSelectedWifiPeer.device.deviceName);
            startActivity(in);
        }

    }

    return super.onPreferenceTreeClick(preferenceScreen, preference);
}

private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {

            // The state broadcast carries no device, and this device stays as last reported.
            if (intent.hasExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE)) {
                mThisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            }
        }
        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

            Log.e(TAG, "WIFI_P2P_PEERS_CHANGED_ACTION");

            // After asking for peers through WifiPeersListen, the list is rebuilt right away from
            // Constants.finalPeers, not from the requested result.
            if (mWifiP2pManager != null) {
                WifiPeersListen wPeerListen = new WifiPeersListen();
                mWifiP2pManager.requestPeers(mChannel, wPeerListen);
            }
            updateDevicePref();
        }
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

            Log.e(TAG, "WIFI_P2P_CONNECTION_CHANGED_ACTION");

            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

            if (mWifiP2pManager != null) {
                WifiPeersListen wPeerListen = new WifiPeersListen();
                mWifiP2pManager.requestPeers(mChannel, wPeerListen);
            }

            // Connection info is requested only when the link is up; WifiConnectionListen then
            // starts its UDP receiver and, on a client, sends the client's IP.
            if (networkInfo.isConnected()) {

                Log.e(TAG, "network connected");

                mWifiP2pManager.requestConnectionInfo(mChannel, WifiConnectionListen
                        .getInstance(context));
            }
            else {

                Log.e(TAG, "network disconnected");
            }

        }
        else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            mThisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            // Gives WifiConnectionListen this device's P2P address to include in the client's IP
            // report.
            WifiConnectionListen.getInstance(context).SetMyWfdAddr(mThisDevice.deviceAddress);
            Log.d(TAG, "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
            updateDevicePref();
        }

    }
};

/**
 * Returns the trimmed lines of the file, or an empty list if it cannot be read; after a read error
 * it returns the lines read up to that point.
 */
public ArrayList<String> readLinesFromFile(String fileName) {

    InputStream ins = null;
    BufferedReader br = null;

    ArrayList<String> displayStrings = new ArrayList<String>();
    File file = new File(fileName);

    if (file.canRead() == false) {

        Log.d(TAG, "file can not read!! ");

        return displayStrings;
    }

    try {
        ins = new FileInputStream(file);

        br = new BufferedReader(new InputStreamReader(ins), Constants.bufferReader);

        String line = null;
        while ((line = br.readLine()) != null) {
            Log.d(TAG, "line is " + line);
            displayStrings.add(line.trim());
        }
    } catch (Exception e) {

        Log.d(TAG, "Unexpected error - Here is what I know: " + e.getMessage());
    }
    finally {

        try {

            ins.close();

            br.close();
        } catch (Exception e) {

        }

    }

    return displayStrings;

}

private void startTransfer(WifiP2pInfo info, String sendDeviceName,
        String selectedDeviceAddress) {

    WifiTransferMgr mOppManager = WifiTransferMgr.getInstance(this);

    if (info == null) {

        Log.d(TAG, "info = null");
        String errorMsg = getString(R.string.wifiDirect_Connection_failed);

        NewToast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
    }
    else {

        String hostIp = null;

        if (info.groupFormed && info.isGroupOwner) {

            hostIp = WifiConnectionListen.getInstance(this).GetClientIp(selectedDeviceAddress);

            if (hostIp == null || hostIp.equals(info.groupOwnerAddress.getHostAddress())) {

                NewToast.makeText(this,
                        getString(R.string.wifiDirect_Connection_failed), Toast.LENGTH_SHORT).show();

                return;
            }

        }
        else if (info.groupFormed) {

            hostIp = info.groupOwnerAddress.getHostAddress();

            Log.d(TAG, " startTransfer GO hostIp " + hostIp);

            if (hostIp.equals("::1")) {
                hostIp = "192.168.49.1";
            }
        }
        WifiTransferMgr.SetHostIp(hostIp);
        WifiTransferMgr.SetDeviceName(mThisDevice.deviceName, sendDeviceName);

        mOppManager.startTransfer();
    }
}
    /**
     * Returns true while the soft access point is enabling or enabled, and false when WifiManager
     * is unavailable.
     */
    public boolean isWifiApEnabled() {
        mWifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (mWifiMgr != null) {
            int wifiState = mWifiMgr.getWifiApState();
            Log.d(TAG ,"wifiState is: "+wifiState);
            if (wifiState == WifiManager.WIFI_AP_STATE_ENABLING || (wifiState == WifiManager.WIFI_AP_STATE_ENABLED)) {
                return true;
            }
        }
        return false;
    }

/**
 * Same rebuild as updateDevicePref, but from the given list, which also replaces mPeers; only
 * CONNECTED peers get an entry.
 */
public void onPeersAvailable(WifiP2pDeviceList peers) {

    PreferenceScreen preferenceScreen = getPreferenceScreen();

    preferenceScreen.setOrderingAsAdded(true);

    if (mPeersGroup != null) {

        mPeersGroup.removeAll();

    }
    else {
        mPeersGroup = new PreferenceCategory(this);
    }

    mPeersGroup.setTitle(R.string.wifi_preference_found_devices);
    mPeersGroup.setEnabled(true);

    preferenceScreen.addPreference(mPeersGroup);
    mPeers = peers;

    for (WifiP2pDevice peer : mPeers.getDeviceList()) {

        Log.e(TAG, "onPeersAvailable###########peer status = " + peer.status);

        if (peer.status == WifiP2pDevice.CONNECTED) {

            mPeersGroup.addPreference(new WifiP2pPeer(this, peer));
        }
        else {
            Log.e(TAG, "onPeersAvailable###########unconnected device status =  " + peer.status);
        }

    }
}

/**
 * Rebuilds the category from the shared Constants.finalPeers list; the category is cleared and
 * added again on each call, and only CONNECTED peers are listed.
 */
private void updateDevicePref() {

    mPeers = Constants.finalPeers;

    PreferenceScreen preferenceScreen = getPreferenceScreen();

    preferenceScreen.setOrderingAsAdded(true);

    if (mPeersGroup != null) {

        mPeersGroup.removeAll();

    }
    else {
        mPeersGroup = new PreferenceCategory(this);
    }

    mPeersGroup.setTitle(R.string.wifi_preference_found_devices);
    mPeersGroup.setEnabled(true);

    preferenceScreen.addPreference(mPeersGroup);

    for (WifiP2pDevice peer : mPeers.getDeviceList()) {

        Log.e(TAG,
                "updateDevicePref$$$$$$$$$$$$$$$$$$$$peer status = " + peer.status);

        if (peer.status == WifiP2pDevice.CONNECTED) {

            mPeersGroup.addPreference(new WifiP2pPeer(this, peer));
        }
        else {

            Log.e(TAG, "updateDevicePref$$$$$$$$$$$$$$$$$$$$unconnected device status =  "
                    + peer.status);
        }

    }
}

/**
 * Its key KEY_WIFI_OHTER is what onPreferenceTreeClick matches to open the system settings.
 */
private void AddOtherDeviceItem() {

    mOtherDevice = new Preference(this);

    if (mOtherDevice != null) {

        mOtherDevice.setTitle(R.string.wifi_preference_other_title);
    }

    mOtherDevice.setPersistent(true);

    mOtherDevice.setEnabled(true);

    mOtherDevice.setKey(KEY_WIFI_OHTER);

    getPreferenceScreen().addPreference(mOtherDevice);
}

}
