/*
 * Tests OutboundActivity, the screen a transfer notification opens, against a real ClientService
 * outbound that sends two files to the peer and to Other. shareToTwo builds that outbound into the
 * outbound field and waits for its file list, and peerDone waits for the peer. open then starts
 * the activity with an action made of the screen name plus the outbound id, and passes the same id
 * as the outboundId extra. The tests read the views, dialogs and options menu the activity shows
 * while running, after cancelling, after finishing and for an unknown id.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.android.allshare.DeviceFinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OutboundActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private PeerLink link;
    private ClientService service;
    private Outbound outbound;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PeerLink.setLink(app, true);
        link = new PeerLink(tmp.newFolder());
        // Built through PeerLink.service, so the activity's bind to ClientService receives this
        // same instance and finds the outbound the test created.
        service = PeerLink.service(app);
    }

    @After
    public void tearDown() throws Exception {
        link.close(service);
    }

    /** Shares two files to the peer and to "Other", a device that never shows on the link. */
    private void shareToTwo(boolean peerOnLink) throws Exception {
        if (!peerOnLink) {
            // Taking the peer off the network before the outbound is made keeps the peer from
            // finishing until a test puts it back.
            link.close();
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String name : new String[] {"a.txt", "b.bin"}) {
            File f = tmp.newFile(name);
            // Each file is 1000 zero bytes; with two files and two receivers the total shown is 2
            // × 1000 × 2 = 4000.
            Files.write(f.toPath(), new byte[1000]);
            uris.add(Uri.fromFile(f));
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        ArrayList<P2pDeviceInfo> devices = PeerLink.devices();
        // Peer is receiver 0 and Other is receiver 1, which is the order the receiver list rows
        // follow.
        devices.add(PeerLink.other());
        outbound = service.createOutbound(share, devices);
        PeerLink.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The file list is built off the main thread and stays null until it is ready, so
                // tests must not read it sooner.
                return outbound.getFileArrayList() != null;
            }
        });
    }

    private void peerDone() throws Exception {
        PeerLink.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outbound.getReceiverList().get(0).getStatus() == Receiver.STATUS_COMPLETED;
            }
        });
    }

    private OutboundActivity open(String action, int id) {
        // For SEND_PROGRESS and outbound 5 the action is SEND_PROGRESS followed by 5; the id also
        // goes in as the outboundId extra.
        Intent intent = new Intent(app, OutboundActivity.class).setAction(action + id).putExtra("outboundId", id);
        OutboundActivity activity = Robolectric.buildActivity(OutboundActivity.class, intent).setup().get();
        // Idling lets the work the activity posted while starting run, so the views are filled
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationOpensTransferScreen() throws Exception {
        shareToTwo(false);
        OutboundActivity activity = open(Outbound.SEND_PROGRESS, outbound.getId());
        // The peer goes back on the network only after the screen is open, so the screen is
        // already showing while the transfer moves on.
        DeviceFinder.putOnNetwork(link.peer);
        peerDone();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();

        assertTrue(activity.getActionBar().isShowing());
        assertEquals("Outbound transfer", activity.getTitle().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.outbound_fragment).isVisible());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.receiver_fragment).isHidden());
        assertEquals("Sending files...", text(root, R.id.totalstatus_textview));
        assertEquals("a.txt and 1 more", text(root, R.id.fileName_textview));
        // Two 1000-byte files to two receivers make 4000 bytes; the peer has sent its 2000, hence
        // 50 on the bar and 50%.
        assertEquals("(Total : " + FileManager.getConvertSize(4000) + ")", text(root, R.id.totalsize_textView));
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.outbound_upload_progressBar)).getProgress());
        assertEquals("50%", text(root, R.id.outbound_progressRate_textView));
        ListView list = (ListView) activity.findViewById(R.id.item_progress);
        assertEquals(2, list.getChildCount());
        assertEquals("Peer", text(list.getChildAt(0), R.id.receiverName_textView2));
        assertEquals("2 sent", text(list.getChildAt(0), R.id.transferInfo_textView));
        assertEquals("Other", text(list.getChildAt(1), R.id.receiverName_textView2));
        // Other has no file receiver on the network, so it stays at Connected while the peer shows
        // both files sent.
        assertEquals("Connected", text(list.getChildAt(1), R.id.transferInfo_textView));
    }

    @Test
    public void runningTransferListsFilesAndCancelsAll() throws Exception {
        shareToTwo(false);
        OutboundActivity activity = open(Outbound.SEND_PROGRESS, outbound.getId());
        View root = activity.getWindow().getDecorView();
        // While receivers are still running, Cancel all is the only visible item.
        assertMenu(activity, "Cancel all");

        // Tapping the status area lists the files in share order, so row 1 is b.bin.
        activity.findViewById(R.id.outbound_status_layout).performClick();
        AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sending files...", shadowOf(files).getTitle().toString());
        LinearLayout rows = (LinearLayout) shadowOf(files).getView().findViewById(R.id.dialogLinearLayout1);
        assertEquals(2, rows.getChildCount());
        assertEquals("b.bin", ((TextView) rows.getChildAt(1)).getText().toString());

        activity.onOptionsItemSelected(item(activity, "Cancel all"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel all transfers", shadowOf(confirm).getTitle().toString());
        // Confirming cancels every receiver once the looper runs; the summary then reads as a
        // failure and the menu switches to Clear history.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Receiver r : outbound.getReceiverList()) {
            assertEquals(Receiver.STATUS_CANCELLED, r.getStatus());
        }
        assertEquals("Failed to send file", text(root, R.id.totalstatus_textview));
        assertMenu(activity, "Clear history");
    }

    @Test
    public void finishedTransferClearsHistory() throws Exception {
        shareToTwo(true);
        peerDone();
        // "Other" is never found: the 30 s search timeout fails it and ends the transfer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(outbound.isComplete());
        int id = outbound.getId();
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        // The result notification uses the tag FileShareClient and the id times two plus one, the
        // same rule LinkChangeTest uses.
        assertNotNull(shadowOf(nm).getNotification("FileShareClient", id * 2 + 1));

        OutboundActivity activity = open(Outbound.SEND_RESULT, id);
        assertMenu(activity, "Clear history");
        activity.findViewById(R.id.outbound_status_layout).performClick();
        // The peer succeeded and Other failed, so the status dialog reports that only some files
        // failed.
        assertEquals("Failed to send some files", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        activity.onOptionsItemSelected(item(activity, "Clear history"));
        // Confirming removes the result notification and the service's outbound, and finishes the
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification("FileShareClient", id * 2 + 1));
        assertNull(service.getOutbound(id));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownOutboundSaysServiceNotAvailable() {
        // PeerLink cleared the service's outbounds and this test creates none, so id 999 is
        // unknown.
        OutboundActivity activity = open(Outbound.SEND_PROGRESS, 999);
        assertEquals("File share service not available", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * Matches with contentEquals because menu titles are CharSequences; a missing title fails the
     * test with that title as the message.
     */
    private static MenuItem item(OutboundActivity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError(title);
    }

    /** The one visible menu item is the named one. */
    private static void assertMenu(OutboundActivity activity, String visible) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            // Each item must be visible exactly when its title equals visible; the item's title is
            // the failure message.
            assertEquals(mi.getTitle().toString(), visible.contentEquals(mi.getTitle()), mi.isVisible());
        }
    }
}
