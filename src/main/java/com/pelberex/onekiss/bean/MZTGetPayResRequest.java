/*
 * A query body of account, token and order fields, plus a nested part describing the card write
 * result.
 */
package com.pelberex.onekiss.bean;

/**
 * 绵州通支付结果查询(Gson)
 */
public class MZTGetPayResRequest {
	public String UserID;
	public String Account;
	public String Token;
	public String CenterSeq;
	public String OrderId;
	public String Payment;
	public String ToThirdPay;
	/**
	 * Created eagerly, so its two fields can be set without a null check.
	 */
	public WriteResult QueryWriteResult = new WriteResult();

	public static class WriteResult {
		public String cardID;
		public String ThirdFlag;
	}
}
