/*
 * Static logging helpers that write every message under one shared tag, formatted as class name,
 * dot, function name, dash and description. Verbose output can be switched off globally, and only
 * the debug and info levels prepend VERSION_NAME to the message.
 */
package com.samsung.android.app.FileShareClient;

import android.util.Log;

public class DLog {
	private static String TAG = "FileShare-Client";
	private static String VERSION_NAME = "";

	/**
	 * False by default, so verbose messages are logged until offVerbLevel(true) is called; the
	 * other levels ignore this flag.
	 */
	private static boolean LEVEL_VER_OFF = false;

	public static final void offVerbLevel(boolean state) {
		LEVEL_VER_OFF = state;
	}

	public static final void v(String className, String Func, String Desc) {
		if (LEVEL_VER_OFF == false) {
			Log.v(TAG, className + "." + Func + " - " + Desc);
		}
	}

	public static final void d(String className, String Func, String Desc) {
		Log.d(TAG, VERSION_NAME + className + "." + Func + " - " + Desc);
	}

	public static final void i(String className, String Func, String Desc) {
		Log.i(TAG, VERSION_NAME + className + "." + Func + " - " + Desc);
	}

	public static final void w(String className, String Func, String Desc) {
		Log.w(TAG, className + "." + Func + " - " + Desc);
	}

	public static final void w(String className, String Func, String Desc,
			Throwable ex) {
		Log.w(TAG, className + "." + Func + " - " + Desc, ex);
	}

	/**
	 * Overload for Error arguments; Java selects it over the Throwable overload because it is more
	 * specific, and both log the same way.
	 */
	public static final void w(String className, String Func, String Desc,
			Error e) {
		Log.w(TAG, className + "." + Func + " - " + Desc, e);
	}

	public static final void e(String className, String Func, String Desc) {
		Log.e(TAG, className + "." + Func + " - " + Desc);
	}

	/**
	 * Only Exception is accepted here, so other Throwables need the message-only overload.
	 */
	public static final void e(String className, String Func, String Desc,
			Exception e) {
		Log.e(TAG, className + "." + Func + " - " + Desc, e);
	}

}
