/*
 * Callback for order submission, carrying a code, a message and the response.
 */
package com.pelberex.onekiss.order.callback;

import com.pelberex.onekiss.bean.SubmitOrderResponse;

/**
 * 提交订单结果
 */
public interface SubmitOrderCallBack {
	void result(String code, String message, SubmitOrderResponse submitOrderResponse);
}
