/*
 * Tracks one outgoing file transfer to a single Wi-Fi Direct peer, from connection state through
 * per-file progress to completion, cancel or failure. The caller supplies the file and URI lists
 * and the found FileReceiver, then startReceive hands the list to FileReceiver.receive with this
 * object as both listeners. The callbacks then drive the shared state. A successful receive
 * response opens a session, progress callbacks update the byte count, and each completion advances
 * mCurrentCount and starts the next file until the count reaches the total. Every state change
 * goes through updateStatus to the status and info listeners. A running-client counter kept
 * through Utils is raised when a transfer starts and lowered on failed, error, cancelled or
 * completed outcomes.
 */
package com.samsung.android.app.FileShareClient;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Binder;
import android.os.UserHandle;
import android.sec.enterprise.auditlog.AuditLog;
import android.widget.Toast;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.file.FileReceiver;
import com.samsung.android.qconnect.adapter.FileInfo;
import com.samsung.android.qconnect.adapter.Session;
import com.samsung.android.qconnect.adapter.Wifip2pFileShareUiAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements both FileReceiver listener interfaces, so the session response, cancel response,
 * progress, failure and completion reports all return to the object that holds this transfer's
 * state.
 */
public class Receiver implements FileReceiver.IFileReceiverProgressUpdateEventListener,
        FileReceiver.IFileReceiverReceiveResponseListener {
    private static final String TAGClass = "Receiver";

    /**
     * Session states kept in mStatus and forwarded through updateStatus; the constructor always
     * replaces the initial STATUS_ERROR with CONNECTED or CONNECTING.
     */
    public final static int STATUS_ERROR = -1;
    public final static int STATUS_CONNECTING = 1001;
    public final static int STATUS_CONNECTED = 1002;
    public final static int STATUS_SEARCHED = 1003;
    public final static int STATUS_PROGRESS = 1004;
    public final static int STATUS_CANCELLED = 1005;
    public final static int STATUS_COMPLETED = 1006;
    public final static int STATUS_FAILED = 1007;

    /**
     * Per-file states kept in mFileStatusList, whose index matches the file at the same index in
     * mFilelist.
     */
    public static final int FILE_STATUS_WAITING = 101;
    public static final int FILE_STATUS_SENDING = 102;
    public static final int FILE_STATUS_SENT = 103;
    public static final int FILE_STATUS_FAILED = 104;
    public static final int FILE_STATUS_CANCELLED = 105;

    /**
     * Only stored through setErrorCause and forwarded with every listener update; ERROR_UNKNOWN is
     * also what onFailedWithoutSession receives.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN = 1;
    public static final int ERROR_FILE_GENERATION_FIAL = 2;
    public static final int ERROR_CONNECT_FAIL = 3;
    public static final int ERROR_SVC_NOT_FOUND = 4;

    /**
     * mId identifies this receiver to IReceiverListener, while mOutboundId, as a string, keys the
     * common UI progress updates.
     */
    private int mId = -1;
    private int mOutboundId = -1;
    private int mStatus = STATUS_ERROR;
    private int mErrorCause = ERROR_NONE;
    /**
     * mCurrentCount is both the index of the file in transfer and the number of files already
     * completed; mCurrentSize is the receivedSize from the latest progress callback, measured
     * against mTotalSize, the summed file lengths.
     */
    private int mTotalCount = 0;
    private int mCurrentCount = 0;
    private long mTotalSize = 0;
    private long mCurrentSize = 0;

    /**
     * Set when a receive response arrives and cleared when the current session fails or its last
     * file completes; most callbacks ignore session ids that differ from it.
     */
    private String mSessionID = null;
    /**
     * Raised when per-file statuses change and cleared by updateInfoStatus after being passed to
     * the info listener.
     */
    private boolean mbReqFileStatusUpdate = false;
    private P2pDeviceInfo mP2pDevice = null;

    /**
     * Stays null until setUPnPDevice receives a non-null receiver; startReceive, cancel, fail and
     * removedDevice branch on it.
     */
    private FileReceiver mUPnPDevice = null;
    private ArrayList<File> mFilelist = null;
    private ArrayList<Uri> mUrilist = null;
    private ArrayList<Integer> mFileStatusList = null;

    private IReceiverListener mListener = null;
    private IReceiverInfoListener mInfoListener = null;
    private ISconnUpdateListener mSConnListener = null;
    private IRecevierCommonUiListener mCommonUiListener = null;

    private String mMyName = null;
    private Context mContext = null;

    /**
     * devInfo must be non-null because its connect status is read here. A peer that is already
     * connected starts as CONNECTED, any other peer as CONNECTING. setFileList must still run
     * before startReceive.
     */
    Receiver(int outboundId, int nId, P2pDeviceInfo devInfo, String deviceName, Context context) {
        mOutboundId = outboundId;
        mId = nId;
        mP2pDevice = devInfo;
        mMyName = deviceName;
        mContext = context;

        if (mP2pDevice.getConnectStatus() == WifiP2pDevice.CONNECTED)
            setStatus(STATUS_CONNECTED);
        else
            setStatus(STATUS_CONNECTING);
    }


    /**
     * Keeps the caller's list and rebuilds the status list with one WAITING entry per file. For
     * example, files of 300 and 700 bytes give mTotalCount 2 and mTotalSize 1000. mCurrentCount is
     * not reset here; a successful receive response resets it.
     */
    public void setFileList(ArrayList<File> filelist) {
        mFilelist = filelist;
        mFileStatusList = new ArrayList<Integer>();
        mTotalCount = filelist.size();
        mTotalSize = 0;
        for (File file : filelist) {
            mTotalSize += file.length();
            mFileStatusList.add(FILE_STATUS_WAITING);
        }
        DLog.d(TAGClass, "setFileList", "Total count = " + mTotalCount + " Total Size = " + mTotalSize);
    }

    /**
     * With the common UI supported, startFile and stopFile index this list by mCurrentCount, so it
     * needs an entry for every file in the file list.
     */
    public void setUriList(ArrayList<Uri> urilist) {
        mUrilist = urilist;
    }

    /**
     * Matches the address against any of the three addresses held for the peer, and returns false
     * when there is no peer info. Each of those getters must return non-null, since equals is
     * called on the result.
     */
    public boolean isMyMacAddress(String macAddress) {
        boolean result = false;

        if (mP2pDevice != null) {
            DLog.d(TAGClass, "isMyMacAddress", "[" + getDeviceName()
                    + "], UPNP[" + macAddress + "], WiFi[" + mP2pDevice.getMacAddress() + "]");
            DLog.d(TAGClass, "isMyMacAddress", "Interface[" + mP2pDevice.getInterfaceMacAddress()
                    + "], [" + mP2pDevice.getAtherosMacAddress() + "]");

            if (mP2pDevice.getMacAddress().equals(macAddress)
                    || mP2pDevice.getInterfaceMacAddress().equals(macAddress)
                    || mP2pDevice.getAtherosMacAddress().equals(macAddress)) {

                result = true;
            }
        }

        return result;
    }

    /**
     * Requires peer info to be present.
     */
    public void setIpAddress(String ipAddress) {
        DLog.d(TAGClass, "setIpAddress", "IP[" + ipAddress + "]");
        mP2pDevice.setIpAddress(ipAddress);
    }

    /**
     * A null argument is only logged, so any receiver set earlier is kept.
     */
    public void setUPnPDevice(FileReceiver uPnPDevice) {
        if (uPnPDevice == null) {
            DLog.d(TAGClass, "setUPnPDevice", "UPnPDevice is null!");
        } else {
            mUPnPDevice = uPnPDevice;
            DLog.d(TAGClass, "setUPnPDevice", "Name [" + mUPnPDevice.getName() + "] ID[" + mUPnPDevice.getID() + "]");
        }
    }

    public FileReceiver getUPnPDevice() {
        return mUPnPDevice;
    }

    public P2pDeviceInfo getP2pDeviceInfo() {
        return mP2pDevice;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getDeviceName() {
        return mP2pDevice == null ? "Unknown" : mP2pDevice.getDeviceName();
    }

    /**
     * Returns the name of the file at mCurrentCount. It returns null when no list is set or when
     * every file is done, as after the last onCompleted, where mCurrentCount equals the list size.
     */
    public String getTranferFileName() {
        String fileName = null;
        if (mFilelist != null) {
            if (mFilelist.size() > getCurrentCount()) {
                File tranferFile = mFilelist.get(getCurrentCount());
                if (tranferFile != null)
                    fileName = tranferFile.getName();
                else
                    DLog.w(TAGClass, "getTranferFileName", "tranferFile is null!!");
            }
        }
        return fileName;
    }

    public int getDeviceTypeIcon() {
        return mP2pDevice.getTypeIcon();
    }

    /**
     * Never returns less than 1, so callers that display or divide by it never see zero, while the
     * internal checks read the raw field.
     */
    public int getTotalCount() {
        return mTotalCount == 0 ? 1 : mTotalCount;
    }

    public int getCurrentCount() {
        return mCurrentCount;
    }

    /**
     * Gives a whole-number percentage of bytes across all files. For example, 250 of 1000 bytes
     * gives 25000 / 1000 = 25. A zero total gives 0, and a reported size above the total is
     * clamped to 100 and logged.
     */
    public int getProgress() {
        int nPercent = 0;
        if (mTotalSize != 0)
            nPercent = (int) ((mCurrentSize * 100) / mTotalSize);

        if (nPercent > 100){
            nPercent = 100;
            DLog.e(TAGClass, "getProgress", "exceed =" + mCurrentSize + "/" + mTotalSize);
        }

        return nPercent;
    }

    public ArrayList<File> getFileArrayList() {
        return mFilelist;
    }

    /**
     * Throws if no file list has been set or if the index is outside it.
     */
    public int getFileStatus(int index) {
        return mFileStatusList.get(index);
    }

    public String getSessionID() {
        return mSessionID;
    }

    public String getMacAddress() {
        return mP2pDevice.getMacAddress();
    }

    /**
     * Requires a file list, which is iterated and passed to receive. Each start raises the
     * running-client counter by one; the terminal paths lower it but never below zero.
     */
    public void startReceive() {
        if (mUPnPDevice != null) {
            DLog.d(TAGClass, "startReceive", "ReceiverName[" + getDeviceName() + "]");
            for (File file : mFilelist) {
                DLog.d(TAGClass, "startReceive", "File[" + file.getName() + "]");
            }
            mUPnPDevice.receive(mFilelist, mMyName, this, this);
            Utils.setClientIsRunning(Utils.getClientIsRunning(mContext) + 1, mContext);
        } else {
            DLog.d(TAGClass, "startReceive", "mUPnPDeivce is null!");
        }
    }

    /**
     * Starts only once both the file list is set and the peer has been searched, so it can be
     * called after either event and the transfer begins when the later of the two arrives.
     */
    public void startReceiveByCondition() {
        if (mFilelist == null) {
            DLog.d(TAGClass, "startReceiveByCondition", "Filelist is not ready!");
            return;
        }
        if (mStatus != STATUS_SEARCHED) {
            DLog.d(TAGClass, "startReceiveByCondition", "Receiver can't be searched " + mStatus);
            return;
        }
        this.startReceive();
    }

    /**
     * Does nothing without peer info. With an open session it stops the current file in the common
     * UI, asks the receiver to cancel and marks the remaining files cancelled. Before any session
     * exists it only marks itself cancelled; onReceiveResponseReceived then sees CANCELLED and
     * cancels the session it is given. Without a found receiver it also just marks itself
     * cancelled.
     */
    public void cancel() {
        if (mP2pDevice != null) {
            if (mUPnPDevice != null) {
                DLog.d(TAGClass, "cancel", "UPnP Device[" + mUPnPDevice.getName() + "], mSession ID : " + mSessionID);

                if (mSessionID != null) {
                    DLog.d(TAGClass, "cancel", "cancel : mSessionID is not null " + mSessionID);
                    // call stopFile before canceling.
                    stopFile(mSessionID, FileInfo.STATUS_ERROR /* Cancelled */);
                    // The status becomes CANCELLED before the receiver cancel, so
                    // onCancelResponseReceived finds it already cancelled and does not report the
                    // cancel a second time.
                    setStatus(STATUS_CANCELLED);
                    mUPnPDevice.cancel(mSessionID);
                    // Only files from mCurrentCount onward change, so files already SENT keep that
                    // status.
                    setFileStatus(FILE_STATUS_CANCELLED);
                    updateStatus();
                } else {
                    DLog.d(TAGClass, "cancel", "mSession ID : " + mSessionID);
                    if (getStatus() != STATUS_COMPLETED) {  // In the case, STATUS_COMPLETED is lastly called in onCompleted().
                        setStatus(STATUS_CANCELLED);
                        setFileStatus(FILE_STATUS_CANCELLED);
                        updateStatus();
                    }
                }
            } else {
                DLog.d(TAGClass, "cancel", "P2P Device[" + mP2pDevice.getDeviceName() + "]");
                setStatus(STATUS_CANCELLED);
                setFileStatus(FILE_STATUS_CANCELLED);
                updateStatus();
            }

            // A transfer already completed has had its success reported by onCompleted().
            if (mCommonUiListener != null && getStatus() != STATUS_COMPLETED) {
                DLog.d("[Common_Share_UI]", "fail", "CANCEL");
                // The current count tells the UI how many files finished. STATUS_ERROR_CANCELLED
                // marks a user cancel, while the failure paths send STATUS_ERROR_FAIL.
                mCommonUiListener.stopUploadSession(getMacAddress(), mSessionID, mCurrentCount, Session.STATUS_ERROR_CANCELLED /* Cancelled from user's request */);
            }
        }
    }

    /**
     * Follows cancel, using FAILED in place of CANCELLED. Here the common UI report is skipped by
     * comparing counts rather than status.
     */
    public void fail() {
        if (mP2pDevice != null) {
            if (mUPnPDevice != null) {
                DLog.d(TAGClass, "fail", "UPnP Device[" + mUPnPDevice.getName()
                        + "], mSession ID : " + mSessionID);

                if (mSessionID != null) {
                    DLog.d(TAGClass, "fail", "mSessionID is not null " + mSessionID);
                    // call stopFile before canceling.
                    stopFile(mSessionID, FileInfo.STATUS_ERROR /* Cancelled */);
                    // FAILED is set before the receiver cancel so the cancel response is not
                    // reported as a second outcome.
                    setStatus(STATUS_FAILED);
                    mUPnPDevice.cancel(mSessionID);
                    setFileStatus(FILE_STATUS_FAILED);
                    updateStatus();
                } else {
                    DLog.d(TAGClass, "fail", "mSession ID : " + mSessionID);

                    if (getStatus() != STATUS_COMPLETED) {  // In the case, STATUS_COMPLETED is lastly called in onCompleted().
                        setStatus(STATUS_FAILED);
                        setFileStatus(FILE_STATUS_FAILED);
                        updateStatus();
                    }
                }
            } else {
                DLog.d(TAGClass, "fail", "P2P Device[" + mP2pDevice.getDeviceName() + "]");
                setStatus(STATUS_FAILED);
                setFileStatus(FILE_STATUS_FAILED);
                updateStatus();
            }

            if (mCommonUiListener != null) {
                // When all files are already completed, success has already been reported by onCompleted().
                if ( ((mTotalCount != 0) && (mCurrentCount == mTotalCount)) ) {
                    DLog.d("[Common_Share_UI]", "fail", "All file completed --> already called Success");
                } else {
                    DLog.d("[Common_Share_UI]", "fail", "FAIL");
                    mCommonUiListener.stopUploadSession(getMacAddress(), mSessionID, mCurrentCount, Session.STATUS_ERROR_FAIL /* Cancelled by receiver request */);
                }
            }
        }
    }

    /**
     * device must be non-null. For a transfer in progress, the sequence matches fail(): stop the
     * file in the UI, mark FAILED, cancel the session, notify.
     */
    public boolean removedDevice(FileReceiver device) {
        boolean result = false;
        // Returns true whenever the ids match, but only a transfer in progress is stopped and
        // reported as failed. A receiver whose device is not found yet matches none.
        if (mUPnPDevice != null && mUPnPDevice.getID().equals(device.getID())) {
            if (getStatus() == STATUS_PROGRESS) {
                DLog.d(TAGClass, "removedDevice", device.getName() + " is removed in progressing.");
                stopFile(mSessionID, FileInfo.STATUS_ERROR /* Cancelled */);
                setStatus(STATUS_FAILED);
                mUPnPDevice.cancel(mSessionID);
                updateStatus();
                if (mCommonUiListener != null) {
                    mCommonUiListener.stopUploadSession(getMacAddress(), mSessionID, mCurrentCount, Session.STATUS_ERROR_FAIL /* Cancelled by receiver request */);
                }
            }
            result = true;
        }
        return result;
    }

    public void setListener(IReceiverListener listener) {
        mListener = listener;
    }

    public void setInfoListener(IReceiverInfoListener listener) {
        mInfoListener = listener;
    }

    /**
     * The setter names are used as they stand by callers.
     */
    public void setSconnLitener(ISconnUpdateListener listener) {
        mSConnListener = listener;
    }

    public void setCommonUiLitener(IRecevierCommonUiListener listener) {
        mCommonUiListener = listener;
    }

    public void setErrorCause(int errorCause) {
        mErrorCause = errorCause;
    }

    public int getErrorCause() {
        return mErrorCause;
    }

    public int getId() {
        return mId;
    }

    //-- update
    public boolean isInfoListener() {
        return (mInfoListener != null);
    }

    /**
     * Overwrites entries from mCurrentCount up to mTotalCount - 1. For example, with 4 files and
     * mCurrentCount 1, indices 1 to 3 change and index 0 keeps SENT. When every file is done the
     * loop is empty, but the update flag is still raised.
     */
    public void setFileStatus(int fileStatus) {
        for (int i = mCurrentCount; i < mTotalCount; i++) {
            mFileStatusList.set(i, fileStatus);
        }

        mbReqFileStatusUpdate = true;
    }

    /**
     * Asks the info listener to refresh per-file status without touching the pending flag.
     */
    public void onThumbnailDispatched() {
        if (mInfoListener != null) {
            mInfoListener.updateStatus(true);
        }
    }

    /**
     * Runs only with a status listener set. FAILED, ERROR and CANCELLED each release one
     * running-client count, never below zero, and FAILED also marks the remaining files failed.
     * COMPLETED releases its count in onCompleted instead. The info listener is refreshed either
     * way.
     */
    void updateStatus() {
        DLog.i(TAGClass, "updateStatus", "ReceiverName [" + getDeviceName()
                + "] mOutboundID[" + mOutboundId + "] mID[" + mId + "] status ["
                + mStatus + "]");

        if (mListener != null) {

            if (mStatus == STATUS_FAILED) {
                if (Utils.getClientIsRunning(mContext) > 0) {
                    Utils.setClientIsRunning(Utils.getClientIsRunning(mContext) - 1, mContext);
                    DLog.d(TAGClass, "updateStatus", "Utils.mClientProperty : "
                            + Utils.getClientIsRunning(mContext) + " mStatus : " + mStatus);
                }
                DLog.d(TAGClass, "UpdateStatus", "STATUS_FAILED");
                setFileStatus(FILE_STATUS_FAILED);
            }

            if ((mStatus == STATUS_ERROR) || (mStatus == STATUS_CANCELLED)) {
                if (Utils.getClientIsRunning(mContext) > 0) {
                    Utils.setClientIsRunning(Utils.getClientIsRunning(mContext) - 1, mContext);
                    DLog.d(TAGClass, "updateStatus", "Utils.mClientProperty : "
                            + Utils.getClientIsRunning(mContext) + " mStatus : " + mStatus);
                }
                DLog.d(TAGClass, "UpdateStatus", "STATUS_ERROR or STATUS_CANCELLED");
            }

            mListener.updateStatus(mId, mStatus, mErrorCause);
        }
        updateInfoStatus();
    }

    /**
     * The flag is cleared even with no info listener, so a change flagged before one is set is
     * never reported later.
     */
    void updateInfoStatus() {
        if (mInfoListener != null) {
            mInfoListener.updateStatus(mbReqFileStatusUpdate);
        }
        mbReqFileStatusUpdate = false;
    }
    //-- update End

    public void startFile(String sessionId) {
        // Reports the file at mCurrentCount, with its URI, name and length, as started in the
        // common UI. Both lists need an entry at that index.
        if (Utils.isSupportCommonUI() == true) {
            DLog.d("[Common_Share_UI]", "startFile", "mCurrentCount [" + mCurrentCount
                    + "], sessionId [" + sessionId + "]");
            Uri currenturi = mUrilist.get(mCurrentCount);
            File currentfile = mFilelist.get(mCurrentCount);
            Wifip2pFileShareUiAdapter.startUploadFile(mContext, sessionId, currenturi, currentfile.getName(), currentfile.length());
        }
    }

    /**
     * percent is the overall getProgress value across all files, not the current file's own
     * progress.
     */
    public void updateUploadSession(String sessionId, int percent) {
        if (Utils.isSupportCommonUI() == true) {
            DLog.d("[Common_Share_UI]", "updateUploadSession", "mCurrentCount ["
                    + mCurrentCount + "], sessionId [" + sessionId + "], percent ["
                    + percent + "]");
            Wifip2pFileShareUiAdapter.updateUploadSession(mContext, Integer.toString(mOutboundId), sessionId, percent);
        }
    }

    /**
     * Reports the file at mCurrentCount as stopped with the given FileInfo reason, so it must run
     * before mCurrentCount moves on.
     */
    public void stopFile(String sessionId, int reason) {
        if (Utils.isSupportCommonUI() == true) {
            DLog.d("[Common_Share_UI]", "stopFile", "mCurrentCount [" + mCurrentCount
                    + "], sessionId [" + sessionId + "], reason [" + reason + "]");
            Uri currenturi = mUrilist.get(mCurrentCount);
            File currentfile = mFilelist.get(mCurrentCount);
            Wifip2pFileShareUiAdapter.stopUploadFile(mContext, sessionId, currenturi, currentfile.getName(), reason);
        }
    }

    // ReceiveListener
    @Override
    public void onReceiveResponseReceived(final FileReceiver device, final String sessionID,
                                          final ArrayList<File> filelist, final String name, ERROR err) {
        // Has three outcomes. If the user cancelled before the response arrived, the session id is
        // kept only so the peer session can be cancelled. On an error, ITEM_NOT_EXIST also shows a
        // toast, then the transfer fails and every listener is told. On success the session opens
        // with the first file sending. Each branch writes its outcome to the audit log under the
        // calling user's id.
        DLog.d(TAGClass, "onReceiveResponseReceived", "sessionID[" + sessionID
                + "], Sender name[" + name + "], getDeviceName[" + getDeviceName()
                + "] ERROR: " + err);
        if (getStatus() == STATUS_CANCELLED) {
            DLog.e(TAGClass, "onReceiveResponseReceived", "This session is already cancelled by user");
            mSessionID = sessionID;
            mUPnPDevice.cancel(mSessionID);
            // cancel() already told the listener and gave back the running-client count.
            updateInfoStatus();
            AuditLog.logAsUser(5, 5, false, android.os.Process.myPid(), this.getClass().getSimpleName(),
                    "Sending file " + getTranferFileName() + " cancelled", UserHandle.getUserId(Binder.getCallingUid()));
        } else if (err != ERROR.SUCCESS) {
            DLog.e(TAGClass, "onReceiveResponseReceived", "ERROR = " + err);
            if (ERROR.ITEM_NOT_EXIST.equals(err)) {
                Toast.makeText(mContext, mContext.getString(R.string.unable_to_share_toast), Toast.LENGTH_SHORT).show();
            }
            // FAILED here makes updateStatus release the running-client count taken in
            // startReceive.
            setStatus(STATUS_FAILED);
            updateStatus();

            if (mCommonUiListener != null) {
                DLog.d("[Common_Share_UI]", "onReceiveResponseReceived", "FAIL");
                mCommonUiListener.stopUploadSession(getMacAddress(), sessionID, mCurrentCount, Session.STATUS_ERROR_FAIL /* Cancelled by receiver request */);
            }

            if (mSConnListener != null) {
                DLog.w(TAGClass, "onReceiveResponseReceived",
                        "call onFailedWithoutSession for Adv.opp - Fail");
                // No session exists yet, so the SConn listener gets the failure by device name and
                // address with ERROR_UNKNOWN.
                mSConnListener.onFailedWithoutSession(getDeviceName(),
                        getP2pDeviceInfo().getMacAddress(), ERROR_UNKNOWN);
            }

            AuditLog.logAsUser(5, 5, false, android.os.Process.myPid(), this.getClass().getSimpleName(),
                    "Sending file " + getTranferFileName() + " failed", UserHandle.getUserId(Binder.getCallingUid()));
        } else {
            AuditLog.logAsUser(5, 5, false, android.os.Process.myPid(), this.getClass().getSimpleName(),
                    "Sending file " + getTranferFileName() + " succeeded", UserHandle.getUserId(Binder.getCallingUid()));

            setStatus(STATUS_PROGRESS);
            // Requires a non-empty file list; index 0 is the first file of the session.
            mFileStatusList.set(0, FILE_STATUS_SENDING);
            mSessionID = sessionID;
            // Resets counters so both the file index and the progress start from the first file of
            // this session.
            mCurrentCount = 0;
            mCurrentSize = 0;
            updateStatus();
            if (mCommonUiListener != null) {
                // The session start carries the totals from setFileList and is reported before
                // startFile reports the first file.
                mCommonUiListener.startUploadSession(mP2pDevice, sessionID, mTotalCount, mTotalSize);
            }
            startFile(sessionID);
            if (mSConnListener != null) {
                mSConnListener.onStart(mUPnPDevice, mSessionID, mFilelist, getP2pDeviceInfo().getMacAddress());
            }
        }
    }

    /**
     * An error is only logged and the response is still processed. The transfer moves to CANCELLED
     * only for the current session and only if cancel or fail has not already ended it locally.
     * The SConn listener is told whether or not the session matches.
     */
    @Override
    public void onCancelResponseReceived(final FileReceiver device, final String sessionID, ERROR err) {
        DLog.d(TAGClass, "onCancelResponseReceived", "sessionID[" + sessionID
                + "], getDeviceName[" + getDeviceName() + "] ERROR: " + err);

        if (err != ERROR.SUCCESS) {
            DLog.e(TAGClass, "onCancelResponseReceived", "ERROR = " + err);
        }

        if (sessionID.equals(mSessionID)) {
            if ((mStatus != STATUS_CANCELLED) && (mStatus != STATUS_FAILED)) {
                DLog.d(TAGClass, "onCancelResponseReceived", "");
                setStatus(STATUS_CANCELLED);
                setFileStatus(FILE_STATUS_CANCELLED);
                updateStatus();
                stopFile(sessionID, FileInfo.STATUS_ERROR /* Cancelled */);

                if (mCommonUiListener != null) {
                    DLog.d("[Common_Share_UI]", "onCancelResponseReceived", "CANCEL");
                    mCommonUiListener.stopUploadSession(getMacAddress(), sessionID, mCurrentCount, Session.STATUS_ERROR_CANCELLED /* Cancelled from user's request */);
                }
            }
        }

        if (mSConnListener != null) {
            mSConnListener.onCancelled(device, sessionID,
                    getP2pDeviceInfo().getMacAddress());
        }
    }

    /**
     * An error fails the whole transfer whatever the session id, but the common UI is told only if
     * the transfer had not already ended. A successful update calls updateStatus every time, so
     * listeners receive PROGRESS repeatedly.
     */
    @Override
    public void onProgressUpdated(final FileReceiver device, final String sessionID,
                                  final long receivedSize, final long totalSize,
                                  final File file, ERROR err) {
        if (err != ERROR.SUCCESS) {
            DLog.e(TAGClass, "onProgressUpdated", "sessionID[" + sessionID
                    + "] ERROR : " + err);
            if (Utils.isSupportCommonUI() == true) {
                if ( (mStatus != STATUS_CANCELLED) && (mStatus != STATUS_FAILED) ) {
                    DLog.d("[Common_Share_UI]", "onProgressUpdated", "FAIL");
                    stopFile(sessionID, FileInfo.STATUS_ERROR /* Cancelled */);

                    if (mCommonUiListener != null) {
                        mCommonUiListener.stopUploadSession(getMacAddress(), sessionID, mCurrentCount, Session.STATUS_ERROR_FAIL /* Cancelled by receiver request */);
                    }
                }
            }
            setStatus(STATUS_FAILED);
            setFileStatus(FILE_STATUS_FAILED);
            updateStatus();
        } else {
            // Progress for a stale session, or after a cancel or failure, is dropped.
            if (sessionID.equals(mSessionID)) {
                if ((mStatus != STATUS_CANCELLED) && (mStatus != STATUS_FAILED)) {
                    setStatus(STATUS_PROGRESS);
                    mCurrentSize = receivedSize;
                    updateStatus();
                    updateUploadSession(sessionID, getProgress());

                    if (mSConnListener != null) {
                        mSConnListener.onProgressUpdated(device, sessionID, receivedSize, totalSize, file, err,
                                getP2pDeviceInfo().getMacAddress());
                    }
                }
            }
        }
    }

    /**
     * file must be non-null, since its name is logged. Acts only for the current session. Clearing
     * mSessionID makes later callbacks for that session fail the session check, and makes a later
     * cancel or fail take the no-session path.
     */
    @Override
    public void onFailed(final FileReceiver device, final String sessionID, final File file, ERROR err) {
        DLog.d(TAGClass, "onFailed", "sessionID[" + sessionID
                + "], File [" + file.getName() + "], Err [" + err.toString() + "]"
                + " ERROR: " + err);

        if (err != ERROR.SUCCESS) {
            DLog.e(TAGClass, "onFailed", "ERROR = " + err);
        }

        if (sessionID.equals(mSessionID)) {
            DLog.d(TAGClass, "onFailed", "" + mStatus);

            if (mStatus != STATUS_CANCELLED && (mStatus != STATUS_FAILED)) {
                setStatus(STATUS_FAILED);
                setFileStatus(FILE_STATUS_FAILED);
                updateStatus();
                stopFile(sessionID, FileInfo.STATUS_ERROR /* Cancelled */);

                if (mCommonUiListener != null) {
                    DLog.d("[Common_Share_UI]", "onFailed", "FAIL");
                    mCommonUiListener.stopUploadSession(getMacAddress(), sessionID, mCurrentCount, Session.STATUS_ERROR_FAIL /* Cancelled by receiver request */);
                }
            }

            if (mSConnListener != null) {
                mSConnListener.onFailed(device, sessionID, file, err,
                        getP2pDeviceInfo().getMacAddress());
            }
            mSessionID = null;
        }
    }

    /**
     * Runs for any session id. For example, with 3 files, the third completion makes mCurrentCount
     * 3, equal to mTotalCount. The transfer then completes, releases its running-client count,
     * reports success with the total and clears the session. Otherwise the next file starts only
     * while the status is still PROGRESS, so a cancel or failure in between stops the chain.
     */
    @Override
    public void onCompleted(final FileReceiver device, final String sessionID,
                            final File file, final ERROR err) {
        DLog.d(TAGClass, "onCompleted", "sessionID[" + sessionID
                + "], File [" + file.getName() + "] ERROR: " + err);

        if (err != ERROR.SUCCESS) {
            DLog.e(TAGClass, "onCompleted", "sessionID[" + sessionID
                    + "] ERROR = " + err);
        }

        // Requires mCurrentCount to be inside the status list, as it is while files remain.
        mFileStatusList.set(mCurrentCount, FILE_STATUS_SENT);

        /* we have to call stopFile API before updating mCurrentCount. */
        stopFile(sessionID, FileInfo.STATUS_SUCCESS /* Completed */);

        mCurrentCount++;
        DLog.d(TAGClass, "onCompleted", "" + mCurrentCount);

        if (mCurrentCount == mTotalCount) {
            DLog.d(TAGClass, "onCompleted", "All file completed");
            if (Utils.getClientIsRunning(mContext) > 0) {
                Utils.setClientIsRunning(Utils.getClientIsRunning(mContext) - 1, mContext);
            } else {
                DLog.d(TAGClass, "onCompleted", "Utils.mClientProperty = 0 ");
            }
            setStatus(STATUS_COMPLETED);
            if (mCommonUiListener != null) {
                DLog.d("[Common_Share_UI]", "onCompleted", "SUCCESS");
                mCommonUiListener.stopUploadSession(getMacAddress(), sessionID, mTotalCount, Session.STATUS_SUCCESS);
            }
            mSessionID = null;
        } else {
            if (mStatus == STATUS_PROGRESS) {
                mFileStatusList.set(mCurrentCount, FILE_STATUS_SENDING);
                startFile(sessionID);
            }
        }

        // Entries were changed directly rather than through setFileStatus, so the flag is raised
        // here for the info listener.
        mbReqFileStatusUpdate = true;
        updateStatus();

        if (mSConnListener != null) {
            mSConnListener.onCompleted(device, sessionID, file, err,
                    getP2pDeviceInfo().getMacAddress());
        }

    }

    /**
     * The flag is true when per-file statuses changed since the previous call.
     */
    public interface IReceiverInfoListener {
        void updateStatus(boolean bFileStatusUpdate);
    }

    /**
     * Receives mId, one of the STATUS_ values and the stored error cause.
     */
    public interface IReceiverListener {
        void updateStatus(int id, int status, int errorCause);
    }

    /**
     * The reason codes passed to stopUploadSession are Session.STATUS_SUCCESS on success,
     * STATUS_ERROR_FAIL on failure and STATUS_ERROR_CANCELLED on a user cancel.
     */
    public interface IRecevierCommonUiListener {
        /**
         * totalCount and totalSize are the values computed by setFileList.
         */
        void startUploadSession(P2pDeviceInfo p2pInfo, String sessionID, int totalCount, long totalSize);

        void stopUploadSession(String macAddress, String sessionID, int currentCount, int reason);
    }
}
