/*
 * Obtains the SIM's SEID through MocamNFCManager in two chained calls, init and verify with the
 * app AID, then getSimInfo with the applet AID, and stores it with SharePreferenceManager before
 * reporting success. The singleton keeps one shared context field.
 */
package com.pelberex.onekiss.mobileCAP;

import android.content.Context;

import com.pelberex.onekiss.util.SharePreferenceManager;

/**
 * 移动卡通过"和包"获取SEID并保存。"0000"：已保存，"0001"：失败
 */
public class GetMobileSeid {

	/**
	 * Codes of this class for MobileCAPToolCallBack, separate from MocamNFCManager.SCC, which the
	 * internal checks compare against.
	 */
	private static final String SCC = "0000";
	private static final String FAIL = "0001";
	private static GetMobileSeid instance;
	private Context context;

	private GetMobileSeid() {
	}

	public static synchronized GetMobileSeid instance(Context context) {
		if (instance == null) {
			instance = new GetMobileSeid();
		}
		// Overwritten on every call, so the last caller's context is the one used by pending and
		// later requests.
		instance.context = context;
		return instance;
	}

	public void getSEID(String appAID, final String appletAID, final MobileCAPToolCallBack callBack) {
		final MocamNFCManager manager = MocamNFCManager.instance(context);
		manager.init();
		manager.verify(appAID, new MocamNFCCallBack() {
			@Override
			public void result(String code, String msg) {
				// A failed verify ends the run here with its msg, so getSimInfo is reached only
				// after a successful verify.
				if (!code.equals(MocamNFCManager.SCC)) {
					callBack.result(FAIL, msg);
					return;
				}
				manager.getSimInfo(appletAID, new MocamNFCCallBack() {
					@Override
					public void result(String code, String seid) {
						if (code.equals(MocamNFCManager.SCC)) {
							// Saved before the callback, so code reacting to SCC can already read
							// the stored SEID; context is read from the field now, not when
							// getSEID was called.
							SharePreferenceManager.instance().saveSeId(context, seid);
							callBack.result(SCC, seid);
						} else {
							callBack.result(FAIL, seid);
						}
					}

					@Override
					public void reg(String code, String msg) {
					}
				});
			}

			@Override
			public void reg(String code, String msg) {
			}
		});
	}
}
