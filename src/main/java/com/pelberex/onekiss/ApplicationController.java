/*
 * Acts as the process-wide Application for the app. In onCreate it picks the server base address
 * from the static release selector, lets a system property override it, and derives SERVICE_URL.
 * It also records the start time, registers a broadcast receiver that re-triggers SIMCardUtil, and
 * snapshots device and app version info. It owns a lazily built Volley queue that callers feed
 * through addToRequestQueue and drain with cancelPendingRequests. It keeps a static list of
 * activities that screens add themselves to, so logout and exit can finish them together; exit
 * then stops the queue, destroys SIMCardUtil and kills the process.
 */
package com.pelberex.onekiss;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.bean.OSBuildBean;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.CrashHandler;
import com.pelberex.onekiss.util.DateUtil;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Iterator;

public class ApplicationController extends Application {

	/**
	 * Selects which base address onCreate assigns to DOMAIN; with the current value the KISS_V2
	 * branch is taken unless the onekiss.domain system property replaces it.
	 */
	public static ServiceUrlConstant.Release release = ServiceUrlConstant.Release.KISS_V2;

	/**
	 * While this is true, onCreate skips initCrashHandler, so crash reporting is set up only when
	 * it is false.
	 */
	public static boolean isPrintLog = true; // 是否开启调试日志
	public static String channelID = "example_channel"; // 渠道认证Id

	 public static final String Unicom = "01"; // 中国联通
	 public static final String Telecom = "02"; // 中国电信
	 public static final String Mobile = "00"; // 中国移动

	/**
	 * Both are written only in onCreate and stay null before it; SERVICE_URL is DOMAIN followed by
	 * "/trans/app/", so changing DOMAIN later does not update it.
	 */
	public static String SERVICE_URL;
	public static String DOMAIN;

	public static final String TAG = "VolleyPatterns";

	public static String appChannel = "7";
	public static boolean isUnionPayPE = true;
	public static boolean isDemoVersion = false; // 是否演示版本

	/**
	 * Assigned in onCreate, so getInstance returns null if it is called before the Application has
	 * been created.
	 */
	private static ApplicationController sInstance;
	public static String time = "";

	public void setContext(Context context) {
		ApplicationController.context = context;
	}


	public Context getContext() {
		return context;
	}

	/**
	 * Holds the base context captured in onCreate; getRequestQueue, getAppVersionName and
	 * clearPersonInfo all read it, and setContext replaces it for every one of them.
	 */
	private static Context context;


	/**
	 * Created on first use by getRequestQueue and set back to null by exit, after which the next
	 * request builds a fresh queue.
	 */
	private RequestQueue mRequestQueue;
	private Typeface typeFace;


	//程序退出处理
	public static ArrayList<Activity> activityList = new ArrayList<Activity>();


	public static String cookies="cookies";
	//运营商  ：00,01,02
	public static String operator ="";

	public static boolean isMainActivityShow =false;

	public static int CardType=-1;


	/**
	 * Static, so it outlives any activity; regBro registers it for the com.start.mSEService
	 * action, and each matching broadcast calls initOpenMobile, which only calls
	 * SIMCardUtil.getInstance().
	 */
	private static BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context mcontext, Intent intent) {
			//开启服务
			initOpenMobile();
		}
	};

	private OSBuildBean sysInfo;


	public static synchronized ApplicationController getInstance() {
		return sInstance;
	}

	public static void initOpenMobile() {
		SIMCardUtil.getInstance();
	}

	public static boolean sessionIsNull() {
		return SIMCardUtil.sessionIsNull();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first because getOsBuildInfo and getAppVersionName, run later in this method,
		// read the static context.
		context = getBaseContext();
		sInstance = this;
		switch (release) {
			case KISS://生产
				DOMAIN = "https://kiss.example";
				break;
			case KISS_V2://生产
				DOMAIN = "https://kissv2.example";
				break;
			case DEV://开发
				DOMAIN = "https://devkiss.example";
				break;
			case TEST://测试
				DOMAIN = "https://demokiss.example";
				break;
			case DEMO://演示
				DOMAIN = "https://demo.example";
				break;
			case CHENGDU_METRO:
				DOMAIN = "https://192.168.10.5";
				break;
			default:
				break;
		}
		// A non-empty onekiss.domain system property replaces whatever the switch chose, including
		// the case where no branch matched and DOMAIN stayed unset.
		String domain = System.getProperty("onekiss.domain");
		if (!TextUtils.isEmpty(domain)) DOMAIN = domain;

		SERVICE_URL = DOMAIN + "/trans/app/";
		time = DateUtil.getNowDate();

		// 接收SIMService的广播，用于SIMService 停止后重新开启
		regBro();

		// Built once at startup; getOsBuild hands back this same object afterwards.
		sysInfo = getOsBuildInfo();

		if (!isPrintLog) { // 生产环境使用异常上报crash组件
			initCrashHandler();
		}

	}
	public Typeface getTypeFace() {
		return typeFace;
	}

	public void setTypeFace(Typeface typeFace) {
		this.typeFace = typeFace;
	}

	public OSBuildBean getOsBuild() {
		return sysInfo;
	}


	/**
	 * 初始化异常捕捉单元
	 */
	private void initCrashHandler() {
		// CrashHandler and CrashReport are both given the application context, and the report
		// strategy is tagged with channelID.
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());

		// 获取CrashReport的策略
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());

		strategy.setAppChannel(channelID);
		// 调用重载的initCrashReport方法，传入 appid，策略，错误是否提示的boolean设置
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);

		// The stored account becomes the crash-report user id; when StringUtils.isEmptyNull
		// reports it empty, a fixed fallback id is used instead.
		String strAccount = SharePreferenceManager.instance().getAccount(this.getApplicationContext());
		if (!StringUtils.isEmptyNull(strAccount)) {
			CrashReport.setUserId(strAccount);
		} else {
			CrashReport.setUserId("8888");
		}
	}

	/**
	 * 注册重新开启服务的广播接收器
	 */
	private void regBro() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.start.mSEService");
		// The highest priority places this receiver first among receivers of an ordered broadcast
		// for this action.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(receiver, filter);
	}

	@Override
	public void onTerminate() {
		// 程序终止的时候执行
		// 关闭dialog
		if (MyDialog.dialog != null) {
			// Only the static reference is dropped here; the dialog itself is not dismissed.
			MyDialog.dialog = null;
		}
		System.out.println("onTerminate()");
		super.onTerminate();
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Built from the static context rather than from this instance, so a setContext call
			// before first use changes the context the queue uses.
			mRequestQueue = Volley.newRequestQueue(context);
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// set the default tag if tag is empty
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		VolleyLog.d("Adding request to queue: %s", req.getUrl());
		// Called only for its side effect of creating mRequestQueue, so the next line does not see
		// null.
		getRequestQueue();
		mRequestQueue.add(req);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		req.setTag(TAG);
		getRequestQueue();
		mRequestQueue.add(req);
	}

	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	/**
	 * 本工程activity 跳转activity方法
	 *
	 * @param context
	 * @param tarActivity
	 *            目标activity
	 */
	public void intent2Activity(Context context, Class<? extends Activity> tarActivity) {
		Intent intent = new Intent();
		// SINGLE_TOP reuses the target when it is already on top of the task; the launch goes
		// through this Application, and the context argument only names the package for setClass.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setClass(context, tarActivity);
		startActivity(intent);
	}

	public void addCurrentActivity(Activity activity) {
		if(activity != null) {
			activityList.add(activity);
		}
	}
	public void removeActivity(Class<?> cls) {
		// The iterator's remove lets entries drop out during the loop; only instances of exactly
		// cls, not subclasses, that are not yet destroyed are finished and removed, while
		// destroyed ones stay listed.
		if(activityList != null && activityList.size() > 0) {
			Iterator<Activity> iterator = activityList.iterator();
			while (iterator.hasNext()) {
				Activity activity = iterator.next();
				if(activity.getClass() == cls && !activity.isDestroyed()) {
					activity.finish();
					iterator.remove();
				}
			}
		}
	}
	/**
	 * Finishes every live activity, then empties the list, including entries that were already
	 * destroyed.
	 */
	private void closeActivitys() {
		for (Activity ac : activityList) {
			if(ac != null && !ac.isDestroyed()) {
				ac.finish();
			}
		}
		activityList.clear();
	}
	/**
	 * 关闭应用时调用
	 */
	public void exit() {
		closeActivitys();
		try {
			// If no request was ever made, mRequestQueue is null and stop throws; the catch lets
			// exit still reach the SIMCardUtil cleanup and the process kill.
			cancelPendingRequests(TAG);
			mRequestQueue.stop();
			mRequestQueue = null;
		} catch (Exception e) {
		}
		try {
			SIMCardUtil.getInstance().destroy();
		} catch (Exception e) {

		}
		// Runs only after activities, the queue and SIMCardUtil have been shut down, so those
		// steps finish before the process ends.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * 清除本地保存的用户信息
	 */
	public void clearPersonInfo() {
		// Clears token, user id, account, password and SIM number; logout calls this before
		// finishing activities, and the account cleared here is the one initCrashHandler reads as
		// the crash-report user id.
		SharePreferenceManager.instance().saveToken(context, "");
		SharePreferenceManager.instance().saveUserId(context, "");
		SharePreferenceManager.instance().saveAccount(context, "");
		SharePreferenceManager.instance().savePassword(context, "");
		SharePreferenceManager.instance().saveSIMNo(context, "");
	}

	/**
	 * 登出应用时调用
	 */
	public void logout() {
		clearPersonInfo();
		closeActivitys();

	}

	/**
	 * message 是弹出框里面的内容
	 */
	public void showToast(Context context, String message) {
		// Null or empty messages are dropped without a toast, so callers need no check of their
		// own.
		if (message == null || message.equals("")) {
			return;
		} else {

			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * OS系统信息的通用类，添加其他信息
	 */
	private OSBuildBean getOsBuildInfo() {
		OSBuildBean osBuildBean = new OSBuildBean();
		osBuildBean.setSdk(Build.VERSION.SDK);
		osBuildBean.setManufacturer(Build.MANUFACTURER);
		osBuildBean.setModel(Build.MODEL);
		osBuildBean.setRelease(Build.VERSION.RELEASE);

		osBuildBean.setAppVersion(getAppVersionName());
		return osBuildBean;
	}

	/**
	 * 获取本地app版本号
	 */
	private String getAppVersionName() {
		String appVersionName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			appVersionName = packageInfo.versionName;
			// An empty versionName is normalised to an empty string, and a failed lookup also
			// leaves it empty, so getOsBuildInfo never receives null.
			if (TextUtils.isEmpty(appVersionName)) {
				appVersionName = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appVersionName;
	}

	/*
	 * 用于确认微信端是否支付成功
	 */
	private boolean isWXPaySucc=false;

	/**
	 * Held on the Application instance, so it is shared by every screen in the process and lost
	 * when the process dies; nothing in this class resets it.
	 */
	public boolean isWXPaySucc() {
		return isWXPaySucc;
	}

	public void setWXPaySucc(boolean isWXPaySucc) {
		this.isWXPaySucc=isWXPaySucc;
	}
}
