/*
 * Drives the opening of a card service stored on the SIM through a chain of asynchronous steps,
 * where each step's callback starts the next one. openService stores the request data in the
 * singleton's fields, and then an APDU read checks whether the component is present. If it is
 * absent, a per-operator download starts. If it is present, a second read checks whether the card
 * was already set up, and the service is requested from the server with that answer. A first
 * opening resolves an SEID and runs key personalization before reading the card number, a repeat
 * opening goes straight to the card number, and both end in a confirm request that reports to the
 * ServiceCallBack. Every step uses the Activity held in a static field, so instance or savaData
 * must have been called with a live Activity first.
 */
package com.pelberex.onekiss.city.cdeticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.OpenServiceRequestResponse;
import com.pelberex.onekiss.capPersonalization.PersonalizationCallBack;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.mobileCAP.GetMobileSeid;
import com.pelberex.onekiss.mobileCAP.MobileCAPTool;
import com.pelberex.onekiss.mobileCAP.MobileCAPToolCallBack;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.order.callback.ServiceCallBack;
import com.pelberex.onekiss.serviceProcessing.CheckServiceExistCallBack;
import com.pelberex.onekiss.serviceProcessing.CheckServicePersonalCallBack;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.DateUtil;
import com.pelberex.onekiss.util.GsonTools;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开通服务处理类
 */
public class CDETicketServiceProcessing {
    private static final String ONE = "1";
    private static final String TWO = "2";
    /**
     * Outcome code sent to the server in the confirm request when opening worked; any other value
     * makes openServiceConfirm report failure with the caller's error text.
     */
    private static final String OPEN_SCC = "0";
    /**
     * Request code used when starting the download screens for operators 0002 and 0001, so the
     * launching Activity can match the result it gets back.
     */
    public final static int REQUEST_CODE = 10;
    /**
     * Result codes passed to ServiceCallBack.result: SCC when the service is open, FAIL for any
     * failure, and DOWN_CAP_SCC when the operator 0000 download finished; DOWN_CAP_SCC replaces
     * that tool's own SCC so the caller can tell the two successes apart.
     */
    public final static String SCC = "0000";
    public final static String FAIL = "1111";
    public final static String DOWN_CAP_SCC = "2222";// 需要下载应用
    /**
     * Static and overwritten by instance, savaData and openServiceRequest, so every in-flight step
     * uses the Activity passed most recently, including the static uploadCardOperationState.
     */
    public static Activity activity;
    private static CDETicketServiceProcessing instance;
    /**
     * Dialog shown while checkHasCapPageTask runs; dismissDialog hides it and clears the
     * reference.
     */
    private static SFProgrssDialog m_customProgrssDialog = null;
    private String auxiliarySecurityDomainAID, serviceAID, appletAID;
    /**
     * CenterSeq and Random start empty and are set only when the opening request returns both
     * non-empty; personalization receives both, and the confirm sends CenterSeq.
     */
    private String cityCode, userID, account, token, serviceId, CenterSeq = "", Random = "";
    private ServiceCallBack serviceCallBack;
    private final String OPEN_SERVICE_SCC = "开通服务成功";
    private final String OPEN_SERVICE_FAIL = "开通服务失败";
    private final String SAVE_OPEN_SERVICE = "开通服务确认中";
    private final String NOTICE = "该服务暂不支持联通用户,敬请期待!";
    private final String UNKNOW_SIM_STATE = "SIM卡运营商未知,请检查!";
    private final String DATA_ERROR = "数据有误";

    /**
     * Last progress value pushed to the callback by this class: 10 for a first opening, 50 for a
     * repeat, 20 when personalization starts.
     */
    private int currentProgressing = 0;

    /**
     * Private, so instances come only from instance().
     */
    private CDETicketServiceProcessing() {

    }

    /**
     * Creates the single instance on the first call; every call, including later ones, replaces
     * the shared Activity with ac.
     */
    public static synchronized CDETicketServiceProcessing instance(Activity ac) {
        if (instance == null)
            instance = new CDETicketServiceProcessing();
        activity = ac;
        return instance;
    }

    /**
     * Copies the request data into the fields that the later asynchronous steps read, since those
     * steps run from callbacks and get no parameters for it.
     */
    public void savaData(final Activity ac, String auxiliarySecurityDomainAID, String serviceAID,
                         String appletAID, String CityCode, String userID, String account, String token, String rqstType,
                         String serviceId, ServiceCallBack serviceCallBack) {
        this.activity = ac;
        this.auxiliarySecurityDomainAID = auxiliarySecurityDomainAID;
        this.serviceAID = serviceAID;
        this.appletAID = appletAID;
        this.cityCode = CityCode;
        this.userID = userID;
        this.account = account;
        this.token = token;
        this.serviceId = serviceId;
        this.serviceCallBack = serviceCallBack;
    }

    /**
     * 外部调用开通服务方法
     *
     * @param downCAPPlugUrl
     * @param auxiliarySecurityDomainAID               辅助安全域aid
     * @param serviceAID
     * @param appletAID
     * @param CityCode
     * @param userID
     * @param account
     * @param token
     * @param rqstType
     * @param serviceId
     * @param serviceCallBack
     */
    public void openService(final Activity ac, final String downCAPPlugUrl, String auxiliarySecurityDomainAID,
                            String serviceAID, String appletAID, String CityCode, String userID, String account,
                            String token, String rqstType, final String serviceId, ServiceCallBack serviceCallBack) {
        // Must run first: the callbacks below, and everything they start, read these values from
        // fields rather than from the parameters.
        savaData(ac, auxiliarySecurityDomainAID, serviceAID, appletAID, CityCode, userID, account, token,
                rqstType, serviceId, serviceCallBack);
        // The presence check runs off the main thread; its boolean chooses between opening the
        // service and downloading the component.
        checkHasCapPageTask(serviceAID, serviceId, new CheckServiceExistCallBack() {
            @Override
            public void exist(boolean complete) {
                if (complete) {// 有Cap组件
                    checkService(serviceId);

                } else {// 无cap组件,按运营商下载组件
                    // serviceAID is passed as the application AID for the download.
                    downCapPage(serviceAID, appletAID, downCAPPlugUrl);
                }
            }
        });

    }

    /**
     * 检测是否有开通过服务
     */
    public void checkService(final String ServiceId) {
        // Reads the same card file again to decide whether the card was set up before; the answer
        // selects a repeat opening or a first opening.
        checkServiceInit(serviceAID, ServiceId, new CheckServicePersonalCallBack() {
            @Override
            public void exist(boolean exist) {
                if (exist) {// 如果有Cap组件而且已开通服务则重新开通一次
                    // A repeat opening starts at 50 because it skips SEID lookup and
                    // personalization, leaving only the card number read and the confirm.
                    currentProgressing = 50;
                    serviceCallBack.onProgressing(currentProgressing);
                    openServiceRequest(activity, true, serviceCallBack);
                } else {// 有Cap组件并且未开通服务,执行第一次开通服务流程
                    // A first opening starts at 10 and goes on through SEID lookup and
                    // personalization.
                    currentProgressing = 10;
                    serviceCallBack.onProgressing(currentProgressing);
                    openServiceRequest(activity, false, serviceCallBack);
                }
            }
        });
    }

    /**
     * 检测是否有cap组件
     */
    public void checkHasCapPageTask(final String aid, final String ServiceId,
                                    final CheckServiceExistCallBack checkServiceExistCallBack) {
        // The APDU exchange runs in doInBackground, while the progress dialog opens before it and
        // closes after it on the main thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showDialog("检查服务中");
            }

            @Override
            protected String doInBackground(Void... params) {
                String simNo = "";
                try {
                    // A non-empty reply means the AID answered; an IOException leaves the reply
                    // empty, which counts as the component being absent.
                    simNo = SIMCardUtil.getInstance().sendApduCommand(aid, "00b0950c08");
                } catch (IOException e) {
                }
                return simNo;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                System.out.println("--result--检查是否有cap-->" + result);
                dismissDialog();
                // Closes the SIM channel used by the read, whether or not it returned data.
                SIMCardUtil.getInstance().closeChannel();
                boolean flag = true;
                // Example: a reply of "" gives false and sends openService to downCapPage; any
                // other text gives true and goes on to checkService.
                if (result.equals("")) {
                    flag = false;
                }
                checkServiceExistCallBack.exist(flag);
            }
        };
        task.execute();
    }

    /**
     * 初始化
     *
     * @param aid
     * @param ServiceId
     * @param checkServicePersonalCallBack
     */
    public void checkServiceInit(final String aid, final String ServiceId,
                                 final CheckServicePersonalCallBack checkServicePersonalCallBack) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Starts as FAIL so that an exception thrown by the read returns FAIL and counts
                // as not set up.
                String simNo = "1111";
                try {
                    simNo = SIMCardUtil.getInstance().sendApduCommand(aid, "00b0950c08");
                    // A reply that is empty or made of sixteen zero characters maps to FAIL,
                    // meaning not set up; any other reply maps to SCC.
                    if (!simNo.equals("") && !simNo.equals("0000000000000000")) {
                        simNo = SCC;
                    } else {
                        simNo = FAIL;
                    }
                } catch (Exception e) {
                }
                return simNo;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                SIMCardUtil.getInstance().closeChannel();
                boolean flag;
                // A null result is treated the same as FAIL.
                if (result == null || result.equals(FAIL)) {
                    flag = false;
                } else {
                    flag = true;
                }
                checkServicePersonalCallBack.exist(flag);
            }
        };
        task.execute();
    }

    /**
     * 开通服务申请
     */
    public void openServiceRequest(Activity mActivity, final boolean isPersonal,
                                   final ServiceCallBack callBack) {
        // Overwrites the callback and Activity fields, so the later steps report to whatever this
        // call passed.
        this.serviceCallBack = callBack;
        this.activity = mActivity;
        final String imei = PhoneHelper.instance(activity).getIMEI();
        final Map<String, String> params = new HashMap<String, String>();
        params.put("UserID", userID);
        params.put("Account", account);
        params.put("Token", token);
        // RqstType 1 marks this as the opening request; openServiceConfirm posts to the same URL
        // with RqstType 2.
        params.put("RqstType", "1");
        params.put("ServiceId", serviceId);
        params.put("Imei", imei);
        params.put("ThirdChannel", "");
        params.put("DeviceID", "");// 设备ID
        // The map goes through Gson into JSON text and back into an org.json JSONObject, because
        // doPostResultJson takes that type; a parse failure leaves JS null.
        Gson gson = new Gson();
        String json = gson.toJson(params);
        JSONObject JS = null;
        try {

            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyNetworkHelper.doPostResultJson(activity, ServiceUrlConstant.OPEN_SERVICE_REQUEST, JS, "申请开通服务中",
                new VolleyNetworkHelper.PostResponseCallBack() {
                    @Override
                    public void SuccResponse(String result) {
                        OpenServiceRequestResponse response = GsonTools.getData(result, OpenServiceRequestResponse.class);
                        if (response != null) {
                            // Both values must be non-empty: CenterSeq is sent back in the
                            // confirm, and both are handed to personalization.
                            if (!StringUtils.isEmpty(response.CenterSeq)
                                    && !StringUtils.isEmpty(response.Random)) {
                                CenterSeq = response.CenterSeq;
                                Random = response.Random;
                                // An already set-up card skips SEID lookup and personalization and
                                // only needs its card number read.
                                if (isPersonal) {
                                    getSIMNO(userID, account, CenterSeq);
                                } else {
                                    checkSeid();
                                }
                            } else {
                                ToastUtils.showToast(activity,
                                        activity.getString(R.string.data_exception), Toast.LENGTH_LONG);
                                // Missing fields end the flow with FAIL without sending any
                                // confirm.
                                serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
                            }
                        } else {
                            ToastUtils.showToast(activity, activity.getString(R.string.data_exception),
                                    Toast.LENGTH_LONG);
                            serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
                        }
                    }

                    @Override
                    public void ErrorResponse(String code, String msgs) {
                        ToastUtils.showToast(activity, msgs, Toast.LENGTH_LONG);
                        serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
                    }

                    @Override
                    public void NetErrorResponse() {
                        ToastUtils.showToast(activity, OPEN_SERVICE_FAIL, Toast.LENGTH_LONG);
                        serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
                    }

                    // A logout reply sends nothing to the callback, so the caller gets no result
                    // in that case.
                    @Override
                    public void LogoutResponse() {
                    }
                }, true);
    }

    /**
     * 开通服务服务确认
     *
     */
    public void openServiceConfirm(Context context, String UserID, String Account,
                                   final String simNo, final String CenterSeq, final String imei, final String operationReult,
                                   final String errorMsg, final ServiceCallBack callBack) {
        // Posted with RqstType 2 to the same URL as the opening request, carrying the card number
        // (empty on failure), CenterSeq and the outcome code.
        final Map<String, String> params = new HashMap<String, String>();
        params.put("UserID", UserID);
        params.put("Account", Account);
        params.put("RqstType", "2");
        params.put("CardNO", simNo);
        params.put("CenterSeq", CenterSeq);// 中心流水
        params.put("Imei", imei);
        params.put("OperationReult", operationReult);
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
        // The confirming text is passed only for a successful outcome; a failure confirm passes
        // null instead.
        String showMsg = SAVE_OPEN_SERVICE;
        if (!operationReult.equals(OPEN_SCC)) {
            showMsg = null;
        }
        VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.OPEN_SERVICE_REQUEST, JS, showMsg,
                new VolleyNetworkHelper.PostResponseCallBack() {
                    @Override
                    public void SuccResponse(String result) {
                        // The reported result follows the outcome the device sent, not the
                        // server's answer: a failure outcome reports errorMsg even when the server
                        // accepts the confirm.
                        if (operationReult.equals(OPEN_SCC)) {
                            callBack.result(SCC, OPEN_SERVICE_SCC);
                        } else {
                            callBack.result(FAIL, errorMsg);
                        }
                    }

                    @Override
                    public void ErrorResponse(String code, String msg) {
                        // When the server rejects a success confirm, its message is toasted and
                        // the generic failure text is reported.
                        if (operationReult.equals(OPEN_SCC)) {
                            ToastUtils.showToast(activity, msg, Toast.LENGTH_LONG);
                            callBack.result(FAIL, OPEN_SERVICE_FAIL);
                        } else {
                            callBack.result(FAIL, errorMsg);
                        }
                    }

                    @Override
                    public void NetErrorResponse() {
                        ToastUtils.showToast(activity, activity.getString(R.string.net_err),
                                Toast.LENGTH_LONG);
                        if (operationReult.equals(OPEN_SCC)) {
                            callBack.result(FAIL, OPEN_SERVICE_FAIL);
                        } else {
                            callBack.result(FAIL, errorMsg);
                        }
                    }

                    @Override
                    public void LogoutResponse() {
                    }
                }, true);
    }

    /**
     * 上传手机信息和卡片操作状态
     */
    private static void uploadCardOperationState(String UserID, String ServiceId, String state,
                                                 String msg) {
        // Wraps one record in a list and serializes it with fastjson into the single form field
        // phoneUseInfos; for example, a successful personalization sends state "2" with the text
        // built by getErrorMsg.
        final Map<String, String> params = new HashMap<String, String>();
        List<Object> newList = new ArrayList<Object>();
        Map<String, Object> subParams = new HashMap<String, Object>();
        subParams.put("userId", UserID);
        subParams.put("serviceId", ServiceId);
        subParams.put("model", ApplicationController.getInstance().getOsBuild().getModel());
        subParams.put("manufacturer", ApplicationController.getInstance().getOsBuild().getManufacturer());
        subParams.put("sdk", ApplicationController.getInstance().getOsBuild().getSdk());
        subParams.put("release", ApplicationController.getInstance().getOsBuild().getRelease());
        subParams.put("appVersion", ApplicationController.getInstance().getOsBuild().getAppVersion());
        subParams.put("state", state);
        subParams.put("remark", msg);
        subParams.put("createTime", DateUtil.getNowDate());
        newList.add(subParams);
        JSONArray jSONArray = new JSONArray(newList);
        String subStr = jSONArray.toString();
        params.put("phoneUseInfos", subStr);
        // Every response handler is empty, so the upload's outcome never affects the opening flow.
        VolleyNetworkHelper.doPostResultString(activity, ServiceUrlConstant.UPLOAD_USER_PHONE_INFO,
                params, null, new VolleyNetworkHelper.PostResponseCallBack() {
                    @Override
                    public void SuccResponse(String res) {

                    }

                    @Override
                    public void ErrorResponse(String code, String msg) {

                    }

                    @Override
                    public void NetErrorResponse() {

                    }

                    @Override
                    public void LogoutResponse() {

                    }
                }, true);
    }

    /**
     * 检查SEID,没有则按运营商获取后执行个人化
     */
    private void checkSeid() {
        String seid = "";
        // A stored SEID is reused; only when none is stored is one resolved from the operator code
        // in ApplicationController.operator, which downCapPage also writes.
        seid = SharePreferenceManager.instance().getSeId(activity);
        System.out.println("seid--->" + seid);
        if (seid == null || seid.equals("")) {
            // 电信和联通以ICCID作为SEID
            if (ApplicationController.operator.equals("0002")
                    || ApplicationController.operator.equals("0001")) {
                seid = PhoneHelper.instance(activity).getICCID();
                SharePreferenceManager.instance().saveSeId(activity, seid);
                servicePersonalization();
            } else if (ApplicationController.operator.equals("0000")) {
                getMobileSeid();

            }
        } else {
            servicePersonalization();
        }
    }

    /**
     * 获取移动SEID
     */
    private void getMobileSeid() {
        // Both AIDs are needed by GetMobileSeid; if either is null or empty, the flow ends with
        // FAIL.
        if (serviceAID != null && !serviceAID.equals("") && appletAID != null && !appletAID.equals("")) {
            sfDialog = ProgressDialogUtils.showCustomProgrssDialog(activity, "获取信息中...", true);
            GetMobileSeid.instance(activity).getSEID(serviceAID, appletAID, new MobileCAPToolCallBack() {
                @Override
                public void result(String code, String msg) {
                    if (sfDialog != null && sfDialog.isShowing()) {
                        sfDialog.dismiss();
                    }
                    // SCC goes on to personalization with the SEID read back from preferences, and
                    // 0001 ends with FAIL; any other code leaves the flow without a callback.
                    if (code.equals(SCC)) {// 移动获取SEID成功
                        String SEID = SharePreferenceManager.instance().getSeId(activity);
                        SharePreferenceManager.instance().saveSeId(activity, SEID);
                        servicePersonalization();
                    } else if (code.equals("0001")) {// 移动获取SEID失败
                        serviceCallBack.result(FAIL, "获取移动SEID失败，请从'和包'启动应用");
                    }
                }
            });

        } else {
            serviceCallBack.result(FAIL, "数据有误,开通服务失败");
        }
    }

    /**
     * 执行服务个人化(更新密钥)流程
     *
     */
    private void servicePersonalization() {
        // Personalization gets every stored field plus CenterSeq and Random from the opening
        // request, and forwards its own progress and finish events straight to the service
        // callback.
        currentProgressing = 20;
        serviceCallBack.onProgressing(currentProgressing);
        CDETicketPersonalization.instance(activity).updateKey(activity, auxiliarySecurityDomainAID, serviceAID,
                appletAID, serviceId, cityCode, userID, account, token, CenterSeq, Random,
                new PersonalizationCallBack() {
                    @Override
                    public void result(String code, String msg) {
                        personalizationOvre(code, msg);
                    }

                    @Override
                    public void progressFinished(boolean isSuccess) {
                        serviceCallBack.progressFinished(isSuccess);
                    }

                    @Override
                    public void onProgressing(int currentProgress) {
                        serviceCallBack.onProgressing(currentProgress);
                    }
                });

    }

    /**
     * 处理服务初始化回调的内容
     *
     * @param code
     * @param msg
     */
    private void personalizationOvre(String code, String msg) {
        // Closes the SIM channel left open by personalization, then either reads the card number
        // for a success confirm or sends a failure confirm carrying the code; in both cases a
        // state record is uploaded.
        int state;
        SIMCardUtil.getInstance().closeChannel();
        if (code.equals(SCC)) {// 开通服务成功
            state = 2;
            getSIMNO(userID, account, CenterSeq);
        } else {// 开通失败
            state = 1;
            String imei = PhoneHelper.instance(activity).getIMEI();
            // Example: code "6" with msg m sends outcome "6" and, once the server answers, reports
            // m followed by (错误代码:6).
            openServiceConfirm(activity, userID, account, "", CenterSeq, imei, code, msg + "(错误代码:"
                    + code + ")", serviceCallBack);
        }
        // Built on success too: there the code is SCC, which matches no listed number, so the
        // uploaded text is only 错误码:0000;错误信息:.
        String errorMsg = getErrorMsg(code);
        uploadCardOperationState(userID, serviceId, state + "", errorMsg);
    }

    /**
     * 获取错误信息
     *
     * @param code
     * @return
     */
    private String getErrorMsg(String code) {
        /**
         * 2, 获取移动SEID失败 3, 更新主控秘钥初始化卡片失败 4, 获取主控秘钥MAC失败 5,
         * 服务器返回的主控秘钥写卡MAC有误，不能用于写卡（有数据为空、或其他异常数据） 6, 主控秘钥MAC写卡失败 7, 1)
         * 更新 ：维护密钥更新或充值密钥更新或消费密钥更新或PIN重装密钥更新或PIN解锁密钥更新或TAC密钥更新，初始化卡片失败 8, 2)
         * 更新 公共信息文件或个人信息文件 ，初始化卡片失败 9, 3) 获取其他写卡秘钥或公共信息文件或个人信息文件MAC失败 10, 4)
         * 服务器返回 其他秘钥或公共信息文件或个人信息文件写卡mac有误，不能用于写卡（有数据为空、或其他异常数据） 11, 5)
         * 更新 其他秘钥或更新公共信息文件或更新个人信息文件，写卡失败 12, 获取移动SEID失败，请从和包启动应用
         */
        String msg = "错误码:" + code + ";错误信息:";
        // Appends the description for a numeric code to the prefix; for example, "4" gives
        // 错误码:4;错误信息:获取主控秘钥MAC失败, and an unlisted code keeps only the prefix.
        if (code.equals("2")) {
            msg += "获取移动SEID失败";
        } else if (code.equals("3")) {
            msg += "更新主控秘钥初始化卡片失败";
        } else if (code.equals("4")) {
            msg += "获取主控秘钥MAC失败";
        } else if (code.equals("5")) {
            msg += "服务器返回的主控秘钥写卡MAC有误，不能用于写卡（有数据为空、或其他异常数据）";
        } else if (code.equals("6")) {
            msg += "主控秘钥MAC写卡失败";
        } else if (code.equals("7")) {
            msg += "更新 ：维护密钥更新或充值密钥更新或消费密钥更新或PIN重装密钥更新或PIN解锁密钥更新或TAC密钥更新，初始化卡片失败";
        } else if (code.equals("8")) {
            msg += "更新 公共信息文件或个人信息文件 ，初始化卡片失败";
        } else if (code.equals("9")) {
            msg += "获取其他写卡秘钥或公共信息文件或个人信息文件MAC失败";
        } else if (code.equals("10")) {
            msg += "服务器返回 其他秘钥或公共信息文件或个人信息文件写卡mac有误，不能用于写卡（有数据为空、或其他异常数据）";
        } else if (code.equals("11")) {
            msg += "更新 其他秘钥或更新公共信息文件或更新个人信息文件，写卡失败";
        } else if (code.equals("12")) {
            msg += "获取移动SEID失败，请从'和包'启动应用";
        }
        return msg;
    }

    /**
     * Dialog shown while the operator 0000 SEID lookup runs; it is dismissed in that lookup's
     * callback.
     */
    SFProgrssDialog sfDialog;

    /**
     * 获取卡号方法
     *
     * @param userID
     * @param account
     */
    public void getSIMNO(final String userID, final String account, final String CenterSeq) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String simNo = "";
                try {
                    // Reads with the serviceAID field rather than a parameter. An IOException
                    // leaves the card number empty, and the confirm is sent as a failure.
                    simNo = SIMCardUtil.getInstance()
                            .sendApduCommand(serviceAID, "00b0950c08");
                } catch (IOException e) {
                }
                // Runs on the background thread; the result goes to onPostExecute on the main
                // thread.
                return simNo;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The IMEI is read on the main thread for the confirm request.
                final String imei = PhoneHelper.instance(activity).getIMEI();
                SIMCardUtil.getInstance().closeChannel();
                // An empty read sends a failure confirm with FAIL as the outcome and no card
                // number; otherwise the read text is sent as the card number with the success
                // outcome.
                if (StringUtils.isEmpty(result)) {
                    openServiceConfirm(activity, userID, account, "", CenterSeq, imei, FAIL, OPEN_SERVICE_FAIL, serviceCallBack);
                    return;
                }
                System.out.println("卡号--->" + result);
                openServiceConfirm(activity, userID, account, result, CenterSeq, imei, OPEN_SCC,
                        OPEN_SERVICE_SCC, serviceCallBack);
            }
        };
        task.execute();
    }

    /**
     * 按运营商下载cap组件
     *
     * @param appAID
     * @param appletAID
     * @param downCAPPlugUrl
     */
    public void downCapPage(String appAID, String appletAID, String downCAPPlugUrl) {
        // The detected operator code is stored in ApplicationController.operator, which checkSeid
        // reads later.
        String operator = PhoneHelper.instance(activity).getOperatorInformation();
        ApplicationController.operator = operator;
        if (operator
                .equals("0000")) {// 移动
            // Operator 0000 downloads in place through MobileCAPTool and reports through the
            // service callback, unlike the other operators, which start a separate screen.
            MobileCAPTool.instance(activity).downMobileCap(appAID, appletAID, new MobileCAPToolCallBack() {
                @Override
                public void result(String code, String msg) {
                    if (code.equals(SCC)) {
                        serviceCallBack.result(DOWN_CAP_SCC, msg);
                    } else {
                        serviceCallBack.result(code, msg);
                    }
                }
            });
        } else if (operator
                .equals("0002")) {// 电信
            try {
                String classPath = "com.zalletia.electronicTicket.activity.DownTelecomCapActivity";
                // The download screen is loaded by class name at run time; if it can't be found or
                // started, a toast is shown and the service callback is not called.
                Class<?> targetActivity = Class.forName(classPath);
                Intent intent = new Intent(activity, targetActivity);
                intent.putExtra("down_cap_plug_url", downCAPPlugUrl);
                activity.startActivityForResult(intent, REQUEST_CODE);
            } catch (Exception e) {
                ToastUtils.showToast(activity, "启动应用下载组件失败", Toast.LENGTH_LONG);
                System.out.println("e--->" + e.getMessage());
            }
        } else if (operator
                .equals("0001")) {// 联通
            try {
                String classPath = "com.zalletia.electronicTicket.activity.DownUnicomCAPActivity";
                Class<?> targetActivity = Class.forName(classPath);
                Intent intent = new Intent(activity, targetActivity);
                // The phone number comes from the device, with the stored account used when the
                // number is empty.
                String phone = PhoneHelper.instance(activity).getPhoneNumber();
                if (StringUtils.isEmpty(phone)) {
                    phone = SharePreferenceManager.instance().getAccount(activity);
                } else {
                    try {
                        // Keeps the last 11 characters: a 14-character number drops its first 3,
                        // and a number shorter than 11 makes substring throw and is sent
                        // unchanged.
                        phone = phone.substring(phone.length() - 11, phone.length());
                    } catch (Exception e) {

                    }
                }
                intent.putExtra("PHONE", phone);
                activity.startActivityForResult(intent, REQUEST_CODE);
            } catch (ClassNotFoundException e) {
                // Only a missing class is caught here; the toast is shown and no result reaches
                // the service callback.
                ToastUtils.showToast(activity, "启动应用下载组件失败", Toast.LENGTH_LONG);
                System.out.println("e--->" + e.getMessage());
            }
        } else {// 未知
            // An unrecognised operator code ends the flow through a dialog whose confirm button
            // reports FAIL.
            showNoticeDialog(FAIL, UNKNOW_SIM_STATE);
        }
    }

    private void showNoticeDialog(final String code, final String msg) {
        // Confirming reports FAIL with the message to the service callback; cancelling reports
        // nothing.
        MyDialog.showMsgDialog(activity, null, msg, false, false, new MyDialog.DialogBtnCallBack() {

            @Override
            public void confirmCallBack() {
                serviceCallBack.result(FAIL, msg);
            }

            @Override
            public void cancelCallBack() {
            }
        });
    }

    public void closeService() {

    }

    private void showDialog(String msg) {
        // Stores the dialog in the static field so dismissDialog can hide it after the background
        // read.
        m_customProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(activity, msg, true);
    }

    private void dismissDialog() {
        ProgressDialogUtils.hideCustomProgressDialog(m_customProgrssDialog);
        m_customProgrssDialog = null;
    }

}
