/*
 * Returns a center sequence and a random value, both as strings.
 */
package com.pelberex.onekiss.bean;

/**
 * 开通服务申请返回
 */
public class OpenServiceRequestResponse {
	public String CenterSeq;
	public String Random;
}
