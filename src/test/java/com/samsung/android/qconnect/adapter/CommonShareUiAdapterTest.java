/*
 * Checks that the Bluetooth and Wi-Fi Direct adapters report transfer events to the common share
 * UI as service starts. Each call becomes one Intent addressed to
 * FileShareUiAdapter.SERVICE_PACKAGE. It carries an action and a Session or FileInfo parcelable.
 * The helpers next, session and file take the next started service from the Robolectric shadow
 * application and check its package, action, link type and direction. Each adapter call must
 * therefore be matched by exactly one such check, in the same order. The file also round-trips
 * Session and FileInfo through a Parcel and checks isSupportedCommonUi against every package
 * enabled state.
 */
package com.samsung.android.qconnect.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommonShareUiAdapterTest {

    /**
     * On the Bluetooth side P2P is passed as the session id. In the Wi-Fi test it is the peer's
     * Wi-Fi Direct address.
     */
    private static final String P2P = "02:11:22:33:44:55";
    private static final Uri URI = Uri.parse("content://media/external/file/7");

    private Application app;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // BLUETOOTH_CONNECT guards BluetoothDevice.getName on newer Android versions. It is
        // granted before any adapter call so the name "Headset" set on the shadow can reach the
        // sessions.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(device).setName("Headset");
    }

    /** The next service start must go to the common share UI package with that action. */
    private Intent next(String action) {
        // getNextStartedService removes the intent from the shadow's queue, so every call checks a
        // fresh one. If no service was started, the result is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FileShareUiAdapter.SERVICE_PACKAGE, intent.getPackage());
        // A null component means the intent names only a package and an action, not a class.
        assertNull(intent.getComponent());
        assertEquals(action, intent.getAction());
        return intent;
    }

    private Session session(String action, int link, int direction) {
        Session s = next(action).getParcelableExtra(FileShareUiAdapter.EXTRA_SESSION);
        assertEquals(link, s.linkType);
        assertEquals(direction, s.direction);
        return s;
    }

    private FileInfo file(String action, int link, int direction) {
        FileInfo f = next(action).getParcelableExtra(FileShareUiAdapter.EXTRA_FILE);
        assertEquals(link, f.linkType);
        assertEquals(direction, f.direction);
        return f;
    }

    private static BluetoothClass headsetClass() {
        // BluetoothClass has no public constructor, so one is read from a Parcel holding just the
        // raw class value. The parcel must be rewound to position 0 before the read and is
        // recycled afterwards.
        Parcel p = Parcel.obtain();
        p.writeInt(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        p.setDataPosition(0);
        BluetoothClass c = BluetoothClass.CREATOR.createFromParcel(p);
        p.recycle();
        return c;
    }

    @Test
    public void btUploadSendsSessionAndFilesToCommonUi() {
        // This class must come out unchanged as btCod. The download test sets none and expects 0.
        shadowOf(device).setBluetoothClass(headsetClass());
        ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(URI));
        final int up = Session.DIRECTION_UPLOAD;

        // The six-argument createUpSession must return true and carry requestId 9. The session id
        // is the P2P string, wifiP2pAddress stays null on the Bluetooth link, and address, name
        // and class come from device.
        assertTrue(BtFileShareUiAdapter.createUpSession(app, P2P, device, uris, "a.jpg", 9L));
        Session s = session(FileShareUiAdapter.ACTION_CREATE_SESSION, Session.LINK_BT, up);
        assertEquals(P2P, s.sessionId);
        assertNull(s.wifiP2pAddress);
        assertEquals("00:11:22:AA:BB:CC", s.btAddress);
        assertEquals("Headset", s.deviceName);
        assertEquals(BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, s.btCod);
        assertEquals(uris, s.uris);
        assertEquals("a.jpg", s.titleFileName);
        assertEquals(9L, s.requestId);

        // Without the request id argument, the session's requestId is expected to be 0.
        BtFileShareUiAdapter.createUpSession(app, P2P, device, uris, "a.jpg");
        assertEquals(0L, session(FileShareUiAdapter.ACTION_CREATE_SESSION, Session.LINK_BT, up).requestId);
        BtFileShareUiAdapter.startUpSession(app, P2P, device, uris, "a.jpg");
        assertEquals(uris, session(FileShareUiAdapter.ACTION_START_SESSION, Session.LINK_BT, up).uris);

        // File events travel as a FileInfo under EXTRA_FILE rather than a Session. It carries the
        // session id, URI, name, MIME type and size.
        BtFileShareUiAdapter.startUpFile(app, P2P, URI, "a.jpg", "image/jpeg", 300L);
        FileInfo f = file(FileShareUiAdapter.ACTION_START_FILE, Session.LINK_BT, up);
        assertEquals(P2P, f.sessionId);
        assertEquals(URI, f.uri);
        assertEquals("a.jpg", f.fileName);
        assertEquals("image/jpeg", f.mimeType);
        assertEquals(300L, f.fileSize);

        // Progress goes out as ACTION_UPDATE_SESSION with the percentage, here 55, in
        // progressPercent.
        BtFileShareUiAdapter.updateUpSession(app, P2P, 55);
        assertEquals(55, session(FileShareUiAdapter.ACTION_UPDATE_SESSION, Session.LINK_BT, up).progressPercent);

        BtFileShareUiAdapter.stopUpFile(app, P2P, URI, FileInfo.STATUS_SUCCESS);
        f = file(FileShareUiAdapter.ACTION_STOP_FILE, Session.LINK_BT, up);
        assertEquals(URI, f.uri);
        assertEquals(FileInfo.STATUS_SUCCESS, f.reason);

        // For Bluetooth the reason comes before the success count.
        // Wifip2pFileShareUiAdapter.stopDownloadSession takes them the other way round.
        BtFileShareUiAdapter.stopUpSession(app, P2P, Session.STATUS_ERROR_CANCELLED, 1);
        s = session(FileShareUiAdapter.ACTION_STOP_SESSION, Session.LINK_BT, up);
        assertEquals(P2P, s.sessionId);
        assertEquals(Session.STATUS_ERROR_CANCELLED, s.reason);
        assertEquals(1, s.successCount);
        // Nothing else is queued, so each of the seven calls above started exactly one service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void btDownloadSendsSessionAndFilesToCommonUi() {
        final int down = Session.DIRECTION_DOWNLOAD;

        // A download session gets a file count and a title instead of URIs. No class was set on
        // the shadow, so btCod is expected 0.
        BtFileShareUiAdapter.createDownSession(app, P2P, device, 3, "3 files", 4L);
        Session s = session(FileShareUiAdapter.ACTION_CREATE_SESSION, Session.LINK_BT, down);
        assertEquals(P2P, s.sessionId);
        assertEquals("00:11:22:AA:BB:CC", s.btAddress);
        assertEquals(0, s.btCod);
        assertEquals(3, s.totalCount);
        assertEquals("3 files", s.titleFileName);
        assertEquals(4L, s.requestId);
        BtFileShareUiAdapter.createDownSession(app, P2P, device, 3, "3 files");
        assertEquals(3, session(FileShareUiAdapter.ACTION_CREATE_SESSION, Session.LINK_BT, down).totalCount);
        BtFileShareUiAdapter.startDownSession(app, P2P, device, 3, "3 files");
        // Even without URIs the device name still comes from device.
        assertEquals("Headset", session(FileShareUiAdapter.ACTION_START_SESSION, Session.LINK_BT, down).deviceName);

        BtFileShareUiAdapter.startDownFile(app, P2P, URI, "b.png", "image/png", 20L);
        FileInfo f = file(FileShareUiAdapter.ACTION_START_FILE, Session.LINK_BT, down);
        assertEquals("b.png", f.fileName);
        assertEquals(20L, f.fileSize);
        BtFileShareUiAdapter.updateDownSession(app, P2P, 40);
        assertEquals(40, session(FileShareUiAdapter.ACTION_UPDATE_SESSION, Session.LINK_BT, down).progressPercent);
        // A STATUS_ERROR reason must pass through unchanged, just as STATUS_SUCCESS does on
        // upload.
        BtFileShareUiAdapter.stopDownFile(app, P2P, URI, FileInfo.STATUS_ERROR);
        assertEquals(FileInfo.STATUS_ERROR, file(FileShareUiAdapter.ACTION_STOP_FILE, Session.LINK_BT, down).reason);
        BtFileShareUiAdapter.stopDownSession(app, P2P, Session.STATUS_SUCCESS, 3);
        s = session(FileShareUiAdapter.ACTION_STOP_SESSION, Session.LINK_BT, down);
        assertEquals(Session.STATUS_SUCCESS, s.reason);
        assertEquals(3, s.successCount);
    }

    @Test
    public void wifiP2pDownloadSendsSessionAndFilesToCommonUi() {
        // WifiP2pDevice fields are public and set directly. They must reach the session as
        // wifiP2pAddress, deviceName and p2pPrimaryDeviceType.
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = P2P;
        peer.deviceName = "Phone";
        peer.primaryDeviceType = "10-0050F204-5";
        final int link = Session.LINK_WIFI_P2P;
        final int down = Session.DIRECTION_DOWNLOAD;

        // Here the session is opened with ACTION_START_SESSION and no create step. The caller's
        // "s1", not the peer address, is the session id, and it carries count 2, total size 500
        // and the title.
        assertTrue(Wifip2pFileShareUiAdapter.startDownloadSession(app, peer, "s1", 2, 500L, "2 files"));
        Session s = session(FileShareUiAdapter.ACTION_START_SESSION, link, down);
        assertEquals(P2P, s.wifiP2pAddress);
        assertEquals("Phone", s.deviceName);
        assertEquals("10-0050F204-5", s.p2pPrimaryDeviceType);
        assertEquals("s1", s.sessionId);
        assertEquals(2, s.totalCount);
        assertEquals(500L, s.totalSize);
        assertEquals("2 files", s.titleFileName);

        // startDownloadFile takes no URI, so FileInfo.uri is null. Only stopDownloadFile supplies
        // one.
        Wifip2pFileShareUiAdapter.startDownloadFile(app, "s1", "c.txt", 250L);
        FileInfo f = file(FileShareUiAdapter.ACTION_START_FILE, link, down);
        assertEquals("s1", f.sessionId);
        assertNull(f.uri);
        assertEquals("c.txt", f.fileName);
        assertEquals(250L, f.fileSize);

        Wifip2pFileShareUiAdapter.updateDownloadSession(app, "s1", 50);
        s = session(FileShareUiAdapter.ACTION_UPDATE_SESSION, link, down);
        assertEquals("s1", s.sessionId);
        assertEquals(50, s.progressPercent);

        Wifip2pFileShareUiAdapter.stopDownloadFile(app, "s1", URI, "c.txt", FileInfo.STATUS_SUCCESS);
        f = file(FileShareUiAdapter.ACTION_STOP_FILE, link, down);
        assertEquals(URI, f.uri);
        assertEquals(FileInfo.STATUS_SUCCESS, f.reason);

        // The success count comes before the reason, the reverse of the Bluetooth stop calls.
        Wifip2pFileShareUiAdapter.stopDownloadSession(app, "s1", 2, Session.STATUS_SUCCESS);
        s = session(FileShareUiAdapter.ACTION_STOP_SESSION, link, down);
        assertEquals(2, s.successCount);
        assertEquals(Session.STATUS_SUCCESS, s.reason);
    }

    /**
     * Writes value, rewinds to 0 and reads a copy with creator. It then asserts that reading
     * consumed exactly the bytes written, so a field written but never read, or read twice, fails
     * even if the compared values match.
     */
    private static <T> T roundTrip(android.os.Parcelable value, android.os.Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        value.writeToParcel(p, 0);
        p.setDataPosition(0);
        T copy = creator.createFromParcel(p);
        assertEquals(p.dataSize(), p.dataPosition());
        p.recycle();
        return copy;
    }

    @Test
    public void sessionAndFileInfoSurviveParcel() {
        Session s = new Session(Session.LINK_WIFI_P2P, Session.DIRECTION_UPLOAD);
        s.wifiP2pAddress = "w";
        s.deviceName = "d";
        s.uris = new ArrayList<Uri>(Arrays.asList(URI, Uri.parse("file:///sdcard/x.txt")));
        s.itemType = "i";
        s.outBoundId = "o";
        s.sessionId = "s";
        s.titleFileName = "t";
        s.totalCount = 3;
        // 1L << 40 is 1099511627776, beyond int range, so a size cut to 32 bits would not survive.
        s.totalSize = 1L << 40;
        s.progressPercent = 5;
        s.reason = 6;
        s.successCount = 7;
        s.requestId = 8L;
        s.p2pPrimaryDeviceType = "p";
        s.btCod = 9;
        s.btAddress = "b";
        s.oppSessionId = "op";
        Session c = roundTrip(s, Session.CREATOR);
        // Fields are compared through the two toString results, and the URI list separately with
        // equals.
        assertEquals(s.toString(), c.toString());
        assertEquals(s.uris, c.uris);

        // A session sent without a URI list arrives with an empty one.
        Session bare = roundTrip(new Session(Session.LINK_BT, Session.DIRECTION_DOWNLOAD), Session.CREATOR);
        assertEquals(0, bare.uris.size());
        assertEquals(Session.DIRECTION_DOWNLOAD, bare.direction);

        FileInfo f = new FileInfo("s", Session.LINK_BT, Session.DIRECTION_DOWNLOAD, URI);
        f.fileName = "n";
        f.mimeType = "m";
        // 1L << 35 is 34359738368, again past int range, so fileSize must travel as a long.
        f.fileSize = 1L << 35;
        f.reason = 4;
        FileInfo g = roundTrip(f, FileInfo.CREATOR);
        // The eight fields are compared as one list so a failure shows them side by side. The
        // constants box as Integer and the size as Long, so each field's Java type must match as
        // well.
        assertEquals(Arrays.asList("s", Session.LINK_BT, Session.DIRECTION_DOWNLOAD, URI, "n", "m", 1L << 35, 4),
                Arrays.asList(g.sessionId, g.linkType, g.direction, g.uri, g.fileName, g.mimeType, g.fileSize, g.reason));
    }

    @Test
    public void commonUiIsSupportedOnlyWhileItsPackageIsEnabled() {
        // With nothing installed under SERVICE_PACKAGE the common UI is not supported.
        assertFalse(FileShareUiAdapter.isSupportedCommonUi(app));

        PackageInfo info = new PackageInfo();
        info.packageName = FileShareUiAdapter.SERVICE_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = FileShareUiAdapter.SERVICE_PACKAGE;
        info.applicationInfo.enabled = true;
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(info);
        assertTrue(FileShareUiAdapter.isSupportedCommonUi(app));

        // Each state is applied in turn. DISABLED, DISABLED_USER and DISABLED_UNTIL_USED must all
        // read as unsupported, and ENABLED must bring support back. The "state N" message names
        // the failing state.
        int[] states = {PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED};
        boolean[] supported = {false, false, false, true};
        for (int i = 0; i < states.length; i++) {
            pm.setApplicationEnabledSetting(FileShareUiAdapter.SERVICE_PACKAGE, states[i], 0);
            assertEquals("state " + states[i], supported[i], FileShareUiAdapter.isSupportedCommonUi(app));
        }
    }
}
