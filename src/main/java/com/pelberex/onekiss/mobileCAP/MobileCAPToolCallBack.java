/*
 * Callback for the whole applet download and SEID flow, reporting a result code and its message.
 */
package com.pelberex.onekiss.mobileCAP;

/**
 * 移动CAP下载/SEID获取结果 0000成功其它失败
 */
public interface MobileCAPToolCallBack {
	void result(String code, String msg);
}
