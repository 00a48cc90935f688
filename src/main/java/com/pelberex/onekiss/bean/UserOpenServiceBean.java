/*
 * Describes one service the user has opened: its type, id, name, card AID, picture and how it was
 * opened. All are reached through plain accessors.
 */
package com.pelberex.onekiss.bean;

/**
 * 用户已开通的服务
 */
public class UserOpenServiceBean {
	/**
	 * SERVICE_TYPE, SERVICE_ID and OPEN_TYPE are ints, so absent values read as 0, while the
	 * string fields read as null.
	 */
	private int SERVICE_TYPE;
	private int SERVICE_ID;
	private String SERVICE_NAME;
	/**
	 * CARD_AID is stored and returned as text, unchanged.
	 */
	private String CARD_AID;
	private String SERVICE_PIC;
	private int OPEN_TYPE;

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

	public String getCARD_AID() {
		return CARD_AID;
	}

	public void setCARD_AID(String cARD_AID) {
		this.CARD_AID = cARD_AID;
	}

	public String getSERVICE_PIC() {
		return SERVICE_PIC;
	}

	public void setSERVICE_PIC(String sERVICE_PIC) {
		this.SERVICE_PIC = sERVICE_PIC;
	}

	public int getOPEN_TYPE() {
		return OPEN_TYPE;
	}

	public void setOPEN_TYPE(int oPEN_TYPE) {
		this.OPEN_TYPE = oPEN_TYPE;
	}
}
