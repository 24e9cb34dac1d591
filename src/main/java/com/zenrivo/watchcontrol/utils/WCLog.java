package com.zenrivo.watchcontrol.utils;

import android.util.Log;

/**
 * Logcat output under the tag the caller passes; the one-argument d() logs under TAG.
 */
public class WCLog {

	private static final String TAG = "WatchControl";

	/**
	 * Callers without a tag of their own share TAG, so their lines filter together.
	 */
	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
