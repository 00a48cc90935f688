/*
 * Bridges an NFC card SDK to the app. Each of verify, checkCardInstalled, getSimInfo and
 * installCard stores the caller's callback and starts an SDK command. The SDK later calls
 * onResponse, which turns SDK result codes into this class's four-digit string codes and reports
 * them through that stored callback. init must run first so responses reach this object, and
 * destroy unbinds, unregisters and drops the SDK instance. One shared instance holds the latest
 * context and a single callback slot, so a new request replaces the callback of any request still
 * pending.
 */
package com.pelberex.onekiss.mobileCAP;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cmcc.wallet.nfc.api.core.CardUtils;
import com.cmcc.wallet.nfc.api.core.ResponseCallback;
import com.common.uitl.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class MocamNFCManager implements ResponseCallback {
    /**
     * Result codes passed as the first argument of MocamNFCCallBack.result or reg; callers compare
     * against these strings.
     */
    public static final String HEBAOAPPJIHUO = "3333"; //和包需要激活
    public static final String NEWHEBAOAPP = "4444"; //发现新版和包
    public static final String NOTINSTALLEDHEBAOAPP = "5555"; //没有检测到和包
    public static final String NOT_ACTIVATION = "6666"; //未激活
    public static final String SCC = "0000"; // 成功
    public static final String CANCELED = "2222"; // 用户取消了安装
    public static final String FAIL = "1111"; //失败

    private static MocamNFCManager instance;

    private Context mContext;
    /**
     * Only one callback is held: every request method overwrites it, and onResponse reports to
     * whichever was set last.
     */
    private MocamNFCCallBack mocamNFCCallBack;

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that creates this
     * object, so SIM info results are delivered on that thread.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // obj is the "code,text" string built in onResponse, e.g. "0000,ABC" gives code "0000"
            // and message "ABC"; text after a second comma is dropped.
            String[] res = msg.obj.toString().split(",");
            String code = res[0];
            String message = res[1];
            if (StringUtils.isEmpty(message))
                message = "message";

            mocamNFCCallBack.result(code, message);
            return true;
        }
    });

    private MocamNFCManager(Context context) {
        mContext = context;
    }

    /**
     * Every call returns the same object; a later call only swaps the stored context used by
     * verify, installCard and destroy.
     */
    public static synchronized MocamNFCManager instance(Context activity) {
        if (instance == null)
            instance = new MocamNFCManager(activity);
        else
            instance.mContext = activity;
        return instance;
    }

    /**
     * Each step has its own try so a failure in one still lets the next run; order is unbind,
     * unregister, then destroy the SDK instance.
     */
    public void destroy() {
        try {
            CardUtils.getInstance().unBindService(mContext); // 释放SDK资源
        } catch (Exception e) {
        }
        try {
            CardUtils.getInstance().unRegisterResponseCallback(); // 注销回调监听
        } catch (Exception e) {
        }
        try {
            CardUtils.destoryInstance(); // 销毁实例
        } catch (Exception e) {
        }
    }

    /**
     * The callbacks stored by the request methods are only reached through onResponse, which the
     * SDK calls on the listener registered here.
     */
    public void init() {
        CardUtils.getInstance().registerResponseCallback(this);
    }

    /**
     * @param appAID 应用的 AID，用于验证安装软件包
     */
    public void verify(String appAID, MocamNFCCallBack mocamNFCCb) {
        // Stored before the SDK call so the callback is already in place when the response
        // arrives.
        mocamNFCCallBack = mocamNFCCb;
        CardUtils.getInstance().doVerify(mContext, appAID);
    }

    /**
     * 检查卡片上是否已安装指定的 applet。
     */
    public void checkCardInstalled(String appletAID, MocamNFCCallBack mocamNFCCb) {
        mocamNFCCallBack = mocamNFCCb;
        CardUtils.getInstance().doCheckCardInstalled(appletAID);
    }

    /**
     * 获取 SIM 信息，结果中包含 SEID。
     */
    public void getSimInfo(String appletAID, MocamNFCCallBack mocamNFCCb) {
        mocamNFCCallBack = mocamNFCCb;
        CardUtils.getInstance().doGetSimInfo(appletAID);
    }

    public void installCard(String appletAID, MocamNFCCallBack mocamNFCCb) {
        mocamNFCCallBack = mocamNFCCb;
        CardUtils.getInstance().doInstallCard(mContext, 	// 上下文信息对象
        appletAID, 			// applet AID
        false);

    }

    /**
     * 按命令 ID 处理 SDK 回调结果，并转成本类定义的结果码通知回调。
     */
    @Override
    public void onResponse(int resultCode, String msg, int commandId, String data) {
        // Prints every raw response for debugging.
        System.out.println("resultCode------aa------>" + resultCode);
        System.out.println("msg------------>" + msg);
        System.out.println("commandId------------>" + commandId);
        System.out.println("data------------>" + data);
        JSONObject object;
        // Routes on commandId; responses for any other command are ignored.
        if (commandId == 140) {
            // For 16000, a data JSON with msgType 1 and a non-empty downloadUrl reports
            // NEWHEBAOAPP as "url,prompt"; any other msgType, a missing URL or bad JSON falls
            // through to FAIL.
            if (resultCode == 16000) {
                try {
                    object = new JSONObject(data);
                    int msgType = object.optInt("msgType", 0);
                    if (msgType == 1) {
                        String downUrl = object.optString("downloadUrl");
                        if (!StringUtils.isEmpty(downUrl)) {// 需要下载新版本钱包APP
                            mocamNFCCallBack.result(NEWHEBAOAPP, downUrl + ",是否下载新版和包？");
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mocamNFCCallBack.result(FAIL, "验证软件版本失败!");
            } else if (resultCode == 16002) {// 需要激活
                mocamNFCCallBack.result(NOT_ACTIVATION, msg);
            } else if (resultCode == 0) {

                mocamNFCCallBack.result(SCC, "");
            } else if (resultCode == 10006) {// 当前和包版本不支持开放NFC
                // The message packs a link and a prompt separated by a comma, the same
                // "first,second" shape the caller splits.
                mocamNFCCallBack.result(NEWHEBAOAPP,
                        "http://tsm.cmpay.com/html/commons/?m=getmocam&os=Android,您当前和包版本不支持开放NFC，是否下载最新版和包？");
            } else if (resultCode == 10002) {
                mocamNFCCallBack.result(NOTINSTALLEDHEBAOAPP,
                        "http://tsm.cmpay.com/html/commons/?m=getmocam&os=Android,移动用户请点击下载“和包”验证手机卡!");

            } else if (msg != null && !msg.equals("")) {
                mocamNFCCallBack.result(FAIL, msg);
            } else {
                mocamNFCCallBack.result(FAIL, "验证软件版本失败!");
            }

        } else if (commandId == 141) {
            // Success and generic failure go through reg, while 16002 goes through result with
            // HEBAOAPPJIHUO and a default text for an empty msg.
            if (resultCode == 0) {
                mocamNFCCallBack.reg(SCC, msg);
            } else if (resultCode == 16002) {
                if (msg == null || msg.equals("")) {
                    msg = "注册失败";
                }
                mocamNFCCallBack.result(HEBAOAPPJIHUO, msg);
            } else {
                mocamNFCCallBack.reg(FAIL, msg);
            }
        } else if (commandId == 150) { // 安装进度
            // Only progress 100 reports SCC and a missing progress key reports FAIL; a value such
            // as 40 reports nothing, so intermediate progress stays silent.
            try {
                object = new JSONObject(data);
                if (object.has("progress") && object.optInt("progress") == 100)
                    mocamNFCCallBack.result(SCC, "");
                else if (!object.has("progress"))
                    mocamNFCCallBack.result(FAIL, "");
            } catch (JSONException e) {
                mocamNFCCallBack.result(FAIL, "");
            }
        } else if (commandId == 190) { // 获取SE ID
            // Builds a "code,text" string and passes it through the handler instead of calling the
            // callback directly; the failure text stays if data is not JSON or lacks SEID, since
            // getString throws and the catch keeps the default.
            Message message = new Message();
            String msgObj = "1111,获取卡片信息失败";
            if (resultCode == 0) { // 执行成功
                try {
                    JSONObject bodyJsonObj = new JSONObject(data);
                    String SEID = bodyJsonObj.getString("SEID");
                    if (SEID != null && !SEID.equals("")) {
                        msgObj = "0000," + SEID;
                    } else {
                        msgObj = "1111,获取卡片信息失败";
                    }
                } catch (Exception e) {
                }
            } else {
                msgObj = "1111,获取卡片信息失败";
            }
            message.obj = msgObj;
            handler.sendMessage(message);

        } else if (commandId == 100) {
            // 0 reports SCC, 11002 reports CANCELED, and anything else reports FAIL with msg or a
            // default text.
            if (resultCode == 0) {
                mocamNFCCallBack.result(SCC, "");
            } else if (resultCode == 11002) {
                mocamNFCCallBack.result(CANCELED, "您取消了安装");
            } else if (msg != null && !msg.equals("")) {
                mocamNFCCallBack.result(FAIL, msg + "");
            } else {
                mocamNFCCallBack.result(FAIL, "安装失败");
            }
        }
    }
}
