/*
 * Drives ClientService under Robolectric against a PeerLink whose inbox folder receives the sent
 * files, then checks the copies, receiver statuses, notifications, toasts and foreground state.
 * Each test builds an Outbound, either from a share intent or from a FILE_SEND start command.
 * PeerLink.runToEnd then drives the Outbound until its receiver settles and returns that receiver.
 * setUp resets static service state and enables the link before the service is created, and
 * tearDown closes the link against that same service, so tests do not leak into each other. A
 * finished outbound's result notification sits at twice its id plus one, and nothing is left at
 * twice its id.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import com.samsung.android.sconnect.central.action.IFileShareService;
import com.samsung.android.sconnect.central.action.IFileShareServiceCallback;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Sending through ClientService to a peer on the stand-in file service. */
@RunWith(RobolectricTestRunner.class)
public class ClientServiceTest {
    /**
     * Action used both for the start command that names a target device by extras and for the bind
     * intent that returns the IFileShareService binder.
     */
    private static final String FILE_SEND = "com.samsung.android.app.fileshareclient.FILE_SEND";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private PeerLink link;
    private ClientService service;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // A static field survives from one test to the next in the same JVM, so it is zeroed
        // before a new service is built.
        ClientService.mNotiCnt = 0;
        // Set before the service is built so the link is in place from the service's first call
        // onward.
        PeerLink.setLink(app, true);
        link = new PeerLink(tmp.getRoot());
        service = Robolectric.buildService(ClientService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the link against the service this test used, so the next test starts with no peer
        // state left over.
        link.close(service);
    }

    /**
     * Fills the file with (i * 31) cut to a byte, so the content varies along the file: size 5
     * gives 0, 31, 62, 93, 124, and index 9 gives 279, stored as 23; a byte-for-byte comparison
     * then catches shifted or dropped data.
     */
    private File file(String name, int size) throws Exception {
        File f = tmp.newFile(name);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31);
        }
        Files.write(f.toPath(), data);
        return f;
    }

    private static Intent share(File... files) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File f : files) {
            uris.add(Uri.fromFile(f));
        }
        return new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    /**
     * Looks only at notifications posted with the FileShareClient tag; returns null when none with
     * that id is showing.
     */
    private Notification notification(int id) {
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == id && "FileShareClient".equals(n.getTag())) {
                return n.getNotification();
            }
        }
        return null;
    }

    @Test
    public void sendsSharedFilesToTheChosenDevice() throws Exception {
        File a = file("a.txt", 5);
        File b = file("b.bin", 300000);
        // The service is bound with the SERVICE_BIND action before sending, as a client of the app
        // would bind it.
        service.onBind(new Intent("com.samsung.android.app.FileShareClient.SERVICE_BIND"));

        Outbound outbound = service.createOutbound(share(a, b), PeerLink.devices());
        Receiver r = PeerLink.runToEnd(outbound);

        assertEquals(Receiver.STATUS_COMPLETED, r.getStatus());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(link.inbox, "a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(link.inbox, "b.bin").toPath()));
        assertEquals(app.getString(R.string.file_sending_completed),
                notification(outbound.getId() * 2 + 1).extras.getCharSequence(Notification.EXTRA_TITLE));
        // Once the transfer is done, only the result notification remains; the slot at twice the
        // id is empty.
        assertNull(notification(outbound.getId() * 2));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.file_sending_completed_toast)));
        // Foreground state outlives completion and ends only when the result notification is
        // dismissed, as the steps below show.
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        assertFalse(shadowOf(service).isForegroundStopped());

        // The result notification's delete intent clears the outbound and the foreground state.
        Intent clear = shadowOf(notification(outbound.getId() * 2 + 1).deleteIntent).getSavedIntent();
        // The saved delete intent is replayed as a start command, as the system would deliver it
        // when the notification is swiped away.
        service.onStartCommand(clear, 0, 1);
        assertNull(service.getOutbound(outbound.getId()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingFileFailsWithUnableToShare() throws Exception {
        // The URI points at a path that was never created, so the send fails before any data
        // moves.
        Outbound outbound = service.createOutbound(share(new File(tmp.getRoot(), "gone.txt")), PeerLink.devices());
        Receiver r = PeerLink.runToEnd(outbound);

        assertEquals(Receiver.STATUS_FAILED, r.getStatus());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.unable_to_share_toast)));
        assertEquals(app.getString(R.string.failed_to_send_file),
                notification(outbound.getId() * 2 + 1).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelDuringTheCopyLeavesNoPartialFile() throws Exception {
        // A 16 MiB file made by setting its length, large enough that the copy is still running
        // when the cancel arrives.
        File big = tmp.newFile("big.bin");
        RandomAccessFile raf = new RandomAccessFile(big, "rw");
        raf.setLength(16L * 1024 * 1024);
        raf.close();
        final Outbound outbound = service.createOutbound(share(big), PeerLink.devices());
        final Receiver r = outbound.getReceiverList().get(0);
        // Cancelled from the screen's status listener as soon as the session opens.
        r.setInfoListener(fileStatusChanged -> {
            // The listener runs on every status change; only the PROGRESS state triggers the
            // cancel, so calls with any other status do nothing.
            if (r.getStatus() == Receiver.STATUS_PROGRESS) {
                outbound.cancelAll();
            }
        });
        PeerLink.runToEnd(outbound);
        final File copy = new File(link.inbox, "big.bin");

        assertEquals(Receiver.STATUS_CANCELLED, r.getStatus());
        // The partial copy may be removed after the status has already turned CANCELLED, so the
        // test waits with runUntil instead of checking at once; the status is then read again to
        // show the cleanup left it CANCELLED.
        assertTrue(PeerLink.runUntil(() -> !copy.exists()));
        assertEquals(Receiver.STATUS_CANCELLED, r.getStatus());
    }

    @Test
    public void fileSendIntentReportsToTheCommonShareUiAndTakesItsCancel() throws Exception {
        // With this package installed, the service reports a FILE_SEND transfer by starting
        // services in the package and, as asserted below, posts no result notification of its own.
        PackageInfo qconnect = new PackageInfo();
        qconnect.packageName = "com.samsung.android.qconnect";
        qconnect.applicationInfo = new ApplicationInfo();
        qconnect.applicationInfo.packageName = qconnect.packageName;
        shadowOf(app.getPackageManager()).installPackage(qconnect);
        // FILE_SEND carries a single file and names the target by MAC, name and type extras
        // instead of by a chosen device list.
        Intent send = new Intent(FILE_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("c.txt", 10)))
                .putExtra("DevMac", PeerLink.MAC).putExtra("DevName", "Peer").putExtra("DevType", "10-0050F204-5");

        service.onStartCommand(send, 0, 1);
        Receiver r = PeerLink.runToEnd(PeerLink.outbounds().get(0));

        assertEquals(Receiver.STATUS_COMPLETED, r.getStatus());
        Set<String> actions = new HashSet<String>();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if ("com.samsung.android.qconnect".equals(started.getPackage())) {
                // Actions lose their common prefix and go into a set, so neither their order nor
                // repeats affect the comparison.
                actions.add(started.getAction().replace("com.samsung.android.qconnect.action.", ""));
            }
        }
        assertEquals(new HashSet<String>(List.of("CREATE_SESSION", "START_SESSION", "UPDATE_SESSION",
                "STOP_SESSION", "START_FILE", "STOP_FILE")), actions);
        assertNull(notification(PeerLink.outbounds().get(0).getId() * 2 + 1));
        assertTrue(new File(link.inbox, "c.txt").exists());

        // The common share UI's cancel names the outbound and the receiver's MAC address.
        service.onStartCommand(send, 0, 2);
        // The second start command adds a second outbound, found at index 1.
        Outbound second = PeerLink.outbounds().get(1);
        // OUTBOUND_ID travels as a decimal string, not as an int extra, and the target is named by
        // its MAC address.
        app.sendBroadcast(new Intent("com.samsung.android.quickconnect.FILE_CANCEL")
                .putExtra("OUTBOUND_ID", Integer.toString(second.getId())).putExtra("DEVICE_MAC", PeerLink.MAC));
        assertEquals(Receiver.STATUS_CANCELLED, PeerLink.runToEnd(second).getStatus());
    }

    @Test
    public void boundAppFollowsAndCancelsTransfers() throws Exception {
        final List<String> states = new ArrayList<String>();
        // Binding with the FILE_SEND action returns the AIDL binder that the app uses to follow
        // transfers.
        IFileShareService binder = IFileShareService.Stub.asInterface(service.onBind(new Intent(FILE_SEND)));
        IFileShareServiceCallback callback = new IFileShareServiceCallback.Stub() {
            @Override
            public void stateChanged(String deviceName, String mac, String sessionId, String fileName, String state) {
                // One line per state change; the path is cut to its file name, and a null file
                // name shows up as the text null through string concatenation.
                states.add(deviceName + " " + mac + " " + (fileName == null ? null : new File(fileName).getName()) + " " + state);
            }
        };
        assertTrue(binder.registerCallback(callback));
        Receiver r = PeerLink.runToEnd(service.createOutbound(share(file("d.txt", 10)), PeerLink.devices()));

        assertEquals(Receiver.STATUS_COMPLETED, r.getStatus());
        // The first reported state is STARTED and the last is COMPLETED, with at least one
        // PROGRESS between them.
        assertEquals("Peer " + PeerLink.MAC + " d.txt STATUS_STARTED", states.get(0));
        assertTrue(states.contains("Peer " + PeerLink.MAC + " d.txt STATUS_PROGRESS"));
        assertEquals("Peer " + PeerLink.MAC + " d.txt STATUS_COMPLETED", states.get(states.size() - 1));

        // A transfer in progress is told at once to a newly registered callback, and cancelled by MAC.
        states.clear();
        final Outbound second = service.createOutbound(share(file("e.txt", 10)), PeerLink.devices());
        final Receiver r2 = second.getReceiverList().get(0);
        r2.setInfoListener(fileStatusChanged -> {
            // The isEmpty check makes this block run once: registering delivers STARTED at once,
            // so later PROGRESS calls find the list non-empty and skip it.
            if (r2.getStatus() == Receiver.STATUS_PROGRESS && states.isEmpty()) {
                try {
                    binder.registerCallback(callback);
                    // Cancellation is addressed by the receiver's MAC address, not by outbound id.
                    binder.cancelTransfer(PeerLink.MAC);
                } catch (android.os.RemoteException e) {
                    // RemoteException is checked and the listener lambda cannot throw it, so it is
                    // rethrown as an unchecked AssertionError.
                    throw new AssertionError(e);
                }
            }
        });
        PeerLink.runToEnd(second);
        assertEquals("Peer " + PeerLink.MAC + " e.txt STATUS_STARTED", states.get(0));
        assertEquals(Receiver.STATUS_CANCELLED, r2.getStatus());
        assertTrue(binder.unregisterCallback(callback));
    }
}
