/*
 * Describes one pending gift message: its text, creation time, type, package name, ids, order and
 * service. It also holds a CAP URL and an SE domain for each of three mobile carriers. All state
 * is private, and the getters and setters store and return values unchanged.
 */
package com.pelberex.onekiss.bean;

/**
 * 未领取的赠票/优惠券消息。TYPE 1 领票(PACKAGE_NAME 为 "包名#类名")，2 领券
 */
public class NoReciveTicketMsg {
	private String INFO;
	private String CREATE_TIME;
	/**
	 * TYPE is an int, so a missing value reads as 0, which matches neither listed type.
	 */
	private int TYPE;
	private String PACKAGE_NAME;
	/**
	 * ID and SERVICE_ID are ints, so absent values default to 0 rather than null.
	 */
	private int ID;
	private String ORDER_ID;
	private int SERVICE_ID;
	private String MOBILE_SE_DOMAIN;
	/**
	 * Each carrier has a matching CAP URL and SE domain. The three pairs are read and written
	 * independently, so one carrier's values can be set while another's stay null.
	 */
	private String MOBILE_CAP_URL;
	private String TELECOM_SE_DOMAIN;
	private String TELECOM_CAP_URL;
	private String UNICOM_SE_DOMAIN;
	private String UNICOM_CAP_URL;

	public String getINFO() {
		return INFO;
	}

	public void setINFO(String iNFO) {
		this.INFO = iNFO;
	}

	public String getCREATE_TIME() {
		return CREATE_TIME;
	}

	public void setCREATE_TIME(String cREATE_TIME) {
		this.CREATE_TIME = cREATE_TIME;
	}

	public int getTYPE() {
		return TYPE;
	}

	public void setTYPE(int tYPE) {
		this.TYPE = tYPE;
	}

	public String getPACKAGE_NAME() {
		return PACKAGE_NAME;
	}

	public void setPACKAGE_NAME(String pACKAGE_NAME) {
		this.PACKAGE_NAME = pACKAGE_NAME;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		this.ID = iD;
	}

	public String getORDER_ID() {
		return ORDER_ID;
	}

	public void setORDER_ID(String oRDER_ID) {
		this.ORDER_ID = oRDER_ID;
	}

	public int getSERVICE_ID() {
		return SERVICE_ID;
	}

	public void setSERVICE_ID(int sERVICE_ID) {
		this.SERVICE_ID = sERVICE_ID;
	}

	public String getMOBILE_SE_DOMAIN() {
		return MOBILE_SE_DOMAIN;
	}

	public void setMOBILE_SE_DOMAIN(String mOBILE_SE_DOMAIN) {
		this.MOBILE_SE_DOMAIN = mOBILE_SE_DOMAIN;
	}

	public String getMOBILE_CAP_UR() {
		return MOBILE_CAP_URL;
	}

	public void setMOBILE_CAP_URL(String mOBILE_CAP_URL) {
		this.MOBILE_CAP_URL = mOBILE_CAP_URL;
	}

	public String getTELECOM_SE_DOMAIN() {
		return TELECOM_SE_DOMAIN;
	}

	public void setTELECOM_SE_DOMAIN(String tELECOM_SE_DOMAIN) {
		this.TELECOM_SE_DOMAIN = tELECOM_SE_DOMAIN;
	}

	public String getTELECOM_CAP_URL() {
		return TELECOM_CAP_URL;
	}

	public void setTELECOM_CAP_URL(String tELECOM_CAP_URL) {
		this.TELECOM_CAP_URL = tELECOM_CAP_URL;
	}

	public String getUNICOM_SE_DOMAIN() {
		return UNICOM_SE_DOMAIN;
	}

	public void setUNICOM_SE_DOMAIN(String uNICOM_SE_DOMAIN) {
		this.UNICOM_SE_DOMAIN = uNICOM_SE_DOMAIN;
	}

	public String getUNICOM_CAP_URL() {
		return UNICOM_CAP_URL;
	}

	public void setUNICOM_CAP_URL(String uNICOM_CAP_URL) {
		this.UNICOM_CAP_URL = uNICOM_CAP_URL;
	}
}
