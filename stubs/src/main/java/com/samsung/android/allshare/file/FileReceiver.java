package com.samsung.android.allshare.file;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.allshare.Device;
import com.samsung.android.allshare.ERROR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for the vendor file service: a file receiver on the Wi-Fi Direct link, which takes the
 * files sent to it into its inbox folder. The host (a test or the start) makes one and puts it on
 * the link with DeviceFinder.putOnNetwork. The copying runs on a worker thread; every callback is
 * posted to the main thread, in order, and a cancelled session's file callbacks are dropped.
 */
public class FileReceiver extends Device {
    private static final int CHUNK_SIZE = 64 * 1024;

    private final File mInboxFolder;
    private final HashMap<String, Session> mSessions = new HashMap<String, Session>();

    public interface IFileReceiverProgressUpdateEventListener {
        void onProgressUpdated(FileReceiver device, String sessionId, long receivedSize,
                long totalSize, File file, ERROR err);

        void onFailed(FileReceiver device, String sessionId, File file, ERROR err);

        void onCompleted(FileReceiver device, String sessionId, File file, ERROR err);
    }

    public interface IFileReceiverReceiveResponseListener {
        void onReceiveResponseReceived(FileReceiver device, String sessionId,
                ArrayList<File> files, String senderName, ERROR err);

        void onCancelResponseReceived(FileReceiver device, String sessionId, ERROR err);
    }

    private static class Session {
        final String id = UUID.randomUUID().toString();
        final IFileReceiverReceiveResponseListener responseListener;
        boolean cancelled = false;
        boolean done = false;

        Session(IFileReceiverReceiveResponseListener listener) {
            responseListener = listener;
        }
    }

    public FileReceiver(String name, String ipAddress, String p2pMacAddress, File inboxFolder) {
        super(name, ipAddress, p2pMacAddress);
        mInboxFolder = inboxFolder;
    }

    /** Opens a session; when every file is there, copies them into the inbox on a worker thread. */
    public void receive(final ArrayList<File> files, final String senderName,
            final IFileReceiverProgressUpdateEventListener progressListener,
            final IFileReceiverReceiveResponseListener responseListener) {
        final Session session = new Session(responseListener);
        ERROR err = ERROR.SUCCESS;
        for (File file : files) {
            if (!file.isFile()) {
                err = ERROR.ITEM_NOT_EXIST;
            }
        }
        final ERROR response = err;
        if (response == ERROR.SUCCESS) {
            synchronized (mSessions) {
                mSessions.put(session.id, session);
            }
        }
        // The copying starts once the sender has had the response, as data follows the answer.
        post(new Runnable() {
            @Override
            public void run() {
                responseListener.onReceiveResponseReceived(FileReceiver.this, session.id, files,
                        senderName, response);
                if (response == ERROR.SUCCESS) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            copy(session, files, progressListener);
                        }
                    }).start();
                }
            }
        });
    }

    /** Stops the session, leaving no partial file, and answers the response listener. */
    public void cancel(String sessionId) {
        Session session;
        synchronized (mSessions) {
            session = mSessions.get(sessionId);
        }
        if (session == null) {
            return;
        }
        synchronized (session) {
            session.cancelled = true;
            if (session.done) {
                postCancelResponse(session);
            }
        }
    }

    private void copy(Session session, ArrayList<File> files,
            IFileReceiverProgressUpdateEventListener listener) {
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        long sent = 0;
        byte[] buffer = new byte[CHUNK_SIZE];
        mInboxFolder.mkdirs();
        for (File file : files) {
            File target = new File(mInboxFolder, file.getName());
            boolean cancelled = false;
            try (FileInputStream in = new FileInputStream(file);
                    FileOutputStream out = new FileOutputStream(target)) {
                int n;
                while (!(cancelled = isCancelled(session)) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    sent += n;
                    postProgress(listener, session, sent, total, file);
                }
            } catch (IOException e) {
                target.delete();
                postFailed(listener, session, file);
                break;
            }
            if (cancelled) {
                target.delete();
                break;
            }
            postCompleted(listener, session, file);
        }
        synchronized (session) {
            session.done = true;
            if (session.cancelled) {
                postCancelResponse(session);
            }
        }
    }

    private static boolean isCancelled(Session session) {
        synchronized (session) {
            return session.cancelled;
        }
    }

    private void postProgress(final IFileReceiverProgressUpdateEventListener listener,
            final Session session, final long sent, final long total, final File file) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled(session)) {
                    listener.onProgressUpdated(FileReceiver.this, session.id, sent, total, file, ERROR.SUCCESS);
                }
            }
        });
    }

    private void postCompleted(final IFileReceiverProgressUpdateEventListener listener,
            final Session session, final File file) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled(session)) {
                    listener.onCompleted(FileReceiver.this, session.id, file, ERROR.SUCCESS);
                }
            }
        });
    }

    private void postFailed(final IFileReceiverProgressUpdateEventListener listener,
            final Session session, final File file) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled(session)) {
                    listener.onFailed(FileReceiver.this, session.id, file, ERROR.FAIL);
                }
            }
        });
    }

    private void postCancelResponse(final Session session) {
        post(new Runnable() {
            @Override
            public void run() {
                session.responseListener.onCancelResponseReceived(FileReceiver.this, session.id,
                        ERROR.SUCCESS);
            }
        });
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
