/*
 * One list item, whose APDU string goes to CardManager.transmit.
 */
package com.pelberex.onekiss.bean;

/**
 * 自贡指令列表项
 */
public class ZiGongAPDUList {
	public String APDU;
}
