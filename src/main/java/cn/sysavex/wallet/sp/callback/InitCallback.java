package cn.sysavex.wallet.sp.callback;

public interface InitCallback {
	/** @param result 1000 成功，其余见 ResponseCode */
	void initEnd(int result);
}
