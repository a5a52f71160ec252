package com.dordania.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * String helpers for stored lists and badge texts.
 */
public class UtilsString {

	/**
	 * Inverse of the joining in MUser/MAccount, where each item is followed by a comma: "a,b,"
	 * gives [a, b]. Null or "" gives an empty list; the result is never null and can be changed.
	 */
	public static List<String> splitString(String joined) {
		List<String> list = new ArrayList<String>();
		if (joined == null || joined.isEmpty()) {
			return list;
		}
		if (joined.endsWith(",")) {
			joined = joined.substring(0, joined.length() - 1);
		}
		list.addAll(Arrays.asList(joined.split(",", -1)));
		return list;
	}

	/**
	 * Unread badge text: the count, or "99+" above 99.
	 */
	public static String newMsgCount(int count) {
		return count > 99 ? "99+" : String.valueOf(count);
	}
}
