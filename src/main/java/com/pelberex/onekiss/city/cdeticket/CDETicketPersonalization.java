/*
 * Runs a multi-step key update between a secure element on the SIM card and a key server,
 * reporting progress and a final code to a PersonalizationCallBack. updateKey stores the session
 * values in fields and resolves a SEID, either from preferences or from the ICCID or
 * GetMobileSeid. The master-key step follows: card init APDU, server request, then writing three
 * or five returned APDUs. Then a chain of further key types runs one at a time, each as card
 * random, server request and card write, until type 9 or 21 reports success. All steps share the
 * singleton's fields and run in order through chained callbacks.
 */
package com.pelberex.onekiss.city.cdeticket;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.MasterMac;
import com.pelberex.onekiss.capPersonalization.PersonalizationCallBack;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.mobileCAP.GetMobileSeid;
import com.pelberex.onekiss.mobileCAP.MobileCAPToolCallBack;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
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

/**
 * 更新密钥管理
 */
public class CDETicketPersonalization {
	private final String ZHU_KONG_KEY_MSG_TYPE = "1";
	/**
	 * The message-type constants serve two roles: each is the RqstType sent to the server for one
	 * key in the chain, and several are also reused as failure codes passed to returnResult (for
	 * example "3" when the master init APDU fails, "6" when the master write fails).
	 */
	private static final String WEI_HU_KEY_MSG_TYPE = "2";
	private static final String CHONG_ZHI_KEY_MSG_TYPE = "3";
	private static final String XIAO_FEI_KEY_MSG_TYPE = "4";
	private static final String PIN_CHONG_ZHUANG_KEY_MSG_TYPE = "5";
	private static final String PIN_JIE_SUO_KEY_MSG_TYPE = "6";
	private static final String TAC_KEY_MSG_TYPE = "7";
	private static final String UPDATE_PUBLIC_FILE_MSG_TYPE = "8";
	private static final String UPDATE_PERSONAL_FILE_MSG_TYPE = "9";
	/**
	 * Types 12 to 21 form a separate chain used only when the service id is "65100101"; it has ten
	 * steps against the eight steps 2 to 9 of the standard chain.
	 */
	private static final String KEY_UPDATE_REQUEST_TYPE_METRO_WEIHU = "12";
	private static final String KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_ONE = "13";
	private static final String KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_TWO = "14";
	private static final String KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_THREE = "15";
	private static final String KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_FOUR = "16";
	private static final String KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_ONE = "17";
	private static final String KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_TWO = "18";
	private static final String KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_THREE = "19";
	private static final String KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_FOUR = "20";
	private static final String KEY_UPDATE_REQUEST_TYPE_METRO_TAC = "21";
	
	/**
	 * Message strings handed to the callback together with the result code; FAIL_MSG goes with
	 * every code other than SCC.
	 */
	private final String OPEN_SERVICE_SCC = "开通服务成功";
	private final String FAIL_MSG = "初始化失败";

	/**
	 * Single shared instance; because every step keeps its state in instance fields, each
	 * updateKey call overwrites the values of any earlier run.
	 */
	private static CDETicketPersonalization personalizationManager;
	private String CenterSeq;
	private String CardNO;
	private String userID;
	private String cityCode;
	/**
	 * Used for dialogs, toasts, preferences and PhoneHelper. It is replaced on every updateKey
	 * call, so the context given to instance() only matters until the first update.
	 */
	private Context activity;
	/**
	 * Progress value reported to the callback: 30, 35, 50 and 60 in the master step, then +1 per
	 * random fetch and +2 per server reply for each further key. The standard chain reaches 60 + 8
	 * × 3 = 84 and the metro chain 60 + 10 × 3 = 90.
	 */
	private int currentProgressing = 0;
	private String CenterRondom;
	private String auxiliarySecurityDomainAID;
	private PersonalizationCallBack personalizationCallBack;
	private String Account;
	private String imei;
	private String serviceAID;
	private SFProgrssDialog sFProgrssDialog;
	private String cardManufacturer;

	/**
	 * Result codes used both inside the chain and for the callback; returnResult treats only SCC
	 * as success.
	 */
	public static final String FAIL = "1111";
	public static final String SCC = "0000";
	private CDETicketPersonalization(Context context) {
		activity = context;
	}

	/**
	 * Lazily creates the instance under the class lock; later calls ignore their context argument.
	 */
	public static synchronized CDETicketPersonalization instance(Context context) {
		if (personalizationManager == null) {
			personalizationManager = new CDETicketPersonalization(context);
		}
		return personalizationManager;
	}

	/**
	 * 更新主控密钥
	 * @param Context
	 * @param auxiliarySecurityDomainAID
	 *            安全域
	 * @param serviceAID
	 * @param appletAID
	 * @param serviceId
	 * @param cityCode
	 * @param userId
	 * @param Account
	 * @param Token
	 * @param CenterSeq
	 * @param CenterRondom
	 * @param callBack
	 */
	public void updateKey(Context Context,
			String auxiliarySecurityDomainAID, String serviceAID,
			String appletAID, String serviceId, String cityCode,
			String userId, String Account, String Token, String CenterSeq,
			String CenterRondom, PersonalizationCallBack callBack) {
		// The callback must be set before anything else, because every later step reports through
		// it.
		this.activity = Context;
		this.personalizationCallBack = callBack;
		showDialog("正在初始化，请等待初始化完成...");
		saveData(auxiliarySecurityDomainAID, serviceAID, cityCode, userId, Account,
				Token, CenterSeq, CenterRondom);
		// serviceAID is passed as appAID; it is used only if the SEID has to be fetched through
		// GetMobileSeid.
		checkSeid(serviceAID,appletAID,serviceId);
	}

	private void saveData(String auxiliarySecurityDomainAID, String serviceAID,String cityCode,
			String userId, String Account, String Token, String CenterSeq,
			String CenterRondom) {
		this.auxiliarySecurityDomainAID = auxiliarySecurityDomainAID;
		this.serviceAID = serviceAID;
		this.cityCode = cityCode;
		this.userID = userId;
		this.Account = Account;
		this.CenterSeq = CenterSeq;
		this.CenterRondom = CenterRondom;
	}

	/**
	 * 获取seid
	 * 
	 */
	private void checkSeid(String appAID, String appletAID, final String serviceId) {
		// A SEID already stored in preferences takes priority over any operator-based lookup.
		String seid = SharePreferenceManager.instance().getSeId(activity);
		if (seid == null || seid.equals("")) {
			if (ApplicationController.operator == null) {
				ApplicationController.operator = PhoneHelper.instance(activity).getOperatorInformation();
			}
			// For operators "0002" and "0001" the ICCID itself is used as the SEID; operator
			// "0000" needs the asynchronous GetMobileSeid lookup instead.
			if (ApplicationController.operator.equals("0002") || ApplicationController.operator.equals("0001")) {
				seid = PhoneHelper.instance(activity).getICCID();
				updateMasterKey(serviceId, seid);
			} else if(ApplicationController.operator.equals("0000")){
				getMobileSeid(appAID, appletAID, serviceId);
			}
		} else {
			updateMasterKey(serviceId, seid);
		}
	}
	
	private void getMobileSeid(String appAID, String appletAID, final String serviceId){
		GetMobileSeid.instance(activity).getSEID(appAID, appletAID,
				new MobileCAPToolCallBack() {

					@Override
					public void result(String code, String msg) {
						// On success the SEID is read again from preferences rather than taken
						// from the callback arguments.
						if (code.equals("0000")) {
							String SEID = SharePreferenceManager.instance().getSeId(activity);
							updateMasterKey(serviceId, SEID);
						}else if(code.equals("0001")){
							// Code "0001" from the lookup is reported as failure code "12"; other
							// codes produce no further call.
							returnResult(KEY_UPDATE_REQUEST_TYPE_METRO_WEIHU);
						}
					}
				});
	}

	/**
	 * 更新主控密钥
	 * @param serviceId
	 * @param seid
	 */
	private void updateMasterKey(final String serviceId, final String seid) {
		// Reported before the background task starts, so the caller sees 30 while the card is
		// being read.
		currentProgressing = 30;
		personalizationCallBack.onProgressing(currentProgressing);
		AsyncTask<Void, Void, String> allTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Takes the ICCID-derived code first; the operator checks below replace it for
					// the three known operators, so the ICCID value survives only for other
					// operators.
					cardManufacturer = simCardManufacturerCode();
					ApplicationController.operator = PhoneHelper.instance(activity).getOperatorInformation();
					if (ApplicationController.operator.equals("0002")) {
						cardManufacturer = "2";
					} else if (ApplicationController.operator.equals("0001")) {
						cardManufacturer = "1";
					}else if(ApplicationController.operator.equals("0000")){
						cardManufacturer = "0";
					}
					
					// Returns either FAIL or "counter,random,cipher"; any exception, including a
					// null operator, also ends in FAIL.
					String Groups = getUpdateMasterKeyInitInfo(CenterRondom);
					if (!Groups.equals(FAIL)) {
						return Groups;
					}
				} catch (Exception e) {
				}
				return FAIL;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				currentProgressing = 35;
				personalizationCallBack.onProgressing(currentProgressing);
				// The three comma-separated fields come from getUpdateMasterKeyInitInfo and are
				// passed on in that order.
				if (!result.equals(FAIL)) {
					imei = PhoneHelper.instance(activity).getIMEI();
					// 计数器序列, 卡随机数, 卡片密文
					String[] temp = result.split(",");
					getUpdateMasterKeyMac(serviceId, seid, temp[0], temp[1], temp[2]);
				} else {
					// Failure of the card init step is reported with code "3".
					returnResult(CHONG_ZHI_KEY_MSG_TYPE);
				}

			}
		};
		allTask.execute();
	}

	/**
	 * 增加主控密钥和密钥
	 * @param serviceId
	 * @param mac1
	 * @param mac2
	 * @param mac3
	 * @param mac4
	 * @param mac5
	 */
	private void writeMasterKey(final String serviceId, final String mac1,
			final String mac2, final String mac3, final String mac4,
			final String mac5) {

		AsyncTask<Void, Void, String> allTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				return masterWriteCard(mac1, mac2, mac3, mac4, mac5);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				// The channel is closed whether or not the writes succeeded.
				SIMCardUtil.getInstance().closeChannel();
				currentProgressing = 60;
				personalizationCallBack.onProgressing(currentProgressing);
				if (result.equals(SCC)) {
					String secret_key_type;
					// Service id "65100101" selects the metro chain starting at type 12; every
					// other service id, including an empty one, starts the standard chain at type
					// 2.
					if(!StringUtils.isEmptyNull(serviceId) && serviceId.equals("65100101")){
						secret_key_type = KEY_UPDATE_REQUEST_TYPE_METRO_WEIHU;
					}else{
						secret_key_type = WEI_HU_KEY_MSG_TYPE;
					}
					getUpdataOtherKeyRandomNumber(secret_key_type);
				} else {
					// A failed master write is reported with code "6".
					returnResult(PIN_JIE_SUO_KEY_MSG_TYPE);
				}
			}
		};
		allTask.execute();
	}

	/**
	 * 获取写入其他密钥的请求随机数
	 */
	private void getUpdataOtherKeyRandomNumber(final String rqstType) {
		// Fetches a card random for one key type, then hands it to updateOtheKeys; an empty result
		// stops the chain.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				String ApduTwo = "";
				try {
					// The two file-update types ask the card for a longer random than the key
					// types.
					if (rqstType.equals(UPDATE_PUBLIC_FILE_MSG_TYPE)
							|| rqstType.equals(UPDATE_PERSONAL_FILE_MSG_TYPE)) {
						ApduTwo = SIMCardUtil.getInstance().sendApduCommand(
								serviceAID, "0084000008"); // 获取其他密钥随机数
					} else {
						ApduTwo = SIMCardUtil.getInstance().sendApduCommand(
								serviceAID, "0084000004"); // 获取其他密钥随机数
						// The eight zero characters are appended only in this branch. An empty
						// reply or a thrown IOException skips the append and leaves the result
						// empty, which is reported as failure below.
						if (!ApduTwo.equals("")) {
							ApduTwo += "00000000";
						}
					}
				} catch (IOException e) {
				}

				return ApduTwo;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Adds 1 for each key type even when the fetch failed.
				currentProgressing++;
				personalizationCallBack.onProgressing(currentProgressing);
				if (!result.equals("")) {
					updateOtheKeys(rqstType, result);
				} else {
					String errorCode;
					// Failure codes: "8" for either file-update type, "7" for every key type.
					if (rqstType.equals(UPDATE_PUBLIC_FILE_MSG_TYPE)
							|| rqstType.equals(UPDATE_PERSONAL_FILE_MSG_TYPE)) {
						errorCode = UPDATE_PUBLIC_FILE_MSG_TYPE;
					} else {
						errorCode = TAC_KEY_MSG_TYPE;
					}
					returnResult(errorCode);
				}

			}
		};
		task.execute();
	}

	/**
	 * 获取更新其他密钥密文
	 * @param rqstType
	 * @param cardRandom
	 */
	public void updateOtheKeys(final String rqstType, String cardRandom) {
		// Relies on CardNO, imei and cardManufacturer having been set by the master-key step, so
		// this must not run before that step has succeeded.
		String ChannelId = "";
		ChannelId = getChannelId();

		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", Account);
		params.put("RqstType", rqstType);
		params.put("CenterSeq", CenterSeq);
		params.put("Imei", imei);
		params.put("CardNO", CardNO);
		params.put("CardRandom", cardRandom);// 卡随机数
		params.put("ChannelId", ChannelId);// 渠道
		params.put("CardManufacturer", cardManufacturer);// 厂商
		params.put("SessionID", "");
		params.put("ThirdChannel", "");
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Posts to the same GET_KEY endpoint as the master step; the RqstType field tells the
		// server which key's APDU to return.
		VolleyNetworkHelper.doPostResultJson(activity, ServiceUrlConstant.GET_KEY, JS,
				null, new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(activity,
								activity.getString(R.string.net_err),
								Toast.LENGTH_LONG);
						// Network and server errors in this step are both reported as code "9",
						// after a toast.
						returnResult(UPDATE_PERSONAL_FILE_MSG_TYPE);
					}

					@Override
					public void LogoutResponse() {

					}

					@Override
					public void ErrorResponse(String code, String msg) {
						ToastUtils.showToast(activity, "" + msg, Toast.LENGTH_LONG);
						returnResult(UPDATE_PERSONAL_FILE_MSG_TYPE);
					}

					@Override
					public void SuccResponse(String result) {
						// Adds 2 per successful reply. For example, after master success at 60,
						// type 2 gives 61 after the random fetch and 63 after this reply.
						currentProgressing += 2;
						personalizationCallBack
								.onProgressing(currentProgressing);
						MasterMac masterMac = JSON.parseObject(result,
								MasterMac.class);
						if (masterMac == null
								|| StringUtils.isEmpty(masterMac.APDU)) {
							// A missing or empty APDU in the reply is reported as code "10".
							returnResult("10");
						} else {// 写卡 在线写卡
							// Resolves to the two-argument overload, which sends the single APDU
							// to serviceAID.
							writeMasterKey(rqstType, masterMac.APDU);
						}

					}
				}, true);

	}

	/**
	 * 卡更新其他密钥
	 */
	private void writeMasterKey(final String rqstType, final String mac) {

		// Sends the server APDU to the service applet and moves the chain one step on; only the
		// status "9000" counts as success.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {

				String res = "";
				try {
					res = SIMCardUtil.getInstance().sendApduCommand(
							serviceAID, mac);
				} catch (IOException e) {

				}
				// An IOException leaves res empty, which falls into FAIL here.
				if (res.equals("9000")) {
					res = "0000";
				} else {
					res = FAIL;
				}
				return res;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result.equals("0000")) {
					// After type 8 the channel stays open into the type 9 random fetch; after
					// every other type it is closed before the next fetch.
					if (!rqstType.equals(UPDATE_PUBLIC_FILE_MSG_TYPE)) {
						SIMCardUtil.getInstance().closeChannel();
					}
					// Each successful type starts the random fetch for the next one: 2→3→…→9 in
					// the standard chain and 12→13→…→21 in the metro chain.
					if (rqstType.equals(WEI_HU_KEY_MSG_TYPE)) {// 维护密钥
						getUpdataOtherKeyRandomNumber(CHONG_ZHI_KEY_MSG_TYPE);
					} else if (rqstType.equals(CHONG_ZHI_KEY_MSG_TYPE)) {// 充值密钥
						getUpdataOtherKeyRandomNumber(XIAO_FEI_KEY_MSG_TYPE);
					} else if (rqstType.equals(XIAO_FEI_KEY_MSG_TYPE)) {// 消费密钥
						getUpdataOtherKeyRandomNumber(PIN_CHONG_ZHUANG_KEY_MSG_TYPE);
					} else if (rqstType.equals(PIN_CHONG_ZHUANG_KEY_MSG_TYPE)) {// PIN重装密钥
						getUpdataOtherKeyRandomNumber(PIN_JIE_SUO_KEY_MSG_TYPE);
					} else if (rqstType.equals(PIN_JIE_SUO_KEY_MSG_TYPE)) {// PIN解锁密钥
						getUpdataOtherKeyRandomNumber(TAC_KEY_MSG_TYPE);
					} else if (rqstType.equals(TAC_KEY_MSG_TYPE)) {// TAC密钥
						getUpdataOtherKeyRandomNumber(UPDATE_PUBLIC_FILE_MSG_TYPE);
					} else if (rqstType.equals(UPDATE_PUBLIC_FILE_MSG_TYPE)) {// 更新公共文件
						getUpdataOtherKeyRandomNumber(UPDATE_PERSONAL_FILE_MSG_TYPE);
					} else if (rqstType.equals(UPDATE_PERSONAL_FILE_MSG_TYPE)) {// 更新个人文件
						// Type 9 ends the standard chain and type 21 the metro chain; only these
						// two report SCC to the callback.
						returnResult(SCC);
					}else if (rqstType
							.equals(KEY_UPDATE_REQUEST_TYPE_METRO_WEIHU)) { // 地铁维护密钥
						getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_ONE);
					} else if (rqstType
							.equals(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_ONE)) { // 地铁消费密钥1
						getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_TWO);
					} else if (rqstType
							.equals(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_TWO)) { // 地铁消费密钥2
						getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_THREE);
					} else if (rqstType
							.equals(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_THREE)) { // 地铁消费密钥3
						getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_FOUR);
					} else if (rqstType
							.equals(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_FOUR)) { // 地铁消费密钥4
						getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_ONE);
					} else if (rqstType
							.equals(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_ONE)) { // 地铁圈存密钥1
						getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_TWO);
					} else if (rqstType
							.equals(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_TWO)) { // 地铁圈存密钥2
						getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_THREE);
					} else if (rqstType
							.equals(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_THREE)) { // 地铁圈存密钥3
						getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_FOUR);
					} else if (rqstType
							.equals(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_FOUR)) { // 地铁圈存密钥4
						getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_TAC);
					} else if (rqstType
							.equals(KEY_UPDATE_REQUEST_TYPE_METRO_TAC)) { // 地铁TAC密钥
						returnResult(SCC);
					}

				} else {
					SIMCardUtil.getInstance().closeChannel();
					// A failed write of any further key closes the channel and reports code "11".
					returnResult("11");
				}

			}
		};
		task.execute();
	}

	/**
	 * 获取卡片厂商编码
	 */
	private String simCardManufacturerCode() {
		// Takes the 13th character (index 12) of the ICCID. A null ICCID or one shorter than 13
		// characters throws, and the default "2" is kept.
		String iccid = PhoneHelper.instance(activity).getICCID();
		String cardManufacturer = "2";
		try {
			cardManufacturer = iccid.substring(12, 13);
		} catch (Exception e) {

		}
		return cardManufacturer;
	}

	/**
	 * 获取更新主控信息和密文
	 * 
	 * @return
	 */
	private String getUpdateMasterKeyInitInfo(String centerRandmoNum) {
		String res = FAIL;
		try {
			// Sends "8050000008" followed by the center random to the auxiliary security domain;
			// the reply is read through sendApduCommandTow.
			res = SIMCardUtil.getInstance().sendApduCommandTow(
					auxiliarySecurityDomainAID, "8050000008"
							+ centerRandmoNum);
			System.out
					.println("获取更新主控初始化返回信息（计数器序列、卡随机数、卡片密文）返回信息--->" + res);
			// An empty reply means the card did not answer.
			if (res.equals("")) {
				return FAIL;
			} else {
				// Fixed positions: 4 characters from index 24, 12 from 28, and 16 from 40. A reply
				// shorter than 56 characters throws inside the try and becomes FAIL.
				String counterSequence = res.substring(24, 28);// 计数器序列
				String randomNo = res.substring(28, 40);// 随机数
				String cardCipher = res.substring(40, 56);// 卡片密文
				res = counterSequence + "," + randomNo + "," + cardCipher;
			}
		} catch (Exception e) {
			res = FAIL;
		}
		return res;
	}

	private void getUpdateMasterKeyMac(final String serviceId,
			final String seid, String CounterSeq, String CardRandom,
			String CardCipher) {

		// Unknown operators give an empty ChannelId, which is still sent.
		String ChannelId = getChannelId();

		Map<String, String> params = new HashMap<String, String>();
		params.put("UserID", userID);
		params.put("Account", Account);
		// RqstType "1" asks for the master-key APDUs. Unlike the later requests, this one also
		// carries CityCode, SeId, the card counter, the card cipher and the center random.
		params.put("RqstType", "1");
		params.put("CenterSeq", CenterSeq);
		params.put("Imei", imei);
		params.put("CityCode", cityCode);
		params.put("SeId", seid);
		params.put("CounterSeq", CounterSeq);
		params.put("CardRandom", CardRandom);
		params.put("CardCipher", CardCipher);// 卡密文
		params.put("CenterRondom", CenterRondom);
		params.put("ChannelId", ChannelId);// 渠道
		params.put("CardManufacturer", cardManufacturer);// 厂商
		params.put("SessionID", "");
		params.put("ThirdChannel", "");
		Gson gson = new Gson();
		String json = gson.toJson(params);
		JSONObject JS = null;
		try {
			JS = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		VolleyNetworkHelper.doPostResultJson(activity, ServiceUrlConstant.GET_KEY, JS,
				null, new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(activity,
								activity.getString(R.string.net_err),
								Toast.LENGTH_LONG);
						dismissDialog();
						// Network and server errors both report code "4". The dialog is dismissed
						// here and again in returnResult; dismissDialog checks isShowing, so the
						// second call does nothing.
						returnResult("4");
					}

					@Override
					public void LogoutResponse() {

					}

					@Override
					public void ErrorResponse(String code, String msg) {
						ToastUtils.showToast(activity, "" + msg, Toast.LENGTH_LONG);
						dismissDialog();
						returnResult("4");
					}

					@Override
					public void SuccResponse(String result) {

						// The progress value jumps from 35 to 50 once the server has answered.
						currentProgressing = 50;
						personalizationCallBack
								.onProgressing(currentProgressing);

						MasterMac masterMac = JSON.parseObject(result,
								MasterMac.class);
						if (masterMac == null
								|| StringUtils.isEmpty(masterMac.APDU1)
								|| StringUtils.isEmpty(masterMac.APDU2)
								|| StringUtils.isEmpty(masterMac.APDU3)
								|| StringUtils.isEmpty(masterMac.CardNO)) {
							returnResult("5");
						} else {// 写卡 在线写卡
							// CardNO must be kept here, because every later updateOtheKeys request
							// sends it.
							CardNO = masterMac.CardNO;
							// The metro service needs APDU4 and APDU5 as well. Other services pass
							// null for both, and masterWriteCard then sends only three APDUs.
							if(serviceId.equals("65100101")){
								if (StringUtils.isEmpty(masterMac.APDU4)
										|| StringUtils.isEmpty(masterMac.APDU5)) {
									returnResult("5");
								}else{
									writeMasterKey(serviceId, masterMac.APDU1,
											masterMac.APDU2, masterMac.APDU3,
											masterMac.APDU4, masterMac.APDU5);
								}
							}else{
								writeMasterKey(serviceId, masterMac.APDU1,
										masterMac.APDU2, masterMac.APDU3,
										null, null);
							}
						}
					}
				}, true);

	}

	/**
	 * 主控密钥写卡
	 * @param mac1
	 * @param mac2
	 * @param mac3
	 * @param mac4
	 * @param mac5
	 * @return
	 */
	private String masterWriteCard(String mac1, String mac2, String mac3,
			String mac4, String mac5) {
		// Sends the APDUs in order to the auxiliary security domain and stops at the first empty
		// reply. Replies are checked only for emptiness, not for a status word.
		String res = FAIL;
		try {
			res = SIMCardUtil.getInstance().sendApduCommand(
					auxiliarySecurityDomainAID, mac1);
			if (res.equals("")) {
				return FAIL;
			}
			res = SIMCardUtil.getInstance().sendApduCommand(
					auxiliarySecurityDomainAID, mac2);
			if (res.equals("")) {
				return FAIL;
			}
			res = SIMCardUtil.getInstance().sendApduCommand(
					auxiliarySecurityDomainAID, mac3);
			if (res.equals("")) {
				return FAIL;
			}
			// Optional APDUs are skipped when null or empty, so both the three- and five-APDU
			// cases share this method.
			if (!StringUtils.isEmptyNull(mac4)) {
				res = SIMCardUtil.getInstance().sendApduCommand(
						auxiliarySecurityDomainAID, mac4);
				if (res.equals("")) {
					return FAIL;
				}
			}
			if (!StringUtils.isEmptyNull(mac5)) {
				res = SIMCardUtil.getInstance().sendApduCommand(
						auxiliarySecurityDomainAID, mac5);
				if (res.equals("")) {
					return FAIL;
				}
			}
			// Reached only when every APDU that was sent got a non-empty reply.
			res = SCC;
		} catch (IOException e) {
			res = FAIL;
		}

		return res;
	}

	private void showDialog(String message) {
		sFProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(
				activity, message, true);
	}

	private void dismissDialog() {
		if (sFProgrssDialog != null && sFProgrssDialog.isShowing())
			sFProgrssDialog.dismiss();
	}

	/**
	 * Single exit point for the callback. It closes the dialog, calls progressFinished(true) only
	 * for SCC and false for any other code, then passes the code and its message to result.
	 */
	private void returnResult(String code) {
		dismissDialog();
		String errorMsg = OPEN_SERVICE_SCC;
		if (!code.equals(SCC)) {
			errorMsg = FAIL_MSG;
			personalizationCallBack.progressFinished(false);
		} else {
			personalizationCallBack.progressFinished(true);
		}
		personalizationCallBack.result(code, errorMsg);
	}

	/**
	 * Maps operator "0000"→"00", "0002"→"02" and "0001"→"01"; any other operator gives an empty
	 * string.
	 */
	private String getChannelId() {
		String ChannelId = "";
		String operator = PhoneHelper.instance(activity)
				.getOperatorInformation();
		if (operator.equals("0000")) {
			ChannelId = "00";
		} else if (operator.equals("0002")) {
			ChannelId = "02";
		} else if (operator.equals("0001")) {
			ChannelId = "01";
		}
		return ChannelId;
	}
}
