/*
 * Holds one virtual card as shown in the card wallet: the service it belongs to (id, name and
 * picture) and the card number. Every field is private and is set and read through plain
 * accessors, with no checks or defaults.
 */
package com.pelberex.onekiss.bean;

/**
 * 卡包中的虚拟卡
 */
public class CardPadItem {
	private int SERVICE_ID;
	private String SERVICE_NAME;
	private String SERVICE_PIC;
	private String VCARD_NO;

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

	public String getSERVICE_PIC() {
		return SERVICE_PIC;
	}

	public void setSERVICE_PIC(String sERVICE_PIC) {
		this.SERVICE_PIC = sERVICE_PIC;
	}

	public String getVCARD_NO() {
		return VCARD_NO;
	}

	public void setVCARD_NO(String vCARD_NO) {
		this.VCARD_NO = vCARD_NO;
	}
}
