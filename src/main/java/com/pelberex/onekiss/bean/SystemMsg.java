/*
 * Holds one system message: its type, text, creation time, link, title and a payment order id,
 * each behind plain accessors.
 */
package com.pelberex.onekiss.bean;

/**
 * 系统消息。NEWS_SYS_TYPE 1 文本，2 外部链接，3 H5，4 订单
 */
public class SystemMsg {
	/**
	 * NEWS_SYS_TYPE is an int, so a missing type reads as 0, which none of the four listed kinds
	 * uses.
	 */
	private int NEWS_SYS_TYPE;
	private String NEWS_SYS_INFO;
	private String CREATE_TIME;
	/**
	 * LINK_URL and PAYMENT_ORDER_ID sit side by side; nothing here ties either one to a particular
	 * type.
	 */
	private String LINK_URL;
	private String NEW_SYS_NAME;
	private String PAYMENT_ORDER_ID;

	public int getNEWS_SYS_TYPE() {
		return NEWS_SYS_TYPE;
	}

	public void setNEWS_SYS_TYPE(int nEWS_SYS_TYPE) {
		this.NEWS_SYS_TYPE = nEWS_SYS_TYPE;
	}

	public String getNEWS_SYS_INFO() {
		return NEWS_SYS_INFO;
	}

	public void setNEWS_SYS_INFO(String nEWS_SYS_INFO) {
		this.NEWS_SYS_INFO = nEWS_SYS_INFO;
	}

	public String getCREATE_TIME() {
		return CREATE_TIME;
	}

	public void setCREATE_TIME(String cREATE_TIME) {
		this.CREATE_TIME = cREATE_TIME;
	}

	public String getLINK_URL() {
		return LINK_URL;
	}

	public void setLINK_URL(String lINK_URL) {
		this.LINK_URL = lINK_URL;
	}

	public String getNEW_SYS_NAME() {
		return NEW_SYS_NAME;
	}

	public void setNEW_SYS_NAME(String nEW_SYS_NAME) {
		this.NEW_SYS_NAME = nEW_SYS_NAME;
	}

	public String getPAYMENT_ORDER_ID() {
		return PAYMENT_ORDER_ID;
	}

	public void setPAYMENT_ORDER_ID(String pAYMENT_ORDER_ID) {
		this.PAYMENT_ORDER_ID = pAYMENT_ORDER_ID;
	}
}
