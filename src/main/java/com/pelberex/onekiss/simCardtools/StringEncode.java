/*
 * Converts numbers between decimal and hex text through the JDK parsers.
 */
package com.pelberex.onekiss.simCardtools;

/**
 * 十进制与十六进制数字串互转(卡内金额、交易序号)
 */
public class StringEncode {

	/**
	 * 十进制数转十六进制串(小写，不补零)，如 500 得 "1f4"
	 */
	public static String hex10To16String(int value) {
		return Integer.toHexString(value);
	}

	/**
	 * 十六进制串转十进制串，如 "000001F4" 得 "500"
	 */
	public static String hex16To10String(String hex) {
		// Non-hex text, or a value above Long.MAX_VALUE, throws NumberFormatException.
		return String.valueOf(Long.parseLong(hex, 16));
	}
}
