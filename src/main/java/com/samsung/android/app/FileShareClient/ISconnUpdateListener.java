/*
 * Callback contract for file-transfer events reported against a FileReceiver and a string id:
 * start with the file list, progress in bytes out of a total, per-file completion, cancellation
 * and failure, each carrying an info string.
 */
package com.samsung.android.app.FileShareClient;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.file.FileReceiver;

import java.io.File;
import java.util.ArrayList;

public interface ISconnUpdateListener {
    public abstract void onStart(FileReceiver fileReceiver, String id,
            ArrayList<File> files, String info);

    public abstract void onProgressUpdated(FileReceiver fileReceiver,
            String id, long progress, long total, File file, ERROR error, String info);

    public abstract void onCompleted(FileReceiver fileReceiver, String id,
            File file, ERROR error, String info);

    public abstract void onCancelled(FileReceiver fileReceiver, String id,
            String info);

    public abstract void onFailed(FileReceiver fileReceiver, String id,
            File file, ERROR error, String info);

    /**
     * The one failure callback with no FileReceiver or File; it reports an int reason in place of
     * an ERROR.
     */
    public abstract void onFailedWithoutSession(String id, String info, int reason);
}
