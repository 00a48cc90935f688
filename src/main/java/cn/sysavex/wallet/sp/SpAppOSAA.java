/*
 * Drives a card-management service over a bound Android service, exposing device checks, channel
 * operations, APDU transfer and applet and security-domain management. The getInstance call
 * supplies shared static helpers and the context, and init binds the service. Once connected, an
 * init request goes out and its result reaches the caller's InitCallback. Each other operation
 * builds a JSON request from a two-digit operation code and an optional parameter, sends it with
 * the synchronous transact call and parses the reply. Every operation that uses the service first
 * checks the shared bound flag.
 */
package cn.sysavex.wallet.sp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import cn.sysavex.wallet.sp.callback.InitCallback;
import cn.sysavex.wallet.sp.callback.ProgressCallback;
import cn.sysavex.wallet.sp.callback.RegisterCallback;
import cn.sysavex.wallet.sp.json.CreateJson;
import cn.sysavex.wallet.sp.json.ParserJson;
import cn.sysavex.wallet.sp.util.APKDownloader;
import cn.sysavex.wallet.sp.util.AppInformation;
import cn.sysavex.wallet.sp.util.IosaLogUtil;
import cn.sysavex.wallet.sp.util.ResponseCode;
import cn.sysavex.wallet.sp.util.SpInformation;

import com.unicom.open.service.IOSAService;
import com.unicom.open.service.IOSAServiceCallback;

public class SpAppOSAA implements SpAppUtil {
	private SpAppOSAA() {

	}

	// 单例模式
	private static SpAppOSAA instance;

	private synchronized static void createInstance() {
		if (instance == null) {
			instance = new SpAppOSAA();
		}
	}

	/**
	 * Every call, not just the first, replaces the static jsonBuilder, appInfo, jsonParser and
	 * context, so the most recent caller's context is the one later used for binding, unbinding
	 * and downloading.
	 */
	public static SpAppOSAA getInstance(Context appContext) {
		IosaLogUtil.d(tag, "==获取示例==");
		if (instance == null) {
			createInstance();
		}
		jsonBuilder = CreateJson.getInstance(appContext);
		appInfo = AppInformation.getInstance(appContext);
		jsonParser = ParserJson.getInstance();
		context = appContext;
		return instance;
	}

	/* 内部变量和方法 */
	static CreateJson jsonBuilder = null;
	private static Context context;
	static AppInformation appInfo = null;
	static ParserJson jsonParser = null;
	static String tag = "IOSAA";
	IOSAService service;
	boolean bound = false;
	/**
	 * These codes go to createJson as its first argument to mark which operation a request is, and
	 * each public operation uses its own code.
	 */
	private String checkDeviceCode = "01";
	private String openChannelCode = "02";
	private String transmitCode = "03";
	private String closeChannelCode = "04";
	private String installSsdCode = "05";
	private String deleteSsdCode = "06";
	private String installAppCode = "07";
	private String deleteAppCode = "08";
	private String setDefaultCode = "09";
	private String detectAppCode = "10";
	String initCode = "11";
	private String registerCode = "12";
	private String servicePackage = "com.unicom.open.service";
	/**
	 * init sets both this action and the package on the bind intent, so it names one target
	 * application.
	 */
	String serviceAction = servicePackage + ".UnicomOpenMobileService";

	InitCallback initCallback;
	/**
	 * Build.MODEL is appended as the MOBILE query value once, when the instance is created.
	 */
	private String downloadUrl = "https://test1.wallet.example/shoujiqianbao/mwpay_osp_apkp/TSMServer/downloadosa.action?MOBILE="
			+ Build.MODEL;
	/**
	 * onServiceConnected sets bound before anything else, and every transact-based method checks
	 * that flag before touching service. It then sends the init request, whose result arrives
	 * later through serviceCallback. A RemoteException is reported to initCallback at once as
	 * FAIL.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		/* 连接成功回调 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// 连接成功，binder不为空
			bound = true;
			service = IOSAService.Stub.asInterface(binder);
			try {
				service.init(jsonBuilder.createJson(initCode, null), serviceCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
				initCallback.initEnd(ResponseCode.FAIL);
			}
		}

		/* 连接失败回调 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing bound here makes later operations return AIDL_ABNORMAL instead of calling a
			// binder that is gone.
			bound = false;
		}
	};
	/**
	 * Forwards the service's init result to whichever InitCallback the latest init call stored;
	 * the packageInfo bundle is not read.
	 */
	IOSAServiceCallback serviceCallback = new IOSAServiceCallback.Stub() {
		@Override
		public void initEnd(Bundle packageInfo, int result) throws RemoteException {
			initCallback.initEnd(result);
		}
	};

	@Override
	public String checkDevice(String phoneNumber) {
		// Not bound gives AIDL_ABNORMAL as a decimal string, success gives the reply parsed to a
		// string, and a RemoteException gives FAIL as a string.
		if (!this.bound)
			return ResponseCode.AIDL_ABNORMAL + "";
		try {
			// The number is stored in the shared SpInformation.msisdn rather than passed to
			// createJson, which receives null as its parameter here.
			SpInformation.msisdn = phoneNumber;
			String firstJson = jsonBuilder.createJson(checkDeviceCode, null);
			String callbackJson = service.transact(firstJson);
			return jsonParser.jsonParserOutString(callbackJson);
		} catch (RemoteException e) {
			e.printStackTrace();
			return ResponseCode.FAIL + "";
		}
	}

	@Override
	public void closeChannel() {
		// Nothing is returned: when not bound the call is silently skipped, and the service's
		// reply is discarded.
		if (!this.bound)
			return;
		try {
			String firstJson = jsonBuilder.createJson(closeChannelCode, null);
			service.transact(firstJson);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The int-returning operations share this shape. The AID or parameter goes into the JSON under
	 * the operation's code, transact blocks for the reply, and jsonParserOutInt turns the reply
	 * into the result code.
	 */
	@Override
	public int deleteAPP(String AID) {
		if (!this.bound)
			return ResponseCode.AIDL_ABNORMAL;
		try {
			String firstJson = jsonBuilder.createJson(deleteAppCode, AID);
			String callbackJson = service.transact(firstJson);
			return jsonParser.jsonParserOutInt(callbackJson);
		} catch (RemoteException e) {
			e.printStackTrace();
			return ResponseCode.FAIL;
		}
	}

	@Override
	public int deleteSSD(String AID) {
		if (!this.bound)
			return ResponseCode.AIDL_ABNORMAL;
		try {
			String firstJson = jsonBuilder.createJson(deleteSsdCode, AID);
			String callbackJson = service.transact(firstJson);
			return jsonParser.jsonParserOutInt(callbackJson);
		} catch (RemoteException e) {
			e.printStackTrace();
			return ResponseCode.FAIL;
		}
	}

	@Override
	public int detectApp(String AID) {

		if (!this.bound)
			return ResponseCode.AIDL_ABNORMAL;
		try {
			String firstJson = jsonBuilder.createJson(detectAppCode, AID);
			String callbackJson = service.transact(firstJson);
			return jsonParser.jsonParserOutInt(callbackJson);
		} catch (RemoteException e) {
			e.printStackTrace();
			return ResponseCode.FAIL;
		}
	}

	/**
	 * Only checks whether the service package is installed, so it works without binding.
	 */
	@Override
	public int detectOSA() {
		// com.unicom.open.service
		return appInfo.isAppInstalled(servicePackage);
	}

	@Override
	public void init(String spid, String authCode, InitCallback initCallback) {
		// The callback and credentials are stored before binding so they are in place when
		// onServiceConnected builds and answers the init request.
		this.initCallback = initCallback;
		SpInformation.spid = spid;
		SpInformation.authCode = authCode;
		Intent serviceIntent = new Intent();
		serviceIntent.setAction(serviceAction);
		serviceIntent.setPackage(servicePackage);
		try {
			context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			// bindService only starts the connection. On a first call bound is still false here,
			// and the init request is sent from onServiceConnected. Only when an earlier
			// connection is still up is it sent immediately. Any exception from binding or sending
			// is reported as FAIL.
			if (bound){
				service.init(jsonBuilder.createJson(initCode, null), serviceCallback);
			}
		} catch (Exception e) {
			initCallback.initEnd(ResponseCode.FAIL);
		}
	}

	@Override
	public int installApp(String param) {
		if (!this.bound){
			return ResponseCode.AIDL_ABNORMAL;
		}
		try {
			String firstJson = jsonBuilder.createJson(installAppCode, param);
			String callbackJson = service.transact(firstJson);
			return jsonParser.jsonParserOutInt(callbackJson);
		} catch (RemoteException e) {
			e.printStackTrace();
			return ResponseCode.FAIL;
		}
	}

	@Override
	public void installOSA(ProgressCallback callback) {
		// The file is saved as OpenServiceAPP.APK in the app's cache directory. Progress and the
		// install prompt come from APKDownloader's task through the given callback.
		APKDownloader.getInstance(context).download(downloadUrl, context.getCacheDir().getAbsolutePath(), "OpenServiceAPP.APK", callback);
	}

	@Override
	public int installSSD(String param) {

		if (!this.bound)
			return ResponseCode.AIDL_ABNORMAL;
		try {
			String firstJson = jsonBuilder.createJson(installSsdCode, param);
			String callbackJson = service.transact(firstJson);
			return jsonParser.jsonParserOutInt(callbackJson);
		} catch (RemoteException e) {
			e.printStackTrace();
			return ResponseCode.FAIL;
		}
	}

	@Override
	public String openChannel(String apdu) {
		// Unlike the int operations, openChannel and transmit catch any exception and return null,
		// so callers must treat null as failure. Not bound still returns the AIDL_ABNORMAL code as
		// a string.
		if (!bound) {
			return ResponseCode.AIDL_ABNORMAL + "";
		}
		try {
			String firstJson = jsonBuilder.createJson(openChannelCode, apdu);
			String callbackJson = service.transact(firstJson);
			return jsonParser.jsonParserOutString(callbackJson);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void register(final RegisterCallback callback) {
		// Registration reuses service.init with the register code and a one-off callback, so the
		// result arrives asynchronously. Not being bound, or a RemoteException, is reported
		// synchronously through the same callback.
		if (!bound) {
			callback.registerResult(ResponseCode.AIDL_ABNORMAL);
			return;
		}
		try {
			service.init(jsonBuilder.createJson(registerCode, null), new IOSAServiceCallback.Stub() {

				@Override
				public void initEnd(Bundle packageInfo, int result) throws RemoteException {
					callback.registerResult(result);
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
			callback.registerResult(ResponseCode.FAIL);
		}
	}

	@Override
	public void release() {
		// bound is cleared first so operations stop using the service even if unbinding fails.
		// unbindService throws IllegalArgumentException when nothing is bound, and that case is
		// ignored.
		bound = false;
		try {
			context.unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			// 未绑定服务
		}
	}

	@Override
	public int setDefault(String param) {
		if (!this.bound)
			return ResponseCode.AIDL_ABNORMAL;
		try {
			String firstJson = jsonBuilder.createJson(setDefaultCode, param);
			String callbackJson = service.transact(firstJson);
			return jsonParser.jsonParserOutInt(callbackJson);
		} catch (RemoteException e) {
			e.printStackTrace();
			return ResponseCode.FAIL;
		}
	}

	@Override
	public String transmit(String param) {
		if (!bound) {
			return ResponseCode.AIDL_ABNORMAL + "";
		}
		try {
			String firstJson = jsonBuilder.createJson(transmitCode, param);
			String callbackJson = service.transact(firstJson);
			return jsonParser.jsonParserOutString(callbackJson);
		} catch (Exception e) {
			return null;
		}
	}

}
