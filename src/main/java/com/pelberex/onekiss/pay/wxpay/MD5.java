/*
 * Computes an MD5 digest and writes it as lowercase hex through a lookup table, two characters per
 * byte.
 */
package com.pelberex.onekiss.pay.wxpay;

import java.security.MessageDigest;

/**
 * MD5摘要，返回小写十六进制字符串，出错返回null
 */
public class MD5 {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	public static String getMessageDigest(byte[] buffer) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(buffer);
			char[] str = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// The unsigned shift and the mask give the high nibble, so byte 0xAB gives 'a' and
				// then 'b'.
				str[i * 2] = HEX_DIGITS[(digest[i] >>> 4) & 0x0f];
				str[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
			}
			return new String(str);
		} catch (Exception e) {
			// Returns null if MD5 cannot be computed, including for a null buffer.
			return null;
		}
	}
}
