/*
 * Records physical-card write results in local storage through two DAOs. saveCardOperationState
 * stores one state row with the user id and, when available, the device and app details from
 * ApplicationController. saveCardOperationTrans stores one recharge transaction built from the
 * order's service id and amount. Nothing is sent to the network here, and both methods write
 * synchronously on the caller's thread.
 */
package com.pelberex.onekiss.nfc.card;

import android.content.Context;

import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.bean.CardOperationState;
import com.pelberex.onekiss.bean.OSBuildBean;
import com.pelberex.onekiss.bean.OperationBean;
import com.pelberex.onekiss.dao.CardOperationStateDao;
import com.pelberex.onekiss.dao.OperationBeanDao;
import com.pelberex.onekiss.util.DateUtil;
import com.pelberex.onekiss.util.SharePreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 实体卡写卡结果记录：写卡状态与充值交易先存本地，由TransactionRecordsPostBackManager补报
 */
public class CardOperationResultManager {

	private static CardOperationResultManager instance;

	private CardOperationResultManager() {
	}

	public static synchronized CardOperationResultManager getInstance() {
		if (instance == null) {
			instance = new CardOperationResultManager();
		}
		return instance;
	}

	/**
	 * 保存写卡状态
	 * @param state 3：写卡失败 4：写卡成功
	 */
	public void saveCardOperationState(Context context, String serviceId, int state, String remark) {
		// osBuild may be null, and then the model, maker, SDK, release and app version fields stay
		// unset.
		OSBuildBean osBuild = ApplicationController.getInstance().getOsBuild();
		CardOperationState cardOperationState = new CardOperationState();
		// The user id comes from SharePreferenceManager, so it is whatever user is stored there
		// when this runs.
		cardOperationState.setUserId(SharePreferenceManager.instance().getUserId(context));
		cardOperationState.setServiceId(serviceId);
		if (osBuild != null) {
			cardOperationState.setModel(osBuild.getModel());
			cardOperationState.setManufacturer(osBuild.getManufacturer());
			cardOperationState.setSdk(osBuild.getSdk());
			cardOperationState.setRelease(osBuild.getRelease());
			cardOperationState.setAppVersion(osBuild.getAppVersion());
		}
		cardOperationState.setState(state);
		cardOperationState.setRemark(remark);
		cardOperationState.setCreateTime(DateUtil.getNowDate());
		// A new DAO is made for each call.
		new CardOperationStateDao(context).addCardOperationState(cardOperationState);
	}

	/**
	 * 保存实体卡充值交易(opertionType 1：充值)，金额单位为分
	 */
	public void saveCardOperationTrans(Context context, String serviceId, int serviceType, String amount) {
		OperationBean operationBean = new OperationBean();
		// The time is formatted as a 14-digit timestamp, for example "20240101120000" for noon.
		operationBean.setCreateTime(new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()));
		// amount must be a decimal integer string; otherwise Integer.parseInt throws and nothing
		// is saved.
		operationBean.setMoney(Integer.parseInt(amount));
		operationBean.setOpertionType(1);
		// serviceId is parsed the same way and throws on any non-numeric value.
		operationBean.setServiceId(Integer.parseInt(serviceId));
		operationBean.setServiceType(serviceType);
		operationBean.setUserId(SharePreferenceManager.instance().getUserId(context));
		operationBean.setAccId(SharePreferenceManager.instance().getAccount(context));
		List<OperationBean> list = new ArrayList<OperationBean>();
		list.add(operationBean);
		// The DAO takes a list, so the single transaction is wrapped in a one-item list.
		new OperationBeanDao(context).addAllSystemMsgs(list);
	}
}
