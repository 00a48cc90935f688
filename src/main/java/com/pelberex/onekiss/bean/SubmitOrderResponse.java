/*
 * Order id, time, center sequence, trade number and a flag, all as strings.
 */
package com.pelberex.onekiss.bean;

/**
 * 提交订单返回
 */
public class SubmitOrderResponse {
	public String OrderId;
	public String OrderTime;
	public String CenterSeq;
	public String Tradeno;
	public String Ifblack;
}
