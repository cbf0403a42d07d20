/*
 * A started service with two roles. On an op-1 start it binds port 7982, and a listener thread
 * accepts one socket at a time, runs a SessionThread on it and blocks until closeSession frees it.
 * A content observer passes each inbound row's answer to the waiting session. The same observer
 * starts a sender thread that takes unsent outbound rows oldest first, marks each 192, sends it
 * over a reused connection and writes its final status. The full wake lock is acquired per
 * accepted connection, and both locks are released in closeSession.
 */
package com.android.wifidirect.test;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

/**
 * With op 1, receives files on TCP port 7982, one connection at a time, each through a
 * SessionThread; it hands the session the user's answer for its inbound row. It also sends the
 * outbound share rows to WifiTransferMgr.getHostIp() on the same port.
 */
public class WifiOppService extends Service {

    private static final String TAG = "WifiOppService";

    private static final int PORT = 7982;

    private ServerSocket mServerSocket;

    private Thread mListener;

    /**
     * Starts with zero permits, so the listener blocks after starting a session until closeSession
     * releases one.
     */
    private final Semaphore mSessionEnded = new Semaphore(0);

    private volatile SessionThread mSession;

    private volatile ObexTransport mTransport;

    private PowerManager.WakeLock mWakeLock;

    private PowerManager.WakeLock mPartialWakeLock;

    /** The inbound row whose answer was last handed to a session. */
    private int mHandedId;

    /**
     * Set in startSender and cleared in nextOutbound, both synchronized on the service, so
     * startSender only starts a new sender after the running one has found no rows left.
     */
    private Thread mSender;

    /** Takes SessionThread's messages: 0 complete, 1 disconnected, 2 failed, 3 rejected, 4 timeout. */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            WifiOppShareInfo info = (WifiOppShareInfo) msg.obj;
            // && binds tighter than ||, so every disconnect (1) closes the session, but a failure
            // (2) does so only with no row or with status 490, 496 or 497. Messages 0 and 3 change
            // nothing here.
            if (msg.what == 1 || msg.what == 2 && (info == null || info.mStatus == 490
                    || info.mStatus == 496 || info.mStatus == 497)) {
                closeSession();
            } else if (msg.what == 4) {
                // A timeout marks every inbound row still waiting as confirm 4. That change
                // reaches mObserver, whose handOverAnswer then hands the newest of those rows to
                // the session, because 4 is non-zero.
                ContentValues values = new ContentValues();
                values.put("confirm", 4);
                getContentResolver().update(WifiShare.CONTENT_URI, values,
                        "direction = 1 AND confirm = 0", null);
            }
        }
    };

    /**
     * Runs on the main looper for any change under CONTENT_URI, including the service's own status
     * writes. That is why handOverAnswer skips rows already handed over and startSender does
     * nothing while a sender runs.
     */
    private final ContentObserver mObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            handOverAnswer();
            startSender();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
        mWakeLock.setReferenceCounted(false);
        mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mPartialWakeLock.setReferenceCounted(false);
        // The true flag covers row URIs such as CONTENT_URI/5, which WifiShare notifies on insert
        // and on row updates.
        getContentResolver().registerContentObserver(WifiShare.CONTENT_URI, true, mObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The mServerSocket check keeps repeated op-1 starts from binding a second listener; other
        // starts do nothing here.
        if (intent != null && intent.getIntExtra("op", 0) == 1 && mServerSocket == null) {
            try {
                ServerSocket server = new ServerSocket();
                server.setReuseAddress(true);
                server.bind(new InetSocketAddress(PORT));
                mServerSocket = server;
                mListener = new Listener();
                mListener.start();
            } catch (IOException e) {
                Log.e(TAG, "can't listen on " + PORT + ": " + e);
            }
        }
        // If the process is killed, the last intent is delivered again, so an op-1 start binds the
        // port again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        if (mServerSocket != null) {
            try {
                // Closing the socket makes the blocked accept throw, and the interrupt wakes a
                // listener waiting on mSessionEnded; either one ends its loop.
                mServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e);
            }
            mListener.interrupt();
        }
        closeSession();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Takes one connection at a time; the next waits until closeSession ends this one. */
    private class Listener extends Thread {

        Listener() {
            super("WifiOppListener");
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Blocks until a peer connects. mTransport is set before mSession, so
                    // closeSession finds the transport of the session it ends.
                    Socket socket = mServerSocket.accept();
                    mTransport = new WifiOppTcpTransport(socket);
                    SessionThread session = new SessionThread(mTransport, WifiOppService.this,
                            mWakeLock, mPartialWakeLock);
                    session.setHandler(mHandler);
                    mWakeLock.acquire();
                    mSession = session;
                    session.start();
                    // Waits here until closeSession releases a permit, so the next accept happens
                    // only after this session is closed.
                    mSessionEnded.acquire();
                }
            } catch (IOException | InterruptedException e) {
                Log.v(TAG, "listener stopped: " + e);
            }
        }
    }

    /** The transport is closed first, so that stop() doesn't wait on a blocked read. */
    private void closeSession() {
        if (mSession == null) {
            return;
        }
        try {
            mTransport.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e);
        }
        mSession.stop();
        mSession = null;
        // Drops session messages still queued, so a late message cannot act on the next session.
        mHandler.removeCallbacksAndMessages(null);
        mWakeLock.release();
        mPartialWakeLock.release();
        mSessionEnded.release();
    }

    /**
     * Once the newest inbound row that hasn't run is answered (confirm 1, 3 or 4) or was inserted
     * as 2, the session gets its file and goes on.
     */
    private void handOverAnswer() {
        // Rows whose status is still NULL have not run yet; with newest first, only the most
        // recent unrun inbound row is considered.
        Cursor cursor = getContentResolver().query(WifiShare.CONTENT_URI, null,
                "direction = 1 AND status IS NULL", null, "_id DESC");
        if (cursor.moveToFirst()) {
            WifiOppShareInfo info = new WifiOppShareInfo(cursor);
            SessionThread session = mSession;
            // Confirm 0 means still waiting. The id check stops a second hand-over when later
            // updates of the same row fire the observer again.
            if (session != null && info.mConfirm != 0 && info.mId != mHandedId) {
                mHandedId = info.mId;
                // The file info carries status 493 or 492 when no file could be made; the session
                // receives it and is unblocked either way.
                session.setFileInfo(WifiOppReceiveFileInfo.generateFileInfo(this, info), info);
                session.unblock();
            }
        }
        cursor.close();
    }

    private synchronized void startSender() {
        if (mSender == null) {
            // nextOutbound marks the row 192 before the thread starts, so its status is no longer
            // NULL and the observer's next call won't pick it again.
            WifiOppShareInfo first = nextOutbound();
            if (first != null) {
                mSender = new Sender(first);
                mSender.start();
            }
        }
    }

    /** The oldest outbound row not yet sent, marked running; null ends the sender. */
    private synchronized WifiOppShareInfo nextOutbound() {
        Cursor cursor = getContentResolver().query(WifiShare.CONTENT_URI, null,
                "direction = 0 AND status IS NULL", null, "_id");
        WifiOppShareInfo info = null;
        if (cursor.moveToFirst()) {
            info = new WifiOppShareInfo(cursor);
            Constants.wifiupdateShareStatus(this, info.mId, 192);
        } else {
            // Cleared under the same lock as startSender, so the next change can start a new
            // sender once this one has no rows left.
            mSender = null;
        }
        cursor.close();
        return info;
    }

    /** Sends the outbound rows over one connection, ending each with a status. */
    private class Sender extends Thread {

        private final WifiOppShareInfo mFirst;

        private Socket mSocket;

        private BufferedReader mIn;

        private PrintWriter mOut;

        Sender(WifiOppShareInfo first) {
            super("WifiOppSender");
            mFirst = first;
        }

        @Override
        public void run() {
            // Each later row comes from nextOutbound, so rows added during a send go out after it
            // on the same connection; null ends the loop.
            for (WifiOppShareInfo info = mFirst; info != null; info = nextOutbound()) {
                int status;
                try {
                    status = send(info);
                } catch (IOException | NumberFormatException e) {
                    Log.e(TAG, "sending " + info.mUri + ": " + e);
                    // Any I/O or parse failure marks the row 496 and drops the socket, so the next
                    // row opens a new connection.
                    status = 496;
                    close();
                }
                Constants.wifiupdateShareStatus(WifiOppService.this, info.mId, status);
            }
            if (mSocket != null) {
                disconnect();
            }
        }

        /** Ends the connection the way SessionThread expects: DISCONNECT, then close. */
        private void disconnect() {
            mOut.println(Constants.FTP_COMMAND_DISCONNECT);
            close();
        }

        private void close() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close: " + e);
            }
            mSocket = null;
        }

        /** The sender's side of the exchange that SessionThread serves, for one file. */
        private int send(WifiOppShareInfo info) throws IOException {
            Uri uri = Uri.parse(info.mUri);
            AssetFileDescriptor file;
            try {
                file = getContentResolver().openAssetFileDescriptor(uri, "r");
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "can't read " + info.mUri + ": " + e);
                // An unreadable URI fails only this row, with 492; the connection, if open, stays
                // for the next row.
                return 492;
            }
            try (InputStream data = file.createInputStream()) {
                if (mSocket == null) {
                    // Connects on the first row or after a close; later rows reuse the socket, and
                    // each one starts with CONNECTED.
                    mSocket = new Socket(WifiTransferMgr.getHostIp(), PORT);
                    mIn = new BufferedReader(new InputStreamReader(mSocket.getInputStream()),
                            Constants.bufferReader);
                    mOut = new PrintWriter(mSocket.getOutputStream(), true);
                }
                mOut.println(Constants.FTP_COMMAND_CONNECTED);
                if (!Constants.FTP_COMMAND_LIST.equals(readLine(mIn))) {
                    throw new IOException("no " + Constants.FTP_COMMAND_LIST);
                }
                // Sent in order: name, batch size, MIME type and sender device name. The receiver
                // answers MIMETYPE_ERROR or DOWNLOAD.
                mOut.println(name(uri));
                mOut.println(WifiTransferMgr.getInstance(WifiOppService.this).getBatchSize());
                mOut.println(info.mMimetype);
                mOut.println(WifiTransferMgr.getSendDeviceName());
                String line = readLine(mIn);
                if (Constants.FTP_COMMAND_MIMETYPE_ERROR.equals(line)) {
                    // The receiver ends that connection; the next row goes over a new one.
                    disconnect();
                    return 406;
                } else if (!Constants.FTP_COMMAND_DOWNLOAD.equals(line)) {
                    throw new IOException("no " + Constants.FTP_COMMAND_DOWNLOAD);
                }
                mOut.println(Constants.FTP_COMMAND_READY);
                readLine(mIn);
                mOut.println(file.getLength());
                line = readLine(mIn);
                if (Constants.FTP_COMMAND_REJECT.equals(line)) {
                    return 490;
                }
                // The receiver replies with the byte offset to start from. For example, a
                // 100000-byte file with the reply 40000 skips 40000 bytes and sends the last
                // 60000, in reads of at most 65536 bytes.
                long offset = Long.parseLong(line);
                if (data.skip(offset) != offset) {
                    throw new IOException("can't start at " + offset);
                }
                // Raw bytes go straight to the socket stream. mOut auto-flushes on each println,
                // so no earlier line is left behind them.
                OutputStream raw = mSocket.getOutputStream();
                byte[] buffer = new byte[Constants.OutputDataSize];
                for (int count; (count = data.read(buffer)) > 0;) {
                    raw.write(buffer, 0, count);
                }
                raw.flush();
                line = readLine(mIn);
                if (Constants.FTP_COMMAND_FINISH.equals(line)) {
                    return 200;
                } else if (Constants.FTP_COMMAND_FILEERROR.equals(line)) {
                    // After FILEERROR, the next line is the status the receiver chose. A
                    // non-number throws NumberFormatException, which run turns into 496.
                    return Integer.parseInt(readLine(mIn));
                }
                throw new IOException("no " + Constants.FTP_COMMAND_FINISH);
            }
        }
    }

    /**
     * SessionThread names and types the file from the path line's last segment, so a content
     * URI is sent as the name its provider gives; other URIs as they are.
     */
    private String name(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // The provider may return no cursor or no display name; either case falls back to the
            // full URI string.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        return uri.toString();
    }

    private static String readLine(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line == null) {
            // A closed connection becomes an EOFException, which is an IOException, so the caller
            // marks the row 496 rather than dealing with null.
            throw new EOFException("connection closed");
        }
        return line;
    }
}
