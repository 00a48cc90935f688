/*
 * Runs the personalization of a card applet on the phone's SIM or secure element. It first
 * resolves an SEID and runs an initialization command on the card. It then sends the card's reply
 * to the key server, writes the returned master-key commands to the card, and loops through
 * further key and file types, each time reading a card random, asking the server for one command
 * and writing it. Each step is an AsyncTask or network callback that starts the next one, so state
 * passes between steps through the instance fields set by updateKey, plus imei, CardNO and
 * cardManufacturer filled in along the way. Progress goes to personalizationCallBack, and outcomes
 * are reported through returnResult.
 */
package com.pelberex.onekiss.city.meishan;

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
 * Single shared instance whose fields hold the state of one run, so a second updateKey started
 * before the first finishes would overwrite the SEID inputs, callback, progress and CardNO that
 * the first run's pending steps still read.
 */
public class MSPersonalization {
    
    /**
     * Request types sent to the server as RqstType. writeMasterKey chains 2 to 9 and 12 to 21 in
     * order, and several of these values are also passed to returnResult as failure codes.
     */
    private final String ZHU_KONG_KEY_MSG_TYPE = "1";// 主控密钥
    private static final String WEI_HU_KEY_MSG_TYPE = "2";// 维护密钥
    private static final String CHONG_ZHI_KEY_MSG_TYPE = "3";// 充值密钥
    private static final String XIAO_FEI_KEY_MSG_TYPE = "4";// 消费密钥
    private static final String PIN_CHONG_ZHUANG_KEY_MSG_TYPE = "5";// pin重置密钥
    private static final String PIN_JIE_SUO_KEY_MSG_TYPE = "6";// pin解锁密钥
    private static final String TAC_KEY_MSG_TYPE = "7";// TAC密钥
    private static final String UPDATE_PUBLIC_FILE_MSG_TYPE = "8"; // 汽车票公共文件
    private static final String UPDATE_PERSONAL_FILE_MSG_TYPE = "9"; //汽车票个人化文件
    private static final String KEY_UPDATE_REQUEST_TYPE_METRO_WEIHU = "12"; //地铁维护密钥
    private static final String KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_ONE = "13"; //地铁消费密钥
    private static final String KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_TWO = "14"; //地铁消费密钥
    private static final String KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_THREE = "15"; //地铁消费密钥
    private static final String KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_FOUR = "16"; //地铁消费密钥
    private static final String KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_ONE = "17"; //地铁圈存密钥
    private static final String KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_TWO = "18"; //地铁圈存密钥
    private static final String KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_THREE = "19"; //地铁圈存密钥
    private static final String KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_FOUR = "20"; //地铁圈存密钥
    private static final String KEY_UPDATE_REQUEST_TYPE_METRO_TAC = "21"; //地铁TAC密钥
    final private String OPEN_SERVICE_SCC = "开通服务成功";
    final private String FAIL_MSG = "初始化失败";
    /**
     * returnResult treats only this code as success; the card-writing tasks return it or FAIL.
     */
    final public static String SCC = "0000";
    final public static String FAIL = "1111";
    /**
     * Sent with every server request in this class, together with userID and CenterSeq.
     */
    private String Account; // 手机号码
    private String CenterSeq; // 中心返回的计数器序列
    private String CenterRondom;//中心返回的中心随机数
    private String cityCode;//城市代码
    private String userID; // 用户id
    private String cardManufacturer; // 卡商标识
    /**
     * Stays empty until the master-key response is parsed; every later updateOtheKeys request
     * sends whatever value it holds at that point.
     */
    private String CardNO = ""; //更新主控密钥接口返回的卡号，发消费密钥时要把这个数据 传到服务器
    private String auxiliarySecurityDomainAID; // 电子现金辅助安全域AID
    private String serviceAID; // 电子现金应用AID
    private String imei; // 手机imei号
    /**
     * cardManufacturer is set from these three values by operator code, and falls back to the
     * ICCID digit only when the operator matches none of them.
     */
    final private String DEFAULT_SIM_CARD_CODE = "2"; //默认SIM卡卡商代码(2-移动 HJ)
    final private String UNICOM_SIM_CARD_CODE = "1"; //联通SIM卡卡商代码 (1-联通 NFC)
    final private String MOBILE_SIM_CARD_CODE = "0"; //其他卡卡商代码
    private Context activity;
    /**
     * Running progress value: fixed at 30, 35, 50 and 60 during the master-key phase, then raised
     * by 1 for each card random and 2 for each server reply.
     */
    private int currentProgressing = 0;
    private SFProgrssDialog sFProgrssDialog;
    private PersonalizationCallBack personalizationCallBack;
    /**
     * Created once and reused by every instance() call.
     */
    private static MSPersonalization personalizationManager;
    
    private MSPersonalization(Context activity) {
        this.activity = activity;
    }
    
    /**
     * The context passed here is stored only when the instance is first created; later calls
     * return the existing object with its old context until updateKey replaces it.
     */
    public static synchronized MSPersonalization instance(Context activity) {
        if (null == personalizationManager) {
            personalizationManager = new MSPersonalization(activity);
        }
        return personalizationManager;
    }
    
    /**
     * 
     * 描述：更新密钥
     * @param activity
     * @param auxiliarySecurityDomainAID 电子现金辅助安全域AID
     * @param serviceAID 服务应用AID
     * @param appletAID  OP的AID
     * @param serviceId 服务ID
     * @param cityCode 城市代码
     * @param userID 用户id
     * @param Account   手机号码
     * @param Token 
     * @param CenterSeq 中心返回的计数器序列
     * @param CenterRondom 中心返回的随机数
     * @param personalizationCallBack 结果回调
     */
    public void updateKey(Context activity, String auxiliarySecurityDomainAID, String serviceAID, String appletAID, String serviceId, String cityCode, String userID, String Account, String Token,String CenterSeq,String CenterRondom, PersonalizationCallBack personalizationCallBack) {
        // Replaces the stored context so the dialog, toasts and PhoneHelper calls of this run use
        // the caller's context.
        this.activity = activity;
        this.personalizationCallBack = personalizationCallBack;
        // The dialog stays up across all the async steps and is closed in returnResult.
        showDialog("正在初始化，请等待初始化完成..."); // 弹框
        // Token is passed in but saveData does not store it.
        saveData(auxiliarySecurityDomainAID, serviceAID, cityCode, userID, Account,Token,CenterSeq, CenterRondom);
        // Starts the chain; updateKey returns at once and the outcome arrives later through
        // personalizationCallBack.
        checkSeid(serviceAID, appletAID, serviceId);
    }
    
    /**
     * 
     * 描述：保存基础数据
     * @param auxiliarySecurityDomainAID 电子现金辅助安全域AID
     * @param serviceAID 电子现金应用AID
     * @param cityCode 城市代码
     * @param userID 用户id
     * @param Account 手机号码
     * @param Token 未保存
     * @param CenterSeq 中心返回的计数器序列
     * @param CenterRondom 中心返回的随机数
     */
    private void saveData(String auxiliarySecurityDomainAID, String serviceAID, String cityCode, String userID, String Account,String Token,String CenterSeq,String CenterRondom) {
        this.auxiliarySecurityDomainAID = auxiliarySecurityDomainAID;
        this.serviceAID = serviceAID;
        this.cityCode = cityCode;
        this.userID = userID;
        this.Account = Account;
        this.CenterSeq=CenterSeq;
        this.CenterRondom=CenterRondom;
    }
    
    /**
     * 
     * 描述：检测SEID
     * @param appAID 应用AID
     * @param appletAID applet的AID
     * @param serviceId 服务ID
     */
    private void checkSeid(String appAID, String appletAID, String serviceId) {
        // 先获取本地保存的seid
        String seid = SharePreferenceManager.instance().getSeId(activity);
        // A cached SEID skips the operator checks; null and the empty string both count as
        // missing.
        if (seid != null && !seid.equals("")) {
            updateMasterKey(serviceId, seid);// 获取SEI在传递至服务端
        }
        else {
            // The operator code is cached in a static field shared with the rest of the
            // application and read here only when it is still null.
            if (ApplicationController.operator == null) {
                ApplicationController.operator = PhoneHelper.instance(activity).getOperatorInformation();
            }
            // If the operator code matches none of the three branches, no further step runs and no
            // result is reported.
            if (ApplicationController.operator.equals("0002") || ApplicationController.operator.equals("0001")) { // 移动卡与联通卡使用ICCID作为SEID
                seid = PhoneHelper.instance(activity).getICCID(); // 获取SEI在传递至服务端
                updateMasterKey(serviceId, seid);
            }
            else if (ApplicationController.operator.equals("0000")) { //其他卡通过OP获取SEID
                getMobileSeid(appAID, appletAID, serviceId);
            }
        }
    }
    
    /**
     * 
     * 描述：通过OP获取其他卡的SEID
     * @param appAID 应用AID
     * @param appletAID applet的AID
     * @param serviceId 服务ID
     */
    private void getMobileSeid(String appAID, String appletAID, final String serviceId) {
        // 获取Seid并把Seid传递至服务器(如果是非移动联通卡通过op获取seid)
        GetMobileSeid.instance(activity).getSEID(appAID, appletAID, new MobileCAPToolCallBack() {
            
            @Override
            public void result(String code, String errorMsg) {
                // On success the SEID is read back from SharedPreferences, not from the callback
                // arguments; codes other than 0000 and 0001 trigger no step.
                if (code.equals("0000")) { // SEID获取成功、SEID在平台
                    String SEID = SharePreferenceManager.instance().getSeId(activity); // 从平台存储的SharedPreference获取SEID
                    updateMasterKey(serviceId, SEID);
                }
                else if (code.equals("0001")) { // SEID获取失败
                    // Reports failure code 12 through returnResult.
                    returnResult("12");
                }
            }
        });
    }
    
    
    /**
     * 
     * 描述：获取或更新秘钥
     * @param serviceId 服务ID
     * @param seid
     */
    private void updateMasterKey(final String serviceId, final String seid) {
        // Progress is reported from the calling thread before the card work starts in the
        // background.
        currentProgressing = 30;
        personalizationCallBack.onProgressing(currentProgressing);
        
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            
            @Override
            protected String doInBackground(Void... params) {
                try {
                    //进一步获取SIM卡卡商代码
                    cardManufacturer = simCardManufacturerCode();
                    
                    // The operator is read again on every run and refreshes the shared static
                    // value.
                    ApplicationController.operator = PhoneHelper.instance(activity).getOperatorInformation();
                    if(ApplicationController.operator.equals("0002")){ //0002为移动HJ
                        cardManufacturer= DEFAULT_SIM_CARD_CODE;
                    }else if(ApplicationController.operator.equals("0001")){ //0001为联通NFC
                        cardManufacturer= UNICOM_SIM_CARD_CODE;
                    }else if(ApplicationController.operator.equals("0000")){ //0000为其他
                        cardManufacturer= MOBILE_SIM_CARD_CODE;
                    }
                    // Gets either "counter,random,cipher" or FAIL; any exception here, including a
                    // null operator code, also yields FAIL through the catch.
                    String result = getUpdateMasterKeyInitInfo(CenterRondom); //更新主控初始化返回信息（计数器序列、卡随机数、卡片密文）

                    if (!result.equals(FAIL)) {
                        return result;
                    } else {
                        return FAIL;
                    }

                } catch (Exception e) {
                    return FAIL;
                }
            }
            
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                currentProgressing = 35;
                personalizationCallBack.onProgressing(currentProgressing);
                if (!result.equals(FAIL)) { // 计数器序列号是否成功
                    // The IMEI is read on the UI thread and stored in the instance, where the
                    // later server requests of this run pick it up.
                    imei = PhoneHelper.instance(activity).getIMEI();
                    // Splits the three comma-joined fields built by getUpdateMasterKeyInitInfo, in
                    // the order counter, random, cipher.
                    String[] iniInfo = result.split(",");
                    String CounterSeq = iniInfo[0]; //计数器序列
                    String CardRandom = iniInfo[1]; //卡随机数
                    String CardCipher = iniInfo[2];//卡片密文
                    getUpdateMasterKeyMac(serviceId, seid, CounterSeq, CardRandom, CardCipher);// 传递获取到的参数至服务器
                } else { // 计数器序列号失败
                    // Failure of the card initialization is reported as code 3.
                    returnResult(CHONG_ZHI_KEY_MSG_TYPE); // 计数器序列号失败，随机数失败
                }
            }
        };
        asyncTask.execute();
    }
    
    /**
     * 
     * 描述：将服务器返回的主控密钥指令写入卡片
     * @param serviceId 服务ID
     * @param mac1 指令1
     * @param mac2 指令2
     * @param mac3 指令3
     * @param mac4 指令4，可为空
     * @param mac5 指令5，可为空
     */
    private void writeMasterKey(String serviceId, final String mac1, final String mac2, final String mac3, final String mac4, final String mac5) {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            
            @Override
            protected String doInBackground(Void... params) {
                // Runs off the UI thread because masterWriteCard sends up to five card commands
                // one after another.
                return masterWriteCard(mac1, mac2, mac3, mac4, mac5); //更新辅助安全域和安全域返回的SCC
            }
            
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The channel is closed whether the write succeeded or not, before either going on
                // or reporting.
                SIMCardUtil.getInstance().closeChannel(); // 关闭通道
                currentProgressing = 60;
                personalizationCallBack.onProgressing(currentProgressing);
                if (result.equals(SCC)) { // SCC，状态码，实际返回的是0000,
                    
                    // A successful master-key write starts the other-key chain at type 2.
                    String secret_key_type = WEI_HU_KEY_MSG_TYPE;//维护密钥
                    getUpdataOtherKeyRandomNumber(secret_key_type); // 获取随机数，刷别的密钥
                }
                else {
                    // A failed master-key write is reported as code 6.
                    returnResult(PIN_JIE_SUO_KEY_MSG_TYPE); // 写入主控密钥失败
                }
            }
        };
        asyncTask.execute();
    }
    
    
    /**
     * 
     * 描述：更新其他密钥前获取卡随机数
     * @param rqstType 密钥类型
     */
    private void getUpdataOtherKeyRandomNumber(final String rqstType) {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            // Starts empty, so an IOException leaves it empty and onPostExecute treats the step as
            // failed.
            String cardRandom = "";
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            
            @Override
            protected String doInBackground(Void... params) {
                try {
                  
                    // Types 8 and 9 use the card's reply unchanged. Other types pad a non-empty
                    // reply with eight zeros, so "A1B2C3D4" becomes "A1B2C3D400000000"; an empty
                    // reply is not padded, so failure is still detected.
                    if (rqstType.equals(UPDATE_PUBLIC_FILE_MSG_TYPE) || rqstType.equals(UPDATE_PERSONAL_FILE_MSG_TYPE)) { // 汽车票公共文件和个人化文件
                        cardRandom = SIMCardUtil.getInstance().sendApduCommand(serviceAID, "0084000008");
                    }
                    else {
                        cardRandom = SIMCardUtil.getInstance().sendApduCommand(serviceAID, "0084000004");
                        if (!cardRandom.equals("")) {
                            cardRandom += "00000000";
                        }
                    }
                } catch (IOException e) {
                }
                return cardRandom;
            }
            
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Each random fetch adds 1 to progress, whether it succeeded or not.
                currentProgressing++;
                personalizationCallBack.onProgressing(currentProgressing);
                
                if (!result.equals("")) { // 代表成功

                    updateOtheKeys(rqstType, result);
                }
                else { // 返回失败
                    String resultType = "";
                    // A failed random is reported as code 8 for the two file types and as code 7
                    // for all other types.
                    if (rqstType.equals(UPDATE_PUBLIC_FILE_MSG_TYPE) || rqstType.equals(UPDATE_PERSONAL_FILE_MSG_TYPE)) { // 汽车票公共文件和个人化文件
                        resultType = UPDATE_PUBLIC_FILE_MSG_TYPE; //8
                    } else {
                        resultType = TAC_KEY_MSG_TYPE; //7
                    }
                    returnResult(resultType);
                }
            }
        };
        asyncTask.execute();
    }
    
    /**
     * 
     * 描述：更新其他密钥
     * @param rqstType   密钥类型
     * @param cardRandom 卡随机数
     */
   public void updateOtheKeys(final String rqstType, final String cardRandom) {
        String ChannelId = getChannelId();
        final Map<String, String> params = new HashMap<String, String>();
        params.put("UserID", userID);
        params.put("Account", Account);
        params.put("RqstType", rqstType);
        params.put("CenterSeq", CenterSeq); // 中心返回的计数器序列
        params.put("Imei", imei);
        params.put("CardNO", CardNO);
        params.put("CardRandom", cardRandom); // 卡随机数
        params.put("ChannelId", ChannelId);
        params.put("CardManufacturer", cardManufacturer);
        params.put("SessionID", "");
        params.put("ThirdChannel", "");
        // The map goes through Gson to a JSON string and then to a JSONObject; if that parse
        // throws, JS stays null and is still posted.
        Gson gson =new Gson();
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
                        // A server success adds 2 to progress, before the reply is checked.
                        currentProgressing += 2;
                        personalizationCallBack.onProgressing(currentProgressing);
                        MasterMac mastermac = JSON.parseObject(result, MasterMac.class);
                        if (mastermac != null && !StringUtils.isEmpty(mastermac.APDU)) {
                            // Goes to the two-argument overload, which sends the single APDU to
                            // serviceAID and then picks the next type.
                            writeMasterKey(rqstType, mastermac.APDU);// 把服务器获取的密文传递给手机卡，卡片进行写入
                        } else {
                            // A reply without an APDU is reported as code 10.
                            returnResult("10");
                        }
                    }
                    
                    @Override
                    public void ErrorResponse(String code, String msg) {
                        ToastUtils.showToast(activity, msg + "", Toast.LENGTH_LONG);
                        // Server and network errors in the other-key phase are both reported as
                        // code 9, after a toast.
                        returnResult(UPDATE_PERSONAL_FILE_MSG_TYPE); // 获取密钥失败
                    }
                    
                    @Override
                    public void NetErrorResponse() {
                        ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
                        returnResult(UPDATE_PERSONAL_FILE_MSG_TYPE); // 获取密钥失败
                    }

                    // Left empty, so a logout response ends the chain with no result and the
                    // dialog stays open.
                    @Override
                    public void LogoutResponse() {
                    }
                }, true);
    }
    
    /**
     * 
     * 描述：将服务器返回的密文数据写入手机卡
     * @param rqstType 密钥类型
     * @param mac  服务器返回的APDU指令
     */
    private void writeMasterKey(final String rqstType, final String mac) {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            
            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                // Overwritten on every path below, since result stays empty after an IOException
                // and the else branch then sets FAIL.
                String sCC = "1111";
                try {
                    result = SIMCardUtil.getInstance().sendApduCommand(serviceAID, mac);
                } catch (IOException e) {
                }
                // Only an exact 9000 reply counts as success; any other text, including an empty
                // string, fails.
                if (result.equals("9000")) {
                    sCC = SCC;
                }
                else {
                    sCC = FAIL;
                }
                return sCC;
            }
            
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result.equals(SCC)) { // SCC，状态码
                    // After type 8 the channel is left open, so the type 9 random fetch follows on
                    // it; after every other type it is closed here.
                    if(!rqstType.equals(UPDATE_PUBLIC_FILE_MSG_TYPE)){
                        SIMCardUtil.getInstance().closeChannel(); // 关闭通道
                    }
                   
                    // Each success picks the next type. From 60 after the master key, types 2 to 9
                    // each add 1 for the random and 2 for the server reply, so progress stands at
                    // 84 when type 9 reports success.
                    if (rqstType.equals(WEI_HU_KEY_MSG_TYPE)) {
                        getUpdataOtherKeyRandomNumber(CHONG_ZHI_KEY_MSG_TYPE);
                    }
                    else if (rqstType.equals(CHONG_ZHI_KEY_MSG_TYPE)) {
                        getUpdataOtherKeyRandomNumber(XIAO_FEI_KEY_MSG_TYPE); // 消费密钥
                    }
                    else if (rqstType.equals(XIAO_FEI_KEY_MSG_TYPE)) {
                        getUpdataOtherKeyRandomNumber(PIN_CHONG_ZHUANG_KEY_MSG_TYPE); // PIN重置密钥
                    }
                    else if (rqstType.equals(PIN_CHONG_ZHUANG_KEY_MSG_TYPE)) { // 5
                        getUpdataOtherKeyRandomNumber(PIN_JIE_SUO_KEY_MSG_TYPE); // 6
                    }
                    else if (rqstType.equals(PIN_JIE_SUO_KEY_MSG_TYPE)) {
                        getUpdataOtherKeyRandomNumber(TAC_KEY_MSG_TYPE);
                    }
                    else if (rqstType.equals(TAC_KEY_MSG_TYPE)) { // 更新公共文件
                        getUpdataOtherKeyRandomNumber(UPDATE_PUBLIC_FILE_MSG_TYPE); // 更新公共文件8
                    }
                    else if (rqstType.equals(UPDATE_PUBLIC_FILE_MSG_TYPE)) { // 更新个人化文件
                        getUpdataOtherKeyRandomNumber(UPDATE_PERSONAL_FILE_MSG_TYPE); // 9
                    }
                    else if (rqstType.equals(UPDATE_PERSONAL_FILE_MSG_TYPE)) { // 汽车票个人化文件更新成功
                        // Type 9 is the last type in the chain that starts from the master key, so
                        // its success ends the run with SCC.
                        returnResult(SCC);
                    }  else if (rqstType.equals(KEY_UPDATE_REQUEST_TYPE_METRO_WEIHU)) {
                        getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_ONE); // 地铁消费密钥
                    }
                    else if (rqstType.equals(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_ONE)) {
                        getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_TWO); // 地铁消费密钥
                    }
                    else if (rqstType.equals(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_TWO)) {
                        getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_THREE); // 地铁消费密钥
                    }
                    else if (rqstType.equals(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_THREE)) {
                        getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_FOUR); // 地铁消费密钥
                    }
                    else if (rqstType.equals(KEY_UPDATE_REQUEST_TYPE_METRO_XIAOFEI_FOUR)) {
                        getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_ONE); // 地铁圈存密钥
                    }
                    else if (rqstType.equals(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_ONE)) {
                        getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_TWO); // 地铁圈存密钥
                    }
                    else if (rqstType.equals(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_TWO)) {
                        getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_THREE); // 地铁圈存密钥
                    }
                    else if (rqstType.equals(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_THREE)) {
                        getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_FOUR); // 地铁圈存密钥
                    }else if (rqstType.equals(KEY_UPDATE_REQUEST_TYPE_METRO_QUANCUN_FOUR)) {
                        getUpdataOtherKeyRandomNumber(KEY_UPDATE_REQUEST_TYPE_METRO_TAC); // 地铁TAC密钥
                    }else if (rqstType.equals(KEY_UPDATE_REQUEST_TYPE_METRO_TAC)) {
                        returnResult(SCC);
                    }
                }
                else {
                    // A failed write closes the channel and is reported as code 11.
                    SIMCardUtil.getInstance().closeChannel();
                    returnResult("11");
                }
            }
        };
        asyncTask.execute();
    }
    
    /**
     * 
     * 描述：进一步获取SIM卡卡商代码
     * @return ICCID第13位，获取失败时为默认代码
     */
    private String simCardManufacturerCode(){
      // A null ICCID or one shorter than 13 characters throws inside the try, so code keeps the
      // default "2".
      String iccid  = PhoneHelper.instance(activity).getICCID();
      String code = DEFAULT_SIM_CARD_CODE;
      try{
          //取ICCID第13位数字
          code = iccid.substring(12,13);
      }catch(Exception e){
          
      }
      return code;
    }
    
    /**
     * 
     * 描述：获取主控密钥初始化的计数器序列
     * @param centerRandmoNum 主控返回的随机数
     * @return "计数器序列,卡随机数,卡片密文"，失败时为FAIL
     */
    private String getUpdateMasterKeyInitInfo(String centerRandmoNum) {
        String Sequence = FAIL;
        String CardSeq_RandomNum_Cipher = "";
        
        try {
            // The center random is appended to a fixed command prefix and sent to the auxiliary
            // security domain through sendApduCommandTow.
            CardSeq_RandomNum_Cipher = SIMCardUtil.getInstance().sendApduCommandTow(auxiliarySecurityDomainAID, ("8050000008" + centerRandmoNum));
            System.out.println("获取更新主控初始化返回信息（计数器序列、卡随机数、卡片密文）返回信息--->" + CardSeq_RandomNum_Cipher);

            if (CardSeq_RandomNum_Cipher.equals("")) { // 返回失败
                Sequence = FAIL;
            }
            else {
                //前五个部分共24
                String CardCounterSeq = CardSeq_RandomNum_Cipher.substring(24, 28);  //计数器序列
                String CardRandomNum = CardSeq_RandomNum_Cipher.substring(28, 40); //卡随机数
                String CardCipher = CardSeq_RandomNum_Cipher.substring(40, 56); //卡片密文
                Sequence = CardCounterSeq + "," + CardRandomNum + "," + CardCipher;
            }

        } catch (Exception e) {
            Sequence = FAIL;
        }
        return Sequence;
    }
    
    /**
     * 
     * 描述：服务器返回加密密文
     * @param serviceId 服务ID
     * @param seid
     * @param CounterSeq 计数器序列
     * @param CardRandom 卡随机数
     * @param CardCipher 卡片密文
     */
    private void getUpdateMasterKeyMac(final String serviceId, final String seid, final String CounterSeq, final String CardRandom, final String CardCipher) {
        // The master-key request uses RqstType "1" and adds the card's counter, random and cipher,
        // the SEID, CityCode and CenterRondom, which the other-key requests do not send.
        String ChannelId = getChannelId();
        final Map<String, String> params = new HashMap<String, String>();
        params.put("UserID", userID);
        params.put("Account", Account);
        params.put("RqstType", "1");
        params.put("CenterSeq", CenterSeq); // 中心返回的计数器序列
        params.put("Imei", imei);// 手机imei号
        params.put("CityCode", cityCode);  //城市代码
        params.put("SeId", seid);   //SeId
        params.put("CounterSeq", CounterSeq);  //计数器序列
        params.put("CardRandom", CardRandom); //卡随机数
        params.put("CardCipher", CardCipher);  //卡片密文
        params.put("CenterRondom", CenterRondom); // 中心返回的随机数
        params.put("ChannelId", ChannelId);
        params.put("CardManufacturer", cardManufacturer);
        params.put("SessionID", "");
        params.put("ThirdChannel", "");
        Gson gson =new Gson();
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
                        currentProgressing = 50;
                        personalizationCallBack.onProgressing(currentProgressing);
                        MasterMac mastermac = JSON.parseObject(result, MasterMac.class);
                        // All of APDU1, APDU2, APDU3 and CardNO must be non-empty, or the step
                        // fails.
                        if (mastermac != null && !StringUtils.isEmpty(mastermac.APDU1) && !StringUtils.isEmpty(mastermac.APDU2) && !StringUtils.isEmpty(mastermac.APDU3) && !StringUtils.isEmpty(mastermac.CardNO)) {
                            // Stored for every later updateOtheKeys request of this run.
                            CardNO = mastermac.CardNO;
                            // mac4 and mac5 are null, so masterWriteCard sends only the three
                            // commands.
                            writeMasterKey(serviceId, mastermac.APDU1, mastermac.APDU2, mastermac.APDU3, null, null);
                        }
                        else {
                            // An incomplete server reply is reported as code 5.
                            returnResult(PIN_CHONG_ZHUANG_KEY_MSG_TYPE); // 服务器返回为空
                        }
                    }
                    
                    @Override
                    public void ErrorResponse(String code, String msg) {
                        ToastUtils.showToast(activity, msg + "", Toast.LENGTH_LONG);
                        // Closing the dialog here and again in returnResult is harmless because
                        // dismissDialog checks isShowing.
                        dismissDialog();
                        // Server and network errors in the master-key phase are both reported as
                        // code 4.
                        returnResult(XIAO_FEI_KEY_MSG_TYPE); // 服务器返回码出错
                    }
                    
                    @Override
                    public void NetErrorResponse() {
                        ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
                        dismissDialog();
                        returnResult(XIAO_FEI_KEY_MSG_TYPE);
                    }

                    @Override
                    public void LogoutResponse() {
                    }
                }, true);
    }
    
    /**
     * 
     * 描述：更新辅助安全域和安全域
     * @param mac1
     * @param mac2
     * @param mac3
     * @param mac4 可为空
     * @param mac5 可为空
     * @return SCC或FAIL
     */
    private String masterWriteCard(String mac1, String mac2, String mac3, String mac4, String mac5) {
        // Starts as the text of FAIL, so an IOException from any command returns FAIL.
        String result = "";
        String sCC = "1111";
        try {
            // Commands go to the auxiliary security domain in order, and the first empty reply
            // stops the sequence with FAIL.
            result = SIMCardUtil.getInstance().sendApduCommand(auxiliarySecurityDomainAID, mac1);
            if (result.equals("")) {
                sCC = FAIL;
            }
            else {
                result = SIMCardUtil.getInstance().sendApduCommand(auxiliarySecurityDomainAID, mac2);
                if (result.equals("")) {
                    sCC = FAIL;
                }
                else {
                    result = SIMCardUtil.getInstance().sendApduCommand(auxiliarySecurityDomainAID, mac3);
                    if (result.equals("")) {
                        sCC = FAIL;
                    }
                    else {
                        // When mac4 is null or empty it is skipped, and result still holds mac3's
                        // non-empty reply, so the check below passes.
                        if (!StringUtils.isEmptyNull(mac4)) {
                            result = SIMCardUtil.getInstance().sendApduCommand(auxiliarySecurityDomainAID, mac4);
                        }
                        if (result.equals("")) {
                            sCC = FAIL;
                        }
                        else {
                            // mac5 is optional in the same way; only when it is sent can its empty
                            // reply fail the run.
                            if (!StringUtils.isEmptyNull(mac5)) {
                                result = SIMCardUtil.getInstance().sendApduCommand(auxiliarySecurityDomainAID, mac5);
                                if (result.equals("")) {
                                    sCC = FAIL;
                                    return sCC;
                                }
                            }
                            sCC = SCC;
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
        return sCC;
    }
    
    // 弹框
    private void showDialog(String msg) {
        // The dialog is kept in a field so that dismissDialog can close it from any later step.
        sFProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(activity, msg, true);
    }
    
    // 关闭弹框
    private void dismissDialog() {
        // The isShowing check lets this run more than once in one run, as the master-key error
        // paths do.
        if (sFProgrssDialog != null && sFProgrssDialog.isShowing()) {
            sFProgrssDialog.dismiss();
        }
    }
    
    //  返回结果，关闭弹框
    private void returnResult(String scc) {
        
        dismissDialog();
        String errorMsg = "";
        // Only "0000" counts as success. Every other code gets FAIL_MSG and
        // progressFinished(false), and then result(code, message) receives the raw code.
        if (scc.equals(SCC)) {
            
            errorMsg = OPEN_SERVICE_SCC;
            personalizationCallBack.progressFinished(true);
        }
        else {

            errorMsg = FAIL_MSG;
            personalizationCallBack.progressFinished(false);
        }
        personalizationCallBack.result(scc, errorMsg); // SCC 、errorMsg
    }
    
    /**
     * 
     * 描述：获取渠道号
     * @return 渠道号，未知运营商时为空串
     */
    private String getChannelId() {
        // Reads the operator code fresh instead of the cached static and maps 0000, 0002 and 0001
        // to 00, 02 and 01; any other code gives an empty ChannelId.
        String ChannelId = "";
        String operator = PhoneHelper.instance(activity).getOperatorInformation();
        if (operator.equals("0000")) {
            
            ChannelId = "00";
        }
        else if (operator.equals("0002")) {
            
            ChannelId = "02";
        }
        else if (operator.equals("0001")) {
            
            ChannelId = "01";
        }
        return ChannelId;
    }
}
