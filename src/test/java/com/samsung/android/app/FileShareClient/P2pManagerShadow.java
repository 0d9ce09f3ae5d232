/*
 * Replaces four WifiP2pManager calls for tests that name P2pManagerShadow in their config. Each
 * call answers through a Runnable posted to the main looper, so the listener runs only when a test
 * idles that looper, never inside the call itself.
 */
package com.samsung.android.app.FileShareClient;

import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Robolectric's Wi-Fi Direct manager with the calls it leaves out (they throw at once there):
 * the device sees the peers a test sets, and cancelling a connect or starting or stopping
 * discovery succeeds.
 */
@Implements(WifiP2pManager.class)
public class P2pManagerShadow extends ShadowWifiP2pManager {
    /** The peers the device sees; a test sets them. */
    public static WifiP2pDeviceList peers = new WifiP2pDeviceList();

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, final WifiP2pManager.PeerListListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Reads the static list when the runnable runs, so the listener gets whatever a
                // test set before it idles the looper.
                listener.onPeersAvailable(peers);
            }
        });
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, final WifiP2pManager.ActionListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, final WifiP2pManager.ActionListener listener) {
        // Starting and stopping discovery both reuse the posted onSuccess path of cancelConnect.
        cancelConnect(c, listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel c, final WifiP2pManager.ActionListener listener) {
        cancelConnect(c, listener);
    }
}
