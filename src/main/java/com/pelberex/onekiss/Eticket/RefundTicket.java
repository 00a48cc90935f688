/*
 * Runs an e-commerce ticket refund as a chain of asynchronous steps: it reads the card number from
 * the SIM applet, posts a refund application, and shows the refundable amount in a confirmation
 * dialog. After confirmation it initializes the card load, posts the refund request with the
 * card's initialization fields, writes the returned MAC to the card and posts a confirmation.
 * Progress lives in static fields set by refundTicket and refreshed by returnConfirm, so starting
 * a new refund overwrites the previous one's context, credentials and callback. Failures report
 * FAIL through the callback and declining the dialog reports CANCEL. returnConfirm is public and
 * takes every value it needs as arguments, so it can be called without the earlier steps.
 */
package com.pelberex.onekiss.Eticket;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.EPayBean;
import com.pelberex.onekiss.bean.GoodsInfo;
import com.pelberex.onekiss.bean.RefundGoodsRequest;
import com.pelberex.onekiss.bean.RefundTicketResponse;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.simCardtools.StringEncode;
import com.pelberex.onekiss.util.CommonUtils;
import com.pelberex.onekiss.util.GsonTools;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电商退票
 */
public class RefundTicket {

	public static String REFUND_SCC_CODE = "0";
	public static String REFUND_FAIL_CODE = "1";
	/**
	 * Codes handed to RefundTicketCallBack.result: writeCardTask confirms with SCC, failed steps
	 * report FAIL, and declining the confirmation dialog reports CANCEL.
	 */
	public static String SCC = "0000";
	public static String FAIL = "1111";
	public static String CANCEL = "2222";
	public static String REFUND_SCC = "申请退票成功";

	private static String WRITE_FAIL_REFUND_FAIL = "写卡失败,退票失败";
	private static String REFUND_CANCEL = "放弃退票";
	private static String INIT_CARD_FALIL = "初始化卡片失败";
	private static String INIT_CARD_ING = "初始化卡片中...";
	private static String REQUEST_MSG = "请求退票中...";
	private static String REFUND_ING = "正在退票...";
	private static String SAVE_REFUND_MSG = "保存退票信息...";
	private static String DATA_ERR = "获取卡片内数据异常";
	private static String TIPS = "可退金额为0元";

	/**
	 * Shared by every step for toasts, dialogs and requests; the response handlers in
	 * returnConfirm replace it with the context passed there.
	 */
	private static Context context;
	private static String AID = "";
	private static String userID = "";
	private static String account = "";
	private static String token = "";
	private static String serviceId = "";
	private static String simNo = "";

	/**
	 * Filled from the refund application response and reused by returnRequest, by the confirmation
	 * after the card write, and by saveAbnormalRefund.
	 */
	private static String centerSeq = "";
	private static String refundAmount = "";
	private static String refundOrderID = "";

	/**
	 * Holds the one progress dialog shown by showDialog so dismissDialog can hide it.
	 */
	private static SFProgrssDialog m_customProgrssDialog = null;

	private static RefundTicketCallBack callBack;

	/**
	 * The two parameters carry a result code and a message, whatever their names suggest.
	 */
	public interface RefundTicketCallBack {
		void result(String REFUND_SCC_CODE, String REFUND_SCC);
	}

	/**
	 * Must run before any task starts, because the tasks and callbacks read these statics instead
	 * of taking parameters.
	 */
	private static void saveData(Context mContext, String aid, String UserID, String Account, String Token, String ServiceId, RefundTicketCallBack
			call) {
		context = mContext;
		callBack = call;
		AID = aid;
		userID = UserID;
		account = Account;
		token = Token;
		serviceId = ServiceId;
	}

	public static void refundTicket(Context context, String AID, String UserID, String Account, String Token, String ServiceId, ArrayList<EPayBean>
			ePayBeans, RefundTicketCallBack callBack) {
		saveData(context, AID, UserID, Account, Token, ServiceId, callBack);
		// Returns at once; the outcome arrives later through callBack on one of the paths below.
		getSiMNoTask(ServiceId, ePayBeans);
	}

	/************************************************************************************
	 * 
	 * 异步获取卡号任务：
	 * 
	 ************************************************************************************/
	private static void getSiMNoTask(final String ServiceId, final ArrayList<EPayBean> ePayBeans) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				String sw = "";
				try {
					String cmd = "00b0950c08";
					// The card number is also kept in simNo because returnRequest sends it later
					// as CardId. An exception leaves sw empty, which onPostExecute reports as a
					// card initialization failure.
					simNo = SIMCardUtil.getInstance().sendApduCommand(AID, cmd);
					sw = simNo;
				} catch (Exception e) {
				}
				return sw;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The channel is closed whatever the outcome, since the next card access waits for
				// a network round trip and the user's confirmation.
				SIMCardUtil.getInstance().closeChannel();
				if (result.equals("")) {
					setCallBack(FAIL, INIT_CARD_FALIL, true);

				} else {
					// A null result means the Gson output could not be parsed into a JSONObject.
					JSONObject params = setApplyResData(ePayBeans, result, ServiceId);
					if (params == null) {
						setCallBack(FAIL, DATA_ERR, true);
					} else {
						applyRefundTicket(params);
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * 
	 * 退票申请
	 */
	private static void applyRefundTicket(JSONObject params) {
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.REFUND_APPLY, params, REQUEST_MSG, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(String result) {
				RefundTicketResponse response = GsonTools.getData(result, RefundTicketResponse.class);
				// All five fields must be non-empty before anything is stored; otherwise the step
				// ends with a data exception.
				if (response != null && !StringUtils.isEmpty(response.RefundAmount) && !StringUtils.isEmpty(response.RealRefundAmount)
						&& !StringUtils.isEmpty(response.Fee) && !StringUtils.isEmpty(response.CenterSeq) && !StringUtils
						.isEmpty(response.RefundOrderID)) {
					// refundAmount is kept raw and undivided because initWriteCardTask parses it
					// as an integer for the card command.
					refundAmount = response.RefundAmount;
					centerSeq = response.CenterSeq;
					refundOrderID = response.RefundOrderID;
					// Server amounts are divided by 100 for display in 元; for example, a
					// RealRefundAmount of "1250" becomes 12.5 before CommonUtils.getMoney formats
					// it.
					float amount = Float.parseFloat(response.RealRefundAmount) / 100;
					float Fee = Float.parseFloat(response.Fee) / 100;
					String amountStr = CommonUtils.getMoney(amount + "");
					String FeeStr = CommonUtils.getMoney(Fee + "");
					String dialogMsg = "实际可退：" + amountStr + "元," + "手续费：" + FeeStr + "元";
					shouRefundTicketDialog(dialogMsg, amount);
				} else {
					setCallBack(FAIL, context.getString(R.string.data_exception), true);
				}
			}

			@Override
			public void ErrorResponse(String code, String msg) {
				ToastUtils.showToast(context, msg, Toast.LENGTH_LONG);
				setCallBack(FAIL, context.getString(R.string.net_err), true);
			}

			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
				setCallBack(FAIL, context.getString(R.string.net_err), true);
			}
		});
	}

	/**
	 * 
	 * 初始化写卡任务
	 * 
	 */
	private static void initWriteCardTask() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context, INIT_CARD_ING);
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// A refundAmount that is not an integer throws, is caught below, and ends as
					// an empty result.
					int mo = Integer.parseInt(refundAmount);
					String money = StringEncode.hex10To16String(mo);
					// The hex amount is left-padded to 8 digits, so a result such as "4E2" becomes
					// "000004E2". A value already 8 or more digits long is left unchanged.
					int size = money.length();
					// 金额左补0至8位十六进制
					if (size < 8) {
						for (int i = 0; i < 8 - size; i++) {
							money = "0" + money;
						}
					}
					String cmd = "805001020b01" + money + "000100000001";
					String s = SIMCardUtil.getInstance().sendApduCommand(AID, cmd);
					// An empty card response is the failure signal that onPostExecute checks.
					if (!s.equals("")) {
						return s;
					} else {
						return "";
					}
				} catch (Exception e) {
				}
				return "";
			}

			@Override
			protected void onPostExecute(String initCardRes) {
				super.onPostExecute(initCardRes);
				dismissDialog();
				// On success the channel stays open for the write that follows. Every failure path
				// in returnRequest closes it, and writeCardTask closes it after writing.
				if (initCardRes.equals("")) {
					SIMCardUtil.getInstance().closeChannel();
					setCallBack(FAIL, INIT_CARD_FALIL, true);
				} else {
					returnRequest(initCardRes);
				}
			}
		};
		task.execute();
	}

	/**
	 * 退票请求
	 * 
	 */
	private static void returnRequest(String initCardRes) {
		String cardBalance;
		String transSerialNumber;
		String overdraftLimit;
		String keyVer;
		String algIdentify;
		String cardRandom;
		try {
			// The response is split by position: 8 hex characters of balance, 4 of serial number,
			// 6 of overdraft limit, 2 of key version, 2 of algorithm and 8 of random, 30 in all.
			// Anything after position 30 is ignored, and a shorter response throws into the catch
			// below.
			cardBalance = initCardRes.substring(0, 8);
			transSerialNumber = initCardRes.substring(8, 12);
			overdraftLimit = initCardRes.substring(12, 18);
			keyVer = initCardRes.substring(18, 20);
			algIdentify = initCardRes.substring(20, 22);
			cardRandom = initCardRes.substring(22, 30);
		} catch (Exception e) {
			SIMCardUtil.getInstance().closeChannel();
			ToastUtils.showToast(context, INIT_CARD_FALIL, Toast.LENGTH_SHORT);
			callBack.result(FAIL, INIT_CARD_FALIL);
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", account);
		params.put("Token", token);
		params.put("CenterSeq", centerSeq);
		params.put("CardId", simNo);
		params.put("RefundAmount", refundAmount);
		params.put("RefundOrderID", refundOrderID);

		params.put("CardBalance", cardBalance);
		params.put("TransSerialNumber", transSerialNumber);
		params.put("OverdraftLimit", overdraftLimit);
		params.put("KeyVer", keyVer);
		params.put("AlgIdentify", algIdentify);
		params.put("CardRandom", cardRandom);

		// A null result means the parameter map could not be turned into JSON, so the channel is
		// not used further on this path.
		JSONObject JS = handleUploadingData(params);
		if (JS == null) {
			callBack.result(FAIL, DATA_ERR);
		} else {
			VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.REFUND_REQUEST, JS, REQUEST_MSG, new VolleyNetworkHelper.PostResponseCallBack() {

				@Override
				public void SuccResponse(String result) {
					RefundTicketResponse mResponse = GsonTools.getData(result, RefundTicketResponse.class);
					if (mResponse != null && !StringUtils.isEmpty(mResponse.MAC2) && !StringUtils.isEmpty(mResponse.TransTime)) {
						// The transaction time comes before MAC2 because writeCardTask appends
						// this string to its fixed command prefix.
						String macStr = mResponse.TransTime + mResponse.MAC2;
						writeCardTask(macStr);
					} else {
						SIMCardUtil.getInstance().closeChannel();
						setCallBack(FAIL, context.getString(R.string.data_exception), true);
					}
				}

				@Override
				public void ErrorResponse(String code, String msg) {
					ToastUtils.showToast(context, msg, Toast.LENGTH_LONG);
					SIMCardUtil.getInstance().closeChannel();
					setCallBack(FAIL, context.getString(R.string.net_err), true);
				}

				@Override
				public void NetErrorResponse() {
					ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
					SIMCardUtil.getInstance().closeChannel();
					setCallBack(FAIL, context.getString(R.string.net_err), true);
				}
			});
		}
	}

	/**
	 * 
	 * 退款写卡异步任务
	 * 
	 */
	private static void writeCardTask(final String mac) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context, REFUND_ING);
			}

			@Override
			protected String doInBackground(Void... params) {
				String sw = "";
				try {
					// The mac argument is appended unchanged to the fixed command prefix; any
					// exception leaves sw empty, which counts as a write failure.
					String cmd = "805401000F00000001" + mac;
					sw = SIMCardUtil.getInstance().sendApduCommand(AID, cmd);
				} catch (Exception e) {
				}
				return sw;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				SIMCardUtil.getInstance().closeChannel();
				dismissDialog();
				if (StringUtils.isEmpty(result)) {
					setCallBack(FAIL, WRITE_FAIL_REFUND_FAIL, true);
				} else {
					// Passes isShow false, so a successful confirmation shows no toast. The
					// non-empty SAVE_REFUND_MSG still makes the confirmation's error paths show
					// toasts.
					returnConfirm(context, false, SAVE_REFUND_MSG, SCC, userID, account, token, centerSeq, serviceId, refundAmount, refundOrderID, callBack);
				}
			}
		};
		task.execute();
	}

	/**
	 * Copies its arguments into the statics first, so saveAbnormalRefund records this call's
	 * values. The static context is only replaced once a response arrives; the request itself uses
	 * mContext.
	 */
	public static void returnConfirm(final Context mContext, final boolean isShow, final String showMsg, final String code, String UserID, String Account, String
			Token, String CenterSeq, String ServiceId, String RefundAmount, final String RefundOrderID, RefundTicketCallBack back) {
		callBack = back;
		userID = UserID;
		account = Account;
		token = Token;
		centerSeq = CenterSeq;
		serviceId = ServiceId;
		refundAmount = RefundAmount;
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);
		params.put("Account", Account);
		params.put("Token", Token);
		params.put("CenterSeq", CenterSeq);
		params.put("RefundOrderID", RefundOrderID);
		params.put("ServiceId", ServiceId);
		params.put("RefundAmount", RefundAmount);
		JSONObject JS = handleUploadingData(params);
		if (JS == null) {
			saveAbnormalRefund(RefundOrderID);
			callBack.result(FAIL, DATA_ERR);
		} else {
			VolleyNetworkHelper.doPostResultJson(mContext, ServiceUrlConstant.REFUND_CONFONFIRM, JS, showMsg, new VolleyNetworkHelper.PostResponseCallBack() {

				@Override
				public void SuccResponse(String result) {
					// A confirmed refund clears any stored abnormal refund record.
					SharePreferenceManager.instance().saveAbnormalRefund(mContext, "");
					context = mContext;
					String s = REFUND_SCC;
					try {
						// The server's RTNMSG becomes the message. A missing, empty or unparseable
						// value falls back to REFUND_SCC.
						s = new JSONObject(result).getString("RTNMSG");
					} catch (Exception e) {
					}
					if (s == null || s.equals("")) {
						s = REFUND_SCC;
					}
					// Reports with the code the caller supplied, not a code derived from the
					// response.
					setCallBack(code, s, isShow);
				}

				@Override
				public void ErrorResponse(String coded, String msg) {
					context = mContext;
					ToastUtils.showToast(context, msg, Toast.LENGTH_LONG);
					// A server error also clears the stored record, and the error text is passed
					// on with the caller's code.
					SharePreferenceManager.instance().saveAbnormalRefund(context, "");
					if (StringUtils.isEmpty(showMsg)) {
						setCallBack(code, msg, false);
					} else {
						setCallBack(code, msg, true);
					}
				}

				@Override
				public void NetErrorResponse() {
					context = mContext;
					ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
					// Unlike the server error path, a network failure stores the refund fields in
					// preferences. The toast flag then follows whether showMsg is empty.
					saveAbnormalRefund(RefundOrderID);
					if (StringUtils.isEmpty(showMsg)) {
						setCallBack(code, mContext.getString(R.string.net_err), false);
					} else {
						setCallBack(code, mContext.getString(R.string.net_err), true);
					}
				}
			});
		}
	}

	/**
	 * Round-trips the map through Gson into a JSONObject; on a parse failure it returns null,
	 * which callers report as DATA_ERR.
	 */
	private static JSONObject handleUploadingData(Map<String, String> params) {
		// 将参数Map转换为json对象
		JSONObject jsonObject = null;
		Gson gson = new Gson();
		String json = gson.toJson(params);
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Builds one GoodsInfo per EPayBean, with the ticket id and count converted to strings; an
	 * empty list yields a request with no goods. Credentials come from SharePreferenceManager
	 * rather than from the values passed to refundTicket.
	 */
	private static JSONObject setApplyResData(ArrayList<EPayBean> ePayBeans, String cardId, String serviceId) {
		RefundGoodsRequest refundGoodsRequest = new RefundGoodsRequest();
		int lenght = ePayBeans.size();
		for (int i = 0; i < lenght; i++) {

			GoodsInfo goodsInfo = new GoodsInfo();
			goodsInfo.GoodsId = ePayBeans.get(i).getSERVICE_ETICKET_ID() + "";
			goodsInfo.GoodsNumber = ePayBeans.get(i).getETICKET_NUM() + "";

			refundGoodsRequest.GoodsInfo.add(goodsInfo);
		}

		refundGoodsRequest.UserID = SharePreferenceManager.instance().getUserId(context);
		refundGoodsRequest.Account = SharePreferenceManager.instance().getAccount(context);
		refundGoodsRequest.Token = SharePreferenceManager.instance().getToken(context);
		refundGoodsRequest.ServiceId = serviceId;
		refundGoodsRequest.CardId = cardId;
		Gson gson = new Gson();
		String json = gson.toJson(refundGoodsRequest);
		JSONObject params = null;
		try {
			params = new JSONObject(json);
		} catch (JSONException e) {
		}
		return params;
	}

	/**
	 * Every reported outcome passes through here or calls callBack directly, so callBack must
	 * already be set by saveData or returnConfirm.
	 */
	private static void setCallBack(String code, String msg, boolean isShowToast) {
		if (isShowToast) {
			ToastUtils.showToast(context, msg, Toast.LENGTH_LONG);
		}
		callBack.result(code, msg);
	}

	/**
	 * 
	 * 退票确认弹Dialog窗口
	 * 
	 * @param money
	 *            可退票金额
	 */
	private static void shouRefundTicketDialog(String dialogMsg, final float money) {
		// Confirming with a refundable amount of 0 only shows TIPS; the card write is not started
		// and callBack is not called on that path.
		MyDialog.refundTicketDialog(context, dialogMsg, true, (new MyDialog.DialogBtnCallBack() {

			@Override
			public void confirmCallBack() {
				if (money == 0) {
					ToastUtils.showToast(context, TIPS, Toast.LENGTH_SHORT);
				} else {
					initWriteCardTask();
				}
			}

			@Override
			public void cancelCallBack() {
				callBack.result(CANCEL, REFUND_CANCEL);
			}
		}));
	}

	/**
	 * Joins the fields with commas in a fixed order: user, account, token, center sequence,
	 * service, amount, order id. Saving an empty string elsewhere clears this record.
	 */
	private static void saveAbnormalRefund(String RefundOrderID) {
		String str = userID + "," + account + "," + token + "," + centerSeq + "," + serviceId + "," + refundAmount + "," + RefundOrderID;
		SharePreferenceManager.instance().saveAbnormalRefund(context, str);
	}

	/**
	 * 显示自定义进度加载动画
	 * 
	 * @param content
	 *            动画加载提示语句
	 */
	private static void showDialog(Context context, String content) {
		// Keeps the returned dialog so the matching dismissDialog call can hide it.
		m_customProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(context, content);
	}

	/**
	 * 消失自定义进度加载动画
	 */
	private static void dismissDialog() {
		// Hides whichever dialog showDialog last stored.
		ProgressDialogUtils.hideCustomProgressDialog(m_customProgrssDialog);
	}

}
