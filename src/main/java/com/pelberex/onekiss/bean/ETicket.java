/*
 * Describes one electronic ticket type a service offers: its name, id, face and paid prices,
 * picture and a purchase count. It defines the sort order by face price and is Serializable.
 */
package com.pelberex.onekiss.bean;

import java.io.Serializable;

/**
 * 服务支持的一种电子票，PRICE 面值、DISCOUNT_PRICE 实付，单位分。按面值从大到小排序
 */
public class ETicket implements Serializable, Comparable<ETicket> {
	/**
	 * A fixed version id keeps serialized tickets readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String ETICKET_NAME;
	private int SERVICE_ETICKET_ID;
	private int PRICE;
	private int DISCOUNT_PRICE;
	private String ETICKET_PIC;
	private int BUY_NUM;

	public String getETICKET_NAME() {
		return ETICKET_NAME;
	}

	public void setETICKET_NAME(String eTICKET_NAME) {
		this.ETICKET_NAME = eTICKET_NAME;
	}

	public int getSERVICE_ETICKET_ID() {
		return SERVICE_ETICKET_ID;
	}

	public void setSERVICE_ETICKET_ID(int sERVICE_ETICKET_ID) {
		this.SERVICE_ETICKET_ID = sERVICE_ETICKET_ID;
	}

	public int getPRICE() {
		return PRICE;
	}

	public void setPRICE(int pRICE) {
		this.PRICE = pRICE;
	}

	public int getDISCOUNT_PRICE() {
		return DISCOUNT_PRICE;
	}

	public void setDISCOUNT_PRICE(int dISCOUNT_PRICE) {
		this.DISCOUNT_PRICE = dISCOUNT_PRICE;
	}

	public String getETICKET_PIC() {
		return ETICKET_PIC;
	}

	public void setETICKET_PIC(String eTICKET_PIC) {
		this.ETICKET_PIC = eTICKET_PIC;
	}

	public int getBUY_NUM() {
		return BUY_NUM;
	}

	public void setBUY_NUM(int bUY_NUM) {
		this.BUY_NUM = bUY_NUM;
	}

	@Override
	public int compareTo(ETicket another) {
		// Sorts by PRICE in descending order. If this ticket is 500 and the other is 200, then 200
		// < 500 gives -1, so the 500 ticket sorts first. Equal prices give 0, so a stable sort
		// keeps their input order.
		return another.PRICE < PRICE ? -1 : (another.PRICE == PRICE ? 0 : 1);
	}
}
