package com.dordania.utils;

/**
 * Bytes to lower-case hex and back; hex2bin(bin2Hex(b)) gives b again.
 */
public class HexUtil {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String bin2Hex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0f];
			out[i * 2 + 1] = DIGITS[bytes[i] & 0x0f];
		}
		return new String(out);
	}

	/**
	 * Accepts either case; throws IllegalArgumentException for an odd length or a non-hex digit.
	 */
	public static byte[] hex2bin(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not a hex digit");
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
