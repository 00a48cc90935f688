/*
 * Serializable holder for one card log entry, with each field stored as a display string.
 */
package com.pelberex.onekiss.nfc.card;

import java.io.Serializable;

/**
 * 实体卡的一条交易记录：时间(yyyy-MM-dd HH:mm:ss)、金额(元)、类型(充值/消费/其他)
 */
public class TransactionRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The time string built by DateUtil from the card's 14-digit time field.
	 */
	private String time;
	/**
	 * In yuan with two decimals, converted from fen.
	 */
	private String amount;
	private String type;

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
