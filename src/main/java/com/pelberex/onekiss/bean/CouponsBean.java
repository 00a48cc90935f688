/*
 * Carries one coupon's id, amount, name, the service it applies to and its end time. It is
 * Serializable, so a whole coupon can be written with Java serialization.
 */
package com.pelberex.onekiss.bean;

import java.io.Serializable;

/**
 * 优惠券，COUPON_MONEY 单位分
 */
public class CouponsBean implements Serializable {
	/**
	 * A fixed version id keeps serialized coupons readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private int COUPON_ID;
	private int COUPON_MONEY;
	private String COUPON_NAME;
	private String SERVICE_NAME;
	/**
	 * The end time stays as the text it arrives as; nothing here parses or compares it.
	 */
	private String END_TIME;

	public int getCOUPON_ID() {
		return COUPON_ID;
	}

	public void setCOUPON_ID(int cOUPON_ID) {
		this.COUPON_ID = cOUPON_ID;
	}

	public int getCOUPON_MONEY() {
		return COUPON_MONEY;
	}

	public void setCOUPON_MONEY(int cOUPON_MONEY) {
		this.COUPON_MONEY = cOUPON_MONEY;
	}

	public String getCOUPON_NAME() {
		return COUPON_NAME;
	}

	public void setCOUPON_NAME(String cOUPON_NAME) {
		this.COUPON_NAME = cOUPON_NAME;
	}

	public String getSERVICE_NAME() {
		return SERVICE_NAME;
	}

	public void setSERVICE_NAME(String sERVICE_NAME) {
		this.SERVICE_NAME = sERVICE_NAME;
	}

	public String getEND_TIME() {
		return END_TIME;
	}

	public void setEND_TIME(String eND_TIME) {
		this.END_TIME = eND_TIME;
	}
}
