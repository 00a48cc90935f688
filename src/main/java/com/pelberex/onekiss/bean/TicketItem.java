/*
 * Holds one ticket entry in the wallet: the service id, count, face price, ticket kind and card
 * AID. Entries sort by price.
 */
package com.pelberex.onekiss.bean;

/**
 * 票包中的电子票，ETICKET_TYPE 1 为电子票。按面值从大到小排序
 */
public class TicketItem implements Comparable<TicketItem> {
	private int SERVICE_ID;
	private int ETICKET_NUM;
	/**
	 * PRICE is a boxed Integer, unlike the other numbers, so it can be null.
	 */
	private Integer PRICE;
	private int ETICKET_TYPE;
	private String CARD_AID;

	public int getSERVICE_ID() {
		return SERVICE_ID;
	}

	public void setSERVICE_ID(int sERVICE_ID) {
		this.SERVICE_ID = sERVICE_ID;
	}

	public int getETICKET_NUM() {
		return ETICKET_NUM;
	}

	public void setETICKET_NUM(int eTICKET_NUM) {
		this.ETICKET_NUM = eTICKET_NUM;
	}

	public Integer getPRICE() {
		return PRICE;
	}

	public void setPRICE(Integer pRICE) {
		this.PRICE = pRICE;
	}

	public int getETICKET_TYPE() {
		return ETICKET_TYPE;
	}

	public void setETICKET_TYPE(int eTICKET_TYPE) {
		this.ETICKET_TYPE = eTICKET_TYPE;
	}

	public String getCARD_AID() {
		return CARD_AID;
	}

	public void setCARD_AID(String cARD_AID) {
		this.CARD_AID = cARD_AID;
	}

	@Override
	public int compareTo(TicketItem another) {
		// Calls compareTo on the other item's price with this item's price as the argument, which
		// reverses the natural order. Both PRICE values must be non-null, or this throws
		// NullPointerException.
		return another.PRICE.compareTo(PRICE);
	}
}
