/*
 * Four string fields nested as extra data in a completion request.
 */
package com.pelberex.onekiss.bean;

/**
 * 眉山充值完成附加信息
 */
public class MSPayCompletionRequestMsInfo {
	public String Tradeno;
	public String Cardno;
	public String Sstimes;
	public String Taccode;
}
