/*
 * Loads a complimentary ticket onto a SIM-based card in four chained steps, each started from the
 * previous step's result: initialise the load on the card, confirm it with the server, write the
 * server's MAC to the card, then report completion to the server. getticket starts the chain. Card
 * work runs in AsyncTasks behind a progress dialog, and server calls go through
 * VolleyNetworkHelper callbacks. The card serial read in the first step is kept in the static
 * simNo and read by the confirmation step, so concurrent chains would share it. Failure branches
 * and the completion step report a code and message through PresenterTicketCallBack.result.
 */
package com.pelberex.onekiss.Eticket;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.order.callback.PresenterTicketCallBack;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.simCardtools.StringEncode;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述：获取赠票
 * 1.充值初始化2.充值确认3.写充值4.充值完成
 */

public class GetComplimentaryTicket {
	/**
	 * Code passed to the callback when the card write succeeds; FAIL is passed on any failure this
	 * class detects itself.
	 */
	public static String SCC = "0000";
	public static String FAIL = "1111";
	/**
	 * User-facing failure message sent with FAIL; the next three strings are progress-dialog
	 * texts.
	 */
	private static String BUY_FAIL = "获取赠票失败";
	private static String BUY_MSG = "获取赠票中...";
	private static String GET_MSG_MSG = "获取信息中...";
	private static String SAVE_BUY_DATA = "保存信息中...";
	private static String INIT_CARD_FALIL = "初始化卡片失败";
	/**
	 * Card serial from the first APDU. It is written in initRechargeTask's background thread and
	 * read later by buyConfirmation, so it holds whatever the most recent chain stored.
	 */
	private static String simNo = "";

	/**
	 * getticket: <br/>
	 * 描述：业务调用入口<br/>
	 * @param context
	 * @param AID
	 * @param UserID
	 * @param Account
	 * @param Token
	 * @param OrderId
	 * @param ReloadAmt
	 * @param buyCallBack
	 */
	public static void getticket(final Context context, final String AID, final String UserID, final String Account,
			final String Token, final String OrderId, String ReloadAmt, final PresenterTicketCallBack buyCallBack) {
		// Only the first step is called here; each later step is triggered from the previous
		// step's success handler.
		initRechargeTask(context, AID, UserID, Account, Token, OrderId, ReloadAmt, buyCallBack);
	}
	/**
	 * initRechargeTask: 充值初始化<br/>
	 * <br/>发送命令 00b0950c08 ，我们可以获得8位的简单信息（车票序列号）<br/>
	 * 
	 * 再发送充值初始化命令<br/>
	 * 
	 * @param context
	 * @param AID
	 *            车票AID
	 * @param reloadAmt
	 *            赠票金额
	 * @param callBack
	 */
	private static void initRechargeTask(final Context context, final String AID,
										 final String userID, final String account, final String token, final String orderId, String reloadAmt,
										 final PresenterTicketCallBack callBack) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			// The dialog is created when the task object is built on the calling thread. It is
			// shown before the background work and dismissed before the result is handled.
			ProgressDialog pd = ProgressDialogUtils.creatWithMsg(context, GET_MSG_MSG);

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				SIMCardUtil.getInstance().closeChannel();
				String re = "";
				try {
					simNo = SIMCardUtil.getInstance().sendApduCommand(AID, "00b0950c08");
				} catch (IOException e2) {
					// A failed serial read returns the empty string, which onPostExecute treats as
					// an initialisation failure.
					return re;
				}

				try {
					// The decimal amount is converted by StringEncode.hex10To16String, then
					// left-padded with zeros to 8 characters. For example, a 2-character result
					// gains 6 zeros. A non-numeric amount throws and falls through to the
					// empty-string failure below.
					int mo = Integer.parseInt(reloadAmt);
					String money = StringEncode.hex10To16String(mo);
					int size = money.length();
					if (size < 8) {
						for (int i = 0; i < 8 - size; i++) {
							money = "0" + money;
						}
					}
					// The padded amount is inserted between a fixed command prefix and suffix to
					// form the load-initialise APDU.
					final String command = "805000020B01" + money + "000100000001";
					re = SIMCardUtil.getInstance().getInitrecharge(AID, command);

					// An empty card response means failure. Any other string is passed on
					// unchanged as the initialise response.
					if (!re.equals("")) {
						return re;
					} else {
						return "";
					}
				}catch (Exception e){
					return "";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// The empty string is the only failure signal from doInBackground. Any non-empty
				// response moves the chain on to server confirmation.
				if (result.equals("")) {
					callBack.result(FAIL, INIT_CARD_FALIL);
				} else {
					buyConfirmation(context, AID, userID, account, token, orderId, reloadAmt, result, callBack);
				}
			}
		};
		task.execute();
	}

	/**
	 * @param context
	 * @param UserID
	 * @param Account
	 * @param Token
	 * @param OrderId
	 * @param ReloadAmt
	 * @param rechargeIninRes
	 * @param buyCallBack
	 * @return:void
	 * @描述：充值确认
	 * 
	 *                                             
	 */

	private static void buyConfirmation(final Context context, String AID, final String UserID, final String Account,
			final String Token, final String OrderId, String ReloadAmt, String rechargeIninRes, 
			final PresenterTicketCallBack buyCallBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", UserID);
		params.put("Account", Account);
		params.put("Token", Token);
		params.put("OrderId", OrderId);
		params.put("CardId", simNo);
		// 充值金额补齐8位
		int size = ReloadAmt.length();
		// Unlike the card command, the amount sent to the server stays decimal. It is only
		// left-padded, so "100" becomes "00000100", and values of 8 or more characters are sent
		// unchanged.
		String va = ReloadAmt;
		if (size < 8) {
			for (int i = 0; i < 8 - size; i++) {
				va = "0" + va;
			}
		}
		params.put("ReloadAmt", va);

		// The initialise response is split by fixed character positions: balance 0–7, transaction
		// serial 8–11, key version 12–13, algorithm 14–15, card random 16–23 and MAC1 24–31. A
		// response shorter than 32 characters makes substring throw.
		String CardBalance = rechargeIninRes.substring(0, 8);
		String TransSerialNumber = rechargeIninRes.substring(8, 12);
		String KeyVer = rechargeIninRes.substring(12, 14);
		String AlgIdentify = rechargeIninRes.substring(14, 16);
		String CardRandom = rechargeIninRes.substring(16, 24);
		String MAC1 = rechargeIninRes.substring(24, 32);

		params.put("CardId", simNo);
		params.put("CardBalance", CardBalance);
		params.put("TransSerialNumber", TransSerialNumber);
		params.put("KeyVer", KeyVer);
		params.put("AlgIdentify", AlgIdentify);
		params.put("CardRandom", CardRandom);
		params.put("MAC1", MAC1);

		// The map is serialised by Gson and reparsed into a JSONObject because the Volley helper
		// takes a JSONObject. If parsing fails, JS stays null.
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.RECEIVE_COMPLIMENTARY_TICKET,
				JS, BUY_MSG, new VolleyNetworkHelper.PostResponseCallBack() {
					@Override
					public void SuccResponse( String result) {
						String mac2 = "";
						String CenterSeq = "";
						String TransTime = "";
						String RTNMSG = "";
						try {
							// getString throws when a key is absent, so the whole parse ends in
							// the catch.
							JSONObject jsonObject = new JSONObject(result);
							mac2 = jsonObject.getString("MAC2");
							CenterSeq = jsonObject.getString("CenterSeq");
							TransTime = jsonObject.getString("TransTime");
							RTNMSG = jsonObject.getString("RTNMSG");
						} catch (Exception e) {
							// any missing field invalidates the whole response
							mac2 = "";
							CenterSeq = "";
							TransTime = "";
						}
						// The card write starts only when MAC2, CenterSeq and TransTime are all
						// non-empty. RTNMSG may be empty and is later shown as the success
						// message.
						if (!StringUtils.isEmpty(mac2) && !StringUtils.isEmpty(CenterSeq)
								&& !StringUtils.isEmpty(TransTime)) {
							// The card write gets the CREDIT FOR LOAD header, TransTime and MAC2
							// joined in that order as a single command.
							mac2 = "805200000B" + TransTime + mac2;
							rechargeTask(context, UserID, Account, Token, OrderId, mac2, CenterSeq,
									RTNMSG, buyCallBack);
						} else {
							ToastUtils.showToast(context, context.getString(R.string.data_exception), Toast.LENGTH_LONG);
							buyCallBack.result(GetComplimentaryTicket.FAIL, BUY_FAIL);
						}
					}
			
					@Override
					public void ErrorResponse(String resCode, String msgString) {
						// Both server-error and network-error paths end the chain here with FAIL
						// and BUY_FAIL. No card write and no completion upload follow.
						ToastUtils.showToast(context, msgString+"" , Toast.LENGTH_LONG);
						buyCallBack.result(GetComplimentaryTicket.FAIL, BUY_FAIL);
					}
			
					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(context, context.getString(R.string.net_err) , Toast.LENGTH_LONG);
						buyCallBack.result(GetComplimentaryTicket.FAIL, BUY_FAIL);
					}
				});
	}

	/**
	 * @param context
	 * @param UserID
	 * @param Account
	 * @param Token
	 * @param OrderId
	 * @param mac
	 * @param CenterSeq
	 * @param RTNMSG
	 * @param buyCallBack
	 * @return:void
	 * @描述：写充值
	 * 
	 *                                             
	 */

	private static void rechargeTask(final Context context, final String UserID, final String Account, final String Token,
			final String OrderId, final String mac, final String CenterSeq, 
			final String RTNMSG, final PresenterTicketCallBack buyCallBack) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			ProgressDialog pd = ProgressDialogUtils.creatWithMsg(context, GET_MSG_MSG);

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					// The full credit command built in buyConfirmation goes to the card. Any
					// exception is mapped to this class's FAIL string.
					result = SIMCardUtil.getInstance().recharge(mac);
				} catch (Exception e) {
					result = FAIL;
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// Success is the default. Only a result equal to SIMCardUtil.FAIL switches to
				// FAIL, BUY_FAIL and order state "1"; otherwise the server's RTNMSG is reported
				// with order state "0". Completion is uploaded in both cases.
				String code = SCC;
				String msg = RTNMSG;
				String orderState = "0";
				if (result.equals(SIMCardUtil.FAIL)) {
					code = FAIL;
					msg = BUY_FAIL;
					orderState = "1";
				}
				completion(context, UserID, Account, Token, CenterSeq, OrderId, orderState, code, msg, buyCallBack);
			}
		};
		task.execute();

	}

	/**
	 * @param context
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param orderState
	 * @param code
	 * @return:void
	 * @描述：充值完成
	 * 
	 *                                             
	 */

	public static void completion(final Context context, final String userID, final String account, final String token,
			final String centerSeq, final String orderId, final String orderState, final String code, final String msg,
			final PresenterTicketCallBack callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", account);
		params.put("Token", token);
		// The request type is fixed at "2". The order state passed in from rechargeTask tells the
		// server whether the card write succeeded.
		params.put("RqstType", "2");
		params.put("CenterSeq", centerSeq);
		params.put("OrderId", orderId);
		params.put("OrderState", orderState);

		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_COMPLETION_URL,
				JS, SAVE_BUY_DATA, new VolleyNetworkHelper.PostResponseCallBack() {
			@Override
			public void SuccResponse( String result) {
				// A successful upload stores an empty string as the saved completion result. The
				// callback then receives the code and message decided after the card write.
				SharePreferenceManager.instance().saveUploadGetComplimentaryTicketResult(context, "");
				callBack.result(code, msg);
			}
	
			@Override
			public void ErrorResponse(String resCode, String msgString) {
				ToastUtils.showToast(context, msgString+"" , Toast.LENGTH_LONG);
				// On a server rejection, the order fields plus the server's code and message are
				// saved as one comma-joined string. The callback then gets the server's code and
				// message instead of the card result.
				String resultRe = userID + "," + account + "," + token + "," + centerSeq + "," + orderId + ","
						+ orderState + "," + resCode + "," + msgString;
				SharePreferenceManager.instance().saveUploadGetComplimentaryTicketResult(context, resultRe);
				callBack.result(resCode, msgString);
			}
	
			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(context, context.getString(R.string.data_exception) , Toast.LENGTH_LONG);
				// On a network error, the same comma-joined record is saved, but with the
				// card-write code and message. Those are also what the callback receives.
				String resultRe = userID + "," + account + "," + token + "," + centerSeq + "," + orderId + ","
						+ orderState + "," + code + "," + msg;
				SharePreferenceManager.instance().saveUploadGetComplimentaryTicketResult(context, resultRe);
				callBack.result(code, msg);
			}
		});
	}



	/**
	 * code is SCC, FAIL, or a code returned by the server when the completion upload is rejected.
	 */
	public interface getComplimentaryTicketCallBack extends com.pelberex.onekiss.order.callback.PresenterTicketCallBack {}



}
