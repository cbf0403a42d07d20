package com.android.wifidirect.test;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Keeps the peer list it is given in Constants.finalPeers, which the list screen draws from.
 */
public class WifiPeersListen implements WifiP2pManager.PeerListListener {

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        Constants.finalPeers = peers;
    }
}
