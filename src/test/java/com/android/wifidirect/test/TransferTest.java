package com.android.wifidirect.test;

import static com.android.wifidirect.test.AppDriver.app;
import static com.android.wifidirect.test.AppDriver.device;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The app sends to itself on 127.0.0.1: its sender on one side, its receiver on the other. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * Set by the first share call of a test and reused by later shares in the same test. tearDown
     * destroys it.
     */
    private ServiceController<WifiOppService> service;

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // Destroyed after each test that built it, because the next test builds its own
            // service.
            service.destroy();
        }
    }

    private static Uri file(String name, int size) throws Exception {
        // Seeding Random with the size makes the bytes repeatable for a given size. assertArrived
        // compares against the written file in any case.
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(app().getCacheDir(), name);
        Files.write(file.toPath(), data);
        return Uri.fromFile(file);
    }

    /** Another app shares with this one; the user taps the connected peer on the list. */
    private void share(Intent intent, boolean listening) throws Exception {
        // The intent must resolve to the launcher activity through the manifest's filters, just as
        // it would for a share from another app.
        assertEquals(WifiOppLauncherActivity.class.getName(), app().getPackageManager()
                .queryIntentActivities(intent, 0).get(0).activityInfo.name);
        Robolectric.buildActivity(WifiOppLauncherActivity.class, intent).setup();
        // The launcher starts the device list, and the test opens that activity from the started
        // intent so it can choose the peer.
        WifiDirectDeviceList list = AppDriver.open(AppDriver.nextStarted(WifiDirectDeviceList.class));
        if (service == null) {
            // Built from the service intent the launch started. create runs only onCreate;
            // onStartCommand waits for the startCommand call below.
            service = Robolectric.buildService(WifiOppService.class,
                    shadowOf(app()).getNextStartedService()).create();
        }
        if (listening) {
            // Only this call makes the service receive. Without it the send has nowhere to
            // connect, which unreadableFileAndUnreachableHostEndWithErrors relies on.
            service.startCommand(0, 1);
        }
        // Passing false makes this device a group client, so the tap sends to the group owner's
        // address.
        AppDriver.formGroup(list, false);
        list.onPreferenceTreeClick(list.getPreferenceScreen(), AppDriver.showPeers(list,
                device("Peer phone", "02:00:00:00:00:02", WifiP2pDevice.CONNECTED))
                .getPreference(0));
    }

    private void share(String type, Uri uri) throws Exception {
        // One file goes by ACTION_SEND with a single stream URI, and this overload always has the
        // service listening.
        share(new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri),
                true);
    }

    /** Another app shares the files at once, under the type. */
    private void share(String type, boolean listening, Uri... files) throws Exception {
        // ACTION_SEND_MULTIPLE carries the URIs as a list under the one type. Their order sets the
        // order of the resulting rows, which the tests read back.
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type).putParcelableArrayListExtra(
                Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(files))), listening);
    }

    /** The user answers the question about the inbound file with the button. */
    private void answer(int button, String name) throws Exception {
        // Waits until exactly one received row is still unanswered (confirm 0), which is the point
        // at which the question is raised.
        AppDriver.waitFor(() -> AppDriver.count("direction = 1 AND confirm = 0") == 1);
        // Idling the main looper lets the service start the confirm activity before the test looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        WifiOppConfirmActivity screen = Robolectric.buildActivity(WifiOppConfirmActivity.class,
                AppDriver.nextStarted(WifiOppConfirmActivity.class)).setup().get();
        // The question names only one file per batch. For photo.png plus note.txt it names
        // photo.png, and it names after.txt when the tool.bin ahead of it was refused.
        assertEquals("Receive " + name + " from This phone?",
                ((TextView) screen.findViewById(R.id.content)).getText().toString());
        screen.findViewById(button).performClick();
    }

    private static String statuses(String selection) {
        StringBuilder statuses = new StringBuilder();
        try (Cursor rows = AppDriver.rows(selection)) {
            while (rows.moveToNext()) {
                statuses.append(' ').append(rows.getString(rows.getColumnIndexOrThrow("status")));
            }
        }
        // Builds strings such as "200 200" in row order. trim drops the leading space, and no rows
        // give an empty string.
        return statuses.toString().trim();
    }

    /** Waits for the rows of the selection to end with these statuses. */
    private static void assertStatuses(String expected, String selection) throws Exception {
        // Polled because each side writes its status from its own thread. assertEquals then shows
        // what was actually seen if the statuses differ.
        AppDriver.waitFor(() -> expected.equals(statuses(selection)));
        assertEquals(expected, statuses(selection));
    }

    private static void assertArrived(Uri sent, Cursor row) throws Exception {
        // _data holds the received file's path, and its bytes must equal the sent file's bytes
        // exactly.
        assertArrayEquals(Files.readAllBytes(new File(sent.getPath()).toPath()), Files.readAllBytes(
                new File(row.getString(row.getColumnIndexOrThrow("_data"))).toPath()));
    }

    @Test
    public void sharedFileArrivesWholeAfterAccept() throws Exception {
        Uri note = file("note.txt", 1000);
        share("text/plain", note);
        answer(android.R.id.button1, "note.txt");

        assertStatuses("200", "direction = 0");
        assertStatuses("200", "direction = 1");
        Cursor row = AppDriver.rows("direction = 1");
        row.moveToFirst();
        assertEquals("note.txt", row.getString(row.getColumnIndexOrThrow("hint")));
        // Total and current bytes both equal the 1000 sent, so the size was announced and all of
        // it was counted.
        assertEquals(1000, row.getLong(row.getColumnIndexOrThrow("total_bytes")));
        assertEquals("text/plain", row.getString(row.getColumnIndexOrThrow("mimetype")));
        assertEquals("This phone", row.getString(row.getColumnIndexOrThrow("devicename")));
        assertEquals("wifi", row.getString(row.getColumnIndexOrThrow("destination")));
        // A single accepted file has confirm 1.
        assertEquals(1, row.getInt(row.getColumnIndexOrThrow("confirm")));
        assertEquals(1000, row.getLong(row.getColumnIndexOrThrow("current_bytes")));
        assertArrived(note, row);
    }

    @Test
    public void twoFilesSharedAtOnceArriveAfterOneQuestion() throws Exception {
        Uri photo = file("photo.png", 300000);
        Uri note = file("note.txt", 10);
        share("image/png", true, photo, note);
        answer(android.R.id.button1, "photo.png");

        assertStatuses("200 200", "direction = 0");
        assertStatuses("200 200", "direction = 1");
        Cursor rows = AppDriver.rows("direction = 1");
        rows.moveToFirst();
        assertArrived(photo, rows);
        rows.moveToNext();
        // The batch's second file arrives without a question of its own and carries confirm 2
        // rather than 1.
        assertEquals(2, rows.getInt(rows.getColumnIndexOrThrow("confirm")));
        assertArrived(note, rows);
    }

    @Test
    public void declinedFileIsRefusedAndLeftNowhereAndTheNextConnectionIsServed()
            throws Exception {
        share("text/plain", file("secret.txt", 500));
        answer(android.R.id.button2, "secret.txt");
        assertStatuses("490", "direction = 0");
        assertStatuses("490", "direction = 1");
        // The received folder stays empty, so a declined file isn't written, not even in part.
        assertEquals(0, app().getExternalFilesDir("received").list().length);

        Uri note = file("note.txt", 700);
        share("text/plain", note);
        answer(android.R.id.button1, "note.txt");
        // The earlier declined row stays, and the new accepted row follows it in row order.
        assertStatuses("490 200", "direction = 1");
        Cursor rows = AppDriver.rows("direction = 1 AND status = 200");
        rows.moveToFirst();
        assertArrived(note, rows);
    }

    @Test
    public void fileOfRefusedTypeGetsMimetypeErrorWithoutQuestionAndTheNextGoesOverANewConnection()
            throws Exception {
        Uri after = file("after.txt", 800);
        share("*/*", true, file("tool.bin", 100), after);
        answer(android.R.id.button1, "after.txt");

        assertStatuses("406 200", "direction = 0");
        // Only one received row exists, because the refused file leaves none.
        assertStatuses("200", "direction = 1");
        Cursor row = AppDriver.rows("direction = 1");
        row.moveToFirst();
        assertArrived(after, row);
    }

    /** Stands for a gallery app that shares a photo through its own provider. */
    public static class Gallery extends ContentProvider {

        /**
         * Static because Robolectric creates the provider itself. The test must set it before
         * setupContentProvider.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String order) {
            // Every query returns one DISPLAY_NAME row, whatever the URI or projection.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"holiday.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    @Test
    public void galleryPhotoArrivesUnderTheNameItsProviderGives() throws Exception {
        Uri photo = file("gallery-item", 5000);
        Gallery.photo = new File(photo.getPath());
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        share("image/jpeg", Uri.parse("content://gallery/media/42"));
        answer(android.R.id.button1, "holiday.jpg");

        assertStatuses("200", "direction = 0");
        assertStatuses("200", "direction = 1");
        Cursor row = AppDriver.rows("direction = 1");
        row.moveToFirst();
        // The file is saved under the provider's display name, not under gallery-item (where the
        // bytes come from) or 42 (the URI's last segment).
        assertEquals("holiday.jpg",
                new File(row.getString(row.getColumnIndexOrThrow("_data"))).getName());
        assertArrived(photo, row);
    }

    @Test
    public void unreadableFileAndUnreachableHostEndWithErrors() throws Exception {
        // Passing false leaves the service not listening. gone.txt is never written, so the first
        // file can't be read and the second finds no host to connect to.
        share("text/plain", false, Uri.fromFile(new File(app().getCacheDir(), "gone.txt")),
                file("note.txt", 10));
        assertStatuses("492 496", "direction = 0");
        assertFalse(new File(app().getExternalFilesDir("received"), "note.txt").exists());
    }

    /**
     * Collects msg.what from each message a session sends. assertFailedOnce empties it between
     * cases.
     */
    private final List<Integer> reports = new ArrayList<>();

    /** A receiving session on the connection the sender made, reporting to the test. */
    private SessionThread session(ServerSocket server) throws Exception {
        PowerManager power = app().getSystemService(PowerManager.class);
        // server.accept() blocks until a client connects, so every caller opens the sender socket
        // before calling this.
        SessionThread session = new SessionThread(new WifiOppTcpTransport(server.accept()), app(),
                power.newWakeLock(PowerManager.FULL_WAKE_LOCK, "test"),
                power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "test"));
        // The handler keeps only what, and the tests compare it with 2.
        session.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reports.add(msg.what);
            }
        });
        session.start();
        return session;
    }

    private void assertFailedOnce() throws Exception {
        // After the first report arrives, the sleep and idle give any second report time to land.
        // That makes the check require exactly one message with what 2, not just at least one.
        AppDriver.waitFor(() -> !reports.isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(2), reports);
        reports.clear();
    }

    @Test
    public void senderThatClosesOrBreaksTheConnectionIsReportedOnce() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Socket sender = new Socket("127.0.0.1", server.getLocalPort());
            session(server);
            // A plain close ends the sender's stream normally.
            sender.close();
            assertFailedOnce();

            sender = new Socket("127.0.0.1", server.getLocalPort());
            session(server);
            // A linger time of 0 makes close reset the connection rather than end it normally,
            // which covers the broken case.
            sender.setSoLinger(true, 0);
            sender.close();
            assertFailedOnce();
        }
    }

    @Test
    public void unreadableFileCountIsReportedAsFailed() throws Exception {
        try (ServerSocket server = new ServerSocket(0);
                Socket sender = new Socket("127.0.0.1", server.getLocalPort())) {
            session(server);
            PrintWriter out = new PrintWriter(sender.getOutputStream(), true);
            // The test plays the sender: after the connected command the session must reply with
            // the list command, and it then receives the four lines.
            out.println(Constants.FTP_COMMAND_CONNECTED);
            assertEquals(Constants.FTP_COMMAND_LIST, new BufferedReader(
                    new InputStreamReader(sender.getInputStream())).readLine());
            // The second line, "one", is not a number. The test expects the session to report what
            // 2 when it reads this line.
            out.println("note.txt\none\ntext/plain\nThis phone");
            AppDriver.waitFor(() -> !reports.isEmpty());
            assertEquals(Integer.valueOf(2), reports.get(0));
        }
    }

    @Test
    public void stopEndsASessionWaitingForTheSender() throws Exception {
        try (ServerSocket server = new ServerSocket(0);
                Socket sender = new Socket("127.0.0.1", server.getLocalPort())) {
            SessionThread session = session(server);
            // Gives the session time to start waiting on a sender that never writes.
            Thread.sleep(200);
            // stop runs on its own thread, so a hang shows up as a thread still alive after 5
            // seconds rather than as a stuck test.
            Thread stopping = new Thread(session::stop);
            stopping.start();
            stopping.join(5000);
            assertFalse(stopping.isAlive());
        }
    }
}
