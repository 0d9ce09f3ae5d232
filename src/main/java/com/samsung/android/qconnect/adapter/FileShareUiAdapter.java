/*
 * Holds the target package, intent actions and extras shared by the link-specific adapters, and
 * decides whether the sharing service can receive their intents. isSupportedCommonUi first
 * requires the package to be installed, then maps its enabled setting to true or false, defaulting
 * to false for anything unexpected.
 */
package com.samsung.android.qconnect.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Common File Share UI connector
 */
public class FileShareUiAdapter {

	private static final String TAG = "QC40_FileShareUiAdapter";

	public static final String SERVICE_PACKAGE = "com.samsung.android.qconnect";

	/**
	 * Session actions are sent with EXTRA_SESSION holding a Session; the file actions below are
	 * sent with EXTRA_FILE holding a FileInfo.
	 */
	public static final String ACTION_CREATE_SESSION = "com.samsung.android.qconnect.action.CREATE_SESSION";
	public static final String ACTION_START_SESSION = "com.samsung.android.qconnect.action.START_SESSION";
	public static final String ACTION_UPDATE_SESSION = "com.samsung.android.qconnect.action.UPDATE_SESSION";
	public static final String ACTION_STOP_SESSION = "com.samsung.android.qconnect.action.STOP_SESSION";

	public static final String EXTRA_SESSION = "com.samsung.android.qconnect.extra.SESSION";

	public static final String EXTRA_REASON = "com.samsung.android.qconnect.extra.REASON";
	public static final String EXTRA_SESSION_ID = "com.samsung.android.qconnect.extra.SESSION_ID";
	public static final String EXTRA_PERCENT = "com.samsung.android.qconnect.extra.PERCENT";
	public static final String EXTRA_ACCSIZE = "com.samsung.android.qconnect.extra.ACCSIZE";

	public static final String ACTION_START_FILE = "com.samsung.android.qconnect.action.START_FILE";
	public static final String ACTION_STOP_FILE = "com.samsung.android.qconnect.action.STOP_FILE";

	public static final String EXTRA_URI = "com.samsung.android.qconnect.extra.URI";
	public static final String EXTRA_FILE = "com.samsung.android.qconnect.extra.FILE";

	public static boolean isSupportedCommonUi (Context context){
		ApplicationInfo appInfo = null;
		try {
			// NameNotFoundException means the package is not installed, so false is returned
			// before the enabled state is read.
			appInfo = context.getPackageManager().getApplicationInfo(SERVICE_PACKAGE, 0);
			if (appInfo != null) {
				Log.v(TAG, "isSupportedCommonUi" + " [enabled]" + appInfo.enabled);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		try {
			final int appState = context.getPackageManager().getApplicationEnabledSetting(SERVICE_PACKAGE);
			Log.d(TAG, "isSupportedCommonUi" + " [appState]" + appState);
			// DEFAULT (the manifest's own setting) and ENABLED count as supported; DISABLED,
			// DISABLED_USER and DISABLED_UNTIL_USED count as not supported.
			switch (appState) {
			case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
				return true;
			case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
				return true;
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
				return false;
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
				return false;
			case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
				return false;
			default:
				break;
			}
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		Log.w(TAG, "return default as false");
		return false;
	}
}
