/*
 * Drives a card top-up for two card kinds: a contactless card reached through an NFC Tag
 * (serviceType 3) and a SIM card reached through SIMCardUtil (other values, documented as 2).
 * recharge stores the order data in fields, shows a progress dialog, then chains background card
 * I/O and server posts: read card number and balance, fetch two init APDUs, run them on the card,
 * post the card's random, sequence and MAC1 to get MAC2, write MAC2, then confirm with the
 * returned TAC or revoke. The chain ends either in payCompletion, which reports the order state to
 * the server before calling back, or directly in returnResult, which closes the SIM channel, hides
 * the dialog and calls the stored callback. Separately, submitOrder, payRequest and getPayresult
 * post order, payment and payment-status requests and report through their own callbacks. Because
 * one shared instance keeps all recharge state in fields, a second recharge started before the
 * first reaches its callback overwrites that state.
 */
package com.pelberex.onekiss.city.mianyang;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.InitRechargeApdu;
import com.pelberex.onekiss.bean.MZTGetPayResRequest;
import com.pelberex.onekiss.bean.MZTPayRequest;
import com.pelberex.onekiss.bean.MianYangRechargeAPDU;
import com.pelberex.onekiss.bean.NOTWRITECARDList;
import com.pelberex.onekiss.bean.PayRequestResponse;
import com.pelberex.onekiss.bean.SubmitOrderResponse;
import com.pelberex.onekiss.bean.UploadBuyResult;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.dao.UploadBuyResultDao;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.nfc.card.CardOperationResultManager;
import com.pelberex.onekiss.order.callback.PayRequestCallBack;
import com.pelberex.onekiss.order.callback.PayResultCallBack;
import com.pelberex.onekiss.order.callback.SubmitOrderCallBack;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.simCardtools.StringEncode;
import com.pelberex.onekiss.util.GsonTools;
import com.pelberex.onekiss.util.IpUtil;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MianYangRecharge {
    /**
     * The one shared instance, created lazily by instance() and reused afterwards.
     */
    private static MianYangRecharge mianYangRechargeManager;
    /**
     * Callback captured by saveData for the current recharge; returnResult reports through it, so
     * saveData must run before any step that can fail.
     */
    private PayResultCallBack mianYangRechargeRechargeCallBack;
    /**
     * TransType values sent to the recharge endpoint: "1" asks for MAC2, "2" confirms the card
     * write with its TAC, "3" revokes after the write failed.
     */
    public static final String QUANCUN_REQUEST_CODE = "1"; // 充值请求
    public static final String QUANCUN_CONFIRM_CODE = "2"; // 充值提交
    public static final String QUANCUN_REVOKE_CONFIRM_CODE = "3"; // 充值撤销
    /**
     * RespCode value the recharge endpoint uses for success; distinct from SCC, which callbacks
     * receive and which getPayresult expects from the pay-result endpoint.
     */
    public static final String RESP_SCC_CODE = "00"; // 响应成功
    /**
     * Payment value for which getPayresult also fills QueryWriteResult with the card id.
     */
    public static final String TO_MZT_PAY_PAY_MENT = "21";
    private SFProgrssDialog sFProgrssDialog;
    /**
     * Codes handed to callbacks; getPayresult alone reports NET_ERR_FAIL, for a network failure,
     * while the other requests report FAIL in that case.
     */
    public static final String NET_ERR_FAIL = "-1";
    public static final String SCC = "0000";
    public static final String FAIL = "1111";
    public static final String TOKEN_INVALID = "9999";
    /**
     * Static, so instance() and saveData both overwrite it; the recharge chain's dialogs, strings
     * and requests use whichever Context was stored last.
     */
    private static Context context;
    /**
     * OrderState values passed to payCompletion, documented there as 0 for success and 1 for
     * failure.
     */
    public static String RECHARGE_SCC_CODE = "0";
    public static String RECHARGE_FAIL_CODE = "1";
    public static String RCARD_DISACCORD = "3333";
    private static String BUBMIT_MSG = "提交订单中，请稍候...";
    private static String REQUEST_MSG = "提交数据中，请稍候...";
    private static String SUBMIT_ORDER_SCC_MSG = "提交订单成功";
    public static String RECHARGE_SCC = "充值成功";
    private static String RECHARGE_FAIL = "充值失败";
    /**
     * Suffix added to several failure messages; payCompletion checks for it and, when present,
     * shows the message unchanged instead of appending the server's RTNMSG.
     */
    private static String AUTO_REFUND_MSG = ",已执行自动退款";
    private static String RECHARGE_INT = "正在充值,请稍后...";
    private static String GET_PAY_RESULT = "正在查询,请稍候...";
    public static final String DATA_EXCEPTION = "服务器返回数据异常";
    /**
     * Tag of the contactless card, used only when serviceType is 3.
     */
    private Tag tag;
    private final String FAIL_MSG = "初始化失败";
    private String serviceId;
    private final String INIT_DATA_ABNORMAL = "服务器返回初始化数据异常";
    private final String CIRCLE_IINIT_WRITECARD_FAIL = "初始化卡片失败";
    /**
     * Order data copied in by saveData and posted as is in the recharge requests; AID selects the
     * card application for every APDU sent.
     */
    private String reloadAmt = "", AID = "", userID = "", recvAcc = "", account = "",
            token = "", orderId = "", useType = "", centerSeq = "";
    /**
     * 3 routes APDUs to MianYangCpuCardWriter over the tag; any other value routes them to
     * SIMCardUtil and makes returnResult close the SIM channel.
     */
    private int serviceType = -1;
    private String originalCardNo = "";
    /**
     * Attempt count passed in by the caller; for serviceType 3, values below 2 make early failures
     * return FAIL_MSG through returnResult without calling payCompletion, while 2 or more end the
     * order with a failed completion.
     */
    private int failCount = 0;
    /**
     * Set to empty by the constructor and sent as CityCode in rechargeRequest.
     */
    private String cityCode="";
    /**
     * Values from the card or the server during one recharge: cardBalance holds a raw hex reply
     * until converted to decimal, CardRandom, TradeSeqnum and MAC1 are cut from the init reply,
     * and Posseq and RespCode come from the recharge endpoint.
     */
    private String cardBalance = "", CPUSerial = "", CSN, CardRandom, TradeSeqnum, MAC1, Posseq ="", RespCode ="";
    /**
     * Card's reply to the server-supplied APDU2, sent as CardAccount in both recharge posts.
     */
    private String cardAccountRes = "";
    /**
     * Last parsed pay-result reply; null before getPayresult parses one, after
     * setNOTWRITECARDList, or when parsing fails.
     */
    private NOTWRITECARDList notWriteCardList;

    /**
     * Private so only instance() creates it; requestSource starts at "0000", the same default
     * saveData applies for an empty platform.
     */
    private MianYangRecharge() {
        cardBalance = "";
        CPUSerial = "";
        CSN = "";
        CardRandom = "";
        TradeSeqnum = "";
        MAC1 = "";
        Posseq =  "";
        RespCode =  "";
        cardAccountRes = "";
        cityCode = "";
        requestSource = "0000";
        notWriteCardList = null;
    }

    /**
     * Synchronized so concurrent callers cannot create two instances; the stored Context is
     * replaced on every call, even when the instance already exists.
     */
    public static synchronized MianYangRecharge instance(Context mContext) {
        if (mianYangRechargeManager == null) {
            mianYangRechargeManager = new MianYangRecharge();
        }
        context = mContext;
        return mianYangRechargeManager;
    }

    /**
     * Posts the order parameters and passes the parsed response on only when OrderId, OrderTime
     * and CenterSeq are all non-empty; each failure shows a toast and reports FAIL with a null
     * response.
     */
    public void submitOrder(final Context context, JSONObject params,
                            final SubmitOrderCallBack submitOrderCallBack) {
        VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.SUBMIT_ORDER_URL, params,
                BUBMIT_MSG, new VolleyNetworkHelper.PostResponseCallBack() {
                    @Override
                    public void SuccResponse(String result) {
                        SubmitOrderResponse response = GsonTools.getData(result,
                                SubmitOrderResponse.class);
                        if (response != null && !StringUtils.isEmpty(response.OrderId) &&
                                !StringUtils.isEmpty(response.OrderTime) && !StringUtils.isEmpty
                                (response.CenterSeq)) {
                            submitOrderCallBack.result(SCC, SUBMIT_ORDER_SCC_MSG, response);
                        } else {
                            ToastUtils.showToast(context, context.getString(R.string.data_exception), Toast.LENGTH_LONG);
                            submitOrderCallBack.result(FAIL, context.getString(R.string.data_exception),
                                    null);
                        }
                    }

                    @Override
                    public void ErrorResponse(String code, String msg) {
                        ToastUtils.showToast(context, msg + "", Toast.LENGTH_LONG);
                        submitOrderCallBack.result(FAIL, msg + "", null);
                    }

                    @Override
                    public void NetErrorResponse() {
                        ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
                        submitOrderCallBack.result(FAIL, context.getString(R.string.net_err), null);
                    }

                    @Override
                    public void LogoutResponse() {
                        // On a logged-out reply, opens a login activity found by class name with
                        // is_skip false; if that class is absent nothing happens, and in both
                        // cases the callback is not called.
                        try {
                            Class cls = Class.forName("com.pelberex.plug.mzt.activity.LoginActivity");
                            Intent intent = new Intent(context, cls);
                            intent.putExtra("is_skip", false);
                            context.startActivity(intent);
                        } catch (ClassNotFoundException e) {
                        }
                    }
                }, true);
    }

    /**
     * Builds an MZTPayRequest, serialises it with Gson into a JSONObject and posts it; any
     * non-null parsed PayRequestResponse counts as success.
     */
    public void payRequest(final Context context, String UserID,
                           String Account, String Token, String ServiceId, String CenterSeq,
                           String OrderId, int CouponId, String PayAmount, String Payment,
                           String balance, String phCardNo, String thirdFlag,String vcard,
                           boolean isMAZ, String cardType,
                           final PayRequestCallBack applyPayCallBack) {

        Gson gson = new Gson();
        MZTPayRequest mZTPayRequest = new MZTPayRequest();
        mZTPayRequest.UserID = UserID;
        mZTPayRequest.Account = Account;
        mZTPayRequest.Token = Token;
        mZTPayRequest.ServiceId = ServiceId;
        mZTPayRequest.CenterSeq = CenterSeq;
        mZTPayRequest.OrderId = OrderId;
        // -1 means no coupon, so CouponId stays unset in the request.
        if (CouponId != -1) {
            mZTPayRequest.CouponId = CouponId + "";
        }
        // Left-pads the amount with zeros to 8 characters: "100" has length 3, so 5 zeros are
        // added, giving "00000100"; an amount of 8 or more characters gets a non-positive count
        // and is left unchanged.
        int size = PayAmount.length();
        size = 8 - size;
        for (int index = 0; index < size; index++) {
            PayAmount = "0" + PayAmount;
        }
        mZTPayRequest.PayAmount = PayAmount + "";
        mZTPayRequest.Payment = Payment;
        // Client address as reported by IpUtil for the Wi-Fi interface.
        mZTPayRequest.SpbillCreateIp = IpUtil.getLocalIpAddressWithWifi(context);
        mZTPayRequest.VcardId = vcard;
        // Only with isMAZ set is the ToThirdReload block filled, with the balance, vcard, flag,
        // card type and a fixed Ph_card_no.
        if (isMAZ) {
            mZTPayRequest.ToThirdReload.Balance = balance;
            mZTPayRequest.ToThirdReload.Ph_card_no = "B689FDC6";
            mZTPayRequest.ToThirdReload.Vcard = vcard;
            mZTPayRequest.ToThirdReload.ThirdFlag = thirdFlag;
            mZTPayRequest.ToThirdReload.card_type = cardType;
        }
        String json = gson.toJson(mZTPayRequest);
        JSONObject JS = null;
        // If the Gson output fails to parse, JS stays null and is passed on as is.
        try {
            JS = new JSONObject(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_REQUEST_URL, JS, REQUEST_MSG,
                new VolleyNetworkHelper.PostResponseCallBack() {
                    @Override
                    public void SuccResponse(String result) {
                        PayRequestResponse response = JSON.parseObject(result, PayRequestResponse.class);
                        // Only a null parse result counts as failure; the response's own fields
                        // are not checked here.
                        if (response != null) {
                            applyPayCallBack.result(SCC, "", response);
                        } else {
                            ToastUtils.showToast(context, context.getString(R.string.data_exception), Toast.LENGTH_LONG);
                            applyPayCallBack.result(FAIL, context.getString(R.string.data_exception),
                                    null);
                        }
                    }

                    @Override
                    public void ErrorResponse(String code, String msg) {
                        ToastUtils.showToast(context, msg + "", Toast.LENGTH_LONG);
                        applyPayCallBack.result(FAIL, msg + "", null);
                    }

                    @Override
                    public void NetErrorResponse() {
                        ToastUtils.showToast(context, context.getString(R.string.net_err), Toast.LENGTH_LONG);
                        applyPayCallBack.result(FAIL, context.getString(R.string.net_err), null);
                    }

                    // Logged-out replies are ignored, so the callback is not called for them.
                    @Override
                    public void LogoutResponse() {

                    }
                }, true);
    }

    /**
     * Queries the payment result; success needs the reply's RespCode to equal SCC ("0000"), and
     * the parsed reply is kept in notWriteCardList for getNOTWRITECARDList.
     */
    public void getPayresult(final Context context, String UserID, String Account, String Token,
                             final String CenterSeq, String OrderId, String Payment, String toThirdPay, String cardId,
                             final PayResultCallBack getPayresultCallBack) {

        MZTGetPayResRequest mZTGetPayResRequest = new MZTGetPayResRequest();
        mZTGetPayResRequest.UserID = UserID;
        mZTGetPayResRequest.Account = Account;
        mZTGetPayResRequest.Token = Token;
        mZTGetPayResRequest.CenterSeq = CenterSeq;
        mZTGetPayResRequest.OrderId = OrderId;
        mZTGetPayResRequest.Payment = Payment;
        mZTGetPayResRequest.ToThirdPay = toThirdPay;
        // Payment must be non-null, since equals is called on it.
        if (Payment.equals(TO_MZT_PAY_PAY_MENT)) {
            mZTGetPayResRequest.QueryWriteResult.cardID = cardId;
            mZTGetPayResRequest.QueryWriteResult.ThirdFlag = "1";
        }
        Gson gson = new Gson();
        String json = gson.toJson(mZTGetPayResRequest);
        JSONObject JS = null;
        try {
            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.PAY_RESULT_URL, JS, GET_PAY_RESULT,
                new VolleyNetworkHelper.PostResponseCallBack() {
                    @Override
                    public void SuccResponse(String result) {
                        String respCode = "";
                        String respMsg = "";
                        try {
                            Gson gson = new Gson();
                            // Stores the parse in the shared field; unparseable JSON, or a null
                            // parse that throws when RespCode is read, resets both texts to empty
                            // and the field to null.
                            notWriteCardList = gson.fromJson(result, NOTWRITECARDList.class);
                            respCode = notWriteCardList.RespCode;
                            respMsg = notWriteCardList.RespMsg;
                        } catch (Exception e) {
                            respCode = "";
                            respMsg = "";
                            notWriteCardList = null;
                        }
                        if (!StringUtils.isEmpty(respCode) && respCode.equals(SCC)) {
                            getPayresultCallBack.result(SCC, respMsg, null);
                        } else {
                            // When the server gave no message, the caller gets the querying prompt
                            // followed by the data-exception text.
                            if (StringUtils.isEmpty(respMsg)) {
                                respMsg = GET_PAY_RESULT + context.getString(R.string.data_exception);
                            }
                            getPayresultCallBack.result(FAIL, respMsg, null);
                        }
                    }

                    @Override
                    public void ErrorResponse(String code, String msg) {
                        getPayresultCallBack.result(FAIL, msg, null);
                    }

                    @Override
                    public void NetErrorResponse() {
                        // Network failures are the one case reported as NET_ERR_FAIL rather than
                        // FAIL.
                        getPayresultCallBack.result(NET_ERR_FAIL, context.getString(R.string.net_err), null);
                    }

                    @Override
                    public void LogoutResponse() {

                    }
                }, true);
    }

    public NOTWRITECARDList getNOTWRITECARDList() {
        return notWriteCardList;
    }

    /**
     * Takes no argument; it only clears the kept pay-result reply.
     */
    public void setNOTWRITECARDList() {
        this.notWriteCardList = null;
    }

    /**
     * Entry point of the card top-up: stores all arguments, shows the progress dialog and starts
     * reading the card; the outcome arrives later on rechargeCallBack, on the UI thread.
     */
    public void recharge(Context mContext, int serviceType, String serviceId, Tag tag, String cardNo, int failCount,
                         String UserID, String Account, String token, String CenterSeq, String RecvAcc,
                         String ReloadAmt, String OrderId, String useType, String serviceAID, String requestPlatform,
                         PayResultCallBack rechargeCallBack) {
        saveData(mContext, serviceType, serviceId, tag, cardNo, failCount, UserID, Account, token, CenterSeq,
                RecvAcc, ReloadAmt, OrderId, useType, serviceAID, requestPlatform, rechargeCallBack);
        showDialog();
        initCardNo();
    }

    /**
     * @param serviceType 3:包含非接触式小l卡; 2:SIM卡
     * @param serviceId 用于保存充值结果
     */
    private void saveData(Context mContext, int serviceType, String serviceId, Tag tag, String cardNo, int failCount,
                          String UserID, String Account, String token, String CenterSeq, String RecvAcc,
                          String ReloadAmt, String OrderId, String useType, String serviceAID, String requestPlatform,
                          PayResultCallBack mianYangRechargeRechargeCallBack) {
        // Assigns the static Context through this, so it also replaces what instance() stored.
        this.context = mContext;
        this.serviceId = serviceId;
        this.serviceType = serviceType;
        this.originalCardNo = cardNo;
        this.failCount = failCount;
        this.tag = tag;
        this.userID = UserID;
        this.account = Account;
        this.token = token;
        this.centerSeq = CenterSeq;
        this.recvAcc = RecvAcc;
        this.reloadAmt = ReloadAmt;
        this.orderId = OrderId;    //  订单编号
        this.useType = useType;
        this.AID = serviceAID;
        // CSN is reset per recharge, while CardRandom, TradeSeqnum, MAC1, Posseq and RespCode keep
        // values from an earlier recharge until this one overwrites them.
        this.CSN = "";
        this.requestSource =  requestPlatform;
        // An empty platform falls back to "0000", which payCompletion treats as neither "0001" nor
        // "0002", so no extra fields are sent.
        if(StringUtils.isEmpty(requestPlatform)){
            this.requestSource = "0000";
        }
        this.mianYangRechargeRechargeCallBack = mianYangRechargeRechargeCallBack;
    }

    // 读取卡号和余额
    private void initCardNo() {
        // Card I/O runs in doInBackground off the UI thread; onPostExecute then decides the next
        // step on the UI thread.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String cardNo = "";
                try {
                    // For the contactless card the reply to the read command is cut into a
                    // 16-character number; any exception, including a reply shorter than 62
                    // characters, yields an empty number and the failure path.
                    if (serviceType == 3) {
                        cardNo = MianYangCpuCardWriter.getInstance().sendApduCommand(tag, AID, "00B0950022");

                        // The number is the 16 characters at 24..40 with its characters 4..8
                        // replaced by the two pairs at 56..58 and 60..62: 4 + 2 + 2 + 8 = 16
                        // characters.
                        String cardzu = cardNo.substring(56, 58);
                        String cardzi = cardNo.substring(60, 62);
                        cardNo = cardNo.substring(24, 40);
                        cardNo = cardNo.substring(0, 4) + cardzu + cardzi + cardNo.substring(8, cardNo.length());
                        // The balance reply is kept as raw hex here; getInitRechargeInfo converts
                        // it to decimal.
                        cardBalance = MianYangCpuCardWriter.getInstance().sendApduCommand(tag, AID, "805c000204");
                    } else {
                        // For the SIM card the number is the whole reply to a different read
                        // command, with no slicing.
                        cardNo = SIMCardUtil.getInstance().sendApduCommand(AID, "00b0950c08");
                        cardBalance = SIMCardUtil.getInstance().sendApduCommand(AID, "805c000204");
                    }
                } catch (Exception e) {
                    cardNo = "";
                }
                return cardNo;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The SIM channel is closed once these first reads are done, whatever their
                // outcome.
                if (serviceType == 2) {
                    SIMCardUtil.getInstance().closeChannel();
                }
                // A non-empty card number is sent to the server as CardId.
                if (!result.equals("")) {
                    getInitRechargeInfo(result);
                } else {
                    // Shared failure rule: a contactless card with fewer than 2 attempts goes
                    // straight back to the caller with FAIL_MSG; otherwise the order is completed
                    // as failed.
                    if (serviceType == 3) {
                        if(failCount < 2){
                            returnResult(FAIL, FAIL_MSG);
                        } else {
                            payCompletion(FAIL, CIRCLE_IINIT_WRITECARD_FAIL, RECHARGE_FAIL_CODE);
                        }
                    } else {
                        payCompletion(FAIL, CIRCLE_IINIT_WRITECARD_FAIL, RECHARGE_FAIL_CODE);
                    }
                }
            }
        };
        task.execute();
    }


    /**
     * Asks the server for the two APDUs that prepare the card for loading; both must be non-null
     * and non-empty to continue to initRecharge.
     */
    private void getInitRechargeInfo(String cardId) {
        // Converts the raw hex balance read earlier to a decimal string; initRecharge then
        // re-reads the balance as hex, which rechargeRequest converts again.
        cardBalance = StringEncode.hex16To10String(cardBalance);
        Map<String, String> params = new HashMap<String, String>();
        params.put("UserID", userID);
        params.put("Account", account);
        params.put("OrderId", orderId);
        params.put("CardId", cardId);
        params.put("ReloadAmt", reloadAmt); // ReloadAmt
        // TransSerialNumber is always sent empty.
        params.put("TransSerialNumber", "");
        params.put("ServiceId", serviceId);
        Gson gson = new Gson();
        String json = gson.toJson(params);
        JSONObject JS = null;
        try {
            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.GET_INIT_RECHARGE_APDU, JS, null,
                new VolleyNetworkHelper.PostResponseCallBack() {
                    @Override
                    public void SuccResponse(String result) {
                        InitRechargeApdu initRechargeApdu = JSON
                                .parseObject(result, InitRechargeApdu.class);
                        if (initRechargeApdu != null && initRechargeApdu.APDU1 != null &&
                                !initRechargeApdu.APDU1.equals("") &&
                                initRechargeApdu.APDU2 != null && !initRechargeApdu.APDU2.equals("")) {
                            initRecharge(initRechargeApdu.APDU1, initRechargeApdu.APDU2);
                        } else {
                            if (serviceType == 3) {
                                if(failCount < 2){
                                    returnResult(FAIL, FAIL_MSG);
                                } else {
                                    payCompletion(FAIL, INIT_DATA_ABNORMAL + "," +
                                            RECHARGE_FAIL + AUTO_REFUND_MSG, RECHARGE_FAIL_CODE);
                                }
                            } else {
                                payCompletion(FAIL, INIT_DATA_ABNORMAL + "," +
                                        RECHARGE_FAIL + AUTO_REFUND_MSG, RECHARGE_FAIL_CODE);
                            }
                        }
                    }

                    @Override
                    public void ErrorResponse(String code, String msg) {
                        // Server errors and network failures during init ignore the attempt rule
                        // and complete the order as failed with the refund suffix.
                        payCompletion(FAIL,
                                RECHARGE_FAIL + AUTO_REFUND_MSG, RECHARGE_FAIL_CODE);
                    }

                    @Override
                    public void NetErrorResponse() {
                        payCompletion(FAIL, RECHARGE_FAIL + AUTO_REFUND_MSG,
                                RECHARGE_FAIL_CODE);
                    }

                    @Override
                    public void LogoutResponse() {

                    }
                }, true);
    }




    /**
     * Runs the server-supplied APDUs: re-reads the balance and CPUSerial, sends apdu2 and keeps
     * its reply as the card account, then sends apdu1 through the init call and parses its reply.
     */
    private void initRecharge(String apdu1, String apdu2) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String initCardRes = "";

                if (serviceType == 3) {
                    // For the contactless card CSN is a fixed value, not read from the card; the
                    // SIM branch instead reads CSN with the same command used for CPUSerial.
                    CSN = "B689FDC6";
                    cardBalance = MianYangCpuCardWriter.getInstance().sendApduCommand(
                            tag, AID, "805c000204");
                    CPUSerial = MianYangCpuCardWriter.getInstance().sendApduCommand(
                            tag, AID, "00b0950c08");
                    cardAccountRes = MianYangCpuCardWriter.getInstance().sendApduCommand(
							tag, AID, apdu2);
                    initCardRes = MianYangCpuCardWriter.getInstance().initRecharge(
                            tag, AID, apdu1);

                } else {
                    // On the SIM path any exception leaves initCardRes empty, which takes the
                    // failure path below.
                    try {
                        CSN = SIMCardUtil.getInstance().sendApduCommand(AID, "00b0950c08");

                        cardBalance = SIMCardUtil.getInstance().sendApduCommand(AID,
                                "805c000204");
                        CPUSerial = SIMCardUtil.getInstance().sendApduCommand(AID,
                                "00b0950c08");
                        cardAccountRes = SIMCardUtil.getInstance().sendApduCommand(AID,
								apdu2);
                        initCardRes = SIMCardUtil.getInstance().getInitrecharge(AID, apdu1);
                    } catch (Exception e) {

                    }
                }
                String resultCode = "";
                // Fields are fixed slices of the init reply, which must be at least 32 characters
                // long: TradeSeqnum is characters 8..12, CardRandom 16..24 and MAC1 24..32.
                if (!StringUtils.isEmpty(initCardRes)) {
                    CardRandom = initCardRes.substring(16, 24);
                    TradeSeqnum = initCardRes.substring(8, 12);
                    MAC1 = initCardRes.substring(24, 32);
                    resultCode = SCC;
                } else {
                    resultCode = FAIL;
                }
                return resultCode;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result.equals(SCC)) {
                    // Success moves on to the first recharge post, which asks the server for MAC2.
                    rechargeRequest(QUANCUN_REQUEST_CODE);
                } else {
                    if (serviceType == 3) {
                        if(failCount < 2){
                            returnResult(FAIL, FAIL_MSG);
                        } else {
                            payCompletion(FAIL, CIRCLE_IINIT_WRITECARD_FAIL, RECHARGE_FAIL_CODE);
                        }
                    } else {
                        payCompletion(FAIL, CIRCLE_IINIT_WRITECARD_FAIL, RECHARGE_FAIL_CODE);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * 充值请求
     */
    public void rechargeRequest(String transType) {
        // The balance must still be the raw hex reply re-read in initRecharge at this point, since
        // it is converted here.
        cardBalance = StringEncode.hex16To10String(cardBalance);
        Map<String, String> map = new HashMap<String, String>();
        map.put("UserID", userID);
        map.put("Account", account);
        map.put("CenterSeq", centerSeq);
        map.put("OrderId", orderId);
        map.put("UseType", useType);
        map.put("RecvAcc", recvAcc);
        map.put("CardBalance", cardBalance);
        map.put("ReloadAmt", reloadAmt);
        map.put("CityCode", cityCode);
        map.put("TransType", transType);
        map.put("CPUSerial", CPUSerial);
        map.put("CSN", CSN);
        map.put("CardRandom", CardRandom);
        map.put("TradeSeqnum", TradeSeqnum);
        map.put("MAC1", MAC1);
        map.put("CardAccount", cardAccountRes);
        Gson gson = new Gson();
        String json = gson.toJson(map);
        JSONObject JS = null;
        try {
            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.MIAN_YANG_RECHARGE, JS, null,
                new VolleyNetworkHelper.PostResponseCallBack() {
                    @Override
                    public void SuccResponse(String result) {
                        MianYangRechargeAPDU mianYangAPDU = JSON
                                .parseObject(result, MianYangRechargeAPDU.class);
                        if (mianYangAPDU != null) {
                            // Posseq is taken from any parsed reply, even a failing one, so a
                            // later completion with requestSource "0002" sends it.
                            Posseq = mianYangAPDU.Posseq;
                        }
                        if (mianYangAPDU != null && mianYangAPDU.RespCode != null
                                && mianYangAPDU.RespCode.equals(RESP_SCC_CODE)) {
                            // The RespCode and Posseq saved here are sent back in rechargeConfirm.
                            if (mianYangAPDU != null && mianYangAPDU.MAC2 != null) {
                                RespCode = mianYangAPDU.RespCode;
                                Posseq = mianYangAPDU.Posseq;
                                transmitCommand(mianYangAPDU.MAC2);
                            } else {
                                // A success code without MAC2 ends the order as failed, whatever
                                // failCount is.
                                payCompletion(FAIL,
                                        INIT_DATA_ABNORMAL + AUTO_REFUND_MSG, RECHARGE_FAIL_CODE);
                            }
                        } else {
                            if (serviceType == 3) {
                                if(failCount < 2){
                                    returnResult(FAIL, INIT_DATA_ABNORMAL);
                                } else {
                                    payCompletion(FAIL, INIT_DATA_ABNORMAL + AUTO_REFUND_MSG,
                                            RECHARGE_FAIL_CODE);
                                }
                            } else{
                                payCompletion(FAIL, INIT_DATA_ABNORMAL + AUTO_REFUND_MSG,
                                        RECHARGE_FAIL_CODE);
                            }
                        }
                    }

                    @Override
                    public void ErrorResponse(String code, String msg) {
                        payCompletion(FAIL,
                                RECHARGE_FAIL + AUTO_REFUND_MSG,
                                RECHARGE_FAIL_CODE);
                    }

                    @Override
                    public void NetErrorResponse() {
                        payCompletion(FAIL, RECHARGE_FAIL + AUTO_REFUND_MSG,
                                RECHARGE_FAIL_CODE);
                    }

                    @Override
                    public void LogoutResponse() {

                    }
                }, true);
    }

    /**
     * Sends MAC2 to the card; any non-empty reply is treated as the TAC and confirmed, while an
     * empty reply or an exception leads to a revoke.
     */
    private void transmitCommand(final String apdu) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String resultCode = FAIL;
                try {
                    String res = "";
                    if (serviceType == 3) {
                        res = (MianYangCpuCardWriter.getInstance().recharge(tag, AID, apdu));
					} else {
						res = SIMCardUtil.getInstance().sendApduCommand(AID, apdu);
					}
                    resultCode = StringUtils.isEmptyNull(res) ? FAIL : res;

                } catch (Exception e) {

                }
                return resultCode;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (!result.equals(FAIL)) {
                    rechargeConfirm(QUANCUN_CONFIRM_CODE, result);
                } else {
                    if (serviceType == 3) {
                        // For the contactless card, state 3 is recorded for serviceId before
                        // choosing between returning early and revoking.
                        CardOperationResultManager.getInstance().saveCardOperationState(
                                context, serviceId, 3, "");
                        // With fewer than 2 attempts the caller gets FAIL_MSG, and neither a
                        // revoke nor a completion is sent.
                        if(failCount < 2){
                            returnResult(FAIL, FAIL_MSG);
                        } else {
                            rechargeConfirm(QUANCUN_REVOKE_CONFIRM_CODE, "");
                        }
                    } else {
                        rechargeConfirm(QUANCUN_REVOKE_CONFIRM_CODE, "");
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Posts a confirm ("2", with the TAC) or a revoke ("3", with an empty TAC) to the recharge
     * endpoint and turns the reply into an order state for payCompletion.
     */
    public void rechargeConfirm(String transType, String TAC) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("UserID", userID);
        map.put("Account", account);
        map.put("CPUSerial", CPUSerial);
        map.put("CenterSeq", centerSeq);
        map.put("OrderId", orderId);
        map.put("UseType", useType);
        map.put("RecvAcc", recvAcc);
        map.put("ReloadAmt", reloadAmt);
        map.put("TransType", transType);
        map.put("RespCode", RespCode);
        map.put("Posseq", Posseq);
        map.put("TAC", TAC);
        map.put("CardAccount", cardAccountRes);
        Gson gson = new Gson();
        String json = gson.toJson(map);
        JSONObject JS = null;
        try {
            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VolleyNetworkHelper.doPostResultJson(context, ServiceUrlConstant.MIAN_YANG_RECHARGE, JS, null,
                new VolleyNetworkHelper.PostResponseCallBack() {
                    @Override
                    public void SuccResponse(String result) {
                        // RespCode "00" means success and any other code failure; with no parsed
                        // reply or no RespCode, success depends on TAC being non-empty, so a
                        // confirm with a TAC and an empty body succeeds and a revoke with an empty
                        // body fails.
                        String codeFlag = SCC;
                        String defaultCode = RECHARGE_SCC_CODE;
                        String defaultMsg = RECHARGE_SCC;
                        MianYangRechargeAPDU mianYangAPDU = JSON
                                .parseObject(result, MianYangRechargeAPDU.class);
                        if (mianYangAPDU != null) {
                            Posseq = mianYangAPDU.Posseq;
                        }
                        if (mianYangAPDU != null && mianYangAPDU.RespCode != null) {
                            if (mianYangAPDU.RespCode.equals(RESP_SCC_CODE)) {
                                codeFlag = SCC;
                                defaultCode = RECHARGE_SCC_CODE;
                                defaultMsg = RECHARGE_SCC;
                            } else {
                                codeFlag = FAIL;
                                defaultCode = RECHARGE_FAIL_CODE;
                                defaultMsg = RECHARGE_FAIL;
                            }
                        } else{
                            if (!StringUtils.isEmpty(TAC)) {
                                codeFlag = SCC;
                                defaultCode = RECHARGE_SCC_CODE;
                                defaultMsg = RECHARGE_SCC;
                            } else {
                                codeFlag = FAIL;
                                defaultCode = RECHARGE_FAIL_CODE;
                                defaultMsg = RECHARGE_FAIL;
                            }
                        }
                        // These messages carry no refund suffix, so payCompletion appends the
                        // server's RTNMSG to them.
                        payCompletion(codeFlag, defaultMsg, defaultCode);
                    }

                    @Override
                    public void ErrorResponse(String code, String msg) {
                        payCompletion(FAIL,
                                RECHARGE_FAIL + AUTO_REFUND_MSG,
                                RECHARGE_FAIL_CODE);
                    }

                    @Override
                    public void NetErrorResponse() {
                        payCompletion(FAIL, RECHARGE_FAIL + AUTO_REFUND_MSG,
                                RECHARGE_FAIL_CODE);
                    }

                    @Override
                    public void LogoutResponse() {

                    }
                }, true);
    }

    /**
     * Platform tag set by saveData, default "0000"; "0001" and "0002" make payCompletion add extra
     * fields.
     */
    public String requestSource;

    /**
     * @param OrderState 0：成功，1：失败
     */
    public void payCompletion(final String code, final String msg, final String OrderState) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("UserID", userID);
        map.put("Account", account);
        map.put("Token", token);
        map.put("RqstType", "2");
        map.put("CenterSeq", centerSeq);
        map.put("OrderId", orderId);
        map.put("OrderState", OrderState);
        map.put("RequestSource",  requestSource);

        // equals is called on requestSource, which the constructor and saveData keep non-null.
        if(requestSource.equals("0001")){
            map.put("RequestSource",  requestSource);
            map.put("User_number", CPUSerial);
            map.put("Balance", cardBalance);
            // CSN is replaced with the fixed value before sending, on the SIM path too.
            CSN = "B689FDC6";
            map.put("Ph_card_no", CSN);
        } else if(requestSource.equals("0002")){
            map.put("Posseq", Posseq);
        }

        Gson gson = new Gson();
        String json = gson.toJson(map);
        JSONObject JS = null;
        try {
            JS = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VolleyNetworkHelper.doPostResultJson(context,
                ServiceUrlConstant.PAY_COMPLETION_URL, JS, null,
                new VolleyNetworkHelper.PostResponseCallBack() {
                    @Override
                    public void SuccResponse(String result) {
                        // The success, error and network-error branches all clear the saved
                        // abnormal transaction before calling back.
                        SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
                        String RTNMSG;
                        try {
                            // RTNMSG is optional; a missing key or unparseable body gives an empty
                            // text.
                            JSONObject object = new JSONObject(result);
                            RTNMSG = object.getString("RTNMSG");
                        } catch (Exception e) {
                            RTNMSG = "";
                        }
                        // A message holding AUTO_REFUND_MSG is shown unchanged; otherwise, for
                        // example, RECHARGE_SCC is followed directly by the server's RTNMSG.
                        if (msg.contains(AUTO_REFUND_MSG)) {
                            RTNMSG = msg;
                        }else{
                            RTNMSG = msg + RTNMSG;
                        }
                        returnResult(code, RTNMSG);

                    }

                    @Override
                    public void ErrorResponse(String codes, String message) {
                        SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
                        // When the completion could not be delivered, the order result is saved
                        // locally through saveUploadBuyResult; the caller still gets the original
                        // code and message.
                        saveUploadBuyResult(context, userID, account, token, centerSeq, orderId, OrderState);
                        returnResult(code, msg);
                    }

                    @Override
                    public void NetErrorResponse() {
                        SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
                        saveUploadBuyResult(context, userID, account, token, centerSeq, orderId, OrderState);
                        // A network failure replaces the message with the net_err text but keeps
                        // the code, so a confirmed card write still reports SCC.
                        returnResult(code, context.getString(R.string.net_err));
                    }

                    @Override
                    public void LogoutResponse() {
                    }
                }, true);
    }

    /**
     * 保存未完成的订单充值结果提交
     */
    public static void saveUploadBuyResult(Context context, String userID, String account,
                                           String token, String centerSeq, String orderId, String orderState) {
        UploadBuyResult uploadBuyResult = new UploadBuyResult();
        uploadBuyResult.setUserID(userID);
        uploadBuyResult.setAccount(account);
        uploadBuyResult.setToken(token);
        uploadBuyResult.setCenterSeq(centerSeq);
        uploadBuyResult.setOrderId(orderId);
        uploadBuyResult.setOrderState(orderState);
        UploadBuyResultDao uploadBuyResultDao = UploadBuyResultDao.getInstance(context);
        uploadBuyResultDao.addOneData(uploadBuyResult);
    }


    /**
     * Dismisses any earlier dialog first, so at most one progress dialog from this class is
     * showing.
     */
    private void showDialog() {
        dismissDialog();
        sFProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(context, RECHARGE_INT, true);
    }

    private void dismissDialog() {
        if (sFProgrssDialog != null && sFProgrssDialog.isShowing()) {
            sFProgrssDialog.dismiss();
        }
    }

    /**
     * Exit to the recharge caller: closes the SIM channel for non-contactless flows, dismisses the
     * dialog, then calls the callback with a null third argument.
     */
    private void returnResult(String code, String msg) {
        if(serviceType != 3){ // SIM
            SIMCardUtil.getInstance().closeChannel();
        }
        dismissDialog();
        mianYangRechargeRechargeCallBack.result(code, msg, null);
    }
}
