/*
 * Drives one top-up or gift-ticket purchase for a transit card, from order submission through
 * payment, card write and a final report to the server. submitOrder and payRequest open the order.
 * payresult then checks payment: a gift goes straight to buyConfirmation, and a top-up goes
 * through initRechargeTask, whose tag-based or SIM task reads the card's init reply.
 * buyConfirmation trades that reply for a server MAC, rechargeTask writes it, and payCompletion
 * reports the outcome. The steps pass data through fields of one shared instance (Tradeno,
 * ParValue, mainCardtype, transSerialNumberNo, sstimes, taccode), so they must run in that order,
 * and results reach the caller through its callback's result(code, message, data).
 */
package com.pelberex.onekiss.city.meishan;

import android.content.Context;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.MSGetServiceRequest;
import com.pelberex.onekiss.bean.MSGetServiceRequestMsInfo;
import com.pelberex.onekiss.bean.MSPayCompletionRequestMsInfo;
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
import com.pelberex.onekiss.simCardtools.HexCodec;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.simCardtools.StringEncode;
import com.pelberex.onekiss.util.GsonTools;
import com.pelberex.onekiss.util.IpUtil;
import com.pelberex.onekiss.util.MyLog;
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

/**
 * Per-order values stay in instance fields, and the amount and purchase time in static fields,
 * until the next order overwrites them.
 */
public class MSRecharge {

	/**
	 * APDU sent to the tag-based card before the init step; the first two characters of its reply
	 * become mainCardtype.
	 */
	private static final String GET_0005_FILE_NO = "00B0850012";
	private static MSRecharge meishanRechargeManager = null;
	public static final int MSG_WHAT = 0x1000;
	
	/**
	 * Amount text for a top-up, set by payresult; the card tasks parse it as a decimal int, and
	 * buyConfirmation zero-pads it to 8 characters as ReloadAmt.
	 */
	private static String ParValue = "";
	/**
	 * TransTime from the last confirm response, kept static so it can be read after the flow ends.
	 */
	public static String buyTime = "";
	
	public static String TOW = "2" ;//赠票类型
	public static String ONE = "1" ;//充值类型
	
	public static String BUY_SCC_CODE = "0";//充值成功订单状态为0
	public static String BUY_FAIL_CODE = "1";//充值失败订单状态为1
	
	public static final String BLACK_LIST_CARD_CODE = "9999";//黑名单卡编码
	public static String BLACK_LIST_CARD = "1";//黑名单卡标志
	
	public static String SCC = "0000";//RespCode 成功响应码
	/**
	 * Generic failure code handed to callbacks; it is also the starting value of rechargeTask's
	 * write result.
	 */
	public static String FAIL = "1111";
	public static String RCARD_WRITE_FAIL = "2222";//实体卡写卡失败
	/**
	 * Given only when the tag-based card init still fails at failCount 2 or above, and
	 * payCompletion reports the failure.
	 */
	public static String RCARD_DISACCORD = "3333";
	private static String VIRTUAL_CARD_MAIN_CARD_TYPE = "30";//眉山虚拟卡卡主类型：30
	/**
	 * Returned only by getPayresult on a network failure, so callers can tell it apart from FAIL.
	 */
	public static String NET_ERR_FAIL = "-1";//网络响应失败
	
	private static String COMPLIMENTARY_SCC = "您已赠送成功!";
	
	/**
	 * Sent with the success code by rechargeTask after a card write succeeds.
	 */
	public static String BUY_SCC = "购票成功";
	public static String RECHARGE_SCC = "充值成功";
	private static String BUY_FAIL = "购票失败";	
	private static String BUY_MSG = "正在购买，请稍候...";
	private static String BUBMIT_MSG = "提交订单中，请稍候...";
	private static String REQUEST_MSG = "支付请求中，请稍候...";	
	private static String GET_MSG_MSG = "正在初始化卡片，请稍候...";
	private static String WRITE_CARD_MSG = "正在写入数据，请稍候...";
	private static String WRITE_RCARD_MSG = "正在写入数据，请勿离开卡片...";	
	private static String SAVE_BUY_DATA = "正在保存数据，请稍候...";

	
	private static String SUBMIT_ORDER_SCC_MSG = "提交订单成功";
	private static String INIT_CARD_FALIL = "初始化卡片失败";
	private static String WRITE_CARD_FALIL = "卡片写入数据失败";
	private static String GET_WRITE_DATA_FALIL = "获取写卡信息失败";
	
	
	private static String GET_PAY_RESULT = "正在获取支付结果，请稍候...";	
	private static String AUTO_REFUND_MSG = ",已执行自动退款";
	
	private static String WRITE_CARD_FAIL_MSG = "充值失败";
	
	/**
	 * Card number of the order in progress, set by initRechargeTask and sent as Cardno in
	 * payCompletion.
	 */
	private String creditCardNumber = "";
	/**
	 * Card-holder type sent as MsInfo.Cardtype: cut from the card's file reply for tag cards, set
	 * to the virtual-card type for SIM cards, and "00" until set.
	 */
	private String mainCardtype = "00";
	/**
	 * Blacklist flag from the last submitOrder response; the value "1" turns the result into the
	 * blacklist code.
	 */
	private String Ifblack = "0";
	/**
	 * Set from submitOrder's response and sent as Tradeno in the confirm and completion requests
	 * and in the saved abnormal record.
	 */
	private String Tradeno = "";
	/**
	 * Count reported to the server: it is derived from transSerialNumberNo plus one after a write
	 * attempt or a failed confirm, and resent as MsInfo.Sstimes on retries.
	 */
	private String sstimes = "";
	/**
	 * Reply of a successful card write, reported as Taccode.
	 */
	private String taccode = "";
	/**
	 * Serial number cut from the card's init reply in buyConfirmation; getRechargeOver turns it
	 * into sstimes.
	 */
	private String transSerialNumberNo = "";
	
	/**
	 * Last progress dialog shown, kept so dismissDialog can hide it.
	 */
	private SFProgrssDialog m_customProgrssDialog = null;
	
	private MSRecharge(){}
	
	public String getCreditCardNumber() {
		return creditCardNumber;
	}
	public void setCreditCardNumber(String creditCardNumber) {
		this.creditCardNumber = creditCardNumber;
	}
	public String getSstimes() {
		return sstimes;
	}
	public void setSstimes(String sstimes) {
		this.sstimes = sstimes;
	}
	public String getTaccode() {
		return taccode;
	}
	public void setTaccode(String taccode) {
		this.taccode = taccode;
	}
	public void setTradeno(String no){
		Tradeno = no;
	}
	
	public String getTradeno(){
		return Tradeno;
	}
	
	/**
	 * Lazily builds the one shared instance; synchronized so two threads cannot each create one.
	 */
	public synchronized static MSRecharge instance() {
		if (meishanRechargeManager == null) {
			meishanRechargeManager = new MSRecharge();
		}
		return meishanRechargeManager;
	}
	
	/**
	 * 提交订单
	 * @param context
	 * @param JS
	 * @param submitOrderCallBack
	 */
	public void submitOrder(final Context context,JSONObject JS,final SubmitOrderCallBack submitOrderCallBack){
		// Posts the order JSON as given. On success the blacklist check comes first, so a flagged
		// card returns BLACK_LIST_CARD_CODE with the response even if order fields are missing. A
		// null parse leaves Ifblack null, misses that branch and falls to the data-error branch.
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.SUBMIT_ORDER_URL,JS,BUBMIT_MSG,new VolleyNetworkHelper.PostResponseCallBack() {
			
			@Override
			public void SuccResponse(String result) {
				
				SubmitOrderResponse response = GsonTools.getData(result, SubmitOrderResponse.class);
				Ifblack = response == null ? null : response.Ifblack;
				if(BLACK_LIST_CARD.equals(Ifblack)){
					submitOrderCallBack.result(BLACK_LIST_CARD_CODE,SUBMIT_ORDER_SCC_MSG, response);
				}else{
					
					// An order counts as placed only when OrderId, OrderTime and CenterSeq are all
					// non-empty; only then is Tradeno stored for the later steps.
					if (response != null && !StringUtils.isEmpty(response.OrderId) && !StringUtils.isEmpty(response.OrderTime) && !StringUtils.isEmpty(response.CenterSeq)) {						
						Tradeno = response.Tradeno;
						System.out.println("Tradeno------------>" + Tradeno);
						submitOrderCallBack.result(SCC,SUBMIT_ORDER_SCC_MSG, response);
					} else {
						ToastUtils.showToast(context, context.getString(R.string.data_exception), Toast.LENGTH_LONG);
						submitOrderCallBack.result(FAIL, context.getString(R.string.data_exception), null);
					}
					
				}
				
				
				
			}
			
			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
				submitOrderCallBack.result(FAIL,context.getString(R.string.net_err), null);

			}
			
			@Override
			public void ErrorResponse(String code, String msg) {
				// msg + "" turns a null server message into the text "null" rather than passing
				// null on.
				ToastUtils.showToast(context, msg + "", Toast.LENGTH_LONG);
				submitOrderCallBack.result(FAIL,msg + "", null);
			}

			@Override
			public void LogoutResponse() {
				
			}
		}, true);
	}

	/**
	 * 支付申请
	 * @param context
	 * @param UserID
	 * @param Account
	 * @param Token
	 * @param ServiceId
	 * @param CenterSeq
	 * @param OrderId
	 * @param CouponId
	 * @param PayAmount
	 * @param Payment
	 * @param applyPayCallBack
	 */
	public void payRequest(final Context context ,String UserID,String Account,String Token,String ServiceId,String CenterSeq,String OrderId,
			int CouponId,String PayAmount,String Payment,final PayRequestCallBack applyPayCallBack){
		// Builds the payment request; a CouponId of -1 means no coupon and leaves the key out.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);
		params.put("Account", Account);
		params.put("Token", Token);
		params.put("ServiceId", ServiceId);
		params.put("CenterSeq", CenterSeq);
		params.put("OrderId", OrderId);
		if(CouponId!=-1){
			params.put("CouponId", CouponId+"");
		}
		//支付金额补0
		int size = PayAmount.length();
		// Left-pads the amount with zeros to 8 characters. For example, "150" has length 3, so 5
		// zeros give "00000150". A string of 8 or more characters gives a zero or negative count
		// and stays as it is.
		int numm = 8-size;
		for(int i=0;i<numm;i++){
			PayAmount = "0" + PayAmount;
		}
		params.put("PayAmount", PayAmount+"");
		params.put("Payment", Payment);
		// The client address field is filled from the device's Wi-Fi IP via IpUtil.
		params.put("SpbillCreateIp", IpUtil.getLocalIpAddressWithWifi(context));
		params.put("ToThirdReload", "");
		
		//map转换
		Gson gson = new Gson();
		// The map goes through Gson to text and back into an org.json JSONObject because
		// doPostResultJson takes a JSONObject; if parsing failed, JS would stay null.
		String JSstr = gson.toJson(params);
        JSONObject JS = null;
		try {
			JS = new JSONObject(JSstr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_REQUEST_URL, JS, REQUEST_MSG, new VolleyNetworkHelper.PostResponseCallBack() {
			
			@Override
			public void SuccResponse(String result) {
				// Any non-null fastjson parse counts as success, and the response is handed to the
				// caller without further checks.
				PayRequestResponse response = JSON.parseObject(result,PayRequestResponse.class);
				
				if (response != null) {
					applyPayCallBack.result(SCC, "", response);
				} else {
					ToastUtils.showToast(context, context.getString(R.string.data_exception), Toast.LENGTH_LONG);
					applyPayCallBack.result(FAIL, context.getString(R.string.data_exception), null);
				}
			}
			
			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
				applyPayCallBack.result(FAIL,context.getString(R.string.net_err), null);	  
			}
			
			@Override
			public void ErrorResponse(String code, String msg) {
				ToastUtils.showToast(context, msg + "", Toast.LENGTH_LONG);
				applyPayCallBack.result(FAIL,msg + "", null);			
			}

			@Override
			public void LogoutResponse() {
			}
		}, true);
	}
	
	/**
	 * 支付结果查询接口
	 * @param context
	 * @param UserID
	 * @param Account
	 * @param Token
	 * @param CenterSeq
	 * @param OrderId
	 * @param Payment
	 * @param getPayresultCallBack
	 */
	public void getPayresult(final Context context ,String UserID,String Account,String Token,String CenterSeq,
			String OrderId,String Payment,final PayResultCallBack getPayresultCallBack){
		
		// Only queries payment status, without touching the card; the request body is the same as
		// payresult's.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);
		params.put("Account", Account);
		params.put("Token", Token);
		params.put("CenterSeq", CenterSeq);
		params.put("OrderId", OrderId);
		params.put("Payment", Payment);
		params.put("ToThirdPay", "0");
		params.put("QueryWriteResult", "");
		
		//map转换
		Gson gson = new Gson();
		String JSstr = gson.toJson(params);
        JSONObject JS = null;
		try {
			JS = new JSONObject(JSstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_RESULT_URL, JS, GET_PAY_RESULT, new VolleyNetworkHelper.PostResponseCallBack() {
			
			@Override
			public void SuccResponse(String result) {
				String RespCode = "";
				String RespMsg = "";
				try {
					JSONObject jsonObject = new JSONObject(result);
					// getString throws when a key is missing, so a reply without RespMsg also
					// lands in the catch and is treated as a failure even if RespCode was read.
					RespCode = jsonObject.getString("RespCode");
					RespMsg = jsonObject.getString("RespMsg");
				} catch (Exception e) {
					RespCode = "";
				}
				// Success requires RespCode to equal "0000". Any other code, a missing code or
				// unparsable text gives FAIL with the server text or a built fallback message.
				if (!StringUtils.isEmpty(RespCode)&&RespCode.equals(SCC)) {
					getPayresultCallBack.result(SCC, RespMsg, null);
				} else {
					if (StringUtils.isEmpty(RespMsg)) {
						RespMsg = GET_PAY_RESULT + context.getString(R.string.data_exception);
					}
					getPayresultCallBack.result(FAIL, RespMsg, null);
				}
			}
			
			@Override
			public void NetErrorResponse() {
				// A network failure reports NET_ERR_FAIL with no toast, unlike the other error
				// paths.
				getPayresultCallBack.result(NET_ERR_FAIL, context.getString(R.string.net_err), null);
			}
			
			@Override
			public void ErrorResponse(String code, String msg) {
				getPayresultCallBack.result(FAIL, msg, null);			
			}

			@Override
			public void LogoutResponse() {
			}
		}, true);
	}
	
	/**
	 * 支付结果查询开始购票接口
	 */
	public void payresult(final Context context,final int serviceType,final String serviceId,final Tag tag,final String AID,final String cardNo, final String UserID,final String Account,final String Token,final String CenterSeq,final String OrderId,
			final String Payment,final String UseType,final String RecvAcc,final String writeCardMoney,final int failCount,final PayResultCallBack MeiShanRechargeCallBack){
		
		// Sends the same payment query as getPayresult, but a confirmed payment drives the rest of
		// the purchase instead of simply returning.
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);
		params.put("Account", Account);
		params.put("Token", Token);
		params.put("CenterSeq", CenterSeq);
		params.put("OrderId", OrderId);
		params.put("Payment", Payment);
		params.put("ToThirdPay", "0");
		params.put("QueryWriteResult", "");
		
		//map转换
		Gson gson = new Gson();
		String JSstr = gson.toJson(params);
        JSONObject JS = null;
		try {
			JS = new JSONObject(JSstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_RESULT_URL, JS, GET_PAY_RESULT, new VolleyNetworkHelper.PostResponseCallBack() {
			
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
				
				if (!StringUtils.isEmpty(RespCode)&&RespCode.equals(SCC)) {
					// Gift tickets skip the card: buyConfirmation gets an empty init reply and the
					// card number as the serial ID. Any UseType other than TOW is treated as a
					// top-up.
					if(UseType.equals(TOW)){//赠票
						buyConfirmation(context,serviceType, serviceId, tag, AID,
								cardNo, UserID, Account, Token,CenterSeq, OrderId,
								Payment, UseType, RecvAcc, "", failCount,cardNo,MeiShanRechargeCallBack);
					}else{//充值				
						// ParValue must be set before initRechargeTask, because the card tasks and
						// buyConfirmation read it.
						ParValue = writeCardMoney;
						initRechargeTask(context,serviceType, serviceId, tag, AID,
								cardNo, UserID, Account, Token,CenterSeq, OrderId,
								Payment, UseType, RecvAcc, failCount,MeiShanRechargeCallBack);
					}
				} else {
					if (StringUtils.isEmpty(RespMsg)) {
						RespMsg = GET_PAY_RESULT + context.getString(R.string.data_exception);
					}
					MeiShanRechargeCallBack.result(FAIL, RespMsg, null);
				}
				
			}
			
			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
				
				String reloadAmt = writeCardMoney + "";
				// On a network failure the order is saved as one comma-joined record of 16 fields,
				// the two zeros included. payCompletion clears it on success, error and network
				// failure alike.
				String abnormalData = UserID + ","+Account+","+Token+","+CenterSeq+","+OrderId+","+Payment+","+UseType+","+cardNo+","+RecvAcc+","+reloadAmt+","+
						AID + "," + 0 + "," + 0 + "," + serviceType + "," + serviceId + "," + Tradeno;
				SharePreferenceManager.instance().saveAbnormalTransaction(context, abnormalData);
				
				MeiShanRechargeCallBack.result(FAIL, context.getString(R.string.net_err), null);
			}
			
			@Override
			public void ErrorResponse(String code, String msg) {
				ToastUtils.showToast(context, msg + "", Toast.LENGTH_LONG);
				// A server error answer clears any saved record.
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				MeiShanRechargeCallBack.result(FAIL, msg, null);			
			}

			@Override
			public void LogoutResponse() {
			}
		}, true);
	}
	
	/**
	 * 初始化充值
	 */
	private void initRechargeTask(final Context context ,final int serviceType,final String serviceId,final Tag tag,final String aid,final String cardNo,
			final String userID,final String account,final String token,final String centerSeq,final String orderId,
			final String payment,final String useType,final String recvAcc,final int failCount,final PayResultCallBack MeiShanRechargeCallBack) {
		
		// Keeps the card number for payCompletion, then routes service type 3 to the tag-based
		// task and every other type to the SIM task. Type 3 with no tag fails at once with
		// RCARD_WRITE_FAIL.
		this.creditCardNumber = cardNo;
		
		if(serviceType == 3){//实体卡
			if(tag == null){
				MeiShanRechargeCallBack.result(RCARD_WRITE_FAIL,"卡片不在感应区域", null);
			}else{
				rCardRechargeTask(context,serviceType, serviceId, tag, aid,cardNo,userID, account, token,centerSeq, orderId,payment, useType, recvAcc,failCount,MeiShanRechargeCallBack);
			}
		}else{
			simCardRechargeTask(context,serviceType, serviceId, tag, aid,cardNo,userID, account, token,centerSeq, orderId, payment, useType, recvAcc,MeiShanRechargeCallBack,failCount);
		}
		
	}

	private void rCardRechargeTask(final Context context,final int serviceType,final String serviceId,final Tag tag,final String AID,final String cardNo,final String UserID,final String Account,final String Token,final String CenterSeq,final String OrderId,
			final String Payment,final String UseType,final String RecvAcc,final int failCount,final PayResultCallBack MeiShanRechargeCallBack) {
		// Runs the card's init step off the UI thread. doInBackground returns the init reply, or
		// "" on any failure, and onPostExecute chooses between retry, refund report and confirm.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context, GET_MSG_MSG);
			}

			@Override
			protected String doInBackground(Void... params) {
				
				try {
					// 读取0005文件
					String cardserial = MSCpuCardReader.getInstance().sendApduCommand(tag, serviceId, AID, GET_0005_FILE_NO);
					System.out.println("cardserial---卡主--->"+cardserial);
					// The card-holder type is the first two characters of the file reply; a null
					// or too-short reply throws and ends the task with "".
					mainCardtype = cardserial.substring(0, 2);
					if(StringUtils.isEmpty(mainCardtype)){
						mainCardtype = "00";
					}
					
					//充值初始化
					int mo = Integer.parseInt(ParValue);
					String money = StringEncode.hex10To16String(mo);
					int size = money.length();
					
					if(size<8){
						for(int i=0;i<8-size;i++){
							money = "0" + money;
						}
					}
					
					String apdu = "805000020B01"+money+"000100000001";
					// A null or empty init reply falls through to the final return "".
					String rechargeIninRes = MSCpuCardWriter.getInstance().initRecharge(AID, apdu, tag);
					System.out.println("IC卡初始化返回数据---->"+rechargeIninRes);
					if (!StringUtils.isEmptyNull(rechargeIninRes)) {
						return rechargeIninRes;
					}
				} catch (Exception e) {
				}
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dismissDialog();
				// With failCount below 2, RCARD_WRITE_FAIL goes back so the caller can retry. At 2
				// or above, the failure is reported through payCompletion with RCARD_DISACCORD and
				// the refund text.
				if (result.equals("")) {
					if(failCount < 2){//初始化写卡失败
						MeiShanRechargeCallBack.result(RCARD_WRITE_FAIL,"卡片充值初始化返回数据异常", null);
					}else{
						payCompletion(context, SAVE_BUY_DATA, false, true, UserID, Account, Token, CenterSeq, OrderId, RCARD_DISACCORD, INIT_CARD_FALIL + AUTO_REFUND_MSG, BUY_FAIL_CODE, Tradeno, creditCardNumber, sstimes, taccode,MeiShanRechargeCallBack);
					}
				} else {
					String cardserialId = "";
					try {
						// The tag's UID is hex-encoded as the card serial ID; if that fails, the
						// ID stays empty and the confirm still goes ahead.
						byte[] id = tag.getId();
						cardserialId = HexCodec.hexEncode(id);
						
						if(StringUtils.isEmpty(cardserialId)){
							cardserialId = "";
						}
					} catch (Exception e) {
					}
					buyConfirmation(context, serviceType, serviceId, tag, AID, cardNo, UserID, Account,
								Token, CenterSeq, OrderId, Payment, UseType, RecvAcc,
								result, failCount,cardserialId,MeiShanRechargeCallBack);
						
				}
			}
		};
		task.execute();
	}
	
	private void simCardRechargeTask(final Context context,final int serviceType,final String serviceId,final Tag tag,final String aid,final String cardNo,
			final String userID,final String account,final String token,final String centerSeq,final String orderId,
			final String payment,final String useType,final String recvAcc,final PayResultCallBack MeiShanRechargeCallBack,final int failCount) {
		// SIM counterpart of rCardRechargeTask. It first reads the card number over the SIM
		// channel and goes on only if it equals cardNo.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(context, GET_MSG_MSG);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				String cardNO = "";
				try {
					cardNO = SIMCardUtil.getInstance().sendApduCommand(aid, "00b0950c08");
				} catch (IOException e) {
				}
				// A failed read or a different card number returns "", which onPostExecute reports
				// as a failed purchase.
				if (StringUtils.isEmpty(cardNO) || !cardNO.equals(cardNo)) {
					return "";
				}
				MyLog.print("眉山虚拟卡充值---开始---cardNO--->"+cardNO);
				mainCardtype = VIRTUAL_CARD_MAIN_CARD_TYPE;
				MyLog.print("眉山虚拟卡卡主类型-------" + mainCardtype);
				try {
					//充值初始化
					int mo = Integer.parseInt(ParValue);
					String money = StringEncode.hex10To16String(mo);
					int size = money.length();
					
					if(size<8){
						for(int i=0;i<8-size;i++){
							money = "0" + money;
						}
					}
					
					String apdu = "805000020B01"+money+"000100000001";
					// A null reply makes result.equals throw, and the catch turns that into "".
					result = SIMCardUtil.getInstance().getInitrecharge(aid,apdu);
					System.out.println("AID:" + aid + "////apdu:" + apdu + "///result:"
							+ result);

					if (!result.equals("")) {
						return result;
					}
				} catch (Exception e1) {
					return "";
				}
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dismissDialog();
				// Unlike the tag-based path there is no retry here: an empty init reply goes
				// straight to payCompletion with FAIL and the refund text.
				if (result.equals("")) {
					
					payCompletion(context, SAVE_BUY_DATA, false, true, userID, account, token, centerSeq, orderId, FAIL, INIT_CARD_FALIL + AUTO_REFUND_MSG, BUY_FAIL_CODE, Tradeno, creditCardNumber, sstimes, taccode,MeiShanRechargeCallBack);
				} else {
					buyConfirmation(context, serviceType, serviceId, tag, aid, cardNo, userID, account,
							token, centerSeq, orderId, payment, useType, recvAcc,
							result, failCount,cardNo,MeiShanRechargeCallBack);
				}
			}
		};
		task.execute();
	}

	/***
	 * 支付确认 购票/充值
	 */
	public void buyConfirmation(final Context context,final int service_type,final String serviceId,final Tag tag,final String AID,final String cardNo,
			final String UserID,final String Account,final String Token, final String CenterSeq,
			final String OrderId, final String Payment,final String UseType,
			final String RecvAcc, final String rechargeIninRes, final int failCount,final String cardserialId,final PayResultCallBack MeiShanRechargeCallBack){
		
		// Sends the card init data (top-up) or the receiver account (gift) to the confirm
		// endpoint. A top-up reply must carry MAC2 and TransTime, which form the write command for
		// rechargeTask.
		MSGetServiceRequest mSGetServiceRequest = new MSGetServiceRequest();
		String CardBalance = "";
		String TransSerialNumber = "";
		String KeyVer = "";
		String AlgIdentify = "";
		String CardRandom = "";
		String MAC1 = "";
		
		// ReloadAmt is ParValue as decimal text left-padded to 8, so "500" becomes "00000500"; the
		// card command carries the hex form instead.
		int size = ParValue.length();
		String va = ParValue;
		
		if(size<8){
			for(int i=0;i<8-size;i++){
				va = "0" + va;
			}
		}
		
		if(UseType.equals(ONE)){
			// The init reply is split into fixed-width parts of 8, 4, 2, 2, 8 and 8 characters, so
			// it needs at least 32 characters or substring throws.
			CardBalance = rechargeIninRes.substring(0, 8);
			TransSerialNumber = rechargeIninRes.substring(8, 12);
			KeyVer = rechargeIninRes.substring(12, 14);
			AlgIdentify = rechargeIninRes.substring(14, 16);
			CardRandom = rechargeIninRes.substring(16, 24);
			MAC1 = rechargeIninRes.substring(24, 32);
			
			mSGetServiceRequest.CardId = cardNo;
			mSGetServiceRequest.CardBalance = CardBalance;
			mSGetServiceRequest.TransSerialNumber = TransSerialNumber;
			mSGetServiceRequest.KeyVer = KeyVer;
			mSGetServiceRequest.AlgIdentify = AlgIdentify;
			mSGetServiceRequest.CardRandom = CardRandom;
			mSGetServiceRequest.MAC1 = MAC1;
			// Kept so getRechargeOver can turn this serial into sstimes after the write.
			this.transSerialNumberNo = TransSerialNumber;
		}else{
			mSGetServiceRequest.RecvAcc = RecvAcc;
		}
		
		mSGetServiceRequest.UserID = UserID;
		mSGetServiceRequest.Account = Account;
		mSGetServiceRequest.Token = Token;
		mSGetServiceRequest.CenterSeq = CenterSeq;
		mSGetServiceRequest.OrderId = OrderId;
		mSGetServiceRequest.Payment = Payment;
		mSGetServiceRequest.UseType = UseType;
		mSGetServiceRequest.ReloadAmt = va;
		
		mSGetServiceRequest.MsInfo = new MSGetServiceRequestMsInfo();
		mSGetServiceRequest.MsInfo.Presstimes = TransSerialNumber;//充值初始化返回的交易流水号
		mSGetServiceRequest.MsInfo.Cardtype = mainCardtype;//卡主类型
		mSGetServiceRequest.MsInfo.Cardserial = cardserialId;//卡片标签ID
		mSGetServiceRequest.MsInfo.Tradeno = Tradeno;
		mSGetServiceRequest.MsInfo.Cardno = cardNo;
		// A non-zero failCount marks the request as a repeated write and resends the sstimes from
		// the earlier attempt.
		if(failCount>0){
			mSGetServiceRequest.MsInfo.WriteAgain = "1";
			mSGetServiceRequest.MsInfo.Sstimes = sstimes;
		}else{
			mSGetServiceRequest.MsInfo.WriteAgain = "0";
			mSGetServiceRequest.MsInfo.Sstimes = "";
		}
		
        //map转换
		Gson gson = new Gson();
		String JSstr = gson.toJson(mSGetServiceRequest);
        JSONObject JS = null;
		try {
			JS = new JSONObject(JSstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
               
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_CONFIRM_URL,JS,BUY_MSG, new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						MyLog.print("眉山虚拟卡实体卡充值获取充值mac接口返回---" + result);
						if(UseType.equals(ONE)){
							String MAC2 = "";
							String TransTime = "";
							try {
								JSONObject jsonObject = new JSONObject(result);
								 MAC2 = jsonObject.getString("MAC2");
								 TransTime = jsonObject.getString("TransTime");
							} catch (Exception e) {
								MAC2 = "";
							}
							
							// getString throws on a missing key, so if either value is absent MAC2
							// is left empty or TransTime unread, and the check fails.
							if (StringUtils.isEmpty(MAC2)
									|| StringUtils.isEmpty(TransTime)) {
								ToastUtils
										.showToast(
												context,
												context.getString(R.string.data_exception),
												Toast.LENGTH_LONG);
								// Same retry rule as the init step: below 2 the caller gets
								// RCARD_WRITE_FAIL, otherwise the failure is reported with the
								// refund text.
								if(failCount<2){
									MeiShanRechargeCallBack.result(RCARD_WRITE_FAIL,"服务器返回MAC2为空值", null);
								}else{
									payCompletion(context, SAVE_BUY_DATA, false, true, UserID, Account, Token, CenterSeq, OrderId, FAIL, GET_WRITE_DATA_FALIL + AUTO_REFUND_MSG, BUY_FAIL_CODE, Tradeno, creditCardNumber, sstimes, taccode,MeiShanRechargeCallBack);
							}
							} else {
								// The write command is the fixed prefix followed by the server's
								// TransTime and MAC2; buyTime keeps the time.
								String rechargeMac = "805200000B" + TransTime + MAC2;
								buyTime = TransTime;
								rechargeTask(context, service_type, serviceId, tag, AID, UserID, Account, Token, CenterSeq, OrderId, rechargeMac, MeiShanRechargeCallBack, failCount);
							}
						}else{
							String RTNMSG = "";
							try {
								JSONObject jsonObject = new JSONObject(result);
								RTNMSG = jsonObject.getString("RTNMSG");
								buyTime = jsonObject.getString("TransTime");
							} catch (Exception e) {
								RTNMSG = "";
							}
							
							// A gift reply without RTNMSG still succeeds, with the default gift
							// message.
							if(RTNMSG == null || RTNMSG.equals("")){
								RTNMSG = COMPLIMENTARY_SCC;
							}
							MeiShanRechargeCallBack.result(SCC, RTNMSG, null);
						}
						
					}

					

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
						if(UseType.equals(ONE)){//充值
							// After a failed confirm, the count reported is the derived serial
							// plus one, the same rule as for a failed write.
							sstimes = getRechargeOver(AID,tag,service_type,false);
							sstimes = (Integer.parseInt(sstimes)+1) + "";
							payCompletion(context, SAVE_BUY_DATA, false, true, UserID, Account, Token, CenterSeq, OrderId, FAIL, GET_WRITE_DATA_FALIL + AUTO_REFUND_MSG, BUY_FAIL_CODE, Tradeno, creditCardNumber, sstimes, taccode,MeiShanRechargeCallBack);
						}else{//赠票
							// If a gift gets no network answer, it is stored for later upload, and
							// the caller gets FAIL with the network error text.
							saveUploadGiveTicketResult(context,service_type, serviceId, AID, cardNo, UserID, Account, Token, CenterSeq, OrderId, Payment, RecvAcc);
							MeiShanRechargeCallBack.result(FAIL, context.getString(R.string.net_err),null);
						}
					}

					@Override
					public void ErrorResponse(String code, String msg) {
						ToastUtils.showToast(context, msg + "", Toast.LENGTH_LONG);
						// A server error answer on a top-up is reported through payCompletion in
						// the same way as a network failure.
						if(UseType.equals(ONE)){//充值
							sstimes = getRechargeOver(AID,tag,service_type,false);
							sstimes = (Integer.parseInt(sstimes)+1) + "";
							payCompletion(context, SAVE_BUY_DATA, false, true, UserID, Account, Token, CenterSeq, OrderId, FAIL, GET_WRITE_DATA_FALIL + AUTO_REFUND_MSG, BUY_FAIL_CODE, Tradeno, creditCardNumber, sstimes, taccode,MeiShanRechargeCallBack);
						}else{//赠票
							// Unlike a network failure, a gift that gets a server error is not
							// stored for upload.
							MeiShanRechargeCallBack.result(FAIL, msg + "", null);
						}
					}

					@Override
					public void LogoutResponse() {

					}
				}, true);
	}
	
	/**
	 * 充公交卡:
	 * @param context
	 * @param tag
	 * @param AID
	 * @param mac
	 */
	private void rechargeTask(final Context context,final int serviceType,final String serviceId,final Tag tag,final String AID,final String userID,final String account,final String token,final String centerSeq,final String orderId,final String mac,
			final PayResultCallBack MeiShanRechargeCallBack,final int failCount) {
		// Writes the server MAC to the card, through the NFC tag for type 3 and through the SIM
		// channel for other types; any exception leaves the result at FAIL.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(serviceType == 3){
					showDialog(context, WRITE_RCARD_MSG);
				}else{
					showDialog(context, WRITE_CARD_MSG);
				}
					
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = FAIL;
				try {
					if(serviceType == 3){
						result = MSCpuCardWriter.getInstance().Recharge(AID,mac, tag);
					}else{
						result  = SIMCardUtil.getInstance().recharge(mac);
					}
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(serviceType != 3){
					// The SIM channel is closed only after the background write has ended,
					// whatever the outcome.
					SIMCardUtil.getInstance().closeChannel();
				}
				boolean falg = true;
				// A null reply or one equal to SIMCardUtil.FAIL counts as a failed write.
				if( result==null || result.equals(SIMCardUtil.FAIL))
					falg = false;
				sstimes = getRechargeOver(AID,tag,serviceType,falg);
				dismissDialog();
				String code = SCC;
				String msg = BUY_SCC;
				String orderState = BUY_SCC_CODE;
				if(result==null || result.equals(SIMCardUtil.FAIL)){
					code = FAIL;
					msg = WRITE_CARD_FALIL + AUTO_REFUND_MSG;
					orderState = BUY_FAIL_CODE;
					// The count is raised by one on both branches: if getRechargeOver returns
					// "10", Sstimes "11" is reported.
					sstimes = (Integer.parseInt(sstimes)+1) + "";
					if(serviceType == 3){
						// For the tag-based card, state 3 is stored on a failed write and state 4
						// on a success, through CardOperationResultManager.
						CardOperationResultManager.getInstance().saveCardOperationState(context, serviceId, 3, "");
						// Only tag-based cards get the retry path; a failed SIM write is reported
						// at once.
						if(failCount<2){
							MeiShanRechargeCallBack.result(RCARD_WRITE_FAIL,WRITE_CARD_FAIL_MSG, null);
						}else{
							payCompletion(context, SAVE_BUY_DATA, false, true, userID, account, token, centerSeq, orderId, code, msg, orderState, Tradeno, creditCardNumber, sstimes, taccode,MeiShanRechargeCallBack);
						}
					}else{
						payCompletion(context, SAVE_BUY_DATA, false, true, userID, account, token, centerSeq, orderId, code, msg, orderState, Tradeno, creditCardNumber, sstimes, taccode,MeiShanRechargeCallBack);
					}
				}else{
					sstimes = (Integer.parseInt(sstimes)+1) + "";
					// On success the card's write reply becomes taccode for the completion report.
					taccode = result;
					
					if(serviceType == 3){
						CardOperationResultManager.getInstance().saveCardOperationState(context, serviceId, 4, "");
					}
					payCompletion(context, SAVE_BUY_DATA, false, true, userID, account, token, centerSeq, orderId, code, msg, orderState, Tradeno, creditCardNumber, sstimes, taccode,MeiShanRechargeCallBack);
				}
			}
		};
		task.execute();
	}
	
	/**
	 * 获取充值结果
	 * @param aid
	 * @param tag
	 * @return
	 */
	private String getRechargeOver(String aid,Tag tag,int serviceType,boolean falg){
		// Starts from the raw transSerialNumberNo and replaces it with hex16To10String's result;
		// if the conversion throws, the raw text is returned.
		String sstimes = transSerialNumberNo;
		try {
			sstimes = StringEncode.hex16To10String(transSerialNumberNo);
		} catch (Exception e) {
		}
		return sstimes;
	}
	
	/**
	 * 支付完成
	 * @param context
	 * @param centerSeq
	 * @param orderId
	 * @param orderState
	 * @param tradeno
	 * @param creditCardNumber
	 * @param sstimes
	 * @param taccode
	 * @param MeiShanRechargeCallBack
	 */
	public void payCompletion(final Context context , String dialogMsg, 
			boolean isGetResMsg, boolean isShow, String userID, String account, String token, String centerSeq,
			final String orderId, final String code, final String msg, String orderState, String tradeno, String creditCardNumber,
			String sstimes, String taccode,final PayResultCallBack MeiShanRechargeCallBack) {
		// Reports the order outcome. code and msg come from the caller, and code is returned
		// unchanged, so the callback's code reflects the card outcome, not whether this report
		// reached the server.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("UserID", userID);
		params.put("Account", account);
		params.put("Token", token);
		params.put("RqstType", "2");
		params.put("CenterSeq", centerSeq);
		params.put("OrderId", orderId);
		params.put("OrderState", orderState);//购票结果
		params.put("RequestSource", "0000");
		params.put("User_number", "");
		params.put("Balance", "");
		params.put("Ph_card_no", "");
		params.put("Posseq", "");

		MSPayCompletionRequestMsInfo msinfo = new MSPayCompletionRequestMsInfo();
		msinfo.Tradeno = tradeno;
		msinfo.Cardno = creditCardNumber;
		msinfo.Sstimes = sstimes;
		msinfo.Taccode = taccode;

		// Gson writes msinfo as a nested JSON object under MsInfo.
		params.put("MsInfo", msinfo);

		// map转换
		Gson gson = new Gson();
		String JSstr = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(JSstr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// isShow picks the dialog text; an empty text is passed when it is false.
		String s = isShow ? dialogMsg :"";
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_COMPLETION_URL, JS,s,
						new VolleyNetworkHelper.PostResponseCallBack() {

							@Override
							public void SuccResponse(String result) {
								SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
								String temp = msg;
								try {
									JSONObject jsonObject = new JSONObject(result);
									// The server's RTNMSG replaces the caller's message when
									// present, and the order ID goes back only on this success
									// path.
									temp = jsonObject.getString("RTNMSG");
								} catch (Exception e) {
								}
								MeiShanRechargeCallBack.result(code, temp, orderId);
								
							}

							@Override
							public void ErrorResponse(String coded, String message) {
								ToastUtils.showToast(context, message + "" , Toast.LENGTH_LONG);
								SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
								MeiShanRechargeCallBack.result(code,message, null);
							}

							@Override
							public void NetErrorResponse() {
								ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
								// With no network the outcome is stored through
								// saveUploadBuyResult for later upload.
								SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
								//保存购票结果，待补传
								saveUploadBuyResult(context, userID, account, token, centerSeq,
										orderId, orderState, tradeno, creditCardNumber, sstimes, taccode);
								
								MeiShanRechargeCallBack.result(code,context.getString(R.string.net_err), null);
							}

							@Override
							public void LogoutResponse() {

							}
						}, true);
	}
	
	/**
	 * 保存购票结果
	 */
	public void saveUploadBuyResult (Context context,String userID, String account, String token, String centerSeq, String orderId,
			String orderState, String tradeno, String creditCardNumber, String sstimes, String taccode) {
		
		// Copies the completion fields into an UploadBuyResult row and adds it through
		// UploadBuyResultDao.
		UploadBuyResult uploadBuyResult = new UploadBuyResult();
		uploadBuyResult.setUserID(userID);
		uploadBuyResult.setAccount(account);
		uploadBuyResult.setToken(token);
		uploadBuyResult.setCenterSeq(centerSeq);
		uploadBuyResult.setOrderId(orderId);
		uploadBuyResult.setOrderState(orderState);
		uploadBuyResult.setTradeno(tradeno);
		uploadBuyResult.setCreditCardNumber(creditCardNumber);
		uploadBuyResult.setSstimes(sstimes);
		uploadBuyResult.setTaccode(taccode);
		UploadBuyResultDao.getInstance(context).addOneData(uploadBuyResult);
		
	}
	
	/**
	 * 保存赠票数据
	 * @param context
	 * @param service_type
	 * @param service_id
	 * @param aid
	 * @param cardNo
	 * @param UserID
	 * @param Account
	 * @param Token
	 * @param CenterSeq
	 * @param OrderId
	 * @param Payment
	 * @param RecvAcc
	 */
	public void saveUploadGiveTicketResult(Context context,int service_type,String service_id,String aid,String cardNo,String UserID,
			String Account,String Token,String CenterSeq,String OrderId,String Payment,String RecvAcc){
		
		// Stores the gift request fields, with service type, service ID, AID and card number,
		// through UploadGiveTicketResultDao.
		UploadGiveTicketResult uploadGiveTicketResult = new UploadGiveTicketResult();
		
		uploadGiveTicketResult.setUserID(UserID);
		uploadGiveTicketResult.setAccount(Account);
		uploadGiveTicketResult.setToken(Token);
		uploadGiveTicketResult.setCenterSeq(CenterSeq);
		uploadGiveTicketResult.setOrderId(OrderId);
		uploadGiveTicketResult.setPayment(Payment);
		uploadGiveTicketResult.setRecvAcc(RecvAcc);
		
		uploadGiveTicketResult.setService_type(service_type);
		uploadGiveTicketResult.setAid(aid);
		uploadGiveTicketResult.setCardNo(cardNo);
		uploadGiveTicketResult.setService_id(service_id);
		UploadGiveTicketResultDao.getInstance(context).addOneData(uploadGiveTicketResult);
	}
	
	//-------进度条----------------
	private void showDialog(Context context,String msg) {
		// Replaces the stored dialog reference, so dismissDialog can hide only the dialog shown
		// last.
		m_customProgrssDialog = ProgressDialogUtils
				.showCustomProgrssDialog(context, msg, true);
	}

	/**
	 * Hides the dialog held in m_customProgrssDialog.
	 */
	private void dismissDialog() {
		ProgressDialogUtils.hideCustomProgressDialog(m_customProgrssDialog);
	}

}
