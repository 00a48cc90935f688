/*
 * Converts between byte arrays and hex text in both directions, two characters per byte.
 */
package com.pelberex.onekiss.simCardtools;

/**
 * 字节数组与十六进制字符串互转(APDU 指令与应答)
 */
public class HexCodec {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * 字节数组转十六进制字符串(小写)，如 {0x90, 0x00} 得 "9000"
	 */
	public static String hexEncode(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask drops the sign bits that shifting a negative byte brings in: byte 0x90 is
			// -112, shifts to -7, and masks to 9.
			out[i * 2] = DIGITS[(data[i] >> 4) & 0x0F];
			out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(out);
	}

	/**
	 * 十六进制字符串(大小写均可)转字节数组，长度为奇数或含非十六进制字符时抛 IllegalArgumentException
	 */
	public static byte[] hexDecode(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex);
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			// For "9F", high 9 and low 15 give 0x9F, which is stored as byte -97.
			out[i] = (byte) ((high << 4) | low);
		}
		return out;
	}
}
