/*
 * Checks how WifiConnectionListen maps a peer's MAC address to an IP. It reads the mapping first
 * from the wlan.p2p.groupclient system properties, then from UDP text reports sent over loopback.
 * Each test starts from AppDriver.reset(). The first test forms a group as owner through the
 * device list before asking the listener; the second only hands the listener an empty WifiP2pInfo.
 * The report helper resends its datagrams until the listener has an entry for the expected
 * address, so neither test depends on when the listener starts receiving.
 */
package com.android.wifidirect.test;

import static com.android.wifidirect.test.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class ConnectionListenTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from AppDriver's reset state rather than from
        // what an earlier test left behind.
        AppDriver.reset();
    }

    /** Sends the reports from 127.0.0.1 until the listener, which may still be starting, hears. */
    private static void report(WifiConnectionListen listen, String address, String... texts)
            throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Each retry resends all the texts, so the listener may get duplicates. The wait ends
            // once any of them has produced an IP for the given address.
            AppDriver.waitFor(() -> {
                for (String text : texts) {
                    byte[] data = text.getBytes();
                    try {
                        socket.send(new DatagramPacket(data, data.length, socket.getLocalAddress(),
                                31250));
                    } catch (java.io.IOException e) {
                        // An IOException can't leave the lambda, so it is rethrown unchecked as an
                        // AssertionError.
                        throw new AssertionError(e);
                    }
                }
                // Only the given address ends the wait. A report meant to be dropped, such as the
                // one for ...:21, can never end it.
                return listen.GetClientIp(address) != null;
            });
        }
    }

    @Test
    public void formedGroupKeepsInfoAndOwnerLearnsClientsFromPropertiesAndUdp() throws Exception {
        WifiDirectDeviceList list = AppDriver.launch();
        AppDriver.formGroup(list, true);
        assertTrue(Constants.mInfo.isGroupOwner);
        assertEquals("127.0.0.1", Constants.mInfo.groupOwnerAddress.getHostAddress());

        WifiConnectionListen listen = WifiConnectionListen.getInstance(app());
        // Each value has the form "MAC IP". The lookups below ask in the reverse order, which
        // shows that matching is by MAC and not by the order of the entries.
        ShadowSystemProperties.override("wlan.p2p.groupclient1", "02:00:00:00:00:11 127.0.0.11");
        ShadowSystemProperties.override("wlan.p2p.groupclient2", "02:00:00:00:00:12 127.0.0.12");
        assertEquals("127.0.0.12", listen.GetClientIp("02:00:00:00:00:12"));
        assertEquals("127.0.0.11", listen.GetClientIp("02:00:00:00:00:11"));

        // A report is kept only from the address it claims.
        report(listen, "02:00:00:00:00:22", "127.0.0.9 02:00:00:00:00:21",
                "127.0.0.1 02:00:00:00:00:22");
        assertEquals("127.0.0.1", listen.GetClientIp("02:00:00:00:00:22"));
        assertNull(listen.GetClientIp("02:00:00:00:00:21"));
    }

    @Test
    public void reportWithoutAddressIsTheOldVersionEntry() throws Exception {
        WifiConnectionListen listen = WifiConnectionListen.getInstance(app());
        listen.onConnectionInfoAvailable(new android.net.wifi.p2p.WifiP2pInfo());
        // The report carries only an IP and no MAC. It still answers the lookup for ...:31, a MAC
        // that it never names.
        report(listen, "02:00:00:00:00:31", "127.0.0.1");
        assertEquals("127.0.0.1", listen.GetClientIp("02:00:00:00:00:31"));
    }
}
