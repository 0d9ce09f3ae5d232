/*
 * Starts DeviceSelectActivity from a share intent, answers the device picker it opens for a
 * result, and then follows the transfer in ClientService through PeerLink. The tests cover the
 * main picker action and a fallback to the platform picker action when only that one resolves.
 * They also cover a cancelled picker, after which the Wi-Fi state the activity found is put back,
 * and a device-policy provider whose answer stops the activity before any picker opens. Each test
 * sets the link state itself because they need different states, and tearDown closes the link
 * against the service.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Sharing from the share sheet through the device picker to ClientService. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSelectActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private PeerLink link;
    private ClientService service;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        link = new PeerLink(tmp.getRoot());
        service = PeerLink.service(app);
    }

    @After
    public void tearDown() throws Exception {
        link.close(service);
    }

    /**
     * Each call creates a.txt in the temporary folder, and newFile fails if the file exists, so a
     * test can call this only once; setup() takes the activity through create, start and resume,
     * and by then the picker has been started.
     */
    private Activity share() throws Exception {
        File f = tmp.newFile("a.txt");
        Files.write(f.toPath(), "hello".getBytes());
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        return Robolectric.buildActivity(DeviceSelectActivity.class, send).setup().get();
    }

    /** The picker hands back the peer as the chosen device. */
    private static void choosePeer(Activity activity, Intent picker) {
        ArrayList<WifiP2pDevice> chosen = new ArrayList<WifiP2pDevice>();
        chosen.add(PeerLink.device(WifiP2pDevice.CONNECTED));
        // The single CONNECTED peer goes back as a WifiP2pDeviceList under the extra key that the
        // activity reads.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("com.android.settings.wifi.p2p.WifiP2pDeviceList", new WifiP2pDeviceList(chosen)));
    }

    @Test
    public void chosenDeviceGetsTheSharedFile() throws Exception {
        PeerLink.setLink(app, true);
        Activity activity = share();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric does not check whether an activity resolves by default, so the main picker
        // action is started even though nothing handles it here.
        assertEquals("com.samsung.settings.WIFI_DIRECT_DEVICE_PICKER", picker.intent.getAction());

        choosePeer(activity, picker.intent);

        // The activity finishes as soon as it hands the choice over; the transfer then runs in the
        // service.
        assertTrue(activity.isFinishing());
        Receiver r = PeerLink.runToEnd(PeerLink.outbounds().get(0));
        assertEquals(Receiver.STATUS_COMPLETED, r.getStatus());
        assertTrue(new File(link.inbox, "a.txt").exists());
    }

    @Test
    public void cancelledPickerPutsWifiBackAndSendsNothing() throws Exception {
        PeerLink.setLink(app, false);
        // Wi-Fi starts off and is then switched on behind the activity, so a cancelled picker has
        // to turn it off again.
        wifi.setWifiEnabled(false);
        Activity activity = share();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        wifi.setWifiEnabled(true); // the picker turns Wi-Fi on to look for devices

        // A cancelled result carries no data intent.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        assertFalse(wifi.isWifiEnabled());
        assertTrue(PeerLink.outbounds().isEmpty());
    }

    @Test
    public void olderPickerIsOpenedWhenTheVendorOneIsMissing() throws Exception {
        // With activity checks on, starting an intent that nothing handles fails, so the activity
        // has to pick a picker that resolves; only the platform action is registered here.
        shadowOf(app).checkActivities(true);
        IntentFilter filter = new IntentFilter("android.settings.WIFI_DIRECT_DEVICE_PICKER");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName picker = new ComponentName("com.android.settings", "Picker");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);

        PeerLink.setLink(app, true);
        Activity activity = share();

        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.WIFI_DIRECT_DEVICE_PICKER", opened.intent.getAction());
        choosePeer(activity, opened.intent);
        assertTrue(activity.isFinishing());
        assertEquals(Receiver.STATUS_COMPLETED, PeerLink.runToEnd(PeerLink.outbounds().get(0)).getStatus());
    }

    @Test
    public void devicePolicyThatForbidsWifiStopsAtOnce() throws Exception {
        // Registered under the authority the activity queries for device policy; every query is
        // answered with false, which stops the share before the picker.
        Robolectric.setupContentProvider(Policy.class, "com.sec.knox.provider");

        Activity activity = share();

        assertTrue(activity.isFinishing());
        // No picker was opened; instead the last broadcast sent is the info-message action.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("com.samsung.android.net.wifi.SHOW_INFO_MESSAGE",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
    }

    /** A device-policy provider that answers "false" to every question. */
    public static class Policy extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The single column is named after the selection string, so whichever setting the
            // caller names there is found and reads as false.
            MatrixCursor cursor = new MatrixCursor(new String[] {selection});
            cursor.addRow(new Object[] {"false"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
