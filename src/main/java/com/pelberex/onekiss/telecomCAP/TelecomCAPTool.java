/*
 * Opens a service on a carrier wallet plugin app to install an applet identified by an AID, and
 * reports the outcome to a caller callback. If the plugin package is missing, its APK is
 * downloaded to the cache directory and opened instead. Otherwise the plugin's service is bound,
 * and a background thread registers a progress callback, sets applet info and calls init. After
 * that the service drives the flow through notify codes: register and login, applet download,
 * sync, and final result. Worker threads and binder callbacks hand UI work to a Handler as
 * messages, and the Handler shows or dismisses dialogs and calls the callback.
 */
package com.pelberex.onekiss.telecomCAP;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.Toast;

import chinatelecom.mwallet.open.service.INFCOpenAbility;
import chinatelecom.mwallet.open.service.IProgressCallback;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.util.CommonUtils;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

@SuppressWarnings("rawtypes")
@SuppressLint("HandlerLeak")
public class TelecomCAPTool {

	/**
	 * Shared singleton; state such as the callback, AID and dialogs belongs to whichever flow ran
	 * last.
	 */
	private static TelecomCAPTool instance = null;
	
	/**
	 * Replaced on every instance() call, so binds, dialogs and toasts always use the most recently
	 * passed context.
	 */
	private static Context activity;
	
	/**
	 * Set only in onServiceConnected; every worker thread calls the plugin through it.
	 */
	public static INFCOpenAbility abi;
	
	/**
	 * Message codes dispatched by the Handler below; each send* helper builds one of them.
	 */
	private final int SHOW_DG_MSG_WHAT          = 0x10;
	
	private final int DISS_DG_MSG_WHAT          = 0x11;
	
	private final int SHOW_NOTICE_DG_MSG_WHAT   = 0x12;
	
	private final int SHOW_DOWN_DG_MSG_WHAT     = 0x13;
	
	private final int DISS_DOWN_DG_MSG_WHAT     = 0x14;
	
	private final int PROGRESS_DG_MSG_WHAT      = 0x15;
	
	private final int DOWN_OVER_MSG_WHAT = 0x16;
	
	/**
	 * SCC and FAIL are the only codes handed to the callback; sendNoticeMsg turns them into arg1 0
	 * or 1 and the Handler turns that back into a code.
	 */
	private final String SCC = "0000";
	private final String FAIL = "1111";
	
	private final String OPEN_SERVICE_SCC = "开通服务成功";
	private final String OPEN_SERVICE_FAIL = "开通服务失败";
	
	private final String DOWN_SERVICE_FAIL = "下载服务失败";
	private final String DOWN_SERVICE_ING = "申请下载中...";
	
	private final String DOWNING_TELECOM_CAP_PLUG = "下载插件中...";
	
	public static final String telecomPlugPageName = "chinatelecom.mwallet.open";
	
	private CircleProgressBar mBar;
	
	private SFProgrssDialog sFProgrssDialog;
	private Dialog dialog;
	
	private TelecomCAPToolCallBack telecomCAPToolCallBack;
	
	/**
	 * Lazily creates the instance under the class lock, but sets the context on every call,
	 * including repeat ones.
	 */
	public synchronized static TelecomCAPTool instance(Context ac){
		if(instance == null){
			instance = new TelecomCAPTool();
		}
		activity = ac;
		return instance;
	}
	
	private TelecomCAPTool(){}
	
	public static boolean flag = false;
	
	private int count = 1;
	
	/**
	 * Written by downMobileCap and read later by the worker threads, so a second call mid-flow
	 * changes the AID those threads use.
	 */
	private String serviceAID = "";
	
	/**
	 * 下载卡片
	 * 
	 * @param serviceAID     服务AID
	 * @param downCAPPlugUrl 插件下载地址
	 * @param callBack       响应结果的回调
	 * */
	public void downMobileCap(String serviceAID, String downCAPPlugUrl, TelecomCAPToolCallBack callBack){
		// The callback must be set before anything else, because returnResult calls it without a
		// null check.
		this.telecomCAPToolCallBack = callBack;
		isDownTelecomPlug = false;
		saveData(serviceAID);
		
		boolean pluginInstalled = checkTelecomPlug();
		if(pluginInstalled == true) {
			// Shows a progress dialog through the Handler before binding, so the user sees
			// feedback while the service connects.
			sendMsg(DOWN_SERVICE_ING);
			try {
				// Drops any earlier binding so the bind that follows delivers onServiceConnected
				// again and restarts init; if nothing is bound, the thrown exception is ignored.
				activity.unbindService(conn);
			} catch (Exception e) {
			}
			telecomVerify();
		} else {
			// Without the plugin the flow stops after the APK is opened; isDownTelecomPlug becomes
			// true on a successful download.
			downTelecomPlug(downCAPPlugUrl);
		}
		
	}
	
	private void saveData(String serviceAID) {
		this.serviceAID = serviceAID;
	}
	
	/**
	 * 卡片校验
	 * */
	public void telecomVerify() {
		Intent intent = new Intent("chinatelecom.mwallet.open.service.SeOprService");
		// An explicit package is needed because newer Android versions reject implicit service
		// intents; the bind result arrives in conn.
		intent.setPackage(telecomPlugPageName);
		activity.bindService(intent, this.conn,
				Context.BIND_AUTO_CREATE);
	}
	
	public void unbindTelecomService() {
		try {
			activity.unbindService(conn);
		} catch (Exception e) {
		}
	}
	
	
	public boolean checkTelecomPlug() {
		return CommonUtils.isApkInstalled(activity, telecomPlugPageName);
	}
	
	/**
	 * 初始化电信服务
	 * */
	private void initTelecomCap(){
		// Binder calls block, so this runs off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Registered before init so every later notify and progress call reaches this
					// class.
					abi.registCallback(iProgressCallback);
					
					String version = "1";
					String resultData = abi.getAppletInfo(serviceAID);
					// version stays "1" when the info is null or empty, lacks appletVersion, or
					// fails to parse; for {"appletVersion":"3"} it becomes "3".
					if(resultData != null && !resultData.equals("")){
						try {
							JsonParser parser = new JsonParser();
							//将json字符串转为JsonElement对象
							JsonElement el = parser.parse(resultData);
							//通过JsonElement对象获取JsonObject对象
							JsonObject jo = (JsonObject)el;
							//获取指定属性值
							version = jo.get("appletVersion").getAsString();
						} catch (Exception e) {
						}
					}
					Map<String, String> map = new HashMap<String, String>();
					map.put("appletVersion", version);   
					map.put("aid", serviceAID);   
					abi.setAPPlet(map);
						
					// Falls back to the phone's ICCID when the plugin gives no SE id; seid + ""
					// stores "null" if both are null.
					String seid = abi.getSeid();
					if(seid == null || seid.equals("")){
						seid = PhoneHelper.instance(activity).getICCID();
					}
					SharePreferenceManager.instance().saveSeId(activity, seid + "");
					
					// The service answers init through notify, for example with 0501, which starts
					// registration.
					abi.init(); 
				} catch (RemoteException e) {
					// Only RemoteException is caught; any other exception ends the thread with no
					// result sent to the caller.
					sendNoticeMsg( FAIL , "下载初始化失败" );
				}
			}
		}).start();
	};
	
	/**
	 * 同步信息
	 * */
	private void synchronizationTelecomData(){
		// Runs after a successful applet download; the service reports the result as notify 0900
		// or 0901.
		sendMsg("同步信息中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					abi.syncApplet(serviceAID);
				} catch (RemoteException e) {
					sendNoticeMsg( FAIL , "同步信息中失败" );
				}
			}
		}).start();
	};
	
	/**
	 * 注册及登录
	 * */
	private void initTelecomCapRegisterAndLogin(){
		// Failures come back as notify 0401 or 0402 and are turned into a FAIL result.
		sendMsg("注册中,请稍后...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					abi.registerAndLogin();
				} catch (RemoteException e) {
					sendNoticeMsg( FAIL , "注册失败" );
				}
			}
		}).start();
	};
	
	/**
	 * 下载卡片
	 * */
	private void downInstalledTelecomCap(){
		// 下载服务
		handler.sendEmptyMessage(DISS_DG_MSG_WHAT);
		// Queued before the thread starts, so the Handler builds the ring dialog and sets mBar
		// before any progress message from this operation arrives.
		handler.sendEmptyMessage(SHOW_DOWN_DG_MSG_WHAT);
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					abi.appletOpr("01",serviceAID);
	            } catch (Exception e) {
	            	// Sends both a FAIL dismissal, which skips sync, and a FAIL notice that
	            	// reaches the callback.
	            	sendDissDownDgMsg( FAIL );
					sendNoticeMsg( FAIL , DOWN_SERVICE_FAIL );
				}
				
			}
		});
		thread.start();
	};
	
	private void downTelecomPlug(String downUrl) {
		sFProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(activity, DOWNING_TELECOM_CAP_PLUG);
		// Takes the part after the last slash, so "a/b/plug.apk" gives "plug.apk"; with no slash
		// the whole URL is used.
		final String saveName = downUrl.substring(downUrl.lastIndexOf("/") + 1 , downUrl.length());
		final String savePath =  activity.getCacheDir().getAbsolutePath() + "/";
		
		FinalHttp fh = new FinalHttp();
		fh.download(downUrl, savePath + saveName, false, new AjaxCallBack<File>() {

			@Override
			public void onLoading(long count, long current) {
			}

			@Override
			public void onSuccess(File t) {
				// The cached file is made readable before the installer is opened on it.
				CommonUtils.chmod("", savePath + saveName);
				CommonUtils.openApk(activity, saveName);
				isDownTelecomPlug = true;
				
				if(sFProgrssDialog != null && sFProgrssDialog.isShowing()){
					sFProgrssDialog.dismiss();
				}
				sFProgrssDialog = null;
			}
			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				ToastUtils.showToast(activity, strMsg, Toast.LENGTH_SHORT);
				if(sFProgrssDialog != null && sFProgrssDialog.isShowing()){
					sFProgrssDialog.dismiss();
				}
				sFProgrssDialog = null;
			}
			
		});
	}
	
	/**
	 * Reset at the start of each downMobileCap call and set only when the plugin download
	 * succeeds.
	 */
	public boolean isDownTelecomPlug = false;
	
	/**
	 * 展示正在下载或初始化的对话框
	 * 
	 * @param msg 提示信息
	 * */
	private void sendMsg(String msg){
		Message message = new Message();
		message.obj = msg;
		message.what = SHOW_DG_MSG_WHAT;
		// The Handler either creates the shared progress dialog or reuses it with the new text.
		handler.sendMessage(message);
	} 
	
	/**
	 * 展示通知对话框
	 * 
	 * @param code 编码
	 * @param msg  通知信息
	 * */
	private void sendNoticeMsg(String code, String msg){
		Message message = new Message();
		message.obj = msg;
		message.what = SHOW_NOTICE_DG_MSG_WHAT;
		// Any code other than SCC is treated as failure.
		message.arg1 = 1;
		if(code.equals(SCC)){
			message.arg1 = 0;
		}
		handler.sendMessage(message);
	} 
	
	/**
	 * 发送进调对话框 
	 * 
	 * @param progress 进度
	 * */
	private void sendProgressMsg(int progress){
		Message message = new Message();
		message.what = PROGRESS_DG_MSG_WHAT;
		message.arg1 = progress;
		handler.sendMessage(message);
	} 
	
	/**
	 * 取消下载对话框
	 * 
	 * @param statu 状态码
	 * */
	private void sendDissDownDgMsg(String statu){
		Message message = new Message();
		message.what = DISS_DOWN_DG_MSG_WHAT;
		message.obj = statu;
		handler.sendMessage(message);
	} 
	
	private void sendDownCapOverMsg(String statu){
		Message message = new Message();
		message.what = DOWN_OVER_MSG_WHAT;
		message.obj = statu;
		handler.sendMessage(message);
	} 
	
	
	
	/**
	 * 内部处理侦听消息
	 * */
	private Handler handler = new Handler(new Handler.Callback(){
		// A Handler created this way uses the constructing thread's Looper, so instance() must
		// first run on a thread that has one, normally the main thread.
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == SHOW_DG_MSG_WHAT){
				setDialogMsg(msg.obj + "");
				
			}else if(msg.what == DISS_DG_MSG_WHAT){
				dismissDialog();
				
				
			}else if(msg.what == SHOW_NOTICE_DG_MSG_WHAT){
				String code = SCC;
				if(msg.arg1 == 1){
					code = FAIL;
				}
				showNoticeDialog(code, msg.obj + "");
				
				
			}else if(msg.what == SHOW_DOWN_DG_MSG_WHAT){
				showDownInstalledDialog();
				
			}else if(msg.what == DISS_DOWN_DG_MSG_WHAT){
				// 取消下载对话框
				
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				// Only a successful download goes on to sync; a FAIL just closes the dialog, and
				// its notice is sent separately.
				if((msg.obj + "").equals(SCC)){
					// 下载服务成功 {查询并下载小应用}
					
					synchronizationTelecomData();
				}
				
			}else if(msg.what == PROGRESS_DG_MSG_WHAT){
				// 刷新滚动条
				
				mBar.setProgress(msg.arg1);
				
			}else if(msg.what == DOWN_OVER_MSG_WHAT){
				dismissDialog();
				// Any status other than SCC reports OPEN_SERVICE_FAIL.
				if((msg.obj + "").equals(SCC)){
					returnResult(SCC, OPEN_SERVICE_SCC);
				}else{
					returnResult(FAIL, OPEN_SERVICE_FAIL);
				}
			}else{
				// Unknown codes are left unhandled.
				return false;
			}
			return true;
		}
	});
	
	/**
	 * 展示下载对话框
	 * */
	private void showDownInstalledDialog(){
		// A new non-cancelable dialog is built each time, so the user cannot close it until a
		// dismissal message arrives.
		dialog = new Dialog(activity,R.style.myDialog);
		dialog.setContentView(R.layout.down_telecom_cap_dialog_layout);
		
		mBar = (CircleProgressBar) dialog.findViewById(R.id.myProgress); 
		mBar.setProgress(0);
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * 设置对话框信息
	 * 
	 * @param msg 信息
	 * */
	private void setDialogMsg(String msg) {
		// The dialog is created once and reused after that; dismissDialog keeps the reference, so
		// a later message shows it again.
		if(sFProgrssDialog == null){
			sFProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(activity, msg);
		}else{
			sFProgrssDialog.setMessage(msg);
			sFProgrssDialog.show();
		}
	}
	
	/**
	 * 消失对话框
	 * */
	private void dismissDialog(){
		if(sFProgrssDialog != null && sFProgrssDialog.isShowing()){
			sFProgrssDialog.dismiss();
		}
	}
	
	private void showNoticeDialog(final String code, final String msg) {
		// These dismissals are only queued, so returnResult runs first while the dialogs are still
		// on screen.
		handler.sendEmptyMessage(DISS_DOWN_DG_MSG_WHAT);
		handler.sendEmptyMessage(DISS_DG_MSG_WHAT);
		returnResult(code, msg);
	}
	
	private void returnResult(String code, String msg){
		telecomCAPToolCallBack.result(code, msg);
	}
	
	/**
	 * des "00" sets 100% and starts sync, "01" fails, "02" updates the ring, and any other value
	 * fails; values above 100 are ignored.
	 */
	IProgressCallback iProgressCallback = new IProgressCallback.Stub(){
		@Override
		public void progress(String oprAid, String des, int progress)
				throws RemoteException {
			
			System.out.println("-progress---->" + progress +"-----des------>" + des);
			
			if(des.equals("00")){ 
				sendProgressMsg(100);
				sendDissDownDgMsg(SCC);
			}else if(des.equals("01")){
				sendDissDownDgMsg(FAIL);
				sendNoticeMsg(FAIL, DOWN_SERVICE_FAIL);
			}else if(des.equals("02")){
				if(progress > 100){
					
				} else {
					sendProgressMsg(progress);
				}
			} else {
				sendNoticeMsg(FAIL, DOWN_SERVICE_FAIL);
			}
			
		}

		// Each resCode either moves the flow to its next step or ends it with a FAIL notice; a
		// null or empty resDes is replaced by a default message.
		@Override
		public void notify(String resCode, String resDes)
				throws RemoteException {
			System.out.println("-resCode---->" + resCode +"-----resDes------>" + resDes);
			
			// 注册及登录回调
			if (resCode.equals("0400")) {
				
			// 注册及登录返回 FAIL
	        }else if(resCode.equals("0401")){ 
	        	
	        	if(resDes == null || resDes.equals("")){
					resDes = "注册失败";
				}
	        	sendNoticeMsg( FAIL , resDes );
	        	
	        // 下载服务
			}else if(resCode.equals("0500")){ 
				
				// This code starts the applet download.
				downInstalledTelecomCap();
				
	        // 初始化下载服务
			}else if(resCode.equals("0501")){   
				// After init, this code starts registration and login.
				initTelecomCapRegisterAndLogin();
			}else if(resCode.equals("0402")){    
				
				 if(resDes == null || resDes.equals("")){
						resDes = "注册失败";
					}
		        sendNoticeMsg( FAIL , resDes );
		        
			}else if(resCode.equals("0601")){  
				
			}else if(resCode.equals("0600")){    
				
				
			}else if(resCode.equals("0701")){
				
				if(resDes == null || resDes.equals("")){
					resDes = "开通服务失败";
				}
				sendNoticeMsg( FAIL , resDes );
				
			}else if(resCode.equals("0700")){
			}else if(resCode.equals("0900")){   
				// The only path that reports OPEN_SERVICE_SCC to the caller.
				sendDownCapOverMsg(SCC);
			}else if(resCode.equals("0901")){
				
				if(resDes == null || resDes.equals("")){
					resDes = "同步信息失败";
				}
				sendNoticeMsg( FAIL , resDes );
				
			}else{
				// Any code not listed ends the flow as a failure.
				if(resDes == null || resDes.equals("")){
					resDes = "开通服务失败";
				}
				sendNoticeMsg( FAIL , resDes );
				
			}
			
		}
		
        
	};
	
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A null interface ends the flow with a FAIL result instead of starting init.
			abi = INFCOpenAbility.Stub.asInterface(service);
			if(abi == null){
				sendNoticeMsg( FAIL , "安装卡片失败" );
			}else{
				initTelecomCap();
			}
		}
	};
	
}
