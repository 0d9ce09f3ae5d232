/*
 * Drives ClientService outbounds under Robolectric and checks how each one reacts to a change that
 * arrives mid-transfer: the P2P link dropping, the peer list changing, the file service leaving,
 * media removal, a locale change, emergency broadcasts and a resend timeout. Each test builds an
 * outbound through the service and idles the main looper so it starts. It then changes the state
 * that PeerLink or P2pManagerShadow holds, or sends a broadcast, and reads the receiver status or
 * the result notification. setUp marks the link connected and puts the peer on the network before
 * the service is created; tearDown destroys what the test left and resets the static peer list.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** Link and system changes while an outbound is going. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = P2pManagerShadow.class)
public class LinkChangeTest {
    /**
     * Holds the peer's inbox, the ARP table and the files each test shares, and is deleted after
     * every test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private PeerLink link;
    private ClientService service;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Every test starts with the P2P network reported connected; tests that need it down call
        // setLink again.
        PeerLink.setLink(app, true);
        link = new PeerLink(tmp.getRoot());
        service = Robolectric.buildService(ClientService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        link.close(service);
        // peers is static, so without this reset a later test would still see the connected peer
        // that changedPeerThatConnectsIsSentTo set.
        P2pManagerShadow.peers = new WifiP2pDeviceList();
    }

    /**
     * Shares one five-byte a.txt with a single ACTION_SEND; newFile fails if the file already
     * exists, so each test can call this only once.
     */
    private Outbound send(ArrayList<P2pDeviceInfo> devices) throws Exception {
        File f = tmp.newFile("a.txt");
        Files.write(f.toPath(), "hello".getBytes());
        return service.createOutbound(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)), devices);
    }

    /**
     * The result notification is the active one whose id is the outbound id times two plus one, so
     * outbound 3 looks for id 7. Returns null when none is posted, which the emergency test
     * asserts.
     */
    private Notification result(Outbound outbound) {
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == outbound.getId() * 2 + 1) {
                return n.getNotification();
            }
        }
        return null;
    }

    /**
     * Idling the main looper runs the registered receivers, so their effect is visible to the next
     * assertion.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linkLostWhileWaitingFailsTheReceiver() throws Exception {
        link.close(); // the peer's file service is not found yet
        Outbound outbound = send(PeerLink.devices());
        shadowOf(Looper.getMainLooper()).idle();

        // Dropping the link and then announcing the connection change is what fails the receiver
        // that is still waiting for the file service.
        PeerLink.setLink(app, false);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));

        assertEquals(Receiver.STATUS_FAILED, PeerLink.runToEnd(outbound).getStatus());
        assertEquals(app.getString(R.string.failed_to_send_file), result(outbound).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void changedPeerThatConnectsIsSentTo() throws Exception {
        ArrayList<P2pDeviceInfo> devices = new ArrayList<P2pDeviceInfo>();
        // The peer is handed over as AVAILABLE rather than CONNECTED, so the receiver starts in
        // STATUS_CONNECTING, as asserted below.
        devices.add(new P2pDeviceInfo(PeerLink.device(WifiP2pDevice.AVAILABLE)));
        Outbound outbound = send(devices);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Receiver.STATUS_CONNECTING, outbound.getReceiverList().get(0).getStatus());

        ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
        peers.add(PeerLink.device(WifiP2pDevice.CONNECTED));
        // The shadow now reports the peer as CONNECTED and the broadcast names its MAC; after this
        // the outbound is expected to run to completion.
        P2pManagerShadow.peers = new WifiP2pDeviceList(peers);
        broadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra("connectedDevAddress", PeerLink.MAC));

        assertEquals(Receiver.STATUS_COMPLETED, PeerLink.runToEnd(outbound).getStatus());
    }

    @Test
    public void fileServiceLeavingPassesOverAReceiverNotFoundYet() throws Exception {
        ArrayList<P2pDeviceInfo> devices = new ArrayList<P2pDeviceInfo>();
        // Other comes first, so the peer is receiver index 1.
        devices.add(PeerLink.other());
        devices.addAll(PeerLink.devices());
        final Outbound outbound = send(devices);
        final Receiver peer = outbound.getReceiverList().get(1);
        PeerLink.runUntil(() -> peer.getStatus() == Receiver.STATUS_COMPLETED);

        // Taking the file service away after the peer has finished must leave the completed peer
        // alone and Other still at STATUS_CONNECTED.
        link.close();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Receiver.STATUS_COMPLETED, peer.getStatus());
        assertEquals(Receiver.STATUS_CONNECTED, outbound.getReceiverList().get(0).getStatus());
    }

    @Test
    public void removedMediaFailsFilesOutsideInternalStorage() throws Exception {
        link.close();
        Outbound outbound = send(PeerLink.devices());
        shadowOf(Looper.getMainLooper()).idle();

        broadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///storage/extSdCard")));

        assertEquals(Receiver.STATUS_FAILED, PeerLink.runToEnd(outbound).getStatus());
    }

    @Test
    public void localeChangeRebuildsAndEmergencyModeClearsTheNotification() throws Exception {
        Outbound outbound = send(PeerLink.devices());
        PeerLink.runToEnd(outbound);
        // Clearing every notification means that a result found after the locale broadcast must
        // have been posted again by it.
        nm.cancelAll();

        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertNotNull(result(outbound));

        broadcast(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", 1));
        assertNotNull(result(outbound));
        // Only the broadcast with reason 2 removes the result notification; reason 1 leaves it.
        broadcast(new Intent("com.samsung.intent.action.EMERGENCY_STATE_CHANGED").putExtra("reason", 2));
        assertNull(result(outbound));
    }

    @Test
    public void resendThatFindsNoPeerTimesOut() throws Exception {
        PeerLink.setLink(app, false);
        ArrayList<File> failed = new ArrayList<File>();
        failed.add(tmp.newFile("b.txt"));
        // The earlier receiver is built directly from an AVAILABLE peer; the resend's single
        // receiver starts in STATUS_CONNECTING.
        Receiver earlier = new Receiver(0, 0, new P2pDeviceInfo(PeerLink.device(WifiP2pDevice.AVAILABLE)), "Me", app);
        Outbound resend = service.createResendOutbound(failed, earlier);
        Receiver r = resend.getReceiverList().get(0);
        assertEquals(Receiver.STATUS_CONNECTING, r.getStatus());

        // Advancing the looper clock by 30 s fires the connect timeout without waiting in real
        // time; the link is down, so no peer is found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals(Receiver.STATUS_ERROR, r.getStatus());
        assertEquals(Receiver.ERROR_CONNECT_FAIL, r.getErrorCause());
        assertEquals(app.getString(R.string.unable_to_connect_to_device), result(resend).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
