package com.zalletia.electronicTicket;

/**
 * 联通模块公共数据。
 */
public class UnicomTools {
	/** 运营商代码：0000 移动，0001 联通，0002 电信；为 null 时由调用方查询后填入 */
	public static String operator = null;
}
