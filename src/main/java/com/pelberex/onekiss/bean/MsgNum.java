/*
 * Wraps the unread message count as a string; no conversion to a number happens here.
 */
package com.pelberex.onekiss.bean;

/**
 * 未读消息数
 */
public class MsgNum {
	private String NO;

	public String getNO() {
		return NO;
	}

	public void setNO(String nO) {
		this.NO = nO;
	}
}
