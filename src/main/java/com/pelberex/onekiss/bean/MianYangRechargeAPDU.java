/*
 * Holds a response code, a MAC and a sequence string returned from a recharge.
 */
package com.pelberex.onekiss.bean;

/**
 * 绵阳充值返回
 */
public class MianYangRechargeAPDU {
	public String RespCode;
	public String MAC2;
	public String Posseq;
}
