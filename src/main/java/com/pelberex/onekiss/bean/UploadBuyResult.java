/*
 * Keeps a finished purchase result until it can be uploaded. It holds account, token and order
 * identifiers, the order state, trade number, card number and two card transaction values. All are
 * strings behind plain accessors.
 */
package com.pelberex.onekiss.bean;

/**
 * 待上传的购买完成结果(UploadBuyResultDao)
 */
public class UploadBuyResult {
	/**
	 * Every field is a String, so an unset value is null and no defaults apply.
	 */
	private String UserID;
	private String Account;
	private String Token;
	private String CenterSeq;
	private String OrderId;
	/**
	 * OrderState is free text; nothing here restricts which values it may hold.
	 */
	private String OrderState;
	private String Tradeno;
	private String CreditCardNumber;
	private String Sstimes;
	private String Taccode;

	/**
	 * There is no equals override, so records compare by identity, and two results for the same
	 * OrderId stay distinct in any collection.
	 */
	public String getUserID() {
		return UserID;
	}

	public void setUserID(String userID) {
		this.UserID = userID;
	}

	public String getAccount() {
		return Account;
	}

	public void setAccount(String account) {
		this.Account = account;
	}

	public String getToken() {
		return Token;
	}

	public void setToken(String token) {
		this.Token = token;
	}

	public String getCenterSeq() {
		return CenterSeq;
	}

	public void setCenterSeq(String centerSeq) {
		this.CenterSeq = centerSeq;
	}

	public String getOrderId() {
		return OrderId;
	}

	public void setOrderId(String orderId) {
		this.OrderId = orderId;
	}

	public String getOrderState() {
		return OrderState;
	}

	public void setOrderState(String orderState) {
		this.OrderState = orderState;
	}

	public String getTradeno() {
		return Tradeno;
	}

	public void setTradeno(String tradeno) {
		this.Tradeno = tradeno;
	}

	public String getCreditCardNumber() {
		return CreditCardNumber;
	}

	public void setCreditCardNumber(String creditCardNumber) {
		this.CreditCardNumber = creditCardNumber;
	}

	public String getSstimes() {
		return Sstimes;
	}

	public void setSstimes(String sstimes) {
		this.Sstimes = sstimes;
	}

	public String getTaccode() {
		return Taccode;
	}

	public void setTaccode(String taccode) {
		this.Taccode = taccode;
	}
}
