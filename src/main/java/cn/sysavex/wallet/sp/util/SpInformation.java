/*
 * Mutable static holder whose values CreateJson puts into every request.
 */
package cn.sysavex.wallet.sp.util;

/**
 * 当前SP接入信息，随每个请求发给OSA。
 */
public class SpInformation {
	public static String spid = "";
	public static String authCode = "";
	public static String msisdn = "";
}
