/*
 * Tests the receiver detail view of OutboundActivity, which is shown at once when an outbound has
 * one receiver, or after a receiver row is tapped in the progress list. share sends a real red PNG
 * and a small vCard, so thumbnails and file types come from actual content. open starts the screen
 * and stores its file list in files, which tapFile and the row assertions read, so open must run
 * first. The tests cover file rows and details, cancelling a receiver, going back, resending
 * failed files, refusing a resend while the hotspot is on, and cancelling a pending connection.
 * The class runs with P2pManagerShadow, and one test adds HotspotOn.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = P2pManagerShadow.class)
public class ReceiverFragmentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private PeerLink link;
    private ClientService service;
    private Outbound outbound;
    /**
     * Set by open; null until then.
     */
    private ListView files;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PeerLink.setLink(app, true);
        link = new PeerLink(tmp.newFolder());
        // Built through PeerLink.service so that the activity binds to this instance.
        service = PeerLink.service(app);
    }

    @After
    public void tearDown() throws Exception {
        link.close(service);
    }

    /** Shares pic.png and card.vcf to the given devices and waits for the file list. */
    private void share(ArrayList<P2pDeviceInfo> devices) throws Exception {
        File png = tmp.newFile("pic.png");
        // A 120 × 80 red bitmap saved as PNG; the quality argument is ignored for PNG.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File vcf = tmp.newFile("card.vcf");
        // 12 + 5 + 10 bytes, so the row shows a size of 27 bytes.
        Files.write(vcf.toPath(), "BEGIN:VCARD\nFN:A\nEND:VCARD\n".getBytes());
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(png));
        uris.add(Uri.fromFile(vcf));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        outbound = service.createOutbound(intent, devices);
        PeerLink.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The file list is filled off the main thread and stays null until it is ready.
                return outbound.getFileArrayList() != null;
            }
        });
    }

    /** The peer and "Other", a device that never shows on the link. */
    private static ArrayList<P2pDeviceInfo> twoDevices() {
        // Peer is row 0 and Other is row 1 in the receiver list.
        ArrayList<P2pDeviceInfo> devices = PeerLink.devices();
        devices.add(PeerLink.other());
        return devices;
    }

    private OutboundActivity open(String action) {
        Intent intent = new Intent(app, OutboundActivity.class).setAction(action + outbound.getId())
                .putExtra("outboundId", outbound.getId());
        OutboundActivity activity = Robolectric.buildActivity(OutboundActivity.class, intent).setup().get();
        idle();
        // Read after idling, once the fragment's list is in place.
        files = (ListView) activity.findViewById(R.id.sendingFiles_listView);
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shown(OutboundActivity activity, int fragmentId) {
        return activity.getFragmentManager().findFragmentById(fragmentId).isVisible();
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static MenuItem item(OutboundActivity activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Asserting visibility first makes a hidden item fail by name instead of being selected
     * anyway.
     */
    private static void select(OutboundActivity activity, String title) {
        assertTrue(title, item(activity, title).isVisible());
        activity.onOptionsItemSelected(item(activity, title));
        idle();
    }

    private void tapFile(int position) {
        // Passes the row view with its position, so the list's click listener runs as it would for
        // a real tap.
        files.performItemClick(files.getChildAt(position), position, 0);
        idle();
    }

    private static Bitmap bitmapOf(Drawable drawable) {
        // Anything but a BitmapDrawable, including null, gives null.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The row's thumbnail, null while it is still loading. */
    private static Bitmap thumb(View row) {
        return bitmapOf(((ImageView) row.findViewById(R.id.thumbNail_imageView)).getDrawable());
    }

    @Test
    public void singleReceiverShowsItsFilesAtOnce() throws Exception {
        share(PeerLink.devices());
        PeerLink.runToEnd(outbound);
        // With one receiver, the result screen opens straight on that receiver's details and hides
        // the receiver list.
        final OutboundActivity activity = open(Outbound.SEND_RESULT);

        assertTrue(shown(activity, R.id.receiver_fragment));
        assertFalse(shown(activity, R.id.outbound_fragment));
        View root = activity.getWindow().getDecorView();
        assertEquals("Files sent to Peer", text(root, R.id.receiver_currentFileName_textView2));
        assertEquals("2 sent", text(root, R.id.receiver_transferInfo_textView));
        // The total is the outbound's own size: the PNG bytes plus 27 for the vCard.
        assertEquals("(Total : " + FileManager.getConvertSize(outbound.getTotalSize()) + ")",
                text(root, R.id.totalsize_text));

        assertTrue(PeerLink.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bitmap b = thumb(files.getChildAt(0));
                // Thumbnails load in the background, and polling until the width is 64 waits past
                // any other drawable in the row. The 120 × 80 image comes out 64 wide and, per the
                // next assertion, 64 tall.
                return b != null && b.getWidth() == 64;
            }
        }));
        View png = files.getChildAt(0);
        assertEquals(64, thumb(png).getHeight());
        assertEquals("pic.png", text(png, R.id.listAdapter_fileName_textView));
        assertEquals("Sent", text(png, R.id.listAdapter_fileStatus_textView));
        View vcf = files.getChildAt(1);
        // The vCard row shows the fixed vCard drawable, compared pixel by pixel with sameAs.
        assertTrue(thumb(vcf).sameAs(bitmapOf(app.getDrawable(R.drawable.fileshare_vcard_thumb))));
        assertEquals("card.vcf", text(vcf, R.id.listAdapter_fileName_textView));
        assertEquals(FileManager.getConvertSize(27), text(vcf, R.id.listAdapter_fileSize_textView));
        // The size line is visible for a sent file.
        assertEquals(View.VISIBLE, vcf.findViewById(R.id.listAdapter_fileSize_textView).getVisibility());

        tapFile(1);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File details", shadowOf(details).getTitle().toString());
        // Tapping a sent file opens File details, where card.vcf reports its type as VCF.
        assertEquals("Type: VCF", text(shadowOf(details).getView(), R.id.dialog_item_filetype));
    }

    @Test
    public void tappedReceiverCancelsAndBackReturnsToList() throws Exception {
        share(twoDevices());
        // Waits for the peer only; Other is still running when the screen opens, as the Connected
        // text below shows.
        PeerLink.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outbound.getReceiverList().get(0).getStatus() == Receiver.STATUS_COMPLETED;
            }
        });
        final OutboundActivity activity = open(Outbound.SEND_PROGRESS);
        assertTrue(shown(activity, R.id.outbound_fragment));
        ListView receivers = (ListView) activity.findViewById(R.id.item_progress);
        // Row 1 is Other, so this opens the detail view of the receiver that is still running.
        receivers.performItemClick(receivers.getChildAt(1), 1, 0);
        idle();

        assertTrue(shown(activity, R.id.receiver_fragment));
        assertEquals("Other", activity.getTitle().toString());
        // The title turns into the receiver's name, and the up arrow is enabled for returning to
        // the list.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        final View root = activity.getWindow().getDecorView();
        assertEquals("Connected", text(root, R.id.receiver_transferInfo_textView));
        select(activity, "Cancel");
        // The cancel finishes asynchronously; both files end cancelled and none are sent.
        assertTrue(PeerLink.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "0 sent / 2 cancelled".equals(text(root, R.id.receiver_transferInfo_textView));
            }
        }));
        assertEquals(Receiver.STATUS_CANCELLED, outbound.getReceiverList().get(1).getStatus());
        assertEquals("Sending cancelled", text(files.getChildAt(0), R.id.listAdapter_fileStatus_textView));
        // Cancelled files use the failed thumbnail, and Resend files becomes available.
        assertTrue(thumb(files.getChildAt(0)).sameAs(bitmapOf(app.getDrawable(R.drawable.fileshare_failed_thumb))));
        assertTrue(item(activity, "Resend files").isVisible());

        activity.onBackPressed();
        idle();
        assertTrue(shown(activity, R.id.outbound_fragment));
        assertEquals("Outbound transfer", activity.getTitle().toString());
        // Back restores the list and its title; with the peer done and Other cancelled nothing is
        // running, so Clear history is offered.
        assertTrue(item(activity, "Clear history").isVisible());
    }

    /** The one receiver is never found on the link: the 30 s search timeout fails it. */
    private OutboundActivity failedReceiver() throws Exception {
        link.close();
        share(PeerLink.devices());
        // Advancing the looper clock instead of sleeping lets that timeout fire at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        OutboundActivity activity = open(Outbound.SEND_RESULT);
        // Checked here so that each caller starts from a receiver that has already failed for this
        // reason.
        assertEquals("File share service not available",
                text(activity.getWindow().getDecorView(), R.id.receiver_transferInfo_textView));
        return activity;
    }

    @Test
    public void failedFileAsksToResendIt() throws Exception {
        OutboundActivity activity = failedReceiver();
        // Row 1 is card.vcf, which never reached the peer.
        assertEquals("Failed", text(files.getChildAt(1), R.id.listAdapter_fileStatus_textView));
        tapFile(1);
        // No P2P group holds the receiver, so resending needs a new connection.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("File: card.vcf", shadowOf(ask).getTitle().toString());
        assertEquals("To resend failed files to Peer, currently connected devices will be disconnected.",
                shadowOf(ask).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);

        // The resend is expected under the next outbound id.
        Outbound resend = service.getOutbound(outbound.getId() + 1);
        assertEquals(1, resend.getReceiverList().size());
        assertEquals("Peer", resend.getReceiverList().get(0).getDeviceName());
        assertEquals(1, resend.getFileArrayList().size());
        // Only the tapped file and only Peer go into the resend; pic.png is left out.
        assertEquals("card.vcf", resend.getFileArrayList().get(0).getName());
        // Starting the resend closes this screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(shadows = HotspotOn.class)
    public void resendIsRefusedWhileHotspotIsOn() throws Exception {
        OutboundActivity activity = failedReceiver();
        // Confirming the resend while the hotspot is on shows a refusal instead of creating an
        // outbound, and the screen stays open.
        select(activity, "Resend files");
        assertEquals("Resend failed files", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Files cannot be sent while the Wi-Fi hotspot is on. Turn off the hotspot and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(service.getOutbound(outbound.getId() + 1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelConnectionCancelsConnectingReceiver() throws Exception {
        link.close();
        ArrayList<P2pDeviceInfo> devices = new ArrayList<P2pDeviceInfo>();
        // With the peer off the network, an INVITED device leaves the only receiver at Connecting,
        // as asserted below.
        devices.add(new P2pDeviceInfo(PeerLink.device(WifiP2pDevice.INVITED)));
        share(devices);
        OutboundActivity activity = open(Outbound.SEND_PROGRESS);
        View root = activity.getWindow().getDecorView();
        assertEquals("Connecting...", text(root, R.id.receiver_transferInfo_textView));

        select(activity, "Cancel connection");
        assertEquals("The connection to this device will be cancelled.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        // Confirming marks the receiver cancelled as soon as the looper idles, without polling.
        assertEquals(Receiver.STATUS_CANCELLED, outbound.getReceiverList().get(0).getStatus());
    }

    /** The device's mobile hotspot is on. */
    @Implements(WifiManager.class)
    public static class HotspotOn extends ShadowWifiManager {
        /**
         * Reports the hotspot as on for every test that configures this shadow.
         */
        @Implementation
        protected boolean isWifiApEnabled() {
            return true;
        }
    }
}
