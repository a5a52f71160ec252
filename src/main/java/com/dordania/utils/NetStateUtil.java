package com.dordania.utils;

import android.content.Context;

import com.dordania.DordaNiaApplication;

/**
 * Network state; hands on to DordaNiaApplication, which holds the check.
 */
public class NetStateUtil {

	public static boolean isNetworkConnected(Context context) {
		return DordaNiaApplication.getNetworkConnectedState(context);
	}
}
