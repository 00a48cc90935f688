/*
 * A payment request of account, order, coupon and amount strings, with a nested part that holds
 * the card balance and card numbers.
 */
package com.pelberex.onekiss.bean;

/**
 * 绵州通支付申请(Gson)。未赋值的字段不序列化
 */
public class MZTPayRequest {
	public String UserID;
	public String Account;
	public String Token;
	public String ServiceId;
	public String CenterSeq;
	public String OrderId;
	public String CouponId;
	public String PayAmount;
	public String Payment;
	public String SpbillCreateIp;
	public String VcardId;
	/**
	 * Built together with the request, so callers can fill its fields directly without creating it
	 * first.
	 */
	public ThirdReload ToThirdReload = new ThirdReload();

	public static class ThirdReload {
		public String Balance;
		public String Ph_card_no;
		public String Vcard;
		public String ThirdFlag;
		public String card_type;
	}
}
