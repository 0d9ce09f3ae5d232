/*
 * Sends one outgoing file share to one or more peers over Wi-Fi Direct. It builds the file list on
 * a worker thread and creates one Receiver per target peer. For each peer it waits for the P2P
 * link, then looks up the peer's file-receiver service through DeviceFinder and hands the files to
 * that Receiver. Receivers report back through updateStatus, which throttles the ongoing progress
 * notification, counts finished receivers and, once all are done, posts a result notification and
 * informs the IOutboundListener. Broadcasts (P2P connection and peer changes, storage removal,
 * cancel requests, locale) and Handler messages (30-second find timeouts, a 2-second discovery
 * refresh loop, toasts, a 40-second disconnect timer) move receivers between statuses and decide
 * when the P2P group is removed. Callers set the listener and foreground interface before the file
 * list arrives; destroyOutbound undoes the registrations.
 */
package com.samsung.android.app.FileShareClient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.samsung.android.allshare.Device;
import com.samsung.android.allshare.DeviceFinder;
import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.ServiceConnector;
import com.samsung.android.allshare.ServiceProvider;
import com.samsung.android.allshare.extension.DeviceChecker;
import com.samsung.android.allshare.file.FileReceiver;
import com.samsung.android.allshare.file.FileServiceProvider;
import com.samsung.android.qconnect.adapter.Wifip2pFileShareUiAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens to DeviceFinder events for file-receiver devices and to every Receiver it creates, so
 * discovery results and per-receiver status or common-UI session events all come back to this one
 * object, identified by mId.
 */
public class Outbound implements DeviceFinder.IDeviceFinderEventListener,
        Receiver.IReceiverListener, Receiver.IRecevierCommonUiListener {
    private static final String TAGClass = "Outbound";

    /**
     * Application context given to the constructor; it is used for system services, strings,
     * broadcast registration and notifications, and is null only when the no-argument constructor
     * was used.
     */
    private Context mContext = null;
    /**
     * Context wrapped in the light device-default theme; toasts and the server and QuickConnect
     * checks use it so themed resources resolve.
     */
    private Context mThemeContext = null;

    private FileManager mFileManager = null;

    /**
     * Outbound id from the constructor. It keys isId, the notification ids (mId * 2 for ongoing,
     * mId * 2 + 1 for the result), the per-outbound PendingIntent actions and the common-UI
     * session ids.
     */
    private int mId = -1;
    /**
     * Number of receivers that have reached a terminal status. updateStatus compares it with
     * mReceiverList.size() to decide that the whole share is finished.
     */
    private int mCntCompleteReceiver = 0;
    /**
     * Files to send, filled either by the GENERATE_SUCCESS message or by setFailedFileIntent; null
     * until then, and null again if generation produced no list.
     */
    private ArrayList<File> mFileArrayList;
    /**
     * file: URIs of mFileArrayList; built only on the GENERATE_SUCCESS path and needed by
     * startUploadSession.
     */
    private ArrayList<Uri> mUriArrayList;
    /**
     * Set once every receiver has finished. Afterwards a P2P disconnect or an empty peer list
     * tears the outbound down instead of failing receivers, and storage-removal broadcasts are
     * ignored.
     */
    private boolean mCompleteSend = false;
    private IOutboundListener mListener = null;
    /**
     * True while mBroadcastReceiver is registered, so registration and unregistration each happen
     * at most once per state change.
     */
    private boolean mbRegBroadcastReceiver = false;

    private FileServiceProvider mServiceProvider = null;
    /**
     * True while a createServiceProvider request is in flight; it stops a second request from
     * being issued before onCreated or onDeleted arrives.
     */
    private boolean mbReqSvcProvider = false;

    /**
     * True once the sending progress notification has been posted by updateStatus;
     * updateNotification uses it to decide which notification to rebuild.
     */
    private boolean mbAddedOngoing = false;
    private boolean mbTransferFinished = false;
    /**
     * Wait mode of the last addOngoing call, replayed by updateNotification when the locale
     * changes.
     */
    private boolean mbIsWaiting = false;
    /**
     * True until the file list is ready or generation fails. While true, addOngoing shows the
     * "checking files" text; the first transition to false posts the waiting notification, takes
     * the wakelock and bumps ClientService.mNotiCnt.
     */
    private boolean mbShowWait = true;
    private boolean mbComplete = false;
    /**
     * One flag per receiver index. A receiver's terminal status is counted into
     * mCntCompleteReceiver only the first time, so repeated terminal reports do not over-count.
     * The array is sized by setP2pDeviceInfoList or setP2pDeviceInfoListToResend, and updateStatus
     * relies on it existing.
     */
    private boolean[] mbCompleteReceiverList;
    /**
     * Total bytes of the file list; file lengths are added to it and it is never reset here.
     */
    private long mTotalSize = 0;
    /**
     * Extras for the common share UI, stored by setExtraForCommonShareUI and passed unchanged to
     * Wifip2pFileShareUiAdapter.
     */
    private long mRequestIdforQC = 0;
    private String mBtOppSessionIdforQC = null;
    private String mBtMacforAdvanceOpp = null;

    private boolean mbReqFinish = false;
    /**
     * Reconnect mode, set by enableP2p during a resend. While set, disconnect broadcasts restart
     * peer discovery and peer-change broadcasts retry requestPeer. It is cleared once a matching
     * peer is found and connect is issued.
     */
    private boolean mbReqReconnect = false;
    /**
     * Set when the resend timeout fails a receiver; addNotification uses it once for the "unable
     * to connect" text and then clears it.
     */
    private boolean mIsResendFailure = false;

    private Intent mIntent = null;
    private WifiP2pManager mP2pManager = null;
    private WifiP2pManager.Channel mP2pChannel = null;

    /**
     * Builder of the sending progress notification. It is created once by addOngoing and later
     * mutated by updateNotificationInfo. addNotification nulls it so no late progress update
     * re-posts the ongoing notification.
     */
    private Notification.Builder mBuilder = null;

    /**
     * Throttle state for progress notifications: the time of the last accepted update and the
     * averaged progress at that moment. Both are reset to 0 whenever a receiver finishes.
     */
    private long mLastUpdateTime = 0;
    private long mLastProgress = 0;

    public static final String SEND_RESULT = "com.samsung.android.app.FileShareClient.SEND_RESULT";
    public static final String SEND_PROGRESS = "com.samsung.android.app.FileShareClient.SEND_PROGRESS";
    public static final String CLEAR_NOTIFICATION = "com.samsung.android.app.FileShareClient.clearNotification";
    private static final String FILESHARE_CANCEL = "com.samsung.android.quickconnect.FILE_CANCEL";

    /**
     * what-codes for mStatusHandler, which turns them into result toasts.
     */
    private static final int FAIL_SEND_SOME_FILE = 2000;
    private static final int FAIL_SEND_FILE = 2001;
    private static final int COMPLETE_SEND_FILE = 2002;

    /**
     * what-codes for mCheckConditionHandler. REMOVE_CONNECTION shares the value 1001 with
     * TIME_OUT, but the two are sent to different handlers, so they never meet.
     */
    private static final int REMOVE_CONNECTION = 1001;
    private static final int STAY_CONNECTION = 1000;
    /**
     * Delay before the disconnect checks re-run after a transfer ends.
     */
    private static final int DELAY_DISCONNECT_TIME = 40 * 1000; // 40 seconds

    /**
     * what-codes for mTimerHandler: the per-receiver service-find timeout and the periodic
     * DeviceFinder refresh.
     */
    private static final int TIME_OUT = 1001;
    private static final int REFRESH = 1002;

    /**
     * Static, so a single disconnect timer is shared by all Outbound instances; starting or
     * stopping it from any instance replaces or cancels another's.
     */
    private static Timer mDelayDisconnectTime = null;

    private IOutboundForeground mIfg = null;

    /**
     * Callbacks to the owner. readyFilelist fires when the file list is set. updateReciver fires
     * on every updateStatus once a listener exists, completed fires as well once all receivers are
     * done, and OutboundFinish fires from destroyOutbound.
     */
    public interface IOutboundListener {
        void Invalidate(boolean invalidateMenu);

        void updateReciver();

        void completed();

        void OutboundFinish();

        void readyFilelist();
    }

    /**
     * Hooks into the hosting service for wakelock, foreground state and teardown. mIfg is called
     * without a null check, so setForegroundInterface must run before the file list arrives or a
     * disconnect is handled.
     */
    public interface IOutboundForeground {
        void acquireWakeLock();
        void releaseWakeLock();
        void startOutboundForeground();
        void stopOutboundForeground();
        void destroyOutbound(int id);
    }

    public boolean isId(int nId) {
        return (mId == nId);
    }

    /**
     * Must run before createUploadSession and startUploadSession, which forward these values to
     * the common-UI adapter.
     */
    public void setExtraForCommonShareUI(long RequestId, String BtMac, String BtOppSessionId) {
        DLog.d("[Common_Share_UI]", "setExtraForCommonShareUI", "RequestId [" + RequestId + "]");
        mRequestIdforQC = RequestId;
        mBtOppSessionIdforQC = BtOppSessionId;
        mBtMacforAdvanceOpp = BtMac;
    }

    public boolean isComplete() {
        return mbComplete;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public boolean getReqFinish() {
        return mbReqFinish;
    }

    public void setReqFinish(boolean blFinish) {
        mbReqFinish = blFinish;
    }

    public ArrayList<File> getFileArrayList() {
        return mFileArrayList;
    }

    /**
     * Leaves mContext, mThemeContext and mReceiverList null, so the methods that use them are not
     * usable on an instance built this way.
     */
    Outbound() {
    }

    /**
     * Order matters here: the theme context exists before any toast, and the receiver list exists
     * before broadcasts are registered. The waiting notification is posted last.
     */
    Outbound(Context context, int nId) {
        DLog.d(TAGClass, "Outbound", "");

        mContext = context;
        Utils.setContext(mContext);

        setThemeContext();
        mId = nId;

        // When the P2P link is already up no connection broadcast may follow, so the service
        // provider is requested now; otherwise the CONNECTION_CHANGED broadcast requests it.
        if (Utils.isWifiP2pConnected(mContext)) {
            DLog.d(TAGClass, "Outbound", "isP2pConnection! flag set to true!");
            requestServiceProvider();
        } else {
            DLog.d(TAGClass, "Outbound", "isP2pConnection! flag set to false!");
        }

        // Created before regBroadcastReceiver so broadcast handling finds an empty list rather
        // than null.
        mReceiverList = new ArrayList<Receiver>();

        regBroadcastReceiver();
        // With mbShowWait still true, this shows the waiting toast and, outside common-UI mode,
        // the "checking files" notification under id mId * 2.
        addOngoing(true, false);
        // Cancels a pending disconnect timer left by any earlier outbound, so a new share does not
        // lose the link 40 seconds after the previous one finished.
        stopDelayTimer();
    }

    private void setThemeContext() {
        mThemeContext = new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light);
    }

    /**
     * Reacts to the emergency-state broadcast registered in regBroadcastReceiver and unregistered
     * in destroyOutbound.
     */
    private BroadcastReceiver mEmergencyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DLog.d(TAGClass, "mEmergencyReceiver", "onReceive: " + action);

            if (action.equals("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")) {
                int Emergency_State = intent.getIntExtra("reason", 0);
                DLog.d(TAGClass, "onReceive", " Emergency State Change Received " + Emergency_State);
                // For reason 2 or 3 it calls NotificationManager.cancelAll, which removes every
                // notification this app has posted, not only this outbound's.
                if (Emergency_State == 2 || Emergency_State == 3) {
                    DLog.d(TAGClass, "onReceive", " Emergency State Change Enable");
                    cancelNotification();
                }
            }
        }
    };
    /**
     * Rebuilds the current notification when the locale changes so its strings are reloaded in the
     * new language.
     */
    private BroadcastReceiver mLocaleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DLog.d(TAGClass, "mBroadcastReceiver", "onReceive: " + action);
            if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                DLog.d(TAGClass, "mBroadcastReceiver", "Local was changed");
                Outbound.this.updateNotification();
            }
        }
    };

    /**
     * Handles P2P connection and peer changes, storage removal and the two cancel actions. Any
     * exception thrown inside is caught and only logged, so one bad broadcast cannot crash the
     * process.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                DLog.d(TAGClass, "mBroadcastReceiver", "onReceive: " + action);
                if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                    // CONNECTION_CHANGED is sticky, so registering replays the last state at once.
                    // A replayed disconnected state is skipped so receivers are not failed at
                    // startup.
                    if (isInitialStickyBroadcast() && !Utils.isWifiP2pConnected(mContext)) {
                        DLog.d(TAGClass, "mBroadcastReceiver", "onReceive: ignore this");
                        return;
                    }
                    // The address extra may be absent. A null address selects the "whole link is
                    // down" branch below; a present one affects only the matching receiver.
                    String connectedDeviceAddr = intent.getStringExtra("connectedDevAddress");
                    if (Utils.isWifiP2pConnected(mContext)) {
                        DLog.d(TAGClass, "mBroadcastReceiver", "android.net.wifi.p2p.CONNECTION_STATE_CHANGE connected");
                        // Both branches mark the matching receiver CONNECTED and start its find
                        // timeout; only an unfinished send also asks for the service provider,
                        // whose onCreated starts discovery.
                        if (mCompleteSend == true) {
                            DLog.d(TAGClass, "mBroadcastReceiver", "Send contents to all mReceiverList");
                            setConnectionStatus(true, connectedDeviceAddr);
                        } else {
                            setConnectionStatus(true, connectedDeviceAddr);
                            requestServiceProvider();
                        }
                    } else {
                        DLog.d(TAGClass, "mBroadcastReceiver", "android.net.wifi.p2p.CONNECTION_STATE_CHANGE disconnected");

                        // Any P2P drop clears the client-running count kept by Utils, so the later
                        // disconnect checks see no client.
                        if (Utils.getClientIsRunning(mContext) > 0) {
                            DLog.d(TAGClass, "mBroadcastReceiver", "Utils.mClientProperty : " + Utils.getClientIsRunning(mContext));
                            Utils.setClientIsRunning(0, mContext);
                        }

                        // During a resend the drop is treated as part of reconnecting: peers are
                        // rediscovered and receivers keep their state.
                        if (mbReqReconnect) {
                            mP2pManager.discoverPeers(mP2pChannel, new WifiP2pManager.ActionListener() {
                                @Override
                                public void onSuccess() {
                                    DLog.d(TAGClass, "mBroadcastReceiver", "discover success");
                                }

                                @Override
                                public void onFailure(int reason) {
                                    DLog.d(TAGClass, "mBroadcastReceiver", "discover fail " + reason);
                                }
                            });
                        } else {

                            // If the file list has not been built yet, clearing mbShowWait stops a
                            // later GENERATE_SUCCESS from posting the waiting notification,
                            // starting the foreground or bumping ClientService.mNotiCnt.
                            if (mFileArrayList == null)  mbShowWait = false;

                            // A null address means the group itself went down, so every receiver
                            // is affected.
                            if (connectedDeviceAddr == null) {
                                if (mReceiverList == null) {
                                    DLog.e(TAGClass, "mBroadcastReceiver", "onReceive : mReceiverList is null");
                                } else if(mCompleteSend == true) {
                                    DLog.e(TAGClass, "mBroadcastReceiver", "Send contents to all mReceiverList.");
                                    Utils.resetP2pStatus();
                                    Utils.resetWifiStatus();
                                    stopDelayTimer();
                                    unregBroadcastReceiver();
                                    if (Utils.isSupportCommonUI() == true) {
                                        DLog.d("[Common_Share_UI]", "mBroadcastReceiver", "Send contents to all mReceiverList --> destroyOutbound [" +mId+ "]");
                                        ClientService.mNotiCnt--;
                                        mIfg.destroyOutbound(mId);
                                    }
                                } else {
                                    // Unfinished share: each receiver is marked FAILED and its
                                    // device info set back to CONNECTING. The Sconn listener gets
                                    // onCancelled when a session id exists, otherwise
                                    // onFailedWithoutSession with ERROR_CONNECT_FAIL.
                                    Iterator<Receiver> iter = mReceiverList.iterator();
                                    while (iter.hasNext()) {
                                        Receiver r = iter.next();

                                        if (Utils.isSupportCommonUI() == true) {
                                            DLog.d("[Common_Share_UI]", "mBroadcastReceiver", "P2P Disconnect");
                                            r.fail();
                                        }

                                        r.setStatus(Receiver.STATUS_FAILED);
                                        DLog.i(TAGClass, "mBroadcastReceiver", "set CONNECTING");
                                        r.getP2pDeviceInfo().setConnectStatus(P2pDeviceInfo.CONNECTING);
                                        r.updateStatus();
                                        if (mSconnListener != null) {
                                            if (r.getSessionID() != null) {
                                                DLog.w(TAGClass, "mBroadcastReceiver", "send Cancelled: " + r.getDeviceName());
                                                mSconnListener.onCancelled(r.getUPnPDevice(), r.getSessionID(), r.getP2pDeviceInfo().getMacAddress());
                                            } else {
                                                DLog.w(TAGClass, "mBroadcastReceiver", "call onFailedWithoutSession for Adv.opp - DisConnect p2p");
                                                mSconnListener.onFailedWithoutSession(r.getDeviceName(), r.getP2pDeviceInfo().getMacAddress(), Receiver.ERROR_CONNECT_FAIL); // p2p disconnect
                                            }
                                        }
                                    }
                                }
                                // In every null-address case the service provider is dropped and
                                // the wakelock released, whether the share finished or failed.
                                destroyServiceProvider();
                                mIfg.releaseWakeLock();
                            } else {
                                // Only one peer left the group; setConnectionStatus fails just
                                // that receiver.
                                setConnectionStatus(false, connectedDeviceAddr);
                            }
                        }
                    }
                } else if (action.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) {
                    String connectedDeviceAddr = intent.getStringExtra("connectedDevAddress");
                    DLog.d(TAGClass, "mBroadcastReceiver", "android.net.wifi.p2p.PEERS_CHANGED " + connectedDeviceAddr);

                    // In reconnect mode each peer-list change retries the match against the first
                    // receiver; the resend path builds exactly one receiver, at index 0.
                    if (mbReqReconnect == true)
                        requestPeer(mReceiverList.get(0));

                    if (connectedDeviceAddr != null && !connectedDeviceAddr.isEmpty()) {
                        // Once the share is complete, a peer change with no receivers left
                        // performs the same reset as a completed disconnect; otherwise the peer's
                        // state is looked up through changedPeer.
                        if (mCompleteSend) {
                            if (mReceiverList.size() == 0) {
                                DLog.e(TAGClass, "mBroadcastReceiver", "Send contents to all mReceiverList.");
                                Utils.resetP2pStatus();
                                Utils.resetWifiStatus();
                                stopDelayTimer();
                                unregBroadcastReceiver();
                            }
                        } else {
                            changedPeer(connectedDeviceAddr);
                            DLog.e(TAGClass, "mBroadcastReceiver", "onReceive : call changedPeer");
                        }
                    } else {
                        DLog.d(TAGClass, "mBroadcastReceiver", "onReceive: ignore this");
                    }
                } else if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                        || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                        || action.equals(Intent.ACTION_MEDIA_EJECT)
                        || action.equals(Intent.ACTION_MEDIA_REMOVED)) {

                    // After completion the removed storage no longer matters, so nothing is
                    // failed.
                    if (mCompleteSend) {
                        DLog.e(TAGClass, "mBroadcastReceiver", "onReceive : Send contents to all mReceiverList");
                    } else {
                        Iterator<Receiver> iter = mReceiverList.iterator();
                        while (iter.hasNext()) {
                            Receiver recv = iter.next();
                            // The source path is the same for every receiver, so all receivers
                            // fail together or none do.
                            String SourceFilePath = mFileManager.getSourceFilePath();
                            String substr = "/storage/emulated/0";

                            // files outside internal storage are lost with the removed media
                            if (false == SourceFilePath.contains(substr))
                                recv.fail();
                        }
                    }
                } else if (action.equals(FILESHARE_CANCEL) || action.equals("com.samsung.android.app.fileshareclient.FILE_CANCEL")) {
                    // Cancel requests are honoured only in common-UI mode and only when the
                    // OUTBOUND_ID extra equals this mId as a decimal string. Receivers already
                    // COMPLETED are left alone.
                    if (Utils.isSupportCommonUI() == true) {
                        String outboundId = intent.getStringExtra("OUTBOUND_ID");
                        String macAddr = intent.getStringExtra("DEVICE_MAC");

                        if (outboundId != null && outboundId.equals(Integer.toString(mId))) {
                            DLog.d("[Common_Share_UI]", "mBroadcastReceiver", "FILESHARE_CANCEL - outbound ID [" + outboundId + "], receiver MacAddr [" + macAddr + "], mId [" + mId +"]");
                            if (mReceiverList != null) {
                                for (Receiver r : mReceiverList) {
                                    if (r.isMyMacAddress(macAddr) && r.getStatus() != Receiver.STATUS_COMPLETED) {
                                        DLog.i("[Common_Share_UI]", "mBroadcastReceiver", "FILESHARE_CANCEL - macAddr [" + macAddr +"]");
                                        Sconnect_Cancel(r);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DLog.e(TAGClass, "mBroadcastReceiver", "onReceive Exception" + e);
            }
        }
    };

    /**
     * Starts file-list generation off the calling thread. FileManager receives mFileMakerHandler,
     * so its GENERATE_* messages are handled on the looper of the thread that constructed this
     * Outbound.
     */
    public void setFileIntent(Intent intent) {
        mFileManager = new FileManager(mContext);
        mIntent = intent;
        Thread filelistMaker = new Thread(new Runnable() {
            @Override
            public void run() {
                mFileManager.generateFileList(mIntent, mFileMakerHandler);
            }
        });
        filelistMaker.start();
    }

    /**
     * Resend entry point: uses the given failed files directly instead of generating from an
     * intent. mUriArrayList is not built here, so common-UI sessions see an empty URI list on this
     * path.
     */
    public void setFailedFileIntent(ArrayList<File> resendFileList) {
        if (mReceiverList == null)
            DLog.d(TAGClass, "setFailedFileIntent", "GENERATE_SUCCESS - null == mReceiverList");
        else
            DLog.d(TAGClass, "setFailedFileIntent", "GENERATE_SUCCESS");

        mFileArrayList = resendFileList;
        if (mFileArrayList == null) {
            DLog.d(TAGClass, "setFailedFileIntent", "GENERATE_SUCCESS - mFileArrayList == null");
        } else {
            // Each file's length is added to whatever mTotalSize already holds.
            for (File file : mFileArrayList)
                mTotalSize += file.length();
        }

        if (mListener != null) {
            mListener.readyFilelist();
        }

        // Each receiver gets the list and starts sending when its own conditions are met;
        // receivers not yet ready wait for discovery.
        if (mFileArrayList != null && mReceiverList != null) {
            Iterator<Receiver> iter = mReceiverList.iterator();
            while (iter.hasNext()) {
                Receiver recv = iter.next();
                recv.setFileList(mFileArrayList);
                recv.startReceiveByCondition();
            }
        }

        // Runs only on the first ready list. The waiting notification now names the files, the
        // foreground starts only if no other outbound is counted in ClientService.mNotiCnt, then
        // the wakelock is taken and the count incremented.
        if (mbShowWait) {
            mbShowWait = false;
            addOngoing(true, false);
            if (ClientService.mNotiCnt == 0) {
                mIfg.startOutboundForeground();
            }
            mIfg.acquireWakeLock();
            ClientService.mNotiCnt++;
            DLog.d(TAGClass, "setFailedFileIntent", "updateStatus : mNotiCnt [" + ClientService.mNotiCnt +"]");
        }
    }

    /**
     * Builds one Receiver per peer; list position i becomes the receiver id, which the timeout
     * messages use to index back into mReceiverList. The flag array is sized here, so this is
     * meant to be called once per outbound.
     */
    public void setP2pDeviceInfoList(final ArrayList<P2pDeviceInfo> p2pDevices) {
        mbCompleteReceiverList = new boolean[p2pDevices.size()];
        // The sender name is taken from the System setting, then the Global setting, then
        // Build.MODEL, whichever is first non-null.
        String deviceName = android.provider.Settings.System.getString(
                mContext.getContentResolver(), "device_name");
        if (deviceName == null) {
            deviceName = android.provider.Settings.Global.getString(
                    mContext.getContentResolver(), "device_name");
        }
        if (deviceName == null) {
            deviceName = android.os.Build.MODEL;
        }
        for (int i = 0; i < p2pDevices.size(); i++) {

            mReceiverList.add(
                    new Receiver(
                            mId,
                            i,
                            p2pDevices.get(i),
                            deviceName, mThemeContext));
            mReceiverList.get(i).setListener(this);

            if (Utils.isSupportCommonUI()) {
                mReceiverList.get(i).setCommonUiLitener(this);
            }

            // A peer that is already connected will get no CONNECTION_CHANGED broadcast, so its
            // 30-second service-find timeout is started here.
            if (mReceiverList.get(i).getStatus() == Receiver.STATUS_CONNECTED) {
                sendFindTimeout(i);
            }

            mbCompleteReceiverList[i] = false;
        }
        DLog.d(TAGClass, "setP2pDeviceInfoList", "");
        // Discovery may already know some peers; this matches them straight away when the provider
        // exists and otherwise just logs.
        refreshAndFindDev();
    }

    /**
     * Builds a single receiver (id 0) for a retry. Which of three paths it takes depends on
     * whether that peer is connected, another P2P link is up, or nothing is connected.
     */
    public void setP2pDeviceInfoListToResend(final Receiver nResendReceiver) {
        DLog.d(TAGClass, "setP2pDeviceInfoListToResend", "");

        String deviceName = android.provider.Settings.System.getString(
                mContext.getContentResolver(), "device_name");
        if (deviceName == null) {
            deviceName = android.provider.Settings.Global.getString(
                    mContext.getContentResolver(), "device_name");
        }
        if (deviceName == null) {
            deviceName = android.os.Build.MODEL;
        }

        mbCompleteReceiverList = new boolean[1];

        Receiver newReceiver = new Receiver(mId, 0, nResendReceiver.getP2pDeviceInfo(), deviceName, mThemeContext);
        mReceiverList.add(newReceiver);
        newReceiver.setListener(this);

        // Peer still connected: only the find timeout is needed.
        if (newReceiver.getP2pDeviceInfo().getConnectStatus() == P2pDeviceInfo.CONNECTED) {
            sendFindTimeout(0);
        } else if (Utils.isWifiP2pConnected(mContext)) {
            DLog.i(TAGClass, "setP2pDeviceInfoListToResend", "requestPeers!!!!");
            sendFindTimeout(0);
            requestPeers(newReceiver.getP2pDeviceInfo().getMacAddress());
        } else {
            // No link at all: mark the receiver CONNECTING, enter reconnect mode, keep the earlier
            // discovered device, and arm the 30-second resend timeout that fails the receiver if
            // it is still CONNECTING then.
            newReceiver.setStatus(Receiver.STATUS_CONNECTING);
            enableP2p();
            DLog.d(TAGClass, "setP2pDeviceInfoListToResend",   "id = " + newReceiver.getId() +
                                                                "DeviceInfo = " + newReceiver.getP2pDeviceInfo() +
                                                                "DeviceName = " + deviceName +
                                                                " status = " + newReceiver.getP2pDeviceInfo().getConnectStatus());

            newReceiver.setUPnPDevice(nResendReceiver.getUPnPDevice());
            DLog.d(TAGClass, "setP2pDeviceInfoListToResend", "newReceiver =  " + newReceiver.getUPnPDevice());

            newReceiver.setListener(this);

            ResendFindTimeout(0);
        }

        mbCompleteReceiverList[0] = false;

        refreshAndFindDev();
    }

    /**
     * Lazily creates the P2P manager and channel, then issues cancelConnect and removeGroup back
     * to back without waiting; both results are only logged.
     */
    public void cancel_connect() {

        DLog.e(TAGClass, "cancel_connect", "");

        if (mP2pManager == null) {
            mP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        }

        if (mP2pChannel == null) {
            mP2pChannel = mP2pManager.initialize(mContext, mContext.getMainLooper(), null);
        }

        mP2pManager.cancelConnect(mP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                DLog.d(TAGClass, "cancel_connect", " cancelConnect success");

            }

            @Override
            public void onFailure(int reasonCode) {
                DLog.d(TAGClass, "cancel_connect", " cancelConnect fail ");
            }

        });

            mP2pManager.removeGroup(mP2pChannel, new WifiP2pManager.ActionListener() {

                @Override
                public void onFailure(int reason) {
                    DLog.d(TAGClass, "cancel_connect", "Removegroup fail " + reason);
                }

                @Override
                public void onSuccess() {
                            DLog.d(TAGClass, "cancel_connect",  "Removegroup success");
                }
            });
    }

    /**
     * Enters reconnect mode so later disconnect and peer-change broadcasts drive the reconnection
     * through requestPeer.
     */
    public void enableP2p() {

        DLog.e(TAGClass, "enableP2p", "");
        mbReqReconnect = true;
        if (mP2pManager == null) {
            mP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        }

        if (mP2pChannel == null) {
            mP2pChannel = mP2pManager.initialize(mContext, mContext.getMainLooper(), null);
        }

        // Discovery starts only when P2P is already available; otherwise Wi-Fi is switched on and
        // this method starts no discovery itself.
        if (isP2pEnabled() == false) {
            DLog.e(TAGClass, "enableP2p", "isP2pEnabled");
            Utils.setWifiEnabled(true);
        } else {
            mP2pManager.discoverPeers(mP2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    DLog.d(TAGClass, "enableP2p", "discover success");
                }

                @Override
                public void onFailure(int reason) {
                    DLog.d(TAGClass, "enableP2p", "discover fail " + reason);
                }
            });

        }
    }

    /**
     * Returns false when the P2P network info or the connectivity service is missing, since the
     * resulting NullPointerException is caught.
     */
    private boolean isP2pEnabled() {
        DLog.d(TAGClass, "isP2pEnabled", "");
        boolean isEnaled = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) mContext
                    .getApplicationContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            isEnaled = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P)
                    .isAvailable();
        } catch (NullPointerException e) {
            DLog.e(TAGClass, "isP2pEnabled", "NullPointerException");
        }
        return isEnaled;
    }

    /**
     * Looks for the receiver's peer in the current peer list and connects to it. A peer must match
     * both the receiver's device name and its MAC address.
     */
    private void requestPeer(final Receiver r) {

        DLog.d(TAGClass, "requestPeer", "");

        mP2pManager.requestPeers(mP2pChannel,
                new WifiP2pManager.PeerListListener() {

                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {
                        DLog.d(TAGClass, "requestPeer", "requestConnection = "
                                + r.getDeviceName());
                        DLog.d(TAGClass,
                                "requestPeer",
                                "requestConnection = r.MacAddr = "
                                        + r.getP2pDeviceInfo().getMacAddress());
                        if (peers.getDeviceList().size() == 0) {
                            DLog.d(TAGClass, "requestPeer",
                                    "requestConnection = arg0 size = "
                                            + peers.getDeviceList().size());
                        }
                        for (final WifiP2pDevice dev : peers.getDeviceList()) {
                            DLog.d(TAGClass, "requestPeer",
                                    "requestConnection = dev.MacAddr = "
                                            + dev.deviceAddress);
                            if (dev.deviceName.equals(r.getDeviceName())
                                    && r.isMyMacAddress(dev.deviceAddress)) {
                                // Reconnect mode is cleared before connecting so later peer-change
                                // broadcasts stop calling this again.
                                mbReqReconnect = false;
                                WifiP2pConfig config = getPreferredConfig(dev);
                                mP2pManager.connect(mP2pChannel, config,
                                        new WifiP2pManager.ActionListener() {
                                            @Override
                                            public void onSuccess() {
                                                DLog.d(TAGClass, "requestPeer",
                                                        " connect success");
                                            }

                                            @Override
                                            public void onFailure(int reason) {
                                                DLog.d(TAGClass, "requestPeer",
                                                        " connect fail "
                                                                + reason);
                                            }
                                        });
                            }
                        }
                    }
                });
    }

    /**
     * Picks the WPS method by preference: push-button, then keypad, then display, with push-button
     * as the fallback. For example, a peer that supports only keypad and display gets KEYPAD.
     */
    private WifiP2pConfig getPreferredConfig(final WifiP2pDevice device) {
        DLog.d(TAGClass, "getPreferredConfig", " ");
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        if (device.wpsPbcSupported())
            config.wps.setup = WpsInfo.PBC;
        else if (device.wpsKeypadSupported())
            config.wps.setup = WpsInfo.KEYPAD;
        else if (device.wpsDisplaySupported())
            config.wps.setup = WpsInfo.DISPLAY;
        else
            config.wps.setup = WpsInfo.PBC;
        return config;
    }

    /**
     * Receivers of this outbound; list position equals receiver id. It is cleared and set to null
     * by destroyOutbound, after which the null checks elsewhere turn late events into log lines.
     */
    private ArrayList<Receiver> mReceiverList;

    public int getId() {
        return mId;
    }

    public ArrayList<Receiver> getReceiverList() {
        return mReceiverList;
    }

    /**
     * Teardown: detaches and fails receivers, tells the listener, deletes temp files, drops the
     * list and provider, and unregisters all three broadcast receivers.
     */
    public void destroyOutbound() {
        DLog.d(TAGClass, "destroyOutbound", "ID[" + mId + "]");
        Iterator<Receiver> iter = mReceiverList.iterator();
        while (iter.hasNext()) {
            Receiver recv = iter.next();

            // Each receiver is detached before its status is forced to ERROR with ERROR_NONE, so
            // it no longer reports to this Outbound.
            recv.setListener(null);
            recv.setStatus(Receiver.STATUS_ERROR);
            recv.setErrorCause(Receiver.ERROR_NONE);
        }

        if (mListener != null) {
            DLog.d(TAGClass, "destroyOutbound", "call OutboundFinish()");
            mListener.OutboundFinish();
        } else {
            DLog.d(TAGClass, "destroyOutbound", "mListener is null");
        }

        if (mFileManager != null)
            mFileManager.deleteTempFiles();
        mReceiverList.clear();
        mReceiverList = null;

        if (mServiceProvider != null) {
            destroyServiceProvider();
        }

        unregBroadcastReceiver();
        // The locale and emergency receivers are separate objects that unregBroadcastReceiver
        // leaves registered, so they are removed here.
        mContext.unregisterReceiver(mLocaleReceiver);
        mContext.unregisterReceiver(mEmergencyReceiver);
    }

    public void setListener(IOutboundListener listener) {
        mListener = listener;
    }

    /**
     * Stored so this class can report failures it detects itself. Receivers get the listener only
     * if they are already in the list when this is called.
     */
    private ISconnUpdateListener mSconnListener = null;
    public void setSconnLitener(ISconnUpdateListener listener) {
        if (mReceiverList != null) {
            for (Receiver recv : mReceiverList) {
                recv.setSconnLitener(listener);
            }
        }
        mSconnListener = listener;
    }

    /**
     * Cancels one receiver if it is active, meaning its status lies numerically from
     * STATUS_CONNECTING to STATUS_PROGRESS; this depends on the order of those Receiver constants.
     * A receiver still connecting also has the pending P2P connect cancelled.
     */
    public void Sconnect_Cancel(Receiver r) {
        DLog.d(TAGClass, "Sconnect_Cancel", "");
        if (r.getStatus() >= Receiver.STATUS_CONNECTING && r.getStatus() <= Receiver.STATUS_PROGRESS) {
            if (r.getStatus() == Receiver.STATUS_CONNECTING) {
                if (mP2pManager == null) {
                    mP2pManager = (WifiP2pManager) mContext
                            .getSystemService(Context.WIFI_P2P_SERVICE);
                }
                if (mP2pChannel == null) {
                    mP2pChannel = mP2pManager.initialize(mContext,
                            mContext.getMainLooper(), null);
                }

                DLog.d(TAGClass, "Sconnect_Cancel",
                        "receiver just one. : cancelConnet()");

                mP2pManager.cancelConnect(mP2pChannel,
                        new WifiP2pManager.ActionListener() {

                            @Override
                            public void onSuccess() {

                                DLog.d(TAGClass, "Sconnect_Cancel",
                                        " connect cancel success");
                            }

                            @Override
                            public void onFailure(int reasonCode) {
                                DLog.d(TAGClass, "Sconnect_Cancel",
                                        " connect cancel fail " + reasonCode);
                            }

                        });
            }
            r.cancel();
        }
    }

    /**
     * Cancels every active receiver. With one receiver the pending connect is cancelled; with
     * several, the group is removed unless the P2P link was found up while cancelling.
     */
    public void cancelAll() {
        // Broadcasts are dropped first so the disconnect caused by cancelling does not also fail
        // the receivers or send onCancelled.
        unregBroadcastReceiver();
        if (mReceiverList == null) {
            DLog.d(TAGClass, "cancelAll", "mReceiverList is null");
        } else if (mReceiverList.size() == 1) {
            Receiver r = mReceiverList.get(0);

            if (r.getStatus() >= Receiver.STATUS_CONNECTING && r.getStatus() <= Receiver.STATUS_PROGRESS) {
                if (r.getStatus() == Receiver.STATUS_CONNECTING) {
                    if (mP2pManager == null) {
                        mP2pManager = (WifiP2pManager) mContext
                                .getSystemService(Context.WIFI_P2P_SERVICE);
                    }
                    if (mP2pChannel == null) {
                        mP2pChannel = mP2pManager.initialize(mContext,
                                mContext.getMainLooper(), null);
                    }

                    DLog.d(TAGClass, "cancelAll",
                            "receiver just one. : cancelConnet()");

                    mP2pManager.cancelConnect(mP2pChannel,
                            new WifiP2pManager.ActionListener() {

                                @Override
                                public void onSuccess() {

                                    DLog.d(TAGClass, "cancelAll",
                                            " connect cancel success");
                                }

                                @Override
                                public void onFailure(int reasonCode) {
                                    DLog.d(TAGClass, "cancelAll",
                                            " connect cancel fail "
                                                    + reasonCode);
                                }

                            });
                }
                r.cancel();
            }
        } else {
            // Set only when some receiver is active and P2P is connected. If no receiver is active
            // at all, it stays false and removeGroup is still issued.
            boolean bCheckConnected = false;

            Iterator<Receiver> iter = mReceiverList.iterator();
            while (iter.hasNext()) {
                Receiver r = iter.next();

                if (r.getStatus() >= Receiver.STATUS_CONNECTING && r.getStatus() <= Receiver.STATUS_PROGRESS) {
                    if (Utils.isWifiP2pConnected(mContext)) {
                        DLog.d(TAGClass, "cancelAll", "p2p connected");
                        bCheckConnected = true;
                    }
                    r.cancel();
                }
            }
            if (false == bCheckConnected) {
                if (mP2pManager == null) {
                    mP2pManager = (WifiP2pManager) mContext
                            .getSystemService(Context.WIFI_P2P_SERVICE);
                }
                if (mP2pChannel == null) {
                    mP2pChannel = mP2pManager.initialize(mContext,
                            mContext.getMainLooper(), null);
                }

                DLog.d(TAGClass, "cancelAll",
                        "receiver are multi. There are no Connected : removeGroup()");

                mP2pManager.removeGroup(mP2pChannel,
                        new WifiP2pManager.ActionListener() {

                            @Override
                            public void onSuccess() {

                                DLog.d(TAGClass, "cancelAll",
                                        " connect removeGroup success");
                            }

                            @Override
                            public void onFailure(int reasonCode) {
                                DLog.d(TAGClass, "cancelAll",
                                        " connect removeGroup fail "
                                                + reasonCode);
                            }
                        });
            }
        }
    }

    public void setForegroundInterface(IOutboundForeground iFg) {
        mIfg = iFg;
    }

    /**
     * Shows the result toast chosen by CurrentStatusToast on the main looper.
     */
    private Handler mStatusHandler = new Handler() {
        public void handleMessage(Message msg) {
            String currentState = "";

            if (msg.what == FAIL_SEND_FILE) {
                currentState = mContext
                        .getString(R.string.failed_to_send_file_toast);
                    Toast.makeText(mThemeContext, currentState,
                            Toast.LENGTH_SHORT).show();
            } else if (msg.what == FAIL_SEND_SOME_FILE) {
                currentState = mContext.getString(R.string.failed_to_send_some_files);
                    Toast.makeText(mThemeContext, currentState,
                            Toast.LENGTH_SHORT).show();
            } else if (msg.what == COMPLETE_SEND_FILE) {
                currentState = mContext.getString(R.string.file_sending_completed_toast);
                    Toast.makeText(mThemeContext, currentState,
                            Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Sums files sent by all receivers. Zero means total failure; files times receivers means full
     * success; anything else is partial. For example, 3 files to 2 receivers need 6; a sum of 4
     * selects FAIL_SEND_SOME_FILE.
     */
    private void CurrentStatusToast() {
        int currentCount = 0;

        for (Receiver r : mReceiverList) {
            currentCount += r.getCurrentCount();
        }

        if (currentCount == 0) {
            mStatusHandler.sendEmptyMessage(FAIL_SEND_FILE);
        } else if (mFileArrayList == null ? false :
                currentCount == (mFileArrayList.size()) * mReceiverList.size()) {
            mStatusHandler.sendEmptyMessage(COMPLETE_SEND_FILE);
        } else {
            mStatusHandler.sendEmptyMessage(FAIL_SEND_SOME_FILE);
        }
    }

    /**
     * Same rule as CurrentStatusToast, returning the string used as the result notification title;
     * a non-zero count needs mFileArrayList to be non-null.
     */
    public String getCurrentStateString() {
        String currentState = "";

        int currentCount = 0;

        for (Receiver r : mReceiverList) {
            currentCount += r.getCurrentCount();
        }

        if (currentCount == 0) {
            currentState = mContext.getString(R.string.failed_to_send_file);
        } else if (currentCount == (mFileArrayList.size())
                * mReceiverList.size()) {
            currentState = mContext.getString(R.string.file_sending_completed);
        } else {
            currentState = mContext.getString(R.string.failed_to_send_some_files);
        }
        return currentState;
    }

    /**
     * Receives FileManager's generation results. GENERATING only logs; success and failure update
     * receivers and notifications.
     */
    private Handler mFileMakerHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FileManager.GENERATE_SUCCESS:
                // The outbound was destroyed before the list was ready, so the result is dropped.
                if(mReceiverList == null) {
                    DLog.d(TAGClass, "mFileMakerHandler",
                            "setFileIntent: GENERATE_SUCCESS - null == mReceiverList");
                    return;
                }

                DLog.d(TAGClass, "mFileMakerHandler",
                        "setFileIntent: GENERATE_SUCCESS");

                mFileArrayList = mFileManager.getFileArryList();
                // A file: URI is built for every file, in step with mFileArrayList, for the
                // common-UI upload sessions.
                mUriArrayList = new ArrayList<Uri>();

                if (mFileArrayList == null) {
                    DLog.d(TAGClass, "mFileMakerHandler",
                            "setFileIntent: GENERATE_SUCCESS - mFileArrayList == null");
                } else {
                    for (File file : mFileArrayList) {
                        mTotalSize += file.length();
                        mUriArrayList.add(Uri.fromFile(file));
                    }
                }

                if (mListener != null) {
                    mListener.readyFilelist();
                }

                // Every receiver gets both lists and starts when its own conditions allow;
                // receivers not yet discovered start later from refreshAndFindDev or
                // onDeviceAdded.
                Iterator<Receiver> iter = mReceiverList.iterator();
                while (iter.hasNext()) {
                    Receiver recv = iter.next();
                    recv.setFileList(mFileArrayList);
                    recv.setUriList(mUriArrayList);
                    recv.startReceiveByCondition();
                }

                // First successful list only: same waiting notification, foreground, wakelock and
                // counter steps as in setFailedFileIntent.
                if (mbShowWait) {
                    mbShowWait = false;
                    addOngoing(true, false);
                    if (ClientService.mNotiCnt == 0)
                        mIfg.startOutboundForeground();

                    mIfg.acquireWakeLock();
                    ClientService.mNotiCnt++;
                    DLog.d(TAGClass, "mFileMakerHandler",
                            "updateStatus : mNotiCnt [" + ClientService.mNotiCnt + "]");
                }
                break;
            case FileManager.GENERATING:
                DLog.d(TAGClass, "mFileMakerHandler",
                        "setFileIntent: FileManager.GENERATING");
                break;
            case FileManager.GENERATE_FAIL:
                DLog.d(TAGClass, "mFileMakerHandler",
                        "setFileIntent: FileManager.GENERATE_FAIL");

                // Receivers are failed only on the first failure while still waiting; the toast is
                // shown every time.
                if (mbShowWait) {
                    mbShowWait = false;

                    if (null != mReceiverList) {
                        for (Receiver r : mReceiverList) {
                            if (Utils.isSupportCommonUI() == true) {
                                DLog.d("[Common_Share_UI]", "mFileMakerHandler", "GENERATE_FAIL");
                                r.fail();
                            }
                            if (mSconnListener != null) {
                                DLog.d(TAGClass, "mFileMakerHandler", "call onFailedWithoutSession for adv. opp - File_GENERATION_FAIL");
                                mSconnListener.onFailedWithoutSession(r.getDeviceName(), r.getP2pDeviceInfo().getMacAddress(), Receiver.ERROR_FILE_GENERATION_FIAL);
                            }

                            r.setStatus(Receiver.STATUS_FAILED);
                            r.updateStatus();
                        }
                    } else {
                        DLog.d(TAGClass, "mFileMakerHandler", "mReceiverList is null");
                    }
                }

                Toast.makeText(mThemeContext, mThemeContext.getString(R.string.unable_to_share_toast), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    /**
     * Fires 30 seconds after a resend without a link (ResendFindTimeout). msg.obj is the receiver
     * index, 0 on that path.
     */
    private Handler mResendHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == RESEND_TIME_OUT) {
                DLog.d(TAGClass, "mResendHandler", "RESEND_TIME_OUT");
                DLog.d(TAGClass, "mResendHandler", "[" + msg.what + "/" + msg.obj
                        + "] Resend Time Out");

                int id = (Integer) msg.obj;

                DLog.d(TAGClass, "mResendHandler", "id : " + id);
                if (mReceiverList != null) {
                    DLog.d(TAGClass, "mResendHandler", "ReceiverList != null");
                    Receiver recv = mReceiverList.get(id);

                    // Only a receiver still CONNECTING times out. It is marked ERROR with
                    // ERROR_CONNECT_FAIL and its files FAILED, and the next result notification
                    // says the device could not be reached.
                    if (recv.getStatus() == Receiver.STATUS_CONNECTING) {
                        mIsResendFailure = true;
                        recv.setStatus(Receiver.STATUS_ERROR);
                        recv.setErrorCause(Receiver.ERROR_CONNECT_FAIL);
                        recv.setFileStatus(Receiver.FILE_STATUS_FAILED);
                        recv.updateStatus();

                        // Stops the discovery started by enableP2p; mP2pManager is set because the
                        // resend path calls enableP2p before arming this timeout.
                        mP2pManager.stopPeerDiscovery(mP2pChannel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                DLog.d(TAGClass, "mResendHandler", "stopPeerDiscovery success");
                            }

                            @Override
                            public void onFailure(int reasonCode) {
                                DLog.d(TAGClass, "mResendHandler", "stopPeerDiscovery failure");
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Runs the per-receiver find timeout and the refresh loop. Both are ignored once the outbound
     * is destroyed or the service provider is gone, which also ends the loop.
     */
    private Handler mTimerHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mReceiverList == null) {
                DLog.d(TAGClass, "mTimerHandler", "[" + msg.what + "/" + msg.obj + "] mReceiverList is null");
            } else if (mServiceProvider == null) {
                DLog.d(TAGClass, "mTimerHandler", "[" + msg.what + "/" + msg.obj + "] mServiceProvider is null");
            } else if (msg.what == TIME_OUT) {
                DLog.d(TAGClass, "mTimerHandler", "[" + msg.what + "/" + msg.obj + "] Time Out");

                int id = (Integer) msg.obj;
                Receiver recv = mReceiverList.get(id);

                // A receiver still CONNECTED after 30 seconds was never matched by discovery (a
                // match sets SEARCHED), so it fails with ERROR_SVC_NOT_FOUND and the Sconn
                // listener is told without a session.
                if (recv.getStatus() == Receiver.STATUS_CONNECTED) {
                    recv.setStatus(Receiver.STATUS_ERROR);
                    recv.setErrorCause(Receiver.ERROR_SVC_NOT_FOUND);
                    recv.setFileStatus(Receiver.FILE_STATUS_FAILED);

                    if (Utils.isSupportCommonUI() == true) {
                        DLog.d("[Common_Share_UI]", "mTimerHandler", "SVC NOT FOUND");
                        recv.fail();
                    }

                    if (mSconnListener != null) {
                        DLog.d(TAGClass, "mTimerHandler", "call onFailedWithoutSession for Adv.opp - SVC NOT FOUND");
                        mSconnListener.onFailedWithoutSession(recv.getDeviceName(), recv.getP2pDeviceInfo().getMacAddress(), Receiver.ERROR_SVC_NOT_FOUND);
                    }
                    recv.updateStatus();
                }
            } else if (msg.what == REFRESH) {
                DLog.d(TAGClass, "mTimerHandler", "DeviceFinder refresh.");
                refreshAndFindDev();
                if (isConnectedDevice() == true)
                    sendRefreshTimeout();
            }
        }
    };

    /**
     * STAY_CONNECTION only logs; REMOVE_CONNECTION restarts the 40-second disconnect timer.
     */
    private Handler mCheckConditionHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == STAY_CONNECTION) {
                DLog.d(TAGClass, "mHandler", "STAY_CONNECTION");
            } else if (msg.what == REMOVE_CONNECTION) {
                DLog.d(TAGClass, "mHandler", "REMOVE_CONNECTION");
                startDelayTimer();
            }
        }
    };

    private static final int NOTIFICATION_UPDATE_TIME = 500; //500ms
    private static final int RESEND_TIME_OUT = 1003;
    /**
     * Shared by the find timeout and the resend timeout: 30 seconds.
     */
    private static final int TIME_OUT_FIND_SERVICE = 30000;

    /**
     * Asynchronously creates the file service provider once. The flag prevents duplicate requests
     * while one is pending, and an existing provider is reused.
     */
    private void requestServiceProvider() {
        DLog.d(TAGClass, "requestServiceProvider", mbReqSvcProvider + " + "
                + mServiceProvider);
        if (mServiceProvider == null && mbReqSvcProvider == false) {
            mbReqSvcProvider = true;

            ServiceConnector.createServiceProvider(mContext,
                    new ServiceConnector.IServiceConnectEventListener() {
                        @Override
                        public void onCreated(ServiceProvider sprovider,
                                ServiceConnector.ServiceState state) {
                            DLog.d(TAGClass, "requestServiceProvider",
                                    "createServiceProvider >" + state);
                            // Once the provider exists, discovery runs at once, and the 2-second
                            // refresh loop starts if some receiver is waiting in CONNECTED.
                            mbReqSvcProvider = false;
                            mServiceProvider = (FileServiceProvider) sprovider;
                            refreshAndFindDev();
                            if (isConnectedDevice() == true)
                                sendRefreshTimeout();
                        }

                        @Override
                        public void onDeleted(ServiceProvider sprovider) {
                            mbReqSvcProvider = false;
                            mServiceProvider = null;
                            DLog.d(TAGClass, "requestServiceProvider", "onDeleted");
                        }
                    }, "com.samsung.android.allshare.file");
        }
    }

    /**
     * Deletes the provider and nulls the field, so refreshAndFindDev and mTimerHandler stop until
     * a new one is requested.
     */
    private void destroyServiceProvider() {
        ServiceConnector.deleteServiceProvider(mServiceProvider);
        mServiceProvider = null;
        DLog.d(TAGClass, "destroyServiceProvider", "");
    }

    /**
     * Posts the ongoing notification under id mId * 2. bWait chooses the waiting or sending form;
     * bUpdate suppresses the toast when the notification is only being rebuilt.
     */
    private void addOngoing(boolean bWait, boolean bUpdate) {
        mbIsWaiting = bWait;
        String contentText = "";

        NotificationManager notiMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // PendingIntent identity uses the action but not the extras, so appending mId keeps
        // outbounds apart under request code 0 and FLAG_UPDATE_CURRENT; for mId 3 the action ends
        // in "3".
        Intent notificationIntent = new Intent(mContext, OutboundActivity.class);
        notificationIntent.setAction(SEND_PROGRESS + mId);
        notificationIntent.putExtra("outboundId", mId);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        DLog.d(TAGClass, "addOngoing", "addOngoing id = " + mId);

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (bWait) {
            // Before the file list exists, the text says files are being checked; after that it
            // names the files.
            if (mbShowWait) {
                if (bUpdate == false) {
                    Toast toast = Toast.makeText(mThemeContext, mContext.getString(R.string.waiting_to_send_files_ing_toast), Toast.LENGTH_SHORT);
                    toast.show();
                }

                contentText = mContext.getString(R.string.checking_files_to_send_ing);
            } else {
                if (mFileArrayList == null) {
                    DLog.w(TAGClass, "addOngoing", "mFileArrayList == null");
                } else if (mFileArrayList.size() == 0) {
                    DLog.w(TAGClass, "addOngoing", "mFileArrayList.size() == 0");
                } else if (mFileArrayList.size() > 1) {
                    DLog.d(TAGClass, "addOngoing", "Name:"
                            + mFileArrayList.get(0).getName() + " Size:"
                            + mFileArrayList.size());
                    contentText = mContext.getString(
                            R.string.ps_and_pd_more,
                            mFileArrayList.get(0).getName(),
                            mFileArrayList.size() - 1);
                } else {
                    DLog.d(TAGClass, "addOngoing", "Name:"
                            + mFileArrayList.get(0).getName());
                    contentText = mFileArrayList.get(0).getName();
                }
            }


            // Outside common-UI mode only; in common-UI mode only the toast and state change
            // happen.
            if (Utils.isSupportCommonUI() == false) {
                Notification.Builder builder = new Notification.Builder(mContext);

                builder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
                builder.setContentTitle(mContext.getString(R.string.waiting_to_send_files_ing));
                builder.setOngoing(true);
                builder.setContentText(contentText);
                builder.setContentIntent(contentIntent);
                builder.setShowWhen(false);
                notiMgr.notify("FileShareClient", mId * 2, builder.build());
            }
        } else {
            // Sending form. The builder is created only once and kept in mBuilder; later progress
            // goes through updateNotificationInfo. It needs a non-empty file list and at least one
            // receiver.
            if (bUpdate == false) {
                Toast.makeText(mThemeContext, mContext.getString(R.string.sending),
                        Toast.LENGTH_SHORT).show();
            }

            if (Utils.isSupportCommonUI() == false) {
                if (mBuilder == null) {
                    Notification.Builder builder = new Notification.Builder(mContext);
                    if (mFileArrayList.size() > 1) {
                        builder.setContentTitle(mContext.getString(
                                R.string.ps_and_pd_more,
                                mFileArrayList.get(0).getName(),
                                mFileArrayList.size() - 1));
                    } else {
                        builder.setContentTitle(mContext.getString(
                                R.string.sending_ps_ing,
                                mFileArrayList.get(0).getName()));
                    }
                    // The initial percentage comes from the first receiver alone; later updates
                    // show the average across receivers.
                    builder.setContentInfo(String.format("%d%%", mReceiverList.get(0).getProgress()));
                    builder.setProgress(100, mReceiverList.get(0).getProgress(), false);
                    builder.setSmallIcon(android.R.drawable.stat_sys_upload);
                    builder.setOngoing(true);
                    builder.setShowWhen(false);
                    builder.setContentIntent(contentIntent);

                    notiMgr.notify("FileShareClient", mId * 2, builder.build());
                    mBuilder = builder;
                } else {
                    DLog.d(TAGClass, "addOngoing", "Do not update Notification");
                }
            }
        }
    }

    /**
     * Replaces the ongoing notification with the result notification. The title comes from
     * getCurrentStateString; the text is a resend failure, a generation failure, or the file
     * names, in that order of priority.
     */
    private void addNotification(boolean bUpdate) {
        String contentTitle = "";
        String contentText = "";

        contentTitle = getCurrentStateString();
        DLog.d(TAGClass, "addNotification", "mIsResendFailure : " + mIsResendFailure);
        if (mIsResendFailure) {
            contentText = mContext.getString(R.string.unable_to_connect_to_device);
            mIsResendFailure = false;
        } else if (mFileArrayList == null) {
            contentText = mContext.getString(R.string.failed_to_generate_data);
        } else if (mFileArrayList.size() > 1)
            contentText = mContext.getString(
                    R.string.ps_and_pd_more,
                    mFileArrayList.get(0).getName(), mFileArrayList.size() - 1);
        else
            contentText = mFileArrayList.get(0).getName();

        // The result toast is shown only on the first call, not when rebuilding for a locale
        // change.
        if (bUpdate == false) {
            CurrentStatusToast();
        }

        if (Utils.isSupportCommonUI() == false) {
            NotificationManager notiMgr = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder builder = new Notification.Builder(mContext);

            Intent notificationIntent = new Intent(mContext, OutboundActivity.class);
            notificationIntent.setAction(SEND_RESULT + mId);
            notificationIntent.putExtra("outboundId", mId);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            DLog.d(TAGClass, "addNotification", "id = " + mId);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Dismissing the result notification sends CLEAR_NOTIFICATION plus mId to
            // ClientService, again made unique per outbound by the action.
            Intent clearNotiIntent = new Intent(mContext, ClientService.class);
            clearNotiIntent.setAction(CLEAR_NOTIFICATION + mId);
            clearNotiIntent.putExtra("outboundId", mId);


            PendingIntent deleteIntent = PendingIntent.getService(mContext, 0, clearNotiIntent, 0);


            builder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
            builder.setWhen(System.currentTimeMillis());

            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setContentIntent(contentIntent);
            builder.setDeleteIntent(deleteIntent);

            Notification notification = builder.build();

            // The ongoing notification is removed, queued progress updates are dropped and
            // mBuilder is nulled so none can re-post it. The result then goes under the odd id;
            // for mId 3, id 6 is cancelled and id 7 posted.
            notiMgr.cancel("FileShareClient", mId * 2);
            mNotificationUpdateHandler.removeCallbacksAndMessages(null);
            mBuilder = null;

            notiMgr.notify("FileShareClient", mId * 2 + 1, notification);
        }
    }

    /**
     * Called on a locale change: it reposts whichever notification is current so its strings are
     * reloaded.
     */
    private void updateNotification() {
        DLog.d(TAGClass, "updateNotification", mbAddedOngoing + ", " + mbTransferFinished);
        NotificationManager notiMgr = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only a finished transfer without an ongoing notification rebuilds the result silently.
        // Every other state cancels id mId * 2 and calls addOngoing with the last wait mode; in
        // the sending form addOngoing builds nothing while mBuilder is already set.
        if (mbAddedOngoing == false && mbTransferFinished) {
            if (mbTransferFinished == true) {
                DLog.i(TAGClass, "updateNotification",
                        "mbTransferFinished is true");
                notiMgr.cancel("FileShareClient", mId * 2 + 1);
                addNotification(true);
            }
        } else {
            DLog.i(TAGClass, "updateNotification", "mbAddedOngoing is true");
            notiMgr.cancel("FileShareClient", mId * 2);
            addOngoing(mbIsWaiting, true);
        }
    }

    /**
     * Registers the same mBroadcastReceiver under several filters; the single unregisterReceiver
     * in unregBroadcastReceiver removes all of them. The flag is set only after every registration
     * succeeds.
     */
    private void regBroadcastReceiver() {
        DLog.d(TAGClass, "regBroadcastReceiver", "");
        if (mbRegBroadcastReceiver == false) {
            try {
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(FILESHARE_CANCEL));
                mContext.registerReceiver(mBroadcastReceiver, new IntentFilter("com.samsung.android.app.fileshareclient.FILE_CANCEL"));

                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL);
                intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
                intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
                // Media broadcasts carry a file: data URI, and a filter without a matching data
                // scheme would not receive them.
                intentFilter.addDataScheme("file");
                mContext.registerReceiver(mBroadcastReceiver, intentFilter);

                mContext.registerReceiver(mLocaleReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));

                mContext.registerReceiver(mEmergencyReceiver, new IntentFilter("com.samsung.intent.action.EMERGENCY_STATE_CHANGED"));
                mbRegBroadcastReceiver = true;
            } catch (Exception e) {
                DLog.e(TAGClass, "regBroadcastReceiver", "Exception" + e);
            }
        }
    }

    /**
     * Drops only mBroadcastReceiver; the locale and emergency receivers stay registered until
     * destroyOutbound.
     */
    private void unregBroadcastReceiver() {
        if (mbRegBroadcastReceiver == true) {
            try {
                mContext.unregisterReceiver(mBroadcastReceiver);
                mbRegBroadcastReceiver = false;
            } catch (Exception e) {
                DLog.e(TAGClass, "unregBroadcastReceiver", "Exception" + e);
            }
        }
    }

    /**
     * Updates the first receiver whose MAC matches devAddr. On connect it becomes CONNECTED and
     * its 30-second find timeout starts, keyed by its id.
     */
    private void setConnectionStatus(boolean bConnect, String devAddr) {
        if (mReceiverList != null) {
            Iterator<Receiver> iter = mReceiverList.iterator();
            while (iter.hasNext()) {
                Receiver r = iter.next();
                if (r.isMyMacAddress(devAddr))
                {
                    if (bConnect) {
                        DLog.i(TAGClass, "setConnectionStatus", "CONNECTED");
                        r.setStatus(Receiver.STATUS_CONNECTED);
                        r.getP2pDeviceInfo().setConnectStatus(P2pDeviceInfo.CONNECTED);
                        sendFindTimeout(r.getId());
                        r.updateStatus();
                    } else {
                        // Receivers already CANCELLED, FAILED or ERROR are skipped, so a repeated
                        // disconnect does not fail or report them again.
                        if (r.getStatus() != Receiver.STATUS_CANCELLED
                            && r.getStatus() != Receiver.STATUS_FAILED
                            && r.getStatus() != Receiver.STATUS_ERROR) {

                            if (Utils.isSupportCommonUI() == true) {
                                DLog.d("[Common_Share_UI]", "setConnectionStatus", "P2P Disconnect");
                                r.fail();
                            }
                            r.setStatus(Receiver.STATUS_FAILED);
                            DLog.i(TAGClass, "setConnectionStatus", "CONNECTING");
                            r.getP2pDeviceInfo().setConnectStatus(P2pDeviceInfo.CONNECTING);
                            r.updateStatus();
                        }
                    }
                    break;
                }
            }
        } else {
            DLog.e(TAGClass, "setConnectionStatus", "mReceiverList is null");
        }
    }

    /**
     * Maps a discovered service device to a waiting receiver. It resolves the device's IP to a MAC
     * through the ARP table and matches only receivers in CONNECTED status.
     */
    private Receiver findReceiverWithUPnpDev(final Device device) {

        Receiver receiver = null;

        String macAddress = DeviceChecker.getMacAddrFromArpTable(device
                .getIPAddress());

        // With no ARP entry there is no match at all, even if the device's P2P MAC would have
        // matched below.
        if (macAddress == null) {
            DLog.d(TAGClass, "findReceiverWithUPnpDev",
                    "[NOT FOUND TABLE][" + device.getName() + "]["
                            + device.getIPAddress() + "]");
            return null;
        }

        if (mReceiverList != null) {
            DLog.d(TAGClass, "findReceiverWithUPnpDev", "upn_device mac : " + device.getP2pMacAddress());
            for (Receiver r : mReceiverList) {
                DLog.d(TAGClass, "findReceiverWithUPnpDev", "recv.getStatus() - " + r.getStatus());
                DLog.d(TAGClass, "findReceiverWithUPnpDev", "p2p_device_mac : " + r.getP2pDeviceInfo().getMacAddress());

                // The first test compares the ARP MAC with the receiver's MAC; the second compares
                // the device's reported P2P MAC with the receiver's stored MAC.
                if (Receiver.STATUS_CONNECTED == r.getStatus() && r.isMyMacAddress(macAddress))
                {
                    DLog.d(TAGClass, "findReceiverWithUPnpDev", "[FOUND][" + r.getId() + "]");
                    receiver = r;
                    break;
                }

                if (Receiver.STATUS_CONNECTED == r.getStatus()
                        && r.getP2pDeviceInfo().getMacAddress().equals(device.getP2pMacAddress())) {
                    receiver = r;
                    break;
                }


            }
        } else {
            DLog.d(TAGClass, "findReceiverWithUPnpDev", "mReceiverList is null.");
            return null;
        }

        if (receiver == null)
        {
            DLog.d(TAGClass, "findReceiverWithUPnpDev",  "[NOT HAVE] [" + device.getName() + "]["
                            + device.getIPAddress() +  "]");
            return null;
        }

        return receiver;
    }

    /**
     * FIFO of addresses awaiting a peer-list answer. requestPeers appends one per call and each
     * callback consumes the oldest, pairing answers with requests in order.
     */
    private ArrayList<String> mListenDevList = new ArrayList<String>();

    /**
     * Queries peer status only for addresses that belong to one of this outbound's receivers.
     */
    private void changedPeer(String devAddr) {
        if (mReceiverList != null) {
            Iterator<Receiver> iter = mReceiverList.iterator();
            while (iter.hasNext()) {
                Receiver r = iter.next();
                if (r.isMyMacAddress(devAddr)) {
                    requestPeers(devAddr);
                    return;
                }
            }
            DLog.d(TAGClass, "changedPeer", "there is no item to listen");
        } else {
            DLog.d(TAGClass, "changedPeer", "mReceiverList is null.");
        }
    }

    /**
     * If A and then B are queued, the first onPeersAvailable handles A and the second handles B,
     * even though each callback sees the whole peer list.
     */
    private void requestPeers(final String devAddr) {
        if (mP2pManager == null) {
            mP2pManager = (WifiP2pManager) mContext
                    .getSystemService(Context.WIFI_P2P_SERVICE);
        }
        if (mP2pChannel == null) {
            mP2pChannel = mP2pManager.initialize(mContext,
                    mContext.getMainLooper(), null);
        }
        mListenDevList.add(devAddr);
        DLog.d(TAGClass, "requestPeers", "" + devAddr);
        mP2pManager.requestPeers(mP2pChannel,
                new WifiP2pManager.PeerListListener() {
                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {
                        if (mListenDevList.isEmpty() == false) {
                            String devAddr = mListenDevList.get(0);
                            mListenDevList.remove(0);
                            DLog.d(TAGClass, "requestPeers",
                                    "onPeersAvailable >" + devAddr);

                            for (WifiP2pDevice dev : peers.getDeviceList()) {
                                if (dev.deviceAddress.equals(devAddr)) {
                                    DLog.d(TAGClass, "requestPeers",
                                            "onPeersAvailable >" + dev.status);
                                    // CONNECTED marks the receiver connected and starts discovery
                                    // and the refresh loop. FAILED, AVAILABLE and UNAVAILABLE fail
                                    // it through setConnectionStatus; INVITED is ignored.
                                    switch (dev.status) {
                                    case WifiP2pDevice.CONNECTED:
                                        setConnectionStatus(true, devAddr);
                                        refreshAndFindDev();
                                        if (isConnectedDevice() == true)
                                            sendRefreshTimeout();
                                        break;
                                    case WifiP2pDevice.FAILED:
                                    case WifiP2pDevice.AVAILABLE:
                                    case WifiP2pDevice.UNAVAILABLE:
                                        setConnectionStatus(false, devAddr);
                                        break;
                                    case WifiP2pDevice.INVITED:
                                        DLog.d(TAGClass, "requestPeers",
                                                "onPeersAvailable > ignore this status");
                                        break;
                                    }
                                    break;
                                }
                            }
                        } else {
                            DLog.e(TAGClass, "requestPeers",
                                    "onPeersAvailable > there is no item to listen");
                        }
                    }
                });
    }

    /**
     * Needs the service provider and its DeviceFinder; without either it returns and the next
     * onCreated or REFRESH tries again.
     */
    private void refreshAndFindDev() {
        if (mServiceProvider == null) {
            DLog.e(TAGClass, "refreshAndFindDev", "mServiceProvider is null");
            return;
        }

        DeviceFinder deviceFinder = mServiceProvider.getDeviceFinder();

        if (deviceFinder == null) {
            DLog.e(TAGClass, "refreshAndFindDev", "deviceFinder is null");
            return;
        }
        DLog.d(TAGClass, "refreshAndFindDev", "");
        // Registers this object for later onDeviceAdded and onDeviceRemoved events before
        // refreshing.
        deviceFinder.setDeviceFinderEventListener(Device.DeviceType.DEVICE_FILERECEIVER, this);
        deviceFinder.refresh();
        ArrayList<Device> deviceList = deviceFinder.getDevices(Device.DeviceType.DEVICE_FILERECEIVER);

        if (deviceList == null) {
            DLog.d(TAGClass, "refreshAndFindDev", "Searched device size [0]");
            return;
        }

        DLog.d(TAGClass, "refreshAndFindDev", "+---------------------------------------------------------------------+");
        DLog.d(TAGClass, "refreshAndFindDev", "Searched device size [" + deviceList.size() + "]");
        // Each matched receiver moves to SEARCHED, which stops its find timeout from failing it
        // and removes it from later matching, then gets the device and starts sending when ready.
        for(int i = 0; i < deviceList.size(); i++) {
            Receiver receiver = findReceiverWithUPnpDev(deviceList.get(i));
            if (receiver != null) {
                receiver.setStatus(Receiver.STATUS_SEARCHED);
                receiver.setUPnPDevice((FileReceiver) deviceList.get(i));
                receiver.startReceiveByCondition();
            }
        }
        DLog.d(TAGClass, "refreshAndFindDev", "+---------------------------------------------------------------------+");
    }

    private static final int TIME_OUT_REFRESH = 2000;

    /**
     * Schedules the next REFRESH on mTimerHandler 2 seconds from now.
     */
    private void sendRefreshTimeout() {
        DLog.d(TAGClass, "sendRefreshTimeout", " ");
        Message msg = Message.obtain();
        msg.what = REFRESH;
        mTimerHandler.sendMessageDelayed(msg, TIME_OUT_REFRESH);
    }

    /**
     * Schedules the resend timeout for receiver index nId on mResendHandler after 30 seconds.
     */
    private void ResendFindTimeout(int nId) {
        DLog.i(TAGClass, "ResendFindTimeout", "ResendFindTimeout : " + nId);
        Message msg = Message.obtain();
        msg.what = RESEND_TIME_OUT;
        msg.obj = nId;
        mResendHandler.sendMessageDelayed(msg, TIME_OUT_FIND_SERVICE);
    }

    /**
     * Schedules the service-find timeout for receiver index nId on mTimerHandler after 30 seconds.
     */
    private void sendFindTimeout(int nId) {
        DLog.d(TAGClass, "sendFindTimeout", "sendFindTimeout : " + nId);
        Message msg = Message.obtain();
        msg.what = TIME_OUT;
        msg.obj = nId;
        mTimerHandler.sendMessageDelayed(msg, TIME_OUT_FIND_SERVICE);
    }

    /**
     * True when any receiver is still CONNECTED, meaning linked but not yet matched to a service;
     * this keeps the refresh loop running.
     */
    private boolean isConnectedDevice() {
        boolean bIsFind = false;
        if (mReceiverList != null) {
            Iterator<Receiver> iter = mReceiverList.iterator();
            while (iter.hasNext()) {
                Receiver r = iter.next();
                if (Receiver.STATUS_CONNECTED == r.getStatus()) {
                    bIsFind = true;
                    break;
                }
            }
        } else {
            DLog.e(TAGClass, "isConnectedDevice", "mReceiverList is null");
        }

        return bIsFind;
    }

    /**
     * An error code is logged but the device is still processed; only this phone's own device is
     * skipped.
     */
    @Override
    public void onDeviceAdded(Device.DeviceType deviceType, Device device, ERROR err) {

        if (Device.DeviceType.DEVICE_FILERECEIVER != deviceType) {
            DLog.e(TAGClass, "onDeviceAdded", "invalid devicetype >" + deviceType);
        } else {
            DLog.d(TAGClass, "onDeviceAdded", device.getName() + " ERROR: " + err);
            if (err != ERROR.SUCCESS)
                DLog.e(TAGClass, "onDeviceAdded", "ERROR = " + err);

            if (Device.DeviceDomain.MY_DEVICE == device.getDeviceDomain()) {
                DLog.d(TAGClass, "onDeviceAdded", "My Device. Ignore.");
                return;
            }

            DLog.d(TAGClass, "onDeviceAdded", "+---------------------------------------------------------------------+");
            Receiver receiver = findReceiverWithUPnpDev(device);
            DLog.d(TAGClass, "onDeviceAdded", "+---------------------------------------------------------------------+");

            if (receiver != null) {
                receiver.setStatus(Receiver.STATUS_SEARCHED);
                receiver.setUPnPDevice((FileReceiver) device);
                receiver.startReceiveByCondition();
            } else {
                DLog.d(TAGClass, "onDeviceAdded", "device does not be found!");
            }
        }
    }

    /**
     * The removal is offered to each receiver in turn until one claims the device.
     */
    @Override
    public void onDeviceRemoved(Device.DeviceType deviceType, Device device, ERROR err) {
        DLog.d(TAGClass, "onDeviceRemoved", device.getName() + " ERROR: " + err);
        if (err != ERROR.SUCCESS) {
            DLog.e(TAGClass, "onDeviceRemoved", "ERROR = " + err);
        } else {
            if (mReceiverList != null) {
                Iterator<Receiver> iter = mReceiverList.iterator();
                while (iter.hasNext()) {
                    Receiver r = iter.next();
                    if (r.removedDevice((FileReceiver) device))
                        break;
                }
            } else {
                DLog.e(TAGClass, "onDeviceRemoved", "mReceiverList is null");
            }
        }
    }

    /**
     * Averages receiver progress with integer division: receivers at 40 and 75 give 115 / 2 = 57.
     * It returns 0 when there are no receivers.
     */
    private int getTransferProgress() {
        int totalProgress = 0;

        if (mReceiverList != null && !mReceiverList.isEmpty()) {
            for (Receiver r : mReceiverList) {
                totalProgress += r.getProgress();
            }
            DLog.w(TAGClass, "getTransferProgress", "progress: " + totalProgress/mReceiverList.size());
            totalProgress /= mReceiverList.size();
        }

        return totalProgress;
    }

    /**
     * Common-UI mode only: opens one upload session per receiver, describing the content from the
     * intent given to setFileIntent, which must have run first.
     */
    public void createUploadSession() {

        if (Utils.isSupportCommonUI() == false) {
            DLog.i("[Common_Share_UI]", "createUploadSession", "not supportCommonUI - Skip!");
            return;
        }

        String action = mIntent.getAction();
        String fileTitle = mIntent.getType();
        ArrayList<Uri> imageUris = new ArrayList<Uri>();

        DLog.d("[Common_Share_UI]", "createUploadSession", "action [" + action + "], RequestId [" + mRequestIdforQC + "]");

        // Single-item actions send either the stream URI or, when there is no stream, text with a
        // null URI list. When neither exists, no session is created.
        if (action.equals("com.samsung.android.quickconnect.FILE_SEND") || action.equals(Intent.ACTION_SEND) || action.equals("com.samsung.android.app.fileshareclient.FILE_SEND")) {
            Uri stream = mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                imageUris.add(stream);

                for (int i = 0; i < mReceiverList.size(); i++) {
                    Wifip2pFileShareUiAdapter.createUploadSession(mContext, convertDeviceInfo(mReceiverList.get(i).getP2pDeviceInfo()), imageUris, fileTitle, Integer.toString(mId),
                    			mRequestIdforQC, mBtMacforAdvanceOpp, mBtOppSessionIdforQC);
                }
            } else {
                CharSequence extra_text = mIntent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (extra_text != null) {

                    DLog.d("[Common_Share_UI]", "createUploadSession", "TEXT");

                    for (int i = 0; i < mReceiverList.size(); i++) {
                        Wifip2pFileShareUiAdapter.createUploadSession(mContext, convertDeviceInfo(mReceiverList.get(i).getP2pDeviceInfo()), null, fileTitle, Integer.toString(mId),
                                mRequestIdforQC, mBtMacforAdvanceOpp, mBtOppSessionIdforQC);
                    }
                }
            }
        } else if (action.equals(Intent.ACTION_SEND_MULTIPLE) || action.equals("com.samsung.android.quickconnect.FILE_SEND_MULTIPLE") || action.equals("com.samsung.android.app.fileshareclient.FILE_SEND_MULTIPLE")) {
            // Multi-item actions need a non-empty URI list; otherwise nothing is created.
            ArrayList<Uri> stream = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (stream != null && !stream.isEmpty()) {
                for (int i = 0; i < mReceiverList.size(); i++) {
                    Wifip2pFileShareUiAdapter.createUploadSession(mContext, convertDeviceInfo(mReceiverList.get(i).getP2pDeviceInfo()), stream, fileTitle, Integer.toString(mId),
                            mRequestIdforQC, mBtMacforAdvanceOpp, mBtOppSessionIdforQC);
                }
            } else {
                DLog.i("[Common_Share_UI]", "createUploadSession", "invalid extra");
            }
        }
    }

    /**
     * Builds a WifiP2pDevice carrying only address, name and primary type, which is the form the
     * common-UI adapter accepts.
     */
    public WifiP2pDevice convertDeviceInfo(P2pDeviceInfo info) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = info.getMacAddress();
        device.deviceName = info.getDeviceName();
        device.primaryDeviceType = info.getType();

        DLog.d("[Common_Share_UI]", "convertDeviceInfo", "deviceAddr [" + device.deviceAddress +"], " +
                "deviceName [" + device.deviceName +"], PrimaryDeviceType [" + device.primaryDeviceType + "]");

        return device;
    }

    /**
     * Called by a Receiver when its transfer session begins. It needs mUriArrayList, which only
     * the GENERATE_SUCCESS path fills; the title MIME type comes from the first file's path.
     */
    @Override
    public void startUploadSession(P2pDeviceInfo p2pdevice, String sessionId, int totalCount, long totalSize) {
        if (mUriArrayList == null || mUriArrayList.isEmpty()){
            DLog.e("[Common_Share_UI]", "startUploadSession", "mUriArrayList in null");
            return;
        }

        String titleType = FileTypeManager.getMimeType(mFileArrayList.get(0).getPath());
        DLog.d("[Common_Share_UI]", "startUploadSession", "outboundId [" + Integer.toString(mId) + "], sessionId [" + sessionId + "], totalcount [" + totalCount + "], " +
                "totalSize [" + totalSize + "], title Type [" + titleType + "]" + "fileName [" + mFileArrayList.get(0).getName() + "], " +
                "UriSize [" + mUriArrayList.size() + "], requestId [" + mRequestIdforQC + "]");
        Wifip2pFileShareUiAdapter.startUploadSession(mContext, convertDeviceInfo(p2pdevice), Integer.toString(mId), sessionId, totalCount
                , totalSize, mFileArrayList.get(0).getName(), titleType, mUriArrayList, mRequestIdforQC);
    }

    /**
     * Forwards a receiver's session end, with its success count and status, to the common-UI
     * adapter under this outbound's id.
     */
    @Override
    public void stopUploadSession(String deviceAddress, String sessionId, int successCount, int currentStatus) {
        DLog.d("[Common_Share_UI]", "stopUploadSession", "deviceAddress [" + deviceAddress + "], sessionId [" + sessionId + "], successCount [" + successCount + "], reason [" + currentStatus + "]");
        Wifip2pFileShareUiAdapter.stopUploadSession(mContext, deviceAddress, Integer.toString(mId), sessionId, successCount, currentStatus);
    }

    /**
     * Central callback from every Receiver. It throttles progress notifications, counts terminal
     * statuses, finishes the outbound when all receivers are done, and always forwards to the
     * listener.
     */
    @Override
    public void updateStatus(int nIndex, int nStatus, int nErrorCause) {
        // The first progress report switches the notification from waiting to sending.
        if (nStatus == Receiver.STATUS_PROGRESS) {
            if (mbAddedOngoing == false) {
                addOngoing(false, false);
                mbAddedOngoing = true;
            }
            long time = System.currentTimeMillis();

            // An update is skipped when under 200 ms has passed since the last one, or when the
            // average equals the last non-zero value. For example, a last update at 1000 ms and a
            // call at 1150 ms is skipped.
            if (((time - mLastUpdateTime) < 200) ||
                    ((mLastProgress != 0) && (mLastProgress == getTransferProgress()))) {
                DLog.i(TAGClass, "updateStatus", "skip nofication update");
                // If the clock moved backwards, the timestamp is cleared so the next call is not
                // blocked indefinitely.
                if (mLastUpdateTime > time) { //under wrong time change
                    mLastUpdateTime = 0;
                }

            } else {
                mLastUpdateTime = time;
                mLastProgress = getTransferProgress();
                // Updates are coalesced: at most one MSG_UPDATE_NOTIFICATION is pending, and it
                // posts mLastProgress as it is 500 ms later.
                if (mNotificationUpdateHandler != null && !mNotificationUpdateHandler.hasMessages(MSG_UPDATE_NOTIFICATION)) {
                    mNotificationUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_NOTIFICATION, NOTIFICATION_UPDATE_TIME);
                } else {
                    //currently update Task is scheduled.
                    DLog.i(TAGClass, "updateStatus", "DO NOT UPDATE(hasMessages)" + mNotificationUpdateHandler);
                }

            }
        }

        if (nStatus == Receiver.STATUS_COMPLETED ||
                nStatus == Receiver.STATUS_ERROR
                || nStatus == Receiver.STATUS_CANCELLED
                || nStatus == Receiver.STATUS_FAILED) {
            // When no client is running and P2P is up with a false saved status, the server and
            // QuickConnect checks start, which can lead to the 40-second disconnect timer.
            if (Utils.getClientIsRunning(mContext) == 0) {
                if (Utils.isWifiP2pConnected(mContext)) {
                    if (Utils.getSavedP2pStatus() == false)
                        CheckServerCondition();
                    else
                        DLog.d(TAGClass, "updateStatus", "Utils.mWifiP2pStatus = true");
                } else
                    DLog.d(TAGClass, "updateStatus", "p2p already disconnected");
            }
            // Counted once per receiver index even if the same receiver reports several terminal
            // statuses.
            if (mbCompleteReceiverList[nIndex] == false) {
                mbCompleteReceiverList[nIndex] = true;
                mCntCompleteReceiver++;
            }

            mLastUpdateTime = 0;
            mLastProgress = 0;
        }

        // All receivers finished: post the result, mark complete, and switch broadcast handling to
        // teardown through mCompleteSend.
        if (mCntCompleteReceiver == mReceiverList.size()) {
            addNotification(false);
            mbComplete = true;
            mbAddedOngoing = false;
            mbTransferFinished = true;

            // In common-UI mode the wakelock is always released; otherwise only when P2P is up
            // with a true saved status, the same condition under which the provider is destroyed.
            if (Utils.isSupportCommonUI() == true) {
                DLog.i("[Common_Share_UI]", "updateStatus", "sharing complete--> releaseWakeLock");
                if(Utils.isWifiP2pConnected(mContext) && (Utils.getSavedP2pStatus() == true)){
                    destroyServiceProvider();
                }
                mIfg.releaseWakeLock();
            } else {
                if (Utils.isWifiP2pConnected(mContext)
                        && (Utils.getSavedP2pStatus() == true)) {
                    destroyServiceProvider();
                    mIfg.releaseWakeLock();
                }
            }

                mCompleteSend = true;
            if (mFileManager != null)
                mFileManager.destroy();
        }

        if (mListener == null) {
            DLog.d(TAGClass, "updateStatus", "listener is null");
            return;
        }

        // After completion the listener gets completed() in addition to updateReciver() on every
        // call.
        if (mbComplete) {
            mListener.updateReciver();
            mListener.completed();
        } else {
            mListener.updateReciver();
        }

    }

    /**
     * Replaces the shared timer with a new daemon Timer that fires once after 40 seconds and posts
     * the checks to mCheckConditionHandler.
     */
    private void startDelayTimer() {
        stopDelayTimer();
        DLog.d(TAGClass, "startDelayTimer", "40 seconds");
        mDelayDisconnectTime = new Timer(true);
        mDelayDisconnectTime.schedule(new TimerTask() {
            @Override
            public void run() {
                DLog.i(TAGClass, "TimerTask", "RUN DELAY_DISCONNECT_TIME");
                // The check runs on the main thread, where the link state is kept.
                mCheckConditionHandler.post(new Runnable() {
                    public void run() {
                        mStartTimer = true;
                        CheckClientCodition();
                    }
                });
            }
        }, DELAY_DISCONNECT_TIME);
    }

    /**
     * Static because the timer is shared; any outbound can cancel it.
     */
    public static void stopDelayTimer() {
        DLog.d(TAGClass, "stopDelayTimer", "");
        if (mDelayDisconnectTime != null) {
            DLog.i(TAGClass, "stopDelayTimer", "cancel!!");
            mDelayDisconnectTime.cancel();
            mDelayDisconnectTime = null;
        }
    }

    /**
     * False until the delay timer has fired once. CheckQuickConnectCondition removes the link only
     * when this is true, so the group stays up for at least one 40-second wait.
     */
    private boolean mStartTimer = false;
    /**
     * Start of the timer-driven chain: client, then server, then QuickConnect. Any running party
     * keeps the connection.
     */
    private void CheckClientCodition() {
        if (Utils.getClientIsRunning(mContext) == 0) {

            DLog.d(TAGClass, "CheckClientCodition", "Client is not Running. Remove connection.");
            CheckServerCondition();
        } else {
            DLog.d(TAGClass, "CheckClientCodition", "Client is Running. Do not remove connection.");
            mCheckConditionHandler.sendEmptyMessage(STAY_CONNECTION);
        }
    }

    /**
     * Entry point from updateStatus, which has already checked the client count.
     */
    private void CheckServerCondition() {
        if (Utils.getIsServerRunning(mThemeContext) == 0) {
            DLog.d(TAGClass, "CheckServerCondition",
                    "Server is not Running. Remove connection.");
            CheckQuickConnectCondition();
        } else {
            DLog.d(TAGClass, "CheckServerCondition",
                    "Server is Running. Do not remove connection.");
            mCheckConditionHandler.sendEmptyMessage(STAY_CONNECTION);
        }
    }


    /**
     * With nothing running, the first pass starts the 40-second timer; when it fires, mStartTimer
     * is true and the group is removed. If QuickConnect is running, the timer is simply restarted,
     * so the check repeats every 40 seconds.
     */
    private void CheckQuickConnectCondition() {
        if (Utils.getIsQuickConnectRunning(mThemeContext) == 0) {
            DLog.d(TAGClass, "CheckQuickConnectCondition", "QC is not Running. Remove connection.");
            if (mStartTimer) {
                removeConnection();
            } else {
                startDelayTimer();
            }
        } else {
            DLog.d(TAGClass, "CheckQuickConnectCondition", "QC is Running. Do not remove connection.");
            mCheckConditionHandler.sendEmptyMessage(STAY_CONNECTION);
            startDelayTimer();
        }
    }

    /**
     * Removes the P2P group when still connected. On success it clears mStartTimer and the saved
     * P2P status, and turns Wi-Fi off when the saved Wi-Fi status is false and Wi-Fi is currently
     * on.
     */
    private void removeConnection() {
        DLog.i(TAGClass, "removeConnection", " ");
        if (Utils.isWifiP2pConnected(mContext)) {
            mP2pManager = (WifiP2pManager) mThemeContext.getSystemService(Context.WIFI_P2P_SERVICE);
            if (mP2pChannel == null) {
                mP2pChannel = mP2pManager.initialize(mThemeContext, mThemeContext.getMainLooper(), null);
            }

            mP2pManager.removeGroup(mP2pChannel,
                    new WifiP2pManager.ActionListener() {

                        @Override
                        public void onSuccess() {
                            mStartTimer = false;
                            Utils.resetP2pStatus();
                            if ((Utils.getSavedWifiStatus() == false) && (Utils.isWifiEnabled() == true)) {
                                Utils.resetWifiStatus();
                                Utils.setWifiEnabled(false);
                            }
                            DLog.i(TAGClass, "removeConnection", " removeGroup success");
                        }

                        @Override
                        public void onFailure(int reasonCode) {
                            DLog.i(TAGClass, "removeConnection", " removeGroup fail " + reasonCode);
                        }
                    }
            );

        } else {
            DLog.d(TAGClass, "removeConnection", "P2P already disconnected");
        }
    }

    /**
     * Removes every notification posted by this app through NotificationManager.cancelAll.
     */
    private void cancelNotification() {
        DLog.d(TAGClass, "cancelNotification", "");
        if (mContext != null) {
            NotificationManager notiMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notiMgr != null) {
                notiMgr.cancelAll();
            }
        }
    }

    private static final int MSG_UPDATE_NOTIFICATION = 4001;

    /**
     * Delivers the coalesced progress update scheduled by updateStatus.
     */
    private Handler mNotificationUpdateHandler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.i(TAGClass, "mNotificationUpdateHandler", "msg.what:" + MSG_UPDATE_NOTIFICATION);
            switch (msg.what) {
                case MSG_UPDATE_NOTIFICATION:
                    updateNotificationInfo();
                    break;
                default: break;
            }
        }
    };

    /**
     * Does nothing once addNotification has nulled mBuilder or the outbound is destroyed.
     * Otherwise it reposts the kept builder under id mId * 2 with the latest averaged progress.
     */
    private void updateNotificationInfo() {
        if (mBuilder == null || mReceiverList == null) {
            return;
        }

        mBuilder.setProgress(100, (int)mLastProgress, false);
        mBuilder.setContentInfo(String.format("%d%%", mLastProgress));
        mBuilder.setShowWhen(false);

        NotificationManager notiMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notiMgr.notify("FileShareClient", mId * 2, mBuilder.build());
        DLog.i(TAGClass, "updateStatus", "update - " + mLastProgress);
    }
}
