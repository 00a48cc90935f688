/*
 * Opens a card-based service on the phone's SIM by chaining asynchronous steps. openService stores
 * the request data in the singleton and reads the applet on a background task. If the applet is
 * missing, it starts an operator-specific component download. If the applet is present, it checks
 * whether the card is already personalized. It then asks the server to open the service, getting
 * CenterSeq and Random. A personalized card goes straight to reading the card number. Otherwise
 * the SEID is ensured, MianYangPersonalization writes the card, and the outcome is confirmed to
 * the server and reported as device usage info. Every step reads the fields set by savaData and
 * the static activity, so openService (or savaData) must run before checkService or
 * openServiceRequest.
 */
package com.pelberex.onekiss.city.mianyang;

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
import com.pelberex.onekiss.util.MyLog;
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
 * Lazily created singleton whose fields carry one open-service flow at a time; a second flow
 * started before the first ends overwrites the same fields.
 */
public class MYServiceProcessing {
    /**
     * Result codes passed to ServiceCallBack.result; DOWN_CAP_SCC marks a finished component
     * download, not an opened service.
     */
    public static final String SCC = "0000";
    public static final String FAIL = "1111";
    public static final String DOWN_CAP_SCC = "2222";

    /**
     * The static activity below is replaced by instance, savaData and openServiceRequest, so
     * dialogs, toasts and the static upload use whichever Activity was passed last.
     */
    private static MYServiceProcessing instance;
    // 之前Activity传进来的对象
    public static Activity activity;

    private static final String ONE = "1";
    private static final String TWO = "2";
    // 开通服务返回
    private static final String OPEN_SCC = "0";
    /**
     * User-facing result texts sent through the callback; OPEN_SCC above is the operationReult
     * value that openServiceConfirm treats as success.
     */
    private static final String OPEN_SERVICE_SCC = "开通服务成功";
    private static final String OPEN_SERVICE_FAIL = "开通服务失败";
    private static final String SAVE_OPEN_SERVICE = "开通服务确认中";

    private static final String NOTICE = "该服务暂不支持联通用户,敬请期待!";
    private static final String UNKNOW_SIM_STATE = "SIM卡运营商未知,请检查!";

    /**
     * Set by savaData and read later by the asynchronous steps, which take no arguments for them.
     */
    private String appletAID;
    private String serviceAID;
    private String auxiliarySecurityDomainAID;
    private String serviceId;
    private String cityCode;
    private String userID;
    private String account;
    private String token;

    public static final String DOWN_CAP_PLUG_URL = "downCAPPlugUrl";
    public final static int REQUEST_CODE = 10;

    private final String DATA_ERROR = "数据有误";

    private ServiceCallBack serviceCallBack;
    /**
     * Progress percentage pushed to the callback: 10 or 50 after the personalization check, then
     * 20 when personalization starts.
     */
    private int currentProgressing;

    /**
     * Filled only by a successful openServiceRequest response; servicePersonalization and getSIMNO
     * send these values, so both stay empty until that response arrives.
     */
    private String CenterSeq = "";
    private String Random = "";

    /**
     * Synchronized so concurrent first calls create one instance; every call also replaces the
     * shared activity, even when the instance already exists.
     */
    public static synchronized MYServiceProcessing instance(Activity ac) {
        if (instance == null) {
            instance = new MYServiceProcessing();
        }
        activity = ac;
        return instance;
    }

    private MYServiceProcessing() {
        currentProgressing = 0;
    }

    /**
     * Copies the request data into the singleton; rqstType is accepted but not stored.
     */
    public void savaData(Activity ac,
                         String auxiliarySecurityDomainAID,
                         String serviceAID,
                         String appletAID,
                         String CityCode,
                         String userID,
                         String account,
                         String token,
                         String rqstType,
                         String serviceId,
                         ServiceCallBack serviceCallBack) {
        activity = ac;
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

    public void openService(final Activity ac,
                            final String downCAPPlugUrl,
                            final String auxiliarySecurityDomainAID,
                            final String serviceAID,
                            final String appletAID,
                            final String CityCode,
                            final String userID,
                            final String account,
                            final String token,
                            final String rqstType,
                            final String serviceId,
                            final ServiceCallBack callBack) {

        // Data is saved first because the nested callbacks read serviceAID, serviceCallBack and
        // the other fields, not the arguments.
        savaData(ac, auxiliarySecurityDomainAID, serviceAID, appletAID,
                CityCode, userID, account, token, rqstType, serviceId, callBack);

        // 是否有应用
        checkHasCapPageTask(this.serviceAID, serviceId, new CheckServiceExistCallBack() {
            @Override
            public void exist(boolean complete) {
                // Applet present: go on to the personalization check; absent: download the
                // component, and the flow ends there without opening the service.
                if (complete) {
                    checkService(serviceId);
                } else {
                    downCapPage(serviceAID, appletAID, downCAPPlugUrl);
                }
            }
        });
    }

    /**
     * Same read as the applet check, but here an all-zero reply counts as not personalized, so the
     * two checks differ only in how the reply is judged.
     */
    public void checkService(String ServiceId) {
        // 是否已经个人化
        checkServiceInit(serviceAID, ServiceId, new CheckServicePersonalCallBack() {
            @Override
            public void exist(boolean complete) {
                // A personalized card skips SEID lookup and personalization, hence the higher
                // starting progress of 50 against 10.
                if (complete) {
                    currentProgressing = 50;
                    serviceCallBack.onProgressing(currentProgressing);
                    openServiceRequest(MYServiceProcessing.activity, true, serviceCallBack);
                } else {
                    // 如果是第一次个人化
                    currentProgressing = 10;
                    serviceCallBack.onProgressing(currentProgressing);
                    openServiceRequest(MYServiceProcessing.activity, false, serviceCallBack);
                }
            }
        });
    }

    /**
     * 是否有cap
     */
    public void checkHasCapPageTask(final String aid, final String ServiceId, final CheckServiceExistCallBack checkServiceExistCallBack) {
        // Runs the card read off the UI thread; onPreExecute and onPostExecute run on the UI
        // thread, so the progress dialog is shown and dismissed there.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // 开启进度条
                showDialog("检查服务中");
            }

            @Override
            protected String doInBackground(Void... params) {
                String simNo = "";
                try {
                    // An IOException leaves simNo as the empty string, so a failed read is
                    // reported the same as a missing applet.
                    simNo = SIMCardUtil.getInstance().sendApduCommand(aid, "00b0950c08");
                } catch (IOException e) {
                }
                return simNo;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                System.out.println("--result--检查是否有cap-->" + result);

                // 关闭进度条
                dismissDialog();

                // The channel is closed before the callback fires, so the next step opens its own
                // channel for its read.
                SIMCardUtil.getInstance().closeChannel();

                boolean flag = true;
                // Any non-empty reply, including all zeros, counts as the applet being present;
                // for example "0000000000000000" gives true here.
                if (result.equals("")) {
                    flag = false;
                }

                checkServiceExistCallBack.exist(flag);
            }
        };
        task.execute();
    }

    /**
     * 检测服务是否已经开通
     */
    public void checkServiceInit(final String aid, final String ServiceId, final CheckServicePersonalCallBack checkServicePersonalCallBack) {
        // No progress dialog here; the one from the applet check has already been dismissed.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    String simNo = SIMCardUtil.getInstance().sendApduCommand(aid, "00b0950c08");
                    // Empty or sixteen-zero replies map to FAIL; any other reply maps to SCC, and
                    // any exception also maps to FAIL.
                    if (simNo.equals("") || simNo.equals("0000000000000000")) {
                        return FAIL;
                    } else {
                        return SCC;
                    }
                } catch (Exception e) {
                    return FAIL;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // onPostExecute converts the string result to a boolean; null or FAIL gives false,
                // so checkService sends the card through first-time personalization.
                SIMCardUtil.getInstance().closeChannel();

                boolean flag = true;

                if (result == null || result.equals(FAIL)) {
                    flag = false;
                }

                checkServicePersonalCallBack.exist(flag);
            }
        };
        task.execute();
    }

    /**
     * 开通服务
     */
    public void openServiceRequest(final Activity mActivity, final boolean isPersonal, final ServiceCallBack callBack) {
        // Re-assigns callback and activity so later steps in this chain use the values given here.
        serviceCallBack = callBack;
        activity = mActivity;

        // Builds the open request with RqstType "1"; the confirm step posts to the same URL with
        // RqstType "2".
        String imei = PhoneHelper.instance(activity).getIMEI();
        Map<String, String> params = new HashMap<String, String>();
        params.put("UserID", userID);
        params.put("Account", account);
        params.put("Token", token);
        params.put("RqstType", "1");
        params.put("ServiceId", serviceId);
        params.put("Imei", imei);
        // 第三方渠道号
        params.put("ThirdChannel", "");
        // 设备号
        params.put("DeviceID", "");

        Gson gson = new Gson();
        String json = gson.toJson(params);
        JSONObject JS = null;
        try {
            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The params map goes through Gson to a JSON string and then into an org.json object,
        // because doPostResultJson takes a JSONObject.
        VolleyNetworkHelper.doPostResultJson(activity, ServiceUrlConstant.OPEN_SERVICE_REQUEST, JS, "申请开通服务中", new VolleyNetworkHelper.PostResponseCallBack() {
            @Override
            public void SuccResponse(String result) {
                OpenServiceRequestResponse response = GsonTools.getData(result, OpenServiceRequestResponse.class);
                if (response != null) {
                    // Both CenterSeq and Random must be non-empty; either one missing ends the
                    // flow with FAIL before any card access.
                    if (StringUtils.isEmpty(response.CenterSeq) || StringUtils.isEmpty(response.Random)) {
                        ToastUtils.showToast(activity, activity.getString(R.string.data_exception), Toast.LENGTH_LONG);
                        serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
                    } else {
                        CenterSeq = response.CenterSeq;
                        Random = response.Random;
                        // Branch chosen by checkService: true reads the card number and confirms,
                        // false makes sure an SEID exists and then personalizes.
                        if (isPersonal) {
                            // 如果是个人化过的单独去获取卡号
                            getSIMNO(userID, account, CenterSeq);
                        } else {
                            checkSeid();
                        }
                    }
                } else {
                    ToastUtils.showToast(activity, activity.getString(R.string.data_exception), Toast.LENGTH_LONG);
                    serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
                }
            }

            @Override
            public void ErrorResponse(String code, String msgs) {
                // Server and network errors both end the flow with FAIL; LogoutResponse does
                // nothing, so the callback is never called on that path.
                ToastUtils.showToast(activity, msgs, Toast.LENGTH_LONG);
                serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
            }

            @Override
            public void NetErrorResponse() {
                ToastUtils.showToast(activity, OPEN_SERVICE_FAIL, Toast.LENGTH_LONG);
                serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
            }

            @Override
            public void LogoutResponse() {
            }
        }, true);
    }

    /**
     * 开通服务确认
     *
     * @param context
     * @param UserID
     * @param Account
     * @param simNo
     * @param centerSeq
     * @param imei
     * @param operationReult
     * @param errorMsg
     * @param callBack
     */
    public void openServiceConfirm(final Context context, final String UserID, final String Account,
                                   String simNo, String centerSeq, String imei, final String operationReult, final String errorMsg,
                                   final ServiceCallBack callBack) {
        // Reports the final outcome; the server's reply does not change it, and only the success
        // branch can yield SCC.
        Map<String, String> params = new HashMap<String, String>();
        params.put("UserID", UserID);
        params.put("Account", Account);
        // CardNO is empty on every failure path; only getSIMNO's successful read sends a real card
        // number.
        params.put("RqstType", "2");
        // 卡号
        params.put("CardNO", simNo);
        params.put("CenterSeq", centerSeq);
        params.put("Imei", imei);
        // 返回结果(0:成功 非0：失败)
        params.put("OperationReult", operationReult);
        // 第三方渠道号
        params.put("ThirdChannel", "");
        params.put("SessionID", "");

        Gson gson = new Gson();
        String json = gson.toJson(params);
        JSONObject JS = null;
        try {
            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The waiting message is shown only when reporting success; failure reports pass null and
        // run without that text.
        String showMsg = SAVE_OPEN_SERVICE;
        if (!operationReult.equals(OPEN_SCC)) {
            showMsg = null;
        }
        VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.OPEN_SERVICE_REQUEST, JS, showMsg, new VolleyNetworkHelper.PostResponseCallBack() {
            @Override
            public void SuccResponse(String result) {
                // For example, getSIMNO passes operationReult "0" and the callback gets SCC, while
                // a personalization code such as "5" gets FAIL with the caller's errorMsg.
                if (operationReult.equals(OPEN_SCC)) {
                    callBack.result(SCC, OPEN_SERVICE_SCC);
                } else {
                    callBack.result(FAIL, errorMsg);
                }
            }

            @Override
            public void ErrorResponse(String code, String msg) {
                // With a success result and a server error, a toast is shown and the callback
                // gets FAIL.
                if (operationReult.equals(OPEN_SCC)) {
                    ToastUtils.showToast(activity, msg, Toast.LENGTH_LONG);
                    callBack.result(FAIL, OPEN_SERVICE_FAIL);
                } else {
                    callBack.result(FAIL, errorMsg);
                }
            }

            @Override
            public void NetErrorResponse() {
                // On a network error the callback still gets FAIL; a failing outcome keeps its own
                // errorMsg rather than the generic text.
                ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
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
     * 功能描述：上传手机功能信息
     *
     * @return: void
     */
    private static void uploadCardOperationState(String UserID, String ServiceId, String state, String msg) {
        // Static method, so it relies on the static activity set by earlier calls for its network
        // context.
        Map<String, String> params = new HashMap<String, String>();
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
        // Sends a single record wrapped in a one-element list and serialized with fastjson as the
        // form field phoneUseInfos.
        params.put("phoneUseInfos", new JSONArray(newList).toString());

        // All four response handlers are empty, so the upload result never affects the
        // open-service outcome.
        VolleyNetworkHelper.doPostResultString(activity, ServiceUrlConstant.UPLOAD_USER_PHONE_INFO, params, null, new VolleyNetworkHelper.PostResponseCallBack() {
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
     * 检查SEID是不是还存在，如果不存在则重新获取
     */
    private void checkSeid() {
        // 如果没有seid则从新获取
        String seid = SharePreferenceManager.instance().getSeId(activity);
        System.out.println("seid--->" + seid);
        // A stored SEID is reused as is; only a null or empty value triggers a new lookup.
        if (seid == null || seid.equals("")) {
            // Operator code comes from the static ApplicationController.operator, which
            // downCapPage also assigns; for "0001" and "0002" the ICCID is saved as the SEID.
            if (ApplicationController.operator.equals("0002") || ApplicationController.operator.equals("0001")) {
                // 电信和联通读取SIM卡里面SIM卡编号作为SEID
                seid = PhoneHelper.instance(activity).getICCID();
                SharePreferenceManager.instance().saveSeId(activity, seid);
                servicePersonalization();
            } else if (ApplicationController.operator.equals("0000")) {
                // 移动需要重新获取SEID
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
        System.out.println("serviceAID---->" + serviceAID);
        System.out.println("appletAID---->" + appletAID);
        // Both AIDs are needed for the lookup; if either is null or empty the flow ends with FAIL
        // and the DATA_ERROR text.
        if (serviceAID == null || serviceAID.equals("") || appletAID == null || appletAID.equals("")) {
            serviceCallBack.result(FAIL, DATA_ERROR + ",开通服务失败");
        } else {
            GetMobileSeid.instance(activity).getSEID(serviceAID, appletAID, new MobileCAPToolCallBack() {
                @Override
                public void result(String code, String msg) {
                    // On "0000" the value GetMobileSeid stored is read back and personalization
                    // starts; on "0001" the flow ends with FAIL.
                    if (code.equals("0000")) {
                        String SEID = SharePreferenceManager.instance().getSeId(activity);
                        SharePreferenceManager.instance().saveSeId(activity, SEID);
                        servicePersonalization();
                    } else if (code.equals("0001")) {
                        serviceCallBack.result(FAIL, "获取移动SEID失败，请从'和包'启动应用");
                    }
                }
            });
        }
    }

    // 个人化
    private void servicePersonalization() {
        // Sets progress to 20 before the personalization tool takes over and pushes its own
        // progress values through onProgressing below.
        currentProgressing = 20;
        serviceCallBack.onProgressing(currentProgressing);
        // 获取个人化指令 open服务
        MianYangPersonalization.instance().personal(activity, auxiliarySecurityDomainAID, serviceAID, cityCode, userID, account, CenterSeq, Random, new PersonalizationCallBack() {
            // Every personalization result goes to personalizationOvre; progress and finished
            // events are only passed through to the caller.
            @Override
            public void result(String code, String msg) {
                MyLog.print("绵阳一卡通个人化返回--->" + code + "---msg--->" + msg);
                // 个人化完毕后调用消息处理类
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

    // 个人化完毕后调用消息处理类
    private void personalizationOvre(String code, String msg) {
        // Closes the channel used during personalization before getSIMNO opens a new one for its
        // read.
        SIMCardUtil.getInstance().closeChannel();
        // The state is sent as text, "2" for success and "1" for failure, in the usage upload
        // below.
        int state = 1;// 1：失败 2：成功

        // 个人化完毕后调用
        if (code.equals("0000")) {
            // 个人化成功后获取card号码
            state = 2;
            getSIMNO(userID, account, CenterSeq);
        } else {// 失败时上报服务器
            state = 1;
            String imei = PhoneHelper.instance(activity).getIMEI();
            // Error text gets the code appended, for example msg "写卡失败" with code "6" becomes
            // "写卡失败(错误代码:6)"; the raw code is sent as operationReult.
            msg += "(错误代码:" + code + ")";
            openServiceConfirm(activity, userID, account, "", CenterSeq, imei, code, msg, serviceCallBack);
        }

        // 根据 结果信息 获取错误信息字符串
        String errorMsg = getErrorMsg(code);
        // Runs for both outcomes right after the branch has started its own asynchronous work; on
        // success getErrorMsg("0000") gives only the prefix with no text after it.
        uploadCardOperationState(userID, serviceId, state + "", errorMsg);
    }

    /**
     * 获取卡号接口
     *
     * @param userID
     * @param account
     * @param CenterSeq
     */
    public void getSIMNO(final String userID, final String account, final String CenterSeq) {
        // Reads the card number from the service applet and then calls openServiceConfirm either
        // way; this is the last card step of every successful path.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String simNo = "";
                try {
                    // Uses the stored serviceAID field, not a parameter; an IOException returns
                    // null, which the empty check below treats as a failed read.
                    simNo = SIMCardUtil.getInstance().sendApduCommand(serviceAID, "00b0950c08");
                } catch (IOException e) {
                    return null;
                }
                return simNo;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                SIMCardUtil.getInstance().closeChannel();
                String imei = PhoneHelper.instance(activity).getIMEI();
                // A null or empty number is reported as FAIL; since "1111" is not OPEN_SCC, the
                // callback gets FAIL with OPEN_SERVICE_FAIL.
                if (StringUtils.isEmpty(result)) {
                    openServiceConfirm(activity, userID, account, "", CenterSeq, imei, FAIL, OPEN_SERVICE_FAIL, serviceCallBack);
                    return;
                }
                System.out.println("卡号--->" + result);
                // A non-empty read is reported as success with the number as CardNO, so the
                // callback gets SCC once the server replies.
                openServiceConfirm(activity, userID, account, result, CenterSeq, imei, OPEN_SCC, OPEN_SERVICE_SCC, serviceCallBack);
            }
        };
        task.execute();
    }

    /**
     * 功能描述：获取错误信息
     *
     * @return String
     */
    private String getErrorMsg(String code) {
        // Maps personalization codes "2" to "12" to text after a fixed prefix; any other code,
        // such as "0000" or "13", returns the prefix alone.
        String msg = "错误码:" + code + ";错误信息:";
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
     * 关闭服务
     */
    public void closeService() {
    }

    /**
     * Static so that showDialog and dismissDialog share it across calls; it is nulled after
     * hiding.
     */
    private static SFProgrssDialog m_customProgrssDialog = null;

    private void showDialog(String msg) {
        m_customProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(activity, msg, true);
    }

    private void dismissDialog() {
        ProgressDialogUtils.hideCustomProgressDialog(m_customProgrssDialog);
        m_customProgrssDialog = null;
    }

    // 按运营商下载组件
    private void downCapPage(String appAID, String appletAID, String downCAPPlugUrl) {
        // Stores the detected operator in ApplicationController.operator, where checkSeid reads it
        // later.
        String operator = PhoneHelper.instance(activity).getOperatorInformation();
        ApplicationController.operator = operator;
        // "0000" downloads the component through MobileCAPTool; success is reported as
        // DOWN_CAP_SCC, and any other code is passed through as is.
        if (operator.equals("0000")) {
            MobileCAPTool.instance(activity).downMobileCap(appAID, appletAID, new MobileCAPToolCallBack() {
                @Override
                public void result(String code, String msg) {
                    if (code.equals("0000")) {
                        serviceCallBack.result(DOWN_CAP_SCC, msg);
                    } else {
                        serviceCallBack.result(code, msg);
                    }
                }
            });
        } else if (operator.equals("0002")) {
            // 电信
            try {
                // The download screen is looked up by class name at runtime; any failure here is
                // shown as a toast, and the callback is not called.
                Class cls = Class.forName("com.pelberex.onekiss.activity.DownTelecomCapActivity");
                Intent intent = new Intent(activity, cls);
                intent.putExtra(DOWN_CAP_PLUG_URL, downCAPPlugUrl);
                // The result returns to the caller Activity's onActivityResult with REQUEST_CODE
                // 10, and the component URL travels in the DOWN_CAP_PLUG_URL extra.
                activity.startActivityForResult(intent, REQUEST_CODE);
            } catch (Exception e) {
                ToastUtils.showToast(activity, "启动应用下载组件失败", Toast.LENGTH_LONG);
                System.out.println("e--->" + e.getMessage());
            }
        } else if (operator.equals("0001")) {
            // The remaining operator cases show a notice and end with FAIL: "0001" gets the
            // unsupported-operator text, and any other value the unknown-SIM text.
            showNoticeDialog(FAIL, NOTICE);
        } else {
            showNoticeDialog(FAIL, UNKNOW_SIM_STATE);
        }

    }

    /**
     * The callback fires only when the user confirms; cancel does nothing, and the code parameter
     * is not used, since FAIL is always sent.
     */
    private void showNoticeDialog(final String code, final String msg) {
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
}
