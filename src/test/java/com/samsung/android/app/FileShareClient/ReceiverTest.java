/*
 * Tests how Receiver, the per-peer transfer state, moves through a send against a FileReceiver
 * peer whose cancel calls are recorded. Each test builds a receiver with receiver(), which gives
 * it matching file and URI lists, the peer and a listener that records every status it reports.
 * One test runs a real send by pumping the main looper until the wanted status arrives; the others
 * call the peer callbacks directly with session IDs. They check that only the open session counts,
 * that failures and cancels mark the files not yet sent, and that the client-running counter kept
 * by Utils goes back down.
 */
package com.samsung.android.app.FileShareClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.file.FileReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * A fresh root for each test; within one test, file() reusing a name such as a.txt overwrites
     * the earlier file.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File inbox;
    private FileReceiver peer;
    /**
     * Session IDs handed to the peer's cancel, in call order; it stays empty when the receiver
     * never told the peer to cancel.
     */
    private final List<String> peerCancels = new ArrayList<String>();
    /**
     * Every status the listener reported, in order; tests clear it just before the step whose
     * reports they check.
     */
    private final List<Integer> told = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Utils.setContext(app);
        // The counter starts at 0 so that sendAndWait can expect exactly 1 after its own start,
        // and completion or failure can expect 0 again.
        Utils.setClientIsRunning(0, app);
        // The directory the peer writes received files to; the completion test reads the arrived
        // file lengths from here.
        inbox = tmp.newFolder("inbox");
        // The stand-in peer, with its cancels recorded so a cancel sent to it can be checked.
        peer = new FileReceiver("Peer", null, "02:11:22:33:44:55", inbox) {
            @Override
            public void cancel(String sessionId) {
                peerCancels.add(sessionId);
                // Recording comes first, then the peer's own cancel still runs as usual.
                super.cancel(sessionId);
            }
        };
    }

    /**
     * Writes size zero bytes, so only the length matters to the checks on arrived files.
     */
    private File file(String name, int size) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /**
     * The lists are built from the same array in the same order, so getFileStatus(i) refers to
     * files[i]; an empty call gives empty lists.
     */
    private Receiver receiver(File... files) {
        Receiver r = new Receiver(1, 7, new P2pDeviceInfo("02:11:22:33:44:55", "Peer", "10-0050F204-5"), "Me", app);
        r.setFileList(new ArrayList<File>(Arrays.asList(files)));
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File f : files) {
            uris.add(Uri.fromFile(f));
        }
        r.setUriList(uris);
        r.setUPnPDevice(peer);
        // Every report must carry 7, the second constructor argument; any other id fails the test
        // from inside the callback.
        r.setListener((id, status, errorCause) -> {
            assertEquals(7, id);
            told.add(status);
        });
        return r;
    }

    private void sendAndWait(Receiver r, int endStatus) throws Exception {
        // A new receiver reports STATUS_CONNECTED, as the first test checks, so the status is
        // moved to STATUS_SEARCHED before the start call.
        r.setStatus(Receiver.STATUS_SEARCHED);
        r.startReceiveByCondition();
        // Starting counts this receive right away: 0 from setUp becomes 1.
        assertEquals(1, Utils.getClientIsRunning(app));
        // Polls every 5 ms for at most 10 s, idling the main looper each round so posted work
        // runs; on timeout it fails with "no status" and the awaited value.
        for (long end = System.currentTimeMillis() + 10000; r.getStatus() != endStatus; Thread.sleep(5)) {
            assertTrue("no status " + endStatus, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Checks only the first expected.length files; any files beyond them are not compared.
     */
    private void assertFileStatuses(Receiver r, int... expected) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals("file " + i, expected[i], r.getFileStatus(i));
        }
    }

    @Test
    public void allFilesSentCompletesTheReceiver() throws Exception {
        // One large and one tiny file, so both a multi-chunk and a short transfer must arrive with
        // exact sizes.
        Receiver r = receiver(file("a.bin", 200000), file("b.txt", 5));
        assertEquals(Receiver.STATUS_CONNECTED, r.getStatus());

        sendAndWait(r, Receiver.STATUS_COMPLETED);

        assertFileStatuses(r, Receiver.FILE_STATUS_SENT, Receiver.FILE_STATUS_SENT);
        assertEquals(2, r.getCurrentCount());
        assertEquals(100, r.getProgress());
        // Only the first report (PROGRESS) and the last (COMPLETED) are pinned; the progress
        // reports in between are not counted.
        assertEquals(Receiver.STATUS_PROGRESS, (int) told.get(0));
        assertEquals(Receiver.STATUS_COMPLETED, (int) told.get(told.size() - 1));
        assertEquals(0, Utils.getClientIsRunning(app));
        assertEquals(200000, new File(inbox, "a.bin").length());
        assertEquals(5, new File(inbox, "b.txt").length());
    }

    @Test
    public void failuresFailTheReceiverAndItsUnsentFiles() throws Exception {
        // Resolved from resources so showedToast compares the exact text.
        String unable = app.getString(R.string.unable_to_share_toast);
        // A file the peer cannot find: ITEM_NOT_EXIST with the toast.
        Receiver missing = receiver(new File(tmp.getRoot(), "gone.txt"));
        // Never written, so the file does not exist when the send starts.
        sendAndWait(missing, Receiver.STATUS_FAILED);
        assertTrue(ShadowToast.showedToast(unable));
        assertFileStatuses(missing, Receiver.FILE_STATUS_FAILED);
        // A single FAILED report: no PROGRESS was reported before the failure.
        assertEquals(Arrays.asList(Receiver.STATUS_FAILED), told);
        assertEquals(0, Utils.getClientIsRunning(app));

        // Any other error response fails without a toast.
        Receiver refused = receiver(file("a.txt", 3));
        // No send was started; the error response alone fails the receiver.
        refused.onReceiveResponseReceived(peer, "s0", refused.getFileArrayList(), "Me", ERROR.FAIL);
        assertEquals(Receiver.STATUS_FAILED, refused.getStatus());
        assertFileStatuses(refused, Receiver.FILE_STATUS_FAILED);
        // Still the one toast from the missing file: ERROR.FAIL adds none.
        assertEquals(1, ShadowToast.shownToastCount());

        // A failure after the first file was sent leaves that file sent and fails the rest.
        File a = file("a.txt", 3);
        Receiver broken = receiver(a, file("b.txt", 3));
        broken.onReceiveResponseReceived(peer, "s1", broken.getFileArrayList(), "Me", ERROR.SUCCESS);
        // The first file completes, so it must stay SENT after the failure.
        broken.onCompleted(peer, "s1", a, ERROR.SUCCESS);
        told.clear();
        broken.onFailed(peer, "s1", a, ERROR.FAIL);
        assertEquals(Receiver.STATUS_FAILED, broken.getStatus());
        assertFileStatuses(broken, Receiver.FILE_STATUS_SENT, Receiver.FILE_STATUS_FAILED);
        assertEquals(Arrays.asList(Receiver.STATUS_FAILED), told);
        // The failure drops the session ID.
        assertEquals(null, broken.getSessionID());
        assertEquals(1, ShadowToast.shownToastCount());

        // A lost link fails the open session; progress still on its way does not revive it.
        Receiver lost = receiver(file("c.txt", 100));
        lost.onReceiveResponseReceived(peer, "s2", lost.getFileArrayList(), "Me", ERROR.SUCCESS);
        // fail() is called while session s2 is open.
        lost.fail();
        lost.onProgressUpdated(peer, "s2", 50, 100, lost.getFileArrayList().get(0), ERROR.SUCCESS);
        assertEquals(Receiver.STATUS_FAILED, lost.getStatus());
    }

    @Test
    public void cancelBeforeTheSessionOpensHoldsAgainstALateSuccess() throws Exception {
        Receiver r = receiver(file("a.txt", 3));
        r.setStatus(Receiver.STATUS_SEARCHED);
        // Counter 2 before the cancel, so the last check can tell one decrement from two.
        Utils.setClientIsRunning(2, app); // its own receive and another transfer's
        r.cancel();
        assertEquals(Receiver.STATUS_CANCELLED, r.getStatus());
        assertFileStatuses(r, Receiver.FILE_STATUS_CANCELLED);
        assertEquals(Arrays.asList(Receiver.STATUS_CANCELLED), told);
        // No session was open, so nothing is sent to the peer.
        assertTrue(peerCancels.isEmpty());

        // A success arriving after the cancel is turned into a cancel of that session at the peer,
        // and its progress is ignored: 2 of 3 still reads 0.
        r.onReceiveResponseReceived(peer, "late", r.getFileArrayList(), "Me", ERROR.SUCCESS);
        r.onProgressUpdated(peer, "late", 2, 3, r.getFileArrayList().get(0), ERROR.SUCCESS);
        assertEquals(Receiver.STATUS_CANCELLED, r.getStatus());
        assertFileStatuses(r, Receiver.FILE_STATUS_CANCELLED);
        assertEquals(0, r.getProgress());
        assertEquals(Arrays.asList("late"), peerCancels);
        // 2 became 1 across the cancel and the late success together, so this receive was
        // uncounted only once.
        assertEquals("the other transfer still counts", 1, Utils.getClientIsRunning(app));
    }

    @Test
    public void cancelAfterTheSessionOpensCancelsThePeerSession() throws Exception {
        File a = file("a.txt", 100);
        Receiver r = receiver(a, file("b.txt", 100));
        // A successful response opens s1: the first file becomes SENDING and the rest WAITING.
        r.onReceiveResponseReceived(peer, "s1", r.getFileArrayList(), "Me", ERROR.SUCCESS);
        assertEquals(Receiver.STATUS_PROGRESS, r.getStatus());
        assertFileStatuses(r, Receiver.FILE_STATUS_SENDING, Receiver.FILE_STATUS_WAITING);

        // Progress counts only for the open session.
        r.onProgressUpdated(peer, "s0", 150, 200, a, ERROR.SUCCESS);
        assertEquals(0, r.getProgress());
        // 50 of 200 reads as 25; the same numbers for the foreign session s0 left it at 0.
        r.onProgressUpdated(peer, "s1", 50, 200, a, ERROR.SUCCESS);
        assertEquals(25, r.getProgress());

        told.clear();
        // With a session open, cancel passes s1 on to the peer.
        r.cancel();
        assertEquals(Receiver.STATUS_CANCELLED, r.getStatus());
        assertEquals(Arrays.asList("s1"), peerCancels);
        assertFileStatuses(r, Receiver.FILE_STATUS_CANCELLED, Receiver.FILE_STATUS_CANCELLED);
        // The peer's cancel answer does not report the cancel a second time.
        r.onCancelResponseReceived(peer, "s1", ERROR.SUCCESS);
        // Still exactly one CANCELLED report after the peer's answer.
        assertEquals(Arrays.asList(Receiver.STATUS_CANCELLED), told);
    }
}
