/*
 * Android service that creates, tracks and tears down Outbound file-send jobs and serves two kinds
 * of binding clients. A start intent with a FILE_SEND action builds a one-device list from its
 * extras and a new Outbound that joins the shared static list, while a CLEAR_NOTIFICATION intent
 * lowers the notification count and destroys the outbound with the given ID. Outbounds call back
 * through IOutboundForeground to move the service into and out of foreground and to take or drop a
 * partial wake lock depending on how many outbounds are still incomplete. A FILE_SEND bind gets
 * the remote AIDL binder, which registers one callback, cancels transfers by MAC address and
 * receives status strings relayed by mSConnListener; any other bind gets a local binder returning
 * the service itself.
 */
package com.samsung.android.app.FileShareClient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;

import com.samsung.android.allshare.ERROR;
import com.samsung.android.allshare.file.FileReceiver;
import com.samsung.android.sconnect.central.action.IFileShareService;
import com.samsung.android.sconnect.central.action.IFileShareServiceCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientService extends Service implements
		Outbound.IOutboundForeground {

	private final static String TAGClass = "ClientService";
	/**
	 * Status strings passed as the last argument of the remote callback's stateChanged;
	 * cancellations and session-less failures also report STATUS_FAILED.
	 */
	private static final String STATUS_PROGRESS = "STATUS_PROGRESS";
	private static final String STATUS_COMPLETED = "STATUS_COMPLETED";
	private static final String STATUS_STARTED = "STATUS_STARTED";
	private static final String STATUS_FAILED = "STATUS_FAILED";

	/**
	 * Static, so IDs keep rising across service instances within one process; the first outbound
	 * gets 1000.
	 */
	private static int ID = 1000;

	/**
	 * Lowered for each CLEAR_NOTIFICATION intent and writable through setNotiCnt; once it is zero
	 * or below, destroyOutbound leaves foreground even if outbounds remain.
	 */
	public static int mNotiCnt = 0; // To manage Total Notification

	private Context mContext;
	// Copy on write: binder threads walk it while the main thread adds and removes outbounds.
	private static CopyOnWriteArrayList<Outbound> mListOutbound = new CopyOnWriteArrayList<Outbound>(); // Outbound Array
	/**
	 * Holds only the most recently issued ID; the running counter is ID.
	 */
	private int mIdxOfOutbond = 0; // Index of Outbond

	/**
	 * Guards start/stopOutboundForeground so repeated calls from several outbounds switch the
	 * foreground state only once.
	 */
	private boolean mbForeground = false;

	private PowerManager mPowerManager;
	private PowerManager.WakeLock mWakeLock;
	private NotificationManager mNotiManager = null;

	/**
	 * Set by onBind; manageProcessForeground does nothing while it is still null.
	 */
	private Binder mBinder = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		DLog.d(TAGClass, "onCreate", "");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, so that case only
		// logs.
		if (intent != null) {
			String action = intent.getAction();
			DLog.d(TAGClass, "onStartCommand ", action);

			// With no action there is nothing to dispatch, so the service stops itself;
			// START_STICKY is still returned.
			if (action == null) {
				DLog.d(TAGClass, "OnstartCommand", "action = null");
				stopSelf();
			} else {

				// Uses contains, not equals, so any action embedding either FILE_SEND string
				// matches; this check and the CLEAR_NOTIFICATION check are independent, so one
				// action could trigger both.
				if ((action.contains("com.samsung.android.quickconnect.FILE_SEND"))
						|| action.contains("com.samsung.android.app.fileshareclient.FILE_SEND")) {
					DLog.d(TAGClass, "onStartCommand ", "action : " + action);
					ArrayList<P2pDeviceInfo> p2pDeviceInfoList = getP2pDeviceInfo(intent);
					createOutbound(intent, p2pDeviceInfoList);
				}
				if (action.contains(Outbound.CLEAR_NOTIFICATION)) {
					mNotiCnt--;
					// A missing extra gives 0, while issued IDs start at 1000.
					int outboundId = intent.getIntExtra("outboundId", 0);
					destroyOutbound(outboundId);
				}

			}
		} else {
			DLog.d(TAGClass, "onStartCommand", "intent is null");
		}
		return START_STICKY;
	}

	/**
	 * Builds a one-element list from the DevMac, DevName and DevType extras and, as a side effect,
	 * stores the DevP2p and DevWifi flags through Utils; both flags default to true when absent.
	 */
	private ArrayList<P2pDeviceInfo> getP2pDeviceInfo(Intent it) {
		DLog.d(TAGClass, "getP2pDeviceInfo", "");
		ArrayList<P2pDeviceInfo> p2pDeviceInfoList = new ArrayList<P2pDeviceInfo>();
		String mDeviceMac = it.getStringExtra("DevMac");
		String mDeviceName = it.getStringExtra("DevName");
		String mDeviceType = it.getStringExtra("DevType");
		Boolean mIsP2PConnected = it.getBooleanExtra("DevP2p", true);
		Boolean mWifiEnabled = it.getBooleanExtra("DevWifi", true);
		DLog.d(TAGClass, "getP2pDeviceInfo", "P2P Device MacAddress"
				+ mDeviceMac + " P2P Device Name : " + mDeviceName
				+ " P2P Device type : " + mDeviceType + " P2P connected : "
				+ mIsP2PConnected + " WifiEnabled : " + mWifiEnabled);

		p2pDeviceInfoList
				.add(new P2pDeviceInfo(mDeviceMac, mDeviceName, mDeviceType));

		Utils.saveP2pStatus(mIsP2PConnected);
		Utils.saveWifiStatus(mWifiEnabled);

		DLog.d(TAGClass, "getP2pDeviceInfo", p2pDeviceInfoList + "");
		return p2pDeviceInfoList;

	}

	@Override
	public IBinder onBind(Intent intent) {
		DLog.d(TAGClass, "onBind", intent.getAction());
		// The local binder is the default; the cast is needed because the field is typed as
		// IBinder.
		mBinder = (Binder) mFileShareBinder;
		// Same action test as onStartCommand: a FILE_SEND bind gets the remote AIDL binder
		// instead, and that choice stays in mBinder.
		if ((intent.getAction() != null)
				&& ((intent.getAction()
						.contains("com.samsung.android.quickconnect.FILE_SEND")) || intent
						.getAction()
						.contains("com.samsung.android.app.fileshareclient.FILE_SEND"))) {
			mBinder = mSconnBinder;
		}

		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		DLog.d(TAGClass, "onRebind", "" + mListOutbound.size());
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		DLog.d(TAGClass, "onUnbind", "");
		return super.onUnbind(intent);
	}

	/**
	 * NotificationManager.cancelAll removes every notification this app posted, not just one
	 * outbound's.
	 */
	public void DeleteNotificationBar() {
		mNotiManager.cancelAll();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DLog.d(TAGClass, "onDestroy", "");
	}

	/** Factory method **/
	public Outbound createOutbound(Intent fileIntent,
			ArrayList<P2pDeviceInfo> p2pDeviceInfoList) {
		// Wires the new Outbound to this service for foreground and wake-lock calls, to the start
		// intent, to the device list and to mSConnListener, so its events reach the remote
		// callback.
		DLog.d(TAGClass, "createOutbound", "");

		// 1. ID Set
		int id = getOutboundId();

		// 2. Return Outbound instance, And Set ID
		Outbound outbound = new Outbound(getApplicationContext(), id);

		// 3. Intent Set
		outbound.setForegroundInterface(this);
		outbound.setFileIntent(fileIntent);
		outbound.setP2pDeviceInfoList(p2pDeviceInfoList);
		outbound.setSconnLitener(mSConnListener);

		// support commonUI with Bluetooth
		if (Utils.isSupportCommonUI()) {
			// For the common share UI, the request ID (0 if absent) and the optional Bluetooth MAC
			// and OPP session are passed on, and the upload session is created before the outbound
			// is listed.
			long requestId = fileIntent.getLongExtra("REQUEST_ID", 0L);
			String btMac = fileIntent.getStringExtra("BT_MAC");
			String oppSession = fileIntent.getStringExtra("OPP_SESSION_ID");

			DLog.d("[Common_Share_UI]", "createOutbound", "request ID [" + requestId
					+ "]");
			if ((btMac != null) && (oppSession != null)) {
				DLog.d("[Common_Share_UI]", "createOutbound", "bt Mac [" + btMac
						+ "], oppSessionId [" + oppSession + "]");
			}

			outbound.setExtraForCommonShareUI(requestId, btMac, oppSession);
			outbound.createUploadSession();
		}

		// 4. Add To List
		mListOutbound.add(outbound);
		DLog.d(TAGClass, "createOutbound", "" + id);
		return outbound;
	}

	/**
	 * Builds a retry job whose device list comes from the given Receiver and whose files are
	 * resendFileList; unlike createOutbound, it sets no sconnect listener and no common-UI extras.
	 */
	public Outbound createResendOutbound(ArrayList<File> resendFileList,
			Receiver r_Receiver) {

		// 1. ID Set
		int id = getOutboundId();

		// 2. Return Outbound instance, And Set ID
		Outbound outbound = new Outbound(getApplicationContext(), id);

		// 3. Intent Set
		outbound.setForegroundInterface(this);
		outbound.setP2pDeviceInfoListToResend(r_Receiver);
		outbound.setFailedFileIntent(resendFileList);

		// 4. Add To List
		mListOutbound.add(outbound);
		DLog.d(TAGClass, "createResendOutbound", "" + id);
		return outbound;
	}

	@Override
	public void destroyOutbound(int nId) {
		// Every outbound whose isId matches is destroyed and then removed from the shared list.
		for (int i = 0; i < mListOutbound.size(); i++) {
			Outbound outbound = mListOutbound.get(i);
			if (outbound.isId(nId)) {
				outbound.destroyOutbound();
				mListOutbound.remove(outbound);
				DLog.d(TAGClass, "destroyOutbound", "" + nId);
			}
		}

		// Foreground ends when no outbounds remain or the notification count has reached zero; for
		// example, one outbound left with mNotiCnt at 0 still stops it.
		if (mListOutbound.size() <= 0 || mNotiCnt <= 0) {
			stopOutboundForeground();
		}
	}

	/**
	 * Find the outbound with the given ID and attach this service as its
	 * foreground interface
	 * @param nId
	 */
	public Outbound getOutbound(int nId) {
		// Returns the first match, or null when no outbound has that ID.
		for (Outbound outbound : mListOutbound) {
			if (outbound.isId(nId)) {
				DLog.d(TAGClass, "getOutbound", "" + nId);
				outbound.setForegroundInterface(this);
				return outbound;
			}
		}
		return null;
	}

	public int getNotiCnt() {
		return mNotiCnt;
	}

	public void setNotiCnt(int notiCnt) {
		mNotiCnt = notiCnt;
	}

	// Outbound Foreground Interface Method
	@Override
	public void startOutboundForeground() {
		// The wake lock is created once per instance on the first start; a failure there is only
		// logged and leaves mWakeLock null, so acquireWakeLock and releaseWakeLock skip it.
		if (!mbForeground) {
			try {
				mContext = this;
				if (mPowerManager == null) {
					mPowerManager = (PowerManager) mContext
							.getSystemService(POWER_SERVICE);
					mWakeLock = mPowerManager.newWakeLock(
							PowerManager.PARTIAL_WAKE_LOCK,
							"ClientService Wake Lock");

				}
			} catch (Exception e) {
				DLog.e(TAGClass, "startOutboundForeground", "Exception", e);
			}
			DLog.d(TAGClass, "startOutboundForeground", "mNotiCnt[" + mNotiCnt
					+ "]");
			// mbForeground is set even when manageProcessForeground did nothing because no client
			// had bound.
			manageProcessForeground(true);
			mbForeground = true;
		}
	}

	@Override
	public void stopOutboundForeground() {
		if (mbForeground) {
			DLog.d(TAGClass, "stopOutboundForeground()", "mNotiCnt[" + mNotiCnt
					+ "]");
			manageProcessForeground(false);
			// releaseWakeLock keeps the lock while any outbound is incomplete, so leaving
			// foreground does not always drop it.
			releaseWakeLock();
			mbForeground = false;
		}
	}

	private int getOutboundId() {
		// Post-increment: the first call returns 1000 and leaves ID at 1001.
		mIdxOfOutbond = ID++;
		DLog.d(TAGClass, "getOutboundId", "ID = " + mIdxOfOutbond);
		return mIdxOfOutbond;
	}

	// WakeLock
	/**
	 * This method hold wake lock to make Outbound transfer not be stopped
	 */
	@Override
	public void acquireWakeLock() {
		// Counts incomplete outbounds and stops at two: with two or more, the lock is taken to be
		// held for an earlier transfer and nothing changes; with zero or one, it is released if
		// held and acquired again. For example, [done, running] gives 1 and re-acquires; [running,
		// running] returns early.
		int iNotCompletedCnt = 0;

		for (int i = 0; i < mListOutbound.size(); i++) {
			// Outbound Complete State : true
			if (!mListOutbound.get(i).isComplete()) {
				iNotCompletedCnt++;
				if (iNotCompletedCnt > 1) {
					DLog.i(TAGClass, "acquireWakeLock", "already Run!");
					return;
				}

			}
		}

		try {
			DLog.i(TAGClass, "acquireWakeLock", "CompCnt = "
					+ iNotCompletedCnt);
			if (mWakeLock != null) {
				// Android wake locks are reference counted by default, so releasing before
				// acquiring keeps the count at one and a single release in releaseWakeLock frees
				// it.
				if (mWakeLock.isHeld())
					mWakeLock.release();
				mWakeLock.acquire();
			}

		} catch (Exception e) {
			DLog.e(TAGClass, "acquireWakeLock", "Exception", e);
		}
	}

	/**
	 * This method releases the wake lock only when no Outbound transfer is
	 * ongoing
	 **/
	@Override
	public void releaseWakeLock() {
		// Any incomplete outbound keeps the lock; it is released only when every listed outbound
		// reports complete, which includes an empty list.
		for (int i = 0; i < mListOutbound.size(); i++) {
			// Outbound Complete State : true
			if (!mListOutbound.get(i).isComplete()) {
				DLog.i(
						TAGClass,
						"releaseWakeLock",
						"There is ongoing Outbound.[" + i + "] = "
								+ mListOutbound.get(i).isComplete());
				return;
			}
		}

		try {
			DLog.i(TAGClass, "releaseWakeLock", "release Wake lock");
			if (mWakeLock != null) {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
		} catch (Exception e) {
			DLog.e(TAGClass, "releaseWakeLock", "Exception", e);
		}
	}

	// Method specialised for File Transfer process
	private void manageProcessForeground(boolean start) {
		// The process ID serves as the foreground notification ID; stopForeground(true) also
		// removes that notification.
		if (mBinder != null) {
			if (start) {
				startForeground(android.os.Process.myPid(), new Notification());
			} else {
				stopForeground(true);
			}
		}
	}

	/**
	 * Only one remote callback is kept: registering replaces any earlier one, and unregistering
	 * clears it whatever callback is passed.
	 */
	private IFileShareServiceCallback mSconnCallback = null;
	private final IFileShareService.Stub mSconnBinder = new IFileShareService.Stub() {
		@Override
		public boolean unregisterCallback(IFileShareServiceCallback callback)
				throws RemoteException {
			DLog.i(TAGClass, "unregisterCallback", "");
			mSconnCallback = null;
			return true;
		}

		@Override
		public boolean registerCallback(IFileShareServiceCallback callback)
				throws RemoteException {
			DLog.i(TAGClass, "registerCallback", "");
			mSconnCallback = callback;
			// Replays transfers already in progress to the new callback as STATUS_STARTED.
			notifyCurrentTransfer();
			return true;
		}

		@Override
		public boolean cancelTransfer(String receiver) throws RemoteException {
			DLog.i(TAGClass, "cancelTransfer", "");
			boolean bIsCanceled = false;
			// Scans every receiver of every outbound and cancels each one whose MAC matches and
			// which is not yet completed, so a device present in several outbounds is cancelled in
			// each; returns true if at least one cancel was issued.
			if (mListOutbound != null && mListOutbound.size() > 0) {

				for (Outbound outbound : mListOutbound) {
					DLog.d(TAGClass, "cancelTransfer", "outbound.getId() - "
							+ outbound.getId());
					ArrayList<Receiver> recvList = outbound.getReceiverList();
					if (recvList != null && recvList.size() > 0) {
						for (Receiver recv : recvList) {
							DLog.d(TAGClass, "cancelTransfer",
									"recvList.get(i).getDeviceName() - "
											+ recv.getDeviceName());
							DLog.d(TAGClass, "cancelTransfer",
									"recvList.get(i).getDeviceName() - "
											+ recv.isMyMacAddress(receiver));

							if (recv.isMyMacAddress(receiver)) {
								if (recv.getStatus() != Receiver.STATUS_COMPLETED) {
									DLog.i(TAGClass, "cancelTransfer", receiver);
									outbound.Sconnect_Cancel(recv);
									bIsCanceled = true;
								}
							} else {
								// Logged for every receiver that does not match, not only on
								// errors.
								DLog.w(TAGClass, "cancelTransfer",
										"Invalid state");
							}
						}
					}
				} // for
			}
			return bIsCanceled;
		}
	}; // mSconnBinder

	/**
	 * Relays Outbound transfer events to the registered remote callback as status strings; each
	 * method copies mSconnCallback into a local first, so an unregister on another thread between
	 * the null check and the call cannot turn it into a null dereference.
	 */
	private ISconnUpdateListener mSConnListener = new ISconnUpdateListener() {

		@Override
		public void onProgressUpdated(FileReceiver receiver, String sessionId,
				long downloadedSize, long totalSize, File file, ERROR error,
				String rcvTitle) {
			DLog.i(TAGClass, "onProgressUpdated",
					"ReceiverName [" + receiver.getName() + "], SessionID ["
							+ sessionId + "]");
			try {
				IFileShareServiceCallback callback = mSconnCallback;
				if (callback != null)
					callback.stateChanged(receiver.getName(), rcvTitle,
							sessionId, file.getAbsolutePath(), STATUS_PROGRESS);
			} catch (RemoteException e) {
				DLog.w(TAGClass, "onProgressUpdated", "RemoteException:", e);
				e.printStackTrace();
			}
		}

		@Override
		public void onFailed(FileReceiver receiver, String sessionId,
				File file, ERROR error, String rcvTitle) {
			DLog.i(TAGClass, "onFailed",
					"ReceiverName [" + receiver.getName() + "], SessionID ["
							+ sessionId + "]");
			try {
				IFileShareServiceCallback callback = mSconnCallback;
				if (callback != null)
					callback.stateChanged(receiver.getName(), rcvTitle,
							sessionId, file.getAbsolutePath(), STATUS_FAILED);
			} catch (RemoteException e) {
				DLog.w(TAGClass, "onFailed", "RemoteException:", e);
				e.printStackTrace();
			}
		}

		@Override
		public void onCompleted(FileReceiver receiver, String sessionId,
				File file, ERROR error, String rcvTitle) {
			DLog.i(TAGClass, "onCompleted",
					"ReceiverName [" + receiver.getName() + "], SessionID ["
							+ sessionId + "]");
			try {
				IFileShareServiceCallback callback = mSconnCallback;
				if (callback != null)
					callback.stateChanged(receiver.getName(), rcvTitle,
							sessionId, file.getAbsolutePath(), STATUS_COMPLETED);
			} catch (RemoteException e) {
				DLog.w(TAGClass, "onCompleted", "RemoteException:", e);
				e.printStackTrace();
			}
		}

		@Override
		public void onStart(FileReceiver receiver, String sessionId,
				ArrayList<File> fileList, String rcvTitle) {
			DLog.i(TAGClass, "onStart",
					"ReceiverName [" + receiver.getName() + "], SessionID ["
							+ sessionId + "]");
			// Sends one STATUS_STARTED event per file, all with the same session ID; an empty list
			// sends nothing.
			for (File file : fileList) {
				DLog.i(TAGClass, "onStart", "FileName [ " + file.getName()
						+ "]");

				try {
					IFileShareServiceCallback callback = mSconnCallback;
					if (callback != null)
						callback.stateChanged(receiver.getName(),
								rcvTitle, sessionId, file.getAbsolutePath(),
								STATUS_STARTED);
				} catch (RemoteException e) {
					DLog.w(TAGClass, "onStart", "RemoteException:", e);
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onCancelled(FileReceiver receiver, String sessionId,
				String rcvTitle) {
			DLog.i(TAGClass, "onCancelled",
					"ReceiverName [" + receiver.getName() + "], SessionID ["
							+ sessionId + "]");
			try {
				IFileShareServiceCallback callback = mSconnCallback;
				if (callback != null)
					callback.stateChanged(receiver.getName(), rcvTitle,
							sessionId, null, STATUS_FAILED);
			} catch (RemoteException e) {
				DLog.w(TAGClass, "onCancelled", "RemoteException:", e);
				e.printStackTrace();
			}
		}

		@Override
		public void onFailedWithoutSession(String receiver, String rcvTitle,
				int reason) {
			DLog.i(TAGClass, "onFailedWithoutSession",
					"ReceiverName [" + receiver + "], Reason [" + reason + "]");
			try {
				IFileShareServiceCallback callback = mSconnCallback;
				// No session exists, so the session ID and the path are both null; the reason is
				// only logged.
				if (callback != null)
					callback.stateChanged(receiver, rcvTitle, null, null,
							STATUS_FAILED);
			} catch (RemoteException e) {
				DLog.w(TAGClass, "onFailedWithoutSession", "RemoteException:",
						e);
				e.printStackTrace();
			}
		}

	}; // mSConnListener

	// Update current transfer state when remote application waits for
	// Sconnect transfer callback
	private void notifyCurrentTransfer() {
		// Only receivers with STATUS_PROGRESS are replayed, each sent with its device name, MAC
		// address, UPnP device ID and current file name plus STATUS_STARTED; completed or failed
		// receivers send nothing.
		DLog.v(TAGClass, "notifyCurrentTransfer", "");
		if (mListOutbound != null && mListOutbound.size() > 0) {
			for (Outbound outbound : mListOutbound) {

				ArrayList<Receiver> recvList = outbound.getReceiverList();
				if (recvList != null && recvList.size() > 0) {
					for (Receiver receiver : recvList) {
						if (receiver.getStatus() == Receiver.STATUS_PROGRESS) {
							try {
								mSconnCallback.stateChanged(
										receiver.getDeviceName(), receiver
												.getP2pDeviceInfo()
												.getMacAddress(), receiver
												.getUPnPDevice().getID(),
										receiver.getTranferFileName(),
										STATUS_STARTED);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}

				} else {
					DLog.i(TAGClass, "notifyCurrentTransfer",
							"receiver is null");
				}
			}
		} else {
			DLog.i(TAGClass, "notifyCurrentTransfer", "outbound is null");
		}
	}

	/**
	 * Local binder returned for binds that are not FILE_SEND; getService is package-private, so
	 * only code in this package can reach the service through it.
	 */
	private final IBinder mFileShareBinder = new ClinetServiceBinder();

	public class ClinetServiceBinder extends Binder {
		ClientService getService() {
			return ClientService.this;

		}
	}
}
