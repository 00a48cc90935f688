/*
 * Uploads stored device-state records and SIM-card transaction records to the server as one
 * chained round that starts with upload(). Device states are posted first, then stored operation
 * rows with service type 3 (the RCARD step), then the user's open services are fetched and each
 * card is read over APDU in its own AsyncTask (the VCARD step). mHandler links the steps, so each
 * network callback or finished read hands control to the next step through a message. The
 * singleton's eETicketRecords, unUpLoadRecords and count carry data between steps, and a step
 * reads what the step before it left there.
 */
package com.pelberex.onekiss.transaction.post;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.bean.CardOperationState;
import com.pelberex.onekiss.bean.OperationBean;
import com.pelberex.onekiss.bean.UserOpenServiceBean;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.dao.CardOperationStateDao;
import com.pelberex.onekiss.dao.OperationBeanDao;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.simCardtools.StringEncode;
import com.pelberex.onekiss.util.SharePreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionRecordsPostBackManager {

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile TransactionRecordsPostBackManager instance = null;

	private Context mContext;

	/**
	 * Card-read records for the current round, filled by the AsyncTasks and written to the
	 * operation table after a successful VCARD upload.
	 */
	private List<OperationBean> eETicketRecords = new ArrayList<OperationBean>();
	/**
	 * The batch that beginUpdate posts, rebuilt by every operateMsgTable call.
	 */
	private List<OperationBean> unUpLoadRecords = new ArrayList<OperationBean>();
	/**
	 * Number of card reads finished this round, compared with the service count to detect the last
	 * one.
	 */
	private int count = 0;

	/**
	 * RCARD and VCARD travel in Message.arg1 and in beginUpdate's type to select which branch of
	 * the chain runs.
	 */
	public static final int RCARD = 0x100;
	public static final int VCARD = 0x200;
	private static final int SEND_MSG = 1;
	private static final int SEND_MSG_SUCC = 2;
	private static final int SEND_MSG_FAIL = 3;
	private static final int SEND_MSG_LOGOUT = 4;
	private static final int SEND_MSG_TRADINGINFO = 5;
	private static final int SEND_MSG_RCARD = 6;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the singleton, so all
	 * chain steps sent through it run on that thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_MSG:
				operateMsgTable(msg.arg1);
				break;

			// After this the operation table holds exactly eETicketRecords, so stored rows not
			// carried into that list are removed.
			case SEND_MSG_SUCC:
				OperationBeanDao dao = new OperationBeanDao(mContext);
				dao.deleteAll();
				dao.addAllSystemMsgs(eETicketRecords);
				break;

			// Sent 60 s after uploadTradingInfo found no token or user id, so it retries until
			// login data exists.
			case SEND_MSG_LOGOUT:
				uploadTradingInfo();
				break;
				
			// The RCARD batch was accepted, so those rows are deleted locally before the chain
			// moves on to the trading-info step.
			case SEND_MSG_TRADINGINFO:
				OperationBeanDao dao1 = new OperationBeanDao(mContext);
				dao1.deleteOperationMsgs(unUpLoadRecords);
				uploadTradingInfo();
				break;
				
			}
		};
	};

	private TransactionRecordsPostBackManager(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Only the first caller's Context is kept, and every later call reuses it.
	 */
	public static TransactionRecordsPostBackManager getInstance(Context mContext) {
		if (instance == null) {
			synchronized (TransactionRecordsPostBackManager.class) {
				if (instance == null) {
					instance = new TransactionRecordsPostBackManager(mContext);
				}
			}
		}

		return instance;
	}

	public void upload() {
		uploadCardOperationState();
	}
	
	/**
	 * Step one of the round: posts the queued device-state records, then always moves on to RCARD
	 * unless the request fails on the network or by logout.
	 */
	private void uploadCardOperationState() {
		
		// 1:取出要上传的数据
		final List<CardOperationState> cardOperationStates =  new CardOperationStateDao(mContext).getAllCardOperationStates();
		
		// With nothing queued no request is made, and control goes straight to the RCARD step.
		if (null == cardOperationStates || cardOperationStates.size() <= 0) {
			Message message = new Message();
			message.what = SEND_MSG;
			message.arg1 = RCARD;
			mHandler.sendMessage(message);
			
			return;
		}
		
		Map<String, String> params = new HashMap<String, String>();
		List<Object> newList = new ArrayList<Object>();
		for (CardOperationState cardOperationState : cardOperationStates) {
			Map<String, Object> subParams = new HashMap<String, Object>();
			subParams.put("userId", cardOperationState.getUserId());
			subParams.put("serviceId", cardOperationState.getServiceId());
			subParams.put("model", cardOperationState.getModel());
			subParams.put("manufacturer", cardOperationState.getManufacturer());
			subParams.put("sdk", cardOperationState.getSdk());
			subParams.put("release", cardOperationState.getRelease());
			subParams.put("appVersion", cardOperationState.getAppVersion());
			subParams.put("state", cardOperationState.getState() + "");
			subParams.put("remark", cardOperationState.getRemark());
			subParams.put("createTime", cardOperationState.getCreateTime());
			newList.add(subParams);
		}
		// All records go as one JSON array string inside a single form field.
		params.put("phoneUseInfos", new JSONArray(newList).toString());
		
		VolleyNetworkHelper.doPostResultString(mContext,
				ServiceUrlConstant.UPLOAD_USER_PHONE_INFO, params, null,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						// Rows are deleted only after the server accepted them, so a failed post
						// keeps them for the next round.
						new CardOperationStateDao(mContext).deleteCardOperationStates(cardOperationStates);
						
						Message message = new Message();
						message.what = SEND_MSG;
						message.arg1 = RCARD;
						mHandler.sendMessage(message);
					}

					// No message is sent here or on logout, so the chain ends for this round.
					@Override
					public void NetErrorResponse() {

					}

					@Override
					public void LogoutResponse() {

					}

					// A server error still moves on to RCARD, and the undeleted rows are posted
					// again next round.
					@Override
					public void ErrorResponse(String errorCode, String errorMsg) {
						Message message = new Message();
						message.what = SEND_MSG;
						message.arg1 = RCARD;
						mHandler.sendMessage(message);
					}
				}, true);
	}

	public void uploadTradingInfo() {
		String userid = SharePreferenceManager.instance().getUserId(mContext);
		String token = SharePreferenceManager.instance().getToken(mContext);

		// Missing login data ends this attempt, and a delayed SEND_MSG_LOGOUT retries it after 60
		// s.
		if (StringUtils.isEmptyNull(token) || StringUtils.isEmptyNull(userid)) {
			this.mHandler.sendEmptyMessageDelayed(SEND_MSG_LOGOUT, 1000 * 60);
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userid);
		params.put("token", token);
		params.put("serviceType", "");

		VolleyNetworkHelper.doPostResultString(mContext,
				ServiceUrlConstant.USER_SERVICE_URL, params, null,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						List<UserOpenServiceBean> userOpenServiceBeans = JSON
								.parseArray(result, UserOpenServiceBean.class);

						// An empty or unparsable service list ends the round without any card
						// reads.
						if (null == userOpenServiceBeans || userOpenServiceBeans.size() <= 0) {
							return;
						}
						
						getAllETicketRecords(userOpenServiceBeans);
					}

					@Override
					public void NetErrorResponse() {
						
					}

					@Override
					public void LogoutResponse() {
					}

					@Override
					public void ErrorResponse(String errorCode, String errorMsg) {

					}
				}, true);
		

	}

	/**
	 * Builds unUpLoadRecords for the given step and posts it, or moves the chain on when there is
	 * nothing to send.
	 */
	private void operateMsgTable(int type) {
		OperationBeanDao dao = new OperationBeanDao(mContext);
		List<OperationBean> operations = dao.getAllOperationMsgs();

		// Empties the list in place, dropping the previous batch.
		unUpLoadRecords.removeAll(unUpLoadRecords);
		if (operations != null && operations.size() > 0) {
			// RCARD sends every stored row whose service type is 3, whatever its service id.
			if(type == RCARD){
				for(OperationBean mOperationBean : operations){
					
					if(mOperationBean.getServiceType() == 3){
						unUpLoadRecords.add(mOperationBean);
					}
				}
			}else{
				// VCARD sends only card records not yet in the table, matched with indexOf and
				// therefore with OperationBean.equals.
				if (eETicketRecords != null && eETicketRecords.size() > 0) {
					for (OperationBean m : eETicketRecords) {
						int index = operations.indexOf(m);
						if (index < 0) {
							unUpLoadRecords.add(m);
						}
					}
				}
			}
		} else {
			// With an empty table, every card record is new.
			if(type == VCARD){
				unUpLoadRecords.addAll(eETicketRecords);
			}
		}
		
		// Nothing is posted when the batch is empty; an empty RCARD batch goes straight on to trading info.
		if(unUpLoadRecords != null && unUpLoadRecords.size() > 0){
			beginUpdate(type);
		} else if (type == RCARD) {
			uploadTradingInfo();
		}
	}

	/**
	 * Starts one asynchronous card read per service after resetting the round's counter and record
	 * list, so results from an earlier round are not mixed in.
	 */
	private void getAllETicketRecords(List<UserOpenServiceBean> userOpenServiceBeans) {
		count = 0;
		eETicketRecords.clear();
		int size = userOpenServiceBeans.size();
		for (int i = 0; i < size; i++) {
			UserOpenServiceBean bean = userOpenServiceBeans.get(i);
			getAllTransactionRecords(bean, size);
		}
	}

	/**
	 * Reads up to ten or twenty records from one card by sending a fixed APDU command list, and
	 * stops at the first empty reply or all-zero time field.
	 */
	public ArrayList<OperationBean> getData(UserOpenServiceBean serviceBean)
			throws IOException {
		ArrayList<OperationBean> list = new ArrayList<OperationBean>();
		ArrayList<String> commands = new ArrayList<String>();
		String serviceId = serviceBean.getSERVICE_ID() + "";
		
		// The command list depends on the service id: the first id gets two commands per slot (20
		// commands), and every other id gets ten.
		if (serviceId.equals("65500101")) 
		{
			commands.add("00b201D417");
			commands.add("00b201C417");
			
			commands.add("00b202D417");
			commands.add("00b202C417");
			
			commands.add("00b203D417");
			commands.add("00b203C417");
			
			commands.add("00b204D417");
			commands.add("00b204C417");
			
			commands.add("00b205D417");
			commands.add("00b205C417");
			
			commands.add("00b206D417");
			commands.add("00b206C417");
			
			commands.add("00b207D417");
			commands.add("00b207C417");
			
			commands.add("00b208D417");
			commands.add("00b208C417");
			
			commands.add("00b209D417");
			commands.add("00b209C417");
			
			commands.add("00b20AD417");
			commands.add("00b20AC417");
		}
		else if(serviceId.equals("65900101"))
		{
			commands.add("00b2014C17");
			commands.add("00b2024C17");
			commands.add("00b2034C17");
			commands.add("00b2044C17");
			commands.add("00b2054C17");
			commands.add("00b2064C17");
			commands.add("00b2074C17");
			commands.add("00b2084C17");
			commands.add("00b2094C17");
			commands.add("00b20A4C17");
		}else  
		{	
			commands.add("00b201C417");
			commands.add("00b202C417");
			commands.add("00b203C417");
			commands.add("00b204C417");
			commands.add("00b205C417");
			commands.add("00b206C417");
			commands.add("00b207C417");
			commands.add("00b208C417");
			commands.add("00b209C417");
			commands.add("00b20AC417");
		}

		// Only this service id gets an extra command sent before the record reads.
		if(serviceId.equals("65500101")){
			SIMCardUtil.getInstance().sendApduCommand(serviceBean.getCARD_AID(), "00A40000023F01");
		}
		
		for (int i = 0; i < commands.size(); i++) {
			String singResult = "";
			if(serviceId.equals("65500101")){			
				singResult = SIMCardUtil.getInstance().sendApduCommand(serviceBean.getCARD_AID(), commands.get(i));
			}else{
				singResult = SIMCardUtil.getInstance().sendApduCommand(serviceBean.getCARD_AID(), commands.get(i));
			}
			
			// An empty reply ends reading, and the records gathered so far are returned.
			if (singResult.equals("")) {
				break;
			}

			// Replies shorter than 46 characters make substring throw, which aborts the whole read
			// and returns null from doInBackground.
			String time = singResult.substring(32, 46);
			String amount = singResult.substring(10, 18);
			// An all-zero time field marks the end of the stored records.
			if (time.equals("00000000000000")) {
				break;
			}

			String temp = StringEncode.hex16To10String(amount);
			OperationBean operationBean = new OperationBean();
			operationBean.setCreateTime(time);
			// A non-numeric converted amount throws NumberFormatException and fails the whole read
			// in the same way.
			int am = Integer.parseInt(temp);
			operationBean.setMoney(am);

			// Reply codes 02, 06 and 09 map to operation types 1, 3 and 2; any other code leaves
			// the type unset.
			String operationType = singResult.substring(18, 20);
			if (operationType.equals("02")) {
				operationBean.setOpertionType(1);
			} else if (operationType.equals("06")) {
				operationBean.setOpertionType(3);
			} else if (operationType.equals("09")) {
				operationBean.setOpertionType(2);
			}
			
			operationBean.setHwType(serviceBean.getOPEN_TYPE());
			operationBean.setServiceId(serviceBean.getSERVICE_ID());
			operationBean.setServiceType(serviceBean.getSERVICE_TYPE());
			operationBean.setUserId(SharePreferenceManager.instance().getUserId(mContext));
			operationBean.setAccId(SharePreferenceManager.instance().getAccount(mContext));
			list.add(operationBean);
		}
		
		// The channel is closed only on a normal return here, which is why onPostExecute closes it
		// as well.
		SIMCardUtil.getInstance().closeChannel();
		return list;
	}

	/**
	 * Posts unUpLoadRecords to the operation endpoint; only a success moves the chain on, to
	 * SEND_MSG_TRADINGINFO for RCARD or SEND_MSG_SUCC for VCARD.
	 */
	public void beginUpdate(final int type) {
		
		Map<String, String> params = new HashMap<String, String>();

		List<Object> newList = new ArrayList<Object>();
		for (OperationBean operationBean : unUpLoadRecords) {
			Map<String, Object> subParams = new HashMap<String, Object>();
			subParams.put("userId", operationBean.getUserId());
			subParams.put("serviceId", operationBean.getServiceId());
			subParams.put("accId", operationBean.getAccId());
			subParams.put("opertionType", operationBean.getOpertionType());
			subParams.put("hwType", operationBean.getHwType());
			subParams.put("money", operationBean.getMoney());
			subParams.put("createTime", operationBean.getCreateTime());
			newList.add(subParams);
		}

		params.put("userOperationS", new JSONArray(newList).toString());
		System.out.println("消费记录回传开始--------------------");
		VolleyNetworkHelper.doPostResultString(mContext,
				ServiceUrlConstant.USER_OPERATION, params, null,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String result) {
						if(type == RCARD){
							mHandler.sendEmptyMessage(SEND_MSG_TRADINGINFO);
						}else{
							mHandler.sendEmptyMessage(SEND_MSG_SUCC);
						}
					}

					// Failures send no message, so rows stay stored and, for RCARD, the
					// trading-info step does not run this round.
					@Override
					public void NetErrorResponse() {
						
					}

					@Override
					public void LogoutResponse() {
						
					}

					@Override
					public void ErrorResponse(String errorCode, String errorMsg) {
						
					}
				}, true);
	}

	/**
	 * Reads one service's card on a background thread and merges the result into eETicketRecords
	 * when the read finishes.
	 */
	public void getAllTransactionRecords(final UserOpenServiceBean serviceBean,
			final int size) {
		AsyncTask<Void, Void, ArrayList<OperationBean>> asyncTask = new AsyncTask<Void, Void, ArrayList<OperationBean>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected ArrayList<OperationBean> doInBackground(Void... params) {
				ArrayList<OperationBean> data = null;
				try {
					// Any failure yields null; onPostExecute then keeps this service's stored rows.
					data = getData(serviceBean);
				} catch (Exception e) {

				}
				return data;
			}

			@Override
			protected void onPostExecute(ArrayList<OperationBean> result) {
				// onPostExecute runs on the main thread, so count and eETicketRecords are updated
				// there and not from the worker thread.
				super.onPostExecute(result);
				// Closes the channel even when getData threw before its own close call.
				SIMCardUtil.getInstance().closeChannel();
				if (result == null) {
					// A failed read keeps this service's stored rows, so the VCARD success that
					// replaces the whole stored table does not drop them.
					for (OperationBean stored : new OperationBeanDao(mContext).getAllOperationMsgs()) {
						if (stored.getServiceId() == serviceBean.getSERVICE_ID()) {
							eETicketRecords.add(stored);
						}
					}
				} else if (result.size() > 0) {
					// An empty but successful read adds nothing, so that service's stored rows are
					// left out of eETicketRecords.
					eETicketRecords.addAll(result);
				}

				// Each finished read raises count; the VCARD step starts once every service was read.
				if (++count == size) {
					// With size 3, the third finished read raises count from 2 to 3 and sends this
					// single VCARD message.
					Message message = new Message();
					message.arg1 = VCARD;
					message.what = SEND_MSG;
					mHandler.sendMessage(message);
				}
			}
		};
		asyncTask.execute();
	}
}
