package com.seldalio.utils;

import android.util.Log;

/** Logging used all over the app, a thin wrapper over android.util.Log
 */
public class LOG {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
