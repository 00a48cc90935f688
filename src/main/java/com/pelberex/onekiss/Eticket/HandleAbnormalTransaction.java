/*
 * Recovers ticket transactions that an earlier run left unfinished by replaying them to the server
 * through BuyTicket, RefundTicket and GetComplimentaryTicket. checkAbnormalTransactio runs four
 * passes in a fixed order: purchase results stored in the database, a pending purchase kept as a
 * comma-joined preference string, a pending refund, and a pending complimentary-ticket completion.
 * The database passes keep a static orderId-to-record map so that each callback can find and
 * delete the record matching the orderId it returns. When a pending purchase's pay result is SCC,
 * a dialog lets the user either finish the purchase or refund it. uploadGiveTicketResult does the
 * same work for stored give-ticket results but is not part of that sequence.
 */
package com.pelberex.onekiss.Eticket;

import android.content.Context;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.Eticket.BuyTicket.BuyCallBack;
import com.pelberex.onekiss.Eticket.BuyTicket.GetPayresultCallBack;
import com.pelberex.onekiss.Eticket.GetComplimentaryTicket.getComplimentaryTicketCallBack;
import com.pelberex.onekiss.Eticket.RefundTicket.RefundTicketCallBack;
import com.pelberex.onekiss.bean.UploadBuyResult;
import com.pelberex.onekiss.bean.UploadGiveTicketResult;
import com.pelberex.onekiss.dao.UploadBuyResultDao;
import com.pelberex.onekiss.dao.UploadGiveTicketResultDao;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.MyDialog.DialogBtnCallBack;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandleAbnormalTransaction {
	/**
	 * Message passed to payCompletion when refund reports a purchase as failed.
	 */
	public final static String dialogMsg = "请求退款中";
	
	/**
	 * Each pass reads its own store and returns after issuing its request, so the passes' replies
	 * can come back in any order.
	 */
	public static void checkAbnormalTransactio(final Context context){
		uploadBuyResult(context);
		buyTicketAbnormalTransaction(context);
		uploadRefundAbnormal(context);
		UploadUploadGetComplimentaryTicketResult(context);
	}
	
	/**
	 * Static so that it outlives the call and the callbacks can read it later; a record with a
	 * duplicate orderId replaces the earlier one.
	 */
	static Map<String, UploadBuyResult> map = new HashMap<String, UploadBuyResult>();
	public static void uploadBuyResult(final Context context){
		UploadBuyResultDao uploadBuyResultDao = UploadBuyResultDao
				.getInstance(context);
		List<UploadBuyResult> list = uploadBuyResultDao
				.getAllUploadBuyResult();
		int size = list.size();
		// Clearing first drops records that a previous pass already deleted, so the map mirrors
		// only the current database contents.
		map.clear();
		for (int i = 0; i < size; i++) {
			UploadBuyResult Result = list.get(i);
			// Registered before the request is sent, so the callback can find the record even if
			// it answers at once.
			map.put(Result.getOrderId(), Result);
			// The record is deleted only when the callback returns SCC with a non-empty orderId,
			// as in the give-ticket pass below.
			BuyTicket.payCompletion(context, "", false, false, Result.getUserID(),
					Result.getAccount(), Result.getToken(), Result
							.getCenterSeq(), Result.getOrderId(),
					BuyTicket.SCC, BuyTicket.BUY_SCC, Result
							.getOrderState(), new BuyCallBack() {

						@Override
						public void result(String resultCode, String resultMsg,
								String orderId) {
							// SCC.equals is written constant-first, so a null resultCode counts as
							// not successful. Example: with records A and B, a reply of (SCC, B)
							// deletes only B, and A stays for the next check.
							if (BuyTicket.SCC.equals(resultCode)&&(orderId != null)&&(!orderId.equals(""))) {
								UploadBuyResultDao.getInstance(context).deletOneData(map.get(orderId));
							}
						}
					});
		}
	}
	/**
	 * Plays the same role as map for give-ticket records and is filled and cleared only by
	 * uploadGiveTicketResult.
	 */
	static Map<String, UploadGiveTicketResult> giveTicketMap = new HashMap<String, UploadGiveTicketResult>();
	public static void uploadGiveTicketResult(final Context context){
		UploadGiveTicketResultDao uploadGiveTicketResultDao = UploadGiveTicketResultDao
				.getInstance(context);
		List<UploadGiveTicketResult> list = uploadGiveTicketResultDao
				.getAllUploadGiveTicketResult();
		int size = list.size();
		giveTicketMap.clear();
		for (int i = 0; i < size; i++) {
			UploadGiveTicketResult Result = list.get(i);
			giveTicketMap.put(Result.getOrderId(), Result);
			String UserID = Result.getUserID();
			String Account = Result.getAccount();
			String Token = Result.getToken();
			String CenterSeq = Result.getCenterSeq();
			String OrderId = Result.getOrderId();
			String Payment = Result.getPayment();
			// Every replay is sent as use type TOW with an empty reload amount; only the
			// identifiers, payment and recipient account come from the record.
			String UseType =  BuyTicket.TOW;
			String RecvAcc = Result.getRecvAcc();
			String ReloadAmt = "";
			BuyTicket.buyConfirmation(context, UserID, Account,
					Token, CenterSeq, OrderId, Payment,
					UseType, RecvAcc, ReloadAmt, new BuyCallBack() {
						
						@Override
						public void result(String resultCode, String resultMsg,
								String orderId) {
							// Any other code leaves the row in the database, so it is sent again
							// on the next call.
							if (resultCode.equals(BuyTicket.SCC)) { //本地delete该data
								if ((orderId != null)&&(!orderId.equals(""))) {
									UploadGiveTicketResultDao.getInstance(context)
											.deletOneData(giveTicketMap.get(orderId));
								}
							} 
						}
					});
		}
	}
	/**
	 * The stored value holds 13 comma-separated fields in fixed order, userID through towyuanNum.
	 * The split keeps trailing empty fields, so a record ending in ",," still yields 13
	 * elements. If an index throws, the empty catch skips the record and leaves the stored
	 * string as it was for the next run.
	 */
	private static void buyTicketAbnormalTransaction(Context context){
		String str = SharePreferenceManager.instance().getAbnormalTransaction(
				context);
		// An empty value means no purchase is pending.
		if (!StringUtils.isEmpty(str)) {
			String[] s = str.split(",", -1);
			try {
				String userID = s[0];
				String account = s[1];
				String token = s[2];
				String centerSeq = s[3];
				String orderId = s[4];
				String payment = s[5];
				String UseType = s[6];
				String simNo = s[7];
				String RecvAcc = s[8];
				String ReloadAmt = s[9];
				String AID = s[10];
				String oneyuanNum = s[11];
				String towyuanNum = s[12];
				getPayResult(context, userID, account, token, centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
			} catch (Exception e) {
			}
		}
	}
	
	private static void getPayResult(final Context context,
			final String userID, final String account, final String token,
			final String centerSeq, final String orderId,
			final String payment,  final String UseType,
			final String simNo, final String RecvAcc, final String ReloadAmt,
			final String AID, final String oneyuanNum, final String towyuanNum) {
		// Asks the server for the final pay status of the stored order before deciding how to
		// finish it.
		BuyTicket.getPayresult(context, userID, account, token, centerSeq, orderId, payment, new GetPayresultCallBack() {
			
			@Override
			public void result(String resultCode, String resultMsg) {
				// Only SCC and FAIL are acted on; any other code leaves the preference string
				// untouched, so the same purchase is checked again next time.
				if (resultCode.equals(BuyTicket.SCC)) {//交易成功，根据购买类型分别处理
					if (UseType.equals(BuyTicket.ONE)) {
						showAbnormalTransactionDialog(context, userID, account, token, centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
					} else {
						showGiveTicketAbnormalTransactionDialog(context, userID, account, token, centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
					}
				} else if(resultCode.equals(BuyTicket.FAIL)) {//交易失败
					SharePreferenceManager.instance().saveAbnormalTransaction(
							context, "");
				}
			}
		});
	}

	private static void showAbnormalTransactionDialog(final Context context,
			final String userID, final String account, final String token,
			final String centerSeq, final String orderId,
			final String payment,  final String UseType,
			final String simNo, final String RecvAcc, final String ReloadAmt,
			final String AID, final String oneyuanNum, final String towyuanNum) {
		// The dialog receives only the two counts to display; confirming finishes the purchase and
		// cancelling refunds it.
		MyDialog.showBoardDialog(
				context, 
				oneyuanNum, 
				towyuanNum, 
				new DialogBtnCallBack() {
					
					@Override
					public void confirmCallBack() {
						// The confirm path sends use type "1" and an empty recipient, whatever the
						// stored UseType and RecvAcc are; the pending string is cleared only on an
						// SCC reply.
						String useType = "1";
						String RecvAcc = "";
						BuyTicket.payresult(context, AID, userID, account, token, centerSeq, orderId, payment, useType, RecvAcc, 
								ReloadAmt, oneyuanNum, towyuanNum, new BuyCallBack() {
									
									@Override
									public void result(String resultCode, String resultMsg,
											String orderId) {
										ToastUtils.showToast(context, resultMsg, Toast.LENGTH_SHORT);
										if (BuyTicket.SCC.equals(resultCode)) {
											SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
										}
									}
								});
					}

					@Override
					public void cancelCallBack() {
						refund(context, userID, account, token, centerSeq, orderId);
					}
				});
	}
	
	/**
	 * Reports the stored order as failed, using BUY_FAIL_CODE as the order state, so that the
	 * payment is returned.
	 */
	public static void refund(final Context context, final String userID, final String account, final String token,
			final String centerSeq, final String orderId) {
		BuyTicket.payCompletion(
				context, 
				dialogMsg, 
				true, 
				true, 
				userID, 
				account, 
				token, 
				centerSeq, 
				orderId, 
		BuyTicket.FAIL, 
		BuyTicket.FAIL, 
		BuyTicket.BUY_FAIL_CODE, 
		new BuyCallBack() {
			
			@Override
			public void result(String resultCode, String resultMsg,
					String orderId) {
				// The string is cleared whatever resultCode comes back, so a refund is attempted
				// only once; appending "" turns a null message into the text "null".
				SharePreferenceManager.instance().saveAbnormalTransaction(
						context, "");
				ToastUtils.showToast(context, resultMsg + "", Toast.LENGTH_SHORT);
			}
		});
	}
	
	private static void showGiveTicketAbnormalTransactionDialog(final Context context,
			final String userID, final String account, final String token,
			final String centerSeq, final String orderId,
			final String payment,  final String UseType,
			final String simNo, final String RecvAcc, final String ReloadAmt,
			final String AID, final String oneyuanNum, final String towyuanNum) {
		// Reached for every SCC result whose UseType is not ONE.
		String msg = "赠票交易流程未完成!";
		MyDialog.showHintDialog(context, msg, "退款", "继续", true, new DialogBtnCallBack() {
			
			@Override
			public void confirmCallBack() {
				// Unlike the board path, this continues with the stored UseType and RecvAcc, so
				// the ticket goes to the recorded recipient.
				BuyTicket.payresult(context, AID, userID, account, token, centerSeq, orderId, payment, UseType, RecvAcc, 
						ReloadAmt, oneyuanNum, towyuanNum, new BuyCallBack() {
							
							@Override
							public void result(String resultCode, String resultMsg,
									String orderId) {
								ToastUtils.showToast(context, resultMsg, Toast.LENGTH_SHORT);
								if (resultCode.equals(BuyTicket.SCC)) {
									SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
								}
							}
						});
			}
			
			@Override
			public void cancelCallBack() {
				refund(context, userID, account, token, centerSeq, orderId);
			}
		});
	}
	
	private static void uploadRefundAbnormal(Context context) {
		String str = SharePreferenceManager.instance().getAbnormalRefund(
				context);
		if (!StringUtils.isEmpty(str)) {
			try {
				// Expects seven fields; split without a limit drops trailing empty fields, so a
				// record whose last field is empty yields fewer than seven elements, s[6] throws,
				// and the catch skips it.
				String[] s = str.split(",");
				String userID = s[0];
				String account = s[1];
				String token = s[2];
				String centerSeq = s[3];
				String serviceId = s[4];
				String refundAmount = s[5];
				String RefundOrderID = s[6];
				RefundTicket.returnConfirm(
						context, false, "", 
						RefundTicket.SCC, userID, account, token, centerSeq, 
						serviceId, refundAmount, RefundOrderID, new RefundTicketCallBack() {
					
					// The reply is ignored; nothing in this method clears the stored refund
					// string.
					@Override
					public void result(String resultCode, String resultMsg) {
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	private static void UploadUploadGetComplimentaryTicketResult(
			final Context context) {
		String str = SharePreferenceManager.instance()
				.getUploadUploadGetComplimentaryTicketResult(context);
		if (!StringUtils.isEmpty(str)) {
			try {
				// Eight fields are expected, and the -1 limit keeps trailing empty ones such as an
				// empty ResultMsg; the reply is ignored and the stored string is not cleared here.
				String[] s = str.split(",", -1);
				String userID = s[0];
				String account = s[1];
				String token = s[2];
				String centerSeq = s[3];
				String orderId = s[4];
				String OrderState = s[5];
				String ResultCode = s[6];
				String ResultMsg = s[7];
				GetComplimentaryTicket.completion(
						context, userID, account, token, centerSeq, orderId, 
						OrderState, ResultCode, ResultMsg, new getComplimentaryTicketCallBack() {
							
							@Override
							public void result(String resultCode, String resultMsg) {
							}
				});
			} catch (Exception e) {
			}
		}
	}
}
