package com.samsung.android.qconnect.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;

import java.util.ArrayList;

/**
 * Sends transfer lifecycle events to the com.samsung.android.qconnect service as startService
 * intents. Upload calls build their Session or FileInfo with DIRECTION_UPLOAD and download calls
 * with DIRECTION_DOWNLOAD, and the same action strings serve both directions. Every method always returns true,
 * because startService is asynchronous and nothing here waits for the service to accept the event.
 */
public class Wifip2pFileShareUiAdapter extends FileShareUiAdapter {

    private static final String TAG = "QC40_Wifip2pFileShareUiAdapter";

    /**
     * @param context
     * @param deviceInfo
     * @param uris (final data list which you will transfer)
     * @param contentType (final data list mime type)
     * @param outboundId
     * @param requesId
     * @return Whether invoking this method is successful or not.
     */
    @Deprecated
    public static boolean createUploadSession(Context context,
            WifiP2pDevice deviceInfo, ArrayList<Uri> uris, String contentType,
            String outboundId, long requesId) {
        // Kept only for older callers. It leaves btAddress and oppSessionId unset; the overload
        // below is the one that fills them.
        Session session = new Session(Session.LINK_WIFI_P2P, Session.DIRECTION_UPLOAD);

        // deviceInfo is dereferenced before any intent is built, so a null device throws
        // NullPointerException and nothing is sent.
        session.wifiP2pAddress = deviceInfo.deviceAddress;
        session.deviceName = deviceInfo.deviceName;
        session.p2pPrimaryDeviceType = deviceInfo.primaryDeviceType;
        session.uris = uris;
        session.itemType = contentType;
        session.outBoundId = outboundId;
        session.requestId = requesId;

        // setPackage makes the service intent explicit. Without it, startService would reject the
        // implicit intent on current Android.
        Intent intent = new Intent(ACTION_CREATE_SESSION)
                .setPackage(SERVICE_PACKAGE)
                .putExtra(EXTRA_SESSION, session);
        context.startService(intent);

        return true;
    }

    /**
     * @param context
     * @param deviceInfo
     * @param uris (final data list which you will transfer)
     * @param contentType (final data list mime type)
     * @param outboundId
     * @param requesId
     * @param bluetoothMacAddress
     * @param oppSessionId
     * @return Whether invoking this method is successful or not.
     */
    public static boolean createUploadSession(Context context,
            WifiP2pDevice deviceInfo, ArrayList<Uri> uris, String contentType,
            String outboundId, long requesId, String bluetoothMacAddress,
            String oppSessionId) {
        // Same as the deprecated overload, but it also carries the Bluetooth address and the OPP
        // session id.
        Session session = new Session(Session.LINK_WIFI_P2P, Session.DIRECTION_UPLOAD);

        session.wifiP2pAddress = deviceInfo.deviceAddress;
        session.deviceName = deviceInfo.deviceName;
        session.p2pPrimaryDeviceType = deviceInfo.primaryDeviceType;
        session.uris = uris;
        session.itemType = contentType;
        session.outBoundId = outboundId;
        session.requestId = requesId;
        session.btAddress = bluetoothMacAddress;
        session.oppSessionId = oppSessionId;

        Intent intent = new Intent(ACTION_CREATE_SESSION)
                .setPackage(SERVICE_PACKAGE)
                .putExtra(EXTRA_SESSION, session);
        context.startService(intent);

        return true;
    }

    /**
     * - Call when transaction starts
     *
     * @param context
     * @param deviceInfo
     * @param outboundId
     * @param sessionId
     * @param fileCount
     * @param totalSize
     * @param title (means file name of multiple files)
     * @param mimeType
     * @param uris
     * @param requestId (not used)
     *
     */
    public static boolean startUploadSession(Context context, WifiP2pDevice deviceInfo,
            String outboundId, String sessionId, int fileCount, long totalSize, String title,
            String mimeType, ArrayList<Uri> uris, long requestId) {
        // requestId is accepted but never copied into the session. Unlike createUploadSession,
        // p2pPrimaryDeviceType is not set here.
        Session session = new Session(Session.LINK_WIFI_P2P, Session.DIRECTION_UPLOAD);

        session.wifiP2pAddress = deviceInfo.deviceAddress;
        session.deviceName = deviceInfo.deviceName;
        session.outBoundId = outboundId;
        session.sessionId = sessionId;
        session.totalCount = fileCount;
        session.totalSize = totalSize;
        session.titleFileName = title;
        session.itemType = mimeType;
        session.uris = uris;

        Intent intent = new Intent(ACTION_START_SESSION)
                .setPackage(SERVICE_PACKAGE)
                .putExtra(EXTRA_SESSION, session);
        context.startService(intent);

        return true;
    }

    /**
     * - Call when transaction is in progress
     *
     * @param context
     * @param outboundId
     * @param sessionId
     * @param progress (percent)
     */
    public static boolean updateUploadSession(Context context, String outboundId, String sessionId,
            int progress) {
        // Only the identifiers and progress are set. Every other field keeps whatever value the
        // Session constructor gives it.
        Session session = new Session(Session.LINK_WIFI_P2P, Session.DIRECTION_UPLOAD);

        session.outBoundId = outboundId;
        session.sessionId = sessionId;
        session.progressPercent = progress;

        Intent intent = new Intent(ACTION_UPDATE_SESSION)
                .setPackage(SERVICE_PACKAGE)
                .putExtra(EXTRA_SESSION, session);
        context.startService(intent);

        return true;
    }

    /**
     * - Call when transaction ends
     *
     * @param context
     * @param deviceAddress (WiFi p2p Mac Address)
     * @param outboundId
     * @param sessionId
     * @param result (number of files transferred successfully)
     * @param reason
     */
    public static boolean stopUploadSession(Context context, String deviceAddress, String outboundId,
            String sessionId, int result, int reason) {
        // This takes the raw Wi-Fi P2P address instead of a WifiP2pDevice, so it can be called
        // after the device object is gone.
        Session session = new Session(Session.LINK_WIFI_P2P, Session.DIRECTION_UPLOAD);

        session.wifiP2pAddress = deviceAddress;
        session.outBoundId = outboundId;
        session.sessionId = sessionId;
        // result is the number of files that transferred successfully, not a status code; the
        // status goes in reason.
        session.successCount = result;
        session.reason = reason;

        Intent intent = new Intent(ACTION_STOP_SESSION)
                .setPackage(SERVICE_PACKAGE)
                .putExtra(EXTRA_SESSION, session);
        context.startService(intent);

        return true;
    }

    /**
     * @param context
     * @param sessionId
     * @param uri (final data uri which you will transfer)
     * @param title (means file name of each single file)
     * @param size (in bytes)
     *
     */
    public static boolean startUploadFile(Context context, String sessionId, Uri uri, String title, long size) {
        // Each per-file event carries sessionId, which ties it to the session opened by
        // startUploadSession.
        FileInfo fileInfo = new FileInfo(sessionId, Session.LINK_WIFI_P2P, Session.DIRECTION_UPLOAD, uri);
        fileInfo.fileName = title;
        fileInfo.fileSize = size;

        Intent intent = new Intent(ACTION_START_FILE)
                .setPackage(SERVICE_PACKAGE).putExtra(
                EXTRA_FILE, fileInfo);
        context.startService(intent);

        return true;
    }

    /**
     * @param context
     * @param sessionId
     * @param uri (final data uri which you will transfer)
     * @param title (means file name of each single file)
     * @param resultCode
     *
     */
    public static boolean stopUploadFile(Context context, String sessionId, Uri uri, String title,
            int resultCode) {
        FileInfo fileInfo = new FileInfo(sessionId, Session.LINK_WIFI_P2P, Session.DIRECTION_UPLOAD, uri);
        fileInfo.fileName = title;
        fileInfo.reason = resultCode;

        Intent intent = new Intent(ACTION_STOP_FILE)
                .setPackage(SERVICE_PACKAGE).putExtra(
                EXTRA_FILE, fileInfo);
        context.startService(intent);

        return true;
    }

    // download side.
    /**
     * @param context
     * @param deviceInfo
     * @param sessionId
     * @param fileCount
     * @param totalSize
     * @param title (means file name of multiple files)
     */
    public static boolean startDownloadSession(Context context, WifiP2pDevice deviceInfo,
            String sessionId, int fileCount, long totalSize, String title) {
        // Download sessions carry no outBoundId; sessionId alone identifies them in later update
        // and stop calls.
        Session session = new Session(Session.LINK_WIFI_P2P, Session.DIRECTION_DOWNLOAD);

        session.wifiP2pAddress = deviceInfo.deviceAddress;
        session.deviceName = deviceInfo.deviceName;
        session.p2pPrimaryDeviceType = deviceInfo.primaryDeviceType;
        session.sessionId = sessionId;
        session.totalCount = fileCount;
        session.totalSize = totalSize;
        session.titleFileName = title;

        Intent intent = new Intent(ACTION_START_SESSION)
                .setPackage(SERVICE_PACKAGE)
                .putExtra(EXTRA_SESSION, session);
        context.startService(intent);

        return true;
    }

    /**
     * @param context
     * @param sessionId
     * @param progress
     */
    public static boolean updateDownloadSession(Context context, String sessionId, int progress) {
        // Uses the same UPDATE_SESSION action as the upload side; only the Session constructor
        // argument differs.
        Session session = new Session(Session.LINK_WIFI_P2P, Session.DIRECTION_DOWNLOAD);

        session.sessionId = sessionId;
        session.progressPercent = progress;

        Intent intent = new Intent(ACTION_UPDATE_SESSION)
                .setPackage(SERVICE_PACKAGE)
                .putExtra(EXTRA_SESSION, session);
        context.startService(intent);

        return true;
    }

    /**
     * @param context
     * @param sessionId
     * @param result (number of files transferred successfully)
     * @param reason
     */
    public static boolean stopDownloadSession(Context context, String sessionId, int result,
            int reason) {
        Session session = new Session(Session.LINK_WIFI_P2P, Session.DIRECTION_DOWNLOAD);

        session.sessionId = sessionId;
        session.successCount = result;
        session.reason = reason;

        Intent intent = new Intent(ACTION_STOP_SESSION)
                .setPackage(SERVICE_PACKAGE)
                .putExtra(EXTRA_SESSION, session);
        context.startService(intent);

        return true;
    }

    /**
     * @param context
     * @param sessionId
     * @param title (means file name of each single file)
     * @param size (in bytes)
     *
     */
    public static boolean startDownloadFile(Context context, String sessionId, String title, long size) {
        // The uri is null at this point. The saved location is supplied afterwards by
        // stopDownloadFile.
        FileInfo fileInfo = new FileInfo(sessionId, Session.LINK_WIFI_P2P, Session.DIRECTION_DOWNLOAD, null);
        fileInfo.fileName = title;
        fileInfo.fileSize = size;

        Intent intent = new Intent(ACTION_START_FILE)
                .setPackage(SERVICE_PACKAGE).putExtra(
                EXTRA_FILE, fileInfo);
        context.startService(intent);

        return true;
    }

    /**
     * @param context
     * @param sessionId
     * @param uri (saved download path of target file)
     * @param title
     * @param result
     */
    public static boolean stopDownloadFile(Context context, String sessionId, Uri uri,
            String title, int result) {
        // uri is the saved download path of the received file, not a source to send.
        FileInfo fileInfo = new FileInfo(sessionId, Session.LINK_WIFI_P2P, Session.DIRECTION_DOWNLOAD, uri);
        fileInfo.fileName = title;
        fileInfo.reason = result;

        Intent intent = new Intent(ACTION_STOP_FILE)
                .setPackage(SERVICE_PACKAGE).putExtra(
                EXTRA_FILE, fileInfo);
        context.startService(intent);

        return true;
    }

}
