/*
 * Callback run after a service app's installation check.
 */
package com.pelberex.onekiss.order.callback;

/**
 * 服务应用安装检查回调
 */
public interface CheckInstallCallBack {
	void checkIsInstalled();
}
