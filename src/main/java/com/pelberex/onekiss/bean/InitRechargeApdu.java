/*
 * Holds the two command strings returned for recharge initialisation.
 */
package com.pelberex.onekiss.bean;

/**
 * 绵阳充值初始化指令
 */
public class InitRechargeApdu {
	public String APDU1;
	public String APDU2;
}
