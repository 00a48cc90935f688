/*
 * Runs a multi-step personalization of a SIM card applet by alternating APDU exchanges through
 * SIMCardUtil with JSON POSTs to ServiceUrlConstant.GET_KEY. updateKey stores the caller's values
 * in the singleton and starts the chain. The chain reads counter, random and cipher from the
 * auxiliary security domain, then fetches and writes three master-key APDUs. After that, for
 * request types 2 through 9 in order, it fetches a card random, asks the server for one APDU and
 * writes it to the service AID. Each step starts the next from its own callback, so steps run one
 * at a time and reuse fields set earlier such as CardNO, imei and cardManufacturer. Every failure
 * closes the card channel and reports FAIL; success after type 9 reports SCC.
 */
package com.pelberex.onekiss.capPersonalization;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.MasterMac;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.GsonTools;
import com.pelberex.onekiss.util.PhoneHelper;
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

public class ETicketPersonalization {
	/**
	 * RqstType values: "1" asks for the master key, and "2" to "9" are requested one after another
	 * by the chain in writeMasterKey(rqstType, mac).
	 */
	private static final String ZHU_KONG_KEY_MSG_TYPE = "1";
	private static final String WEI_HU_KEY_MSG_TYPE = "2";
	private static final String CHONG_ZHI_KEY_MSG_TYPE = "3";
	private static final String XIAO_FEI_KEY_MSG_TYPE = "4";
	private static final String PIN_CHONG_ZHUANG_KEY_MSG_TYPE = "5";
	private static final String PIN_JIE_SUO_KEY_MSG_TYPE = "6";
	private static final String TAC_KEY_MSG_TYPE = "7";
	private static final String UPDATE_PUBLIC_FILE_MSG_TYPE = "8";
	private static final String UPDATE_PERSONAL_FILE_MSG_TYPE = "9";

	private final String OPEN_SERVICE_SCC = "开通服务成功";
	private final String FAIL_MSG = "初始化失败";

	/**
	 * Manufacturer code used when the ICCID cannot supply one or when the operator is "0002".
	 */
	private final String DEFAULT_SIM_CARD_CODE = "2";

	/**
	 * Result codes handed to ETicketPersonalizationCallBack.result together with OPEN_SERVICE_SCC
	 * or FAIL_MSG.
	 */
	public static final String SCC = "0000";
	public static final String FAIL = "1111";

	private String auxiliarySecurityDomainAID, serviceAID, cardManufacturer;

	private String cityCode, userID, Account, imei, CenterSeq, CenterRondom;
	/**
	 * Filled from the master-key reply and sent with every later key request.
	 */
	private String CardNO = "";// 请求主密钥时返回

	/**
	 * Holds the application context so the singleton keeps no Activity until updateKey replaces
	 * it.
	 */
	private ETicketPersonalization(Context ac) {
		this.activity = ac.getApplicationContext();
	}

	/**
	 * @Method: instance
	 * @Description: 单例对象
	 * @param ac
	 * @return
	 */
	private static ETicketPersonalization personalizationManager = null;

	/**
	 * Lazily creates one shared instance; the context of later calls is ignored here, because
	 * updateKey supplies the working context.
	 */
	public synchronized static ETicketPersonalization instance(Context ac) {
		if (personalizationManager == null)
			personalizationManager = new ETicketPersonalization(ac);
		return personalizationManager;
	}

	private SFProgrssDialog sFProgrssDialog;
	private Context activity;

	private ETicketPersonalizationCallBack personalizationCallBack;

	/**
	 * Entry point and the only place the callback is set, so it must run before any step can
	 * report. It returns at once, and the result arrives later through callBack.
	 */
	public void updateKey(Context ac, String auxiliarySecurityDomainAID,
			String serviceAID, String cityCode, String userID, String Account,
			String Token, String CenterSeq, String CenterRondom,
			ETicketPersonalizationCallBack callBack) {
		this.activity = ac;
		this.personalizationCallBack = callBack;
		showDialog("正在初始化，请等待初始完成...");
		saveData(auxiliarySecurityDomainAID, serviceAID, cityCode, userID,
				Account, Token, CenterSeq, CenterRondom);
		updateMasterKey();
	}

	/**
	 * @Method: saveData
	 * @Description: 保存传进来的数据
	 */
	private void saveData(String auxiliarySecurityDomainAID,
			String serviceAID, String cityCode, String userID, String Account,
			String Token, String CenterSeq, String CenterRondom) {
		this.auxiliarySecurityDomainAID = auxiliarySecurityDomainAID;
		this.serviceAID = serviceAID;
		this.cityCode = cityCode;
		this.userID = userID;
		this.Account = Account;
		this.CenterSeq = CenterSeq;
		this.CenterRondom = CenterRondom;
	}

	private void updateMasterKey() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				String seid = SharePreferenceManager.instance().getSeId(
						activity);
				// For operator "0002" the SE id is replaced by the ICCID.
				if (ApplicationController.operator
						.equals("0002")) {
					seid = PhoneHelper.instance(activity).getICCID();
				}
				// A missing SE id fails at once; onPostExecute then closes the channel and reports
				// FAIL.
				if (seid == null || seid.equals("")) {
					return FAIL;
				} else {
					cardManufacturer = simCardManufacturerCode();
					if (ApplicationController.operator
							.equals("0002")) {
						cardManufacturer = DEFAULT_SIM_CARD_CODE;
					}

					if (ApplicationController.operator
							.equals("0002")) {
						seid = PhoneHelper.instance(activity).getICCID();
					}
					// Yields "counter,random,cipher" or FAIL.
					String result = getUpdateMasterKeyInitInfo(CenterRondom);
					imei = PhoneHelper.instance(activity).getIMEI();
					String CounterSeq = "", CardRandom = "", CardCipher = "";
					if (result.equals(FAIL))
						return FAIL;
					else {
						// The three parts always exist here because the string was built from
						// three fixed substrings.
						String s[] = result.split(",");
						CounterSeq = s[0];
						CardRandom = s[1];
						CardCipher = s[2];
						// Only posts the request; the chain continues in its network callbacks.
						getUpdateMasterKeyMac(seid, CounterSeq, CardRandom,
								CardCipher);
					}
					// SCC here only means the request was sent, and onPostExecute ignores it; only
					// FAIL ends the flow at this point.
					return SCC;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result.equals(FAIL)) {
					SIMCardUtil.getInstance().closeChannel();
					returnResult(FAIL);
				}
			}
		};
		task.execute();
	}

	/**
	 * @Method: writeMasterKey
	 * @Description: 接口3
	 */
	private void writeMasterKey(final String mac1, final String mac2,
			final String mac3) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				return masterWriteCard(mac1, mac2, mac3);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Closes the channel after the three master writes whatever their outcome; on
				// success the chain moves on to type 2.
				SIMCardUtil.getInstance().closeChannel();
				if (result.equals(SCC)) {
					getUpdataOtherKeyRandomNumber(WEI_HU_KEY_MSG_TYPE);
				} else {
					returnResult(FAIL);
				}
			}
		};
		task.execute();
	}

	/**
	 * @Method: getUpdataOtherKeyRandomNumber
	 * @Description: 从卡片获取随机数
	 * @param rqstType
	 */
	private void getUpdataOtherKeyRandomNumber(final String rqstType) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				String cardRandom = "";
				try {
					// Types 8 and 9 use the longer random command. Other types pad the response
					// with eight '0' characters, so "1A2B3C4D" becomes "1A2B3C4D00000000".
					if (rqstType.equals(UPDATE_PUBLIC_FILE_MSG_TYPE)
							|| rqstType.equals(UPDATE_PERSONAL_FILE_MSG_TYPE)) {
						cardRandom = SIMCardUtil.getInstance().sendApduCommand(
								serviceAID, "0084000008");
					} else {
						cardRandom = SIMCardUtil.getInstance().sendApduCommand(
								serviceAID, "0084000004");
						if (!cardRandom.equals(""))
							cardRandom = cardRandom + "00000000";
					}
				} catch (IOException e) {
				}
				// An IOException leaves the empty string, which onPostExecute treats as failure.
				return cardRandom;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (!result.equals(""))
					updateOtheKeys(rqstType, result);
				else {
					SIMCardUtil.getInstance().closeChannel();
					returnResult(FAIL);
				}
			}
		};
		task.execute();
	}

	/**
	 * @Method: updateOtheKeys
	 * @Description: 请求其他密钥的写卡指令
	 */
	public void updateOtheKeys(final String rqstType, String cardRandom) {
		// Unlike the master-key request, this one carries CardNO and the card random but no
		// CityCode or SeId.
		String ChannelId = getChannelId();
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", Account);
		params.put("RqstType", rqstType);
		params.put("CenterSeq", CenterSeq);
		params.put("Imei", imei);
		params.put("CardNO", CardNO);
		params.put("CardRandom", cardRandom);
		params.put("ChannelId", ChannelId);
		params.put("CardManufacturer", cardManufacturer);
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(activity, ServiceUrlConstant.GET_KEY, JS, null,
				new VolleyNetworkHelper.PostResponseCallBack() {
					@Override
					public void SuccResponse(String result) {
						MasterMac masterMac = GsonTools.getData(result,
								MasterMac.class);
						// The reply must carry a non-empty APDU, which is then written by the
						// two-argument writeMasterKey.
						if (masterMac != null
								&& !StringUtils.isEmpty(masterMac.APDU))
							writeMasterKey(rqstType, masterMac.APDU);
						else {
							SIMCardUtil.getInstance().closeChannel();
							returnResult(FAIL);
						}
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(activity,
								activity.getString(R.string.net_err),
								Toast.LENGTH_LONG);
						SIMCardUtil.getInstance().closeChannel();
						returnResult(FAIL);

					}

					@Override
					public void ErrorResponse(String code, String msg) {
						ToastUtils.showToast(activity, msg + "", Toast.LENGTH_LONG);
						SIMCardUtil.getInstance().closeChannel();
						returnResult(FAIL);
					}
				});
	}

	/**
	 * @Method: writeMasterKey
	 * @Description: 接口4
	 * @param mac
	 */
	private void writeMasterKey(final String rqstType, final String mac) {
		// Writes one server-built APDU to the service AID and advances the chain by request type.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {

				String apdu = "";
				try {
					apdu = SIMCardUtil.getInstance().sendApduCommand(
							serviceAID, mac);
				} catch (IOException e) {
				}
				// Only an exact "9000" response counts as success; an empty result from an
				// IOException fails.
				return (apdu.equals("9000") ? SCC : FAIL);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result.equals(SCC)) {
					// The channel stays open after type 8, so the type 9 step follows without a
					// close in between.
					if (!rqstType.equals(UPDATE_PUBLIC_FILE_MSG_TYPE)) {
						SIMCardUtil.getInstance().closeChannel();
					}
					// Each successful type starts the next: 2→3→4→5→6→7→8→9, and a successful 9
					// ends the flow with SCC.
					if (rqstType.equals(WEI_HU_KEY_MSG_TYPE)) {
						getUpdataOtherKeyRandomNumber(CHONG_ZHI_KEY_MSG_TYPE);
					} else if (rqstType.equals(CHONG_ZHI_KEY_MSG_TYPE)) {
						getUpdataOtherKeyRandomNumber(XIAO_FEI_KEY_MSG_TYPE);
					} else if (rqstType.equals(XIAO_FEI_KEY_MSG_TYPE)) {
						getUpdataOtherKeyRandomNumber(PIN_CHONG_ZHUANG_KEY_MSG_TYPE);
					} else if (rqstType.equals(PIN_CHONG_ZHUANG_KEY_MSG_TYPE)) {
						getUpdataOtherKeyRandomNumber(PIN_JIE_SUO_KEY_MSG_TYPE);
					} else if (rqstType.equals(PIN_JIE_SUO_KEY_MSG_TYPE)) {
						getUpdataOtherKeyRandomNumber(TAC_KEY_MSG_TYPE);
					} else if (rqstType.equals(TAC_KEY_MSG_TYPE)) {
						getUpdataOtherKeyRandomNumber(UPDATE_PUBLIC_FILE_MSG_TYPE);
					} else if (rqstType.equals(UPDATE_PUBLIC_FILE_MSG_TYPE)) {
						getUpdataOtherKeyRandomNumber(UPDATE_PERSONAL_FILE_MSG_TYPE);
					} else if (rqstType.equals(UPDATE_PERSONAL_FILE_MSG_TYPE)) {
						returnResult(SCC);
					}
				} else {
					returnResult(FAIL);
					SIMCardUtil.getInstance().closeChannel();
				}
			}
		};
		task.execute();
	}

	/**
	 * @Method: simCardManufacturerCode
	 * @Description: 获取SIM制造商编号
	 * @return
	 */
	private String simCardManufacturerCode() {
		// Reads the ICCID through PhoneHelper.
		String iccid = PhoneHelper.instance(activity).getICCID();
		String manufacturerCode = DEFAULT_SIM_CARD_CODE;
		try {
			// Takes the 13th character (index 12). A null ICCID or one shorter than 13 characters
			// throws, and the catch keeps the default "2".
			manufacturerCode = iccid.substring(12, 13);
		} catch (Exception e) {
		}
		return manufacturerCode;
	}

	/**
	 * @Method: getUpdateMasterKeyInitInfo
	 * @Description: 接口1
	 * @return
	 */
	private String getUpdateMasterKeyInitInfo(String centerRandmoNum) {
		// Sends the fixed command with the center random appended to the auxiliary security
		// domain.
		String res = FAIL;
		try {
			res = SIMCardUtil.getInstance().sendApduCommandTow(
					auxiliarySecurityDomainAID, "8050000008" + centerRandmoNum); // 获取计数器和卡片密文
			if (res.equals("")) {
				res = FAIL;
			} else {
				// The response needs at least 56 characters: 24–27 give the 4-character counter,
				// 28–39 the 12-character random, and 40–55 the 16-character cipher. A shorter
				// response throws, which the catch turns into FAIL.
				String counterSeq = res.substring(24, 28);
				String cardRmd = res.substring(28, 40);
				String cardCiper = res.substring(40, 56);
				res = counterSeq + "," + cardRmd + "," + cardCiper;
			}
		} catch (Exception ex) {
			res = FAIL;
		}
		return res;
	}

	/**
	 * Posts request type "1" with the card's counter, random and cipher plus the SE id and city
	 * code; replies continue the chain.
	 */
	private void getUpdateMasterKeyMac(String seid, String CounterSeq,
			String CardRandom, String CardCipher) {
		String ChannelId = getChannelId();
		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", Account);
		params.put("RqstType", ZHU_KONG_KEY_MSG_TYPE);
		params.put("CenterSeq", CenterSeq);
		params.put("Imei", imei);
		params.put("CityCode", cityCode);
		params.put("SeId", seid);
		params.put("CounterSeq", CounterSeq);
		params.put("CardRandom", CardRandom);
		params.put("CardCipher", CardCipher);
		params.put("CenterRondom", CenterRondom);
		params.put("ChannelId", ChannelId);
		params.put("CardManufacturer", cardManufacturer);
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(activity, ServiceUrlConstant.GET_KEY, JS, null,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void ErrorResponse(String code, String msg) {
						ToastUtils.showToast(activity, msg + "",
								Toast.LENGTH_LONG);
						// The dialog is dismissed here and again in returnResult; the second call
						// is harmless because dismissDialog checks isShowing.
						dismissDialog();
						SIMCardUtil.getInstance().closeChannel();
						returnResult(FAIL);
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(activity,
								activity.getString(R.string.net_err),
								Toast.LENGTH_LONG);
						dismissDialog();
						SIMCardUtil.getInstance().closeChannel();
						returnResult(FAIL);
					}

					@Override
					public void SuccResponse(String result) {
						MasterMac masterMac = GsonTools.getData(result,
								MasterMac.class);
						// All three APDUs and CardNO must be present. CardNO is stored before
						// writing because every later key request sends it.
						if (masterMac != null
								&& !StringUtils.isEmpty(masterMac.APDU1)
								&& !StringUtils.isEmpty(masterMac.APDU2)
								&& !StringUtils.isEmpty(masterMac.APDU3)
								&& !StringUtils.isEmpty(masterMac.CardNO)) {
							CardNO = masterMac.CardNO;
							writeMasterKey(masterMac.APDU1, masterMac.APDU2,
									masterMac.APDU3);
						} else {
							SIMCardUtil.getInstance().closeChannel();
							returnResult(FAIL);
						}
					}
				});
	}

	/**
	 * @Method: masterWriteCard
	 * @Description: 接口2
	 * @param mac1
	 * @param mac2
	 * @param mac3
	 */
	private String masterWriteCard(String mac1, String mac2, String mac3) {
		// Sends the three APDUs in order and stops at the first empty response. A non-empty
		// response is accepted without checking its status, and the method returns SCC or FAIL.
		String apdu = FAIL;
		try {
			apdu = SIMCardUtil.getInstance().sendApduCommand(
					auxiliarySecurityDomainAID, mac1);
			if (apdu.equals(""))
				return FAIL;
			apdu = SIMCardUtil.getInstance().sendApduCommand(
					auxiliarySecurityDomainAID, mac2);
			if (apdu.equals(""))
				return FAIL;
			apdu = SIMCardUtil.getInstance().sendApduCommand(
					auxiliarySecurityDomainAID, mac3);
			if (apdu.equals(""))
				return FAIL;
			apdu = SCC;
		} catch (IOException e) {
			apdu = FAIL;
		}
		return apdu;
	}

	private void showDialog(String msg) {
		sFProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(activity,
				msg);
	}

	private void dismissDialog() {
		if (sFProgrssDialog != null && sFProgrssDialog.isShowing())
			sFProgrssDialog.dismiss();
	}

	/**
	 * Ends the flow on every path: it dismisses and drops the dialog, then reports the code with
	 * its matching message.
	 */
	private void returnResult(String code) {
		dismissDialog();
		sFProgrssDialog = null;
		// Reverts to the application context so the singleton no longer holds the caller's
		// Activity after the flow ends.
		activity = activity.getApplicationContext();
		String msg = OPEN_SERVICE_SCC;
		if (code.equals(FAIL))
			msg = FAIL_MSG;
		personalizationCallBack.result(code, msg);
	}

	/**
	 * Maps the operator code "0000"→"00", "0002"→"02" and "0001"→"04"; any other value gives an
	 * empty ChannelId.
	 */
	private String getChannelId() {
		String s = "";
		String str = PhoneHelper.instance(activity).getOperatorInformation();

		if (str.equals("0000")) {
			s = "00";
		} else if (str.equals("0002")) {
			s = "02";
		} else if (str.equals("0001")) {
			s = "04";
		}

		return s;
	}
}
