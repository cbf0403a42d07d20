/*
 * Checks the rows WifiTransferMgr writes to the WifiShare table, and how Constants updates rows
 * and matches mime types. setUp resets through AppDriver and registers a main-looper observer on
 * WifiShare.CONTENT_URI that also covers descendants. The observer collects the URI of every
 * change notice in heard, in the order they are delivered. The tests read rows back with
 * AppDriver.rows and AppDriver.count and check that a saved sending path survives resets.
 */
package com.android.wifidirect.test;

import static com.android.wifidirect.test.AppDriver.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareRecordsTest {

    /**
     * Filled by the observer on the main looper. It is read only inside or after waitFor, because
     * the notices arrive asynchronously.
     */
    private final List<Uri> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppDriver.reset();
        // Passing true also delivers changes on item URIs under the table. The last check of the
        // first test needs the item URI of an updated row.
        app().getContentResolver().registerContentObserver(WifiShare.CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        heard.add(uri);
                    }
                });
    }

    @Test
    public void transferRowsReadBackWholeAndStatusUpdatesOnlyItsRow() throws Exception {
        WifiTransferMgr manager = WifiTransferMgr.getInstance(app());
        WifiTransferMgr.SetDeviceName("This phone", "Peer phone");
        // Saving a single URI string gives one file, and startTransfer then writes one row for it.
        manager.saveSendingFileInfo("text/plain", "file:///sdcard/a.txt");
        manager.startTransfer();
        // Rows are written off the test thread, so the count is polled. The second batch brings
        // the total from 1 to 3.
        AppDriver.waitFor(() -> AppDriver.count(null) == 1);
        manager.saveSendingFileInfo("image/*", new ArrayList<>(Arrays.asList(
                Uri.parse("file:///sdcard/b.png"), Uri.parse("file:///sdcard/c.jpg"))));
        manager.startTransfer();
        AppDriver.waitFor(() -> AppDriver.count(null) == 3);

        Cursor rows = AppDriver.rows(null);
        String[][] expected = {{"file:///sdcard/a.txt", "text/plain"},
                {"file:///sdcard/b.png", "image/*"}, {"file:///sdcard/c.jpg", "image/*"}};
        // The value -1 means no batch row has been seen yet. The two rows of the second batch must
        // share one timestamp, and the single file's row has none: for example b.png sets
        // batchTime, then c.jpg must match it.
        long batchTime = -1;
        for (String[] row : expected) {
            rows.moveToNext();
            assertEquals(row[0], rows.getString(rows.getColumnIndexOrThrow("uri")));
            assertEquals(row[1], rows.getString(rows.getColumnIndexOrThrow("mimetype")));
            assertEquals("Wifi", rows.getString(rows.getColumnIndexOrThrow("destination")));
            assertEquals("Peer phone", rows.getString(rows.getColumnIndexOrThrow("rdevicename")));
            assertEquals(0, rows.getInt(rows.getColumnIndexOrThrow("direction")));
            int timestamp = rows.getColumnIndexOrThrow("timestamp");
            if (row[0].endsWith("a.txt")) {
                assertTrue(rows.isNull(timestamp));
            } else {
                assertTrue(batchTime == -1 || batchTime == rows.getLong(timestamp));
                batchTime = rows.getLong(timestamp);
            }
        }
        rows.moveToFirst();
        // Column 0 holds the id that wifiupdateShareStatus takes and that the row's item URI ends
        // with.
        int first = rows.getInt(0);

        rows.close();
        // Updating by that id must touch only the a.txt row, so afterwards exactly one row has a
        // non-null status.
        Constants.wifiupdateShareStatus(app(), first, 490);
        rows = AppDriver.rows("status IS NOT NULL");
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(490, rows.getInt(rows.getColumnIndexOrThrow("status")));
        assertEquals("file:///sdcard/a.txt", rows.getString(rows.getColumnIndexOrThrow("uri")));

        // The update's notice is the fourth one heard, and it names the row's own item URI rather
        // than the table URI.
        AppDriver.waitFor(() -> heard.size() == 4);
        assertEquals(Uri.parse(WifiShare.CONTENT_URI + "/" + first), heard.get(3));
    }

    @Test
    public void sharedFileIsStillPendingAfterTwoRestarts() throws Exception {
        WifiTransferMgr.getInstance(app()).saveSendingFileInfo("text/plain", "file:///sdcard/a.txt");
        // Each pass resets the app, so the saved path must survive a second reset and not just the
        // first.
        for (int restart = 0; restart < 2; restart++) {
            AppDriver.reset();
            assertEquals("file:///sdcard/a.txt",
                    WifiTransferMgr.getInstance(app()).getSendingPath());
        }
    }

    @Test
    public void mimeTypesMatchByWildcardOrExactly() {
        String[] types = Constants.ACCEPTABLE_SHARE_INBOUND_TYPES;
        assertTrue(Constants.mimeTypeMatches("image/png", types));
        assertTrue(Constants.mimeTypeMatches("application/pdf", types));
        assertFalse(Constants.mimeTypeMatches("application/octet-stream", types));
        assertTrue(Constants.mimeTypeMatches("application/json", new String[] {"*/json"}));
        assertFalse(Constants.mimeTypeMatches("image", new String[] {"*/*"}));
    }
}
