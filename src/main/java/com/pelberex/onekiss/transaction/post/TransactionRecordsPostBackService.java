/*
 * Runs a background service whose Timer fires 10 s after creation and every 5 minutes after that.
 * Each tick posts a message to mHandler so the check runs on the handler's thread instead of the
 * Timer thread. When none of the app's processes is in the foreground, the tick starts
 * TransactionRecordsPostBackManager.upload() with this service as its Context. onDestroy cancels
 * the Timer, which ends the ticks.
 */
package com.pelberex.onekiss.transaction.post;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 交易记录后台自动回传
 * 
 */
public class TransactionRecordsPostBackService extends Service {

	private LocalBinder myBinder = new LocalBinder();
	private static final String TAG = "TransactionRecordsPostBackService";
	private boolean isStop = false;
	private String packageName;
	private ActivityManager activityManager;

	private static final int UPLOAD_OPERATION = 0x10;

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	/**
	 * The Timer runs the task on its own thread, and the task only posts a message.
	 */
	private final Timer timer = new Timer();
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = UPLOAD_OPERATION;
			mHandler.sendMessage(message);
		}
	};

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_OPERATION:
				if(!isAppOnForeground()){
					System.out.println("程序进入后台运行，开始回传交易数据");
					TransactionRecordsPostBackManager.getInstance(
							TransactionRecordsPostBackService.this)
							.upload();
				}
				break;
			}
		}
	};

	private void registerIntentReceiver() {
		// First run after 10,000 ms, then every 300,000 ms (5 minutes).
		this.timer.schedule(this.task, 1000 * 10, 1000 * 60*5);
	}

	public class LocalBinder extends Binder {
		TransactionRecordsPostBackService getService() {
			return TransactionRecordsPostBackService.this;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("启动交易记录回传服务");
		// isAppOnForeground depends on activityManager and packageName, which are also set in onCreate.
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		
		packageName = getPackageName();
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns true only when a running process named exactly as this package reports
	 * IMPORTANCE_FOREGROUND.
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		
		boolean isAppOnForeground = false;
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// A null process list counts as background, so an upload can start.
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isAppOnForeground = true;
				break;
			}
		}
		return isAppOnForeground;
	}

	@Override
	public void onCreate() {
		System.out.println("交易记录回传服务创建");
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		packageName = getPackageName();
		registerIntentReceiver();
	}

	@Override
	public void onDestroy() {
		System.out.println("终止交易数据回传服务");
		this.isStop = true;
		// Cancelling the Timer stops further ticks, and a cancelled Timer cannot be scheduled
		// again.
		timer.cancel();
	}
}
