/*
 * Does decimal arithmetic through BigDecimal so results avoid binary floating-point error.
 */
package com.pelberex.onekiss.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 精确的浮点运算
 */
public class MathExtend {

	private static final int DEFAULT_DIV_SCALE = 10;

	public static String multiply(String v1, String v2) {
		return new BigDecimal(v1).multiply(new BigDecimal(v2)).toString();
	}

	public static int multiplyToInt(String v1, String v2) {
		// intValue drops the fraction: "12.5" times "2.3" is 28.75, returned as 28.
		return new BigDecimal(v1).multiply(new BigDecimal(v2)).intValue();
	}

	public static String divide(String v1, String v2) {
		// "1" / "3" gives "0.3333333333"; a zero divisor throws ArithmeticException.
		return new BigDecimal(v1).divide(new BigDecimal(v2), DEFAULT_DIV_SCALE, RoundingMode.HALF_UP).toString();
	}

	/**
	 * @param scale 保留小数位数,四舍五入
	 */
	public static double divide(double v1, double v2, int scale) {
		// Double.toString turns 0.1 into the exact decimal 0.1 rather than its binary value.
		return new BigDecimal(Double.toString(v1)).divide(new BigDecimal(Double.toString(v2)), scale, RoundingMode.HALF_UP).doubleValue();
	}
}
