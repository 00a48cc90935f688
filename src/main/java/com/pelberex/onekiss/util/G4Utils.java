/*
 * Validates 15- and 18-digit resident ID numbers and normalises them to 18 characters ending in a
 * computed check character.
 */
package com.pelberex.onekiss.util;

/**
 * 居民身份证号码校验
 */
public class G4Utils {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final char[] CHECK_CODES = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	/**
	 * 校验身份证号码：18位须校验码正确(ISO 7064 MOD 11-2)，15位升为18位。返回18位号码(校验码大写)，无效时返回""
	 */
	public static String getFixedPersonIDCode(String personIDCode) {
		if (personIDCode == null) {
			return "";
		}
		String code = personIDCode.trim().toUpperCase();
		if (code.length() == 15 && code.matches("\\d{15}")) {
			// "19" is inserted after the six-digit area code to make a 17-digit body.
			String body = code.substring(0, 6) + "19" + code.substring(6);
			return body + checkCode(body);
		}
		if (code.length() == 18 && code.matches("\\d{17}[\\dX]") && code.charAt(17) == checkCode(code.substring(0, 17))) {
			return code;
		}
		return "";
	}

	private static char checkCode(String body) {
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (body.charAt(i) - '0') * WEIGHTS[i];
		}
		// A body of seventeen 1s sums to 100, and 100 % 11 is 1, so its check character is '0'.
		return CHECK_CODES[sum % 11];
	}
}
