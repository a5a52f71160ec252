package com.dordania.utils;

import android.text.Editable;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/**
 * Checks on typed text: length limits, mobile numbers, digit-only codes; and a SHA-1 name.
 */
public class StringUtil {

	/** Mainland mobile number: 11 digits, 1 then 3-9. */
	private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");

	/**
	 * Returns the index of the first character beyond max, or -1 when the text fits. Unless noDiff
	 * is set, a character outside ASCII (e.g. Chinese) counts as two.
	 */
	public static int isEditableTextExceedsMax(Editable text, int max, boolean noDiff) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			count += (noDiff || text.charAt(i) < 0x80) ? 1 : 2;
			if (count > max) {
				return i;
			}
		}
		return -1;
	}

	public static boolean isValidPhoneNumber(String phoneNo) {
		return phoneNo != null && MOBILE.matcher(phoneNo).matches();
	}

	/**
	 * True only for a non-empty string of the digits 0-9.
	 */
	public static boolean checkStringAllNumbers(String str) {
		if (str == null || str.isEmpty()) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * SHA-1 of the string's UTF-8 bytes, as lower-case hex.
	 */
	public static String getByteArraySHA1String(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return HexUtil.bin2Hex(md.digest(str.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
