package com.pelberex.onekiss.telecomCAP;

/**
 * 电信CAP下载结果 0000成功 1111失败
 */
public interface TelecomCAPToolCallBack {
	void result(String code, String msg);
}
