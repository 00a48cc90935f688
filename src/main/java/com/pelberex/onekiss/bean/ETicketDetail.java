/*
 * Gathers a service's logo, virtual card number, card AID and id, together with the list of ticket
 * types it offers. Those ETicket entries sort by descending face price.
 */
package com.pelberex.onekiss.bean;

import java.util.List;

/**
 * 电子票服务详情
 */
public class ETicketDetail {
	private String SERVICE_LOGO;
	private String VCARD_NO;
	private String CARD_AID;
	private int SERVICE_ID;
	/**
	 * The setter stores the caller's list reference and the getter returns that same reference.
	 * The list is null unless it has been set.
	 */
	private List<ETicket> etickets;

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

	public String getCARD_AID() {
		return CARD_AID;
	}

	public void setCARD_AID(String cARD_AID) {
		this.CARD_AID = cARD_AID;
	}

	public int getSERVICE_ID() {
		return SERVICE_ID;
	}

	public void setSERVICE_ID(int sERVICE_ID) {
		this.SERVICE_ID = sERVICE_ID;
	}

	public List<ETicket> getEtickets() {
		return etickets;
	}

	public void setEtickets(List<ETicket> etickets) {
		this.etickets = etickets;
	}
}
