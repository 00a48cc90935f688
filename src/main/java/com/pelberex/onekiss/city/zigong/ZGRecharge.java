/*
 * Runs a paid transit-card order end to end against a remote service. It submits an order,
 * requests payment and checks the payment result. After payment succeeds it takes one of two
 * paths: it confirms a ticket purchase when UseType is "2", or otherwise writes a reload to the
 * card in three server rounds. In each round the server returns APDU commands, the card executes
 * them, and the card's answer is reported in the next request. The recharge path keeps its state
 * in the fields of one shared instance, filled by saveData, and ends with a completion report and
 * a single call to the stored callback through returnResult. The static ParValue is set by a
 * successful payment lookup and read by buyConfirmation, so that lookup must come first.
 */
package com.pelberex.onekiss.city.zigong;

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
import com.pelberex.onekiss.bean.ZiGongAPDU;
import com.pelberex.onekiss.bean.ZiGongAPDUList;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.dao.UploadBuyResultDao;
import com.pelberex.onekiss.dao.UploadGiveTicketResultDao;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.nfc.card.CardOperationResultManager;
import com.pelberex.onekiss.order.callback.PayRequestCallBack;
import com.pelberex.onekiss.order.callback.PayResultCallBack;
import com.pelberex.onekiss.order.callback.SubmitOrderCallBack;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.CommonUtils;
import com.pelberex.onekiss.util.GsonTools;
import com.pelberex.onekiss.util.IpUtil;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZGRecharge {

	/**
	 * Success code passed to every callback; transmitCommand also uses FAIL below as its failure
	 * marker in place of a card response.
	 */
	final public static String SCC = "0000";

	final public static String FAIL = "1111";

	/**
	 * Filled from the TransTime field of a successful buyConfirmation response; stays empty if
	 * that field is missing.
	 */
	public static String buyTime = "";

	/**
	 * payresult compares UseType against this value to choose buyConfirmation; any other UseType
	 * goes to recharge.
	 */
	public static String TOW = "2"; // 购票的值

	public static String ONE = "1"; // 充值的值

	/**
	 * Returned for a card-write failure on service type 3 while failCount is under 2, so the
	 * caller gets a retryable code instead of a failed completion.
	 */
	public static String RCARD_WRITE_FAIL = "2222";

	/**
	 * Returned by initRecharge on service type 3 when the card read is empty or differs from
	 * cardNo and failCount is under 2.
	 */
	public static String RCARD_DISACCORD = "3333"; // 与卡片不匹配

	/**
	 * Sent as OrderState to the completion endpoint; RECHARGE_FAIL_CODE is the failed counterpart.
	 */
	public static String RECHARGE_SCC_CODE = "0"; // 充值成功

	public static String RECHARGE_FAIL_CODE = "1"; // 充值失败

	public static String RECHARGE_SCC = "充值成功";

	private static String RECHARGE_FAIL = "充值失败";

	private static String BUY_MSG = "正在购买，请稍候...";

	private static String AUTO_REFUND_MSG = ",已执行自动退款";

	private static String BUBMIT_MSG = "正在提交订单，请稍候...";

	private static String SUBMIT_ORDER_SCC_MSG = "提交订单成功";

	private static String REQUEST_MSG = "支付请求中，请稍候...";

	private static String GET_PAY_RESULT = "正在获取支付结果，请稍候...";

	/**
	 * Returned by the payment-result lookups only after a network error, once the order has been
	 * stored as an abnormal transaction.
	 */
	public static String NET_ERR_FAIL = "-1";

	/**
	 * Sent unchanged as TerminalNo in all three recharge rounds.
	 */
	public static String TerminalNo = "000000000000";

	private static String RECHARGE_INT = "正在充值,请稍后...";

	private static String RECHARGE_STEP_ONE = "正在执行第1步，共3步。请不要移开卡片...";

	private static String RECHARGE_STEP_TWO = "正在执行第2步，共3步。请不要移开卡片...";

	private static String RECHARGE_STEP_THREE = "正在执行第3步，共3步。请不要移开卡片...";

	private static String SAVE_BUY_DATA = "正在保存数据，请稍候...";

	private static String INIT_CARD_FALIL = "初始化卡片失败";

	private static String WRITE_CARD_FALIL = "卡片写入数据失败";

	private final String FAIL_MSG = "初始化失败";

	private final String INIT_DATA_ABNORMAL = "初始化数据异常";

	private final String CIRCLE_IINIT_WRITECARD_FAIL = "初始化写卡失败";

	private final String CIRCLE_WRITECARD_FAIL = "写卡操作失败";

	private static String GET_WRITE_DATA_FALIL = "获取写卡信息失败";

	private static String COMPLIMENTARY_SCC = "您已赠送成功!";

	// 写入卡内的金额
	private static String ParValue = "";

	/****************充值*************************/

	private static ZGRecharge ziGongVirtualCardRechargeManager;

	/**
	 * Static and overwritten both by instance() and by saveData, so all recharge rounds use the
	 * context from the most recent of those calls.
	 */
	private static Context context;

	/**
	 * Sent as RqstType and passed to transmitCommand so that setPersonalSetp knows which round to
	 * start next.
	 */
	private static final int STEP_ONE = 1; // CPU充值第一次

	private static final int STEP_TOW = 2; // CPU充值第二次

	private static final int STEP_THREE = 3; // CPU充值第三次

	/**
	 * Receives the single final result of a recharge through returnResult.
	 */
	private PayResultCallBack ziGongVirtualCardRechargeCallBack;

	private SFProgrssDialog sFProgrssDialog;

	/**
	 * Taken from the round-one response and sent back in rounds two and three.
	 */
	private String SessionID;

	private String serviceId;

	/**
	 * Stays -1 until saveData runs; the value 3 selects the NFC Tag path, and every other value
	 * uses SIMCardUtil.
	 */
	private int serviceType = -1;

	private String cardNo;

	/**
	 * Number of earlier attempts; below 2 a card failure returns a retryable code, and from 2 on
	 * it reports a failed completion to the server instead.
	 */
	private int failCount;

	private Tag tag;

	private String reloadAmt = "";

	/**
	 * Sent as AppAid in every recharge round.
	 */
	private String AppAid = "A00000000386980701";

	private String AppVersion = "";

	/**
	 * Set by initRecharge from the card read; if it is empty, onPostExecute does not start round
	 * one.
	 */
	private String CardId = "";

	private String serviceAID = "";

	private String userID = "";

	private String recvAcc = "";

	private String account = "";

	private String token = "";

	private String orderId = "";

	private String useType = "";

	private String centerSeq = "";

	private String lastFlag = "";

	/**
	 * Last APDU of the previous batch, reported to the next round together with its status word
	 * and data.
	 */
	private String lastAPDU = "";

	/**
	 * Response data of the last command with the status word removed on service type 3; for other
	 * types it is the whole response.
	 */
	private String returnCode = "";

	private String LastApduSW = "";

	/**
	 * Running count of commands sent, reset in saveData. For example, three commands in round one
	 * and one in round two make round three report 4.
	 */
	private int excuteNum = 0;

	/**
	 * First read from the card in initRecharge, then replaced by the AppSerial in the round-two
	 * response whenever that response parses.
	 */
	private String AppSerial = "";

	/**
	 * Comes from the round-two response and is sent only in round three.
	 */
	private String Serial = "";

	/**
	 * Private constructor so that callers go through instance().
	 */
	private ZGRecharge() {

	}

	/**
	 * Creates the instance lazily under the class lock; the instance is never replaced, but the
	 * static context is replaced on every call.
	 */
	public synchronized static ZGRecharge instance(Context ct) {
		if (ziGongVirtualCardRechargeManager == null) {
			ziGongVirtualCardRechargeManager = new ZGRecharge();
		}
		context = ct;
		return ziGongVirtualCardRechargeManager;
	}

	/**
	 * 提交订单
	 */
	public void submitOrder(final Context context, JSONObject params, final SubmitOrderCallBack submitOrderCallBack) {
		// A success response counts only when OrderId, OrderTime and CenterSeq are all non-empty;
		// every failure shows a toast and calls back with FAIL and null data.
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.SUBMIT_ORDER_URL, params, BUBMIT_MSG,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						SubmitOrderResponse submitOrderResponse = GsonTools.getData(result, SubmitOrderResponse.class);
						if (submitOrderResponse != null && !StringUtils.isEmpty(submitOrderResponse.OrderId)
								&& !StringUtils.isEmpty(submitOrderResponse.OrderTime)
								&& !StringUtils.isEmpty(submitOrderResponse.CenterSeq)) {
							submitOrderCallBack.result(SCC, SUBMIT_ORDER_SCC_MSG, submitOrderResponse);// 提交订单成功
						} else {
							ToastUtils.showToast(context, context.getString(R.string.data_exception), Toast.LENGTH_LONG);
							submitOrderCallBack.result(FAIL, context.getString(R.string.data_exception), null);
						}
					}

					@Override
					public void ErrorResponse(String ErrorCode, String ErrorMsg) {
						ToastUtils.showToast(context, ErrorMsg + "", Toast.LENGTH_LONG);
						submitOrderCallBack.result(FAIL, ErrorMsg + "", null);
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
						submitOrderCallBack.result(FAIL, context.getString(R.string.net_err), null);
					}

					// A logout response is ignored, so no callback is made in that case.
					@Override
					public void LogoutResponse() {

					}
				}, true);
	}

	/**
	 * 支付请求
	 */
	public void payRequest(Context context, String UserID, String Account, String Token, String ServiceId,
						   String CenterSeq, String OrderId, int CouponId, String PayAmount, String Payment, final PayRequestCallBack applyPayCallBack) {

		// The map is serialized with Gson and re-parsed into a JSONObject because doPostResultJson
		// takes a JSONObject.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);
		params.put("Account", Account);
		params.put("Token", Token);
		params.put("ServiceId", ServiceId);
		params.put("CenterSeq", CenterSeq);
		params.put("OrderId", OrderId);
		// A CouponId of -1 leaves the field out of the request.
		if (CouponId != -1) {
			params.put("CouponId", CouponId + ""); // 优化券编号（可选）
		}
		// Left-pads the amount to eight digits. For example, "100" gives padCount 5 and becomes
		// "00000100"; an amount of eight or more digits gives padCount 0 or less and stays as it
		// is.
		int length = PayAmount.length();
		int padCount = 8 - length;
		/**补零开始**/
		for (int i = 0; i < padCount; i++) {
			PayAmount = 0 + PayAmount;
		}
		/**补零结束**/
		params.put("PayAmount", PayAmount + "");
		params.put("Payment", Payment);
		params.put("SpbillCreateIp", IpUtil.getLocalIpAddressWithWifi(context));// 客户端IP
		params.put("ToThirdReload", "");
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
				// Any non-null parsed bean counts as success; no field of the bean is checked
				// here.
				PayRequestResponse resultBean = JSON.parseObject(result, PayRequestResponse.class);
				if (resultBean != null) {
					applyPayCallBack.result(SCC, "", resultBean);
				} else {
					ToastUtils.showToast(context, context.getString(R.string.data_exception), Toast.LENGTH_LONG);
					applyPayCallBack.result(FAIL, context.getString(R.string.data_exception), null);
				}
			}

			@Override
			public void ErrorResponse(String ErrorCode, String ErrorMsg) {
				ToastUtils.showToast(context, ErrorMsg + "", Toast.LENGTH_LONG);
				applyPayCallBack.result(FAIL, ErrorMsg + "", null);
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
	 * 获取支付结果
	 */
	public void getPayresult(final Context context, final int serviceType, final String serviceId, final Tag tag, final String AID,
							 final String cardNo, final String UserID, final String Account, final String Token, final String CenterSeq, final String OrderId,
							 final String Payment, final String UseType, final String RecvAcc, final String writeCardMoney, final PayResultCallBack getPayresultCallBack) {
		// Only reports the payment result. On RespCode "0000" it stores writeCardMoney in ParValue
		// for a later buyConfirmation.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);// 客户号
		params.put("Account", Account);// 账号
		params.put("Token", Token);// 令牌
		params.put("CenterSeq", CenterSeq);// 中心流水号
		params.put("OrderId", OrderId);// 订单号
		params.put("Payment", Payment);// 支付方式
		params.put("ToThirdPay", "0");// 第三方支付标识
		params.put("QueryWriteResult", "");

		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_RESULT_URL, JS, GET_PAY_RESULT,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						String resultCode = "";
						String tip = "";
						// If the body is not JSON or lacks RespCode, resultCode stays empty and
						// the failure branch runs.
						try {
							JSONObject obj = new JSONObject(result);
							resultCode = obj.getString("RespCode");
							tip = obj.getString("RespMsg");
						} catch (Exception e) {
							resultCode = "";
						}
						if (!StringUtils.isEmpty(resultCode) && resultCode.equals("0000")) {// 支付成功
							ZGRecharge.ParValue = writeCardMoney;
							getPayresultCallBack.result(SCC, tip, null);
						} else {// 返回失败
							// An empty RespMsg is replaced by the progress text followed by the
							// data-exception string.
							if (StringUtils.isEmpty(tip)) {
								tip = GET_PAY_RESULT + context.getString(R.string.data_exception);
							}
							getPayresultCallBack.result(FAIL, tip, null);
						}
					}

					@Override
					public void ErrorResponse(String ErrorCode, String ErrorMsg) {
						// Saving an empty string replaces any stored abnormal transaction.
						SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
						getPayresultCallBack.result(FAIL, ErrorMsg, null);
					}

					@Override
					public void NetErrorResponse() {
						/***************存储异常交易***************************/
						String amount = writeCardMoney + "";
						// Builds the abnormal-transaction record as fifteen comma-separated fields
						// in this fixed order; the two literal zeros fill positions twelve and
						// thirteen.
						String at = UserID + "," + Account + "," + Token + "," + CenterSeq + "," + OrderId + "," + Payment + ","
								+ UseType + "," + cardNo + "," + RecvAcc + "," + amount + "," + AID + ","
								+ 0 + "," + 0 + "," + serviceType + "," + serviceId;
						SharePreferenceManager.instance().saveAbnormalTransaction(context, at);
						getPayresultCallBack.result(NET_ERR_FAIL, context.getString(R.string.net_err), null);
					}

					@Override
					public void LogoutResponse() {

					}

				}, true);

	}


	/**
	 * 获取支付结果，成功后继续购票确认或充值
	 */
	public void payresult(final Context context, final int serviceType, final String serviceId, final Tag tag, final String AID,
						  final String cardNo, final String UserID, final String Account, final String Token, final String CenterSeq, final String OrderId,
						  final String Payment, final String UseType, final String RecvAcc, final String writeCardMoney, final PayResultCallBack getPayresultCallBack) {
		// Sends the same request as getPayresult, but on success it goes straight on to the
		// purchase or the card write instead of returning.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);// 客户号
		params.put("Account", Account);// 账号
		params.put("Token", Token);// 令牌
		params.put("CenterSeq", CenterSeq);// 中心流水号
		params.put("OrderId", OrderId);// 订单号
		params.put("Payment", Payment);// 支付方式
		params.put("ToThirdPay", "0");// 第三方支付标识
		params.put("QueryWriteResult", "");

		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_RESULT_URL, JS, GET_PAY_RESULT,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						String resultCode = "";
						String tip = "";
						try {
							JSONObject obj = new JSONObject(result);
							resultCode = obj.getString("RespCode");
							tip = obj.getString("RespMsg");
						} catch (Exception e) {
							resultCode = "";
						}
						if (!StringUtils.isEmpty(resultCode) && resultCode.equals("0000")) {
							ZGRecharge.ParValue = writeCardMoney;
							// A UseType of "2" confirms a ticket purchase. Any other value starts
							// a card write, using this instance's current failCount field (0 on a
							// fresh instance) and an empty auxiliary AID.
							if (UseType.equals(ZGRecharge.TOW)) {
								buyConfirmation(context, serviceType, serviceId, tag, AID, cardNo, UserID, Account, Token, CenterSeq,
										OrderId, Payment, UseType, RecvAcc, getPayresultCallBack);
							} else {
								recharge(context, serviceType, serviceId, tag, cardNo, failCount, UserID, Account, Token, CenterSeq,
										RecvAcc, writeCardMoney, OrderId, UseType, AID, "", getPayresultCallBack);
							}
						} else {
							if (StringUtils.isEmpty(tip)) {
								tip = GET_PAY_RESULT + context.getString(R.string.data_exception);
							}
							getPayresultCallBack.result(FAIL, tip, null);
						}
					}

					@Override
					public void ErrorResponse(String ErrorCode, String ErrorMsg) {
						getPayresultCallBack.result(FAIL, ErrorMsg, null);
					}

					@Override
					public void NetErrorResponse() {
						/***************存储异常交易***************************/
						String amount = writeCardMoney + "";
						String at = UserID + "," + Account + "," + Token + "," + CenterSeq + "," + OrderId + "," + Payment + ","
								+ UseType + "," + cardNo + "," + RecvAcc + "," + amount + "," + AID + ","
								+ 0 + "," + 0 + "," + serviceType + "," + serviceId;
						SharePreferenceManager.instance().saveAbnormalTransaction(context, at);
						getPayresultCallBack.result(NET_ERR_FAIL, context.getString(R.string.net_err), null);
					}

					@Override
					public void LogoutResponse() {

					}

				}, true);

	}

	/**
	 * 充值
	 */
	public void recharge(Context context, int serviceType, String serviceId, Tag tag, String cardNo, int failCount,
						 String UserID, String Account, String token, String CenterSeq, String RecvAcc, String ReloadAmt, String OrderId,
						 String useType, String serviceAID, String auxiliarySecurityDomainAID, PayResultCallBack ziGongVirtualCardRechargeCallBack) {
		// saveData must run first, because showDialog reads serviceType and initRecharge reads the
		// stored tag, serviceAID and cardNo.
		saveData(context, serviceType, serviceId, tag, cardNo, failCount, UserID, Account, token, CenterSeq, RecvAcc, ReloadAmt, OrderId,
				useType, serviceAID, auxiliarySecurityDomainAID, ziGongVirtualCardRechargeCallBack);
		showDialog();
		initRecharge();
	}

	/***************
	 * 存储数据
	 */
	private void saveData(Context context, int serviceType, String serviceId, Tag tag, String cardNo, int failCount,
						  String UserID, String Account, String token, String CenterSeq, String RecvAcc, String ReloadAmt, String OrderId,
						  String useType, String serviceAID, String auxiliarySecurityDomainAID, PayResultCallBack ziGongVirtualCardRechargeCallBack) {
		// The static context is overwritten here as well, so later callbacks use this caller's
		// context.
		ZGRecharge.context = context;
		this.serviceId = serviceId; // 公交ID
		this.serviceType = serviceType; // 1SIM卡，2TF,3CPU;
		this.cardNo = cardNo; // 原卡号
		this.failCount = failCount; // 已执行次数（重新执行）
		// Resets the command count so the ExcuteNum values sent in rounds two and three start from
		// this recharge.
		this.excuteNum = 0;
		this.tag = tag; // CPU卡
		this.userID = UserID;
		this.account = Account;
		this.token = token;
		this.centerSeq = CenterSeq;
		this.recvAcc = RecvAcc;
		this.reloadAmt = ReloadAmt;
		this.orderId = OrderId;
		this.useType = useType;
		this.serviceAID = serviceAID;
		this.ziGongVirtualCardRechargeCallBack = ziGongVirtualCardRechargeCallBack;
	}


	/**
	 * 购票确认
	 */
	public void buyConfirmation(final Context context, final int service_type, final String serviceId, final Tag tag, final String AID,
								final String cardNo, final String UserID, final String Account, final String Token, final String CenterSeq, final String OrderId,
								final String Payment, final String UseType, final String RecvAcc, final PayResultCallBack rechargeCallBack) {

		// Confirms a ticket purchase. ReloadAmt comes from the static ParValue, not from a
		// parameter.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);// 客户号
		params.put("Account", Account);// 账号
		params.put("Token", Token);// 令牌
		params.put("CenterSeq", CenterSeq);// 中心流水号
		params.put("OrderId", OrderId);// 订单号
		params.put("Payment", Payment);// 支付方式
		params.put("UseType", UseType);
		/**补零开始**/
		int rm = ZGRecharge.ParValue.length();
		String va = ZGRecharge.ParValue;
		if (rm < 8) {
			for (int k = 0; k < 8 - rm; k++) {
				va = 0 + va;
			}
		}
		params.put("ReloadAmt", va);// 写入卡内金额
		/**补零结束**/
		params.put("RecvAcc", RecvAcc);// 充值卡号

		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_CONFIRM_URL, JS, BUY_MSG,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						String tip = "";
						try {
							// If RTNMSG is present but TransTime is missing, the exception resets
							// tip to empty, so the default success text is used.
							JSONObject obj = new JSONObject(result);
							tip = obj.getString("RTNMSG");
							buyTime = obj.getString("TransTime");
						} catch (Exception e) {
							tip = "";
						}
						if (tip == null || tip.equals("")) {
							tip = COMPLIMENTARY_SCC;
						}
						// Reports success for any success response, whatever it contains.
						rechargeCallBack.result(SCC, tip, null);
					}

					@Override
					public void ErrorResponse(String ErrorCode, String ErrorMsg) {
						ToastUtils.showToast(context, ErrorMsg + "", Toast.LENGTH_LONG);
						rechargeCallBack.result(FAIL, ErrorMsg + "", null);
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
						// On a network error the purchase is saved through the give-ticket DAO so
						// it can be uploaded again later.
						saveUploadGiveTicketResult(context, service_type, serviceId, AID, cardNo, UserID, Account, Token, CenterSeq, OrderId,
								Payment, RecvAcc);
						rechargeCallBack.result(FAIL, context.getString(R.string.net_err), null);
					}

					@Override
					public void LogoutResponse() {

					}

				}, true);
	}

	/**
	 * 充值 第一步
	 */
	public void rechargeOne() {
		// AppVersion is read once here and reused in rounds two and three.
		AppVersion = CommonUtils.getVersion(context);
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", account);
		params.put("CenterSeq", centerSeq);// 中心流水号
		params.put("OrderId", orderId);// 订单号
		params.put("UseType", useType);
		params.put("CardId", CardId);
		params.put("RecvAcc", recvAcc);
		params.put("ReloadAmt", reloadAmt);
		// Round one sends no ExcuteNum, SessionID or previous-command fields, since no command has
		// run yet.
		params.put("RqstType", STEP_ONE + "");// 第一次
		params.put("AppAid", AppAid);// 终端APP的AID
		params.put("AppVersion", AppVersion);
		params.put("TerminalNo", TerminalNo);// "000000000000"
		params.put("AppSerial", AppSerial);// 应用序列号

		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// No dialog text is passed because this class shows its own step dialog.
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.ZI_GONG_RECHARGE, JS, null,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						ZiGongAPDU resultBean = JSON.parseObject(result, ZiGongAPDU.class);
						// Continues only when APDUList is present. Bad data ends the recharge
						// through returnResult without a completion report, while an HTTP or
						// network error reports a failed completion.
						if (resultBean != null && resultBean.APDUList != null) {
							SessionID = resultBean.SessionID;
							lastFlag = resultBean.LastFlag;
							transmitCommand(resultBean.APDUList, STEP_ONE);
						} else {
							returnResult(FAIL, INIT_DATA_ABNORMAL);
						}

					}

					@Override
					public void ErrorResponse(String ErrorCode, String ErrorMsg) {
						payCompletion(FAIL, RECHARGE_FAIL + AUTO_REFUND_MSG, RECHARGE_FAIL_CODE);
					}

					@Override
					public void NetErrorResponse() {
						payCompletion(FAIL, RECHARGE_FAIL + AUTO_REFUND_MSG, RECHARGE_FAIL_CODE);
					}

					@Override
					public void LogoutResponse() {
					}

				}, true);
	}

	/**
	 * 充值 第二步
	 */
	public void rechargeTow() {
		// The dialog text changes only if the dialog is still showing, and never for service type
		// 2.
		changeDialogMessage(RECHARGE_STEP_TWO);
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", account);
		params.put("CenterSeq", centerSeq);// 中心流水号
		params.put("OrderId", orderId);// 订单号
		params.put("UseType", useType);
		params.put("CardId", CardId);
		params.put("RecvAcc", recvAcc);
		params.put("ReloadAmt", reloadAmt);
		params.put("RqstType", STEP_TOW + "");// 第二次
		params.put("AppAid", AppAid);// 终端APP的AID
		params.put("AppVersion", AppVersion);
		params.put("TerminalNo", TerminalNo);// "000000000000"
		params.put("AppSerial", AppSerial);// 应用序列号
		// 重复字段
		params.put("ExcuteNum", excuteNum + "");// 执行条数（严格递增）
		params.put("LastAPDU", lastAPDU);// 上一条执行的指令
		params.put("LastApduSW", LastApduSW);// 上一条指令的SW1SW2
		params.put("LastData", returnCode);// 上一条指令的返回数据
		params.put("SessionID", SessionID);// 服务端返回会话标志

		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.ZI_GONG_RECHARGE, JS, null,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						ZiGongAPDU resultBean = JSON.parseObject(result, ZiGongAPDU.class);
						// AppSerial and Serial are taken from any parsed response, even one
						// without an APDU.
						if (resultBean != null) {
							AppSerial = resultBean.AppSerial;
							Serial = resultBean.Serial;
						}
						if (resultBean != null && resultBean.APDU != null) {
							lastFlag = resultBean.LastFlag;
							// Wraps the single APDU in a list so that transmitCommand and
							// setPersonalSetp treat rounds one and two the same way.
							List<ZiGongAPDUList> apduList = new ArrayList<ZiGongAPDUList>();
							ZiGongAPDUList list = new ZiGongAPDUList();
							list.APDU = resultBean.APDU;
							apduList.add(list);
							transmitCommand(apduList, STEP_TOW);
						} else {
							payCompletion(FAIL, INIT_DATA_ABNORMAL, RECHARGE_FAIL_CODE);
						}

					}

					@Override
					public void ErrorResponse(String ErrorCode, String ErrorMsg) {
						payCompletion(FAIL, RECHARGE_FAIL + AUTO_REFUND_MSG, RECHARGE_FAIL_CODE);
					}

					@Override
					public void NetErrorResponse() {
						payCompletion(FAIL, context.getString(R.string.net_err) + "," + RECHARGE_FAIL + AUTO_REFUND_MSG, RECHARGE_FAIL_CODE);
					}

					@Override
					public void LogoutResponse() {
					}

				}, true);
	}

	/***
	 * 充值第三步
	 ***/
	public void rechargeThree() {
		// Last round: it reports round two's card result, and any success response completes the
		// order.
		changeDialogMessage(RECHARGE_STEP_THREE);
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", account);
		params.put("CenterSeq", centerSeq);// 中心流水号
		params.put("OrderId", orderId);// 订单号
		params.put("UseType", useType);
		params.put("CardId", CardId);
		params.put("RecvAcc", recvAcc);
		params.put("ReloadAmt", reloadAmt);
		params.put("RqstType", STEP_THREE + "");// 第三次
		params.put("AppAid", AppAid);// 终端APP的AID
		params.put("AppVersion", AppVersion);
		params.put("TerminalNo", TerminalNo);// "000000000000"
		params.put("AppSerial", AppSerial);// 应用序列号
		// 重复字段
		params.put("ExcuteNum", excuteNum + "");// 执行条数（严格递增）
		params.put("LastAPDU", lastAPDU);// 上一条执行的指令
		params.put("LastApduSW", LastApduSW);// 上一条指令的SW1SW2
		params.put("LastData", returnCode);// 上一条指令的返回数据
		params.put("Serial", Serial);// 文件流水号
		params.put("SessionID", SessionID);// 服务端返回会话标志
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.ZI_GONG_RECHARGE, JS, null,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						// For service type 3 the card state and reload amount are recorded through
						// CardOperationResultManager before completion is reported.
						if (serviceType == 3) {
							// 记录CPU卡的操作状态和充值金额
							CardOperationResultManager.getInstance().saveCardOperationState(context, serviceId, 4, "");
							CardOperationResultManager.getInstance().saveCardOperationTrans(context, serviceId, serviceType, reloadAmt);//充值金额
						}
						payCompletion(SCC, RECHARGE_SCC, RECHARGE_SCC_CODE);
					}

					@Override
					public void ErrorResponse(String ErrorCode, String ErrorMsg) {
						// Errors in this round end the recharge through returnResult without a
						// completion report.
						returnResult(FAIL, RECHARGE_FAIL + AUTO_REFUND_MSG);
					}

					@Override
					public void NetErrorResponse() {
						returnResult(FAIL, context.getString(R.string.net_err) + "," + RECHARGE_FAIL + AUTO_REFUND_MSG);
					}

					@Override
					public void LogoutResponse() {
					}

				}, true);
	}

	/**
	 * 循环执行给卡片插入指令
	 */
	private void transmitCommand(final List<ZiGongAPDUList> apduList, final int step) {

		// Card I/O runs off the main thread; onPostExecute then chains to the next step on the
		// main thread.
		final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {

				String result = "";
				// Other service types send each APDU in turn through SIMCardUtil and stop at the
				// first exception or empty answer; result holds the last answer. Type 3 hands the
				// whole list to ZGCpuCardWriter with the step number.
				if (serviceType != 3) {
					int size = apduList.size();
					for (int i = 0; i < size; i++) {
						try {
							result = SIMCardUtil.getInstance().sendApduCommand(serviceAID, apduList.get(i).APDU);
						} catch (Exception e) {
							return FAIL;
						}

						if (StringUtils.isEmptyNull(result)) {
							return FAIL;
						}
					}
				} else {
					try {
						result = ZGCpuCardWriter.getInstance().sendApduCommand(serviceAID, apduList, tag, step);
					} catch (Exception e) {
						return FAIL;
					}
					if (StringUtils.isEmptyNull(result)) {
						return FAIL;
					}
				}

				if (StringUtils.isEmptyNull(result)) {
					result = FAIL;
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Any answer other than FAIL is parsed by setPersonalSetp, which checks the status
				// word and picks the next round.
				if (!result.equals(FAIL)) {
					setPersonalSetp(apduList, result, step);
				} else {
					// For type 3 the failure is recorded, and failCount decides between a
					// retryable code and a failed completion.
					if (serviceType == 3) {
						CardOperationResultManager.getInstance().saveCardOperationState(context, serviceId, 3, "");//初始化或循环写卡失败
						if (failCount < 2) {
							returnResult(RCARD_WRITE_FAIL, FAIL_MSG);
						} else {
							payCompletion(FAIL, CIRCLE_WRITECARD_FAIL + AUTO_REFUND_MSG, RECHARGE_FAIL_CODE);
						}
					} else {
						returnResult(FAIL, FAIL_MSG);
					}
				}
			}

		};
		task.execute();
	}

	// 充值完成
	private void payCompletion(final String code, String msg, final String orderState) {
		// Reports the final order state using this instance's saved fields, then returns the
		// caller's code and message through returnResult.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);// 客户号
		params.put("Account", account);// 账号
		params.put("Token", token);// 令牌
		params.put("RqstType", STEP_TOW + "");
		params.put("CenterSeq", centerSeq);// 中心流水号
		params.put("OrderId", orderId);// 订单号
		params.put("OrderState", orderState);// 订单状态结果(0表示写卡成功，1表示写卡失败)
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_COMPLETION_URL, JS, null, new VolleyNetworkHelper.PostResponseCallBack() {
			@Override
			public void SuccResponse(String result) {
				// Clears the stored abnormal transaction and returns the code given by the caller,
				// not one taken from the server.
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				returnResult(code, msg);
			}

			@Override
			public void ErrorResponse(String ErrorCode, String ErrorMsg) {
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				// Saves the completion for a later upload and passes the server's own error code
				// to the callback.
				saveUploadBuyResult(context, userID, account, token, centerSeq, orderId, orderState);
				returnResult(ErrorCode, ErrorMsg);
			}

			@Override
			public void NetErrorResponse() {
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				saveUploadBuyResult(context, userID, account, token, centerSeq, orderId, orderState);
				// Keeps the caller's code but replaces the message with the network-error text.
				returnResult(code, context.getString(R.string.net_err));
			}

			@Override
			public void LogoutResponse() {

			}

		}, true);

	}

	/**
	 * 支付完成操作
	 */
	public void payCompletion(Context context, String dialogMsg, boolean isGetResMsg, boolean isShow, final String userID,
							  final String account, final String token, final String centerSeq, final String orderId, final String code,
							  String msg, final String orderState, final PayResultCallBack buyCallBack) {

		// Stand-alone completion report with every value passed in; it does not touch the recharge
		// fields or the dialog.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);// 客户号
		params.put("Account", account);// 账号
		params.put("Token", token);// 令牌
		params.put("RqstType", STEP_TOW + "");
		params.put("CenterSeq", centerSeq);// 中心流水号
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
		// A progress message is passed only when isShow is true; otherwise an empty string is
		// passed.
		String dialogStr = isShow ? dialogMsg : "";
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_COMPLETION_URL, JS, dialogStr, new VolleyNetworkHelper.PostResponseCallBack() {
			@Override
			public void SuccResponse(String result) {
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				String tip;
				try {
					JSONObject obj = new JSONObject(result);
					// Uses the server's RTNMSG when present and falls back to msg when the body
					// cannot be parsed or lacks it.
					tip = obj.getString("RTNMSG");
				} catch (Exception e) {
					tip = msg;
				}
				// On success the orderId goes to the callback as its data; the failure paths pass
				// null.
				buyCallBack.result(code, tip, orderId);
			}

			@Override
			public void ErrorResponse(String ErrorCode, String ErrorMsg) {
				ToastUtils.showToast(context, ErrorMsg + "", Toast.LENGTH_LONG);
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				saveUploadBuyResult(context, userID, account, token, centerSeq, orderId, orderState);
				buyCallBack.result(code, ErrorMsg, null);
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
	 * 初始化充值
	 */
	private void initRecharge() {
		// Reads the card number before round one. The result of doInBackground is not used;
		// onPostExecute decides from CardId and AppSerial.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... arg0) {
				// Type 3 reads the number from the NFC Tag through ZGCpuCardReader and compares it
				// with cardNo.
				if (serviceType == 3) {// cpu类型
					String result = ZGCpuCardReader.getInstance().sendApduCommand(tag, serviceId, serviceAID, "00B0950C08");
					// The CPU branch sets CardId and AppSerial only when the value read equals
					// cardNo; otherwise CardId is cleared, so onPostExecute does not go on with
					// an earlier run's card.
					if (StringUtils.isEmptyNull(result) || !result.equals(cardNo)) {
						CardId = "";
						return "";
					}
					AppSerial = result;
					CardId = result;
				} else {
					try {
						// Other types send a first command and read AppSerial only if that command
						// answers; an empty answer or an exception clears CardId.
						String result1 = SIMCardUtil.getInstance().sendApduCommand(serviceAID, "00A40000023F01");
						if (!StringUtils.isEmptyNull(result1)) {
							AppSerial = SIMCardUtil.getInstance().sendApduCommand(serviceAID, "00b0950c08");
							CardId = AppSerial;
						} else {
							CardId = "";
						}
					} catch (Exception e) {
						CardId = "";
					}
				}
				return SCC;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The SIM channel is closed after the read for every service type, before round
				// one opens it again.
				SIMCardUtil.getInstance().closeChannel();
				if (!CardId.equals("") && !AppSerial.equals("")) {
					rechargeOne();
				} else {
					if (serviceType == 3) {
						// For type 3, failCount chooses between the mismatch code for a retry and
						// a failed completion.
						if (failCount < 2) {
							returnResult(RCARD_DISACCORD, FAIL_MSG);
						} else {
							payCompletion(FAIL, CIRCLE_IINIT_WRITECARD_FAIL, RECHARGE_FAIL_CODE);
						}
					} else {
						returnResult(FAIL, FAIL_MSG);
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * Records what the last batch did and moves on to the next round only when the status word is
	 * "9000".
	 */
	private void setPersonalSetp(List<ZiGongAPDUList> apdux, String result, int step) {
		lastAPDU = apdux.get(apdux.size() - 1).APDU;
		// Adds the batch size to the running count. For example, a two-command batch after 0 gives
		// 2.
		excuteNum = apdux.size() + excuteNum;
		if (serviceType == 3) {
			try {
				// Type 3 answers end in a four-character status word. For example, "ABCD9000"
				// gives returnCode "ABCD" and LastApduSW "9000". An answer of exactly four
				// characters leaves returnCode empty, so it counts as a failure; an answer shorter
				// than four characters makes both substrings throw, which clears both values.
				returnCode = result.substring(0, result.length() - 4);
			} catch (Exception e) {
				returnCode = "";
			}
			try {
				LastApduSW = result.substring(result.length() - 4, result.length());// 上一条指令的SW1SW2
			} catch (Exception e) {
				LastApduSW = "";
			}
		} else {
			// For non-type-3 answers the whole answer is kept as data and the status word is taken
			// as "9000".
			returnCode = result;
			LastApduSW = "9000";
		}
		if (!returnCode.equals("") && !LastApduSW.equals("") && LastApduSW.equals("9000")) { // 上一条指令的SW1SW2)
			// transmitCommand is only called with STEP_ONE and STEP_TOW, so round three is started
			// from here and never from anywhere else.
			if (step == STEP_ONE) {
				rechargeTow();
			} else if (step == STEP_TOW) {
				rechargeThree();
			}
		} else {
			if (serviceType == 3) {
				if (failCount < 2) {
					returnResult(RCARD_WRITE_FAIL, FAIL_MSG);
				} else {
					payCompletion(FAIL, CIRCLE_WRITECARD_FAIL + AUTO_REFUND_MSG, RECHARGE_FAIL_CODE);
				}
			} else {
				returnResult(FAIL, FAIL_MSG);
			}
		}
	}

	// 保存待补报的支付完成结果
	public static void saveUploadBuyResult(Context context, String UserID, String Account, String Token, String CenterSeq, String OrderId,
										   String OrderState) {
		// Stores the completion in the DAO so it can be reported to the server later.
		UploadBuyResult buyResult = new UploadBuyResult();
		buyResult.setUserID(UserID);
		buyResult.setAccount(Account);
		buyResult.setToken(Token);
		buyResult.setCenterSeq(CenterSeq);
		buyResult.setOrderId(OrderId);
		buyResult.setOrderState(OrderState);
		UploadBuyResultDao.getInstance(context).addOneData(buyResult);
	}

	/**
	 * 保存待补报的赠送信息
	 */
	public static void saveUploadGiveTicketResult(Context context, int service_type, String service_id, String aid, String cardNo,
												  String UserID, String Account, String Token, String CenterSeq, String OrderId, String Payment, String RecvAcc) {
		// Stores the unconfirmed purchase with its service and card details so it can be confirmed
		// later.
		UploadGiveTicketResult giveTicket = new UploadGiveTicketResult();
		giveTicket.setUserID(UserID);
		giveTicket.setAccount(Account);
		giveTicket.setToken(Token);
		giveTicket.setCenterSeq(CenterSeq);
		giveTicket.setOrderId(OrderId);
		giveTicket.setPayment(Payment);
		giveTicket.setRecvAcc(RecvAcc);
		giveTicket.setService_type(service_type);
		giveTicket.setAid(aid);
		giveTicket.setCardNo(cardNo);
		giveTicket.setService_id(service_id);
		UploadGiveTicketResultDao.getInstance(context).addOneData(giveTicket);
	}

	/**
	 * Dismisses any earlier dialog first so only one is shown; type 2 gets the generic recharge
	 * text and all other types get the step-one text.
	 */
	private void showDialog() {
		dismissDialog();
		if (serviceType == 2) {
			sFProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(context, RECHARGE_INT, true);
		} else {
			sFProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(context, RECHARGE_STEP_ONE, true);
		}
	}

	/**
	 * Type 2 keeps the generic text, so callers' step messages only appear for other types.
	 */
	private void changeDialogMessage(String msg) {
		if (sFProgrssDialog != null && sFProgrssDialog.isShowing()) {
			if (serviceType == 2) {
				sFProgrssDialog.setMessage(RECHARGE_INT, true);
			} else {
				sFProgrssDialog.setMessage(msg, true);
			}
		}
	}

	private void dismissDialog() {
		if (sFProgrssDialog != null && sFProgrssDialog.isShowing()) {
			sFProgrssDialog.dismiss();
		}
	}

	/**
	 * Common exit of the recharge path: it closes the SIM channel, hides the dialog and delivers
	 * the code and message with null data.
	 */
	private void returnResult(String code, String msg) {
		SIMCardUtil.getInstance().closeChannel();
		dismissDialog();
		ziGongVirtualCardRechargeCallBack.result(code, msg, null);
	}

}
