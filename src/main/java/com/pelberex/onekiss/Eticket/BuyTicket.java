/*
 * Drives a ticket purchase through a chain of asynchronous server calls and SIM card operations,
 * each step reporting to a callback that the caller supplies. After submitOrder and payRequest,
 * payresult checks the payment. For a card recharge it reads the card and initialises the load in
 * the background, sends the card data to buyConfirmation, writes the returned MAC to the card and
 * closes the order with payCompletion; for a gift it goes straight to buyConfirmation with the
 * recipient account. ParValue, simNo, buyTime and the progress dialog are static and shared by
 * these steps, so a second purchase started before the first ends would overwrite them. Failures
 * are kept locally, either as an abnormal transaction string in preferences or as rows in two
 * DAOs.
 */
package com.pelberex.onekiss.Eticket;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.PayRequestResponse;
import com.pelberex.onekiss.bean.SubmitOrderResponse;
import com.pelberex.onekiss.bean.UploadBuyResult;
import com.pelberex.onekiss.bean.UploadGiveTicketResult;
import com.pelberex.onekiss.dao.UploadBuyResultDao;
import com.pelberex.onekiss.dao.UploadGiveTicketResultDao;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.net.VolleyNetworkHelper.PostResponseCallBack;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.simCardtools.StringEncode;
import com.pelberex.onekiss.util.GsonTools;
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

public class BuyTicket {
	public static final int MSG_WHAT = 0x1000;
	
	/**
	 * Holds the TransTime from the latest confirmation response that carried one, for both
	 * recharge and gift; it is never cleared between purchases.
	 */
	public static String buyTime="";
	/**
	 * Only one dialog reference is kept: showDialog replaces it and dismissDialog hides whichever
	 * dialog was shown last.
	 */
	private static SFProgrssDialog m_customProgrssDialog=null;
	
	/**
	 * UseType values. payresult sends "2" to the gift path and any other value to card
	 * initialisation, while buyConfirmation treats "1" as a recharge and any other value as a
	 * gift.
	 */
	public static String TOW="2";
	public static String ONE="1";
	/**
	 * OrderState values sent to payCompletion: "0" only after a successful card write, "1" for
	 * every failure that carries the automatic refund message.
	 */
	public static String BUY_SCC_CODE="0";
	public static String BUY_FAIL_CODE="1";
	
	/**
	 * Result codes handed to the callbacks. NET_ERR_FAIL is used only by getPayresult, to set a
	 * network failure apart from a server refusal.
	 */
	public static String SCC = "0000";
	public static String FAIL = "1111";
	public static String NET_ERR_FAIL = "-1";
	private static String COMPLIMENTARY_SCC="您已赠送成功!";
	public static String BUY_SCC ="购票成功";
	private static String BUY_FAIL ="购票失败";
	private static String BUY_MSG ="正在购买...";
	private static String BUBMIT_MSG ="提交订单...";
	private static String REQUEST_MSG ="支付请求...";
	private static String GET_MSG_MSG ="初始化卡片...";
	private static String WRITE_CARD_MSG ="写入数据...";
	private static String SAVE_BUY_DATA="保存数据...";
	
	private static String SUBMIT_ORDER_SCC_MSG="提交订单成功";
	private static String INIT_CARD_FALIL="初始化卡片失败";
	private static String WRITE_CARD_FALIL="卡片写入数据失败";
	private static String GET_WRITE_DATA_FALIL="获取写卡信息失败";
	private static String GET_PAY_RESULT="正在获取支付结果...";
	
	
	private static String AUTO_REFUND_MSG=",已执行自动退款";
	/**
	 * Decimal amount to load, set by payresult from writeCardMoney before either branch.
	 * initRechargeTask parses it as an int, and buyConfirmation pads it for ReloadAmt.
	 */
	private static String ParValue = "";
	/**
	 * Card number read by initRechargeTask. buyConfirmation sends it as CardId, and the network
	 * error record in payresult includes whatever value it holds at that moment.
	 */
	private static String simNo = "";

	/**
	 * Posts the order JSON as given and succeeds only when the parsed response has non-empty
	 * OrderId, OrderTime and CenterSeq. In each failure case a toast is shown and the callback
	 * gets FAIL with a null response.
	 */
	public static void submitOrder(final Context context,
			JSONObject jsonObject, final SubmitOrderCallBack submitOrderCallBack) {
		VolleyNetworkHelper.doPostResultJson(context,
				ServiceUrlConstant.SUBMIT_ORDER_URL, jsonObject, BUBMIT_MSG,
				new PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						SubmitOrderResponse submitOrderResponse=GsonTools.getData(result,SubmitOrderResponse.class);
						if(submitOrderResponse!=null&&!StringUtils.isEmpty(submitOrderResponse.OrderId)&&!StringUtils.isEmpty(submitOrderResponse.OrderTime)&&!StringUtils.isEmpty(submitOrderResponse.CenterSeq)){
							submitOrderCallBack.result(SCC,SUBMIT_ORDER_SCC_MSG,submitOrderResponse);
						}else{
							ToastUtils.showToast(context, context.getString(R.string.data_exception),Toast.LENGTH_LONG);
							submitOrderCallBack.result(FAIL,context.getString(R.string.data_exception),null);
						}
					}

					@Override
					public void ErrorResponse(String code, String msg) {
						ToastUtils.showToast(context, msg + "",
								Toast.LENGTH_LONG);
						submitOrderCallBack.result(FAIL,msg + "",null);
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(context,
								context.getString(R.string.net_err),
								Toast.LENGTH_LONG);
						submitOrderCallBack.result(FAIL,context.getString(R.string.net_err),null);
					}
				});
	}

	/**
	 * 支付请求
	 */
	public static void payRequest(final Context context, String UserID,
			String Account, String Token, String ServiceId, String CenterSeq,
			String OrderId, int CouponId, String PayAmount, String Payment,
			final ApplyPayCallBack applyPayCallBack) {

		Map<String, String> map = new HashMap<String, String>();
		map.put("UserID", UserID);
		map.put("Account", Account);
		map.put("Token", Token);
		map.put("ServiceId", ServiceId);
		map.put("CenterSeq", CenterSeq);
		map.put("OrderId", OrderId);
		// A CouponId of -1 means no coupon and leaves the key out of the request entirely.
		if (CouponId != -1) {
			map.put("CouponId", CouponId + "");
		}

		// PayAmount is left-padded with zeros to 8 characters, e.g. "150" gives lo = 5 and so
		// "00000150". A value of 8 or more characters makes lo zero or negative and is sent
		// unchanged.
		int size = PayAmount.length();
		int lo = 8 - size;

		// 左补零至8位
		for (int i = 0; i < lo; i++) {
			PayAmount = "0" + PayAmount;
		}

		map.put("PayAmount", PayAmount + "");
		map.put("Payment", Payment);

		// The map goes through Gson to a JSON string and back into a JSONObject because the Volley
		// helper takes a JSONObject; the same conversion is repeated in every request builder
		// below.
		Gson gson = new Gson();
		JSONObject JS = null;
		String json = gson.toJson(map);
		try {
			JS = new JSONObject(json);
		} catch (Exception e) {
			e.printStackTrace();
		}

		VolleyNetworkHelper.doPostResultJson(context,
				ServiceUrlConstant.PAY_REQUEST_URL, JS, REQUEST_MSG,
				new PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						// This response is parsed with fastjson, while submitOrder uses GsonTools.
						// Any non-null object counts as success, without checking its fields.
						PayRequestResponse payRequestResponse = JSON.parseObject(result, PayRequestResponse.class);
						if (payRequestResponse != null) {
							applyPayCallBack.result(SCC,"",payRequestResponse);
						} else {
							ToastUtils.showToast(context,
									context.getString(R.string.data_exception),
									Toast.LENGTH_LONG);
							applyPayCallBack.result(FAIL,context.getString(R.string.data_exception),null);
						}
					}

					@Override
					public void ErrorResponse(String code, String msg) {
						ToastUtils.showToast(context, msg + "",
								Toast.LENGTH_LONG);
						applyPayCallBack.result(FAIL,msg + "",null);
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(context,
								context.getString(R.string.net_err),
								Toast.LENGTH_LONG);
						applyPayCallBack.result(FAIL,context.getString(R.string.net_err),null);
					}
				});

	}

	/**
	 * 获取支付结果
	 * 
	 * @param context
	 * @param UserID
	 * @param Account
	 * @param Token
	 * @param CenterSeq
	 * @param OrderId
	 * @param Payment
	 * @param getPayresultCallBack
	 */
	public static void getPayresult(final Context context, String UserID,
			String Account, String Token, String CenterSeq,
			String OrderId, String Payment,final GetPayresultCallBack getPayresultCallBack) {
		// Queries the same payment result endpoint as payresult but only reports the outcome: it
		// shows no toasts and starts no card or confirmation step.
		Map<String, String> map = new HashMap<String, String>();
		map.put("UserID", UserID);
		map.put("Account", Account);
		map.put("Token", Token);
		map.put("CenterSeq", CenterSeq);
		map.put("OrderId", OrderId);
		map.put("Payment", Payment);

		Gson gson = new Gson();
		JSONObject JS = null;
		String json = gson.toJson(map);
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		VolleyNetworkHelper.doPostResultJson(context,
				ServiceUrlConstant.PAY_RESULT_URL, JS, GET_PAY_RESULT,
				new PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						// Any parse failure, including a missing RespMsg after RespCode was read,
						// empties RespCode so the answer counts as failed. An empty message is
						// then replaced by the pay result prompt followed by the data exception
						// text.
						String RespCode = "";
						String RespMsg = "";
						try {
							JSONObject jsonObject = new JSONObject(result);
							RespCode = jsonObject.getString("RespCode");
							RespMsg = jsonObject.getString("RespMsg");
						} catch (Exception e) {
							RespCode = "";
						}

						// Only the exact code "0000" counts as paid; any other code, including a
						// blank one, goes to the failure branch.
						if (!StringUtils.isEmpty(RespCode) && RespCode.equals(SCC)) { // 支付成功
							getPayresultCallBack.result(SCC,RespMsg);
						} else {
							if (StringUtils.isEmpty(RespMsg)) {
								RespMsg = GET_PAY_RESULT + context.getString(R.string.data_exception);
							}
							getPayresultCallBack.result(FAIL,RespMsg);
						}
					}

					@Override
					public void ErrorResponse(String code, String msg) {
						getPayresultCallBack.result(FAIL,msg);
					}

					@Override
					public void NetErrorResponse() {
						getPayresultCallBack.result(NET_ERR_FAIL,context.getString(R.string.net_err));
					}
				});

	}

	/**
	 * 发起购买请求
	 * 
	 * @param context
	 * @param AID
	 * @param UserID
	 * @param Account
	 * @param Token
	 * @param CenterSeq
	 * @param OrderId
	 * @param Payment
	 * @param UseType
	 * @param RecvAcc
	 * @param writeCardMoney
	 * @param oneyuanNum
	 * @param towyuanNum
	 * @param buyCallBack
	 */

	public static void payresult(final Context context, final String AID,
			final String UserID, final String Account, final String Token,
			final String CenterSeq, final String OrderId,String Payment,
			final String UseType, final String RecvAcc,final String writeCardMoney,final String oneyuanNum,final String towyuanNum,final BuyCallBack buyCallBack) {
		
		// On "0000" the purchase continues into the gift or card branch. On any other code or
		// error it ends with FAIL and a null third argument, and no card step is started.
		Map<String, String> map = new HashMap<String, String>();
		map.put("UserID", UserID);
		map.put("Account", Account);
		map.put("Token", Token);
		map.put("CenterSeq", CenterSeq);
		map.put("OrderId", OrderId);
		map.put("Payment", Payment);

		Gson gson = new Gson();
		JSONObject JS = null;
		String json = gson.toJson(map);
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		VolleyNetworkHelper.doPostResultJson(context,
				ServiceUrlConstant.PAY_RESULT_URL, JS, GET_PAY_RESULT,
				new PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						String RespCode = "";
						String RespMsg = "";
						try {
							JSONObject jsonObject = new JSONObject(result);
							RespCode = jsonObject.getString("RespCode");
							RespMsg = jsonObject.getString("RespMsg");
						} catch (Exception e) {
							RespCode = "";
						}

						if (!StringUtils.isEmpty(RespCode) && RespCode.equals(SCC)) { // 支付成功
							// Must be set before both branches, because the card init and
							// buyConfirmation read the static ParValue rather than a parameter.
							ParValue = writeCardMoney;
							if(UseType.equals(TOW)){
								//赠送
								buyConfirmation(context, UserID, Account, Token, CenterSeq, OrderId, Payment, UseType, RecvAcc, "", buyCallBack);
							}else{
								initRechargeTask(context, AID, UserID, Account, Token, CenterSeq, OrderId, Payment, UseType, RecvAcc, buyCallBack);
							}
						} else {
							if (StringUtils.isEmpty(RespMsg)) {
								RespMsg = GET_PAY_RESULT + context.getString(R.string.data_exception);
							}
							buyCallBack.result(FAIL,RespMsg,null);
						}
					}

					@Override
					public void ErrorResponse(String code, String msg) {
						// On a server error the stored abnormal transaction is cleared by saving
						// an empty string, whereas the network error below saves a full record.
						ToastUtils.showToast(context, msg + "",Toast.LENGTH_LONG);
						//支付交易失败
						SharePreferenceManager.instance().saveAbnormalTransaction(context,"");
						buyCallBack.result(FAIL,msg,null);
						
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(context,context.getString(R.string.net_err),
								Toast.LENGTH_LONG);
						
						// The record holds 13 comma-separated fields in this fixed order: UserID,
						// Account, Token, CenterSeq, OrderId, Payment, UseType, simNo, RecvAcc,
						// amount, AID, oneyuanNum, towyuanNum. Any reader must split it in the
						// same order, and a comma inside a field would shift every field after it.
						String reloadAmt = writeCardMoney+"";
						StringBuffer abnormalData = new StringBuffer();
						abnormalData.append(UserID).append(",");
						abnormalData.append(Account).append(",");
						abnormalData.append(Token).append(",");
						abnormalData.append(CenterSeq).append(",");
						abnormalData.append(OrderId).append(",");
						abnormalData.append(Payment).append(",");
						abnormalData.append(UseType).append(",");
						abnormalData.append(simNo).append(",");
						abnormalData.append(RecvAcc).append(",");
						abnormalData.append(reloadAmt).append(",");
						abnormalData.append(AID).append(",");
						abnormalData.append(oneyuanNum).append(",");
						abnormalData.append(towyuanNum);
						
						// 网络异常，保存购票数据
						SharePreferenceManager.instance().saveAbnormalTransaction(context, abnormalData.toString());
						
						buyCallBack.result(FAIL,context.getString(R.string.net_err),null);
					}
				});
	}

	/**
	 * 初始化卡片
	 * @param context
	 * @param aid
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param payment
	 * @param useType
	 * @param recvAcc
	 * @param buyCallBack
	 */
	private static void initRechargeTask(final Context context, final String aid, final String userID,
			final String account, final String token, final String centerSeq,
			final String orderId, final String payment, final String useType,
			final String recvAcc,
			final BuyCallBack buyCallBack) {
		// Reads the card and sends the recharge init command off the UI thread. An empty result
		// string stands for failure at any point and leads to payCompletion with OrderState "1".
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

					protected void onPreExecute() {
						super.onPreExecute();
						showDialog(context,GET_MSG_MSG);
					}

					@Override
					protected String doInBackground(Void... params) {
						try {
							// An IOException while reading the card number is treated like an
							// empty answer, so no init command is sent.
							simNo = SIMCardUtil.getInstance().sendApduCommand(aid, "00b0950c08");
						} catch (IOException e1) {
							simNo = "";
						}
						String res = "";
						if (!StringUtils.isEmpty(simNo)) {
							try {
								// A non-numeric ParValue throws here and is caught below, ending
								// in the same empty result as a card failure.
								int mo = Integer.parseInt(ParValue);
								String money = StringEncode.hex10To16String(mo);
								StringBuffer writeCardBuffer = new StringBuffer();
								int size = money.length();

								// The hex amount is left-padded to 8 characters; e.g. a
								// 2-character hex string gets six leading zeros.
								if (size < 8) {
									for (int i = 0; i < 8 - size; i++) {
										money = "0" + money;
									}
								}
								// The init command is the fixed prefix, the 8-character amount and
								// the fixed suffix, joined in that order.
								writeCardBuffer.append("805000020B01");
								writeCardBuffer.append(money).append("000100000001");
								res = SIMCardUtil.getInstance().getInitrecharge(aid, writeCardBuffer.toString());
								if (res.equals("")) {
									res = "";
								}
							} catch (Exception e) {
								res = "";
							}
						} else {
							res = "";
						}
						return res;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						dismissDialog();
						
						// onPostExecute runs on the UI thread. A non-empty card response is passed
						// unchanged to buyConfirmation, which slices it by position.
						if(result.equals("")){
							payCompletion(context, SAVE_BUY_DATA,false,true, userID, account, token, centerSeq, orderId, FAIL, INIT_CARD_FALIL + AUTO_REFUND_MSG, BUY_FAIL_CODE, buyCallBack);
						}else{
							//初始化卡成功
							buyConfirmation(context, userID, account, token, centerSeq, orderId, payment, useType, recvAcc, result, buyCallBack);
						}
					}
				};
		task.execute();
	}
	
	

	/**
	 * 
	 * @param context
	 * @param UserID
	 * @param Account
	 * @param Token
	 * @param CenterSeq
	 * @param OrderId
	 * @param Payment
	 * @param UseType
	 * @param RecvAcc
	 * @param rechargeIninRes
	 * @param buyCallBack
	 */
	public static void buyConfirmation(final Context context, final String UserID, final String Account,
			final String Token, final String CenterSeq, final String OrderId, final String Payment, 
			final String UseType,final String RecvAcc,String rechargeIninRes,final BuyCallBack buyCallBack) {

		// The confirmation request for a recharge carries card data from the init response and
		// expects MAC2 and TransTime back for the card write. For a gift it carries RecvAcc and
		// ends with the server's RTNMSG. ParValue must already be set by payresult.
		Map<String, String> map = new HashMap<String, String>();
		map.put("UserID", UserID);
		map.put("Account", Account);
		map.put("Token", Token);
		map.put("CenterSeq", CenterSeq);
		map.put("OrderId", OrderId);
		map.put("Payment", Payment);
		map.put("UseType", UseType);
		
		// ReloadAmt is the decimal ParValue padded to 8 digits ("50" becomes "00000050"), unlike
		// the hex amount written to the card.
		int size = ParValue.length();
		String va = ParValue;
		if (size < 8) {
			for (int i = 0; i < 8 - size; i++) {
				va = "0" + va;
			}
		} 
		
		map.put("ReloadAmt", va);
		
		// rechargeIninRes is cut into fixed fields: characters 0–8 balance, 8–12 serial number,
		// 12–14 key version, 14–16 algorithm id, 16–24 card random, 24–32 MAC1. A string shorter
		// than 32 characters throws StringIndexOutOfBoundsException here, and this method does not
		// catch it.
		if(UseType.equals(ONE)){
			//充值相关信息
			String CardBalance = rechargeIninRes.substring(0,8);
			String TransSerialNumber = rechargeIninRes.substring(8,12);
			String KeyVer = rechargeIninRes.substring(12,14);
			String AlgIdentify = rechargeIninRes.substring(14,16);
			String CardRandom = rechargeIninRes.substring(16,24);
			String MAC1 = rechargeIninRes.substring(24,32);
			
			// CardId comes from the static simNo set by initRechargeTask, not from a parameter.
			map.put("CardId", simNo);
			map.put("CardBalance", CardBalance);
			map.put("TransSerialNumber", TransSerialNumber);
			map.put("KeyVer", KeyVer);
			map.put("AlgIdentify", AlgIdentify);
			map.put("CardRandom", CardRandom);
			map.put("MAC1", MAC1);
		}else{
			//赠送
			map.put("RecvAcc",RecvAcc);
		}
		
		Gson gson = new Gson();
		JSONObject JS = null;
		String json = gson.toJson(map);
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		VolleyNetworkHelper.doPostResultJson(context,
				ServiceUrlConstant.PAY_CONFIRM_URL, JS, BUY_MSG,
				new PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						
						// UseType decides both the request shape and how the response is read, so
						// the same check appears in each of the three callbacks.
						if(UseType.equals(ONE)){
							//充值
							String MAC2="";
							String TransTime = "";
							try {
								JSONObject jsonObject = new JSONObject(result);
								MAC2 = jsonObject.getString("MAC2");
								TransTime = jsonObject.getString("TransTime");
							} catch (Exception e) {
							}
							
							// MAC2 and TransTime must both be present. Missing either counts as a
							// write-data failure and closes the order with OrderState "1".
							if(!StringUtils.isEmpty(MAC2) && !StringUtils.isEmpty(TransTime)){
								StringBuilder builder = new StringBuilder();
								// The card write is the CREDIT FOR LOAD header, TransTime and MAC2,
								// in that order; rechargeTask passes it to recharge as is.
								builder.append("805200000B").append(TransTime);
								builder.append(MAC2);
					
								String mac = builder.toString();
								buyTime = TransTime;
								//写入数据
								rechargeTask(context,  UserID, Account, Token, CenterSeq, OrderId, mac,buyCallBack);
							}else{
								ToastUtils.showToast(context, context.getString(R.string.data_exception),Toast.LENGTH_LONG);
								payCompletion(context, SAVE_BUY_DATA,false,true, UserID, Account, Token, CenterSeq, OrderId, FAIL, GET_WRITE_DATA_FALIL + AUTO_REFUND_MSG, BUY_FAIL_CODE, buyCallBack);
							}
						}else{
							
							// If RTNMSG or TransTime cannot be read, Msg is emptied and replaced
							// with the fixed gift success text. A gift is reported as SCC whenever
							// this success callback runs.
							String Msg="";
							try {
								JSONObject jsonObject = new JSONObject(result);
								Msg = jsonObject.getString("RTNMSG");
								buyTime = jsonObject.getString("TransTime");
							} catch (Exception e) {
								Msg = "";
							}
							
							if(Msg==null||Msg.equals("")){
								Msg = COMPLIMENTARY_SCC;
							}
							buyCallBack.result(SCC,Msg,null);
						}
					}

					@Override
					public void ErrorResponse(String code, String msg) {
						ToastUtils.showToast(context, msg + "",Toast.LENGTH_LONG);
						// On a server error the recharge path still calls payCompletion, closing
						// the order with the refund message, whereas a gift only reports FAIL.
						if(UseType.equals(ONE)){
							payCompletion(context, SAVE_BUY_DATA,false,true, UserID, Account, Token, CenterSeq, OrderId, FAIL, GET_WRITE_DATA_FALIL + AUTO_REFUND_MSG, BUY_FAIL_CODE, buyCallBack);
						}else{
							//赠送
							buyCallBack.result(FAIL,msg + "",null);
						}
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(context,
								context.getString(R.string.net_err),
								Toast.LENGTH_LONG);
						// On a network error the recharge path closes the order as failed. The
						// gift path instead stores its order fields through
						// saveUploadGiveTicketResult before reporting FAIL.
						if(UseType.equals(ONE)){
							payCompletion(context, SAVE_BUY_DATA,false,true, UserID, Account, Token, CenterSeq, OrderId, FAIL, GET_WRITE_DATA_FALIL + AUTO_REFUND_MSG, BUY_FAIL_CODE, buyCallBack);
						}else{
							//赠送操作失败，保存订单数据
							saveUploadGiveTicketResult(context, UserID, Account, Token, CenterSeq, OrderId, Payment, RecvAcc);
							buyCallBack.result(FAIL,context.getString(R.string.net_err),null);
						}
					}
				});
	}
	
	
	/**
	 * 卡片写入数据
	 * @param context
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param mac
	 * @param buyCallBack
	 */
	private static void rechargeTask(final Context context,final  String userID, final String account,
			final String token, final String centerSeq, final String orderId,
			final String mac,
			
			final BuyCallBack buyCallBack) {
		// Writes the MAC string to the card in the background, then closes the card channel and
		// reports the outcome through payCompletion, with OrderState "0" on success and "1" on
		// failure.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

					protected void onPreExecute() {
						super.onPreExecute();
						showDialog(context,WRITE_CARD_MSG);
					}

					@Override
					protected String doInBackground(Void... params) {
						String res="";
						try {
							 res = SIMCardUtil.getInstance().recharge(mac);
						} catch (Exception e) {
							res = FAIL;
						}
						return res;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						// The channel is closed before the dialog is hidden and before
						// payCompletion, so it is closed after both a good and a failed write.
						SIMCardUtil.getInstance().closeChannel();
						dismissDialog();
						
						
						// Success is the default: only a result equal to SIMCardUtil.FAIL switches
						// to the failure code, refund message and OrderState "1".
						String stateCode= SCC;
						String msg = BUY_SCC;
						String orderState = BUY_SCC_CODE;
						if (result.equals(SIMCardUtil.FAIL)) {
							stateCode= FAIL;
							msg = WRITE_CARD_FALIL + AUTO_REFUND_MSG;
							orderState = BUY_FAIL_CODE;
						}
						payCompletion(context, SAVE_BUY_DATA,false,true, userID, account, token, centerSeq, orderId, stateCode, msg, orderState, buyCallBack);
					}
				};
		task.execute();
	}
	

	
	/**
	 * 支付完结
	 * @param context
	 * @param dialogMsg
	 * @param isGetResMsg  是否获取请求成功的返回消息
	 * @param isShow
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param code
	 * @param msg
	 * @param orderState
	 * @param buyCallBack
	 */
	public static void payCompletion(final Context context,String dialogMsg,final boolean isGetResMsg,boolean isShow ,
			final String userID, final String account,
			final String token, final String centerSeq, final String orderId,
			final String code,final String msg,
			final String orderState,
			final BuyCallBack buyCallBack) {

		// Reports the final order state with RqstType "2", then invokes buyCallBack with the code
		// passed in, so the caller sees the card or confirmation outcome rather than whether this
		// request worked. On success the third argument is orderId; on either failure it is null.
		// Every caller in this file passes isGetResMsg false and isShow true.
		Map<String, String> map = new HashMap<String, String>();
		map.put("UserID", userID);
		map.put("Account", account);
		map.put("Token", token);
		map.put("RqstType", "2"); // 请求类型
		map.put("CenterSeq", centerSeq);
		map.put("OrderId", orderId);
		map.put("OrderState", orderState);

		Gson gson = new Gson();
		JSONObject JS = null;
		String json = gson.toJson(map);
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String dMsg= "";
		// With isShow false, an empty string is passed as the dialog message.
		if(isShow){
			dMsg = dialogMsg;
		}
		
		VolleyNetworkHelper.doPostResultJson(context,
				ServiceUrlConstant.PAY_COMPLETION_URL, JS, dMsg,
				new PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						//支付完结，异常交易处理
						SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
						
						// msg is replaced by the server's RTNMSG only when isGetResMsg is true and
						// the field parses; otherwise the caller's message stands.
						String strmsg = msg;
						if(isGetResMsg){
							try {
								JSONObject jsonObject = new JSONObject(result);
								strmsg = jsonObject.getString("RTNMSG");
							} catch (Exception e) {
							}
						}
						
						buyCallBack.result(code, strmsg,orderId);
					}

					// The stored abnormal transaction is cleared on every outcome of this request.
					// On failure the order is instead saved through saveUploadBuyResult, and the
					// server's message or the network error text replaces msg.
					@Override
					public void ErrorResponse(String coded, String message) {
						ToastUtils.showToast(context, message + "",
								Toast.LENGTH_LONG);
						// 支付完结交易失败，保存异常交易数据
						SharePreferenceManager.instance().saveAbnormalTransaction(context,"");
						saveUploadBuyResult(context, userID, account, token, centerSeq,
								orderId, orderState);
						buyCallBack.result(code, message,null);
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(context,
								context.getString(R.string.net_err),
								Toast.LENGTH_LONG);
						//支付完结交易失败，保存异常交易数据
						SharePreferenceManager.instance().saveAbnormalTransaction(context,"");
						saveUploadBuyResult(context, userID, account, token, centerSeq,
								orderId, orderState);
						buyCallBack.result(code, context.getString(R.string.net_err),null);
					}
				});
	}
	
	/**
	 * 保存异常交易数据
	 * @param context
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param orderState
	 */
	public static void saveUploadBuyResult(Context context,String userID, String account,
			String token, String centerSeq, String orderId, String orderState) {
        //异常交易数据
		UploadBuyResult uploadBuyResult = new UploadBuyResult();  
		// Copies the six order fields into a new UploadBuyResult and hands it to
		// UploadBuyResultDao.addOneData. payCompletion calls this when its request fails.
		uploadBuyResult.setUserID(userID);  
		uploadBuyResult.setAccount(account);  
		uploadBuyResult.setToken(token);  
		uploadBuyResult.setCenterSeq(centerSeq);  
		uploadBuyResult.setOrderId(orderId);  
		uploadBuyResult.setOrderState(orderState);  
		
		UploadBuyResultDao.getInstance(context).addOneData(uploadBuyResult);
	}

	/**
	 *  保存赠送操做异常数据
	 * @param context
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param payment
	 * @param recvAcc
	 */
	public static void saveUploadGiveTicketResult(Context context, String userID, String account, String token,
			String centerSeq, String orderId, String payment,String recvAcc) {
		// Same pattern for gift orders, also keeping Payment and RecvAcc. buyConfirmation calls
		// this on a network error in the gift path.
		UploadGiveTicketResult uploadGiveTicketResult = new UploadGiveTicketResult();  
		uploadGiveTicketResult.setUserID(userID);  
		uploadGiveTicketResult.setAccount(account);  
		uploadGiveTicketResult.setToken(token);  
		uploadGiveTicketResult.setCenterSeq(centerSeq);  
		uploadGiveTicketResult.setOrderId(orderId);  
		uploadGiveTicketResult.setPayment(payment); 
		uploadGiveTicketResult.setRecvAcc(recvAcc);
		UploadGiveTicketResultDao.getInstance(context).addOneData(uploadGiveTicketResult);
		
	}
	
	
	private static void showDialog(Context context,String msg) {
		m_customProgrssDialog = ProgressDialogUtils
				.showCustomProgrssDialog(context, msg);
	}

	private static void dismissDialog() {
		ProgressDialogUtils
				.hideCustomProgressDialog(m_customProgrssDialog);
	}

	/**
	 * Three of the callback types extend interfaces from the order.callback package and add
	 * nothing. GetPayresultCallBack is declared here and takes only a code and a message.
	 */
	public interface SubmitOrderCallBack extends com.pelberex.onekiss.order.callback.SubmitOrderCallBack {}
	
	public interface ApplyPayCallBack extends com.pelberex.onekiss.order.callback.PayRequestCallBack {}
	
	public interface GetPayresultCallBack {
		void result(String code, String msg);
	}
	
	public interface BuyCallBack extends com.pelberex.onekiss.order.callback.PayResultCallBack {}
}
