/*
 * Test helpers that run the app under Robolectric. They reset statics, start the launcher
 * activity, send the broadcasts the Wi-Fi P2P radio would send, set connection info on the shadow
 * P2P manager, and read the share table. Broadcasts and waits run the main looper, so receivers
 * and handlers act before a helper returns.
 */
package com.android.wifidirect.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.preference.PreferenceGroup;

import com.android.wifidirect.stubs.WifiP2pStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/** Drives the app as its user and the radio would, on Robolectric. */
final class AppDriver {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what the app keeps in statics, since Robolectric keeps them from test to test. */
    static void reset() throws Exception {
        // Nulls the INSTANCE field of WifiTransferMgr by reflection and empties the mClientIps map
        // of WifiConnectionListen, so no state is left from an earlier test.
        Field instance = WifiTransferMgr.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        Field clients = WifiConnectionListen.class.getDeclaredField("mClientIps");
        clients.setAccessible(true);
        ((java.util.Map<?, ?>) clients.get(WifiConnectionListen.getInstance(app()))).clear();
        Constants.mInfo = null;
        Constants.finalPeers = new WifiP2pDeviceList();
    }

    static WifiP2pDevice device(String name, String address, int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = status;
        return device;
    }

    /** Starts the list the way the launcher does. */
    static WifiDirectDeviceList launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        // Takes the package's first launcher activity and fails the test unless it is
        // WifiDirectDeviceList.
        String name = app().getPackageManager().queryIntentActivities(launch, 0).get(0)
                .activityInfo.name;
        assertEquals(WifiDirectDeviceList.class.getName(), name);
        return open(launch.setClassName(app(), name));
    }

    /** Opens the list with the intent, and this device's broadcast reaches it. */
    static WifiDirectDeviceList open(Intent intent) {
        // setup() takes the activity through create, start and resume before the broadcast below
        // is sent.
        WifiDirectDeviceList list = Robolectric.buildActivity(WifiDirectDeviceList.class, intent)
                .setup().get();
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("This phone", "02:00:00:00:00:01",
                        WifiP2pDevice.CONNECTED)));
        return list;
    }

    /** The next activity the app started for the class, passing over the others. */
    static Intent nextStarted(Class<?> activity) {
        // Each call removes one intent from the shadow's queue, so intents for other activities
        // are dropped, not kept for a later call.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(activity.getName())) {
                return intent;
            }
        }
        throw new AssertionError(activity.getName() + " not started");
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Idling the main looper runs the receivers and anything they post before the caller
        // checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The radio reports peers; the list redraws on the next broadcast. */
    static PreferenceGroup showPeers(WifiDirectDeviceList list, WifiP2pDevice... peers) {
        WifiP2pStandIn.setPeers(peers);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // Index 1 is the screen's second preference, taken as the group that holds the peers.
        return (PreferenceGroup) list.getPreferenceScreen().getPreference(1);
    }

    /** A group forms with its owner on 127.0.0.1, and the radio says so. */
    static void formGroup(WifiDirectDeviceList list, boolean owner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        // Loopback puts the group owner on this machine, so sockets to the owner reach a listener
        // in the same test.
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        // The shadow keys connection info by channel, so the list's own mChannel is read by
        // reflection.
        Field channel = WifiDirectDeviceList.class.getDeclaredField("mChannel");
        channel.setAccessible(true);
        ShadowWifiP2pManager radio = Shadow.extract(app().getSystemService(WifiP2pManager.class));
        radio.setConnectionInfo((WifiP2pManager.Channel) channel.get(list), info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network));
    }

    /**
     * The caller owns the cursor and must close it; rows come back in _id order.
     */
    static Cursor rows(String selection) {
        return app().getContentResolver().query(WifiShare.CONTENT_URI, null, selection, null,
                "_id");
    }

    static int count(String selection) {
        try (Cursor rows = rows(selection)) {
            return rows.getCount();
        }
    }

    /** Runs the main looper until the condition holds, for 30 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // After 30 s the loop ends without failing, so the caller has to assert the condition
        // itself.
        for (long end = System.currentTimeMillis() + 30000;
                !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives other threads, such as the service's listener and sender, time to
            // act between looper runs.
            Thread.sleep(10);
        }
    }
}
