/*
 * Refund result fields: requested and actual amounts, fee, sequence, order id, MAC and time, all
 * as strings.
 */
package com.pelberex.onekiss.bean;

/**
 * 退票申请/确认返回
 */
public class RefundTicketResponse {
	public String RefundAmount;
	public String RealRefundAmount;
	public String Fee;
	public String CenterSeq;
	public String RefundOrderID;
	public String MAC2;
	public String TransTime;
}
