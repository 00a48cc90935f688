/*
 * Keeps a gift-ticket confirmation until it can be uploaded. It holds the account and token,
 * sequence and order ids, payment, receiving account, AID, card number, and service id and type,
 * all behind plain accessors.
 */
package com.pelberex.onekiss.bean;

/**
 * 待上传的赠票确认(UploadGiveTicketResultDao)
 */
public class UploadGiveTicketResult {
	/**
	 * There is no equals override, so records compare by identity, and two confirmations for one
	 * OrderId stay distinct.
	 */
	private String UserID;
	private String Account;
	private String Token;
	private String CenterSeq;
	private String OrderId;
	private String Payment;
	private String RecvAcc;
	private String Aid;
	private String CardNo;
	/**
	 * Service_id is a String while Service_type is an int, so an unset id stays null but an unset
	 * type reads as 0.
	 */
	private String Service_id;
	private int Service_type;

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

	public String getPayment() {
		return Payment;
	}

	public void setPayment(String payment) {
		this.Payment = payment;
	}

	public String getRecvAcc() {
		return RecvAcc;
	}

	public void setRecvAcc(String recvAcc) {
		this.RecvAcc = recvAcc;
	}

	public String getAid() {
		return Aid;
	}

	public void setAid(String aid) {
		this.Aid = aid;
	}

	public String getCardNo() {
		return CardNo;
	}

	public void setCardNo(String cardNo) {
		this.CardNo = cardNo;
	}

	public String getService_id() {
		return Service_id;
	}

	public void setService_id(String service_id) {
		this.Service_id = service_id;
	}

	public int getService_type() {
		return Service_type;
	}

	public void setService_type(int service_type) {
		this.Service_type = service_type;
	}
}
