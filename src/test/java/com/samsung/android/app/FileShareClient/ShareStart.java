/*
 * Runs one share from start to finish and prints what happened instead of asserting. It clears the
 * peer inbox, brings the link up and builds a send intent from the listed paths, then starts
 * DeviceSelectActivity with that intent. It answers the device picker with one connected peer and
 * runs until a result notification appears. Then it prints the receiver statuses, toasts,
 * notification text and received files. Last, it opens OutboundActivity from the notification's
 * intent and prints the screen's title, state, file names, total and rows.
 */
package com.samsung.android.app.FileShareClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The start: Robolectric hosts the app, and this plays Android and the peer device. It shares the
 * files named by -Dshare.files from the share sheet to one peer on the Wi-Fi Direct link, then
 * prints the outcome and what the transfer screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareStart {

    @Test
    public void share() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File("target/share-start");
        // Leftovers from an earlier run are deleted so the printed inbox shows only this run; a
        // missing inbox (null from listFiles) counts as empty.
        File[] old = new File(dir, "inbox").listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        dir.mkdirs();
        final PeerLink link = new PeerLink(dir);
        PeerLink.setLink(app, true);

        ClientService service = PeerLink.service(app);

        ArrayList<Uri> uris = new ArrayList<Uri>();
        // Paths are comma-separated, trimmed and made absolute; with no property set, README.md is
        // taken from the working directory.
        for (String path : System.getProperty("share.files", "README.md").split(",")) {
            uris.add(Uri.fromFile(new File(path.trim()).getAbsoluteFile()));
        }
        // More than one URI needs SEND_MULTIPLE with a list extra; a single URI goes with plain
        // SEND.
        Intent share = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        if (uris.size() > 1) {
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        Activity select = Robolectric.buildActivity(DeviceSelectActivity.class, share).setup().get();
        // Robolectric records a started service without running it, so the intent is passed to the
        // service's onStartCommand by hand.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service.onStartCommand(started, 0, 1);
        }

        // The activity is expected to have opened the picker for a result; picker is used without
        // a null check.
        ShadowActivity.IntentForResult picker = shadowOf(select).getNextStartedActivityForResult();
        System.out.println("Device picker opened: " + picker.intent.getAction());
        ArrayList<WifiP2pDevice> chosen = new ArrayList<WifiP2pDevice>();
        chosen.add(PeerLink.device(WifiP2pDevice.CONNECTED));
        // The result carries one peer marked CONNECTED under the extra key that the activity
        // reads.
        Intent result = new Intent().putExtra("com.android.settings.wifi.p2p.WifiP2pDeviceList",
                new WifiP2pDeviceList(chosen));
        shadowOf(select).receiveResult(picker.intent, Activity.RESULT_OK, result);

        final NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Runs until resultNotification finds the outcome notification.
        PeerLink.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return resultNotification(nm) != null;
            }
        });

        for (Outbound outbound : PeerLink.outbounds()) {
            for (Receiver r : outbound.getReceiverList()) {
                System.out.println("Receiver " + r.getDeviceName() + ": status " + r.getStatus());
            }
        }
        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println("Toast: " + text(toast));
        }
        Notification done = resultNotification(nm);
        // Without a notification the run stops here and never opens the screen.
        if (done == null) {
            System.out.println("No result notification");
            return;
        }
        System.out.println("Notification: " + done.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + done.extras.getCharSequence(Notification.EXTRA_TEXT));
        File[] received = link.inbox.listFiles();
        for (File f : received == null ? new File[0] : received) {
            System.out.println("Peer inbox: " + f.getName() + " (" + f.length() + " bytes)");
        }

        // The intent saved in the notification's PendingIntent is the one used to open the
        // transfer screen.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        Activity screen = Robolectric.buildActivity(OutboundActivity.class, open).setup().get();
        // The condition holds at once, so this waits on nothing beyond runUntil's own handling
        // before the views are read.
        PeerLink.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        System.out.println("Screen title: " + screen.getTitle());
        System.out.println("State: " + ((TextView) screen.findViewById(R.id.totalstatus_textview)).getText());
        System.out.println("Files: " + ((TextView) screen.findViewById(R.id.fileName_textview)).getText());
        System.out.println("Total: " + ((TextView) screen.findViewById(R.id.totalsize_textView)).getText());
        ListView list = (ListView) screen.findViewById(R.id.item_progress);
        // Makes the ListView build its rows from the adapter so the child count and row views are
        // real.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row: " + rowText(list.getChildAt(i)).trim());
        }
        link.close();
    }

    private static Notification resultNotification(NotificationManager nm) {
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            // Picks the first active notification with an odd ID and the "FileShareClient" tag.
            if (n.getId() % 2 == 1 && "FileShareClient".equals(n.getTag())) {
                return n.getNotification();
            }
        }
        return null;
    }

    private static String text(Toast toast) throws Exception {
        // ShadowToast keeps the text in a private field, read here by reflection.
        java.lang.reflect.Field f = org.robolectric.shadows.ShadowToast.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(Shadow.extract(toast));
    }

    /**
     * Collects the text of visible TextViews depth-first, each followed by a space; a hidden view
     * adds nothing, including its children.
     */
    private static String rowText(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(rowText(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
