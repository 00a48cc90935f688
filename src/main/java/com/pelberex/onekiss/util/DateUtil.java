/*
 * Formats the current time and rewrites timestamps into dash-and-colon forms by keeping only the
 * digits and choosing a parse pattern from how many there are.
 */
package com.pelberex.onekiss.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	private static final String FULL = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getNowDate() {
		// Creating a SimpleDateFormat per call means no formatter is shared between threads.
		return new SimpleDateFormat(FULL, Locale.CHINA).format(new Date());
	}

	/**
	 * 系统当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getSystemTime() {
		return getNowDate();
	}

	/**
	 * yyyyMMddHHmmss 转为 yyyy-MM-dd HH:mm:ss
	 */
	public static String dateTransformation(String time) {
		return timeFormat(time, 1);
	}

	/**
	 * 格式化时间
	 *
	 * @param time  yyyyMMddHHmmss 或 yyyy-MM-dd HH:mm:ss
	 * @param style 1: yyyy-MM-dd HH:mm:ss, 2: yyyy-MM-dd, 3: yyyy-MM-dd HH:mm
	 * @return 无法解析时原样返回
	 */
	public static String timeFormat(String time, int style) {
		if (time == null) {
			return "";
		}
		// A 19-character yyyy-MM-dd HH:mm:ss string leaves 14 digits and a yyyy-MM-dd HH:mm string
		// leaves 12, so both input forms reach the same patterns.
		String digits = time.replaceAll("\\D", "");
		String pattern;
		if (digits.length() >= 14) {
			digits = digits.substring(0, 14);
			pattern = "yyyyMMddHHmmss";
		} else if (digits.length() == 12) {
			pattern = "yyyyMMddHHmm";
		} else if (digits.length() == 8) {
			pattern = "yyyyMMdd";
		} else {
			// Any other digit count, such as 10, returns the input unchanged.
			return time;
		}
		String out;
		switch (style) {
			case 2:
				out = "yyyy-MM-dd";
				break;
			case 3:
				out = "yyyy-MM-dd HH:mm";
				break;
			default:
				out = FULL;
				break;
		}
		try {
			Date date = new SimpleDateFormat(pattern, Locale.CHINA).parse(digits);
			return new SimpleDateFormat(out, Locale.CHINA).format(date);
		} catch (ParseException e) {
			return time;
		}
	}
}
