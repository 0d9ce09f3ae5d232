package com.samsung.android.app.FileShareClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;

import com.samsung.android.allshare.DeviceFinder;
import com.samsung.android.allshare.file.FileReceiver;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part for tests and the start: one peer on the stand-in file service's network, its
 * ARP line in a table handed to DeviceChecker, and the Wi-Fi Direct link state.
 */
public class PeerLink {
    /**
     * The peer's only address: the ARP line, the FileReceiver and every device built here share
     * it.
     */
    public static final String MAC = "02:11:22:33:44:55";

    public final FileReceiver peer;
    /**
     * A path under the folder passed in, handed to the FileReceiver.
     */
    public final File inbox;

    public PeerLink(File dir) throws Exception {
        // What earlier tests left: outbounds in the service's static list, finders on the network.
        outbounds().clear();
        // Both are static ArrayLists on DeviceFinder, so they outlive a test and must be emptied
        // by reflection.
        for (String name : new String[] {"sNetwork", "sFinders"}) {
            java.lang.reflect.Field f = DeviceFinder.class.getDeclaredField(name);
            f.setAccessible(true);
            ((ArrayList<?>) f.get(null)).clear();
        }
        inbox = new File(dir, "inbox");
        File arp = new File(dir, "arp");
        Files.write(arp.toPath(), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.0.2        0x1         0x2         " + MAC + "     *        p2p0\n").getBytes());
        // The table is passed through a system property, so the last PeerLink built sets it for
        // everything that reads the property.
        System.setProperty("allshare.arp.table", arp.getPath());
        peer = new FileReceiver("Peer", "127.0.0.2", MAC, inbox);
        DeviceFinder.putOnNetwork(peer);
    }

    public void close() {
        DeviceFinder.takeOffNetwork(peer);
    }

    public static void setLink(Context context, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed and the plain state are both set, to CONNECTED or to DISCONNECTED together.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The app's ClientService, created as Android does; a bind to it delivers its binder. */
    public static ClientService service(Application app) {
        ClientService service = Robolectric.buildService(ClientService.class).create().get();
        // Registers the service's binder for its component, so a bindService call from an activity
        // gets this instance rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ClientService.class),
                service.onBind(new Intent("com.samsung.android.app.FileShareClient.SERVICE_BIND")));
        return service;
    }

    /** The peer as the device picker hands it back. */
    public static WifiP2pDevice device(int status) {
        WifiP2pDevice dev = new WifiP2pDevice();
        dev.deviceAddress = MAC;
        dev.deviceName = "Peer";
        dev.primaryDeviceType = "10-0050F204-5";
        dev.status = status;
        return dev;
    }

    /** "Other", a chosen device that never shows on the link. */
    public static P2pDeviceInfo other() {
        WifiP2pDevice dev = device(WifiP2pDevice.CONNECTED);
        // Same type and status as the peer, but with an address that has no line in the ARP table
        // and no FileReceiver.
        dev.deviceAddress = "02:66:77:88:99:aa";
        dev.deviceName = "Other";
        return new P2pDeviceInfo(dev);
    }

    public static ArrayList<P2pDeviceInfo> devices() {
        // Returns a new list on each call, so callers may add to it.
        ArrayList<P2pDeviceInfo> list = new ArrayList<P2pDeviceInfo>();
        list.add(new P2pDeviceInfo(device(WifiP2pDevice.CONNECTED)));
        return list;
    }

    /** The service's outbounds, as its static list holds them. */
    @SuppressWarnings("unchecked")
    public static List<Outbound> outbounds() throws Exception {
        java.lang.reflect.Field f = ClientService.class.getDeclaredField("mListOutbound");
        f.setAccessible(true);
        return (List<Outbound>) f.get(null);
    }

    /** Ends what a test left: its outbounds, the delayed disconnect and the peer on the network. */
    public void close(ClientService service) throws Exception {
        java.lang.reflect.Field manager = Outbound.class.getDeclaredField("mFileManager");
        java.lang.reflect.Field tempFiles = FileManager.class.getDeclaredField("mTempFileList");
        manager.setAccessible(true);
        tempFiles.setAccessible(true);
        // Iterates over a copy, since destroyOutbound may change the static list while the loop
        // runs; each outbound must first have no file manager or an existing temporary-file list.
        for (Outbound outbound : new ArrayList<Outbound>(outbounds())) {
            // destroyOutbound deletes the temporary files, so the file list thread must have begun.
            runUntil(() -> manager.get(outbound) == null || tempFiles.get(manager.get(outbound)) != null);
            // runUntil gives up after about 10 s and the destroy goes ahead regardless.
            service.destroyOutbound(outbound.getId());
        }
        Outbound.stopDelayTimer();
        // The field is static, so it is reset here for the next test.
        ClientService.mNotiCnt = 0;
        close();
    }

    /** Runs the main looper, letting the worker threads go on, until done answers true (10 s at most). */
    public static boolean runUntil(Callable<Boolean> done) throws Exception {
        // 500 rounds with a 20 ms sleep give about 10 s; the sleep lets the worker threads run
        // between looper idles.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The first receiver of the outbound once it has reached an end state. */
    public static Receiver runToEnd(final Outbound outbound) throws Exception {
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Receiver r : outbound.getReceiverList()) {
                    // Any status numbered below STATUS_CANCELLED counts as still running.
                    if (r.getStatus() < Receiver.STATUS_CANCELLED) {
                        return false;
                    }
                }
                // An empty receiver list never counts as finished.
                return !outbound.getReceiverList().isEmpty();
            }
        });
        // Returns the first receiver even if the wait timed out, so callers assert its status
        // themselves.
        return outbound.getReceiverList().get(0);
    }
}
