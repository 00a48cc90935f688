/*
 * Finishes card-payment work left over from an earlier session. checkAbnormalTransaction re-sends
 * stored purchase results, resumes or refunds one interrupted transaction, and re-sends a stored
 * complimentary-ticket completion. The interrupted transaction is kept in shared preferences as
 * one comma-separated string. It is read, passed through getPayResult to one of several dialogs,
 * and then ends in a card write, a retry prompt or a refund request. Several paths clear it by
 * saving an empty string, among them a successful or finally failed card write and any refund
 * answer. Two static maps let asynchronous callbacks find database rows by order id, and the
 * singleton's failCount limits card-write retries across calls.
 */
package com.pelberex.onekiss.city.mianyang;

import android.content.Context;
import android.nfc.Tag;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.bean.UploadBuyResult;
import com.pelberex.onekiss.bean.UploadGiveTicketResult;
import com.pelberex.onekiss.city.cdeticket.CDETicketPresenterTicket;
import com.pelberex.onekiss.city.cdeticket.CDETicketRecharge;
import com.pelberex.onekiss.dao.UploadBuyResultDao;
import com.pelberex.onekiss.dao.UploadGiveTicketResultDao;
import com.pelberex.onekiss.order.callback.PayResultCallBack;
import com.pelberex.onekiss.order.callback.PresenterTicketCallBack;
import com.pelberex.onekiss.util.MathExtend;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.MyDialog.DialogBtnCallBack;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used as a lazily created singleton with a private constructor, so the failCount field survives
 * from one check to the next.
 */
public class MYTransactionManager {



	private static MYTransactionManager	instance;

	
	private MYTransactionManager(){}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MYTransactionManager getInstance(){
		if(instance == null)
			instance = new MYTransactionManager();

		return instance;
	}
	//check abnormal transaction
	public void checkAbnormalTransaction(Context context,Tag tag,String aid){
		// The card-write retry count is zeroed only when no interrupted transaction is stored, so
		// it carries over while the same record is resumed.
		if (StringUtils.isEmpty(SharePreferenceManager.instance().getAbnormalTransaction(context))) {
			failCount = 0;
		}
		// Runs three recoveries in this order: pending purchase rows from the database, then the
		// single interrupted transaction in preferences (which may open a dialog and uses tag and
		// aid for card writes), then the stored complimentary-ticket completion.
		uploadBuyResult(context);
		buyTicketAbnormalTransaction(context,tag,aid);	
		UploadUploadGetComplimentaryTicketResult(context);
	}

	// re-upload pending buy results
	static Map<String, UploadBuyResult> map = new HashMap<String, UploadBuyResult>();
		/**
		 * Each stored row is sent to the server again with SCC, BUY_SCC and the row's own order
		 * state. The row is first put in map under its order id, because the callback only
		 * receives an order id and must find the row to delete. The row is deleted whenever the
		 * callback returns a non-empty order id, whatever the code. If two rows share an order id,
		 * the later one replaces the earlier one in map.
		 */
		public void uploadBuyResult(final Context context) {
			List<UploadBuyResult> mList = UploadBuyResultDao.getInstance(context).getAllUploadBuyResult();
			int listSize = mList.size();
			// Cleared before it is refilled so that entries from an earlier run do not linger; an
			// empty list leaves it empty and sends nothing.
			map.clear();
			for (int i = 0; i < listSize; i++) {
				final UploadBuyResult uploadBuyResult = mList.get(i);
				map.put(uploadBuyResult.getOrderId(), uploadBuyResult);

				CDETicketRecharge.payCompletion(context, "", false, false, uploadBuyResult.getUserID(), uploadBuyResult.getAccount(), uploadBuyResult.getToken(),
						uploadBuyResult.getCenterSeq(), uploadBuyResult.getOrderId(), CDETicketRecharge.SCC, CDETicketRecharge.BUY_SCC, uploadBuyResult.getOrderState(),
						new PayResultCallBack() {
							
							@Override
							public void result(String code, String msg, String orderId) {
								if (null != orderId && !orderId.equals("")) {
									UploadBuyResultDao.getInstance(context).deletOneData(map.get(orderId));
								}
							}
						});

			}

		}
		// re-upload pending giveTicket results
		static Map<String, UploadGiveTicketResult> giveTicketMap = new HashMap<String, UploadGiveTicketResult>();
		/**
		 * Unlike uploadBuyResult, a row is deleted only when the server answers SCC, so rows with
		 * any other answer stay for a later call. Each retry sends UseType TOW, an empty reload
		 * amount and the current failCount, and writes through the given tag.
		 */
		public void uploadGiveTicketResult(final Context context,final Tag tag) {
			List<UploadGiveTicketResult> mList = UploadGiveTicketResultDao.getInstance(context).getAllUploadGiveTicketResult();
			int listSize = mList.size();
			giveTicketMap.clear();
			for (int i = 0; i < listSize; i++) {
				UploadGiveTicketResult uploadGiveTicketResult = mList.get(i);
				giveTicketMap.put(uploadGiveTicketResult.getOrderId(), uploadGiveTicketResult);

				String UserID = uploadGiveTicketResult.getUserID();
				String Account = uploadGiveTicketResult.getAccount();
				String Token = uploadGiveTicketResult.getToken();
				String CenterSeq = uploadGiveTicketResult.getCenterSeq();
				String OrderId = uploadGiveTicketResult.getOrderId();
				String Payment = uploadGiveTicketResult.getPayment();
				String UseType = CDETicketRecharge.TOW;
				String RecvAcc = uploadGiveTicketResult.getRecvAcc();
				String ReloadAmt = "";
				int service_type = uploadGiveTicketResult.getService_type();
				String aid = uploadGiveTicketResult.getAid();
				String cardNo = uploadGiveTicketResult.getCardNo();
				String serviceId = uploadGiveTicketResult.getService_id();
				CDETicketRecharge.buyConfirmation(context,service_type, serviceId, tag, aid, cardNo, UserID, Account, Token, CenterSeq, OrderId, Payment, UseType,
						RecvAcc, ReloadAmt, failCount, new PayResultCallBack() {
							
							@Override
							public void result(String code, String msg, String orderId) {
								if (code.equals(CDETicketRecharge.SCC)) {

									if (null != orderId && !orderId.equals("")) {
										UploadGiveTicketResultDao.getInstance(context).deletOneData(giveTicketMap.get(orderId));
									}

								}
							}
						});

			}
		}
		
	
	
	
	
	// handle buyTicket abnormal transaction
		public void buyTicketAbnormalTransaction(final Context context,final Tag tag,final String aid){
			// The record holds at least 15 comma-separated fields in the order read below.
			// split(",") drops trailing empty fields, so a record that ends in empty values, is
			// too short, or has a non-numeric field 13 throws inside the try. Such a record is
			// then ignored and stays stored.
			String mData =  SharePreferenceManager.instance().getAbnormalTransaction(context);
			System.out.println("异常交易---->");
			if(!StringUtils.isEmpty(mData)){

				String[] temp= mData.split(",");
				try {
					final String userID = temp[0];
					final String account = temp[1];
					final String token = temp[2];
					final String centerSeq = temp[3];
					final String orderId = temp[4];
					final String payment = temp[5];
					final String UseType = temp[6];
					final String simNo = temp[7]; 
					final String RecvAcc = temp[8];
					final String ReloadAmt = temp[9];
					final String AID = temp[10];
					final String oneyuanNum = temp[11];
					final String towyuanNum = temp[12];
					final int service_type = Integer.parseInt(temp[13]);
					final String serviceid = temp[14];
					getPayResult(context,service_type,serviceid,tag, userID, account, token, centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum,aid);


				} catch (Exception e) {}

			}


		}
		// payResult
		private void getPayResult(final Context context,final int service_type,final String serviceId,final Tag tag,final String userID,final String account,final String token,final String centerSeq,final String orderId,final String payment,final String UseType,final String simNo,
				final String RecvAcc,final String ReloadAmt,final String AID,final String oneyuanNum,final String towyuanNum,final String aid){

			// Asks the server for the state of the stored payment. SCC with use type ONE continues
			// as a purchase, and SCC with any other use type continues as a ticket gift. FAIL
			// discards the record, and any other code leaves it for the next check. The order id
			// passed on is the one the callback returns, not the stored one.
			CDETicketRecharge.getPayresult(context, userID, account, token, centerSeq, orderId, payment, new PayResultCallBack() {

				@Override
				public void result(String code, String msg, String orderId) {
					if(code.equals(CDETicketRecharge.SCC)){

						if(UseType.equals(CDETicketRecharge.ONE)){
							showAbnormalTransactionDialog(context,service_type,serviceId,tag,userID, account, token, centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum,aid);
						}else{
							showGiveTicketAbnormalTransactionDialog(context,service_type,serviceId,tag,userID, account, token, centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
						}
					}else if(code.equals(CDETicketRecharge.FAIL)){

						SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
					}
				}
			});
		}


		//show abnormal transaction dialog
		private void showAbnormalTransactionDialog(final Context context,final int service_type,final String serviceId,final Tag tag, final String userID, final String account, final String token, final String centerSeq, final String orderId,
				final String payment,final String UseType,final String simNo,final String RecvAcc,final String ReloadAmt,final String AID,
				final String oneyuanNum,final String towyuanNum,final String aid){

			// Service types 2 and 3 go to the recharge flow; every other type goes to the board
			// dialog with the stored ticket counts.
			if(service_type==3||service_type==2){
				showRcardRechangeBoardDialog(context,service_type,serviceId,tag, userID, account, token, centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID,aid);
			}else{
				showOtherBoardDialog(context,service_type,serviceId,tag,userID, account, token, centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
			}
		}


		/**
		 * cardNo receives the record's simNo field. With no tag, the user is asked whether to
		 * continue. For type 3, continuing only shows a prompt with no buttons. For type 2, it
		 * re-runs payresult as use type 1 with an empty receiving account and zero counts.
		 * Declining requests a refund. With a tag, the payment is checked through
		 * MianYangRecharge, and only code 0000 goes on to write the card; other codes just show
		 * the message.
		 */
		private void showRcardRechangeBoardDialog(final Context context,final int service_type,final String serviceId,final Tag tag, final String userID, final String account, final String token, final String centerSeq, final String orderId,
				final String payment,final String UseType,final String cardNo,final String RecvAcc,final String ReloadAmt,final String AID,final String aid){
			if(tag == null){
				MyDialog.showHintDialog(context, "检测到您上次充值交易流程未完成，是否继续？", "否", "是", true, new DialogBtnCallBack() {

					@Override
					public void confirmCallBack() {
						if(service_type==3){
						showRCardRechargeWriterCardWarmingDialog(context);
						}else{
							String UseType = "1";
							String RecvAcc = "";
							CDETicketRecharge.payresult(context,service_type,serviceId,tag, AID, cardNo,  userID, account, token, centerSeq, orderId, payment, UseType, RecvAcc, ReloadAmt,"0","0",0, new PayResultCallBack() {

								@Override
								public void result(String code, String msg, String orderId) {

									ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
								}
							});
						}
					}

					@Override
					public void cancelCallBack() {

						refund( context, userID, account, token, centerSeq, orderId);
					}
				});
			}else{
				
				MianYangRecharge.instance(context).getPayresult(context, userID, account, token, centerSeq, orderId, payment,"", cardNo, new PayResultCallBack() {
					
					@Override
					public void result(String code, String msg, String orderId) {
						if(code.equals("0000")){
							mianYangCardRecharge(context, userID, account, token, service_type, serviceId, cardNo, centerSeq, orderId,"1" ,"", ReloadAmt, AID,"", tag, aid);
						}else{
							ToastUtils.showToast(context, msg+"", Toast.LENGTH_LONG);
						}
						
					}
				});
			}

		}
		
		
		/**
		 * Writes the recharge through MianYangRecharge and passes failCount as it is at call time,
		 * so a retry continues the earlier count; the write result is handled by showBuySccDialog.
		 */
		private void mianYangCardRecharge(final Context context,String userID,String account,String token,int service_type,String service_id,String cardNo,String centerSeq,String orderId,String useType,String recvAcc,String reloadAmt,
				String AID,String auxiliarySecurityDomainAID,Tag tag,String aid){
			MianYangRecharge.instance(context).recharge(context, service_type, service_id, tag, cardNo, failCount, userID, account, token, centerSeq, recvAcc, reloadAmt, orderId, useType, AID, aid, new PayResultCallBack() {
				
				@Override
				public void result(String code, String msg, String orderId) {
					System.out.println("绵阳充值写卡返回---->"+code+"----"+msg);
					showBuySccDialog(context, code, msg, cardNo, reloadAmt,service_type);
					
				}
			});
		}
		

		
		
		/**
		 * A dialog with no buttons; nothing in this method goes on with the recharge.
		 */
		private void showRCardRechargeWriterCardWarmingDialog(Context context){
			MyDialog.showNoButtonDialog(context, "下一步，写卡", "请将卡片重新靠近NFC感应区，写卡过程中请勿移动卡片");		
		}
		
		
		
		/**
		 * Success resets failCount, clears the stored record and shows the message. For service
		 * type 3, a write failure or a changed card keeps the record and shows how many of 3 tries
		 * remain. The first failure sets failCount to 1 and shows 2, the second shows 1, and the
		 * third reaches 0, which resets and clears just like success. Any other failure code for
		 * type 3, and any failure for other types, resets and clears at once.
		 */
		private void showBuySccDialog(Context context,String buyResult,String noticeMsg,String cardNo,String totalMoney,int service_type){
			if(buyResult.equals(CDETicketRecharge.SCC)){
				failCount=0;
				SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
				ToastUtils.showToast(context, noticeMsg+"", Toast.LENGTH_LONG);
			}else{
				
				if(service_type==3){
					failCount++;
					int count = 3 - failCount;
					if( count>0){
						if(buyResult.equals(CDETicketRecharge.RCARD_WRITE_FAIL))
							MyDialog.showNoButtonDialog(context, "写卡失败，您还有"+count+"次机会", "请将卡片重新放在NFC感应区");	
						else if(buyResult.equals(CDETicketRecharge.RCARD_DISACCORD))
							MyDialog.showNoButtonDialog(context, "写卡失败，您还有"+count+"次机会", "卡片已更换，请将原卡片重新放在NFC感应区");	
						else{
							failCount=0;
							SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
							ToastUtils.showToast(context, noticeMsg+"", Toast.LENGTH_LONG);
						}
							
					}else{
							failCount=0;
							SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
							ToastUtils.showToast(context, noticeMsg+"", Toast.LENGTH_LONG);
					}		
				}else{
					failCount=0;
					SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
					ToastUtils.showToast(context, noticeMsg+"", Toast.LENGTH_LONG);
				}					
			}
		}



		// go refund 
		private void goRefund(Context context){


			// Needs at least 13 fields of the same record. Only user, account, token, center
			// sequence and order id are used for the refund, and a short record is ignored inside
			// the try.
			String mData =  SharePreferenceManager.instance().getAbnormalTransaction(context);
			if(!StringUtils.isEmpty(mData)){

				String[] temp= mData.split(",");
				try {
					final String userID = temp[0];
					final String account = temp[1];
					final String token = temp[2];
					final String centerSeq = temp[3];
					final String orderId = temp[4];
					final String payment = temp[5];
					final String UseType = temp[6];
					final String simNo = temp[7]; 
					final String RecvAcc = temp[8];
					final String ReloadAmt = temp[9];
					final String AID = temp[10];
					final String oneyuanNum = temp[11];
					final String towyuanNum = temp[12];
					refund( context, userID, account, token, centerSeq, orderId);

				} catch (Exception e) {}

			}






		}

		// converts fen to yuan
		private String getYuan(long cent){
			// Positive amounts are divided by 100 with scale 2 and formatted with two decimals, so
			// 1234 gives "12.34" and 5 gives "0.05". Zero or negative values are returned
			// unformatted, so 0 gives "0" and not "0.00".
			String reault = "";
			if(cent > 0){
				double yuan = MathExtend.divide(cent, 100.0, 2);
				DecimalFormat df=new DecimalFormat("#0.00");
				reault = df.format(yuan); 
			}else{
				reault = String.valueOf(cent);
			}
			return reault;
		}

		/**
		 * Formats a decimal string to two places, so "3.5" gives "3.50" and an empty string gives
		 * "0.00". A null argument throws NullPointerException, and text that is not a number
		 * throws NumberFormatException.
		 */
		private String getMoney(String money){
			String result = "";
			if(money.length() > 0){
				double yuan = Double.parseDouble(money);
				DecimalFormat df=new DecimalFormat("#0.00");
				result = df.format(yuan); 
			}else{
				result = "0.00";
			}
			return result;
		}



		// show board dialog
		private void showOtherBoardDialog(final Context context,final int service_type,final String serviceId,final Tag tag, final String userID, final String account, final String token, final String centerSeq, final String orderId,
				final String payment,final String UseType,final String simNo,final String RecvAcc,final String ReloadAmt,final String AID,
				final String oneyuanNum,final String towyuanNum){
			// The board dialog shows oneyuanNum and towyuanNum. Continuing re-runs payresult as
			// use type 1 with an empty receiving account and those counts, and declining requests
			// a refund. This method itself does not clear the stored record.
			MyDialog.showBoardDialog(context, oneyuanNum, towyuanNum, new DialogBtnCallBack() {

				@Override
				public void confirmCallBack() {
					String UseType = "1";
					String RecvAcc = "";
					CDETicketRecharge.payresult(context,service_type,serviceId,tag, AID, simNo, userID, account, token, centerSeq, orderId, payment, UseType, RecvAcc, ReloadAmt,oneyuanNum,towyuanNum,0, new PayResultCallBack() {

						@Override
						public void result(String code, String msg, String orderId) {

							ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
						}
					});
				}

				@Override
				public void cancelCallBack() {
					refund( context, userID, account, token, centerSeq, orderId);
				}
			});

		}


		//giveTicket abnormal transaction
		private void showGiveTicketAbnormalTransactionDialog(final Context context,final int service_type,final String serviceId,final Tag tag,final String userID, final String account, final String token, final String centerSeq, final String orderId,
				final String payment,final String UseType,final String simNo,final String RecvAcc,final String ReloadAmt,final String AID,
				final String oneyuanNum,final String towyuanNum){
			// Continuing resends the gift with its stored use type and receiving account and
			// clears the record only on SCC, so a failed retry is offered again on the next check.
			// The other button requests a refund.
			String msg = "赠票交易流程未完成!";
			MyDialog.showHintDialog(context, msg, "退款", "继续", true, new DialogBtnCallBack() {

				@Override
				public void confirmCallBack() {
										CDETicketRecharge.payresult(context, service_type,serviceId,tag, AID, simNo, userID, account, token, centerSeq, orderId, payment, UseType, RecvAcc, ReloadAmt,oneyuanNum,towyuanNum,0, new PayResultCallBack() {
					
												@Override
												public void result(String code, String msg, String orderId) {
					
													ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
													if(code.equals(CDETicketRecharge.SCC))
														SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
												}
											});
				}

				@Override
				public void cancelCallBack() {
					refund( context, userID, account, token, centerSeq, orderId);
				}
			});

		}





		/**
		 * Passed to payCompletion as the waiting text while a refund request runs.
		 */
		public static final String dialogMsg = "请求退款中";
		public static final String REFUND_MSG = "退款申请成功";


		//refund 
		public void refund(final Context context, String userID, String account, String token,
				String centerSeq, String orderId){
			// Reports the order with state FAIL and code BUY_FAIL_CODE, two true flags and the
			// waiting text. Whatever the answer, the callback clears the stored record and shows
			// the returned message.
			CDETicketRecharge.payCompletion(context, dialogMsg, true, true, userID, account, token, centerSeq, orderId, CDETicketRecharge.FAIL, "退款申请成功", CDETicketRecharge.BUY_FAIL_CODE, new PayResultCallBack() {

				@Override
				public void result(String code, String msg, String orderId) {

					SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
					ToastUtils.showToast(context, msg+"", Toast.LENGTH_SHORT);
				}
			});
		}



		/**
		 * Counts card-write failures for the current interrupted recharge and is read by the write
		 * calls. It is reset to 0 on success, on giving up, and when checkAbnormalTransaction
		 * finds no stored record.
		 */
		private int failCount = 0;





		/**
		 * split with limit -1 keeps trailing empty fields, so a record that ends in an empty
		 * message still has its 8 fields. The fields are sent again as a complimentary-ticket
		 * completion, and the callback ignores the answer. This method leaves the stored string as
		 * it is, and a record that is too short is ignored inside the try.
		 */
		private void UploadUploadGetComplimentaryTicketResult(final Context context){	
			String mData =  SharePreferenceManager.instance().getUploadUploadGetComplimentaryTicketResult(context);
			if(!StringUtils.isEmpty(mData)){
				String[] temp= mData.split(",", -1);

				try {
					final String userID = temp[0];
					final String account = temp[1];
					final String token = temp[2];
					final String centerSeq = temp[3];
					final String orderId = temp[4];
					final String orderState = temp[5];
					final String code =  temp[6];
					final String message = temp[7];
					CDETicketPresenterTicket.completion(context, userID, account, token, centerSeq, orderId, orderState, code, message,new PresenterTicketCallBack() {
						
						@Override
						public void result(String code, String msg) {

						}
					});
				} catch (Exception e) {
				}

			}


		}


}
