/*
 * Describes one service in the list: its type, id, name, state, abnormal-state prompt, APK URL,
 * package name and picture. All are behind plain accessors with no validation.
 */
package com.pelberex.onekiss.bean;

/**
 * 服务列表项。SERVICE_TYPE 1 电子票，2 虚拟卡，3 实体卡，4 支付
 */
public class ServiceBean {
	/**
	 * SERVICE_TYPE is an int, so an absent type reads as 0, outside the four listed values.
	 */
	private int SERVICE_TYPE;
	private int SERVICE_ID;
	private String SERVICE_NAME;
	/**
	 * SERVICE_STATE is an int, so a missing state reads as 0. The prompt beside it is a separate
	 * string; nothing here keeps the two consistent.
	 */
	private int SERVICE_STATE;
	private String ABNORMAL_PROMPT;
	private String APK_URL;
	private String PACKAGE_NAME;
	private String SERVICE_PIC;

	public int getSERVICE_TYPE() {
		return SERVICE_TYPE;
	}

	public void setSERVICE_TYPE(int sERVICE_TYPE) {
		this.SERVICE_TYPE = sERVICE_TYPE;
	}

	public int getSERVICE_ID() {
		return SERVICE_ID;
	}

	public void setSERVICE_ID(int sERVICE_ID) {
		this.SERVICE_ID = sERVICE_ID;
	}

	public String getSERVICE_NAME() {
		return SERVICE_NAME;
	}

	public void setSERVICE_NAME(String sERVICE_NAME) {
		this.SERVICE_NAME = sERVICE_NAME;
	}

	public int getSERVICE_STATE() {
		return SERVICE_STATE;
	}

	public void setSERVICE_STATE(int sERVICE_STATE) {
		this.SERVICE_STATE = sERVICE_STATE;
	}

	public String getABNORMAL_PROMPT() {
		return ABNORMAL_PROMPT;
	}

	public void setABNORMAL_PROMPT(String aBNORMAL_PROMPT) {
		this.ABNORMAL_PROMPT = aBNORMAL_PROMPT;
	}

	public String getAPK_URL() {
		return APK_URL;
	}

	public void setAPK_URL(String aPK_URL) {
		this.APK_URL = aPK_URL;
	}

	public String getPACKAGE_NAME() {
		return PACKAGE_NAME;
	}

	public void setPACKAGE_NAME(String pACKAGE_NAME) {
		this.PACKAGE_NAME = pACKAGE_NAME;
	}

	public String getSERVICE_PIC() {
		return SERVICE_PIC;
	}

	public void setSERVICE_PIC(String sERVICE_PIC) {
		this.SERVICE_PIC = sERVICE_PIC;
	}
}
