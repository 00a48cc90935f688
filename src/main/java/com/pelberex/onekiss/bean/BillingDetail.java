/*
 * Holds one bill's service and merchant names, amount, time, payment order id and three int codes,
 * with getters and setters that store values as given.
 */
package com.pelberex.onekiss.bean;

/**
 * 账单详情，TXN_AMT 单位分
 */
public class BillingDetail {
	private String SERVICE_NAME;
	/**
	 * A long can hold amounts past the int limit of 2,147,483,647 fen, which is about 21.47
	 * million yuan.
	 */
	private long TXN_AMT;
	/**
	 * Kept as text in whatever format it arrives in; no date parsing happens here.
	 */
	private String TXN_TIME;
	/**
	 * These three codes are kept as raw ints, and no mapping to names is done in this class.
	 */
	private int PAYMENT_TYPE;
	private int TXN_TYPE;
	private int TXN_STATE;
	private String PAYMENT_ORDER_ID;
	private String MERCHANT_NAME;

	public String getSERVICE_NAME() {
		return SERVICE_NAME;
	}

	public void setSERVICE_NAME(String sERVICE_NAME) {
		this.SERVICE_NAME = sERVICE_NAME;
	}

	public long getTXN_AMT() {
		return TXN_AMT;
	}

	public void setTXN_AMT(long tXN_AMT) {
		this.TXN_AMT = tXN_AMT;
	}

	public String getTXN_TIME() {
		return TXN_TIME;
	}

	public void setTXN_TIME(String tXN_TIME) {
		this.TXN_TIME = tXN_TIME;
	}

	public int getPAYMENT_TYPE() {
		return PAYMENT_TYPE;
	}

	public void setPAYMENT_TYPE(int pAYMENT_TYPE) {
		this.PAYMENT_TYPE = pAYMENT_TYPE;
	}

	public int getTXN_TYPE() {
		return TXN_TYPE;
	}

	public void setTXN_TYPE(int tXN_TYPE) {
		this.TXN_TYPE = tXN_TYPE;
	}

	public int getTXN_STATE() {
		return TXN_STATE;
	}

	public void setTXN_STATE(int tXN_STATE) {
		this.TXN_STATE = tXN_STATE;
	}

	public String getPAYMENT_ORDER_ID() {
		return PAYMENT_ORDER_ID;
	}

	public void setPAYMENT_ORDER_ID(String pAYMENT_ORDER_ID) {
		this.PAYMENT_ORDER_ID = pAYMENT_ORDER_ID;
	}

	public String getMERCHANT_NAME() {
		return MERCHANT_NAME;
	}

	public void setMERCHANT_NAME(String mERCHANT_NAME) {
		this.MERCHANT_NAME = mERCHANT_NAME;
	}
}
