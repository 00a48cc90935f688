/*
 * Receives the integer outcome that SpAppUtil.register reports.
 */
package cn.sysavex.wallet.sp.callback;

public interface RegisterCallback {
	void registerResult(int result);
}
