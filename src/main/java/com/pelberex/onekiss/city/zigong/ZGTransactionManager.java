/*
 * Recovers unfinished card-recharge and ticket transactions when a card is presented.
 * checkAbnormalTransaction is the entry point: it replays pending purchase-result records from
 * UploadBuyResultDao, resumes the one comma-separated abnormal transaction kept in
 * SharePreferenceManager, and re-sends a stored complimentary-ticket completion. Resuming polls
 * ZGRecharge for the pay result, asks the user to continue or refund, and then shows the outcome
 * through showRechargeDialog. That step also decides whether the stored record is cleared or kept
 * for another attempt. failCount and isFirst live on the shared instance and carry retry state
 * across successive card taps.
 */
package com.pelberex.onekiss.city.zigong;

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
import com.pelberex.onekiss.util.DateUtil;
import com.pelberex.onekiss.util.MathExtend;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZGTransactionManager {

	/**
	 * Maps an order id to its stored record so an asynchronous callback, which gets only the order
	 * id, can find the DAO row to delete; cleared at the start of each upload pass.
	 */
	static Map<String, UploadBuyResult> map = new HashMap<String, UploadBuyResult>();
	/**
	 * Same order-id lookup as map, for pending complimentary-ticket records.
	 */
	static Map<String, UploadGiveTicketResult> giveTicketMap = new HashMap<String, UploadGiveTicketResult>();
	/**
	 * Passed to payCompletion by refund as the message for a refund request.
	 */
	public static final String REFUND_MSG = "退款申请成功";
	private static ZGTransactionManager instance = null;
	/**
	 * Passed to payCompletion by refund as the progress-dialog text.
	 */
	public final static String dialogMsg = "请求退款中";
	/**
	 * Counts failed write attempts for service_type 3 in showRechargeDialog; the third failure
	 * gives up and clears the stored transaction.
	 */
	private int failCount = 0;
	/**
	 * True while the continue-or-refund prompt for service_type 3 is still to be shown; it is set
	 * false once the prompt appears and set true again after a pay result or a refund returns.
	 */
	private boolean isFirst = true;

	private ZGTransactionManager() {

	}

	/**
	 * Creates the single shared instance on first call, so failCount and isFirst persist across
	 * card taps.
	 */
	public static ZGTransactionManager getInstance() {
		if (instance == null) {
			instance = new ZGTransactionManager();
		}
		return instance;
	}

	/**
	 * 检查异常交易方法
	 * 
	 * @param context
	 * @param tag
	 * @param buyCallBack
	 */
	public void checkAbnormalTransaction(final Context context, Tag tag,
			final PayResultCallBack buyCallBack) {
		// failCount is zeroed only when no pending record is stored, so retries counted in
		// showRechargeDialog carry over while the same record is resumed. Pending purchase
		// uploads go first, then the stored abnormal transaction, then the complimentary-ticket
		// completion.
		if (StringUtils.isEmpty(SharePreferenceManager.instance().getAbnormalTransaction(context))) {
			failCount = 0;
		}
		uploadBuyResult(context);
		buyTicketAbnormalTransaction(context, tag, buyCallBack);
		UploadUploadGetComplimentaryTicketResult(context);

	}

	/**
	 * 查询已购票结果
	 * 
	 * @param context
	 */
	public void uploadBuyResult(final Context context) {

		// Every stored record is re-sent with result code "0000" and ZGRecharge.RECHARGE_SCC. The
		// callback deletes a row only when it gets back a non-empty order id, so undelivered rows
		// stay for the next pass.
		List<UploadBuyResult> list = UploadBuyResultDao.getInstance(context)
				.getAllUploadBuyResult();

		int size = list.size();
		map.clear();
		if (size > 0) {

			for (int i = 0; i < size; i++) {
				final UploadBuyResult mUploadBuyResult = list.get(i);
				map.put(mUploadBuyResult.getOrderId(), mUploadBuyResult);
				ZGRecharge.instance(context).payCompletion(context, "", false,
						false, mUploadBuyResult.getUserID(),
						mUploadBuyResult.getAccount(),
						mUploadBuyResult.getToken(),
						mUploadBuyResult.getCenterSeq(),
						mUploadBuyResult.getOrderId(), "0000",
						ZGRecharge.RECHARGE_SCC,
						mUploadBuyResult.getOrderState(), new PayResultCallBack() {

							@Override
							public void result(String code, String msg,
									String orderId) {
								if (orderId != null && !orderId.equals("")) {
									UploadBuyResultDao.getInstance(context)
											.deletOneData(map.get(orderId));
								}
							}
						});
			}

		} else {
			// With no stored records there is nothing to upload, and map is left empty.
			return;
		}

	}

	/**
	 * 查询已购赠票结果
	 * 
	 * @param context
	 */
	public void uploadGiveTicketResult(final Context context, Tag tag) {

		// Resends each pending complimentary-ticket record through buyConfirmation with the use
		// type fixed to ZGRecharge.TOW; a row is deleted only when the callback reports "0000"
		// with a non-empty order id.
		List<UploadGiveTicketResult> list = UploadGiveTicketResultDao
				.getInstance(context).getAllUploadGiveTicketResult();

		int size = list.size();
		giveTicketMap.clear();

		for (int i = 0; i < size; i++) {
			UploadGiveTicketResult mUploadGiveTicketResult = list.get(i);
			giveTicketMap.put(mUploadGiveTicketResult.getOrderId(),
					mUploadGiveTicketResult);

			String UserID = mUploadGiveTicketResult.getUserID();
			String Account = mUploadGiveTicketResult.getAccount();
			String Token = mUploadGiveTicketResult.getToken();
			String CenterSeq = mUploadGiveTicketResult.getCenterSeq();
			String OrderId = mUploadGiveTicketResult.getOrderId();
			String Payment = mUploadGiveTicketResult.getPayment();
			String UseType = ZGRecharge.TOW;
			String RecvAcc = mUploadGiveTicketResult.getRecvAcc();
			int service_type = mUploadGiveTicketResult.getService_type();
			String aid = mUploadGiveTicketResult.getAid();
			String cardNo = mUploadGiveTicketResult.getCardNo();
			String serviceId = mUploadGiveTicketResult.getService_id();

			ZGRecharge.instance(context).buyConfirmation(context, service_type,
					serviceId, tag, aid, cardNo, UserID, Account, Token,
					CenterSeq, OrderId, Payment, UseType, RecvAcc,
					new PayResultCallBack() {

						@Override
						public void result(String code, String msg,
								String orderId) {
							if (code.equals("0000") && orderId != null
									&& !orderId.equals("")) {
								UploadGiveTicketResultDao
										.getInstance(context).deletOneData(
												giveTicketMap.get(orderId));
							}
						}
					});
		}

	}

   

	/**
	 * 购票界面检查异常交易
	 * 
	 * @param context
	 * @param tag
	 * @param buyCallBack
	 */
	public void buyTicketAbnormalTransaction(Context context, Tag tag,
			PayResultCallBack buyCallBack) {

		// The stored record holds 15 comma-separated fields in the order read below. Index 13 is
		// the integer service type.
		String transaction = SharePreferenceManager.instance()
				.getAbnormalTransaction(context);

		System.out.println("异常交易---->" + !StringUtils.isEmptyNull(transaction));

		if (!StringUtils.isEmptyNull(transaction)) {
			// split without a limit drops trailing empty fields, so a record whose last fields are
			// empty yields fewer than 15 elements and ends in the catch below.
			String[] str = transaction.split(",");
			String userID;
			String account;
			String token;
			String centerSeq;
			String orderId;
			String payment;
			String UseType;
			String simNo;
			String RecvAcc;
			String ReloadAmt;
			String AID;
			String oneyuanNum;
			String towyuanNum;
			int service_type;
			String serviceid;
			// A short array or a non-numeric service type throws here and is swallowed. The record
			// stays stored and nothing is resumed.
			try {
				userID = str[0];
				account = str[1];
				token = str[2];
				centerSeq = str[3];
				orderId = str[4];
				payment = str[5];
				UseType = str[6];
				simNo = str[7];
				RecvAcc = str[8];
				ReloadAmt = str[9];
				AID = str[10];
				oneyuanNum = str[11];
				towyuanNum = str[12];
				service_type = Integer.parseInt(str[13]);
				serviceid = str[14];
				getPayResult(context, service_type, serviceid, tag, userID,
						account, token, centerSeq, orderId, payment, UseType,
						simNo, RecvAcc, ReloadAmt, AID, oneyuanNum,
						towyuanNum, buyCallBack);
			} catch (Exception e) {

			}
		}

	}

	/**
	 * 购票结果轮询
	 * 
	 * @param context
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param payment
	 * @param UseType
	 * @param simNo
	 * @param RecvAcc
	 * @param ReloadAmt
	 */
	private void getPayResult(final Context context, final int service_type,
			final String serviceId, final Tag tag, final String userID,
			final String account, final String token, final String centerSeq,
			final String orderId, final String payment, final String UseType,
			final String simNo, final String RecvAcc, final String ReloadAmt,
			final String AID, final String oneyuanNum,
			final String towyuanNum, final PayResultCallBack buyCallBack) {

		// Result "0000" leads to a resume dialog. UseType ZGRecharge.ONE chooses the recharge flow
		// and any other use type chooses the complimentary-ticket flow. "1111" clears the stored
		// record. Any other code leaves it in place for the next check.
		ZGRecharge.instance(context).getPayresult(context, service_type,
				serviceId, tag, AID, simNo, userID, account, token, centerSeq,
				orderId, payment, UseType, RecvAcc, ReloadAmt,
				new PayResultCallBack() {

					@Override
					public void result(String code, String msg, String orderIds) {
						if (code.equals("0000")) {
							if (UseType.equals(ZGRecharge.ONE)) {
								showAbnormalTransactionDialog(context,
										service_type, serviceId, tag, userID,
										account, token, centerSeq, orderId,
										payment, UseType, simNo, RecvAcc,
										ReloadAmt, AID, oneyuanNum, towyuanNum,
										buyCallBack);
							} else {
								showGiveTicketAbnormalTransactionDialog(
										context, service_type, serviceId, tag,
										userID, account, token, centerSeq,
										orderId, payment, UseType, simNo,
										RecvAcc, ReloadAmt, AID, oneyuanNum,
										towyuanNum, buyCallBack);
							}
						} else if (code.equals("1111")) {
							SharePreferenceManager.instance()
									.saveAbnormalTransaction(context, "");
						}

					}
				});

	}

	private void showAbnormalTransactionDialog(final Context context, final int service_type, final String serviceId, final Tag tag,
			final String userID, final String account, final String token,
			final String centerSeq, final String orderId, final String payment,
			final String UseType, final String simNo, final String RecvAcc,
			final String ReloadAmt, final String AID, final String oneyuanNum,
			final String towyuanNum, final PayResultCallBack buyCallBack) {
		// Service type 3 goes to the dialog that first checks the card can still be reached over
		// IsoDep. Other types get the board dialog with amount and number.
		if (service_type == 3) {
			showRcardRechangeBoardDialog(context, service_type, serviceId, tag, userID, account, token, centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID, buyCallBack);
		} else {
			showVCardBoardDialog(context, service_type, serviceId, tag, userID, account, token, centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID, buyCallBack);
		}
	}

	/**
	 * Opens and immediately closes an IsoDep connection only to test reachability. The result is
	 * false when the tag has no IsoDep support or connect throws; a failure in close does not
	 * change it.
	 */
	private boolean isConnected(Tag tag) {
		boolean result = false;
		IsoDep isoDep = IsoDep.get(tag);
		if (isoDep == null) {
			return false;
		}
		try {
			isoDep.connect();
			result = true;
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		} finally {
			try {
				isoDep.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private void showRcardRechangeBoardDialog(final Context context, final int service_type, final String serviceId, final Tag tag,
			final String userID, final String account, final String token,
			final String centerSeq, final String orderId, final String payment,
			final String UseType, final String cardNo, final String RecvAcc,
			final String reloadAmt, final String AID, final PayResultCallBack buyCallBack) {

		// The first call shows the prompt. While isFirst stays false, later calls skip the prompt
		// and go straight to payresult. This is the retry path used after showRechargeDialog asks
		// the user to present the card again.
		if(isFirst){
			isFirst = false;
		MyDialog.showHintDialog(context , "检测到您上次实卡充值交易流程未完成，是否继续？" , "否" , "是", true , new MyDialog.DialogBtnCallBack() {

                @Override
                public void confirmCallBack() {
                	
                	// When the card cannot be reached, only a "present the card again" notice is
                	// shown. isFirst stays false, so the next check retries payresult without
                	// prompting.
                	boolean isConnected = isConnected(tag);
                	if(!isConnected){
                		showRCardRechargeWriterCardWarmingDialog(context);
                	}else{
                		// Resumes with use type "1" and an empty receiving account. isFirst is
                		// reset before the outcome is handled so a later, separate transaction
                		// gets the prompt again.
                		ZGRecharge.instance(context).payresult(context,
        						service_type, serviceId, tag, AID, cardNo, userID,
        						account, token, centerSeq, orderId, payment, "1",
        						"", reloadAmt, new PayResultCallBack() {

        							@Override
        							public void result(String code, String msg,
        									String orderId) {
        								isFirst = true;
        								showRechargeDialog(context, code, msg, cardNo,
        										reloadAmt, service_type, buyCallBack);
        							}
        						});
                	}
                	 
            		
                }

                @Override
                public void cancelCallBack() {
				   // Declining the prompt requests a refund of the stored order.
				   refund(context, userID,account, token, centerSeq,orderId);
                }
            }) ;
		}else{
			ZGRecharge.instance(context).payresult(context,
					service_type, serviceId, tag, AID, cardNo, userID,
					account, token, centerSeq, orderId, payment, "1",
					"", reloadAmt, new PayResultCallBack() {

						@Override
						public void result(String code, String msg,
								String orderId) {
							isFirst = true;
							showRechargeDialog(context, code, msg, cardNo,
									reloadAmt, service_type, buyCallBack);
						}
					});
		}
		
	}

	private void showRCardRechargeWriterCardWarmingDialog(final Context context) {
		MyDialog.showNoButtonDialog(context, "下一步，写卡", "请将卡片重新靠近NFC感应区，写卡过程中请勿移动卡片");
	}

	/**
	 * 充值结果显示
	 * 
	 * @param context
	 * @param buyResult
	 * @param noticeMsg
	 * @param cardNo
	 * @param totalMoney
	 */
	private void showRechargeDialog(final Context context, String buyResult,
			String noticeMsg, String cardNo, String totalMoney, int service_type,
			final PayResultCallBack buyCallBack) {
		// Success resets the retry count, clears the stored record and shows the amount with the
		// buy time. ZGRecharge.buyTime is used when set; otherwise the current system time is
		// used.
		if (buyResult.equals("0000")) {
			failCount = 0;
			SharePreferenceManager.instance().saveAbnormalTransaction(context,"");
			ToastUtils.showToast(context, noticeMsg + "", Toast.LENGTH_LONG);

			String buyTime;

			if (!StringUtils.isEmptyNull(ZGRecharge.buyTime)) {
				buyTime = DateUtil.dateTransformation(ZGRecharge.buyTime);
			} else {
				buyTime = DateUtil.getSystemTime();
			}

			// totalMoney is an integer amount in fen; for example "1050" becomes 10.50 in getYuan
			// and "10.50" in getMoney.
			String money = getMoney(getYuan(Integer.parseInt(totalMoney)));

			MyDialog.showRechargeSccDialog(context, noticeMsg, money/* 充值金额 */,
					cardNo, buyTime/* 充值时间 */, new MyDialog.DialogBtnCallBack() {

						@Override
						public void confirmCallBack() {
							// Confirming the success dialog notifies the caller with empty code,
							// message and order id.
							buyCallBack.result("", "", "");
						}

						@Override
						public void cancelCallBack() {

						}
					});

		} else {
			if (service_type == 3) {
				// For service type 3, each failure is counted. The first and second failures leave
				// 2 and then 1 remaining chance and keep the record, so the next tap retries.
				failCount++;
				
				if(3 - failCount > 0){
					
					// Only the two write-related codes are retried. Any other failure code clears
					// the record at once.
					if (buyResult.equals(ZGRecharge.RCARD_WRITE_FAIL)) {
						MyDialog.showNoButtonDialog(context, "写卡失败，您还有" + (3 - failCount) + "次机会", "请将卡片重新放在NFC感应区");
					} else if (buyResult.equals(ZGRecharge.RCARD_DISACCORD)) {
						MyDialog.showNoButtonDialog(context, "写卡失败，您还有" + (3 - failCount) + "次机会", "卡片已更换，请将原卡片重新放在NFC感应区");
					} else {
						failCount = 0;
						SharePreferenceManager.instance().saveAbnormalTransaction(context,"");
						ToastUtils.showToast(context, noticeMsg + "", Toast.LENGTH_LONG);
					}
				}else{
					// On the third failure 3 - failCount is 0. The attempt is abandoned, the
					// record cleared and the message shown.
					failCount = 0;
					SharePreferenceManager.instance().saveAbnormalTransaction(context,"");
					ToastUtils.showToast(context, noticeMsg + "", Toast.LENGTH_LONG);	
				}
				
			} else {
				// Non-service-type-3 failures are not retried: the record is cleared immediately.
				failCount = 0;
				SharePreferenceManager.instance().saveAbnormalTransaction(context,"");
				ToastUtils.showToast(context, noticeMsg + "", Toast.LENGTH_LONG);
			}
		}
	}
	
	/**
	 * Reads the stored transaction and refunds its order using the first five fields. A record
	 * with fewer than 13 fields throws and is silently ignored.
	 */
	private void goRefund( Context context) {
		
		String transaction = SharePreferenceManager.instance().getAbnormalTransaction(context);
		if(!StringUtils.isEmpty(transaction)){
			String[] str = transaction.split(",");
			String userID;
			String account;
			String token;
			String centerSeq;
			String orderId;
			String payment;
			String UseType;
			String simNo;
			String RecvAcc;
			String ReloadAmt;
			String AID;
			String oneyuanNum;
			String towyuanNum;
			try {
				userID = str[0];
				account = str[1];
				token = str[2];
				centerSeq = str[3];
				orderId = str[4];
				payment = str[5];
				UseType = str[6];
				simNo = str[7];
				RecvAcc = str[8];
				ReloadAmt = str[9];
				AID = str[10];
				oneyuanNum = str[11];
				towyuanNum = str[12];
				refund(context, userID,account, token, centerSeq,orderId);
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * Converts fen to yuan with two decimals, for example 250 to "2.50". Zero or negative values
	 * are returned unscaled as plain integers, for example 0 to "0".
	 */
	private String getYuan(long fen) {
		if (fen > 0) {
			double fenVaule = MathExtend.divide(fen, 100.00, 2);
			DecimalFormat df = new DecimalFormat("#0.00");
			return df.format(fenVaule);
		} else {
			return String.valueOf(fen);
		}

	}

	/**
	 * Reformats a numeric string to two decimals, for example "0" to "0.00"; an empty string also
	 * gives "0.00".
	 */
	private String getMoney(String money) {

		if (money.length() > 0) {
			double danjia = Double.parseDouble(money);
			DecimalFormat df = new DecimalFormat("#0.00");
			return df.format(danjia);
		} else {
			return "0.00";
		}
	}

	/**
	 * vcard充值提醒信息弹框
	 * 
	 * @param context
	 * @param userID
	 * @param account
	 * @param token
	 * @param centerSeq
	 * @param orderId
	 * @param payment
	 * @param UseType
	 * @param simNo
	 * @param RecvAcc
	 * @param ReloadAmt
	 * @param AID
	 * @param buyCallBack
	 */
	private void showVCardBoardDialog(final Context context, final int service_type, final String serviceId, final Tag tag,
			final String userID, final String account, final String token,
			final String centerSeq, final String orderId, final String payment,
			final String UseType, final String simNo, final String RecvAcc,
			final String ReloadAmt, final String AID, final PayResultCallBack buyCallBack) {

		// ReloadAmt is parsed as fen, so a non-numeric value throws here before any dialog is
		// shown.
		String money = getYuan(Integer.parseInt(ReloadAmt));

		MyDialog.showBoardDialogWithVCard(context, simNo, money,
						new MyDialog.DialogBtnCallBack() {

							@Override
							public void confirmCallBack() {
								// Resumes with use type "1" and an empty receiving account like
								// the other recharge path, but does not touch isFirst.
								String useType = "1";
								String recvAcc = "";
								ZGRecharge.instance(context).payresult(context, service_type, serviceId, tag, AID, simNo, userID, account, token, centerSeq, orderId, payment, useType, recvAcc, ReloadAmt, new PayResultCallBack() {

													@Override
													public void result(String code, String msg, String orderId) {

														showRechargeDialog(context, code, msg, simNo, ReloadAmt,
																service_type, buyCallBack);
													}
												});

							}

							@Override
							public void cancelCallBack() {
								// Cancelling requests a refund of the stored order.
								refund(context, userID,account, token, centerSeq,orderId);
							}
						});

	}

	private void showGiveTicketAbnormalTransactionDialog(final Context context, final int service_type, final String serviceId, final Tag tag,
			final String userID, final String account, final String token,
			final String centerSeq, final String orderId, final String payment,
			final String UseType, final String simNo, final String RecvAcc,
			final String ReloadAmt, final String AID, String oneyuanNum,
			String towyuanNum, final PayResultCallBack buyCallBack) {

		String msg = "赠票交易流程未完成!";

		MyDialog.showHintDialog(context, msg, "退款", "继续", true,
				new MyDialog.DialogBtnCallBack() {

					@Override
					public void confirmCallBack() {
						// Unlike the recharge paths, this resumes with the stored use type and
						// receiving account.
						ZGRecharge.instance(context).payresult(context,
								service_type, serviceId, tag, AID, simNo, userID,
								account, token, centerSeq, orderId, payment,
								UseType, RecvAcc, ReloadAmt,
								new PayResultCallBack() {

									@Override
									public void result(String code, String msg,
											String orderId) {
										ToastUtils.showToast(context, msg,
												Toast.LENGTH_SHORT);
										// Clears the record on "0000" before showRechargeDialog
										// handles the same code.
										if (code.equals("0000")) {
											SharePreferenceManager.instance()
													.saveAbnormalTransaction(
															context, "");
										}
										showRechargeDialog(context, code, msg,
												simNo, ReloadAmt, service_type, buyCallBack);
									}
								});
					}

					@Override
					public void cancelCallBack() {
						// Cancelling requests a refund of the stored order.
						refund(context, userID,account, token, centerSeq,orderId);
					}
				});

	}

    /**
     * 申请退款
     * @param context
     * @param userID
     * @param account
     * @param token
     * @param centerSeq
     * @param orderId
     */
	public void refund(final Context context, String userID,
			final String account, final String token, final String centerSeq,
			final String orderId) {
		
		// Sends a completion with result "1111" and ZGRecharge.RECHARGE_FAIL_CODE. The two true
		// flags go with the dialogMsg text.
		ZGRecharge.instance(context).payCompletion(context, dialogMsg,
				true, true, userID, account, token, centerSeq, orderId,
				"1111", REFUND_MSG, ZGRecharge.RECHARGE_FAIL_CODE,
				new PayResultCallBack() {

					@Override
					public void result(String code, String msg, String orderId) {

						// Whatever the callback code, the stored transaction is cleared and
						// isFirst reset, so the next check does not resume this order.
						SharePreferenceManager.instance()
								.saveAbnormalTransaction(context, "");
						isFirst = true;
						ToastUtils.showToast(context, msg + "", Toast.LENGTH_SHORT);

					}
				});
	}
    
	
	/**
	 * The stored record holds 8 comma-separated fields. Fewer fields throw and are ignored. The
	 * result is not used and the stored value is not cleared here.
	 */
	private void UploadUploadGetComplimentaryTicketResult(Context context) {
		String str = SharePreferenceManager.instance().getUploadUploadGetComplimentaryTicketResult(context);
		if (!StringUtils.isEmptyNull(str)) {
			// Limit -1 keeps trailing empty fields, so an empty msg still gives 8 elements.
			String[] s = str.split(",", -1);
			String userID;
			String account;
			String token;
			String centerSeq;
			String orderId;
			String orderState;
			String code;
			String msg;
			try {
				
				userID = s[0];
				account = s[1];
				token = s[2];
				centerSeq = s[3];
				orderId = s[4];
				orderState = s[5];
				code = s[6];
				msg = s[7];
				
				ZGPresenterTicket.completion(context, userID, account, token, centerSeq, orderId, orderState, code, msg, new PresenterTicketCallBack() {

					@Override
					public void result(String rc,String rm) {
						
					}
				});
			} catch (Exception e) {}
		}
	}

}
