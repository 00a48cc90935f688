/*
 * Callback for 和包 SDK calls, with a result channel and a separate reg channel.
 */
package com.pelberex.onekiss.mobileCAP;

/**
 * 和包SDK请求结果(结果码见MocamNFCManager)
 */
public interface MocamNFCCallBack {
	void result(String code, String msg);

	void reg(String code, String msg);
}
