/*
 * Checks that DbAdapter stores an Outbound as file-list rows and receiver rows found by the
 * outbound id, reads them back through a new connection, deletes single rows by row id, and clears
 * both tables. Outbounds come from ClientService.createResendOutbound with one Receiver for a
 * connected peer. The named files are never created, since only their absolute paths are stored
 * and compared.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.wifi.p2p.WifiP2pDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

    private Application app;
    private ClientService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ClientService.class).create().get();
    }

    /** An outbound as the app builds one to resend files to a receiver. */
    private Outbound outbound(String deviceName, String... names) {
        WifiP2pDevice dev = new WifiP2pDevice();
        // Every outbound uses the same MAC and CONNECTED status; only the device name tells the
        // receiver rows apart.
        dev.deviceAddress = "02:11:22:33:44:55";
        dev.deviceName = deviceName;
        dev.status = WifiP2pDevice.CONNECTED;
        ArrayList<File> files = new ArrayList<File>();
        for (String name : names) {
            files.add(new File(app.getFilesDir(), name));
        }
        return service.createResendOutbound(files, new Receiver(0, 0, new P2pDeviceInfo(dev), "Me", app));
    }

    /**
     * Collects one column from every row and closes the cursor; an empty cursor gives an empty
     * list because moveToFirst returns false.
     */
    private static ArrayList<String> column(Cursor c, String name) {
        ArrayList<String> values = new ArrayList<String>();
        for (boolean row = c.moveToFirst(); row; row = c.moveToNext()) {
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        c.close();
        return values;
    }

    @Test
    public void storedOutboundIsReadBackAfterReopening() {
        Outbound out = outbound("Peer", "a.jpg", "b.txt");
        Receiver r = out.getReceiverList().get(0);

        DbAdapter db = new DbAdapter(app).open();
        db.insertOutbound(out);
        db.close();

        // A new adapter is opened after closing, so the rows read below must have been written to
        // the database rather than kept in the adapter.
        db = new DbAdapter(app).open();
        assertEquals(Arrays.asList(new File(app.getFilesDir(), "a.jpg").getAbsolutePath(),
                new File(app.getFilesDir(), "b.txt").getAbsolutePath()),
                column(db.queryFilelistInfo(out.getId()), DbAdapter.KEY_FILE_PATH));
        // Read without moveToFirst, so these checks rely on queryReceiverInfo returning a cursor
        // already placed on its first row.
        Cursor c = db.queryReceiverInfo(out.getId());
        assertEquals(1, c.getCount());
        assertEquals("Peer", c.getString(c.getColumnIndexOrThrow(DbAdapter.KEY_DEVICE_NAME)));
        assertEquals(r.getStatus(), c.getInt(c.getColumnIndexOrThrow(DbAdapter.KEY_RECEIVER_STATUS)));
        // The total count equals the two files given, and the current count is zero because
        // nothing has been sent.
        assertEquals(2, c.getInt(c.getColumnIndexOrThrow(DbAdapter.KEY_TOTAL_COUNT)));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow(DbAdapter.KEY_CURRENT_COUNT)));
        c.close();
        db.close();
    }

    @Test
    public void deletesRemoveOnlyTheRowNamedAndClearEmptiesBothTables() {
        Outbound first = outbound("Peer", "a.jpg", "b.txt");
        Outbound second = outbound("Other", "c.png");
        DbAdapter db = new DbAdapter(app).open();
        db.insertOutbound(first);
        db.insertOutbound(second);

        // Each outbound reads back only its own rows.
        assertEquals(1, column(db.queryFilelistInfo(second.getId()), DbAdapter.KEY_FILE_PATH).size());
        assertEquals(Arrays.asList("Other"), column(db.queryReceiverInfo(second.getId()), DbAdapter.KEY_DEVICE_NAME));

        Cursor files = db.queryFilelistInfo(first.getId());
        // Again read straight from the returned cursor, which here holds a.jpg's row first.
        long fileRow = files.getLong(files.getColumnIndexOrThrow(DbAdapter.KEY_ROWID));
        files.close();
        assertTrue(db.deleteFilelistInfo(fileRow));
        // Deleting the same row id a second time returns false, so the delete methods report
        // whether a row was actually removed.
        assertFalse(db.deleteFilelistInfo(fileRow));
        // After a.jpg's row is gone, only b.txt remains for the first outbound.
        assertEquals(Arrays.asList(new File(app.getFilesDir(), "b.txt").getAbsolutePath()),
                column(db.queryFilelistInfo(first.getId()), DbAdapter.KEY_FILE_PATH));

        Cursor receivers = db.queryReceiverInfo(first.getId());
        long receiverRow = receivers.getLong(receivers.getColumnIndexOrThrow(DbAdapter.KEY_ROWID));
        receivers.close();
        assertTrue(db.deleteReceiverInfo(receiverRow));
        assertFalse(db.deleteReceiverInfo(receiverRow));
        assertEquals(0, column(db.queryReceiverInfo(first.getId()), DbAdapter.KEY_DEVICE_NAME).size());
        // The second outbound's receiver row survives the delete.
        assertEquals(1, column(db.queryReceiverInfo(second.getId()), DbAdapter.KEY_DEVICE_NAME).size());

        // clearDbTable empties both tables for every outbound, not just one.
        db.clearDbTable();
        assertEquals(0, column(db.queryFilelistInfo(second.getId()), DbAdapter.KEY_FILE_PATH).size());
        assertEquals(0, column(db.queryReceiverInfo(second.getId()), DbAdapter.KEY_DEVICE_NAME).size());
        db.close();
    }
}
