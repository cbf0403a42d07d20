/*
 * Wraps one accepted socket for SessionThread. Its streams come from the socket, and close shuts
 * the socket, which also ends both streams and makes a blocked read throw.
 */
package com.android.wifidirect.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * ObexTransport over a TCP socket.
 */
public class WifiOppTcpTransport implements ObexTransport {

    private final Socket mSocket;

    public WifiOppTcpTransport(Socket socket) {
        mSocket = socket;
    }

    public InputStream openInputStream() throws IOException {
        return mSocket.getInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return mSocket.getOutputStream();
    }

    public void close() throws IOException {
        mSocket.close();
    }
}
