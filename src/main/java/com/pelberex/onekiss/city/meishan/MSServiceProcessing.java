/*
 * Opens a card service on a SIM secure element in several asynchronous steps, with each step
 * starting the next from its callback. openService stores the parameters and reads from the card
 * to see whether the service package is present. If the package is missing, downCapPage starts an
 * operator-specific download. If it is present, checkService reads again to see whether the card
 * is already personalized, and openServiceRequest then asks the server for CenterSeq and Random. A
 * card that is not yet personalized first gets an SEID and goes through MSPersonalization. In both
 * cases the flow ends by reading the card number and posting a confirmation, and every outcome
 * reaches the caller as a code and a progress value through ServiceCallBack. Everything lives on
 * one shared instance and a static Activity, so savaData must run before the later steps, which
 * read its fields.
 */
package com.pelberex.onekiss.city.meishan;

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

public class MSServiceProcessing {
	
	/**
	 * Request code for starting the download Activity with startActivityForResult; the result goes
	 * to the launching Activity's onActivityResult, and this class does not read it.
	 */
	public static final int REQUEST_CODE = 10;
	/**
	 * Result codes passed to ServiceCallBack.result: SCC for success, FAIL for failure, and
	 * DOWN_CAP_SCC when a package download succeeds; other download failures forward the download
	 * tool's own code.
	 */
	public static final String SCC = "0000";
	public static final String FAIL = "1111";
	public static final String DOWN_CAP_SCC = "2222";
	public static final String DOWN_CAP_PLUG_URL = "downCAPPlugUrl";
	private static final String ONE = "1";//开通
	private static final String TWO = "2";//开通确认
	/**
	 * OPEN_SCC is the OperationReult value for success; openServiceConfirm treats any other value
	 * as a failure code and reports the caller's error message.
	 */
	private static final String OPEN_SCC = "0";//开通成功
	
	/**
	 * One instance is shared by every caller, and the static activity is replaced on each
	 * instance() or savaData call, so dialogs, toasts and network calls use the Activity that was
	 * passed in most recently.
	 */
	private static MSServiceProcessing instance = null;
	public static Activity activity;
	
	private final String OPEN_SERVICE_SCC = "开通服务成功";
	private final String OPEN_SERVICE_FAIL = "开通服务失败";
	private final String SAVE_OPEN_SERVICE = "开通服务确认中";
	
	private final String NOTICE = "该服务暂不支持联通用户,敬请期待!";
	private final String UNKNOW_SIM_STATE = "SIM卡运营商未知,请检查!";
	private final String DATA_ERROR = "数据有误";
	private final String GET_SEID_ERROR = "获取seid失败";
	
	/**
	 * Progress dialog used only while getMobileSeid waits for its callback.
	 */
	SFProgrssDialog sfDialog;
	
	/**
	 * Static handle that lets dismissDialog hide the dialog that showDialog opened during the
	 * package check.
	 */
	private static SFProgrssDialog m_customProgrssDialog = null;
	
	private String auxiliarySecurityDomainAID;
	private String serviceAID;
	private String appletAID;
	private String cityCode;
	private String userID;
	private String account;
	private String token;
	private String serviceId;
	/**
	 * Filled only when openServiceRequest gets a response containing both values;
	 * servicePersonalization and every confirmation reuse them, and until then they stay empty.
	 */
	private String CenterSeq = "";
	private String Random = "";
	private ServiceCallBack serviceCallBack;
	/**
	 * Last progress percentage reported: 10 for a card that is not personalized, 50 for a
	 * personalized card, 20 when personalization starts; later values come from the
	 * personalization callback.
	 */
	private int currentProgressing = 0;
	
	private MSServiceProcessing() {
	}
	
	/**
	 * Creates the singleton lazily under the class lock; the static activity is overwritten even
	 * when the instance already exists.
	 */
	public static synchronized MSServiceProcessing instance(Activity activity) {
		if (instance == null) {
			instance = new MSServiceProcessing();
		}
		MSServiceProcessing.activity = activity;
		return instance;
	}
	
	/**
	 * Copies the arguments into the fields that later steps read; it has to run before
	 * checkService or openServiceRequest, which take their values only from these fields.
	 */
	public void savaData(Activity activity, String auxiliarySecurityDomainAID, String serviceAID,
			String appletAID, String CityCode, String userID, String account,
			String token,String RqstType, String serviceId, ServiceCallBack serviceCallBack) {
		MSServiceProcessing.activity = activity;
		this.auxiliarySecurityDomainAID = auxiliarySecurityDomainAID;
		this.serviceAID = serviceAID;
		this.appletAID = appletAID;
		this.cityCode = CityCode;
		this.userID = userID;
		this.account = account;
		this.token = token;
		this.serviceId = serviceId;
		this.serviceCallBack = serviceCallBack;
		// An empty appletAID is replaced by a fixed default AID, so getMobileSeid and
		// personalization get that default instead.
		if (StringUtils.isEmpty(appletAID)) {
			this.appletAID = "A0000006280000040000000001C30000";
		}
	}
	/**
	 * 开通服务
	 * @param activity
	 * @param downCAPPlugUrl
	 * @param auxiliarySecurityDomainAID
	 * @param serviceAID
	 * @param appletAID
	 * @param CityCode
	 * @param userID
	 * @param account
	 * @param token
	 * @param RqstType
	 * @param serviceId
	 * @param serviceCallBack
	 */
	public void openService(Activity activity, final String downCAPPlugUrl,final String auxiliarySecurityDomainAID, final String serviceAID,
			final String appletAID, String CityCode, String userID, String account,
			String token,String RqstType, final String serviceId, final ServiceCallBack serviceCallBack) {
		savaData(activity,auxiliarySecurityDomainAID,serviceAID,appletAID, CityCode,  userID,  account, token, RqstType,  serviceId,  serviceCallBack);
		// This callback passes the stored appletAID, so downCapPage also sees the default that
		// savaData substitutes.
		checkHasCapPageTask(serviceAID, serviceId, new CheckServiceExistCallBack() {
			@Override
			public void exist(boolean complete) {
				// complete is true when the card gave a non-empty reply, so the flow goes on to
				// the personalization check; otherwise the package is downloaded first.
				if (complete) {
					checkService(serviceId);
				} else {
					downCapPage(serviceAID,MSServiceProcessing.this.appletAID,downCAPPlugUrl);
				}	
			}
		});
	}
	
	/**
	 * A second read decides the branch; both branches call openServiceRequest and differ only in
	 * isPersonal and in the first progress value reported.
	 */
	public void checkService(String ServiceId) {
		checkServiceInit(serviceAID,ServiceId,new CheckServicePersonalCallBack() {
			@Override
			public void exist(boolean exist) {
				if (exist) {//个人化
					currentProgressing = 50;
					serviceCallBack.onProgressing(currentProgressing);
					openServiceRequest(activity,true, serviceCallBack);
				} else {//未开通过
					currentProgressing = 10;
					serviceCallBack.onProgressing(currentProgressing);
					openServiceRequest(activity,false, serviceCallBack);
				}
			}
		});
	}	
	
	/**
	 * Reads from the applet selected by aid on a background thread while a progress dialog is
	 * shown; ServiceId is not used in the read.
	 */
	public void  checkHasCapPageTask(final String aid,final String ServiceId,final CheckServiceExistCallBack checkServiceExistCallBack) {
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
					// An IOException is swallowed and simNo stays "", so a failed read is treated
					// the same as a missing package.
					simNo = SIMCardUtil.getInstance().sendApduCommand(aid, "00b0950c08");
				} catch (IOException e) {
				}
                return simNo;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                System.out.println("--result--检查是否有cap-->" + result);
                dismissDialog();
                // The channel is closed on the UI thread before the callback runs, so the next
                // step's card access starts on a new channel.
                SIMCardUtil.getInstance().closeChannel();
                // Any non-empty reply counts as present whatever its content; only "" gives false.
                boolean flag = true;
                if (result.equals("")) {
                	flag = false;
                }  
				checkServiceExistCallBack.exist(flag);	
            }
        };
        task.execute();
	}
	
	/**
	 * 检查服务是否已个人化
	 */
	public void checkServiceInit(final String aid, final String ServiceId, final CheckServicePersonalCallBack checkServicePersonalCallBack) {
        // Same read as the package check, but stricter: "" gives FAIL, a reply of sixteen zero
        // digits gives FAIL, and any other reply gives SCC, which reaches the callback as true.
        // Any Exception, not only IOException, leaves the result at FAIL.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected String doInBackground(Void... params) {
            	String s = FAIL;
            	try {
            		String simNo = SIMCardUtil.getInstance().sendApduCommand(aid, "00b0950c08");
            		if(simNo.equals("") || simNo.equals("0000000000000000")){
            			s = FAIL;
            		}else{
            			s = SCC;
            		}
				} catch (Exception e) {
				}
            	return s;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                SIMCardUtil.getInstance().closeChannel();
                boolean complete = false;
                if (result == null || result.equals(FAIL)) {
					complete = false;
				} else {//0000
					complete = true;
				}
				checkServicePersonalCallBack.exist(complete);	
            }
        };
        task.execute();
	}
	
	/**
	 * 开通服务请求
	 * @param mActivity
	 * @param isPersonal
	 * @param callBack
	 */
	public void openServiceRequest(Activity mActivity, final boolean isPersonal, final ServiceCallBack callBack) {
		// Replaces the stored callback and activity, then builds the open request; the Gson JSON
		// string is re-parsed into an org.json JSONObject because the helper's JSON post takes
		// that type.
		serviceCallBack = callBack;
		activity = mActivity;
		String imei = PhoneHelper.instance(activity).getIMEI();
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", account);
		params.put("Token", token);
		// RqstType is always ONE here whatever the value of isPersonal; TWO is sent only by
		// openServiceConfirm.
		params.put("RqstType", ONE); //1：开通 2：确认
		params.put("ServiceId", serviceId);
		params.put("Imei", imei);
		params.put("ThirdChannel", "");
		params.put("DeviceID","");
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(activity, ServiceUrlConstant.OPEN_SERVICE_REQUEST, JS,"申请开通服务中",
				new VolleyNetworkHelper.PostResponseCallBack() {
					@Override
					public void SuccResponse(String result) {
						OpenServiceRequestResponse response = GsonTools.getData(result, OpenServiceRequestResponse.class);
						if (response != null) {
							// The response must carry both CenterSeq and Random; if either is
							// empty the flow stops with a toast and FAIL, and the fields keep
							// their old values.
							if (StringUtils.isEmpty(response.CenterSeq) || StringUtils.isEmpty(response.Random)) {
								ToastUtils.showToast(activity, activity.getString(R.string.data_exception),Toast.LENGTH_LONG);
								serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
							} else {
								CenterSeq = response.CenterSeq;
								Random = response.Random;
								// A personalized card skips SEID lookup and key update and goes
								// straight to reading the card number and confirming; a card that
								// is not personalized resolves its SEID first.
								if (isPersonal) {
									getSIMNO(userID, account,CenterSeq);
								} else {
									checkSeid();
								}
							}
						}else{
							ToastUtils.showToast(activity, activity.getString(R.string.data_exception),Toast.LENGTH_LONG);
							serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
						}
					}

					@Override
					public void ErrorResponse(String code, String msgs) {
						ToastUtils.showToast(activity, msgs, Toast.LENGTH_LONG);
						serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
					}
					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(activity, OPEN_SERVICE_FAIL, Toast.LENGTH_LONG);
						serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
					}
					@Override
					public void LogoutResponse() {
						
					}
				},true);
	}
	/**
	 * 开通服务确认
	 * @param context
	 * @param UserID
	 * @param Account
	 * @param simNo
	 * @param centerSeq
	 * @param imei
	 * @param operationReult
	 * @param errorMsg
	 * @param callBack
	 */
	public void openServiceConfirm(final Context context, String UserID, String Account, String simNo, String centerSeq, String imei, 
			final String operationReult, final  String errorMsg, final ServiceCallBack callBack) {
		// Posts the confirmation (RqstType TWO) to the same URL as the open request. The outcome
		// reported to the caller depends on operationReult and not on the body the server returns:
		// for example, "0" with a successful post gives SCC, while "6" gives FAIL with errorMsg
		// whether or not the post succeeds.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);
		params.put("Account", Account);
		params.put("RqstType", TWO); //1：开通 2：确认
		params.put("CardNO", simNo);
		params.put("CenterSeq", centerSeq);
		params.put("Imei", imei);
		params.put("OperationReult", operationReult); //成功=0,失败为错误码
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
		// A loading text is shown only for a success confirmation; failure confirmations pass null
		// in its place.
		String showMsg = SAVE_OPEN_SERVICE;
		if (!operationReult.equals(OPEN_SCC)) {
			showMsg = null;
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.OPEN_SERVICE_REQUEST, JS,showMsg,
				new VolleyNetworkHelper.PostResponseCallBack() {
			@Override
			public void SuccResponse(String result) {
				// The response body is not parsed; only the fact that the post succeeded matters
				// here.
				if (operationReult.equals(OPEN_SCC)) {
					callBack.result(SCC, OPEN_SERVICE_SCC);
				} else {
					callBack.result(FAIL, errorMsg);
				}
			}

			@Override
			public void ErrorResponse(String code, String msg) {
				// On the success path a server error is shown as a toast and reported as a
				// failure.
				if (operationReult.equals(OPEN_SCC)) {
					ToastUtils.showToast(activity, msg, Toast.LENGTH_LONG);
					callBack.result(FAIL, OPEN_SERVICE_FAIL);
				} else {
					callBack.result(FAIL, errorMsg);
				}
			}
			
			@Override
			public void NetErrorResponse() {
				// A network error always shows a toast, unlike ErrorResponse, which shows one only
				// on the success path.
				ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
				if (operationReult.equals(OPEN_SCC)) {
					callBack.result(FAIL, OPEN_SERVICE_FAIL);
				} else {
					callBack.result(FAIL, errorMsg);
				}
			}
			
			@Override
			public void LogoutResponse() {
				
			}
		},true);
	}
	
	
	
	/**
	 * 上传下载信息
	 * @param UserID
	 * @param ServiceId
	 * @param state
	 * @param msg
	 */
	private static void uploadCardOperationState(String UserID,String ServiceId, String state, String msg) {
		// Wraps one record, made of device details from ApplicationController plus the state and
		// remark, in a one-element list. The list is serialized with fastjson as the string value
		// of phoneUseInfos and posted as form parameters. Every response callback is empty, so the
		// upload never changes the flow.
		Map<String, String> params = new HashMap<String, String>();
		List<Object> newList = new ArrayList<Object>();
		Map<String, Object> subParams = new HashMap<String, Object>();
		subParams.put("userId", UserID);
		subParams.put("serviceId", ServiceId);
		subParams.put("model", ApplicationController.getInstance().getOsBuild().getModel());
		subParams.put("manufacturer",ApplicationController.getInstance().getOsBuild().getManufacturer());
		subParams.put("sdk", ApplicationController.getInstance().getOsBuild().getSdk());
		subParams.put("release", ApplicationController.getInstance().getOsBuild().getRelease());
		subParams.put("appVersion",ApplicationController.getInstance().getOsBuild().getAppVersion());
		subParams.put("state", state);
		subParams.put("remark", msg);
		subParams.put("createTime", DateUtil.getNowDate());
		newList.add(subParams);
		params.put("phoneUseInfos", new JSONArray(newList).toString());
		VolleyNetworkHelper.doPostResultString(activity,ServiceUrlConstant.UPLOAD_USER_PHONE_INFO, params, null,new VolleyNetworkHelper.PostResponseCallBack() {
			@Override
			public void SuccResponse(String res) {
			}
			
			@Override
			public void ErrorResponse(String code, String msg) {	
			}

			@Override
			public void NetErrorResponse() {
			}
			
			@Override
			public void LogoutResponse() {
				
			}
		},true);
	}
	
	
	
	/**
	 * Uses the SEID cached in preferences when it is non-empty; otherwise operator codes "0001"
	 * and "0002" use the ICCID as the SEID and cache it, while "0000" fetches it through
	 * getMobileSeid.
	 */
	private void checkSeid() {
		String seid = SharePreferenceManager.instance().getSeId(MSServiceProcessing.activity);
		System.out.println("seid--->"+seid);
		System.out.println("ApplicationController.operator + seid);--->"+ApplicationController.operator);
		if (seid != null && !seid.equals("")) {
			servicePersonalization();
		} else {
			// ApplicationController.operator is assigned in downCapPage in this class.
			if (ApplicationController.operator.equals("0002") || ApplicationController.operator.equals("0001")) {
				seid = PhoneHelper.instance(MSServiceProcessing.activity).getICCID();
				SharePreferenceManager.instance().saveSeId(MSServiceProcessing.activity, seid);
				servicePersonalization();
			} else if (ApplicationController.operator.equals("0000")) {
				getMobileSeid();
			}
		}
	}

	/**
	 * Needs both serviceAID and appletAID; if either is empty it reports FAIL with DATA_ERROR,
	 * GET_SEID_ERROR and OPEN_SERVICE_FAIL joined by commas and returns before showing a dialog.
	 */
	private void getMobileSeid() {
		System.out.println("serviceAID--->"+serviceAID);
		System.out.println("appletAID--->"+appletAID);
		if (serviceAID == null || serviceAID.equals("") || appletAID == null ||
				appletAID.equals("")) {
			serviceCallBack.result(FAIL,DATA_ERROR+","+GET_SEID_ERROR+","+OPEN_SERVICE_FAIL);
			return;
		}
		sfDialog = ProgressDialogUtils.showCustomProgrssDialog(activity, "获取信息中...", true);
		GetMobileSeid.instance(MSServiceProcessing.activity).getSEID(serviceAID, appletAID, new MobileCAPToolCallBack() {
			@Override
			public void result(String code, String msg) {
				if (sfDialog != null && sfDialog.isShowing()) {
					sfDialog.dismiss();
				}
				// On "0000" the SEID is read from preferences and saved back before
				// personalization continues; "0001" ends the flow with FAIL and a fixed message.
				if (code.equals("0000")) {
					String SEID = SharePreferenceManager.instance().getSeId(MSServiceProcessing.activity);
					SharePreferenceManager.instance().saveSeId(MSServiceProcessing.activity, SEID);
					servicePersonalization();
				} else if (code.equals("0001")) {
					serviceCallBack.result(FAIL,"获取移动SEID失败，请从'和包'启动应用");
				}
			}
		});
	}
	
	/**
	 * Reports 20 percent, then hands every stored value, including CenterSeq and Random, to
	 * MSPersonalization.updateKey; progress and finish events are forwarded unchanged, and the
	 * final code goes to personalizationOvre.
	 */
	private void servicePersonalization() {
		currentProgressing = 20;
		serviceCallBack.onProgressing(currentProgressing);
		MSPersonalization.instance(MSServiceProcessing.activity).updateKey(MSServiceProcessing.activity, auxiliarySecurityDomainAID, serviceAID, appletAID, serviceId,
				cityCode, userID, account, token, CenterSeq, Random,
				new PersonalizationCallBack() {
					@Override
					public void result(String code, String msg) {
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
	 * 个人化完成以后
	 * @param code
	 * @param msg
	 */
	private void personalizationOvre(String code, String msg) {
		// Closes the card channel first. Code "0000" records state 2 and continues to getSIMNO for
		// a success confirmation. Any other code records state 1 and confirms with that code as
		// OperationReult, with the code appended to the message: code "6" with msg "x" gives
		// "x(错误代码:6)".
		SIMCardUtil.getInstance().closeChannel();
		int state = 0;
		if (code.equals("0000")) {
			state = 2;
			getSIMNO(userID,account,CenterSeq);
		} else {
			state = 1;
			String imei = PhoneHelper.instance(activity).getIMEI();
			openServiceConfirm(MSServiceProcessing.activity, userID, account, "", CenterSeq, imei, code, msg +"(错误代码:"+code+")", serviceCallBack);
		}
		// The upload starts right after the confirmation or card read has been started, without
		// waiting for it to finish, and it is sent on success as well as failure.
		String errorMsg = getErrorMsg(code);
		uploadCardOperationState(userID,serviceId, state+"", errorMsg);
	}
	
	/**
	 * 根据错误码生成错误信息
	 * @param code
	 * @return
	 */
	private String getErrorMsg(String code) {
		String msg = "错误码:" + code + ";错误信息:";
		if (code.equals("2")) {
			msg += "获取移动SEID失败";
		} else if (code.equals("3")) {
			msg += "更新主控秘钥初始化卡片失败";
		} else if (code.equals("4")) {
			msg += "获取主控秘钥MAC失败";
		}  else if (code.equals("5")) {
			msg += "服务器返回的主控秘钥写卡MAC有误，不能用于写卡（有数据为空、或其他异常数据）";
		} else if (code.equals("6")) {
			msg += "主控秘钥MAC写卡失败";
		} else if (code.equals("7")) {
			msg += "更新 ：维护密钥更新或充值密钥更新或消费密钥更新或PIN重装密钥更新或PIN解锁密钥更新或TAC密钥更新，初始化卡片失败";
		} else if (code.equals("8")) {
			msg += "更新 公共信息文件或个人信息文件 ，初始化卡片失败";
		} else if (code.equals("9")) {
			msg += "获取其他写卡秘钥或公共信息文件或个人信息文件MAC失败";
		} else if (code.equals("10")) {
			msg += "服务器返回 其他秘钥或公共信息文件或个人信息文件写卡mac有误，不能用于写卡（有数据为空、或其他异常数据）";
		} else if (code.equals("11")) {
			msg += "更新 其他秘钥或更新公共信息文件或更新个人信息文件，写卡失败";
		} else if (code.equals("12")) {
			msg += "获取移动SEID失败，请从'和包'启动应用";
		}
		return msg;
	}
	
	/**
	 * 获取卡卡号
	 */
	public void getSIMNO(final String userID, final String account, final String CenterSeq) {
        // Reads the card number from the serviceAID applet; the parameters shadow the fields of
        // the same names. An IOException becomes null, a null or empty reply ends the flow with
        // FAIL, and any other reply is sent as CardNO in a success confirmation.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
			protected String doInBackground(Void... params) {
            	String simNo = "";
				try {
					simNo = SIMCardUtil.getInstance().sendApduCommand(serviceAID, "00b0950c08");
				} catch (IOException e) {
					simNo = null;
				}
                return simNo;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

				SIMCardUtil.getInstance().closeChannel();
				if (StringUtils.isEmpty(result)) {
					serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
					return;
				}
				String imei = PhoneHelper.instance(MSServiceProcessing.activity).getIMEI();
				System.out.println("卡号--->"+result);
				openServiceConfirm(MSServiceProcessing.activity, userID, account, result, CenterSeq, imei,OPEN_SCC, OPEN_SERVICE_SCC,serviceCallBack);
            }
        };
        task.execute();
  }
	
	/**
	 * 下载开通
	 */
	private void downCapPage(String appAID, String appletAID, String downCAPPlugUrl) {
		// Works out the operator and stores it globally so that a later checkSeid can choose how
		// to get the SEID.
		String operator = PhoneHelper.instance(activity).getOperatorInformation();
		ApplicationController.operator = operator;
		if (operator.equals("0000")) {
			MobileCAPTool.instance(activity).downMobileCap(appAID, appletAID, new MobileCAPToolCallBack() {
				@Override
				public void result(String code, String msg) {
					// A successful download is reported as DOWN_CAP_SCC, so the caller can tell a
					// finished download from a finished opening; failure codes are passed through
					// as received.
					if (code.equals("0000")) { //SCC
						serviceCallBack.result(DOWN_CAP_SCC, msg);
					} else { //FAIL
						serviceCallBack.result(code, msg);
					}
				}
			});
		} else if (operator.equals("0002")) {
			try {
				// The download Activity is loaded by class name; if loading or starting it fails,
				// only a toast is shown.
				Class<?> c = Class
						.forName("com.pelberex.onekiss.activity.DownTelecomCapActivity");
				Intent intent = new Intent(activity, c);
				intent.putExtra(DOWN_CAP_PLUG_URL, downCAPPlugUrl);
				activity.startActivityForResult(intent, REQUEST_CODE);
			} catch (Exception e) {
				ToastUtils.showToast(activity, "启动应用下载组件失败", Toast.LENGTH_LONG);
				System.out.println("e--->"+e.getMessage());
			}
		} else if (operator.equals("0001")) {
			// Both unsupported-operator branches show a dialog, and FAIL is reported only when the
			// user confirms it.
			showNoticeDialog(FAIL, NOTICE);
		} else {
			showNoticeDialog(FAIL, UNKNOW_SIM_STATE);
		}
	}
	/**
	 * 提示对话框
	 * @param code
	 * @param msg
	 */
	private void showNoticeDialog(final String code, final String msg) {
		// Confirming always reports FAIL with the dialog text, whatever code is passed in;
		// cancelling reports nothing.
		MyDialog.showMsgDialog(activity, null, msg,
				false, false, new MyDialog.DialogBtnCallBack() {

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
	
	private void showDialog(String msg) {
		m_customProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(
				activity, msg, true);
	}

	/**
	 * The reference is cleared after hiding, so a later showDialog stores a new dialog.
	 */
	private void dismissDialog() {
		ProgressDialogUtils.hideCustomProgressDialog(m_customProgrssDialog);
		m_customProgrssDialog = null;
	}
	
}
