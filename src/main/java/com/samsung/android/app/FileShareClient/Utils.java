/*
 * Static helpers for the file-share client: they latch the first Wi-Fi and Wi-Fi P2P connection
 * state seen after a reset, query and toggle Wi-Fi through system services, keep client and server
 * running flags in shared preferences, read one system setting, and check whether a path is
 * indexed as audio. The methods that take no Context parameter use the static context from
 * setContext, so setContext must run before isWifiConnected, setWifiEnabled, isWifiEnabled or
 * isSupportCommonUI. Each save/reset pair forms a latch: save records only the first value after a
 * reset, and reset clears the latch without clearing the value.
 */
package com.samsung.android.app.FileShareClient;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore;
import android.provider.Settings;

import com.samsung.android.qconnect.adapter.Wifip2pFileShareUiAdapter;

import java.net.URLDecoder;

public class Utils {

	public static final String SHARED_PREFERENCE_NAME_CLIENT_PROPERTY	= "client_is_running";
	public static final String SHARED_PREFERENCE_NAME_SERVER_PROPERTY	= "server_is_running";
	public static final String DEFAULT_PREF_NAME = "fileshare_client_setting";
	public static final String COMMON_UI_TAG = "[Common_Share_UI]"; //$NON-NLS-1$
	
	private static final String TAGClass	= "Utils"; //$NON-NLS-1$
	/**
	 * Queried in this order, external before internal; the first URI with a match ends the lookup.
	 */
	private static Uri[] MEDIA_STORE_URIS_AUDIO = {
		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
	};

	/**
	 * Latched P2P state; saveP2pStatus writes it only while mIsFirstValue is false.
	 */
	public static boolean mWifiP2pStatus = false;
	/**
	 * Once true, saveP2pStatus ignores new values until resetP2pStatus clears it.
	 */
	private static boolean mIsFirstValue = false;

	private static boolean mWifiStatus = false;
	private static boolean mIsFirstWifiStatusValue = false;

	/**
	 * Used by the methods without a Context parameter; null until setContext is called.
	 */
	private static Context context = null;

	private static boolean mbSupportCommonUI = false;

	public static void setContext(Context mContext)
	{
		context = mContext;
	}

	/**
	 * Example: saveP2pStatus(true) then saveP2pStatus(false) leaves true stored; after
	 * resetP2pStatus, saveP2pStatus(false) stores false.
	 */
	public static void saveP2pStatus (boolean isConnected) {
		if (!mIsFirstValue) {
			mWifiP2pStatus = isConnected;
			mIsFirstValue = true;
			DLog.d(TAGClass, "saveP2pStauts", "Save mWifiP2pStatus : "+ mWifiP2pStatus);
		}
		else {
			DLog.d(TAGClass, "saveP2pStatus", "Already Set. mWifiP2pStatus : "+ mWifiP2pStatus);
		}
	}
	/**
	 * Asks the adapter whether the sharing service package is installed and enabled, using the
	 * static context; a true result is also recorded in mbSupportCommonUI.
	 */
	public static boolean isSupportCommonUI()
	{
		if (Wifip2pFileShareUiAdapter.isSupportedCommonUi(context))
		{
			mbSupportCommonUI = true;
			return mbSupportCommonUI;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Only reopens the latch; getSavedP2pStatus keeps returning the old value until the next save.
	 */
	public static void resetP2pStatus(){
		DLog.d(TAGClass, "resetP2pStatus", "Reset P2P Status");
		mIsFirstValue = false ;
	}

	public static boolean getSavedP2pStatus () {
		return mWifiP2pStatus;
	}

	/**
	 * Same first-value latch as saveP2pStatus, kept separately for plain Wi-Fi.
	 */
	public static void saveWifiStatus (boolean isConnected) {
		if (!mIsFirstWifiStatusValue) {
			mWifiStatus = isConnected;
			mIsFirstWifiStatusValue = true;
			DLog.d(TAGClass, "saveWifiStatus", "Save saveWifiStatus : "+ mWifiStatus);
		}
		else {
			DLog.d(TAGClass, "saveWifiStatus", "Already Set. saveWifiStatus : "+ mWifiStatus);
		}
	}
	public static void resetWifiStatus(){
		DLog.d(TAGClass, "resetWifiStatus", "Reset Wifi Status");
		mIsFirstWifiStatusValue = false ;
	}

	public static boolean getSavedWifiStatus () {
		return mWifiStatus;
	}

	/**
	 * True only when a Wi-Fi NetworkInfo exists and reports connected; a null NetworkInfo gives
	 * false.
	 */
	public static boolean isWifiConnected(){
		ConnectivityManager connMgr = (ConnectivityManager) context. getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ( netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public static void setWifiEnabled(boolean wifiEnabled) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(wifiEnabled);
	}

	public static boolean isWifiEnabled() {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Mode 0 is private to the app; commit writes synchronously, so a following getClientIsRunning
	 * sees the new value.
	 */
	public static void setClientIsRunning(int clientProperty, Context context){
		SharedPreferences settings = context.getSharedPreferences(DEFAULT_PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SHARED_PREFERENCE_NAME_CLIENT_PROPERTY, clientProperty);
		editor.commit();
		DLog.d(TAGClass, "setClientIsRunning", "set : " + clientProperty);
	}

	public static int getClientIsRunning(Context context){
		SharedPreferences settings = context.getSharedPreferences(DEFAULT_PREF_NAME, 0);
		// Returns 0 when nothing has been stored yet.
		int retVal = settings.getInt(SHARED_PREFERENCE_NAME_CLIENT_PROPERTY, 0);
		DLog.d(TAGClass, "getClientIsRunning", "get : " + retVal);
		return retVal;
	}

	public static void setServerIsRunning(int serverProperty, Context context){
		SharedPreferences settings = context.getSharedPreferences(DEFAULT_PREF_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(SHARED_PREFERENCE_NAME_SERVER_PROPERTY, serverProperty);
		editor.commit();
		DLog.d(TAGClass, "setServerIsRunning", "set : " + serverProperty);
	}

	public static int getIsServerRunning(Context context){
		SharedPreferences settings = context.getSharedPreferences(DEFAULT_PREF_NAME, 0);
		int mServerProperty = settings.getInt(SHARED_PREFERENCE_NAME_SERVER_PROPERTY, 0);
		DLog.d(TAGClass, "getIsServerRunning", "get : " + mServerProperty);
		return mServerProperty;
	}

	public static int getIsQuickConnectRunning(Context context){
		int mSconeProperty = 0;
		try {
			// If the setting does not exist the exception is caught and 0 is returned, so 0 means
			// both "never set" and a stored 0.
			mSconeProperty = Settings.System.getInt(context.getContentResolver(), "scon_is_running");
			DLog.d(TAGClass,"getIsQuickConnectRunning", "get : " + mSconeProperty);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return mSconeProperty;
	}

	/**
	 * Unlike isWifiConnected this uses the passed context, tolerates a null ConnectivityManager,
	 * and asks isConnected only when the P2P network reports available.
	 */
	public static boolean isWifiP2pConnected(Context context)
	{
		ConnectivityManager mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mP2pInfo = mConnMgr == null ? null : mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P);
		if (mP2pInfo != null && mP2pInfo.isAvailable()) {
			return mP2pInfo.isConnected();
		}else {
			return false;
		}
	}

	/**
	 * The suppression covers the single-argument URLDecoder.decode below.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAudioInMediaStore(String path, ContentResolver cr) {

		String sqlfilePath = DatabaseUtils.sqlEscapeString(URLDecoder.decode(path).replace("file://", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		for (Uri uri : MEDIA_STORE_URIS_AUDIO) {
			Cursor c = cr.query(uri, null, "_data = "+ sqlfilePath, null, null);
			// A null cursor is logged and the next URI is tried, so a failing provider yields
			// false rather than an exception.
			if (c == null) {
				DLog.w(TAGClass, "isAudioInMediaStore", "Cursor is null");
			} else {
				// The cursor is closed before the early return and on the no-match path alike.
				if (c.getCount() > 0) {
					c.close();
					return true;
				}
				c.close();
			}
		}
		return false;
	}
}
