/*
 * Describes a virtual card service in detail. It holds the verification requirement and state,
 * explanation, card AID, type, name, id, logo, card number, open flag, supported equipment types,
 * service state and prompt. It also has a CAP URL and SE domain for each of three carriers. It is
 * Serializable, every field is private, and accessors read and write values unchanged.
 */
package com.pelberex.onekiss.bean;

import java.io.Serializable;

/**
 * 虚拟卡服务详情。AUTH_USER_USE 1 需要实名认证，AUTH_TYPE 3 已认证；IF_OPEN 1 已开卡；SERVICE_EQM_TYPE 以 "#" 分隔
 */
public class VCard implements Serializable {
	/**
	 * A fixed version id keeps serialized cards readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * AUTH_USER_USE and AUTH_TYPE are separate ints. Absent values read as 0, which is neither the
	 * required nor the verified value named above.
	 */
	private int AUTH_USER_USE;
	private int AUTH_TYPE;
	private String SERVICE_EXPLAIN;
	private String CARD_AID;
	private int SERVICE_TYPE;
	private String SERVICE_NAME;
	private int SERVICE_ID;
	private String SERVICE_LOGO;
	private String VCARD_NO;
	/**
	 * The three CAP URLs and three SE domains come in carrier pairs. Each is set on its own, so
	 * one carrier's values can be present while another's are null.
	 */
	private String MOBILE_CAP_URL;
	private String TELECOM_CAP_URL;
	private String UNICOM_CAP_URL;
	private String MOBILE_SE_DOMAIN;
	private String TELECOM_SE_DOMAIN;
	private String UNICOM_SE_DOMAIN;
	/**
	 * IF_OPEN reads as 0 when absent, which does not match the opened value.
	 */
	private int IF_OPEN;
	/**
	 * Kept as one string. Splitting on '#' yields one entry per equipment type, and a string
	 * without '#' yields a single entry.
	 */
	private String SERVICE_EQM_TYPE;
	/**
	 * The state and prompt are independent fields; nothing here keeps them consistent.
	 */
	private int SERVICE_STATE;
	private String ABNORMAL_PROMPT;

	public int getAUTH_USER_USE() {
		return AUTH_USER_USE;
	}

	public void setAUTH_USER_USE(int aUTH_USER_USE) {
		this.AUTH_USER_USE = aUTH_USER_USE;
	}

	public int getAUTH_TYPE() {
		return AUTH_TYPE;
	}

	public void setAUTH_TYPE(int aUTH_TYPE) {
		this.AUTH_TYPE = aUTH_TYPE;
	}

	public String getSERVICE_EXPLAIN() {
		return SERVICE_EXPLAIN;
	}

	public void setSERVICE_EXPLAIN(String sERVICE_EXPLAIN) {
		this.SERVICE_EXPLAIN = sERVICE_EXPLAIN;
	}

	public String getCARD_AID() {
		return CARD_AID;
	}

	public void setCARD_AID(String cARD_AID) {
		this.CARD_AID = cARD_AID;
	}

	public int getSERVICE_TYPE() {
		return SERVICE_TYPE;
	}

	public void setSERVICE_TYPE(int sERVICE_TYPE) {
		this.SERVICE_TYPE = sERVICE_TYPE;
	}

	public String getSERVICE_NAME() {
		return SERVICE_NAME;
	}

	public void setSERVICE_NAME(String sERVICE_NAME) {
		this.SERVICE_NAME = sERVICE_NAME;
	}

	public int getSERVICE_ID() {
		return SERVICE_ID;
	}

	public void setSERVICE_ID(int sERVICE_ID) {
		this.SERVICE_ID = sERVICE_ID;
	}

	public String getSERVICE_LOGO() {
		return SERVICE_LOGO;
	}

	public void setSERVICE_LOGO(String sERVICE_LOGO) {
		this.SERVICE_LOGO = sERVICE_LOGO;
	}

	public String getVCARD_NO() {
		return VCARD_NO;
	}

	public void setVCARD_NO(String vCARD_NO) {
		this.VCARD_NO = vCARD_NO;
	}

	public String getMOBILE_CAP_URL() {
		return MOBILE_CAP_URL;
	}

	public void setMOBILE_CAP_URL(String mOBILE_CAP_URL) {
		this.MOBILE_CAP_URL = mOBILE_CAP_URL;
	}

	public String getTELECOM_CAP_URL() {
		return TELECOM_CAP_URL;
	}

	public void setTELECOM_CAP_URL(String tELECOM_CAP_URL) {
		this.TELECOM_CAP_URL = tELECOM_CAP_URL;
	}

	public String getUNICOM_CAP_URL() {
		return UNICOM_CAP_URL;
	}

	public void setUNICOM_CAP_URL(String uNICOM_CAP_URL) {
		this.UNICOM_CAP_URL = uNICOM_CAP_URL;
	}

	public String getMOBILE_SE_DOMAIN() {
		return MOBILE_SE_DOMAIN;
	}

	public void setMOBILE_SE_DOMAIN(String mOBILE_SE_DOMAIN) {
		this.MOBILE_SE_DOMAIN = mOBILE_SE_DOMAIN;
	}

	public String getTELECOM_SE_DOMAIN() {
		return TELECOM_SE_DOMAIN;
	}

	public void setTELECOM_SE_DOMAIN(String tELECOM_SE_DOMAIN) {
		this.TELECOM_SE_DOMAIN = tELECOM_SE_DOMAIN;
	}

	public String getUNICOM_SE_DOMAIN() {
		return UNICOM_SE_DOMAIN;
	}

	public void setUNICOM_SE_DOMAIN(String uNICOM_SE_DOMAIN) {
		this.UNICOM_SE_DOMAIN = uNICOM_SE_DOMAIN;
	}

	public int getIF_OPEN() {
		return IF_OPEN;
	}

	public void setIF_OPEN(int iF_OPEN) {
		this.IF_OPEN = iF_OPEN;
	}

	public String getSERVICE_EQM_TYPE() {
		return SERVICE_EQM_TYPE;
	}

	public void setSERVICE_EQM_TYPE(String sERVICE_EQM_TYPE) {
		this.SERVICE_EQM_TYPE = sERVICE_EQM_TYPE;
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
}
