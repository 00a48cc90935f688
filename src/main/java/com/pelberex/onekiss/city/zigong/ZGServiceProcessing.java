/*
 * Opens a city card service on the SIM and reports progress and the outcome through a
 * ServiceCallBack. openService stores the request data in this singleton, then reads the card to
 * see whether the applet is present; if it is not, the download path for the current operator runs
 * instead. If the applet is present, a second read decides whether the card is already
 * personalized, and an open request (RqstType 1) fetches CenterSeq and Random. Cards that are not
 * yet personalized get a SEID and go through ZGPersonalization. Every finished path ends in
 * openServiceConfirm (RqstType 2) with a success or failure result. Async steps read the shared
 * instance fields and the static activity, so only one flow can run at a time without overwriting
 * another.
 */
package com.pelberex.onekiss.city.zigong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.OpenServiceRequestResponse;
import com.pelberex.onekiss.capPersonalization.PersonalizationCallBack;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.mobileCAP.GetMobileSeid;
import com.pelberex.onekiss.mobileCAP.MobileCAPTool;
import com.pelberex.onekiss.mobileCAP.MobileCAPToolCallBack;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.order.callback.ServiceCallBack;
import com.pelberex.onekiss.serviceProcessing.CheckServiceExistCallBack;
import com.pelberex.onekiss.serviceProcessing.CheckServicePersonalCallBack;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.DateUtil;
import com.pelberex.onekiss.util.GsonTools;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.MyLog;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one open-service flow between its async steps; reach it only through
 * instance(Activity).
 */
public class ZGServiceProcessing {
	
	private static ZGServiceProcessing instance;
	/**
	 * Static and replaced by instance(), savaData and openServiceRequest, so later callbacks use
	 * whichever Activity was passed last.
	 */
	public static Activity activity;
	/**
	 * Set by savaData and read later by the APDU reads, personalization and the confirm; they stay
	 * valid only until the next savaData call.
	 */
	private String auxiliarySecurityDomainAID;
	private String serviceAID;
	private String appletAID;
	private String cityCode;
	private String userID;
	private String account;
	private String token;
	private String serviceId;
	private ServiceCallBack serviceCallBack;
	
	private static final String ONE = "1";

	
	// 返回信息
	public static final String SCC = "0000"; // 成功
	public static final String FAIL = "1111"; // 失败
	/**
	 * Reported when the mobile CAP download succeeds, so the caller can tell a finished download
	 * apart from an opened service.
	 */
	public static final String DOWN_CAP_SCC = "2222"; // 成功
	
	// 常量
	public static final String DOWN_CAP_PLUG_URL = "downCAPPlugUrl";
	
	// 活动标识号
	public static final int REQUEST_CODE = 10;
	/**
	 * Sent as OperationReult in the confirm; any other value, such as a personalization error
	 * code, counts as failure there.
	 */
	private static final String OPEN_SCC = "0";
	private static final String TWO = "2";
	// 提示信息常量
	private final String OPEN_SERVICE_SCC = "开通服务成功";
	private final String OPEN_SERVICE_FAIL = "开通服务失败";
	private final String SAVE_OPEN_SERVICE = "开通服务确认中";
	private final String NOTICE = "该服务暂不支持联通用户,敬请期待!";
	private final String UNKNOW_SIM_STATE = "SIM卡运营商未知,请检查!";
	private final String DATA_ERROR = "数据有误";
	
	SFProgrssDialog sfDialog;
	
	/**
	 * Filled from the open-request response and then passed to personalization and to both kinds
	 * of confirm.
	 */
	private String CenterSeq = "";
	private String Random = "";

	/**
	 * Progress reported to the callback: 10 or 50 after the personalization check, then 20 when
	 * personalization starts.
	 */
	private int currentProgressing = 0;
	
	/**
	 * Static so dismissDialog can hide the dialog that showDialog opened in the other AsyncTask
	 * callback.
	 */
	private static SFProgrssDialog m_customProgrssDialog = null;
	

	/**
	 * An existing instance is reused, but its activity is still replaced on every call.
	 */
	public static synchronized ZGServiceProcessing instance(Activity ac) {
		if (instance == null) {
			instance = new ZGServiceProcessing();
		}
		activity = ac;
		return instance;
	}

	private ZGServiceProcessing() {
	}
	
	/**
	 * Copies all flow inputs into fields for the async steps; rqstType is accepted but not stored.
	 */
	public void savaData(Activity ac, String auxiliarySecurityDomainAID, String serviceAID,
			String appletAID, String CityCode, String userID, String account,String token, 
			String rqstType, String serviceId, ServiceCallBack serviceCallBack){
		
		activity = ac;
		this.auxiliarySecurityDomainAID = auxiliarySecurityDomainAID;
		this.serviceAID = serviceAID;
		this.appletAID = appletAID;
		this.cityCode = CityCode;
		this.userID = userID;
		this.account = account;
		this.token = token;
		this.serviceId = serviceId;
		this.serviceCallBack = serviceCallBack;
		
		// 当服务端没有暴露出对应的aplet时,采用默认的aplet(如果服务端发过来aplet,就用服务端的aplet)
		if (StringUtils.isEmpty(appletAID)) {
			this.appletAID = "A0000006280016040000000001CA0000";
		}
		
	}
	
	public void openService(Activity ac, String downCAPPlugUrl, String auxiliarySecurityDomainAID, String serviceAID,
			String appletAID, String CityCode, String userID, String account,String token, 
			String rqstType, String serviceId, ServiceCallBack serviceCallBack) {
		
		savaData(ac, auxiliarySecurityDomainAID, serviceAID, 
				 appletAID, CityCode, userID,  account, token, 
				 rqstType,  serviceId,  serviceCallBack);
		

		// true means the select and read returned data, so the applet is assumed installed; false
		// leads to downloading it.
		checkHasCapPageTask(serviceAID, serviceId, new CheckServiceExistCallBack() {
			
			@Override
			public void exist(boolean complete) {
				if(complete) {
					checkService(serviceId);
				} else {
					// Passes the field, not the parameter, so the default applet AID set in
					// savaData applies when the server sent none.
					downCapPage(serviceAID, ZGServiceProcessing.this.appletAID, downCAPPlugUrl);
				}
			}
		});
	}
	
	/**
	 * A personalized card skips SEID and personalization and jumps to 50 percent; otherwise
	 * progress starts at 10.
	 */
	public void checkService(final String ServiceId) {
		checkServiceInit(serviceAID, ServiceId, new CheckServicePersonalCallBack() {
			@Override
			public void exist(boolean exist) {
				if(exist) {
					currentProgressing = 50;
					serviceCallBack.onProgressing(currentProgressing);
					openServiceRequest(activity, true, serviceCallBack);
				} else {
					currentProgressing = 10;
					serviceCallBack.onProgressing(currentProgressing);
					openServiceRequest(activity, false, serviceCallBack);
				}
			}
		});
	}
	
	/**
	 * Runs the select command, then the read, on a background thread; the check passes when the
	 * read returns a non-empty string. An IOException leaves the result "", which reports false.
	 */
	public void checkHasCapPageTask(final String aid, final String ServiceId, final CheckServiceExistCallBack checkServiceExistCallBack) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog("检查服务中");
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String simNo = "";
				try {
					String result1 = SIMCardUtil.getInstance().sendApduCommand(aid,
							"00A40000023F01");
					// If the select returns "", the read is skipped and the result stays "".
					if (!result1.equals("")) {
						simNo = SIMCardUtil.getInstance().sendApduCommand(aid, "00b0950c08");
					}
				} catch (IOException e) {
				}
				return simNo;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				System.out.println("--result--检查是否有cap-->" + result);
				
				dismissDialog();
				// The channel is closed here on the UI thread after every check, whatever the
				// result.
				SIMCardUtil.getInstance().closeChannel();
				boolean flag = true;
				if(result.equals(""))
					flag = false;
				checkServiceExistCallBack.exist(flag);
			}
			
		};
		task.execute();
	}
	
	/**
	 * Uses the same two commands as checkHasCapPageTask but is stricter: an empty read or the
	 * all-zero value counts as not personalized, and any Exception also yields FAIL.
	 */
	public void checkServiceInit(final String aid, final String ServiceId, final CheckServicePersonalCallBack checkServicePersonalCallBack) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String s = FAIL;
				try {
					String simNo = "";
					String result1 = SIMCardUtil.getInstance().sendApduCommand(aid,
							"00A40000023F01");
					if (!result1.equals("")) {
						simNo = SIMCardUtil.getInstance().sendApduCommand(aid, "00b0950c08");
					}
					if (simNo.equals("") || simNo.equals("0000000000000000")) {
						
					} else {
						return SCC;
					}
				} catch (Exception e) {
				}

				return s;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				SIMCardUtil.getInstance().closeChannel();
				boolean flag = true;
				// Only SCC reaches the callback as true; FAIL and null both give false.
				if(result == null || result.equals(FAIL))
					flag = false;
				checkServicePersonalCallBack.exist(flag);
			}
		};
		task.execute();
	}
	
	/**
	 * 开通服务请求
	 */
	public void openServiceRequest(Activity mActivity, final boolean isPersonal, final ServiceCallBack callBack) {
		// Replaces the stored callback and activity, so later steps report to the ones passed
		// here.
		serviceCallBack = callBack;
		activity = mActivity;
		
		String imei = PhoneHelper.instance(activity).getIMEI();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", account);
		params.put("Token", token);
		// RqstType 1 asks for CenterSeq and Random; the confirm to the same URL uses 2.
		params.put("RqstType", ONE);
		params.put("ServiceId", serviceId);
		params.put("Imei", imei);
		params.put("ThirdChannel", "");
		params.put("DeviceID", "");
		
		// Serializes the map with Gson and parses it into a JSONObject, because the post helper
		// takes a JSONObject.
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		VolleyNetworkHelper.doPostResultJson(activity, ServiceUrlConstant.OPEN_SERVICE_REQUEST, JS, "申请开通服务中", new VolleyNetworkHelper.PostResponseCallBack() {
			
			@Override
			public void SuccResponse(String result) {
				OpenServiceRequestResponse response = GsonTools.getData(result, OpenServiceRequestResponse.class);
				
				if(response != null) {
					// Both values are needed later, so a response missing either one fails the
					// flow here.
					if(StringUtils.isEmpty(response.CenterSeq) || StringUtils.isEmpty(response.Random)) {
						ToastUtils.showToast(activity, activity.getString(R.string.data_exception), Toast.LENGTH_LONG);
						serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
					} else {
						CenterSeq = response.CenterSeq;
						Random = response.Random; 
						// isPersonal true means personalization is already done, so the flow goes
						// straight to reading the card number.
						if(isPersonal) {
							getSIMNO(userID, account, CenterSeq);
						} else {
							// 检测seid
							checkSeid();
						}
					}
				} else {
					ToastUtils.showToast(activity, activity.getString(R.string.data_exception), Toast.LENGTH_LONG);
					serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
				}
			}
			
			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(activity, OPEN_SERVICE_FAIL, Toast.LENGTH_LONG);
				serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
			}
			
			@Override
			public void LogoutResponse() {
			}
			
			@Override
			public void ErrorResponse(String code, String msgs) {
				ToastUtils.showToast(activity, msgs, Toast.LENGTH_LONG);
				serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
			}
		}, true);
	}
	
	/**
	 * 开通服务最终确认
	 */
	public void openServiceConfirm(Context context, final String UserID, final String Account, String simNo,
			String centerSeq, String imei, final String operationReult, final String errorMsg, final ServiceCallBack callBack) {
		
		// Posts the final result to the same URL as the request, with RqstType 2, CardNO and the
		// CenterSeq from the request.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);
		params.put("Account", Account);
		params.put("RqstType", TWO);
		params.put("CardNO", simNo);
		params.put("CenterSeq", centerSeq);
		params.put("Imei", imei);
		params.put("OperationReult", operationReult);
		params.put("SessionID", "");
		params.put("ThirdChannel", "");

		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Only a success confirmation passes a loading message; failures pass null.
		String showMsg = null;
		if(operationReult.equals(OPEN_SCC)) {
			showMsg = "开通服务确认中";
		}
		
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.OPEN_SERVICE_REQUEST, JS, showMsg, new VolleyNetworkHelper.PostResponseCallBack() {
			
			@Override
			public void SuccResponse(String result) {
				// The outcome depends on operationReult alone, not on the response body; a failed
				// open stays failed even when the confirm post succeeds.
				if(operationReult.equals(OPEN_SCC)) {
					callBack.result(SCC, OPEN_SERVICE_SCC);
				} else {
					callBack.result(FAIL, errorMsg);
				}
			}
			
			@Override
			public void NetErrorResponse() {
				// Toasts on the activity field rather than the context parameter.
				ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
				if(operationReult.equals(OPEN_SCC)) {
					callBack.result(FAIL, OPEN_SERVICE_FAIL);
				} else {
					callBack.result(FAIL, errorMsg);
				}
			}
			
			@Override
			public void LogoutResponse() {
			}
			
			@Override
			public void ErrorResponse(String code, String msg) {
				if(operationReult.equals(OPEN_SCC)) {
					ToastUtils.showToast(activity, msg, Toast.LENGTH_LONG);
					callBack.result(FAIL, OPEN_SERVICE_FAIL);
				} else {
					callBack.result(FAIL, errorMsg);
				}
			}
		}, true);
	}
	
	/**
	 * Sends one record with device details, state and remark as a JSON array string under
	 * phoneUseInfos; every response callback is empty, so the upload never changes the flow.
	 */
	private static void uploadCardOperationState(final String UserID, final String ServiceId, final String state, final String msg) {
		Map<String, String> params = new HashMap<String, String>();

		List<Object> newList = new ArrayList<Object>();
		Map<String, Object> subParams = new HashMap<String, Object>();
		subParams.put("userId", UserID);
		subParams.put("serviceId", ServiceId);
		subParams.put("model", ApplicationController.getInstance().getOsBuild().getModel());
		subParams.put("manufacturer", ApplicationController.getInstance().getOsBuild().getManufacturer());
		subParams.put("sdk", ApplicationController.getInstance().getOsBuild().getSdk());
		subParams.put("release", ApplicationController.getInstance().getOsBuild().getRelease());
		subParams.put("appVersion", ApplicationController.getInstance().getOsBuild().getAppVersion());
		subParams.put("state", state);
		subParams.put("remark", msg);
		subParams.put("createTime", DateUtil.getNowDate());
		newList.add(subParams);

		params.put("phoneUseInfos", new JSONArray(newList).toString());

		VolleyNetworkHelper.doPostResultString(activity, ServiceUrlConstant.UPLOAD_USER_PHONE_INFO, params, null, new VolleyNetworkHelper.PostResponseCallBack() {
			
			@Override
			public void SuccResponse(String res) {
			}
			
			@Override
			public void NetErrorResponse() {
			}
			
			@Override
			public void LogoutResponse() {
			}
			
			@Override
			public void ErrorResponse(String code, String msg) {
			}
		}, true);

	}
	
	/**
	 * A SEID cached in preferences is reused; otherwise operators "0002" and "0001" store the
	 * ICCID as SEID, and "0000" fetches one through getMobileSeid.
	 */
	private void checkSeid() {
		// seid
		String seid = SharePreferenceManager.instance().getSeId(activity);
		MyLog.print("seid--->" + seid);
		if(seid != null && !seid.equals("")) {
			servicePersonalization();
		} else {
			// 电信、联通用ICCID作为seid,移动需要单独获取
			if(ApplicationController.operator.equals("0002")
					|| ApplicationController.operator.equals("0001")) {
				seid = PhoneHelper.instance(activity).getICCID();
				SharePreferenceManager.instance().saveSeId(activity, seid);
				servicePersonalization();
			} else if(ApplicationController.operator.equals("0000")) {
				getMobileSeid();
			} 
		}
	}
	
	/**
	 * Both serviceAID and appletAID are needed for the SEID lookup, so missing either fails the
	 * flow before any dialog is shown.
	 */
	private void getMobileSeid() {
		if(serviceAID == null || serviceAID.equals("") || appletAID == null || appletAID.equals("")) {
			serviceCallBack.result(FAIL, "数据有误,开通服务失败");
			return;
		}
		
		sfDialog = ProgressDialogUtils.showCustomProgrssDialog(activity, "获取信息中...", true);
		
		GetMobileSeid.instance(activity).getSEID(serviceAID, appletAID, new MobileCAPToolCallBack() {
			
			@Override
			public void result(String code, String msg) {
				
				if(sfDialog != null && sfDialog.isShowing())
					sfDialog.dismiss();
				
				// On success the SEID is read back from preferences and saved again before
				// personalization starts.
				if(code.equals(SCC)) {
					String SEID = SharePreferenceManager.instance().getSeId(activity);
					SharePreferenceManager.instance().saveSeId(activity, SEID);
					servicePersonalization();
				} else if(code.equals("0001")){
					serviceCallBack.result(FAIL, "获取移动SEID失败，请从'和包'启动应用");
				}
			}
		});
	}
	
	/**
	 * 开始个人化
	 */
	private void servicePersonalization() {
		// 20%
		currentProgressing = 20;
		// From here ZGPersonalization drives the progress, and its updates and finish flag are
		// passed straight to the caller's callback.
		serviceCallBack.onProgressing(currentProgressing);
		
		// Random and CenterSeq come from the open-request response, so this step must follow
		// openServiceRequest.
		ZGPersonalization.instance(activity).personal(activity, auxiliarySecurityDomainAID, 
				serviceAID, appletAID, cityCode, userID, account, Random, CenterSeq, new PersonalizationCallBack() {
			
			@Override
			public void result(String code, String msg) {
				MyLog.print("自贡手机一卡通个人化返回--->" + code + "---msg--->" + msg);
				personalizationOvre(code, msg);
			}

			@Override
			public void onProgressing(int currentProgress) {
				serviceCallBack.onProgressing(currentProgress);
			}
			
			@Override
			public void progressFinished(boolean isSuccess) {
				serviceCallBack.progressFinished(isSuccess);
			}
		});
	}
	
	/**
	 * Closes the channel, then either reads the card number on success or confirms failure with
	 * the personalization code as OperationReult. Example: code "3" sends msg "…(错误代码:3)", state
	 * 1, and uploads "错误码:3;错误信息:更新主控秘钥初始化卡片失败".
	 */
	private void personalizationOvre(String code, String msg) {
		SIMCardUtil.getInstance().closeChannel();
		int state = 2;
		// 个人化成功
		if(code.equals(SCC)) {
			// 获取卡号
			state = 2;
			getSIMNO(userID, account, CenterSeq);
		} else {
			state = 1;
			msg = msg + "(错误代码:" + code + ")";
			// 确认开通服务(失败)
			String imei = PhoneHelper.instance(activity).getIMEI();
			openServiceConfirm(activity, userID, account, "",
					CenterSeq, imei, code, msg, serviceCallBack);
		}
		
		// Runs for success too: for SCC "0000" no branch matches, so the upload remark is
		// "错误码:0000;错误信息:" with nothing after it.
		String errorMsg = getErrorMsg(code);
		// 更新状态
		uploadCardOperationState(userID, serviceId, state + "",	errorMsg);
	}
	
	/**
	 * Maps the codes "2" to "12" to a detail text; any other code leaves the detail part empty.
	 */
	private String getErrorMsg(String code) {
		String msg = "错误码:" + code + ";错误信息:";
		if(code.equals("2")) {
			msg = msg + "获取移动SEID失败";
		} else if (code.equals("3")) {
			msg = msg + "更新主控秘钥初始化卡片失败";
		} else if (code.equals("4")) {
			msg = msg + "获取主控秘钥MAC失败";
		} else if (code.equals("5")) {
			msg = msg + "服务器返回的主控秘钥写卡MAC有误，不能用于写卡（有数据为空、或其他异常数据）";
		} else if (code.equals("6")) {
			msg = msg + "主控秘钥MAC写卡失败";
		} else if (code.equals("7")) {
			msg = msg + "更新 ：维护密钥更新或充值密钥更新或消费密钥更新或PIN重装密钥更新或PIN解锁密钥更新或TAC密钥更新，初始化卡片失败";
		} else if (code.equals("8")) {
			msg = msg + "更新 公共信息文件或个人信息文件 ，初始化卡片失败";
		} else if (code.equals("9")) {
			msg = msg + "获取其他写卡秘钥或公共信息文件或个人信息文件MAC失败";
		} else if (code.equals("10")) {
			msg = msg + "服务器返回 其他秘钥或公共信息文件或个人信息文件写卡mac有误，不能用于写卡（有数据为空、或其他异常数据）";
		} else if (code.equals("11")) {
			msg = msg + "更新 其他秘钥或更新公共信息文件或更新个人信息文件，写卡失败";
		} else if (code.equals("12")) {
			msg = msg + "获取移动SEID失败，请从'和包'启动应用";
		} 
		return msg;
	}
	
	/**
	 * Reads the card number and always finishes with a confirm: an empty read confirms FAIL with
	 * an empty CardNO, and a non-empty read confirms OPEN_SCC with that number.
	 */
	public void getSIMNO(final String userID, final String account, final String CenterSeq) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String simNo = "";
				try {
					// No select command is sent first; the read goes straight to serviceAID. On an
					// IOException the result is "", and the confirm is sent as a failure.
					simNo = SIMCardUtil.getInstance().sendApduCommand(serviceAID,
							"00b0950c08");
				} catch (IOException e) {
				}
				return simNo;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Closed before the confirm, because the confirm makes no more APDU calls.
				SIMCardUtil.getInstance().closeChannel();
				String imei = PhoneHelper.instance(activity).getIMEI();
				if (StringUtils.isEmpty(result)) {
					openServiceConfirm(activity, userID, account, "", CenterSeq, imei, FAIL, OPEN_SERVICE_FAIL, serviceCallBack);
					return;
				}
				System.out.println("卡号--->" + result);
				// 确认开通服务(成功)
				openServiceConfirm(activity, userID, account, result,
						CenterSeq, imei, OPEN_SCC, OPEN_SERVICE_SCC, serviceCallBack);
			}
		};
		task.execute();
	}
	
	/**
	 * Reads the operator code and stores it in ApplicationController.operator, where checkSeid
	 * later reads it. "0000" downloads through MobileCAPTool, "0002" opens a download Activity,
	 * and "0001" or any other code only shows a notice.
	 */
	private void downCapPage(String appAID, String appletAID, final String downCAPPlugUrl) {
		String operator = PhoneHelper.instance(activity).getOperatorInformation();
		ApplicationController.operator = operator;
		if (operator.equals("0000")) {
			MobileCAPTool.instance(activity).downMobileCap(appAID, appletAID,
					new MobileCAPToolCallBack() {
						public void result(String code, String msg) {
							if (code.equals(SCC)) {
								// Turns the tool's SCC into DOWN_CAP_SCC so the caller does not
								// take a finished download for an opened service; other codes pass
								// through unchanged.
								serviceCallBack.result(DOWN_CAP_SCC, msg);
							} else {
								serviceCallBack.result(code, msg);
							}
						}
					});
		} else if (operator.equals("0002")) {
			try {

				// The Activity is loaded by name; if it cannot be found or started, the exception
				// is caught and only a toast is shown.
				Class<?> cls = Class
						.forName("com.pelberex.onekiss.activity.DownTelecomCapActivity");
				Intent intent = new Intent(activity, cls);
				intent.putExtra(DOWN_CAP_PLUG_URL, downCAPPlugUrl);
				// The result comes back to the calling Activity under REQUEST_CODE 10; nothing
				// here waits for it.
				activity.startActivityForResult(intent, REQUEST_CODE);
			} catch (Exception e) {
				ToastUtils.showToast(activity, "启动应用下载组件失败",
						Toast.LENGTH_LONG);
				System.out.println("e--->" + e.getMessage());
			}
		} else if (operator.equals("0001")) {
			showNoticeDialog(FAIL, NOTICE);
		} else {
			showNoticeDialog(FAIL, UNKNOW_SIM_STATE);
		}
	}
	
	/**
	 * Reports FAIL with the shown message only when the user confirms; cancelling reports nothing.
	 */
	private void showNoticeDialog(final String code, final String msg) {
		MyDialog.showMsgDialog(activity, null, msg, false, false,
				new MyDialog.DialogBtnCallBack() {

					@Override
					public void confirmCallBack() {
						serviceCallBack.result(FAIL, msg);
					}

					@Override
					public void cancelCallBack() {
					}
		});
	}
	
	public void closeService() {
		
	}
	
	// =========================================其他=======================================
	
	private void showDialog(String msg) {
		// A second call before dismissDialog overwrites the reference, and the earlier dialog can
		// no longer be hidden here.
		m_customProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(activity, msg, true);
	}
	
	private void dismissDialog() {
		ProgressDialogUtils.hideCustomProgressDialog(m_customProgrssDialog);
		m_customProgrssDialog = null;
	}
}
