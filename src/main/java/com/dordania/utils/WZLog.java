package com.dordania.utils;

import android.util.Log;

import common.GlobalConfig;

/**
 * Wrapper of android.util.Log. Debug and info lines are written only when GlobalConfig.IS_DEBUG
 * is set; warnings and errors always.
 */
public class WZLog {
	private static final String TAG = "Dordania";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (GlobalConfig.IS_DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (GlobalConfig.IS_DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
