/*
 * Recovers card payments left unfinished. checkAbnormalTransaction first re-sends purchase results
 * stored in UploadBuyResultDao. It then reads a comma-separated pending record from
 * SharePreferenceManager and asks MSRecharge for its pay result; on success the user may finish
 * writing the card or request a refund. Last, it re-sends a stored complimentary-ticket
 * completion. The pending record is cleared when the server reports FAIL, a write succeeds,
 * retries run out, a give-ticket write returns SCC, or a refund completes. The singleton's
 * failCount and isFirst hold state across passes for the service type 3 write-retry loop.
 */
package com.pelberex.onekiss.city.meishan;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.bean.UploadBuyResult;
import com.pelberex.onekiss.bean.UploadGiveTicketResult;
import com.pelberex.onekiss.dao.UploadBuyResultDao;
import com.pelberex.onekiss.dao.UploadGiveTicketResultDao;
import com.pelberex.onekiss.order.callback.PayResultCallBack;
import com.pelberex.onekiss.order.callback.PresenterTicketCallBack;
import com.pelberex.onekiss.util.MathExtend;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 校验异常交易
 */
public class MSTransactionManager {
	/**
	 * Passed to payCompletion as its message argument when refund marks an order as failed.
	 */
	public static final String REFUND_MSG = "退款申请成功";//强制退款成功的话增加
	
	/**
	 * Text shown by payCompletion while a refund request runs.
	 */
	public static final String dialogMsg = "请求退款中...";
	
	/**
	 * Created lazily by getInstance, so every caller shares failCount and isFirst.
	 */
	private static MSTransactionManager instance = null;
	
	/**
	 * Counts failed service type 3 writes for one pending record; showRechargeDialog allows up to
	 * three attempts before giving up.
	 */
	private int failCount = 0;
	
	/**
	 * True while the next service type 3 pass should ask the user before writing; set false once
	 * the prompt is shown.
	 */
	private boolean isFirst = true;
	
	private MSTransactionManager() {
	};

	public static MSTransactionManager getInstance() {
		if (instance == null) {
			instance = new MSTransactionManager();
		}
		return instance;
	}
	
	/**
	 * 校验异常交易
	 * @param context
	 * @param tag  NFC标签
	 * @param uid  RCard UID
	 * @param cardNo  iCard CardNo
	 * @param buyCallBack
	 */
	public void checkAbnormalTransaction(Context context, Tag tag, String uid, String cardNo, PayResultCallBack buyCallBack){
		// failCount is zeroed only when no pending record is stored, so retries counted in
		// showRechargeDialog carry over while the same record is resumed.
		if (StringUtils.isEmpty(SharePreferenceManager.instance().getAbnormalTransaction(context))) {
			failCount = 0;
		}
		// Order matters: buy results are re-sent before the pending record is resumed, and the
		// complimentary-ticket upload runs last.
		uploadBuyResult(context);
		buyTicketAbnormalTransaction(context, tag, uid, cardNo, buyCallBack);
		UploadUploadGetComplimentaryTicketResult(context); // 上传赠券结果
	}
	
	/**
	 * Order id to stored row, filled before each request so the asynchronous callback can find the
	 * row to delete; with a duplicate order id the last row wins.
	 */
	static Map<String,UploadBuyResult> map = new HashMap<String, UploadBuyResult>();
	public void uploadBuyResult(final Context context){            // 上传未完成的购票结果
		List<UploadBuyResult> list = UploadBuyResultDao.getInstance(context).getAllUploadBuyResult();
		int size = list.size();
		// Cleared on each call, so a callback can only find rows listed by the latest call.
		map.clear();
		for (int i = 0; i < size; i++) {
			final UploadBuyResult uploadBuyResult = list.get(i);
			map.put(uploadBuyResult.getOrderId(), uploadBuyResult);
			// Replays each stored result with state SCC and BUY_SCC, passing an empty dialog
			// message and false for both boolean flags.
			MSRecharge.instance().payCompletion(context, "",false,false, uploadBuyResult.getUserID(), uploadBuyResult.getAccount(), 
					uploadBuyResult.getToken(), uploadBuyResult.getCenterSeq(), uploadBuyResult.getOrderId(), 
					MSRecharge.SCC, MSRecharge.BUY_SCC, uploadBuyResult.getOrderState(), 
					uploadBuyResult.getTradeno(), uploadBuyResult.getCreditCardNumber(), uploadBuyResult.getSstimes(), 
					uploadBuyResult.getTaccode(), new PayResultCallBack() {
				
				@Override
				public void result(String code, String msg, String OrderId) {
					// The row is deleted whenever a non-empty order id comes back, whatever the
					// result code.
					if (OrderId != null && !OrderId.equals("")) {
						UploadBuyResultDao.getInstance(context).deletOneData(map.get(OrderId));
					}
				}
			});
		}
	}
	
	/**
	 * Order id to stored give-ticket row, looked up by the buyConfirmation callback the same way
	 * map is used for buy results.
	 */
	static Map<String, UploadGiveTicketResult> giveTicketMap = new HashMap<String, UploadGiveTicketResult>();
	
	/**
	 * 上传赠票
	 * @param context
	 * @param tag
	 */
	public void uploadGiveTicketResult(final Context context, Tag tag){
		List<UploadGiveTicketResult> list = UploadGiveTicketResultDao.getInstance(context).getAllUploadGiveTicketResult();
		int size = list.size();
		giveTicketMap.clear();
		for (int i = 0; i < size; i++) {
			UploadGiveTicketResult uploadGiveTicketResult = list.get(i);
			giveTicketMap.put(uploadGiveTicketResult.getOrderId(), uploadGiveTicketResult);
			String UserID = uploadGiveTicketResult.getUserID();
			String Account = uploadGiveTicketResult.getAccount();
			String Token = uploadGiveTicketResult.getToken();
			String CenterSeq = uploadGiveTicketResult.getCenterSeq();
			String OrderId = uploadGiveTicketResult.getOrderId();
			String Payment = uploadGiveTicketResult.getPayment();
			// The use type is fixed to MSRecharge.TOW here rather than read from the row, and
			// rechargeIninRes is sent empty.
			String UseType = MSRecharge.TOW;
			String RecvAcc = uploadGiveTicketResult.getRecvAcc();
			String rechargeIninRes = "";
			int service_type = uploadGiveTicketResult.getService_type();
			String aid = uploadGiveTicketResult.getAid();
			String cardNo = uploadGiveTicketResult.getCardNo();
			String serviceId = uploadGiveTicketResult.getService_id();
			// The current failCount is passed through, and cardNo fills two argument positions.
			MSRecharge.instance().buyConfirmation(context, service_type, serviceId, tag, aid, cardNo, UserID, Account, Token, CenterSeq, OrderId, Payment, UseType, RecvAcc, rechargeIninRes, failCount, cardNo, new PayResultCallBack() {
				
				@Override
				public void result(String code, String msg, String orderId) {
					// Unlike buy results, a give-ticket row is deleted only when the code is SCC,
					// so failures are retried on a later call.
					if (code.equals(MSRecharge.SCC)) {
						if (orderId != null && !orderId.equals("")) {
							UploadGiveTicketResultDao.getInstance(context).deletOneData(giveTicketMap.get(orderId));
						}
					}
				}
			});
		}
	}


	/**
	 * 断网异常交易处理
	 * @param context
	 * @param tag NFC
	 * @param uid  RCard
	 * @param cardNo iCard
	 * @param buyCallBack
	 */
	public void buyTicketAbnormalTransaction(final Context context, Tag tag, String uid, String cardNo, PayResultCallBack buyCallBack) {
		String transactionInfo = SharePreferenceManager.instance().getAbnormalTransaction(context);
		System.out.println("异常交易---->" + transactionInfo);
		if (!StringUtils.isEmpty(transactionInfo)) {
			// The record must hold at least 16 fields, read by position. Any exception, such as a
			// missing field or a non-numeric field 13, is swallowed and the record stays stored.
			// String.split drops trailing empty fields, so a record ending in empty fields comes
			// out shorter.
			String[] transactionInfoArray = transactionInfo.split(",");
			try {
				String UserID = transactionInfoArray[0]; // 用户ID
				String Account = transactionInfoArray[1]; // 用户账号
				String Token = transactionInfoArray[2]; // 用户登录凭证
				String CenterSeq = transactionInfoArray[3]; // 流水号
				String OrderId = transactionInfoArray[4];// 订单编号
				String Payment = transactionInfoArray[5]; // 付款方式
				String UseType = transactionInfoArray[6];
				String simNo = transactionInfoArray[7]; //sim号，与当前卡号进行校验
				String recvAcc = transactionInfoArray[8];
				String reloadAmt = transactionInfoArray[9];//充值和赠票的金额
				String aid = transactionInfoArray[10];//写卡时所用aid
				String ticketMoney = transactionInfoArray[11];
				String oftenBuyNumber = transactionInfoArray[12];
				int service_type = Integer.parseInt(transactionInfoArray[13]);
				String serviceId = transactionInfoArray[14];
				String tradeno = transactionInfoArray[15];
				// The pending record resumes only for the card it was made for; field 7 must equal
				// the card number passed in, and a null cardNo throws into the silent catch.
				if(cardNo.equals(simNo)){
					// Stores the trade number in MSRecharge before the server query.
					MSRecharge.instance().setTradeno(tradeno);
					// Credit card number, sstimes and taccode are not in this layout and are sent
					// as empty strings to any later refund.
					getPayResult(context, service_type, serviceId, tag, UserID, Account, Token, CenterSeq, OrderId, Payment, UseType, simNo, recvAcc, reloadAmt, aid, uid, tradeno, "", "", "", buyCallBack);
				}else{
					ToastUtils.showToast(context, "检测到SIM卡号不一致，交易无法继续。", Toast.LENGTH_SHORT);
				}
			} catch (Exception e) {
			}
		}
	}


	/************************************************充值异常处理**********************************************************/
	/**
	 * 充值异常处理
	 * 
	 * @param context
	 */
	private void getPayResult(final Context context, final int service_type, final String serviceId, Tag tag,
			final String UserID, final String Account,
			final String Token, final String CenterSeq, final String OrderId, final String Payment,
			final String UseType, final String simNo, final String RecvAcc,
			final String ReloadAmt, final String AID, final String uid,
			final String tradeno, final String creditCardNumber, final String sstimes, final String taccode, final PayResultCallBack buyCallBack) {
		// Asks the server whether the order was paid before anything is written to the card.
		MSRecharge.instance().getPayresult(context, UserID, Account, Token, CenterSeq, OrderId, Payment,
				new PayResultCallBack() {
					@Override
					public void result(String code, String msg, String orderId) {
						// UseType ONE takes the recharge path; every other value takes the
						// give-ticket path.
						if (code.equals(MSRecharge.SCC)) {// 返回成功 可以写卡
							if (UseType.equals(MSRecharge.ONE)) {
								showAbnormalTransactionDialog(context, service_type, serviceId, tag, UserID, Account, Token, CenterSeq, OrderId, Payment, UseType, simNo, RecvAcc, ReloadAmt, AID, uid, tradeno, creditCardNumber, sstimes, taccode, buyCallBack);
							} else {
								showGiveTicketAbnormalTransactionDialog(context, service_type, serviceId, tag, UserID, Account, Token, CenterSeq, OrderId, Payment, UseType, simNo, RecvAcc, ReloadAmt, AID, tradeno, creditCardNumber, sstimes, taccode, buyCallBack);
							}
						} else if (code.equals(MSRecharge.FAIL)) {
							// A FAIL answer drops the pending record. Any code other than SCC or
							// FAIL keeps it, so the next check asks again.
							SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
						}
					}
				});
	}

	/************************************************充值异常处理**********************************************************/

	/**
	 * 异常交易处理弹窗
	 * @param context
	 */
	private void showAbnormalTransactionDialog(final Context context, final int service_type, final String serviceId, Tag tag, final String UserID,
			final String Account, final String Token, final String CenterSeq,
			final String OrderId, final String Payment, final String UseType,
			final String cardNo, final String RecvAcc, final String reloadAmt,
			final String AID, final String uid, final String tradeno,
			final String creditCardNumber, final String sstimes,
			final String taccode, final PayResultCallBack buyCallBack) {
		// Service type 3 takes the R-card path, which also needs uid and checks the IsoDep link
		// first. All other types use the VCard dialog.
		if (service_type == 3) {
			showRcardRechangeBoardDialog(context, service_type, serviceId, tag, UserID, Account, Token, CenterSeq, OrderId, Payment, UseType,
					cardNo, RecvAcc, reloadAmt, AID, uid, tradeno, creditCardNumber, sstimes, taccode, buyCallBack);
		} else{
			showVCardBoardDialog(context, service_type, serviceId, tag, UserID, Account, Token, CenterSeq, OrderId, Payment, UseType,
					cardNo, RecvAcc, reloadAmt, AID, tradeno, creditCardNumber, sstimes, taccode, buyCallBack);
		}
	}
	
	/**
	 * 显示M1充值异常交易弹框
	 * 
	 * @param context
	 */
	private void showRcardRechangeBoardDialog(final Context context, final int service_type, final String serviceId, final Tag tag, final String UserID,
			final String Account, final String Token, final String CenterSeq,
			final String OrderId, final String Payment, final String UseType,
			final String cardNo, final String RecvAcc, final String reloadAmt,
			final String AID, final String uid, final String tradeno,
			final String creditCardNumber, final String sstimes,
			final String taccode, final PayResultCallBack buyCallBack) {
		// isFirst is reset only when payresult answers. A pass after the card-missing warning
		// finds it false and writes straight away without asking again. Choosing refund
		// resets it, so a later pass asks again.
		if(isFirst){
			isFirst = false;
			String msg = "检测到您上次充值交易流程未完成，是否继续？";
			MyDialog.showHintDialog(context, msg, "否", "是", true, new MyDialog.DialogBtnCallBack() {
				
				@Override
				public void confirmCallBack() {
					// The probe closes the link again, so payresult works on a closed IsoDep.
					if (isConnected(tag)) {
						// Use type "1" and an empty receiving account are forced here, whatever
						// the record held.
						String useType = "1";
						String recvAcc = "";
						// The trailing 0 is the retry count given to payresult; attempts are
						// counted here in failCount instead.
						MSRecharge.instance().payresult(context, service_type, serviceId, tag, AID, cardNo, UserID, Account, Token, CenterSeq, OrderId, Payment, useType, recvAcc, reloadAmt, 0,  new PayResultCallBack() {
							
							@Override
							public void result(String code, String msg, String orderId) {
								// Reset before the result is handled, so the next pass prompts
								// again.
								isFirst = true; 
								showRechargeDialog(context, code, msg, cardNo, reloadAmt, service_type, buyCallBack);
							}
						});
					} else {
						// isFirst stays false, so after the user re-presents the card the next
						// pass writes without asking.
						showRCardRechargeWriterCardWarmingDialog(context);
					}
				}
				
				@Override
				public void cancelCallBack() {
					// Refunding also resets isFirst; the record is cleared only if refund's server
					// check succeeds.
					isFirst = true;
					refund(context, UserID, Account, Token, CenterSeq, OrderId, Payment, tradeno, creditCardNumber, sstimes, taccode);
				}
			});
		}else{
			// Reached when the prompt was already shown; writes with the same fixed use type "1"
			// and empty receiving account as the confirm branch.
			MSRecharge.instance().payresult(context, service_type, serviceId, tag, AID, cardNo, UserID, Account, Token, CenterSeq, OrderId, Payment, "1", "", reloadAmt, 0,  new PayResultCallBack() {
				
				@Override
				public void result(String code, String msg, String orderId) {
					isFirst = true; 
					showRechargeDialog(context, code, msg, cardNo, reloadAmt, service_type, buyCallBack);
				}
			});
		}
	}

	/**
	 * 是否连接
	 * @param tag
	 * @return
	 */
	private boolean isConnected(Tag tag) {
		// Probes by opening and then always closing the IsoDep link, so callers must reconnect.
		// A tag without IsoDep support counts as not connected, and only IOException is caught
		// here.
		boolean b = true;
		IsoDep isoDep = IsoDep.get(tag);
		if (isoDep == null) {
			return false;
		}
		try {
			isoDep.connect();
		} catch (IOException e) {
			b = false;
			e.printStackTrace();
		} finally {
			try {
				isoDep.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * 充值异常交易，重新放卡
	 * 
	 * @param context
	 */
	private void showRCardRechargeWriterCardWarmingDialog(Context context) {
		MyDialog.showNoButtonDialog(context, "下一步，写卡", "请将卡片重新靠近NFC感应区，写卡过程中请勿移动卡片");
	}

	/**
	 * 充值结果弹框
	 * 
	 * @param buyResult
	 * @param totalMoney
	 */
	private void showRechargeDialog(final Context context, final String buyResult,
			final String noticeMsg, final String cardNo, final String totalMoney, int service_type, PayResultCallBack buyCallBack) {
		// Success is the only case that calls buyCallBack; the record is cleared and the counter
		// reset.
		if (buyResult.equals(MSRecharge.SCC)) {
			failCount = 0;
			SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
			ToastUtils.showToast(context, noticeMsg + "", Toast.LENGTH_LONG);
			buyCallBack.result("", "", "");
			return;
		} else {
			if (service_type == 3) {
				// Example: the first failure makes failCount 1 and the dialog says 2 chances, the
				// second says 1. The third gives 3 - 3 = 0, so the record is cleared.
				failCount = failCount + 1;
				if ((3 - failCount) > 0) {
					// Only a write failure or a card mismatch keeps the record for another
					// attempt. Any other failure code ends the transaction at once.
					if (buyResult.equals(MSRecharge.RCARD_WRITE_FAIL)) {
						MyDialog.showNoButtonDialog(context, "写卡失败，您还有" + (3 - failCount) + "次机会", "请将卡片重新放在NFC感应区");
					} else if (buyResult.equals(MSRecharge.RCARD_DISACCORD)) {
						MyDialog.showNoButtonDialog(context, "写卡失败，您还有" + (3 - failCount) + "次机会", "卡片已更换，请将原卡片重新放在NFC感应区");
					} else {
						failCount = 0;
						SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
						ToastUtils.showToast(context, noticeMsg + "", Toast.LENGTH_LONG);
					}
				} else {
					failCount = 0;
					SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
					ToastUtils.showToast(context, noticeMsg + "", Toast.LENGTH_LONG);
				}
			} else {
				// Other service types get no retries: any failure resets the counter and clears
				// the record.
				failCount = 0;
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				ToastUtils.showToast(context, noticeMsg + "", Toast.LENGTH_LONG);
			}
		}
	}

	private void goRefund(Context context) {
		// Reads a wider layout than buyTicketAbnormalTransaction: field 7 as RecvAcc, field 8 as
		// UID and fields up to 18. A record with fewer than 19 fields throws into the silent
		// catch, and no refund is sent.
		String transactionInfo = SharePreferenceManager.instance().getAbnormalTransaction(context);
		if (!StringUtils.isEmpty(transactionInfo)) {
			String[] transactionInfoArray = transactionInfo.split(",");
			try {
				String UserID = transactionInfoArray[0]; // 用户ID
				String Account = transactionInfoArray[1]; // 用户账号
				String Token = transactionInfoArray[2]; // 用户登录凭证
				String CenterSeq = transactionInfoArray[3]; // 流水号
				String OrderId = transactionInfoArray[4];// 订单编号
				String Payment = transactionInfoArray[5]; // 付款方式
				String UseType = transactionInfoArray[6];
				String RecvAcc = transactionInfoArray[7];
				String UID = transactionInfoArray[8];
				String reloadAmt = transactionInfoArray[9];//充值和赠票的金额
				String aid = transactionInfoArray[10];//写卡时所用aid
				String ticketMoney = transactionInfoArray[11];
				String oftenBuyNumber = transactionInfoArray[12];
				String tradeno = transactionInfoArray[15];
				String creditCardNumber = transactionInfoArray[16];
				String sstimes = transactionInfoArray[17];
				String taccode = transactionInfoArray[18];
				refund(context, UserID, Account, Token, CenterSeq, OrderId, Payment, tradeno, creditCardNumber, sstimes, taccode);
			} catch (Exception e) {
			}
		}
	}
	
	/************************************************赠票异常处理**********************************************************/
	private String getYuan(long price) {
		String currenty;
		// Converts fen to yuan with two decimals, e.g. 1250 becomes "12.50". A zero or negative
		// value is returned as the plain integer, e.g. 0 gives "0".
		if (price > 0) {
			// MathExtend.divide is called with scale 2; DecimalFormat then pads to two decimals.
			double yuan = MathExtend.divide(price, 100.0, 2);

			DecimalFormat df = new DecimalFormat("#0.00");
			currenty = df.format(yuan);
		} else {
			currenty = String.valueOf(price);
		}
		return currenty;
	}

	private String getMoney(String money) {
		String value;
		// Formats a decimal string with two decimals, e.g. "3.5" becomes "3.50", and an empty
		// string gives "0.00". A non-numeric string throws NumberFormatException, and null throws
		// NullPointerException.
		if (money.length() > 0) {
			double d = Double.parseDouble(money);
			DecimalFormat df = new DecimalFormat("#0.00");
			value = df.format(d);

		} else {
			value = "0.00";
		}
		return value;
	}
	
	/**
	 * 显示VCard异常交易弹框
	 * 
	 * @param context
	 */
	private void showVCardBoardDialog(final Context context, final int service_type, final String serviceId, Tag tag, final String UserID,
			final String Account, final String Token, final String CenterSeq,
			final String OrderId, final String Payment, final String UseType,
			final String simNo, final String RecvAcc, final String reloadAmt,
			final String AID, final String tradeno,
			final String creditCardNumber, final String sstimes,
			final String taccode, final PayResultCallBack buyCallBack) {
		// reloadAmt must be an integer string in fen. Otherwise parseInt throws before any dialog
		// appears, and the pending record stays stored.
		final String money = getYuan(Integer.parseInt(reloadAmt));
		MyDialog.showBoardDialogWithVCard(context, simNo, money, new MyDialog.DialogBtnCallBack() {

			@Override
			public void confirmCallBack() {
				String useType = "1";
				String recvAcc = "";
				// Same forced use type "1", empty receiving account and zero retry count as the
				// R-card path. The result goes to showRechargeDialog, which handles retries only
				// for service type 3.
				MSRecharge.instance().payresult(context, service_type, serviceId, tag, AID, simNo, UserID, Account, Token, CenterSeq, OrderId, Payment, useType, recvAcc, reloadAmt, 0,  new PayResultCallBack() {
					
					@Override
					public void result(String code, String msg, String orderId) {
						showRechargeDialog(context, code, msg, simNo, reloadAmt, service_type, buyCallBack);
					}
				});
			}
			
			@Override
			public void cancelCallBack() {
				refund(context, UserID, Account, Token, CenterSeq, OrderId, Payment, tradeno, creditCardNumber, sstimes, taccode);
			}
		});
	}

	private void showGiveTicketAbnormalTransactionDialog(final Context context, final int service_type, final String serviceId, Tag tag, final String UserID,
			final String Account, final String Token, final String CenterSeq,
			final String OrderId, final String Payment, final String UseType,
			final String simNo, final String RecvAcc, final String reloadAmt,
			final String AID, final String tradeno, final String creditCardNumber, final String sstimes, final String taccode, final PayResultCallBack buyCallBack) {
		String msg = "赠票交易流程未完成!" ;
		// The negative button is refund and the positive one is continue, so confirmCallBack
		// writes and cancelCallBack refunds.
		MyDialog.showHintDialog(context, msg, "退款", "继续", true, new MyDialog.DialogBtnCallBack() {
			
			@Override
			public void confirmCallBack() {
				// Unlike the recharge paths, the record's own UseType and RecvAcc are kept for the
				// give-ticket write.
				MSRecharge.instance().payresult(context, service_type, serviceId, tag, AID, simNo, UserID, Account, Token, CenterSeq, OrderId, Payment, UseType, RecvAcc, reloadAmt, 0,  new PayResultCallBack() {
					
					@Override
					public void result(String code, String msg, String orderId) {
						ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
						// Only SCC clears the record; after a failure the record is kept and the
						// next check prompts again. buyCallBack is never called on this path.
						if (code.equals(MSRecharge.SCC)) {
							SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
						}
					}
				});
			}
			
			@Override
			public void cancelCallBack() {
				refund(context, UserID, Account, Token, CenterSeq, OrderId, Payment, tradeno, creditCardNumber, sstimes, taccode);
			}
		});
	}


	/**
	 * 退款
	 * @param UserID
	 * @param Account
	 * @param Token
	 * @param CenterSeq
	 * @param OrderId
	 * @param Payment
	 * @param tradeno
	 * @param sstimes
	 */
	public void refund(final Context context, final String UserID, final String Account, final String Token, final String CenterSeq,
			final String OrderId, final String Payment, final String tradeno, final String creditCardNumber, final String sstimes, final String taccode) {
		// Re-queries the pay result first, so a refund is requested only for an order the server
		// reports as paid.
		MSRecharge.instance().getPayresult(context, UserID, Account, Token, CenterSeq, OrderId, Payment, new PayResultCallBack() {
			
			@Override
			public void result(String code, String msg, String orderId) {
				if (code.equals(MSRecharge.SCC)) {
					// Completes the order with state FAIL and BUY_FAIL_CODE and shows dialogMsg
					// while waiting.
					MSRecharge.instance().payCompletion(context, dialogMsg, true,true, UserID, Account, 
							Token, CenterSeq, OrderId, MSRecharge.FAIL, REFUND_MSG, 
							MSRecharge.BUY_FAIL_CODE, tradeno, creditCardNumber, sstimes, taccode, new PayResultCallBack() {
						
						@Override
						public void result(String code, String msg, String orderId) {
							// The record is cleared whatever code the completion returns; the
							// toast shows the server's message.
							SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
							ToastUtils.showToast(context, msg + "", Toast.LENGTH_SHORT);
						}
					});
				} else {
					// When the order is not confirmed as paid, the server's message is shown and
					// the record is kept.
					ToastUtils.showToast(context, msg + "", Toast.LENGTH_SHORT);
				}
			}
		});
	}
	
	/**
	 * 上传赠优惠券 复位时调用
	 * @param context
	 */
	private void UploadUploadGetComplimentaryTicketResult(Context context){
		String info = SharePreferenceManager.instance().getUploadUploadGetComplimentaryTicketResult(context);
		if (!StringUtils.isEmpty(info)) {
			try {
				// A limit of -1 keeps trailing empty fields, so all eight positions exist even
				// when the last values are blank. A shorter string throws into the silent catch.
				String[] infoArray = info.split(",", -1);
				String userID = infoArray[0];
				String account = infoArray[1];
				String token = infoArray[2];
				String centerSeq = infoArray[3];
				String orderId = infoArray[4];
				String orderState = infoArray[5];
				String code = infoArray[6];
				String msg = infoArray[7];
				
				// The callback ignores the result, and the stored info is not cleared here, so it
				// is sent again on every check.
				MSPresenterTicket.completion(context, userID, account, token, centerSeq, orderId, orderState, code, msg, new PresenterTicketCallBack() {
					
					@Override
					public void result(String status, String msg) {
					}
				});
			} catch (Exception e) {
			}
		}
	}
}
