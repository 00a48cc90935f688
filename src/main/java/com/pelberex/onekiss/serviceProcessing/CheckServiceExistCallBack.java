/*
 * Callback that receives a single boolean result through exist.
 */
package com.pelberex.onekiss.serviceProcessing;

/**
 * 检查安全域中服务(CAP)是否存在
 */
public interface CheckServiceExistCallBack {
	void exist(boolean complete);
}
