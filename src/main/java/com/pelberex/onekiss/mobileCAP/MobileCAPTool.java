/*
 * Installs an applet through the 和包 SDK wrapped by MocamNFCManager and reports one outcome through
 * MobileCAPToolCallBack. downMobileCap initialises the manager and verifies the app AID. Only when
 * verify returns SCC does it install the applet, and a successful install passes the same callback
 * to GetMobileSeid, so that step gives the final result. The two 和包-app codes show a download
 * dialog and report its notice, and any other code goes straight to the callback. The singleton's
 * context is replaced by each instance() call and used by every later step.
 */
package com.pelberex.onekiss.mobileCAP;

import android.content.Context;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.appupdate.Utils;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;

/**
 * 移动卡通过"和包"安装应用(CAP)：先验证和包，再安装applet，成功后经GetMobileSeid保存SEID。"0000"为成功
 */
public class MobileCAPTool {

	private static final String HEBAO_APK_NAME = "hebao.apk";
	private static MobileCAPTool instance;
	private Context context;

	private MobileCAPTool() {
	}

	public static synchronized MobileCAPTool instance(Context context) {
		if (instance == null) {
			instance = new MobileCAPTool();
		}
		// The context is replaced on every call, so a later downMobileCap uses the context of
		// whoever called instance() last.
		instance.context = context;
		return instance;
	}

	/**
	 * 安装电子票applet
	 */
	public void downMobileCap(MobileCAPToolCallBack callBack) {
		// The same SIMCardUtil.AID is used both as the app AID to verify and as the applet AID to
		// install.
		downMobileCap(SIMCardUtil.AID, SIMCardUtil.AID, callBack);
	}

	public void downMobileCap(final String appAID, final String appletAID, final MobileCAPToolCallBack callBack) {
		final MocamNFCManager manager = MocamNFCManager.instance(context);
		// init() runs before every verify, so repeated downloads reinitialise the shared manager
		// first.
		manager.init();
		manager.verify(appAID, new MocamNFCCallBack() {
			@Override
			public void result(String code, String msg) {
				if (code.equals(MocamNFCManager.SCC)) {
					manager.installCard(appletAID, new MocamNFCCallBack() {
						@Override
						public void result(String code, String msg) {
							// On success the callback is not called here; GetMobileSeid receives
							// it and reports the result after reading the SEID.
							if (code.equals(MocamNFCManager.SCC)) {
								// 安装成功后获取并保存SEID，个人化时读取
								GetMobileSeid.instance(context).getSEID(appAID, appletAID, callBack);
							} else {
								callBack.result(code, msg);
							}
						}

						@Override
						public void reg(String code, String msg) {
						}
					});
				} else if (code.equals(MocamNFCManager.NEWHEBAOAPP) || code.equals(MocamNFCManager.NOTINSTALLEDHEBAOAPP)) {
					// msg为"下载地址,提示"：提示下载和包
					int index = msg.indexOf(",");
					// The text before the first comma is the download address and the rest is the
					// notice; for msg "A,B" the address is "A" and the notice is "B".
					String notice = msg.substring(index + 1);
					Utils.downDialog(context, notice, msg.substring(0, index), HEBAO_APK_NAME, context.getString(R.string.app_name),
							R.drawable.ic_launcher, Utils.ZERO, new Utils.InstallationCallBack() {
								@Override
								public void downloadUpdate() {
								}

								@Override
								public void cancel() {
								}

								@Override
								public void installation() {
								}
							});
					// Called right after the dialog is shown, without waiting for the user; the
					// callback gets only the notice, not the address.
					callBack.result(code, notice);
				} else {
					// Failure codes from verify are passed on unchanged, and installCard is never
					// reached.
					callBack.result(code, msg);
				}
			}

			@Override
			public void reg(String code, String msg) {
			}
		});
	}
}
