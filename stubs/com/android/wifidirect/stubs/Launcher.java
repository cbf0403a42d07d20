// Stand-in for the phone's home screen, run on Robolectric: it starts the app's launcher activity
// as Android does, has the Wi-Fi Direct stand-in report one connected peer, and prints the
// entries the screen then shows. Run it with the README's start command.
package com.android.wifidirect.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceName = "Peer phone";
        peer.deviceAddress = "02:00:00:00:00:02";
        peer.status = WifiP2pDevice.CONNECTED;
        WifiP2pStandIn.setPeers(peer);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, found.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = Robolectric.buildActivity(
                Class.forName(found.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();

        // The radio reports its peers, then this device; the screen redraws on each.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        WifiP2pDevice me = new WifiP2pDevice();
        me.deviceName = "This phone";
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, me));
        ShadowLooper.idleMainLooper();

        System.out.println(screen.getTitle());
        print(((PreferenceActivity) screen).getPreferenceScreen(), "  ");
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference entry = group.getPreference(i);
            System.out.println(indent + entry.getTitle()
                    + (entry.getSummary() == null ? "" : " (" + entry.getSummary() + ")"));
            if (entry instanceof PreferenceGroup) {
                print((PreferenceGroup) entry, indent + "  ");
            }
        }
    }
}
