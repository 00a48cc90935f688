/*
 * Serializable holder for what readTag reads from a card: the card number, the balance and the
 * transaction list.
 */
package com.pelberex.onekiss.nfc.card;

import java.io.Serializable;
import java.util.List;

/**
 * 从实体卡读出的卡号、余额(元)和交易记录
 */
public class RecordMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The card number as the hex string taken from the card.
	 */
	private String serl;
	/**
	 * Already formatted in yuan with two decimals, for example "10.00".
	 */
	private String balance;
	/**
	 * Holds at most ten records, in the order read from the card.
	 */
	private List<TransactionRecord> log;

	public String getSerl() {
		return serl;
	}

	public void setSerl(String serl) {
		this.serl = serl;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public List<TransactionRecord> getLog() {
		return log;
	}

	public void setLog(List<TransactionRecord> log) {
		this.log = log;
	}
}
