/*
 * Carries a ticket purchase or recharge through a series of backend calls and card writes, and
 * reports each outcome through caller-supplied callbacks. submitOrder and payRequest are
 * standalone requests. payresult checks the payment and then either confirms a gift directly
 * through buyConfirmation, or reads and initialises the card (initRechargeTask, then
 * rCardRechargeTask or simCardRechargeTask), confirms with the card data, writes the returned
 * command (rechargeTask), and reports the final state through payCompletion. The static fields
 * ParValue, buyTime and m_customProgrssDialog are shared across these calls. So ParValue must be
 * set before buyConfirmation runs, and each dialog shown in onPreExecute is dismissed in
 * onPostExecute.
 */
package com.pelberex.onekiss.city.cdeticket;

import android.content.Context;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.PayRequestResponse;
import com.pelberex.onekiss.bean.SubmitOrderResponse;
import com.pelberex.onekiss.bean.UploadBuyResult;
import com.pelberex.onekiss.bean.UploadGiveTicketResult;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.dao.UploadBuyResultDao;
import com.pelberex.onekiss.dao.UploadGiveTicketResultDao;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.nfc.card.CardOperationResultManager;
import com.pelberex.onekiss.order.callback.PayRequestCallBack;
import com.pelberex.onekiss.order.callback.PayResultCallBack;
import com.pelberex.onekiss.order.callback.SubmitOrderCallBack;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.simCardtools.StringEncode;
import com.pelberex.onekiss.util.GsonTools;
import com.pelberex.onekiss.util.IpUtil;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 电子车票充值
 */
public class CDETicketRecharge {

	public static final int MSG_WHAT = 4096;
	/**
	 * Set from the TransTime field of a successful buyConfirmation response, on both the
	 * write-card and the gift branch. It stays empty until such a response arrives.
	 */
	public static String buyTime = "";

	/**
	 * Compared against useType/UseType. TOW selects the path with no card write, which sends
	 * RecvAcc. ONE selects the path that sends card data and then writes to the card.
	 */
	public static String TOW = "2"; // 赠送车票

	public static String ONE = "1"; // 写卡充值

	/**
	 * BUY_SCC_CODE and BUY_FAIL_CODE are sent as the OrderState field by payCompletion, and are
	 * stored in the same way by saveUploadBuyResult.
	 */
	public static String BUY_SCC_CODE = "0";

	public static String BUY_FAIL_CODE = "1";

	/**
	 * Result codes handed to the callbacks. RCARD_WRITE_FAIL is returned when the NFC tag is
	 * missing. RCARD_DISACCORD is returned when a tag-based card step fails but retries remain.
	 * NET_ERR_FAIL is used only by getPayresult, on a network error.
	 */
	public static String SCC = "0000";

	public static String FAIL = "1111";

	public static String RCARD_WRITE_FAIL = "2222";

	public static String RCARD_DISACCORD = "3333";

	public static String NET_ERR_FAIL = "-1";

	/**
	 * The texts below are Unicode-escaped user messages. They are used as progress-dialog text,
	 * which is passed to VolleyNetworkHelper or showDialog, or as messages handed to callbacks.
	 */
	private static String COMPLIMENTARY_SCC = "\u60a8\u5df2\u8d60\u9001\u6210\u529f!";

	public static String BUY_SCC = "\u8d2d\u7968\u6210\u529f";

	public static String RECHARGE_SCC = "\u5145\u503c\u6210\u529f";

	private static String BUY_FAIL = "\u8d2d\u7968\u5931\u8d25";

	private static String BUY_MSG = "\u6b63\u5728\u8d2d\u4e70\uff0c\u8bf7\u7a0d\u5019...";

	private static String BUBMIT_MSG = "\u63d0\u4ea4\u8ba2\u5355\u4e2d\uff0c\u8bf7\u7a0d\u5019...";

	private static String REQUEST_MSG = "\u652f\u4ed8\u8bf7\u6c42\u4e2d\uff0c\u8bf7\u7a0d\u5019...";

	private static String GET_MSG_MSG = "\u6b63\u5728\u521d\u59cb\u5316\u5361\u7247\uff0c\u8bf7\u7a0d\u5019...";

	private static String WRITE_CARD_MSG = "\u6b63\u5728\u5199\u5165\u6570\u636e\uff0c\u8bf7\u7a0d\u5019...";

	private static String WRITE_RCARD_MSG = "\u6b63\u5728\u5199\u5165\u6570\u636e\uff0c\u8bf7\u52ff\u79bb\u5f00\u5361\u7247...";

	private static String SAVE_BUY_DATA = "\u6b63\u5728\u4fdd\u5b58\u6570\u636e\uff0c\u8bf7\u7a0d\u5019...";

	private static String SUBMIT_ORDER_SCC_MSG = "\u63d0\u4ea4\u8ba2\u5355\u6210\u529f";

	private static String INIT_CARD_FALIL = "\u521d\u59cb\u5316\u5361\u7247\u5931\u8d25";

	private static String WRITE_CARD_FALIL = "\u5361\u7247\u5199\u5165\u6570\u636e\u5931\u8d25";

	private static String GET_WRITE_DATA_FALIL = "\u83b7\u53d6\u5199\u5361\u4fe1\u606f\u5931\u8d25";

	private static String GET_PAY_RESULT = "\u6b63\u5728\u67e5\u8be2\uff0c\u8bf7\u7a0d\u5019...";

	/**
	 * Appended to failure messages on every path that then calls payCompletion with BUY_FAIL_CODE.
	 */
	private static String AUTO_REFUND_MSG = ",\u5df2\u6267\u884c\u81ea\u52a8\u9000\u6b3e";

	/**
	 * Amount handed between calls through static state. payresult assigns writeCardMoney here
	 * before the card tasks run. Those tasks parse it as an int, and buyConfirmation pads it into
	 * ReloadAmt. It must hold decimal digits, or the card tasks fall into their failure branch.
	 */
	private static String ParValue = "";
	
	/**
	 * The last dialog opened by showDialog. Only this reference is hidden by dismissDialog, so a
	 * second showDialog before dismissal replaces the reference.
	 */
	private static SFProgrssDialog m_customProgrssDialog = null;

	/**
	 * 提交订单
	 */
	public static void submitOrder(final Context context, JSONObject params, final SubmitOrderCallBack submitOrderCallBack) {
		// Posts the caller's params unchanged. The final true argument and the dialog message go
		// straight to VolleyNetworkHelper.
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.SUBMIT_ORDER_URL, params, BUBMIT_MSG, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(String result) {
				SubmitOrderResponse response = GsonTools.getData(result, SubmitOrderResponse.class);
				// Success needs a parsed response whose OrderId, OrderTime and CenterSeq are all
				// non-empty. If any one is empty, the result is FAIL with the data-exception text,
				// even though the request itself succeeded.
				if (response != null && !StringUtils.isEmpty(response.OrderId) && !StringUtils.isEmpty(response.OrderTime)
						&& !StringUtils.isEmpty(response.CenterSeq)) {
					submitOrderCallBack.result(SCC, SUBMIT_ORDER_SCC_MSG, response);
				} else {
					ToastUtils.showToast(context, context.getString(R.string.data_exception), Toast.LENGTH_LONG);
					submitOrderCallBack.result(FAIL, context.getString(R.string.data_exception), null);
				}
			}

			@Override
			public void ErrorResponse(String code, String msg) {
				// The error text is shown in a toast and also passed on as the callback message.
				// StringBuilder.append turns a null msg into the text "null".
				ToastUtils.showToast(context, new StringBuilder().append(msg).toString(), Toast.LENGTH_LONG);
				submitOrderCallBack.result(FAIL, new StringBuilder().append(msg).toString(), null);
			}

			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
				submitOrderCallBack.result(FAIL, context.getString(R.string.net_err), null);
			}

			// No callback is made here, so the caller receives no result on this path.
			@Override
			public void LogoutResponse() {
			}
		}, true);
	}

	/**
	 * 支付请求
	 */
	public static void payRequest(final Context context, String UserID, String Account, String Token, String ServiceId, String CenterSeq,
			String OrderId, int CouponId, String PayAmount, String Payment, String simNo, final PayRequestCallBack applyPayCallBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);
		params.put("Account", Account);
		params.put("Token", Token);
		params.put("ServiceId", ServiceId);
		params.put("CenterSeq", CenterSeq);
		params.put("OrderId", OrderId);
		// A CouponId of -1 means no coupon, and the key is left out of the request entirely.
		if (CouponId != -1) {
			params.put("CouponId", new StringBuilder().append(CouponId).toString());
		}
		System.out.println("PayAmount---->" + PayAmount);
		// PayAmount is left-padded with zeros to eight characters. For example, "150" becomes
		// "00000150". A value of eight or more characters is sent unchanged.
		int size = PayAmount.length();
		for (int i = 0; i < 8 - size; i++) {
			PayAmount = "0" + PayAmount;
		}
		params.put("PayAmount", new StringBuilder().append(PayAmount).toString());
		params.put("Payment", Payment);
		params.put("SpbillCreateIp", IpUtil.getLocalIpAddressWithWifi(context));
		params.put("ToThirdReload", "");
		// The map is serialised with Gson and reparsed into a JSONObject for VolleyNetworkHelper.
		// If reparsing fails, JS stays null and null is posted.
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_REQUEST_URL, JS, REQUEST_MSG, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(String result) {
				// Parsed with fastjson here, while GsonTools is used in submitOrder. Any non-null
				// parse counts as success, and no response fields are checked.
				PayRequestResponse response = JSON.parseObject(result, PayRequestResponse.class);
				if (response != null) {
					applyPayCallBack.result(SCC, "", response);
				} else {
					ToastUtils.showToast(context, context.getString(R.string.data_exception), Toast.LENGTH_LONG);
					applyPayCallBack.result(FAIL, context.getString(R.string.data_exception), null);
				}
			}

			@Override
			public void ErrorResponse(String code, String msg) {
				ToastUtils.showToast(context, new StringBuilder().append(msg).toString(), Toast.LENGTH_LONG);
				applyPayCallBack.result(FAIL, new StringBuilder().append(msg).toString(), null);
			}

			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
				applyPayCallBack.result(FAIL, context.getString(R.string.net_err), null);
			}

			@Override
			public void LogoutResponse() {
			}
		}, true);
	}

	/**
	 * 支付结果
	 */
	public static void getPayresult(final Context context, String UserID, String Account, String Token, String CenterSeq, String OrderId,
			String Payment, final PayResultCallBack getPayresultCallBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);
		params.put("Account", Account);
		params.put("Token", Token);
		params.put("CenterSeq", CenterSeq);
		params.put("OrderId", OrderId);
		params.put("Payment", Payment);
		params.put("ToThirdPay", "0");
		params.put("QueryWriteResult", "");
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_RESULT_URL, JS, GET_PAY_RESULT, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(String result) {
				// RespCode and RespMsg are read in order. If RespCode is present but RespMsg is
				// missing, the catch clears respCode, so the call is treated as a failure.
				String respCode = "", respMsg = "";
				try {
					JSONObject jsonObject = new JSONObject(result);
					respCode = jsonObject.getString("RespCode");
					respMsg = jsonObject.getString("RespMsg");
				} catch (Exception e1) {
					respCode = "";
				}
				// Only a RespCode equal to SCC ("0000") counts as paid. On any other case the
				// message falls back to GET_PAY_RESULT followed by the data-exception text.
				if (!StringUtils.isEmpty(respCode) && respCode.equals(SCC)) {
					getPayresultCallBack.result(SCC, respMsg, null);
				} else {
					if (StringUtils.isEmpty(respMsg)) {
						respMsg = new StringBuilder(GET_PAY_RESULT).append(context.getString(R.string.data_exception)).toString();
					}

					getPayresultCallBack.result(FAIL, respMsg, null);
				}
			}

			@Override
			public void ErrorResponse(String code, String msg) {
				getPayresultCallBack.result(FAIL, msg, null);
			}

			@Override
			public void NetErrorResponse() {
				// A network failure is reported as NET_ERR_FAIL rather than FAIL, so callers can
				// tell an unreachable server from a declined payment.
				getPayresultCallBack.result(NET_ERR_FAIL, context.getString(R.string.net_err), null);
			}

			@Override
			public void LogoutResponse() {
			}
		}, true);
	}

	/**
	 * 支付结果
	 */
	public static void payresult(final Context context, final int serviceType, final String serviceId, final Tag tag, final String AID, final String cardNo, final String userID, final String account,
			final String token, final String centerSeq, final String orderId, final String payment, final String useType, final String recvAcc, final String writeCardMoney, final String oneyuanNum,
			final String towyuanNum,final int failCount, final PayResultCallBack buyCallBack) {
		// Sends the same payment-result query as getPayresult. On success it goes on to the card
		// and confirmation steps instead of returning, so buyCallBack receives only the final
		// outcome of the chain.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", account);
		params.put("Token", token);
		params.put("CenterSeq", centerSeq);
		params.put("OrderId", orderId);
		params.put("Payment", payment);
		params.put("ToThirdPay", "0");
		params.put("QueryWriteResult", "");
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_RESULT_URL, JS, GET_PAY_RESULT, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(String result) {
				String respCode = "", respMsg = "";
				try {
					JSONObject jsonObject = new JSONObject(result);
					respCode = jsonObject.getString("RespCode");
					respMsg = jsonObject.getString("RespMsg");
				} catch (Exception e1) {
					respCode = "";
				}
				if (!StringUtils.isEmpty(respCode) && respCode.equals(SCC)) {
					// TOW goes straight to confirmation with an empty card response. On that
					// branch ParValue is not assigned, so ReloadAmt carries whatever value
					// ParValue last held.
					if (useType.equals(TOW)) {
						buyConfirmation(context, serviceType, serviceId, tag, AID, cardNo, userID, account, token, centerSeq, orderId, payment, useType, recvAcc, "",failCount, buyCallBack);
					} else {
						// Must be set before initRechargeTask, because the card tasks and
						// buyConfirmation read ParValue rather than taking the amount as a
						// parameter.
						ParValue = writeCardMoney;
						initRechargeTask(context, serviceType, serviceId, tag, AID, cardNo, userID, account, token, centerSeq, orderId, payment, useType, recvAcc,failCount, buyCallBack);
					}
				} else {
					if (StringUtils.isEmpty(respMsg)) {
						respMsg = new StringBuilder(GET_PAY_RESULT).append(context.getString(R.string.data_exception)).toString();
					}

					buyCallBack.result(FAIL, respMsg, null);
				}
			}

			@Override
			public void ErrorResponse(String code, String msg) {
				ToastUtils.showToast(context, new StringBuilder().append(msg).toString(), Toast.LENGTH_LONG);
				// Clears the saved abnormal-transaction record, so a server-side rejection leaves
				// nothing pending.
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				buyCallBack.result(FAIL, msg, null);
			}

			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
				String reloadAmt = new StringBuilder().append(writeCardMoney).toString();
				// On a network error, the payment state is unknown. So a comma-joined record of 15
				// fields is saved in order for later use: user, account, token, centerSeq,
				// orderId, payment, useType, cardNo, recvAcc, amount, AID, oneyuanNum, towyuanNum,
				// serviceType and serviceId. A field that contains a comma would shift the fields
				// after it.
				String abnormalData = new StringBuilder().append(userID).append(",").append(account).append(",").append(token).append(",").append(centerSeq).append(",").append(orderId).append(",")
						.append(payment).append(",").append(useType).append(",").append(cardNo).append(",").append(recvAcc).append(",").append(reloadAmt).append(",").append(AID).append(",")
						.append(oneyuanNum).append(",").append(towyuanNum).append(",").append(serviceType).append(",").append(serviceId).toString();
				SharePreferenceManager.instance().saveAbnormalTransaction(context, abnormalData);
				buyCallBack.result(FAIL, context.getString(R.string.net_err), null);
			}

			@Override
			public void LogoutResponse() {
			}
		}, true);
	}

	/**
	 * 初始圈存
	 */
	private static void initRechargeTask(final Context context, final int serviceType, final String serviceId, final Tag tag, final String aid, final String cardNo, final String userID,
			final String account, final String token, final String centerSeq, final String orderId, final String payment, final String useType, final String recvAcc,final int failCount,
			final PayResultCallBack buyCallBack) {
		// serviceType 3 uses the NFC Tag through CDCpuCardReader/CDCpuCardWriter. Every other type
		// uses SIMCardUtil. A null tag with type 3 fails at once, without contacting the backend.
		if (serviceType == 3) {
			if (tag == null) {
				buyCallBack.result(RCARD_WRITE_FAIL, "", null);
			} else {
				rCardRechargeTask(context, serviceType, serviceId, tag, aid, cardNo, userID, account, token, centerSeq, orderId, payment, useType, recvAcc,failCount, buyCallBack);
			}
		} else {
			simCardRechargeTask(context, serviceType, serviceId, tag, aid, cardNo, userID, account, token, centerSeq, orderId, payment, useType, recvAcc, buyCallBack,failCount);
		}
	}

	private static void rCardRechargeTask(final Context context, final int serviceType, final String serviceId, final Tag tag, final String aid, final String cardNo, final String userID,
			final String account, final String token, final String centerSeq, final String orderId, final String payment, final String useType, final String recvAcc,final int failCount,
			final PayResultCallBack buyCallBack) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context, GET_MSG_MSG);
			}

			@Override
			protected String doInBackground(Void... params) {
				String initrecharge = "", cardNO = "";
				// The serviceId decides which AID and read command are sent. The card number read
				// back must equal cardNo before any amount is written.
				if (serviceId.equals("65100202")) {
					cardNO = CDCpuCardReader.getInstance().sendApduCommand(tag, serviceId, "315041592E5359532E4444463031", "00B0850008");
				} else {
					cardNO = CDCpuCardReader.getInstance().sendApduCommand(tag, serviceId, aid, "00B0950C08");
				}
				if (!StringUtils.isEmptyNull(cardNO) && cardNO.equals(cardNo)) {
					try {
						// ParValue must parse as a decimal int. A NumberFormatException is caught,
						// and the task returns "", which onPostExecute treats as an initialisation
						// failure.
						int mo = Integer.parseInt(ParValue);
						String money = StringEncode.hex10To16String(mo);
						int size = money.length();
						// The converted amount is left-padded to eight characters. For example, a
						// three-character value gets five leading zeros, and it is then placed
						// between the fixed prefix and suffix of the command.
						if (size < 8) {
							for (int i = 0; i < 8 - size; i++) {
								money = "0" + money;
							}
						}
						money = "805000020B01" + money + "000100000001";
						initrecharge = CDCpuCardWriter.getInstance().initRecharge(serviceId, aid, money, tag);
						if (!StringUtils.isEmptyNull(initrecharge)) {
							return initrecharge;
						} else {
							return "";
						}
					} catch (Exception e) {
						return "";
					}
				} else {
					return "";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dismissDialog();
				// An empty result means the card did not match or initialisation failed. With
				// failCount below 3 (for example 0, 1 or 2), RCARD_DISACCORD is returned so the
				// caller can decide what to do. From 3 upward, the order is closed as failed
				// through payCompletion.
				if (result.equals("")) {
					if (failCount < 3) {
						buyCallBack.result(RCARD_DISACCORD, "", null);
					} else {
						payCompletion(context, SAVE_BUY_DATA, false, true, userID, account, token, centerSeq, orderId, RCARD_DISACCORD, new StringBuilder(INIT_CARD_FALIL)
								.append(AUTO_REFUND_MSG).toString(), BUY_FAIL_CODE, buyCallBack);
					}
				} else {
					buyConfirmation(context, serviceType, serviceId, tag, aid, cardNo, userID, account, token, centerSeq, orderId, payment, useType, recvAcc, result,failCount, buyCallBack);
				}
			}
		};
		task.execute();
	}

	private static void simCardRechargeTask(final Context context, final int serviceType, final String serviceId, final Tag tag, final String aid, final String cardNo, final String userID,
			final String account, final String token, final String centerSeq, final String orderId, final String payment, final String useType, final String recvAcc,
			final PayResultCallBack buyCallBack, final int failCount) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context, GET_MSG_MSG);
			}

			@Override
			protected String doInBackground(Void... params) {
				String cardNO = "", initrecharge = "";
				try {
					if (serviceId.equals("65100101")) {
						cardNO = SIMCardUtil.getInstance().sendApduCommand("315041592E5359532E4444463031", "00B0850008");
					} else {
						cardNO = SIMCardUtil.getInstance().sendApduCommand(aid, "00b0950c08");
					}
				} catch (IOException e1) {
				}
				System.out.println("cardId:" + cardNO + "////cardNo:" + cardNo);
				if (!StringUtils.isEmpty(cardNO) && cardNO.equals(cardNo)) {
					try {
						int mo = Integer.parseInt(ParValue);
						String money = StringEncode.hex10To16String(mo);
						int size = money.length();
						if (size < 8) {
							for (int i = 0; i < 8 - size; i++) {
								money = "0" + money;
							}
						}
						money = "805000020B01" + money + "000100000001";
						initrecharge = SIMCardUtil.getInstance().getInitrecharge(aid, money);
						System.out.println("AID:" + aid + "////apdu:" + money + "///result:" + initrecharge);
						if (!initrecharge.equals("")) {
							return initrecharge;
						} else {
							return "";
						}
					} catch (Exception e) {
						return "";
					}
				} else {
					return "";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dismissDialog();
				// Unlike the NFC path, a SIM initialisation failure has no retry count. It always
				// closes the order as FAIL through payCompletion.
				if (result.equals("")) {
					payCompletion(context, SAVE_BUY_DATA, false, true, userID, account, token, centerSeq, orderId, FAIL, new StringBuilder(INIT_CARD_FALIL).append(AUTO_REFUND_MSG)
							.toString(), BUY_FAIL_CODE, buyCallBack);
				} else {
					buyConfirmation(context, serviceType, serviceId, tag, aid, cardNo, userID, account, token, centerSeq, orderId, payment, useType, recvAcc, result,failCount, buyCallBack);
				}
			}
		};
		task.execute();
	}

	/**
	 * 二次交易接口
	 */
	public static void buyConfirmation(final Context context, final int service_type, final String serviceId, final Tag tag, final String AID, final String cardNo, final String UserID,
			final String Account, final String Token, final String CenterSeq, final String OrderId, final String Payment, final String UseType, final String RecvAcc,
			final String rechargeIninRes, final int failCount, final PayResultCallBack buyCallBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);
		params.put("Account", Account);
		params.put("Token", Token);
		params.put("CenterSeq", CenterSeq);
		params.put("OrderId", OrderId);
		params.put("Payment", Payment);
		params.put("UseType", UseType);
		// ReloadAmt is ParValue left-padded to eight characters. For example, "500" becomes
		// "00000500".
		int size = ParValue.length();
		String va = ParValue;
		if (size < 8) {
			for (int i = 0; i < 8 - size; i++) {
				va = "0" + va;
			}
		}
		params.put("ReloadAmt", va);
		if (UseType.equals(ONE)) {
			// For ONE, rechargeIninRes must be at least 32 characters, and this call sits outside
			// any try. It is sliced into fields of 8+4+2+2+8+8 characters: balance 0–8, serial
			// 8–12, key version 12–14, algorithm 14–16, random 16–24 and MAC1 24–32.
			String CardBalance = rechargeIninRes.substring(0, 8);
			String TransSerialNumber = rechargeIninRes.substring(8, 12);
			String KeyVer = rechargeIninRes.substring(12, 14);
			String AlgIdentify = rechargeIninRes.substring(14, 16);
			String CardRandom = rechargeIninRes.substring(16, 24);
			String MAC1 = rechargeIninRes.substring(24, 32);
			params.put("CardId", cardNo);
			params.put("CardBalance", CardBalance);
			params.put("TransSerialNumber", TransSerialNumber);
			params.put("KeyVer", KeyVer);
			params.put("AlgIdentify", AlgIdentify);
			params.put("CardRandom", CardRandom);
			params.put("MAC1", MAC1);
		} else {
			// The gift path sends only the receiving account and no card fields.
			params.put("RecvAcc", RecvAcc);
		}
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_CONFIRM_URL, JS, BUY_MSG, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(String result) {
				// For ONE, both MAC2 and TransTime must be present. Their values are joined after
				// a fixed prefix to form the command that rechargeTask writes to the card. If
				// either is missing, the order is closed as failed.
				if (UseType.equals(ONE)) {
					String MAC2 = "", TransTime = "";
					try {
						JSONObject jsonObject = new JSONObject(result);
						MAC2 = jsonObject.getString("MAC2");
						TransTime = jsonObject.getString("TransTime");
					} catch (Exception e1) {
						MAC2 = "";
					}
					if (!StringUtils.isEmpty(MAC2) && !StringUtils.isEmpty(TransTime)) {
						MAC2 = "805200000B" + TransTime + MAC2;
						buyTime = TransTime;
						rechargeTask(context, service_type, serviceId, tag, AID, UserID, Account, Token, CenterSeq, OrderId, MAC2, buyCallBack,failCount);
					} else {
						ToastUtils.showToast(context, context.getString(R.string.data_exception), Toast.LENGTH_LONG);
						payCompletion(context, SAVE_BUY_DATA, false, true, UserID, Account, Token, CenterSeq, OrderId, FAIL, new StringBuilder(GET_WRITE_DATA_FALIL).append(AUTO_REFUND_MSG)
								.toString(), BUY_FAIL_CODE, buyCallBack);
					}
				} else {
					// For the gift path, no card write follows. RTNMSG and TransTime are read in
					// order, so if RTNMSG is missing, buyTime is not updated.
					String RTNMSG = "";
					try {
						JSONObject jsonObject = new JSONObject(result);
						RTNMSG = jsonObject.getString("RTNMSG");
						buyTime = jsonObject.getString("TransTime");
					} catch (Exception e1) {
						RTNMSG = "";
					}
					// An empty or missing RTNMSG falls back to COMPLIMENTARY_SCC, and the gift is
					// always reported as SCC.
					if (RTNMSG == null || RTNMSG.equals("")) {
						RTNMSG = COMPLIMENTARY_SCC;
					}
					buyCallBack.result(SCC, RTNMSG, null);
				}
			}

			@Override
			public void ErrorResponse(String code, String msg) {
				ToastUtils.showToast(context, new StringBuilder().append(msg).toString(), Toast.LENGTH_LONG);
				// For ONE, any confirmation error closes the order as failed through
				// payCompletion. For the gift path, the error is returned directly.
				if (UseType.equals(ONE)) {
					payCompletion(context, SAVE_BUY_DATA, false, true, UserID, Account, Token, CenterSeq, OrderId, FAIL, new StringBuilder(GET_WRITE_DATA_FALIL).append(AUTO_REFUND_MSG)
							.toString(), BUY_FAIL_CODE, buyCallBack);
				} else {
					buyCallBack.result(FAIL, msg + "", null);
				}
			}

			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
				if (UseType.equals(ONE)) {
					payCompletion(context, SAVE_BUY_DATA, false, true, UserID, Account, Token, CenterSeq, OrderId, FAIL, new StringBuilder(GET_WRITE_DATA_FALIL).append(AUTO_REFUND_MSG)
							.toString(), BUY_FAIL_CODE, buyCallBack);
				} else {
					// A gift confirmation that fails on the network is stored through
					// UploadGiveTicketResultDao, together with the card and service details,
					// before FAIL is reported.
					saveUploadGiveTicketResult(context, service_type, serviceId, AID, cardNo, UserID, Account, Token, CenterSeq, OrderId, Payment, RecvAcc);
					buyCallBack.result(FAIL, context.getString(R.string.net_err), null);
				}
			}

			@Override
			public void LogoutResponse() {
			}
		}, true);
	}

	private static void rechargeTask(final Context context, final int serviceType, final String serviceId, final Tag tag, final String AID, final String userID, final String account, final String token,
			final String centerSeq, final String orderId, final String mac, final PayResultCallBack buyCallBack, final int failCount) {
		// Writes the confirmed command to the card on a background thread. The tag writer is used
		// for serviceType 3, and SIMCardUtil for all other types. The outcome always ends in
		// payCompletion or in a retry code.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (serviceType == 3) {
					showDialog(context, WRITE_RCARD_MSG);
				} else {
					showDialog(context, WRITE_CARD_MSG);
				}

			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					if (serviceType == 3) {
						result = CDCpuCardWriter.getInstance().Recharge(AID, mac, tag);
					} else {
						result = SIMCardUtil.getInstance().recharge(mac);
					}
				} catch (Exception e) {
					result = FAIL;
					return result;
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The SIM channel is closed after every write attempt, whatever the serviceType.
				SIMCardUtil.getInstance().closeChannel();
				dismissDialog();
				String code = SCC;
				String msg = BUY_SCC;
				String orderState = BUY_SCC_CODE;
				// Only null, or a value equal to SIMCardUtil.FAIL, counts as a failed write. Every
				// other return value is reported as BUY_SCC.
				if (result == null || result.equals(SIMCardUtil.FAIL)) {
					code = FAIL;
					msg = new StringBuilder(WRITE_CARD_FALIL).append(AUTO_REFUND_MSG).toString();
					orderState = BUY_FAIL_CODE;
					if (serviceType == 3) {
						CardOperationResultManager.getInstance().saveCardOperationState(context, serviceId, 3, "");
						// An NFC write failure records card-operation state 3, and returns
						// RCARD_DISACCORD while failCount is 0 or 1. From 2 upward, it closes the
						// order as failed.
						if (failCount < 2) {
							buyCallBack.result(RCARD_DISACCORD, "", null);
						} else {
							payCompletion(context, SAVE_BUY_DATA, false, true, userID, account, token, centerSeq, orderId, code, msg, orderState, buyCallBack);
						}
					} else {
						payCompletion(context, SAVE_BUY_DATA, false, true, userID, account, token, centerSeq, orderId, code, msg, orderState, buyCallBack);
					}
				} else {
					if (serviceType == 3) {
						// A successful NFC write records card-operation state 4 before the order
						// is closed as successful.
						CardOperationResultManager.getInstance().saveCardOperationState(context, serviceId, 4, "");
					}
					payCompletion(context, SAVE_BUY_DATA, false, true, userID, account, token, centerSeq, orderId, code, msg, orderState, buyCallBack);
				}
			}
		};
		task.execute();
	}

	/**
	 * 通知后台交易结束
	 */
	public static void payCompletion(final Context context, final String dialogMsg, final boolean isGetResMsg, final boolean isShow, final String userID, final String account, final String token,
			final String centerSeq, final String orderId, final String code, final String msg, final String orderState, final PayResultCallBack buyCallBack) {
		// Reports the final OrderState to the backend. The code and msg passed in are what
		// buyCallBack finally receives. RqstType, RequestSource and the empty fields are fixed
		// values.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", account);
		params.put("Token", token);
		params.put("RqstType", "2");
		params.put("CenterSeq", centerSeq);
		params.put("OrderId", orderId);
		params.put("OrderState", orderState);
		params.put("RequestSource", "0000");
		params.put("User_number", "");
		params.put("Balance", "");
		params.put("Ph_card_no", "");
		params.put("Posseq", "");
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With isShow false, an empty dialog message is passed to VolleyNetworkHelper.
		String s = !isShow ? "" : dialogMsg;
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_COMPLETION_URL, JS, s, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(String result) {
				// Every outcome clears the abnormal-transaction record. On success, the server's
				// RTNMSG replaces msg when present, and orderId is passed back as the third
				// callback argument.
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				String s1 = msg;
				try {
					JSONObject jsonObject = new JSONObject(result);
					s1 = jsonObject.getString("RTNMSG");
				} catch (Exception e1) {
					s1 = msg;
				}
				buyCallBack.result(code, s1, orderId);
			}

			@Override
			public void ErrorResponse(String coded, String message) {
				ToastUtils.showToast(context, new StringBuilder().append(message).toString(), Toast.LENGTH_LONG);
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				// If the backend could not be told the final state, the order is stored through
				// UploadBuyResultDao. The callback still receives the original code, with the
				// error text and a null third argument.
				saveUploadBuyResult(context, userID, account, token, centerSeq, orderId, orderState);
				buyCallBack.result(code, message, null);

			}

			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				saveUploadBuyResult(context, userID, account, token, centerSeq, orderId, orderState);
				buyCallBack.result(code, context.getString(R.string.net_err), null);
			}

			@Override
			public void LogoutResponse() {
			}
		}, true);
	}

	/**
	 * Builds an UploadBuyResult from the given order fields and adds it through
	 * UploadBuyResultDao. It is used by payCompletion when that backend call fails.
	 */
	public static void saveUploadBuyResult(Context context, String userID, String account, String token, String centerSeq, String orderId, String orderState) {
		UploadBuyResult uploadBuyResult = new UploadBuyResult();
		uploadBuyResult.setUserID(userID);
		uploadBuyResult.setAccount(account);
		uploadBuyResult.setToken(token);
		uploadBuyResult.setCenterSeq(centerSeq);
		uploadBuyResult.setOrderId(orderId);
		uploadBuyResult.setOrderState(orderState);
		UploadBuyResultDao.getInstance(context).addOneData(uploadBuyResult);
	}

	/**
	 * Stores a gift confirmation that failed on the network, with every field needed to resend it,
	 * through UploadGiveTicketResultDao.
	 */
	public static void saveUploadGiveTicketResult(Context context, int service_type, String service_id, String aid, String cardNo, String userID, String account, String token, String centerSeq,
			String orderId, String payment, String recvAcc) {
		UploadGiveTicketResult uploadGiveTicketResult = new UploadGiveTicketResult();
		uploadGiveTicketResult.setUserID(userID);
		uploadGiveTicketResult.setAccount(account);
		uploadGiveTicketResult.setToken(token);
		uploadGiveTicketResult.setCenterSeq(centerSeq);
		uploadGiveTicketResult.setOrderId(orderId);
		uploadGiveTicketResult.setPayment(payment);
		uploadGiveTicketResult.setRecvAcc(recvAcc);
		uploadGiveTicketResult.setService_type(service_type);
		uploadGiveTicketResult.setAid(aid);
		uploadGiveTicketResult.setCardNo(cardNo);
		uploadGiveTicketResult.setService_id(service_id);
		UploadGiveTicketResultDao.getInstance(context).addOneData(uploadGiveTicketResult);
	}

	/**
	 * Opens a progress dialog with the given text and keeps it in m_customProgrssDialog, so that
	 * dismissDialog can hide it later.
	 */
	private static void showDialog(Context context, String msg) {
		m_customProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(context, msg, true);
	}

	private static void dismissDialog() {
		ProgressDialogUtils.hideCustomProgressDialog(m_customProgrssDialog);
	}
}
