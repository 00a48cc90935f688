/*
 * Callback that receives a single boolean result through exist.
 */
package com.pelberex.onekiss.serviceProcessing;

/**
 * 检查服务是否已个人化
 */
public interface CheckServicePersonalCallBack {
	void exist(boolean complete);
}
