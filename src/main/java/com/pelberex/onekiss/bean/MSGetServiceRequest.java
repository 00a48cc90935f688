/*
 * A flat request body of card data, MAC, account, token and order fields, all strings. It also has
 * a nested MsInfo object with extra card details.
 */
package com.pelberex.onekiss.bean;

/**
 * 眉山充值确认请求(Gson)
 */
public class MSGetServiceRequest {
	public String CardId;
	public String CardBalance;
	public String TransSerialNumber;
	public String KeyVer;
	public String AlgIdentify;
	public String CardRandom;
	public String MAC1;
	public String RecvAcc;
	public String UserID;
	public String Account;
	public String Token;
	public String CenterSeq;
	public String OrderId;
	public String Payment;
	public String UseType;
	public String ReloadAmt;
	/**
	 * This stays null until it is assigned; nothing here creates it.
	 */
	public MSGetServiceRequestMsInfo MsInfo;
}
