/*
 * A process-wide singleton exchanges IP addresses between Wi-Fi Direct group members over UDP port
 * 31250. When connection info arrives, it starts a background receiver thread that stores "ip
 * deviceAddress" datagrams from clients in a map keyed by device address. A client instead posts a
 * delayed message to its own handler thread, which sends the client's group-subnet IP and the
 * address set through SetMyWfdAddr to the group owner. GetClientIp later lets the group owner turn
 * a peer's device address into an IP, falling back to system properties. getInstance must be
 * called before any other method, since init creates the handler thread and the map.
 */
package com.android.wifidirect.test;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
* Listen to the WifiP2pInfo changed after the device connect to or disconnect
* from WFD group. On the same time the UDP server will start to listen to the
* group owner and the clients information.
*/
public class WifiConnectionListen implements WifiP2pManager.ConnectionInfoListener {

public static final String TAG = "WifiConnectionListen";

/**
 * Message code for EventHandler; the client's IP report is posted under this code 300 ms after
 * connection info shows the device is a client.
 */
private static final int DELAY_SEND_IP = 10;

/**
 * Size of both the send and receive buffers; a received datagram longer than 80 bytes is cut to
 * this length.
 */
private static final int MAX_DATA_PACKET_LENGTH = 80;

/**
 * Lets init run its setup only once per instance, so later getInstance calls keep the first
 * context, thread and map.
 */
private boolean mInitialized;

private HandlerThread mHandlerThread;

private EventHandler mHandler;

private Context mContext;

private static WifiConnectionListen INSTANCE;

private static Object INSTANCE_LOCK = new Object();

private UdpSReceiveIp mUdpReceiver;

/**
 * Maps a peer device address to its IP; the receiver thread writes it while GetClientIp reads it
 * from the caller's thread, hence the concurrent map.
 */
private ConcurrentHashMap<String, String> mClientIps;

/**
 * Static, so the value from SetMyWfdAddr is seen on the handler thread when the report is built;
 * until it is set, string concatenation puts the text "null" in the report.
 */
private static String myWfdAddr;

/**
 * Creates the instance lazily under the lock and calls init on every call; init acts only the
 * first time, so each returned object already has its thread and map.
 */
public static WifiConnectionListen getInstance(Context context) {

    synchronized (INSTANCE_LOCK) {

        if (INSTANCE == null) {

            INSTANCE = new WifiConnectionListen();
        }

        INSTANCE.init(context);

        return INSTANCE;
    }

}

public void SetMyWfdAddr(String wfdAddr) {

    Log.e(TAG, "SetMyWfdAddr clientAddr  wfdAddr: " + wfdAddr);

    myWfdAddr = wfdAddr;
}

/**
 * Starts one background HandlerThread whose looper backs mHandler; returns true in every case.
 */
private boolean init(Context context) {

    if (!mInitialized) {

        mInitialized = true;

        mContext = context;

        if (mHandlerThread == null) {

            mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);

            mHandlerThread.start();

            mHandler = new EventHandler(mHandlerThread.getLooper());
        }

        mClientIps = new ConcurrentHashMap<String, String>();
    }

    return true;
}

/**
 * Lookup order: the entry for the exact device address, then the "OldVersion" entry left by a
 * client that sent only its IP, then system properties wlan.p2p.groupclient1, 2, 3 and so on until
 * the first empty one. Each property is read as "deviceAddress ip"; if property 1 is "X Y" and
 * remoteAddr equals X, Y is returned and also cached under X. Returns null if nothing matches.
 */
public String GetClientIp(String remoteAddr) {
    String mClinetIp = null;

    // Only logs every cached entry; it does not affect the result.
    for (Iterator<String> keys = mClientIps.keySet().iterator(); keys.hasNext();) {
        String key = keys.next();
        String value = mClientIps.get(key);
        Log.e(TAG, " key: " + key + " value: " + value);
    }

    if (mClientIps.containsKey(remoteAddr)) {

        mClinetIp = mClientIps.get(remoteAddr);
    } else if (mClientIps.containsKey("OldVersion")) {
        mClinetIp = mClientIps.get("OldVersion");
    }

    if (mClinetIp == null) {
        int index = 1;
        while (true) {
            String prop = SystemProperties.get("wlan.p2p.groupclient" + index);

            Log.e(TAG, "wpr prop is" + prop);

            if (TextUtils.isEmpty(prop)) {
                break;
            }

            String ipStr[] = prop.split(" ");
            if (ipStr[0].equals(remoteAddr)) {

                mClinetIp = ipStr[1];
                mClientIps.put(ipStr[0], ipStr[1]);

            }

            // The loop goes on after a match, so a later property with the same address overwrites
            // both the result and the cached entry.
            index += 1;
        }
    }

    Log.e(TAG, " GetClientIp mClinetIp  : " + mClinetIp);

    return mClinetIp;
}

/**
 * Receives the result of requestConnectionInfo and stores it in Constants.mInfo for the later
 * transfer. Every device, owner or client, starts the receiver; startUdps does nothing once its
 * thread exists. Only a client in a formed group schedules its report to the owner's address.
 */
@Override
public void onConnectionInfoAvailable(WifiP2pInfo info) {

    Log.v(TAG, " isGroupOwner  : " + info.isGroupOwner);

    Constants.mInfo = info;

    if (mUdpReceiver == null) {
        mUdpReceiver = new UdpSReceiveIp(31250);
    }

    // UDP receive client info
    mUdpReceiver.startUdps();

    // The group-owner branch is empty: the owner only waits for client reports.
    if (info.groupFormed && info.isGroupOwner) {

    } else if (info.groupFormed) {

        // clinet send udp to GO
        Message msg = mHandler.obtainMessage(DELAY_SEND_IP,
                info.groupOwnerAddress.getHostAddress());
        mHandler.sendMessageDelayed(msg, 300);
    }

}

/**
 * Returns the host address of the first non-loopback interface address whose text contains
 * "192.168.49", or null if there is none or listing the interfaces fails.
 */
private String getLocalIPAddress() {
    try {

        for (Enumeration<NetworkInterface> en = NetworkInterface
                .getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();

            for (Enumeration<InetAddress> enumIpAddr = intf
                    .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();

                if (!inetAddress.isLoopbackAddress()
                        && inetAddress.toString().contains("192.168.49")) {

                    return inetAddress.getHostAddress();
                }
            }
        }

    } catch (SocketException ex) {
        Log.e(TAG, ex.toString());
    }

    return null;
}

/**
 * Accepts a packet only when its sender IP equals the IP text it claims, so a datagram can
 * register only its own source address.
 */
private static boolean isFromAddress(DatagramPacket packet, String ip) {
    InetAddress source = packet.getAddress();
    return source != null && ip != null && ip.equals(source.getHostAddress());
}

/**
 * One-shot thread that sends a single datagram to the group owner on port 31250 and then closes
 * its socket.
 */
private class UdpCSendIp extends Thread {

    private DatagramSocket udpSocket;

    private String dataString;

    private byte[] buffer = new byte[MAX_DATA_PACKET_LENGTH];

    private String groupOwnerIp;

    public UdpCSendIp(String clientInfo, String goIp) {

        dataString = clientInfo;
        groupOwnerIp = goIp;
    }

    @Override
    public void run() {

        DatagramPacket dataPacket = null;

        try {

            udpSocket = new DatagramSocket();

            udpSocket.setReuseAddress(true);

            // Connecting fixes the remote endpoint; the packet address and port set below name the
            // same owner and port, which send requires for a connected socket.
            udpSocket.connect(InetAddress.getByName(groupOwnerIp), 31250);

            dataPacket = new DatagramPacket(buffer, buffer.length);

            // Encodes with the platform default charset; the receiver decodes with new String,
            // which also uses the default.
            byte[] data = dataString.getBytes();

            Log.d(TAG, "data length: " + data.length);

            dataPacket.setData(data);

            dataPacket.setLength(data.length);

            dataPacket.setPort(31250);

            InetAddress broadcastAddr = InetAddress.getByName(groupOwnerIp);

            dataPacket.setAddress(broadcastAddr);

        } catch (Exception e) {

            Log.e(TAG, "1" + e.toString());
        }

        try {

            Log.e(TAG, " udpSocket.send(dataPacket); :");

            udpSocket.send(dataPacket);

        } catch (Exception e) {

            Log.e(TAG, "2" + e.toString());
        }

        if (udpSocket != null) {

            udpSocket.close();
        }
    }
}

/**
 * Owns the listening socket and the thread that reads client reports into mClientIps; start and
 * stop are synchronized so they cannot interleave on mUdpSThread.
 */
private class UdpSReceiveIp {

    private DatagramSocket udpServerSocket;

    private DatagramPacket udpPacket;

    private byte[] data;

    private boolean mInterrupted = false;

    private Thread mUdpSThread = null;

    private final int mUdpPort;

    private String ipString;

    public UdpSReceiveIp(int port) {
        mUdpPort = port;
    }

    public synchronized void startUdps() {

        if (mUdpSThread == null) {

            mInterrupted = false;

            mUdpSThread = new Thread(TAG) {

                @Override
                public void run() {

                    Log.e(TAG, "startUdps");

                    try {

                        // If binding fails, mInterrupted is set, the receive loop below never runs
                        // and the thread ends.
                        udpServerSocket = new DatagramSocket(mUdpPort);

                        udpServerSocket.setReuseAddress(true);

                    } catch (SocketException e1) {

                        mInterrupted = true;

                        Log.e(TAG, "3" + e1.toString());
                    }

                    data = new byte[MAX_DATA_PACKET_LENGTH];

                    udpPacket = new DatagramPacket(data, data.length);

                    while (!mInterrupted) {
                        try {

                            Log.e(TAG, "udpServerSocket.receive(udpPacket)");

                            // A failed receive, for example after stopUdpS closes the socket, is
                            // only logged; the loop ends once mInterrupted is true.
                            udpServerSocket.receive(udpPacket);

                        } catch (Exception e) {

                            Log.e(TAG, "4" + e.toString());
                        }

                        if (udpPacket.getLength() != 0) {

                            ipString = new String(data, 0, udpPacket.getLength());

                            Log.e(TAG, "Client ipString :" + ipString);

                            String[] arrays = ipString.split(" ");

                            if (arrays.length >= 2) {

                                Log.e(TAG, "arrays[0]  :" + arrays[0]
                                        + " arrays[1]:" + arrays[1]);

                                if (arrays[0] != null && arrays[1] != null
                                        && isFromAddress(udpPacket, arrays[0])) {
                                    mClientIps.put(arrays[1], arrays[0]);
                                }

                            }
                            else {
                                Log.e(TAG, "arrays[0]  :" + arrays[0]);
                                if (isFromAddress(udpPacket, arrays[0])) {
                                    mClientIps.put("OldVersion", arrays[0]);
                                }
                            }
                            // receive shrinks the packet length to the last datagram's size, so it
                            // is reset to the full buffer before the next receive.
                            udpPacket.setLength(MAX_DATA_PACKET_LENGTH);
                        }

                    }

                }
            };

            mInterrupted = false;
            mUdpSThread.start();
        }
    }

    /**
     * Sets the stop flag, closes the socket so a blocked receive returns, then waits for the
     * thread; mUdpSThread is cleared only after join, so if the wait is interrupted a later
     * startUdps starts no new thread.
     */
    public synchronized void stopUdpS() {

        if (mUdpSThread != null) {

            Log.i(TAG, "stopping Accept Thread");
            mInterrupted = true;
            Log.v(TAG, "close mTcpServerSocket");

            if (udpServerSocket != null) {

                udpServerSocket.close();
            }
            try {
                mUdpSThread.interrupt();
                Log.v(TAG, "waiting for thread to terminate");
                mUdpSThread.join();
                mUdpSThread = null;
            } catch (InterruptedException e) {

                Log.v(TAG, "mUdpSThread Interrupted waiting for Accept Thread to join");
            }
        }

    }

}

/**
 * Runs on mHandlerThread; DELAY_SEND_IP builds "localIp wfdAddr" and starts a UdpCSendIp to the
 * owner IP carried in msg.obj.
 */
private class EventHandler extends Handler {

    public EventHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {

            case DELAY_SEND_IP:

                String owerIp = (String) msg.obj;

                String clientAddr = getLocalIPAddress();

                clientAddr = clientAddr + " " + myWfdAddr;

                Log.e(TAG, "DELAY_SEND_IP clientAddr  : " + clientAddr);

                Log.e(TAG, "us  : " + mUdpReceiver);

                UdpCSendIp uc = new UdpCSendIp(clientAddr, owerIp);

                uc.start();

                break;

            default:
                break;
        }

    }

}

}
