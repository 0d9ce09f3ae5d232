/*
 * Checks Utils' static helpers under Robolectric. It covers the client and server running flags,
 * the latched p2p and Wi-Fi statuses, whether the share UI package is installed and enabled, and
 * whether the p2p network counts as connected. setUp gives Utils the application context and
 * returns both saved statuses to false with open latches. Because those statuses are static, this
 * holds whatever order the tests run in.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Utils.setContext(app);
        // The saved statuses are static and outlive a test: clear the latches and the values.
        Utils.resetP2pStatus();
        // savedStatusesKeepTheFirstValueUntilReset shows that a save only takes while the latch is
        // open. So the first reset lets false replace a true left by an earlier test, and the
        // second reset reopens the latch for this one. The same order is repeated for Wi-Fi.
        Utils.saveP2pStatus(false);
        Utils.resetP2pStatus();
        Utils.resetWifiStatus();
        Utils.saveWifiStatus(false);
        Utils.resetWifiStatus();
    }

    @Test
    public void clientAndServerFlagsAreKeptApart() {
        // Both flags start at 0. Setting one must never change the other: the client's 2 survives
        // the server going from 1 back to 0.
        assertEquals(0, Utils.getClientIsRunning(app));
        assertEquals(0, Utils.getIsServerRunning(app));
        Utils.setClientIsRunning(2, app);
        Utils.setServerIsRunning(1, app);
        assertEquals(2, Utils.getClientIsRunning(app));
        assertEquals(1, Utils.getIsServerRunning(app));
        Utils.setServerIsRunning(0, app);
        assertEquals(2, Utils.getClientIsRunning(app));
    }

    @Test
    public void savedStatusesKeepTheFirstValueUntilReset() {
        // Only the first save after a reset is kept, so true then false leaves true. The Wi-Fi
        // status has a latch of its own.
        Utils.saveP2pStatus(true);
        Utils.saveP2pStatus(false);
        Utils.saveWifiStatus(true);
        assertTrue(Utils.getSavedP2pStatus());
        assertTrue(Utils.getSavedWifiStatus());

        // A reset reopens the latch but keeps the stored true, so the next false is taken. Wi-Fi,
        // not reset here, ignores its false and stays true.
        Utils.resetP2pStatus();
        assertTrue(Utils.getSavedP2pStatus());
        Utils.saveP2pStatus(false);
        Utils.saveWifiStatus(false);
        assertFalse(Utils.getSavedP2pStatus());
        assertTrue(Utils.getSavedWifiStatus());

        Utils.resetWifiStatus();
        Utils.saveWifiStatus(false);
        assertFalse(Utils.getSavedWifiStatus());
    }

    @Test
    public void commonUiFollowsTheSharePackageInstalledAndEnabled() {
        // isSupportCommonUI takes no context, so the test relies on the one set in setUp. The
        // expected result goes from absent (false) to installed (true) to disabled (false).
        assertFalse(Utils.isSupportCommonUI());
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.samsung.android.qconnect";
        shadowOf(app.getPackageManager()).installPackage(pkg);
        assertTrue(Utils.isSupportCommonUI());
        app.getPackageManager().setApplicationEnabledSetting(pkg.packageName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertFalse(Utils.isSupportCommonUI());
    }

    @Test
    public void p2pConnectedOnlyWhenAvailableAndConnected() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With no network info set the answer is false. Only available (the fourth argument)
        // together with CONNECTED gives true. Available but DISCONNECTED, or CONNECTED but
        // unavailable, both give false.
        assertFalse(Utils.isWifiP2pConnected(app));
        shadowOf(cm).setNetworkInfo(13, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                13, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utils.isWifiP2pConnected(app));
        shadowOf(cm).setNetworkInfo(13, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                13, 0, false, NetworkInfo.State.CONNECTED));
        assertFalse(Utils.isWifiP2pConnected(app));
        shadowOf(cm).setNetworkInfo(13, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                13, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Utils.isWifiP2pConnected(app));
    }
}
