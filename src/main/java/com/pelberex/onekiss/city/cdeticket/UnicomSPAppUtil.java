/*
 * Gets a Unicom SpAppUtil ready and hands it to a caller through GetUnicomSPAPPCallBack. getSPAPP
 * creates the SpAppUtil and runs detectOSA: if the OSA plugin is present, a stored or freshly
 * fetched auth code is passed to spApp.init; if not, the user is asked to download it and
 * detection runs again once the download reaches 100. Every outcome ends in setCallBack, which
 * releases spApp on failure before reporting. The singleton's fields hold the state shared by each
 * step, so the latest getSPAPP call's context and callback get every result.
 */
package com.pelberex.onekiss.city.cdeticket;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.sysavex.wallet.sp.SpAppUtil;
import cn.sysavex.wallet.sp.SpAppUtilFactory;
import cn.sysavex.wallet.sp.callback.InitCallback;
import cn.sysavex.wallet.sp.callback.ProgressCallback;

import com.renlelio.prepay.async.card.GetAuthCodeAsy;
import com.renlelio.prepay.business.model.card.GetAuthCodeOutputVo;
import com.common.uitl.StringUtils;
import com.zalletia.electronicTicket.UnicomTools;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.telecomCAP.CircleProgressBar;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;

import java.util.LinkedHashMap;

public class UnicomSPAppUtil {
	/**
	 * One shared instance, so a later getSPAPP call replaces the context and callback that
	 * earlier, still-running steps will use.
	 */
	private static UnicomSPAppUtil instance = null;
	private Context context;
	private static final String spid = "71002000";
	public final static int DOWN_UNICOM_OSA_FAIL = 4096;// 下载失败
	public final static int DOWN_UNICOM_OSA_SCC = 8192;// 下载成功
	public static final String SCC = "0000"; // 成功
	public static final String FAIL = "1000"; // 失败
	private String authCode = "";
	private GetUnicomSPAPPCallBack getUnicomSPAPPCallBack;
	private Dialog dialog;
	private CircleProgressBar mBar;

	private UnicomSPAppUtil() {
	}

	public static UnicomSPAppUtil getInstance() {
		if (instance == null) {
			instance = new UnicomSPAppUtil();
		}
		return instance;
	}

	public void getSPAPP(Context ctx, GetUnicomSPAPPCallBack callBack) {
		this.context = ctx;
		this.getUnicomSPAPPCallBack = callBack;
		spApp = null;
		// A new SpAppUtil is made on every call, before detection, because releaseSP may have set
		// the field to null.
		spApp = SpAppUtilFactory.createSpaAppUtil(context);
		UnicomTools.instance().init(context);
		detectOSA();
	}

	/**
	 * Picks between reusing the saved auth code, fetching a new one, or offering the download. For
	 * example, a saved count of "3" is stored as "2" and init runs; a saved "0", an empty string,
	 * or text that does not parse leaves useTimes at 0, so a new code is fetched.
	 */
	private void detectOSA() {
		int res = spApp.detectOSA();
		System.out.println("4.2 OSA检测------>" + res);
		if (res == 1000) {
			authCode = SharePreferenceManager.instance().getUnicomAuthCode(context);
			String times = SharePreferenceManager.instance().getUnicomAuthCodeUseTimes(context);
			System.out.println("---本地保存的---authCode---->" + authCode);
			System.out.println("---本地保存的---times---->" + times);
			int useTimes = 0;
			try {
				useTimes = Integer.parseInt(times);
			} catch (Exception e) {
			}
			if (StringUtils.isEmpty(authCode) || useTimes <= 0) {
				getAuthCode();
			} else {
				// The count is lowered and saved before init, so it is used up even if init then
				// fails.
				useTimes--;
				SharePreferenceManager.instance().saveUnicomAuthCodeUseTimes(context, useTimes + "");
				init();
			}
		} else {
			// 表示未安装联通OSA插件，进行下载安装
			showDownOSADialog(context);
		}
	}

	/**
	 * The progress dialog must exist before installOSA starts, because progressCallback writes
	 * straight to mBar and dialog.
	 */
	private void installOSA(Context ctx) {
		downUnicomOSA(ctx);
		spApp.installOSA(progressCallback);
	}

	private void downUnicomOSA(Context ctx) {
		dialog = new Dialog(ctx, R.style.myDialog);
		dialog.setContentView(R.layout.down_telecom_cap_dialog_layout);
		mBar = (CircleProgressBar) dialog.findViewById(R.id.myProgress);
		mBar.setProgress(0);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	private ProgressCallback progressCallback = new ProgressCallback() {
		@Override
		public void success(int progress) {
			mBar.setProgress(progress);
			// Only an exact 100 closes the dialog and goes on; detection then runs again through
			// mHandler2.
			if (progress == 100) {
				dialog.dismiss();
				mHandler2.sendEmptyMessage(DOWN_UNICOM_OSA_SCC);
			}
		}

		@Override
		public void fail(int errorCode) {
			System.out.println("---4.3 OSA下载回调---fail----" + errorCode);
			mHandler2.sendEmptyMessage(DOWN_UNICOM_OSA_FAIL);
		}

	};

	private Handler mHandler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A failed download closes any open dialog, reports FAIL and calls UnicomTools.exit.
			if (msg.what == DOWN_UNICOM_OSA_FAIL) {
				if (dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(context, "下载联通OSA插件失败", Toast.LENGTH_LONG).show();
				setCallBack(FAIL, "下载联通OSA插件失败");
				UnicomTools.exit();
			} else if (msg.what == DOWN_UNICOM_OSA_SCC) {
				System.out.println("----下载联通OSA插件成功----");
				detectOSA();
			}
		}
	};
	private SpAppUtil spApp = null;
	private InitCallback initCallback = new InitCallback() {

		@Override
		public void initEnd(int result) {
			System.out.println("4.4 初始化回调---UnicomSPAppUtil-->" + result);
			if (result == 1000) {
				setCallBack(SCC, "初始化联通OSA成功");
			} else {
				// Clearing both saved values makes the next detectOSA fetch a new code, because
				// the empty count parses to nothing and stays 0.
				SharePreferenceManager.instance().saveUnicomAuthCode(context, "");
				SharePreferenceManager.instance().saveUnicomAuthCodeUseTimes(context, "");
				setCallBack(FAIL, "初始化联通OSA失败");
			}
		}
	};

	private void init() {
		spApp.init(spid, authCode, initCallback);
	}

	/**
	 * Exceptions are swallowed, including when spApp is already null, so this can be called more
	 * than once.
	 */
	public void releaseSP() {
		try {
			spApp.release();
			spApp = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the request on a worker thread from the SIM's ICCID and this app's package name; the
	 * reply comes back to mHandler1.
	 */
	private void getAuthCode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String packageName = getPackageNameInfo(context);
					System.out.println("packageName--->" + packageName);
					String seId = PhoneHelper.instance(context).getICCID();
					LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
					params.put("seId", seId);
					params.put("packageName", packageName);
					// With no network the request is skipped and FAIL is reported at once.
					boolean isConnetNet = UnicomTools.mApplicationContext.isConnetNet(context);
					if (isConnetNet) {
						GetAuthCodeAsy getAuthCodeAsy = new GetAuthCodeAsy(context, params);
						getAuthCodeAsy.execute(mHandler1);
					} else {
						setCallBack(FAIL, "获取联通认证码失败");
					}
				} catch (Exception e) {
					setCallBack(FAIL, "获取联通认证码失败");
				}
			}
		}).start();
	}

	private Handler mHandler1 = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				// What 4017 carries in msg.obj is a GetAuthCodeOutputVo; only a result of "00"
				// counts as success, and any other value fails.
				case 4017:
					GetAuthCodeOutputVo authCodeVo = (GetAuthCodeOutputVo) msg.obj;
					if (authCodeVo.getResult().equals("00")) {
						authCode = authCodeVo.getAuthCode();
						String times = authCodeVo.getTimes();
						int useTimes = 0;
						try {
							// Two uses are taken off the server count: "10" is saved as "8". A
							// count that does not parse is saved as "0", which makes the next
							// detection fetch a new code.
							useTimes = Integer.parseInt(times) - 2;
						} catch (Exception e) {
						}
						SharePreferenceManager.instance().saveUnicomAuthCode(context, authCode);
						SharePreferenceManager.instance().saveUnicomAuthCodeUseTimes(context, useTimes + "");
						init();
					} else {
						setCallBack(FAIL, "获取联通认证码失败");
					}
					break;
				case 4018:
					setCallBack(FAIL, "获取联通认证码失败");
					break;
				}
			} catch (Exception e) {
				setCallBack(FAIL, "获取联通认证码失败");
			}
		};
	};

	/**
	 * On FAIL, spApp is released first, so the caller gets a null SpAppUtil; on SCC it gets the
	 * initialized one.
	 */
	private void setCallBack(String code, String msg) {
		if (code.equals(FAIL)) {
			releaseSP();
		}
		getUnicomSPAPPCallBack.result(code, msg, spApp);
	}

	public interface GetUnicomSPAPPCallBack {
		void result(String code, String msg, SpAppUtil spApp);
	}

	/**
	 * Cancelling does nothing, so the caller gets no result when the user declines the download.
	 */
	private void showDownOSADialog(final Context activity) {
		MyDialog.showMsgDialog(activity, "温馨提示", "联通用户需要下载联通OSA插件，是否下载？", true, false,
				new MyDialog.DialogBtnCallBack() {
					@Override
					public void confirmCallBack() {
						installOSA(activity);
					}

					@Override
					public void cancelCallBack() {
					}
				});
	}

	/**
	 * Gives back the package name of the given context's own app, or an empty string if the lookup
	 * throws NameNotFoundException.
	 */
	public static String getPackageNameInfo(Context activity) {
		PackageManager manager = activity.getPackageManager();
		String s = "";
		try {
			PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
			s = info.packageName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return s;
	}
}
