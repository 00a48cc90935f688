/*
 * Carries a response code and a message, both as strings.
 */
package com.pelberex.onekiss.bean;

/**
 * 绵阳支付结果查询返回(Gson)
 */
public class NOTWRITECARDList {
	public String RespCode;
	public String RespMsg;
}
