/*
 * Recovers ticket purchases, refunds and complimentary-ticket results that did not finish, by
 * reading records saved in DAOs or in shared preferences and resending them through
 * CDETicketRecharge, CDETicketRefundTicket and CDETicketPresenterTicket. checkAbnormalTransaction
 * is the entry point and runs, in order, the buy-result upload, the interrupted-purchase recovery,
 * the refund upload and the complimentary-ticket upload; uploadGiveTicketResult and refund are
 * public but are not called from it. Interrupted-purchase recovery first queries the payment
 * result, then either opens a continue-or-refund dialog or clears the stored record, and later
 * callbacks clear that record once the flow ends. The static maps hold pending DAO records by
 * order id so asynchronous callbacks can find the row to delete, and failCount carries card-write
 * retries between calls on the single instance.
 */
package com.pelberex.onekiss.city.cdeticket;

import android.content.Context;
import android.nfc.Tag;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.bean.AppBus;
import com.pelberex.onekiss.bean.UploadBuyResult;
import com.pelberex.onekiss.bean.UploadGiveTicketResult;
import com.pelberex.onekiss.dao.UploadBuyResultDao;
import com.pelberex.onekiss.dao.UploadGiveTicketResultDao;
import com.pelberex.onekiss.order.callback.PayResultCallBack;
import com.pelberex.onekiss.order.callback.PresenterTicketCallBack;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CDETicketTransactionManager {
	/**
	 * Pending buy-result records keyed by order id, rebuilt on each uploadBuyResult call so its
	 * callback can look up the DAO row to delete; when two records share an order id only the last
	 * one loaded is kept.
	 */
	static Map<String, UploadBuyResult> map = new HashMap<String, UploadBuyResult>();
	/**
	 * Pending give-ticket records keyed by order id, rebuilt on each uploadGiveTicketResult call
	 * so its callback can look up the DAO row to delete.
	 */
	static Map<String, UploadGiveTicketResult> giveTicketMap = new HashMap<String, UploadGiveTicketResult>();
	/**
	 * Passed to payCompletion in refund along with dialogMsg when an interrupted purchase is
	 * turned into a refund.
	 */
	public static final String REFUND_MSG = "退款申请成功";
	public static final String dialogMsg = "请求退款中";
	private static CDETicketTransactionManager instance = null;

	private CDETicketTransactionManager() {
	}

	/**
	 * Lazily creates the one instance; because failCount is an instance field, every caller going
	 * through here shares the same retry counter.
	 */
	public static CDETicketTransactionManager getInstance() {
		if (instance == null) {
			instance = new CDETicketTransactionManager();
		}
		return instance;
	}

	/**
	 * Counts failed card writes for service type 3 in showBuySccDialog; three failures end the
	 * retries and clear the stored transaction.
	 */
	private int failCount = 0;

	/**
	 * Resets failCount before recovery starts only when no interrupted transaction is stored, so
	 * write retries count across checks of the same record. Each step reads its own stored record,
	 * and an empty record skips that step.
	 */
	public void checkAbnormalTransaction(Context context, Tag tag, String uid) {
		// 购票结果回传
		if (StringUtils.isEmpty(SharePreferenceManager.instance().getAbnormalTransaction(context))) {
			failCount = 0;
		}
		uploadBuyResult(context);

		// 购票异常后续流程
		buyTicketAbnormalTransaction(context, tag, uid);

		// 退款申请上传异常
		uploadRefundAbnormal(context);


		//赠票完成上传
		UploadUploadGetComplimentaryTicketResult(context);


	}

	/**
	 * 购票结果回传
	 * 
	 * @param context
	 */
	public void uploadBuyResult(final Context context) {
		// Resends every stored buy result as a success completion carrying the record's own order
		// state; an empty list only clears the map and sends nothing.
		List<UploadBuyResult> list = UploadBuyResultDao.getInstance(context)
				.getAllUploadBuyResult();
		int size = list.size();
		// Cleared so the map holds only the records loaded by this call.
		map.clear();
		for (int k = 0; k < size; k++) {
			UploadBuyResult uploadBuyResult = list.get(k);
			map.put(uploadBuyResult.getOrderId(), uploadBuyResult);
			CDETicketRecharge.payCompletion(context, "", false, false,
					uploadBuyResult.getUserID(), uploadBuyResult.getAccount(),
					uploadBuyResult.getToken(),
					uploadBuyResult.getCenterSeq(),
					uploadBuyResult.getOrderId(),
					CDETicketRecharge.SCC, CDETicketRecharge.BUY_SCC,
					uploadBuyResult.getOrderState(),
					new PayResultCallBack() {

						@Override
						public void result(String code, String msg,
								String orderId) {
							// The row is found through the order id returned by the callback, not
							// the loop variable, so it works whenever the callback arrives; it is
							// deleted whatever the result code, as long as an order id comes back.
							if (orderId != null && !orderId.equals("")) {
								UploadBuyResultDao.getInstance(context).deletOneData(
										map.get(orderId));
							}

						}
					});

		}
	}

	/**
	 * Resends each stored give-ticket record through buyConfirmation with use type TOW, the stored
	 * receiving account, an empty recharge init result and the current failCount.
	 */
	public void uploadGiveTicketResult(final Context context, Tag tag) {
		List<UploadGiveTicketResult> list = UploadGiveTicketResultDao
				.getInstance(context).getAllUploadGiveTicketResult();
		int size = list.size();
		giveTicketMap.clear();
		for (int k = 0; k < size; k++) {
			UploadGiveTicketResult uploadGiveTicketResult = list.get(k);
			giveTicketMap.put(uploadGiveTicketResult.getOrderId(), uploadGiveTicketResult);
			String userID = uploadGiveTicketResult.getUserID();
			String account = uploadGiveTicketResult.getAccount();
			String token = uploadGiveTicketResult.getToken();
			String centerSeq = uploadGiveTicketResult.getCenterSeq();
			String orderId = uploadGiveTicketResult.getOrderId();
			String payment = uploadGiveTicketResult.getPayment();
			String useType = CDETicketRecharge.TOW;
			String recvAcc = uploadGiveTicketResult.getRecvAcc();
			String rechargeIninRes = "";
			int serviceType = uploadGiveTicketResult.getService_type();
			String aid = uploadGiveTicketResult.getAid();
			String cardNo = uploadGiveTicketResult.getCardNo();
			String serviceId = uploadGiveTicketResult.getService_id();
			CDETicketRecharge.buyConfirmation(context, serviceType, serviceId, tag,
					aid, cardNo, userID, account, token, centerSeq, orderId,
					payment, useType, recvAcc, rechargeIninRes, failCount,
					new PayResultCallBack() {

						@Override
						public void result(String code, String msg,
								String orderId) {
							// Only a success code with a non-empty order id deletes the row; any
							// other code keeps it for the next call.
							if (code.equals(CDETicketRecharge.SCC)
									&& (orderId != null && !orderId.equals(""))) {
								UploadGiveTicketResultDao.getInstance(context)
										.deletOneData(
												giveTicketMap.get(orderId));
							}
						}

					});
		}
	}

	/**
	 * 处理异常交易
	 * 
	 * @param context
	 * @param tag
	 */
	public void buyTicketAbnormalTransaction(Context context, Tag tag, String uid) {
		// The record is one comma-separated string with fifteen fields in fixed order: user id,
		// account, token, center sequence, order id, payment, use type, SIM number, receiving
		// account, reload amount, aid, one-yuan count, two-yuan count, service type and service
		// id.
		String abnormalTransaction = SharePreferenceManager.instance().getAbnormalTransaction(context);

		System.out.println("异常交易---->" + abnormalTransaction);

		if (!StringUtils.isEmpty(abnormalTransaction)) {
			// split without a limit drops trailing empty fields, so a record ending in empty
			// fields yields fewer than fifteen entries and fails at the index below.
			String[] transactionParams = abnormalTransaction.split(",");

			String userID;
			String account;
			String token;
			String centerSeq;
			String orderId;
			String payment;
			String useType;
			String simNo;
			String recvAcc;
			String reloadAmt;
			String aid;
			String oneyuanNum;
			String towyuanNum;
			int serviceType;

			// A missing field or a non-numeric service type throws here and is ignored, leaving
			// the stored record unchanged for the next check.
			try {

				userID = transactionParams[0];
				account = transactionParams[1];
				token = transactionParams[2];
				centerSeq = transactionParams[3];
				orderId = transactionParams[4];
				payment = transactionParams[5];
				useType = transactionParams[6];
				simNo = transactionParams[7];
				recvAcc = transactionParams[8];
				reloadAmt = transactionParams[9];
				aid = transactionParams[10];
				oneyuanNum = transactionParams[11];
				towyuanNum = transactionParams[12];
				serviceType = Integer.parseInt(transactionParams[13]);
				String serviceid = transactionParams[14];

				getPayResult(context, serviceType, serviceid, tag, userID, account, token, centerSeq, orderId, payment,
						useType, simNo, recvAcc, reloadAmt, aid, oneyuanNum, towyuanNum,uid);

			} catch (Exception e) {
			}
		}

	}

	/**
	 * 查询购票结果
	 * 
	 * @param context
	 * @param tag
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param payment
	 * @param useType
	 * @param simNo
	 * @param recvAcc
	 * @param reloadAmt
	 * @param aid
	 * @param oneyuanNum
	 * @param towyuanNum
	 * @param serviceType 
	 */
	private void getPayResult(final Context context, final int serviceType, final String serviceId, final Tag tag, final String userID, final String account,
			final String token, final String centerSeq, final String orderId, final String payment,
			final String useType, final String simNo, final String recvAcc, final String reloadAmt, final String aid,
			final String oneyuanNum, final String towyuanNum,String uid) {
		// Asks the server for the order's payment result before offering to continue: on success,
		// use type ONE opens the purchase dialog and any other use type opens the give-ticket
		// dialog; uid is forwarded only to the purchase path.
		CDETicketRecharge.getPayresult(context,userID, account, token, centerSeq, orderId,
				payment, new PayResultCallBack() {
					@Override
					public void result(String code, String msg, String orderIds) {

						if (code.equals(CDETicketRecharge.SCC)) {
							if(useType.equals(CDETicketRecharge.ONE)){
								showAbnormalTransactionDialog(context, serviceType, serviceId, tag, userID, account, token,
										centerSeq, orderId, payment, useType, simNo, recvAcc, reloadAmt, aid,
										oneyuanNum, towyuanNum,uid);
							}else{
								showGiveTicketAbnormalTransactionDialog(context, serviceType, serviceId, tag, userID, account, token,
										centerSeq, orderId, payment, useType, simNo, recvAcc, reloadAmt, aid,
										oneyuanNum, towyuanNum);
							}
							
						} else if (code.equals(CDETicketRecharge.FAIL)) {
							// A failed payment leaves nothing to finish, so the record is cleared;
							// any code other than SCC or FAIL keeps it, and the next check queries
							// again.
							SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
						}

					}
				});
	}

	/**
	 * 异常交易，充值流程
	 * 
	 * @param context
	 * @param tag
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param payment
	 * @param useType
	 * @param simCard
	 * @param recvAccOrCardNo
	 * @param reloadAmt
	 * @param aid
	 * @param oneyuan
	 * @param twoyuan
	 * @param uid 
	 */
	private void showAbnormalTransactionDialog(Context context, final int serviceType, final String serviceId, final Tag tag, final String userID,
			final String account, final String token, final String centerSeq, final String orderId,
			final String payment, final String useType, final String simCard, final String recvAccOrCardNo,
			final String reloadAmt, final String aid, String oneyuan, String twoyuan, String uid) {
		// Services 3 and 2 take the card recharge path; every other service type takes the e-ticket
		// path.
		if(serviceType == 3 || serviceType == 2){
			showCardRechangeBoardDialog(context, serviceType, serviceId, tag, userID, account, token, centerSeq, orderId, payment, useType,
					simCard, recvAccOrCardNo, reloadAmt, aid, uid);
		}else{
			showETicketBoardDialog(context, serviceType, serviceId, tag, userID, account, token, centerSeq, orderId, payment,
					useType, simCard, recvAccOrCardNo, reloadAmt, aid, oneyuan, twoyuan);

		}
		
	}

	/**
	 * 票卡充值
	 * 
	 * @param context
	 * @param uid 
	 */
	private void showCardRechangeBoardDialog(final Context context, final int serviceType, final String serviceId, final Tag tag, final String userID,
			final String account, final String token, final String centerSeq, final String orderId,
			final String payment, final String useType, final String cardNo, final String recvAcc,
			final String reloadAmt, final String aid, String uid) {
		// With no card tag the user is asked whether to continue; for service type 3, continuing
		// only prompts them to place the card again and keeps the record, so a later check that
		// has a tag takes the direct write branch below. Declining starts a refund.
		if (tag == null) {
			MyDialog.showHintDialog(context, "检测到您上次充值交易流程未完成，是否继续？", "否", "是", true,
					new MyDialog.DialogBtnCallBack() {

						@Override
						public void confirmCallBack() {
							if(serviceType == 3){
								showRCardRechargeWriterCardWarmingDialog(context);
							}else{
								// Service type 2 continues without a card using use type 1, an
								// empty receiving account, zero ticket counts and a fail count of
								// zero; the result is only toasted and the record is not cleared
								// here.
								String useType = "1";
								String emptyRecvAcc = "";
								CDETicketRecharge.payresult(context, serviceType, serviceId, tag, aid, cardNo, userID, account,
										token,centerSeq, orderId, payment, useType, emptyRecvAcc, 
										reloadAmt, "0", "0",0, new PayResultCallBack() {
											
											@Override
											public void result(String code, String msg, String orderId) {
												ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
											}
										});
							
							
							}
						}

						@Override
						public void cancelCallBack() {
							refund(context, userID, account, token,centerSeq, orderId, payment);
						}
					});

		} else {
			// With a card present the recharge is written at once, and showBuySccDialog decides
			// from the result whether the stored record is kept for another try.
			CDETicketRecharge.payresult(context, serviceType, serviceId, tag, aid, cardNo, userID, account, token,
					centerSeq, orderId, payment, "1", "", reloadAmt, "0", "0",0, new PayResultCallBack() {
						@Override
						public void result(String code, String msg, String orderId) {
							showBuySccDialog(context,code,msg,cardNo,reloadAmt,serviceType);
							
						}
					});

		}

	}

	/**
	 * 提示重新放卡写卡
	 * 
	 * @param context
	 */
	private void showRCardRechargeWriterCardWarmingDialog(Context context) {
		MyDialog.showNoButtonDialog(context, "下一步，写卡", "请将卡片重新靠近NFC感应区，写卡过程中请勿移动卡片");
	}

	/**
	 * 购票结果提示和处理
	 * 
	 * @param context
	 * @param code
	 * @param msg
	 * @param cardNo
	 * @param reloadAmt
	 * @param serviceType
	 */
	private void showBuySccDialog(final Context context, String code, String msg, String cardNo, String reloadAmt,
			int serviceType) {
		// Success resets the counter and clears the record; every failure outside service type 3
		// does the same, so only service type 3 can retry.
		if (code.equals(CDETicketRecharge.SCC)) {
			failCount = 0;
			SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
			ToastUtils.showToast(context, msg+"", Toast.LENGTH_LONG);
		} else {
			if(serviceType == 3){
				failCount++;
				// Example: the first write failure makes failCount 1 and shows 2 chances left, the
				// second shows 1, and the third gives 3-3=0, so the else branch clears the record
				// and shows the message.
				if(3-failCount > 0){
					if(code.equals(CDETicketRecharge.RCARD_WRITE_FAIL)){
						MyDialog.showNoButtonDialog(context, "写卡失败，您还有" + (3-failCount) + "次机会", "请将卡片重新放在NFC感应区");
					}else if(code.equals(CDETicketRecharge.RCARD_DISACCORD)){
						MyDialog.showNoButtonDialog(context, "写卡失败，您还有" + (3-failCount) + "次机会", "卡片已更换，请将原卡片重新放在NFC感应区");
					}else{
						// Errors other than a failed write or a changed card end the retries at
						// once.
						failCount = 0;
						SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
						ToastUtils.showToast(context, msg+"", Toast.LENGTH_LONG);
					}
				}else{
					failCount = 0;
					SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
					ToastUtils.showToast(context, msg+"", Toast.LENGTH_LONG);
				}
			}else{
				failCount = 0;
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				ToastUtils.showToast(context, msg+"", Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * 电子票卷
	 * 
	 * @param context
	 * @param tag
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param payment
	 * @param useType
	 * @param simCard
	 * @param recvAccOrCardNo
	 * @param reloadAmt
	 * @param aid
	 * @param oneyuan
	 * @param twoyuan
	 * @param serviceType 
	 */
	private void showETicketBoardDialog(final Context context, final int serviceType, final String serviceId, final Tag tag, final String userID, final String account,
			final String token, final String centerSeq, final String orderId, final String payment,
			final String useType, final String simCard, final String recvAccOrCardNo, final String reloadAmt,
			final String aid, final String oneyuan, final String twoyuan) {

		// The board dialog shows the one-yuan and two-yuan counts; continuing resends the purchase
		// and refusing starts a refund.
		MyDialog.showBoardDialog(context, oneyuan, twoyuan, new MyDialog.DialogBtnCallBack() {
			@Override
			public void confirmCallBack() {// 继续
				// This local variable shadows the useType parameter, so the call below sends use
				// type 1 whatever was stored.
				String useType = "1";
				String recvAcc = "";
				// The receiving account is sent empty here, unlike the give-ticket path.
				CDETicketRecharge.payresult(context, serviceType, serviceId, tag, aid, simCard, userID, account, token,
						centerSeq, orderId, payment, useType,recvAcc, reloadAmt, oneyuan, twoyuan,
						0, new PayResultCallBack() {

							@Override
							public void result(String code, String msg, String orderId) {
								ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
								// The result code is posted on AppBus for any subscribers; the
								// stored record is not cleared on this path.
								AppBus.getInstance().post(code);
							}
						});
			}

			@Override
			public void cancelCallBack() {// 退款
				refund(context, userID, account,token, centerSeq, orderId, payment);
			}
		});
	}

	/**
	 * 赠票交易提示
	 * 
	 * @param context
	 * @param tag
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param payment
	 * @param useType
	 * @param simCard
	 * @param recvAccOrCardNo
	 * @param reloadAmt
	 * @param aid
	 * @param oneyuan
	 * @param twoyuan
	 */
	private void showGiveTicketAbnormalTransactionDialog(final Context context, final int serviceType, final String serviceId,final Tag tag, final String userID,
			final String account, final String token, final String centerSeq, final String orderId,
			final String payment, final String useType, final String simCard, final String recvAccOrCardNo,
			final String reloadAmt, final String aid, final String oneyuan, final String twoyuan) {

		// The left button, labelled refund, triggers cancelCallBack and the right one, labelled
		// continue, triggers confirmCallBack.
		String msg = "赠票交易流程未完成!";
		MyDialog.showHintDialog(context, msg, "退款", "继续", true, new MyDialog.DialogBtnCallBack() {

			@Override
			public void confirmCallBack() {
				// Resends with the stored use type and receiving account, and clears the record
				// only on a success code so a failure can be retried from the next check.
				CDETicketRecharge.payresult(context, serviceType, serviceId, tag, aid, simCard, userID, account, token,
						centerSeq, orderId, payment, useType, recvAccOrCardNo, reloadAmt, oneyuan, twoyuan,
						0, new PayResultCallBack() {

							@Override
							public void result(String code, String msg, String orderId) {
								ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
								if (code.equals(CDETicketRecharge.SCC)) {
									SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
								}
							}
						});
			}

			@Override
			public void cancelCallBack() {
				refund(context, userID, account, token, centerSeq, orderId, payment);
			}
		});
	}
	

	/**
	 * 电子票卷异常交易返回退款流程
	 * 
	 * @param context
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param payment
	 */
	public void refund(final Context context, final String userID, final String account, final String token,
			final String centerSeq, final String orderId, final String payment) {
		// Queries the payment result again before refunding; only a paid order (SCC) is reported
		// as a failed purchase using the FAIL result and BUY_FAIL_CODE, while any other code just
		// shows its message and keeps the record.
		CDETicketRecharge.getPayresult(context, userID, account, token, centerSeq, orderId, payment,
				new PayResultCallBack() {

					@Override
					public void result(String code, String msg, String orderIds) {
						if (code.equals(CDETicketRecharge.SCC)) {

							CDETicketRecharge.payCompletion(context, dialogMsg, true, true, userID, account, token,centerSeq,
									orderId, CDETicketRecharge.FAIL, REFUND_MSG, CDETicketRecharge.BUY_FAIL_CODE,
									new PayResultCallBack() {

										@Override
										public void result(String code, String msg, String orderId) {
											// The record is cleared whatever code the completion
											// call returns, so a refunded order is not offered
											// again.
											SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
											ToastUtils.showToast(context, msg + "", Toast.LENGTH_SHORT);
										}
									});
						} else {

							ToastUtils.showToast(context, msg + "", Toast.LENGTH_SHORT);
						}
					}
				});

	}

	/**
	 * 退款申请提交异常处理
	 * 
	 * @param context
	 */
	private void uploadRefundAbnormal(Context context) {
		// The stored refund is one comma-separated string of seven fields: user id, account,
		// token, center sequence, service id, refund amount and refund order id.
		String abnormalRefund = SharePreferenceManager.instance().getAbnormalRefund(context);

		if (!StringUtils.isEmpty(abnormalRefund)) {
			try {
				String[] params = abnormalRefund.split(",");
				String userID = params[0];
				String account = params[1];
				String token = params[2];
				String centerSeq = params[3];
				String serviceId = params[4];
				String refundAmount = params[5];
				String refundOrderId = params[6];

				// The callback ignores the result, so this method never clears the stored refund
				// record; a malformed record throws inside the try and is dropped silently.
				CDETicketRefundTicket.returnConfirm(context, false, "", CDETicketRefundTicket.SCC, userID, account,
						token, centerSeq, serviceId, refundAmount, refundOrderId,
						new CDETicketRefundTicket.RefundTicketCallBack() {

							@Override
							public void result(String code, String msg) {


							}
						});

			} catch (Exception e) {
			}

		}

	}

	/**
	 * 领取赠票完成后上传
	 * 
	 * @param context
	 */
	private void UploadUploadGetComplimentaryTicketResult(Context context) {
		String UploadUploadGetComplimentaryTicket = SharePreferenceManager.instance().getUploadUploadGetComplimentaryTicketResult(context);

		if (!StringUtils.isEmpty(UploadUploadGetComplimentaryTicket)) {
			try {
				// The limit of -1 keeps trailing empty fields, so a record whose last field, the
				// accept message, is empty still yields eight entries.
				String[] params = UploadUploadGetComplimentaryTicket.split(",", -1);
				String userID = params[0];
				String account = params[1];
				String token = params[2];
				String centerSeq = params[3];
				String orderId = params[4];
				String orderState = params[5];
				String acceptCode = params[6];
				String acceptMsg = params[7];

				// The empty callback leaves the stored record in place whatever the outcome of the
				// upload.
				CDETicketPresenterTicket.completion(context, userID,account,token,centerSeq, orderId,  orderState, acceptCode, acceptMsg,
						new PresenterTicketCallBack() {
							
							@Override
							public void result(String code, String msg) {
								
							}
						});

			} catch (Exception e) {
			}

		}

	}

}
