package com.pelberex.onekiss.capPersonalization;

public interface ETicketPersonalizationCallBack {

	/**
	 * 返回初始化结果
	 * 
	 * @param RSPCode
	 *            0000成功其它失败
	 * @param msg
	 *            开通服务成功 初始化失败
	 */
	void result(String RSPCode, String msg);
}
