/*
 * Turns Bluetooth transfer events into parcelable Session and FileInfo objects and hands each to
 * the sharing service package as an explicit startService intent, one action per event. A transfer
 * runs from create or start of a session through start and stop of each file and progress updates
 * to stop of the session. Each call stores the P2P address argument as sessionId, so the same
 * string must be passed throughout one transfer for the receiver to tie the events together.
 * Upload and download methods mirror each other, except that an upload session carries the URI
 * list and a download session carries a total count. Each method returns true after calling
 * startService without checking its result.
 */
package com.samsung.android.qconnect.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Common File Share UI connector for BT
 */
public class BtFileShareUiAdapter extends FileShareUiAdapter {

	private static final String TAG = "QC40_BtFileShareUiAdapter";

	// Start Upload Session
	public static boolean createUpSession(Context context, String wifiP2pAddress, BluetoothDevice device,
			ArrayList<Uri> uris, String titleFileName, long requestId) {
		// Builds the complete upload session: peer address, name and class from the
		// BluetoothDevice, the URIs to send, the title and requestId, then posts it with
		// CREATE_SESSION.
		Session session = new Session(Session.LINK_BT, Session.DIRECTION_UPLOAD);
		session.sessionId = wifiP2pAddress;
		session.btAddress = device.getAddress();
		session.deviceName = device.getName();
		// getBluetoothClass can return null; btCod then stays 0 in the parcel.
		if (device.getBluetoothClass() != null) {
			session.btCod = device.getBluetoothClass().getDeviceClass();
		}
		session.uris = uris;
		session.titleFileName = titleFileName;
		session.requestId = requestId;
		// setPackage makes the intent explicit, so only the service package can receive it.
		context.startService(new Intent(ACTION_CREATE_SESSION).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_SESSION, session));
		return true;
	}

	@Deprecated
	public static boolean createUpSession(Context context, String wifiP2pAddress, BluetoothDevice device,
			ArrayList<Uri> uris, String titleFileName) {
		// Same as the other createUpSession but without requestId, which travels as 0.
		Session session = new Session(Session.LINK_BT, Session.DIRECTION_UPLOAD);
		session.sessionId = wifiP2pAddress;
		session.btAddress = device.getAddress();
		session.deviceName = device.getName();
		if (device.getBluetoothClass() != null) {
			session.btCod = device.getBluetoothClass().getDeviceClass();
		}
		session.uris = uris;
		session.titleFileName = titleFileName;
		context.startService(new Intent(ACTION_CREATE_SESSION).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_SESSION, session));
		return true;
	}

	public static boolean startUpSession(final Context context, final String p2pDeviceAddress, final BluetoothDevice device,
			final ArrayList<Uri> uris, final String titleFileName) {

		// Fills the same fields as the deprecated createUpSession, but posts START_SESSION instead
		// of CREATE_SESSION.
		Session session = new Session(Session.LINK_BT, Session.DIRECTION_UPLOAD);
		session.sessionId = p2pDeviceAddress;
		session.btAddress = device.getAddress();
		session.deviceName = device.getName();
		if (device.getBluetoothClass() != null) {
			session.btCod = device.getBluetoothClass().getDeviceClass();
		}
		session.uris = uris;
		session.titleFileName = titleFileName;
		context.startService(new Intent(ACTION_START_SESSION).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_SESSION, session));

		return true;
	}

	public static boolean updateUpSession(Context context, String p2pDeviceAddress, int percent) {
		// Only sessionId and progressPercent are set; every other field travels as null or 0, so
		// the receiver has to match the update to an existing session by sessionId.
		Session session = new Session(Session.LINK_BT, Session.DIRECTION_UPLOAD);
		session.sessionId = p2pDeviceAddress;
		session.progressPercent = percent;
		context.startService(new Intent(ACTION_UPDATE_SESSION).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_SESSION, session));
		return true;
	}

	public static boolean stopUpSession(Context context, String p2pDeviceAddress, int errorCode, int successCount) {
		// A stop event carries only the key, the error code in reason and the success count.
		Session session = new Session(Session.LINK_BT, Session.DIRECTION_UPLOAD);
		session.sessionId = p2pDeviceAddress;
		session.reason = errorCode;
		session.successCount = successCount;
		context.startService(new Intent(ACTION_STOP_SESSION).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_SESSION, session));
		return true;
	}

	public static boolean startUpFile(Context context, String p2pDeviceAddress, Uri uri, String fileName, String mimeType, long mFileSize) {
		// The constructor already stores sessionId and uri; the two following assignments write
		// the same values again.
		FileInfo file = new FileInfo(p2pDeviceAddress, Session.LINK_BT, Session.DIRECTION_UPLOAD, uri);
		file.sessionId = p2pDeviceAddress;
		file.uri = uri;
		file.fileName = fileName;
		file.mimeType = mimeType;
		file.fileSize = mFileSize;
		context.startService(new Intent(ACTION_START_FILE).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_FILE, file));
		return true;
	}

	public static boolean stopUpFile(Context context, String p2pDeviceAddress, Uri mUri, int reason) {
		// Only reason is added; fileName, mimeType and fileSize stay unset in the parcel.
		FileInfo file = new FileInfo(p2pDeviceAddress, Session.LINK_BT, Session.DIRECTION_UPLOAD, mUri);
		file.sessionId = p2pDeviceAddress;
		file.uri = mUri;
		file.reason = reason;
		context.startService(new Intent(ACTION_STOP_FILE).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_FILE, file));
		return true;
	}

	// Start Download Session
	public static boolean createDownSession(Context context, String wifiP2pAddress, BluetoothDevice device, int totalCount, String titleFileName, long requestId) {
		// A download session gets totalCount instead of a URI list; uris stays null here and
		// arrives as an empty list after parceling.
		Session session = new Session(Session.LINK_BT, Session.DIRECTION_DOWNLOAD);
		session.sessionId = wifiP2pAddress;
		session.btAddress = device.getAddress();
		session.deviceName = device.getName();
		if (device.getBluetoothClass() != null) {
			session.btCod = device.getBluetoothClass().getDeviceClass();
		}
		session.totalCount = totalCount;
		session.titleFileName = titleFileName;
		session.requestId = requestId;
		context.startService(new Intent(ACTION_CREATE_SESSION).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_SESSION, session));
		return true;
	}

	@Deprecated
	public static boolean createDownSession(Context context, String wifiP2pAddress, BluetoothDevice device, int totalCount,
			String titleFileName) {
		// Deprecated variant of createDownSession; requestId travels as 0.
		Session session = new Session(Session.LINK_BT, Session.DIRECTION_DOWNLOAD);
		session.sessionId = wifiP2pAddress;
		session.btAddress = device.getAddress();
		session.deviceName = device.getName();
		if (device.getBluetoothClass() != null) {
			session.btCod = device.getBluetoothClass().getDeviceClass();
		}
		session.totalCount = totalCount;
		session.titleFileName = titleFileName;
		context.startService(new Intent(ACTION_CREATE_SESSION).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_SESSION, session));
		return true;
	}

	public static boolean startDownSession(final Context context, final String p2pDeviceAddress, final BluetoothDevice device, final int totalCount,
			final String titleFileName) {

		// Same fields as the deprecated createDownSession, posted as START_SESSION.
		Session session = new Session(Session.LINK_BT, Session.DIRECTION_DOWNLOAD);
		session.sessionId = p2pDeviceAddress;
		session.btAddress = device.getAddress();
		session.deviceName = device.getName();
		if (device.getBluetoothClass() != null) {
			session.btCod = device.getBluetoothClass().getDeviceClass();
		}
		session.totalCount = totalCount;
		session.titleFileName = titleFileName;
		context.startService(new Intent(ACTION_START_SESSION).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_SESSION, session));

		return true;
	}

	// Session Progress, Update, Cancel, Stop
	public static boolean updateDownSession(Context context, String p2pDeviceAddress, int percent) {
		// Progress update keyed by sessionId, with DIRECTION_DOWNLOAD as the only difference from
		// updateUpSession.
		Session session = new Session(Session.LINK_BT, Session.DIRECTION_DOWNLOAD);
		session.sessionId = p2pDeviceAddress;
		session.progressPercent = percent;
		context.startService(new Intent(ACTION_UPDATE_SESSION).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_SESSION, session));
		return true;
	}

	public static boolean stopDownSession(Context context, String p2pDeviceAddress, int errorCode, int successCount) {
		// Ends the download session with the given error code and success count.
		Session session = new Session(Session.LINK_BT, Session.DIRECTION_DOWNLOAD);
		session.sessionId = p2pDeviceAddress;
		session.reason = errorCode;
		session.successCount = successCount;
		context.startService(new Intent(ACTION_STOP_SESSION).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_SESSION, session));
		return true;
	}

	public static boolean startDownFile(Context context, String p2pDeviceAddress, Uri uri, String fileName, String mimeType, long mFileSize) {
		// Per-file start event for a download; the URI identifies the file on the receiving side
		// of later stopDownFile calls.
		FileInfo file = new FileInfo(p2pDeviceAddress, Session.LINK_BT, Session.DIRECTION_DOWNLOAD, uri);
		file.sessionId = p2pDeviceAddress;
		file.uri = uri;
		file.fileName = fileName;
		file.mimeType = mimeType;
		file.fileSize = mFileSize;
		context.startService(new Intent(ACTION_START_FILE).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_FILE, file));
		return true;
	}

	public static boolean stopDownFile(Context context, String p2pDeviceAddress, Uri mUri, int reason) {
		// Per-file stop for a download; must use the same address and URI as the matching
		// startDownFile.
		FileInfo file = new FileInfo(p2pDeviceAddress, Session.LINK_BT, Session.DIRECTION_DOWNLOAD, mUri);
		file.sessionId = p2pDeviceAddress;
		file.uri = mUri;
		file.reason = reason;
		context.startService(new Intent(ACTION_STOP_FILE).setPackage(SERVICE_PACKAGE).putExtra(EXTRA_FILE, file));
		return true;
	}

}
