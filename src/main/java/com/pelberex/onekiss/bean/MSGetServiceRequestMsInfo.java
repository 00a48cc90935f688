/*
 * Extra card and trade fields nested in the confirm request, with every value kept as a string.
 */
package com.pelberex.onekiss.bean;

/**
 * 眉山充值确认附加信息
 */
public class MSGetServiceRequestMsInfo {
	public String Presstimes;
	public String Cardtype;
	public String Cardserial;
	public String Tradeno;
	public String Cardno;
	public String WriteAgain;
	public String Sstimes;
}
