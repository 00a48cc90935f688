/*
 * Listener for installOSA that gets progress steps or an error code.
 */
package cn.sysavex.wallet.sp.callback;

public interface ProgressCallback {
	/** @param progress 下载进度 0-100 */
	void success(int progress);

	void fail(int errorCode);
}
