// Stand-in for net.tsz.afinal.http.AjaxCallBack (afinal library, not served by any registry): the callbacks of
// FinalHttp, called on the main thread.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, String strMsg) {
	}
}
