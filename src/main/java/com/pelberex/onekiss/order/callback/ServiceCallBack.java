/*
 * Callback for opening a service, reporting the result, progress values and whether it finished
 * successfully.
 */
package com.pelberex.onekiss.order.callback;

/**
 * 开通服务结果及进度
 */
public interface ServiceCallBack {
	void result(String code, String msg);

	void onProgressing(int currentProgress);

	void progressFinished(boolean isSuccess);
}
