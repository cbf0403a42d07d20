// Stand-in for the Wi-Fi Direct radio, which no machine here has. Robolectric's own shadow
// answers initialize, connect and requestConnectionInfo; this adds the three calls it leaves to
// throw: discoverPeers, stopPeerDiscovery, and requestPeers with the peers set by setPeers.
package com.android.wifidirect.stubs;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;

@Implements(WifiP2pManager.class)
public class WifiP2pStandIn extends ShadowWifiP2pManager {

    private static WifiP2pDeviceList peers = new WifiP2pDeviceList();

    private static boolean discovering;

    /** The peers that requestPeers reports from now on. */
    public static void setPeers(WifiP2pDevice... devices) {
        peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(devices)));
    }

    public static boolean isDiscovering() {
        return discovering;
    }

    @Implementation
    protected void discoverPeers(Channel channel, ActionListener listener) {
        discovering = true;
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(Channel channel, ActionListener listener) {
        discovering = false;
        succeed(listener);
    }

    /** Answers later on the main looper, as the radio's answer comes. */
    @Implementation
    protected void requestPeers(Channel channel, PeerListListener listener) {
        WifiP2pDeviceList answer = new WifiP2pDeviceList(peers);
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(answer));
    }

    private static void succeed(ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        peers = new WifiP2pDeviceList();
        discovering = false;
    }
}
