/*
 * Drives WifiDirectDeviceList through AppDriver by launching it, feeding it peers, forming a group
 * and tapping entries. It then checks what follows: the started service and activities, toasts,
 * and share-table rows. Each test starts from AppDriver.reset(). The peer field is a connected
 * device named Peer phone that several tests put on the list. Taps go through
 * onPreferenceTreeClick with the preference screen as the parent, as a click on the screen would.
 */
package com.android.wifidirect.test;

import static com.android.wifidirect.test.AppDriver.app;
import static com.android.wifidirect.test.AppDriver.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.wifidirect.stubs.WifiP2pStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PeerListTest {

    /**
     * JUnit builds a new test instance for each test method, so the status change one test makes
     * to this device can't reach another test.
     */
    private final WifiP2pDevice peer = device("Peer phone", "02:00:00:00:00:02",
            WifiP2pDevice.CONNECTED);

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
    }

    private void tap(WifiDirectDeviceList list, Preference entry) {
        list.onPreferenceTreeClick(list.getPreferenceScreen(), entry);
    }

    @Test
    public void launcherScreenStartsServiceAndDiscoveryAndListsConnectedPeers() {
        WifiDirectDeviceList list = AppDriver.launch();

        // The launch must have started WifiOppService with an op extra of 1. Because getIntExtra
        // defaults to 0, a missing extra fails this check.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(WifiOppService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("op", 0));
        assertTrue(WifiP2pStandIn.isDiscovering());
        // Entry 0 is the Other device entry. The found-devices group comes after it, at index 1,
        // as publicHelpersWorkAsWritten reads it.
        assertEquals("Other device", list.getPreferenceScreen().getPreference(0).getTitle());

        // Of these two peers only the connected one is listed. The AVAILABLE Far phone is left
        // out, so the group holds one entry.
        PreferenceGroup found = AppDriver.showPeers(list, peer,
                device("Far phone", "02:00:00:00:00:03", WifiP2pDevice.AVAILABLE));
        assertEquals("Found devices", found.getTitle());
        assertEquals(1, found.getPreferenceCount());
        assertEquals("Peer phone", found.getPreference(0).getTitle());
        assertEquals("Connected", found.getPreference(0).getSummary());
    }

    @Test
    public void otherDeviceOpensWifiDirectSettingsAndClosesTheList() {
        WifiDirectDeviceList list = AppDriver.launch();
        tap(list, list.getPreferenceScreen().getPreference(0));

        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals("com.android.settings.Settings$WifiP2pSettingsActivity",
                settings.getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void peerNoLongerConnectedOpensUnconnectScreenWithItsName() {
        WifiDirectDeviceList list = AppDriver.launch();
        Preference entry = AppDriver.showPeers(list, peer).getPreference(0);
        ((WifiP2pPeer) entry).device.status = WifiP2pDevice.AVAILABLE;
        tap(list, entry);

        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(WifiDeviceUnconnect.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent the list started, so the check covers the
        // hand-off from the list to the unconnect screen.
        WifiDeviceUnconnect screen = Robolectric.buildActivity(WifiDeviceUnconnect.class, intent)
                .setup().get();
        assertEquals("WiFi Direct",
                ((TextView) screen.findViewById(R.id.deviceNameTitle)).getText().toString());
        assertEquals("Peer phone",
                ((TextView) screen.findViewById(R.id.unconnectDeviceName)).getText().toString());
        screen.findViewById(android.R.id.button2).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tapWithoutConnectionInfoShowsConnectionFailedAndSendsNothing() throws Exception {
        WifiDirectDeviceList list = AppDriver.launch();
        // The radio reports its state again, which names no device.
        AppDriver.broadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(
                WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        // After a state broadcast that names no device, the tap has no connection info to send on.
        tap(list, AppDriver.showPeers(list, peer).getPreference(0));

        assertTrue(ShadowToast.showedCustomToast("Connection failed", R.id.newToastText));
        // The sleep gives any sender thread time to write a row before the count of all rows is
        // checked to be 0.
        Thread.sleep(200);
        assertEquals(0, AppDriver.count(null));
    }

    @Test
    public void groupOwnerSendsToTheClientIpItLearnedAndFailsWithoutOne() throws Exception {
        WifiDirectDeviceList list = AppDriver.launch();
        // Passing true makes this device the group owner. The list then has to look up the
        // client's own IP before it can send.
        AppDriver.formGroup(list, true);
        Preference entry = AppDriver.showPeers(list,
                device("Client phone", "02:00:00:00:00:77", WifiP2pDevice.CONNECTED))
                .getPreference(0);
        // No groupclient property names ...:77 yet, so the first tap fails and shows the toast.
        tap(list, entry);
        assertTrue(ShadowToast.showedCustomToast("Connection failed", R.id.newToastText));

        ShadowSystemProperties.override("wlan.p2p.groupclient1",
                "02:00:00:00:00:77 127.0.0.7");
        tap(list, entry);
        assertEquals("127.0.0.7", WifiTransferMgr.getHostIp());
        // The total is still one toast, so the second tap added none and did not fail.
        assertEquals(1, ShadowToast.shownToastCount());
        // The send runs off the test thread, so the Client phone row is polled for rather than
        // checked at once.
        AppDriver.waitFor(() -> AppDriver.count("rdevicename = 'Client phone'") == 1);
    }

    @Test
    public void publicHelpersWorkAsWritten() throws Exception {
        WifiDirectDeviceList list = AppDriver.launch();
        File file = new File(app().getCacheDir(), "lines.txt");
        // Each line is trimmed, so "  one " becomes "one", and the final newline adds no empty
        // entry.
        Files.write(file.toPath(), "  one \ntwo\n".getBytes());
        assertEquals(Arrays.asList("one", "two"), list.readLinesFromFile(file.getPath()));
        // A file that doesn't exist gives an empty list rather than an exception.
        assertTrue(list.readLinesFromFile(new File(app().getCacheDir(), "none").getPath())
                .isEmpty());

        assertFalse(list.isWifiApEnabled());

        // When fed straight to onPeersAvailable, an INVITED peer is dropped just as an AVAILABLE
        // one is. Only the connected Peer phone is listed.
        list.onPeersAvailable(new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(
                device("Far phone", "02:00:00:00:00:03", WifiP2pDevice.INVITED), peer))));
        PreferenceGroup found = (PreferenceGroup) list.getPreferenceScreen().getPreference(1);
        assertEquals(1, found.getPreferenceCount());
        assertEquals("Peer phone", found.getPreference(0).getTitle());
    }
}
