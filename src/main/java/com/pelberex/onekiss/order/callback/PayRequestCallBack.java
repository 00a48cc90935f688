/*
 * Callback for a payment request, carrying a result code, a message and the response.
 */
package com.pelberex.onekiss.order.callback;

import com.pelberex.onekiss.bean.PayRequestResponse;

/**
 * 支付申请结果
 */
public interface PayRequestCallBack {
	void result(String code, String message, PayRequestResponse payRequestResponse);
}
