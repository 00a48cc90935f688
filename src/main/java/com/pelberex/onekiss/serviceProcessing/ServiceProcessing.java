/*
 * Opens a card-based service in several asynchronous steps and reports one outcome through a
 * ServiceCallBack, as a code and a message. openService first reads from the service applet on the
 * SIM. An empty read leads to a CAP download for the detected carrier; otherwise a second read
 * decides whether the applet is personalized. Both paths reach openServiceRequest, which gets
 * CenterSeq and Random from the server, updates keys when needed, then reads the card number in
 * getSIMNO and confirms with openServiceConfirm. The singleton keeps the context, callback and
 * request values in fields between these steps, so one opening should finish before the next
 * starts.
 */
package com.pelberex.onekiss.serviceProcessing;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.OpenServiceRequestResponse;
import com.pelberex.onekiss.capPersonalization.ETicketPersonalization;
import com.pelberex.onekiss.capPersonalization.ETicketPersonalizationCallBack;
import com.pelberex.onekiss.mobileCAP.MobileCAPTool;
import com.pelberex.onekiss.mobileCAP.MobileCAPToolCallBack;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.telecomCAP.TelecomCAPTool;
import com.pelberex.onekiss.telecomCAP.TelecomCAPToolCallBack;
import com.pelberex.onekiss.util.GsonTools;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance, so every step reads the fields set by the most recent savaData and instance
 * call.
 */
public class ServiceProcessing {
    private static ServiceProcessing instance;
    /**
     * Used for dialogs, toasts, the IMEI lookup and personalization. It is replaced on every
     * instance(...) and savaData call, so it refers to the latest caller.
     */
    private static Context activity;


    /**
     * Kept so that dismissDialog hides the same progress dialog that showDialog opened.
     */
    private static SFProgrssDialog m_customProgrssDialog = null;

    private final String OPEN_SERVICE_SCC = "开通服务成功";
    private final String OPEN_SERVICE_FAIL = "开通服务失败";
    private final String SAVE_OPEN_SERVICE = "开通服务确认中";


    private final String NOTICE = "该服务暂不支持联通用户,敬请期待!";
    private final String UNKNOW_SIM_STATE = "SIM卡运营商未知,请检查!";

    /**
     * Result codes passed to ServiceCallBack. The CAP and personalization callbacks are also
     * checked against SCC before the flow goes on.
     */
    public static final String FAIL = "1111";
    public static final String SCC = "0000";
    /**
     * Sent as OperationReult in the confirm request.
     */
    private static final String OPEN_SCC = "0";


    private static final String ONE = "1";
    private static final String TWO = "2";
    /**
     * Filled from the server reply in openServiceRequest, then read later by
     * ServicePersonalization and getSIMNO. Both stay empty until a reply carrying both values
     * arrives.
     */
    private String CenterSeq = "";
    private String Random = "";

    private String auxiliarySecurityDomainAID;
    private String serviceAID;

    private String CityCode;
    private String userID;
    private String account;
    private String token;
    private String rqstType;
    private String serviceId;


    /**
     * Creates the instance lazily under the class lock. The context argument is stored even when
     * the instance already exists.
     */
    public static synchronized ServiceProcessing instance(
            Context ac) {
        if (instance == null) {
            instance = new ServiceProcessing();
        }
        activity = ac;
        return instance;
    }


    /**
     * Copies the request values into the singleton so the asynchronous callbacks that follow can
     * reach them without passing them on. A later call overwrites them.
     */
    private void savaData(Context ac, String auxiliarySecurityDomainAID, String serviceAID,
                          String CityCode, String userID, String account, String token, String rqstType, String serviceId, ServiceCallBack serviceCallBack) {
        activity = ac;

        this.auxiliarySecurityDomainAID = auxiliarySecurityDomainAID;
        this.serviceAID = serviceAID;

        this.CityCode = CityCode;
        this.userID = userID;
        this.account = account;
        this.token = token;
        this.rqstType = rqstType;
        this.serviceId = serviceId;
        this.serviceCallBack = serviceCallBack;
    }

    private ServiceCallBack serviceCallBack;

    private ServiceProcessing() {
    }


    //开通服务接口
    public void openService(Context ac, String downCAPPlugUrl, String auxiliarySecurityDomainAID, String serviceAID,
                            String CityCode, String userID, String account, String token, String rqstType, String serviceId, ServiceCallBack serviceCallBack) {

        // Must run before the checks below, because every later step reads serviceAID, the user
        // fields and serviceCallBack from the instance.
        savaData(ac, auxiliarySecurityDomainAID, serviceAID, CityCode, userID, account, token, rqstType, serviceId, serviceCallBack);

        // An empty read means the applet is not on the card, so the CAP package is downloaded;
        // otherwise the personalization state is checked.
        checkHasCapPageTask(new CheckServiceExistCallBack() {
            @Override
            public void exist(boolean complete) {
                if (complete) {
                    checkService();
                } else {
                    downCapPage(downCAPPlugUrl);
                }
            }
        });

    }


    /**
     * If the applet is personalized, the server request is followed directly by reading the card
     * number. If not, the request is followed by the key update.
     */
    private void checkService() {
        checkServiceInit(serviceAID, new CheckServicePersonalCallBack() {
            @Override
            public void exist(boolean complete) {
                if (complete) {
                    openServiceRequest(true);
                } else {
                    openServiceRequest(false);
                }
            }
        });
    }


    /**
     * Runs the read off the main thread while a progress dialog is shown. It then hides the dialog
     * and reports true for any non-empty reply.
     */
    private void checkHasCapPageTask(final CheckServiceExistCallBack checkServiceExistCallBack) {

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
                    // Any exception leaves simNo empty, which the post step treats the same as a
                    // missing applet.
                    simNo = SIMCardUtil.getInstance().sendApduCommand(serviceAID, "00b0950c08");
                } catch (Exception e) {

                }
                return simNo;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                dismissDialog();

                // The SIM channel is closed after each read, on the main thread, whatever the
                // result.
                SIMCardUtil.getInstance().closeChannel();
                boolean flag = true;
                if (result.equals("")) {
                    flag = false;
                }
                checkServiceExistCallBack.exist(flag);
            }
        };
        task.execute();
    }

    /**
     * Uses the same read command as the existence check, but maps the reply to SCC or FAIL and
     * reports false for FAIL. It shows no dialog.
     */
    public void checkServiceInit(final String aid, final CheckServicePersonalCallBack checkServicePersonalCallBack) {


        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String simNo;
                try {
                    simNo = SIMCardUtil.getInstance().sendApduCommand(aid, "00b0950c08");

                    // An empty reply or "0000000000000000" becomes FAIL, which gives exist(false)
                    // and then openServiceRequest(false). Any other reply becomes SCC, which gives
                    // exist(true).
                    if (simNo.equals("") || simNo.equals("0000000000000000")) {
                        simNo = FAIL;
                    } else
                        simNo = SCC;
                } catch (Exception e) {
                    simNo = FAIL;
                }
                return simNo;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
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
     * Posts the first opening request with a progress message. isPersonal picks the step that runs
     * after a valid reply.
     */
    private void openServiceRequest(final boolean isPersonal) {

        String imei = PhoneHelper.instance(activity).getIMEI();

        Map<String, String> params = new HashMap<>();
        params.put("UserID", userID);
        params.put("Account", account);
        params.put("Token", token);
        // RqstType is always "1" here, not the stored rqstType. openServiceConfirm sends "2" to
        // the same URL.
        params.put("RqstType", ONE);
        params.put("ServiceId", serviceId);
        params.put("Imei", imei);


        // The map is serialized by Gson and parsed again into the JSONObject that the network
        // helper takes.
        Gson gson = new Gson();
        String json = gson.toJson(params);

        JSONObject JS = null;
        try {
            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyNetworkHelper.doPostResultJson(activity, ServiceUrlConstant.OPEN_SERVICE_REQUEST, JS, "申请开通服务中", new VolleyNetworkHelper.PostResponseCallBack() {
            @Override
            public void SuccResponse(String result) {

                OpenServiceRequestResponse response = GsonTools.getData(result, OpenServiceRequestResponse.class);
                if (response != null) {
                    // Both values are needed later: CenterSeq goes into the confirm request, and
                    // both go to personalization. A reply missing either one ends the opening with
                    // FAIL.
                    if (StringUtils.isEmpty(response.CenterSeq) || StringUtils.isEmpty(response.Random)) {
                        ToastUtils.showToast(activity, activity.getString(R.string.data_exception), Toast.LENGTH_LONG);
                        serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
                    } else {
                        CenterSeq = response.CenterSeq;
                        Random = response.Random;
                        // With true, the applet is already personalized, so the card number is
                        // read now. With false, keys are updated first, and the number is read
                        // only if that succeeds.
                        if (isPersonal) {
                            getSIMNO(userID, account, CenterSeq);
                        } else {
                            ServicePersonalization(auxiliarySecurityDomainAID, serviceAID, CityCode, userID, account, token,
                                    rqstType, serviceId);
                        }

                    }
                } else {
                    ToastUtils.showToast(activity, activity.getString(R.string.data_exception), Toast.LENGTH_LONG);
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
        });

    }

    //开通服务确认
    public void openServiceConfirm(Context context, final String UserID, String Account, String simNo, String centerSeq, String imei, final ServiceCallBack callBack) {

        // Second request to the same URL with RqstType "2". It carries the card number read from
        // the SIM and the CenterSeq from the first reply. Any success reply is reported as SCC
        // without parsing its body, and results go to the callBack argument.
        Map<String, String> params = new HashMap<>();
        params.put("UserID", UserID);
        params.put("Account", Account);
        params.put("RqstType", TWO);
        params.put("CardNO", simNo);
        params.put("CenterSeq", centerSeq);
        params.put("Imei", imei);
        params.put("OperationReult", OPEN_SCC);

        Gson gson = new Gson();
        String json = gson.toJson(params);

        JSONObject JS = null;
        try {
            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.OPEN_SERVICE_REQUEST, JS, SAVE_OPEN_SERVICE, new VolleyNetworkHelper.PostResponseCallBack() {
            @Override
            public void SuccResponse(String result) {
                callBack.result(SCC, OPEN_SERVICE_SCC);
            }

            @Override
            public void ErrorResponse(String code, String msg) {
                ToastUtils.showToast(activity, msg, Toast.LENGTH_LONG);
                callBack.result(FAIL, OPEN_SERVICE_FAIL);
            }

            @Override
            public void NetErrorResponse() {
                ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
                callBack.result(FAIL, OPEN_SERVICE_FAIL);
            }
        });
    }

    public void closeService() {
        //关闭服务
    }


    /**
     * Passes the stored CenterSeq and Random, set by openServiceRequest, to ETicketPersonalization
     * for the key update.
     */
    private void ServicePersonalization(String auxiliarySecurityDomainAID, String serviceAID,
                                        String CityCode, final String userID, final String account, String token, String rqstType, String serviceId) {

        ETicketPersonalization.instance(activity).updateKey(activity, auxiliarySecurityDomainAID, serviceAID, CityCode, userID, account, token, CenterSeq, Random, new ETicketPersonalizationCallBack() {
            @Override
            public void result(String code, String msg) {
                // On SCC the card number is read and confirmed. Any other code and message are
                // passed to the caller unchanged.
                if (code.equals(SCC)) {

                    getSIMNO(userID, account, CenterSeq);
                } else {

                    serviceCallBack.result(code, msg);
                }

            }
        });

    }

    /**
     * Reads the card number from the service applet in the background. When the reply is not
     * empty, the opening is confirmed with that number and the IMEI.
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
                    // A thrown exception leaves simNo empty, which the post step turns into FAIL.
                    simNo = SIMCardUtil.getInstance().sendApduCommand(serviceAID, "00b0950c08");
                } catch (Exception e) {

                }
                return simNo;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                SIMCardUtil.getInstance().closeChannel();
                String imei = PhoneHelper.instance(activity).getIMEI();

                // A failed read ends the opening as a failure; no empty CardNO is confirmed.
                if (StringUtils.isEmpty(result)) {
                    serviceCallBack.result(FAIL, OPEN_SERVICE_FAIL);
                    return;
                }
                // The confirm result goes to the same serviceCallBack that was given to
                // openService.
                openServiceConfirm(activity, userID, account, result, CenterSeq, imei, serviceCallBack);

            }
        };
        task.execute();
    }

    /**
     * Receives the single outcome of an opening: SCC, FAIL, or a code passed through from the CAP
     * or personalization tools, together with a message.
     */
    public interface ServiceCallBack {
        void result(String code, String msg);
    }

    //    判断运营商，选择移动卡或者电信卡
    private void downCapPage(String downCAPPlugUrl) {
        // The carrier code picks the CAP source: "0000" uses MobileCAPTool and "0002" uses
        // TelecomCAPTool with the download URL. "0001" and any other value end with a notice
        // dialog. The code is also stored in ApplicationController.operator.
        String operator = PhoneHelper.instance(activity).getOperatorInformation();
        ApplicationController.operator = operator;
        if (operator.equals("0000")) {

            MobileCAPTool.instance(activity).downMobileCap(new MobileCAPToolCallBack() {
                @Override
                public void result(String code, String msg) {
                    if (code.equals(SCC)) {
                        // After a fresh download the flow always takes the path with isPersonal
                        // false, so the server request is followed by the key update.
                        openServiceRequest(false);
                    } else {
                        serviceCallBack.result(code, msg);
                    }
                }

            });

        } else if (operator.equals("0002")) {

            TelecomCAPTool.instance(activity).downMobileCap(serviceAID, downCAPPlugUrl, new TelecomCAPToolCallBack() {
                @Override
                public void result(String code, String msg) {
                    if (code.equals(SCC)) {
                        openServiceRequest(false);
                    } else {
                        serviceCallBack.result(code, msg);
                    }

                }
            });

        } else if (operator.equals("0001")) {
            //联通用户暂不支持，给出提示
            showNoticeDialog(FAIL, NOTICE);
        } else {
            //出现未知状态
            showNoticeDialog(FAIL, UNKNOW_SIM_STATE);
        }
    }


    /**
     * The outcome is reported only when the user confirms the dialog, as FAIL with the notice text
     * as the message. Cancelling reports nothing.
     */
    private void showNoticeDialog(final String code, final String msg) {
        String title = null;
        MyDialog.showMsgDialog(activity, title, msg, false, false, new MyDialog.DialogBtnCallBack() {
            @Override
            public void confirmCallBack() {
                serviceCallBack.result(FAIL, msg);
            }

            @Override
            public void cancelCallBack() {

            }
        });
    }

    /**
     * Stores the dialog in the static field so that dismissDialog can hide it later.
     */
    private void showDialog(final String msg) {

        m_customProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(activity, msg);
    }

    private void dismissDialog() {
        ProgressDialogUtils.hideCustomProgressDialog(m_customProgrssDialog);
    }

}
