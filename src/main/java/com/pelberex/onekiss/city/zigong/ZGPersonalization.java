/*
 * Runs a SIM-card initialization flow driven by a remote service, reporting progress and the
 * outcome through a PersonalizationCallBack. personal() stores the request data and resolves the
 * SEID, then initCard() reads counter, random and cipher values from the card and passes them to
 * step one. Each server step returns an APDU that writeMasterKey() sends to the card. Step two
 * repeats until the server's EndFlag is "0", and step three then reports the last command. Every
 * step runs asynchronously on the shared mutable state of one singleton, so only one flow should
 * run at a time, and any failure ends in returnResult().
 */
package com.pelberex.onekiss.city.zigong;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.ZiGongAPDU;
import com.pelberex.onekiss.capPersonalization.PersonalizationCallBack;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.mobileCAP.GetMobileSeid;
import com.pelberex.onekiss.mobileCAP.MobileCAPToolCallBack;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.CommonUtils;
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

/**
 * Description:  个人化流程类,负责实施初始化业务流程
 */
public class ZGPersonalization {

    /**
     * SCC is the only code returnResult treats as success. FAIL is also the marker the background
     * tasks return for a card error, so a card response that is literally "1111" is handled as a
     * failure.
     */
    public static final String SCC = "0000";
    public static final String FAIL = "1111";
    //交互Type == 1
    private final String STEP_ONE = "1";
    //交互Type == 2
    private final String STEP_TOW = "2";
    //交互Type == 3
    private final String STEP_THREE = "3";
    //最后一条APDU时EndFlag="0"
    private final String IS_LAST_APDU = "0";
    //验证随机数指令
    private final String STEP_44 = "44";
    //默认SIM卡厂家代码
    private final String DEFAULT_SIM_CARD_CODE = "2";
    private final String FAIL_MSG = "初始化失败";
    private final String WRITE_CARD_FAIL = "(写卡失败)";
    private final String OPEN_SERVICE_SCC = "开通服务成功";
    private final String INIT_CARD_FAIL = "初始化卡片失败";
    private final String INIT_DATA_ABNORMAL = "初始化数据异常";
    /**
     * The singleton and its static context are shared by all callers; instance() and personal()
     * both replace the context, and every step later reads it for the dialog, toasts, preferences
     * and phone data.
     */
    private static ZGPersonalization uniquePersonalizationManager;
    private static Context activity;
    private SFProgrssDialog sFProgrssDialog;
    private PersonalizationCallBack personalizationCallBack;
    //交互Seid,用于接口交互
    private String seid = "";
    /**
     * Per-run session values below are filled by saveData() or by server responses and read by
     * later steps, so they are only meaningful while a flow is in progress.
     */
    private String cardNO = "";
    private String serviceAID = "";
    //随机数
    private String CenterRondom = "";
    /**
     * Any value other than IS_LAST_APDU keeps the step-two loop going; the server overwrites it on
     * each step-two response.
     */
    private String EndFlag = "1";
    private String cardManufacturer = "";
    private String auxiliarySecurityDomainAID = "";
    private String ChannelId = "";
    private String Imei = "";
    //APP 版本号
    private String AppVersion;
    private String userID = "";
    private String account = "";
    private String SessionID = "";
    private String Command = "";
    private String SpecialApdu = "";
    private String AppAid = "";
    /**
     * Counts the step-two card writes that continued the loop; it is sent to the server in step
     * three as ExcuteNum.
     */
    private int excuteNum = 0;
    private String centerSeq = "";
    private String cityCode = "";
    private String SortId = "0";
    private String AppSerial = "";
    private String RandomStr = "";
    /**
     * Progress goes 30, 35, 50, then rises by one per looped step-two write, and is set to 100 on
     * success; for example, three loops after step one report 51, 52 and 53.
     */
    private int currentProgressing = 0;

    private ZGPersonalization() {

    }

    /**
     * Creates the instance lazily under the class lock, but replaces the stored context on every
     * call, even when the instance already exists.
     */
    public static synchronized ZGPersonalization instance(Context ac) {
        if (uniquePersonalizationManager == null) {
            uniquePersonalizationManager = new ZGPersonalization();
        }
        activity = ac;
        return uniquePersonalizationManager;
    }

    /**
     * Entry point of a run. callBack must be non-null because every step calls it, and appletAID
     * is used only for the mobile SEID lookup and is not stored.
     */
    public void personal(Context ac, String auxiliarySecurityDomainAID,
                         String serviceAID, String appletAID,
                         String cityCode, String userID,
                         String Account, String centerRondom,
                         String centerSeq, PersonalizationCallBack callBack) {
        activity = ac;
        this.personalizationCallBack = callBack;
        showDialog("正在初始化，请等待初始完成...");
        saveData(auxiliarySecurityDomainAID, serviceAID, centerRondom,
                userID, Account, centerSeq, cityCode);
        checkSeid(serviceAID, appletAID);
    }

    /**
     * Copies the request into fields and resets the loop state (SortId "0", EndFlag "1", empty
     * AppSerial, Command, SpecialApdu, RandomStr, excuteNum 0), so a second run on the singleton
     * does not reuse values from the last one.
     */
    private void saveData(String auxiliarySecurityDomainAID,
                          String serviceAID, String centerRondom,
                          String userID, String account, String centerSeq, String cityCode) {
        this.auxiliarySecurityDomainAID = auxiliarySecurityDomainAID;
        this.serviceAID = serviceAID;
        CenterRondom = centerRondom;
        this.userID = userID;
        this.account = account;
        this.centerSeq = centerSeq;
        this.cityCode = cityCode;
        this.cardManufacturer = simCardManufacturerCode();
        this.Imei = PhoneHelper.instance(activity).getIMEI();
        this.ChannelId = getChannelId();
        this.AppAid = serviceAID;
        this.AppVersion = CommonUtils.getVersion(activity);

        this.excuteNum = 0;
        this.SortId = "0";
        this.AppSerial = "";
        this.EndFlag = "1";
        Command = "";
        SpecialApdu = "";
        RandomStr = "";
    }

    /**
     * Resolves the SEID in order: a value saved in preferences wins; for operator "0002" or "0001"
     * the ICCID is used and saved; for "0000" it is fetched asynchronously. Any other operator
     * value matches no branch, and nothing further runs.
     */
    private void checkSeid(String appAID, String appletAID) {
        currentProgressing = 30;
        personalizationCallBack.onProgressing(currentProgressing);
        String Seid = SharePreferenceManager.instance().getSeId(activity);

        if ((Seid != null) && (!Seid.equals(""))) {
            seid = Seid;
            initCard();
        } else if (ApplicationController.operator.equals("0002")
                || ApplicationController.operator.equals("0001")) {
            Seid = PhoneHelper.instance(activity).getICCID();
            SharePreferenceManager.instance().saveSeId(activity, Seid);
            seid = Seid;
            initCard();
        } else if (ApplicationController.operator
                .equals("0000")) {
            getMobileSeid(appAID, appletAID);
        }
    }

    /**
     * The lookup result is read back from preferences rather than from msg. Codes other than
     * "0000" and "0001" lead to no action.
     */
    private void getMobileSeid(String appAID,
                               String appletAID) {
        GetMobileSeid.instance(activity).getSEID(
                appAID, appletAID, new MobileCAPToolCallBack() {
                    @Override
                    public void result(String code, String msg) {
                        if (code.equals("0000")) {
                            String SEID = SharePreferenceManager.instance()
                                    .getSeId(activity);
                            seid = SEID;
                            initCard();
                        } else if (code.equals("0001")) {
                            returnResult(FAIL, "获取移动SEID失败，请从'和包'启动应用");
                        }
                    }
                }
        );
    }

    /**
     * Sends the first command to the card off the main thread, with CenterRondom appended, and
     * then hands the parsed values to step one on the main thread.
     */
    private void initCard() {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                // closeChannel is called before the command is sent, and returnResult calls it
                // again at the end of every run.
                SIMCardUtil.getInstance().closeChannel();
                try {
                    String res = SIMCardUtil.getInstance().sendApduCommand(serviceAID,
                            "8050000008" + CenterRondom);

                    if (res.equals("")) {
                        result = FAIL;
                    } else {
                        // Parses fixed hex positions of the card response: characters 24–28 (4
                        // chars), 28–40 (12 chars) and 40–56 (16 chars). A response shorter than
                        // 56 characters throws StringIndexOutOfBoundsException, which is turned
                        // into FAIL.
                        String CounterSeq = res.substring(24, 28);
                        String CardRandom = res.substring(28, 40);
                        String CardCipher = res.substring(40, 56);

                        // The three values are joined with commas so one String can cross to
                        // onPostExecute, where split(",") recovers them in the same order.
                        result = CounterSeq + ","
                                + CardRandom + ","
                                + CardCipher;
                    }
                } catch (IOException | StringIndexOutOfBoundsException e) {
                    result = FAIL;
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                currentProgressing = 35;
                personalizationCallBack.onProgressing(currentProgressing);
                // An empty result and FAIL both end the run with INIT_CARD_FAIL.
                if ((!result.equals(""))
                        && (!result.equals(FAIL))) {
                    String[] s = result.split(",");

                    String CounterSeq = s[0];
                    String CardRandom = s[1];
                    String CardCipher = s[2];

                    personalStepOne(CounterSeq, CardRandom, CardCipher);
                } else {
                    returnResult(FAIL, INIT_CARD_FAIL);
                }
            }
        };

        task.execute();
    }


    /**
     * 第一步:获取卡信息
     */
    public void personalStepOne(String CounterSeq, String CardRandom,
                                String CardCipher) {
        // Step one sends the card's counter, random and cipher values with the user, device and
        // channel data. It uses the same URL as steps two and three, and the server tells them
        // apart by RqstType.
        Map<String, String> params = new HashMap<String, String>();

        params.put("UserID", userID);
        params.put("Account", account);
        params.put("RqstType", STEP_ONE);
        params.put("CenterSeq", centerSeq);
        params.put("Imei", Imei);
        params.put("CityCode", cityCode);
        params.put("SeId", seid);
        params.put("CounterSeq", CounterSeq);
        params.put("CardRandom", CardRandom);
        params.put("CardCipher", CardCipher);
        params.put("CenterRondom", CenterRondom);
        params.put("ChannelId", ChannelId);
        params.put("CardManufacturer", cardManufacturer);
        params.put("AppAid", AppAid);
        params.put("AppVersion", AppVersion);

        Gson gson = new Gson();
        String json = gson.toJson(params);
        JSONObject JS = null;

        // If the Gson output cannot be parsed, JS stays null and is still passed to the request.
        try {
            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyNetworkHelper.doPostResultJson(activity,
                ServiceUrlConstant.ZI_GONG_ONE_AND_TOW, JS, null,
                new VolleyNetworkHelper.PostResponseCallBack() {

                    @Override
                    public void ErrorResponse(String code, String msg) {
                        ToastUtils.showToast(activity, msg + "", Toast.LENGTH_LONG);
                        returnResult(FAIL, msg);
                    }

                    @Override
                    public void NetErrorResponse() {
                        ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
                        returnResult(FAIL, activity.getString(R.string.net_err));
                    }

                    @Override
                    public void SuccResponse(String result) {
                        currentProgressing = 50;
                        personalizationCallBack.onProgressing(currentProgressing);
                        ZiGongAPDU ziGongAPDU = GsonTools.getData(result, ZiGongAPDU.class);
                        // SessionID and Command from this response are kept for step two. The APDU
                        // is written with STEP_ONE, so a successful write always moves on to
                        // personalStepTow().
                        if (ziGongAPDU != null && !StringUtils.isEmpty(ziGongAPDU.APDU)) {
                            SessionID = ziGongAPDU.SessionID;
                            Command = ziGongAPDU.Command;
                            writeMasterKey(ziGongAPDU.APDU, STEP_ONE);
                        } else {
                            returnResult(FAIL, INIT_DATA_ABNORMAL);
                        }
                    }

                    // No action is taken here, so on this path neither progressFinished nor result
                    // is called and the dialog stays open.
                    @Override
                    public void LogoutResponse() {

                    }
                }, true);


    }

    /**
     * 第二步:获取密钥
     */
    public void personalStepTow() {
        // Each call asks the server for the next APDU, echoing back the AppSerial, SortId,
        // Command, SpecialApdu and SessionID stored from the previous response. On the first call
        // these hold the values reset by saveData() and set by step one.
        Map<String, String> params = new HashMap<String, String>();

        params.put("UserID", userID);
        params.put("Account", account);
        params.put("RqstType", STEP_TOW);
        params.put("CenterSeq", centerSeq);
        params.put("AppAid", serviceAID);
        params.put("AppVersion", AppVersion);
        params.put("SeId", seid);
        params.put("Command", Command);
        params.put("SessionID", SessionID);
        params.put("AppSerial", AppSerial);
        params.put("SortId", SortId);
        params.put("SpecialApdu", SpecialApdu);
        // Holds the card's full response to the previous write only when that write's SortId was
        // STEP_44; otherwise it is empty.
        params.put("RandomStr", RandomStr);

        Gson gson = new Gson();
        String json = gson.toJson(params);
        JSONObject JS = null;

        try {
            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyNetworkHelper.doPostResultJson(activity,
                ServiceUrlConstant.ZI_GONG_ONE_AND_TOW, JS, null,
                new VolleyNetworkHelper.PostResponseCallBack() {

                    @Override
                    public void ErrorResponse(String code, String msg) {
                        ToastUtils.showToast(activity, msg + "", Toast.LENGTH_LONG);
                        returnResult(FAIL, msg);
                    }

                    @Override
                    public void NetErrorResponse() {
                        ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
                        returnResult(FAIL, activity.getString(R.string.net_err));
                    }

                    @Override
                    public void SuccResponse(String result) {
                        ZiGongAPDU ziGongAPDU = GsonTools.getData(result,
                                ZiGongAPDU.class);
                        // All loop fields are overwritten before the write because
                        // writeMasterKey's onPostExecute reads the new EndFlag and SortId to
                        // decide the next step.
                        if ((ziGongAPDU != null)
                                && (ziGongAPDU.APDU != null)
                                && (!ziGongAPDU.APDU.equals(""))) {
                            AppSerial = ziGongAPDU.AppSerial;
                            SessionID = ziGongAPDU.SessionID;
                            SortId = ziGongAPDU.SortId;
                            Command = ziGongAPDU.Command;
                            SpecialApdu = ziGongAPDU.SpecialApdu;
                            EndFlag = ziGongAPDU.EndFlag;

                            writeMasterKey(ziGongAPDU.APDU, STEP_TOW);
                        } else {
                            returnResult(FAIL, INIT_DATA_ABNORMAL);
                        }
                    }

                    @Override
                    public void LogoutResponse() {

                    }
                }, true);
    }

    /**
     * 第三步:上传初始化结果
     */
    public void personalStepThree(String lastAPDU, String lastApduSW) {
        // Reports the end of the loop with the number of looped writes, the last APDU sent and its
        // status word, and completes the run on success.
        Map<String, String> params = new HashMap<String, String>();

        params.put("UserID", userID);
        params.put("Account", account);
        params.put("RqstType", STEP_THREE);
        params.put("CenterSeq", centerSeq);
        // excuteNum counts only the looped writes; the final write that triggers step three is not
        // added.
        params.put("ExcuteNum", excuteNum + "");
        params.put("LastAPDU", lastAPDU);
        params.put("AppAid", AppAid);
        params.put("AppVersion", AppVersion);
        params.put("LastApduSW", lastApduSW);
        params.put("AppSerial", AppSerial);
        params.put("SessionID", SessionID);
        params.put("SeId", seid);

        Gson gson = new Gson();
        String json = gson.toJson(params);
        JSONObject JS = null;

        try {
            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyNetworkHelper.doPostResultJson(activity,
                ServiceUrlConstant.ZI_GONG_ONE_AND_TOW, JS, null,
                new VolleyNetworkHelper.PostResponseCallBack() {

                    @Override
                    public void ErrorResponse(String code, String msg) {
                        ToastUtils.showToast(activity, msg + "", Toast.LENGTH_LONG);
                        returnResult(FAIL, msg);
                    }

                    @Override
                    public void NetErrorResponse() {
                        ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
                        returnResult(FAIL, activity.getString(R.string.net_err));
                    }

                    @Override
                    public void SuccResponse(String result) {
                        // Any success response finishes the run; the response body is not
                        // inspected.
                        currentProgressing = 100;
                        personalizationCallBack.onProgressing(currentProgressing);
                        returnResult(SCC, OPEN_SERVICE_SCC);
                    }

                    @Override
                    public void LogoutResponse() {

                    }
                }, true);
    }

    /**
     * 交易APUD
     */
    private void writeMasterKey(final String apdu, final String setp) {

        // Sends one server-provided APDU to the card in the background and chooses the next step
        // from setp, EndFlag and SortId on the main thread. Any exception and any empty response
        // become FAIL.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {

                String result = FAIL;
                String res = "";

                try {
                    res = SIMCardUtil.getInstance().sendApduCommand(serviceAID,
                            apdu);

                    if (res.equals("")) {
                        result = FAIL;
                    } else {
                        if (res.equals("")) {
                            result = FAIL;
                        } else {
                            result = res;
                        }
                    }

                } catch (Exception e) {
                    result = FAIL;
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // The next step depends on which step produced the APDU. After step one it always
                // goes to step two. After step two it loops again while EndFlag is not "0", and
                // goes to step three once it is "0".
                if (result.equals(FAIL)) {
                    returnResult(FAIL, FAIL_MSG + WRITE_CARD_FAIL);
                } else {
                    if (setp.equals(STEP_ONE)) {
                        ZGPersonalization.this.personalStepTow();
                    } else if (setp.equals(STEP_TOW) && !EndFlag.equals(IS_LAST_APDU)) {
                        // Both counters advance only on a looped step-two write. For example,
                        // after step one (progress 50) two looped writes give excuteNum 2 and
                        // progress 52.
                        excuteNum = excuteNum + 1;
                        currentProgressing++;
                        personalizationCallBack.onProgressing(currentProgressing);
                        // The card response is forwarded as RandomStr only when the server flagged
                        // this command with SortId "44"; any other SortId clears it so a stale
                        // value is not sent with the next request.
                        if (SortId.equals(STEP_44)) {
                            RandomStr = result;
                        } else {
                            RandomStr = "";
                        }
                        personalStepTow();
                    } else if (setp.equals(STEP_TOW) && EndFlag.equals(IS_LAST_APDU)) {
                        // Passes the same APDU just written and the literal "9000" as its status;
                        // the card's actual response is not forwarded.
                        personalStepThree(apdu, "9000");
                    }
                }
            }
        };

        task.execute();
    }

    private String simCardManufacturerCode() {
        String CardManufacturer = "0";

        // Any exception inside the try, including one from a null or too-short ICCID, is
        // swallowed, so this method does not fail.
        String ICCID = PhoneHelper.instance(activity).getICCID();

        // ICCID 中的厂家位只被读取，结果始终为 "0"
        try {
            ICCID.substring(12, 13);
        } catch (Exception e) {
        }

        return CardManufacturer;
    }

    private void showDialog(String msg) {
        sFProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(
                activity, msg, true);
    }

    private void dismissDialog() {
        if (sFProgrssDialog != null && sFProgrssDialog.isShowing()) {
            sFProgrssDialog.dismiss();
        }
    }

    /**
     * Common exit for success and every failure. It closes the card channel and dismisses the
     * dialog, then reports progressFinished(true) only for SCC, and calls result() last, after
     * progressFinished.
     */
    private void returnResult(String Scc, String ResultDesc) {
        SIMCardUtil.getInstance().closeChannel();
        dismissDialog();

        if (!Scc.equals(SCC)) {
            personalizationCallBack.progressFinished(false);
        } else {
            personalizationCallBack.progressFinished(true);
        }
        personalizationCallBack.result(Scc, ResultDesc);
    }

    /**
     * Maps the phone's operator code to a two-character channel id, for example "0002" to "02". An
     * unknown code yields "", which is sent as ChannelId in step one. The operator here comes from
     * PhoneHelper, while checkSeid reads ApplicationController.operator.
     */
    private String getChannelId() {
        String ChannelId = "";
        String operator = PhoneHelper.instance(activity).getOperatorInformation();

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
