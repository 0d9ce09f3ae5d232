/*
 * Tests when a finished outbound transfer arms Outbound's delayed-disconnect timer, and what
 * happens when that timer fires. The outcome depends on the server flag set through
 * ServerIntentService, the client-running counter, the "scon_is_running" setting, and the Wi-Fi
 * Direct and Wi-Fi states saved in Utils. The timer and the saved states are static, so setUp and
 * tearDown stop and reset them to keep tests apart. finishedTransfer produces the moment the timer
 * is decided; delayArmed and fireDelay reach Outbound's private timer field and check method by
 * reflection.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServerFlagTest {

    private Application app;
    private WifiManager wifi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Utils.setContext(app);
        Utils.setClientIsRunning(0, app);
        Utils.setServerIsRunning(0, app);
        Settings.System.putInt(app.getContentResolver(), "scon_is_running", 0);
        // The share started with no Wi-Fi Direct link and Wi-Fi off.
        Utils.resetP2pStatus();
        // A reset comes before each save. The later tests treat a save that reads back true as
        // proof the held value was released, so a save over a held value is not expected to take.
        Utils.saveP2pStatus(false);
        Utils.resetWifiStatus();
        Utils.saveWifiStatus(false);
        Outbound.stopDelayTimer();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is on now, so finding it off later shows it was returned to the saved off state.
        wifi.setWifiEnabled(true);
    }

    @After
    public void tearDown() {
        Outbound.stopDelayTimer();
        Utils.resetP2pStatus();
        Utils.resetWifiStatus();
    }

    private void setServerFlag(int running) {
        Intent intent = new Intent("com.samsung.android.app.fileshareclient.SET_SERVER_PROPERTY")
                .putExtra("server_is_running", running);
        // Robolectric creates the service and handles the intent on this thread, so the flag is
        // set before the next line.
        Robolectric.buildIntentService(ServerIntentService.class, intent).create().handleIntent();
    }

    /** A one-receiver outbound over a live Wi-Fi Direct link whose receiver has just finished. */
    private Outbound finishedTransfer() {
        ArrayList<File> files = new ArrayList<File>();
        // The file is never created; only the receiver's outcome matters here.
        files.add(new File(app.getFilesDir(), "a.txt"));
        ClientService service = Robolectric.buildService(ClientService.class).create().get();
        Outbound out = service.createResendOutbound(files, new Receiver(0, 0, PeerLink.devices().get(0), "Me", app));
        // The link is up before the receiver completes, so the outbound's reaction sees a live
        // link.
        PeerLink.setLink(app, true);
        Receiver r = out.getReceiverList().get(0);
        r.setStatus(Receiver.STATUS_COMPLETED);
        // setStatus alone only stores the value; updateStatus makes the outbound react to the
        // completion.
        r.updateStatus();
        return out;
    }

    /** Whether the 40 s disconnect timer is armed. */
    private static boolean delayArmed() throws Exception {
        Field timer = Outbound.class.getDeclaredField("mDelayDisconnectTime");
        timer.setAccessible(true);
        // The field is static, so this reports any outbound's timer; null means not armed.
        return timer.get(null) != null;
    }

    /** Does what the disconnect timer's task does when the 40 s are up. */
    private static void fireDelay(Outbound out) throws Exception {
        Field started = Outbound.class.getDeclaredField("mStartTimer");
        started.setAccessible(true);
        // The flag is set as the elapsed timer would leave it before the check; idling then runs
        // whatever the check posted to the main looper.
        started.setBoolean(out, true);
        Method check = Outbound.class.getDeclaredMethod("CheckClientCodition");
        check.setAccessible(true);
        check.invoke(out);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void runningServerKeepsTheGroupAfterTransfersEnd() throws Exception {
        setServerFlag(1);
        assertEquals(1, Utils.getIsServerRunning(app));

        finishedTransfer();
        // With the server running, the group is kept and no timer is armed.
        assertFalse(delayArmed());
    }

    @Test
    public void delayedDisconnectIsArmedOnlyWhenNoOneElseUsesTheLink() throws Exception {
        finishedTransfer();
        assertTrue("nobody else on the link", delayArmed());

        // finishedTransfer would arm the same static timer again, and delayArmed cannot tell an
        // old timer from a new one, so it is stopped between cases.
        Outbound.stopDelayTimer();
        // A count of 1 stands for another send still running.
        Utils.setClientIsRunning(1, app);
        finishedTransfer();
        assertFalse("another send still running", delayArmed());
        Utils.setClientIsRunning(0, app);

        Settings.System.putInt(app.getContentResolver(), "scon_is_running", 1);
        finishedTransfer();
        assertTrue("quick connect running: checked again later", delayArmed());
        Settings.System.putInt(app.getContentResolver(), "scon_is_running", 0);

        Outbound.stopDelayTimer();
        Utils.resetP2pStatus();
        // The saved link state now says the link existed before the share.
        Utils.saveP2pStatus(true);
        finishedTransfer();
        assertFalse("link was up before the share", delayArmed());
    }

    @Test
    public void whenTheDelayEndsTheGroupGoesOnlyIfStillUnused() throws Exception {
        Settings.System.putInt(app.getContentResolver(), "scon_is_running", 1);
        Outbound out = finishedTransfer();
        fireDelay(out);
        assertTrue("quick connect running: Wi-Fi kept", wifi.isWifiEnabled());
        assertTrue("and checked again later", delayArmed());

        Settings.System.putInt(app.getContentResolver(), "scon_is_running", 0);
        // The setting is clear again, but the counter shows a send in progress when the timer
        // fires.
        Utils.setClientIsRunning(1, app);
        fireDelay(out);
        assertTrue("another send started meanwhile: Wi-Fi kept", wifi.isWifiEnabled());

        Utils.setClientIsRunning(0, app);
        // Nothing else uses the link now, so the group goes and Wi-Fi returns to the off state
        // saved in setUp.
        fireDelay(out);
        assertFalse("group removed and Wi-Fi put back off", wifi.isWifiEnabled());
        // This save reads back only because the group removal released the held link state.
        Utils.saveP2pStatus(true);
        assertTrue("the saved link state is released", Utils.getSavedP2pStatus());
    }

    @Test
    public void removingTheGroupLeavesWifiOnWhenItWasOnBefore() throws Exception {
        Utils.resetWifiStatus();
        // The share is recorded as having started with Wi-Fi on, so removing the group must not
        // turn it off.
        Utils.saveWifiStatus(true);
        fireDelay(finishedTransfer());
        assertTrue(wifi.isWifiEnabled());
        Utils.saveP2pStatus(true);
        assertTrue("group removed", Utils.getSavedP2pStatus());
    }

    @Test
    public void droppedLinkStopsTheDelayedDisconnect() throws Exception {
        Outbound out = finishedTransfer();
        assertTrue(delayArmed());
        out.destroyOutbound(); // its own receivers go: only the manifest receiver hears the link now

        // The link goes down before the broadcast, so the receiver sees a dropped connection and
        // stops the armed timer.
        PeerLink.setLink(app, false);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(delayArmed());
    }
}
