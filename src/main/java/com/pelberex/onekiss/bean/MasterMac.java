/*
 * Holds six command strings and a card number used for writing personalisation keys.
 */
package com.pelberex.onekiss.bean;

/**
 * 个人化密钥写入指令
 */
public class MasterMac {
	public String APDU;
	public String APDU1;
	public String APDU2;
	public String APDU3;
	public String APDU4;
	public String APDU5;
	public String CardNO;
}
