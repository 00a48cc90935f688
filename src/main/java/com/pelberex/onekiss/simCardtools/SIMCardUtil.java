/*
 * Sends hex-string APDU commands to a SIM secure element and runs a two-step recharge (load)
 * sequence on it. It picks one of two transports by the cached operator code: for "0001" it uses
 * the SpAppUtil wallet SDK, and otherwise an Open Mobile API SEService, Session and logical
 * Channel. Callers get the singleton from getInstance, whose constructor starts an asynchronous
 * binding, and commands return "" until the session or SpAppUtil callback has completed. Each send
 * method reuses or reopens one channel tracked by channelAID, strips a trailing 9000 from
 * successful replies and maps other replies or exceptions to "".
 */
package com.pelberex.onekiss.simCardtools;

import android.content.Context;
import android.util.Log;

import cn.sysavex.wallet.sp.SpAppUtil;
import cn.sysavex.wallet.sp.SpAppUtilFactory;
import cn.sysavex.wallet.sp.callback.InitCallback;

import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.util.MyLog;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;

import java.io.File;
import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public class SIMCardUtil {
    

    public final static String XIAO_FEI                      = "805401000F00000001";

    // 取4字节随机数
    public static final String   GET_SIM_CARD_RANDOM_NUM_4   = "0084000004";
    public static final String   DEFAULT_SIM_NO              = "0000000000000000";                   // 默认的模拟卡号

    public static final String   METRO_CHENEDU_QUREY_SIM_NO_AID        = "315041592E5359532E4444463031";
    public static final String   METRO_CHENEDU_QUREY_SIM_NO_APDU       = "00B0850008";
    public static  final String  UPDATE_PUBLIC_FILE_NOT_INIT = "0000000000000000";                   // 公有文件未初始化标识
    public static final String   QUERY_TICKET_MONEY            = "805c000204";

    // 通用代码
    public static final String QUREY_SIM_NO                  = "00b0950c08";                         // 查询卡号

    public static final String UPDATE_PERSONAL_FILE_NOT_INIT = "000000000000";                       // 个人文件未初始化标识

    // 取8字节随机数
    public static final String   GET_SIM_CARD_RANDOM_NUM_8   = "0084000008";

    public static final String GET_SEID_APDU = "80CA004400";

    /**
     * Replies are judged by their last four hex characters. Only a reply ending in this value
     * counts as success, and the send methods cut it off before returning.
     */
    public static final String DO_APDU_SCC = "9000";                                   // 指令执行成功

    // sp接入指令
    public static final String MAIN_CONTROL_FIVE = "8050000008"; // 主控指令5
    public static final String MAIN_CONTROL_FOUR = "00A4040010D15600010102217200000000B0008F01"; // 主控指令4
    public static final String MAIN_CONTROL_THREE = "80CA00440F"; // 主控指令3
    public static final String MAIN_CONTROL_TOW = "80CA004400"; // 主控指令2

    
    public static  final String CHECK_PERSONAL_FILE_INIT = "00B0963706";                       // 个人文件是否初始化

    public static  final String CHECK_PUBLIC_FILE_INIT = "00B0950C08";                       // 公有文件是否初始化


    public static final String QUREY_TICKET_VALIDITY = "00b0951E05";

    public static final String AID = "A0000003334344474A445A50";
    public static final String MOBILE_MAIN_SAFETY_DOMAIN = "D1560001010001600000000100000000"; // 主安全域
    public static final String ZI_GONG_TONG_FIRST_AID    = "00A40000023F01";

    
    public static final String DO_NO_SUPPORT_OPENMOBILE_API = "系统版本不支持该服务，可尝试将系统版本升级至最新!";
    
    /**
     * Shared by every instance. Null means the native service was never created or was shut down
     * by close, and getInstance then discards the singleton and builds a new one.
     */
    private static SEService mSEService;
    private static Session mSession;
    /**
     * SCC and FAIL are this class's own result codes. recharge and rechargeUnicom return them
     * instead of the card's status word.
     */
    public static String SCC = "0000";
    public static String FAIL = "1111";
    private static String TAG = "SIMCardUtil";

    private static SIMCardUtil instance;
    /**
     * Static open flag for the SpAppUtil channel. It is set only when openChannel replies with a
     * value ending in 9000, and closeChannel clears it only if app.closeChannel does not throw.
     */
    private static boolean isOpne = false;
    /** The AID that the open channel, native or SpAppUtil, was opened to. */
    private static String channelAID = null;

    // For UNICOM
    public static SpAppUtil app = null;

    /**
     * Called from the SpAppUtil init callback once init reports 1000. Until then app is null, so
     * every send and recharge call on the "0001" path throws inside its try and yields "" or FAIL.
     */
    public static void setSpAppUtilAPP(SpAppUtil spApp) {
        app = spApp;
    }

    /**
     * Returns true until the SpAppUtil init callback has stored app, and again after destroy sets
     * it to null.
     */
    public static boolean spAppUtilIsNull() {
        if (app == null) {
            return true;
        }
        return false;
    }

    /**
     * True until serviceConnected has opened a session, and again after close. The native send
     * methods return "" while it is true.
     */
    public static boolean sessionIsNull() {
        if (mSEService == null || mSession == null) {
            return true;
        }
        return false;
    }

    /**
     * Per-instance logical channel of the native path, which sendApduCommand reuses while
     * channelAID matches. A newly built singleton starts with none.
     */
    private Channel channel = null;
    private String errMsg = "正常";

    /**
     * Starts the binding only when no native service exists. The SEService is not usable on
     * return, because the session is opened later in serviceConnected.
     */
    private SIMCardUtil(){
   
        if (mSEService == null) {
            init(ApplicationController.getInstance().getContext());
        }
    }


    /**
     * 获取单例
     */
    public static SIMCardUtil getInstance(){
        // On the "0001" path mSEService is never assigned, so every call there builds a fresh
        // instance and per-instance fields such as channel do not carry over. That path keeps its
        // channel state in the static isOpne and channelAID.
        if (mSEService == null) {
            instance = null;
        }
        // The second null check inside the lock stops two threads that both saw null from each
        // constructing an instance.
        if(instance == null){
            synchronized (SIMCardUtil.class) {
                if(instance == null){
                    instance = new SIMCardUtil();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        initSEService(context);
    }

    public String getErrorMsg() {
        return errMsg;
    }

    /**
     * Sends apdu over the SpAppUtil channel to AID and returns the reply data without its status.
     * A null or empty apdu, a failed open, a non-9000 reply or any exception gives "". Example: a
     * transmit reply of "6f1a9000" becomes "6F1A9000" after exChange, and "6F1A" is returned. A
     * bare "9000" is returned unchanged, because only replies longer than four characters are cut.
     */
    public String sendApduCommandUnicom(String AID, String apdu) throws IOException {

        if (ApplicationController.isPrintLog) {
            MyLog.print("----联通----->");
            MyLog.print("apdu指令----->" + apdu);
        }
        String res = "";
        try {
            if (apdu == null) {
                return "";
            } else if (apdu.equals("")) {
                return "";

            } else {

                String openResult = DO_APDU_SCC;

                // isOpne is static and is cleared by closeChannel. Later calls to the same AID send
                // on the already open channel; another AID closes it and opens its own.
                if (isOpne && !AID.equalsIgnoreCase(channelAID)) {
                    closeChannel();
                }
                if (!isOpne) {
                    openResult = app.openChannel(AID);
                    // A failed open leaves isOpne false, so the next call tries to open again
                    // instead of treating the channel as open.
                    isOpne = openResult != null && openResult.endsWith("9000");
                    channelAID = AID;
                }
                if (ApplicationController.isPrintLog) {
                    MyLog.print("打开通道---返回信息--->" + openResult);
                }

                // When the channel was already open, openResult keeps DO_APDU_SCC, so this check
                // passes without a new open.
                if (openResult != null && openResult.endsWith("9000")) {
                    res = app.transmit(apdu);
                    // exChange swaps letter case, so lowercase hex from transmit comes back
                    // uppercase, and the 9000 check is unaffected by case.
                    res = exChange(res);
                    if (ApplicationController.isPrintLog) {
                        MyLog.print("执行指令--返回信息--->" + res);
                    }

                    if (res.endsWith("9000")) {
                        
                        if (res.length() > 4) {
                            res = res.substring(0, res.length() - 4);
                        }
                    } else {
                        res = "";
                    }

                } else {
                    return "";
                }

            }

        } catch (Exception e) {
            System.out.println("---Exception-----" + e.getMessage());
            return "";
        }
        return res;
    }

    /**
     * Chooses the transport by operator code: "0001" goes to sendApduCommandUnicom, and any other
     * code uses the native session. Returns "" for a null or empty apdu, for a missing session
     * (still connecting or closed) and for any exception from decoding, opening or transmitting.
     */
    public String sendApduCommand(String AID, String apdu) throws IOException {

        if (ApplicationController.isPrintLog) {
            MyLog.print("AID----->" + AID);
            MyLog.print("apdu----->" + apdu);
            MyLog.print("channel----->" + channel);
        }
        // Fills ApplicationController.operator on first use. Once it is set it is not refreshed
        // here, so the transport choice stays as first looked up.
        getOperator();

        if (ApplicationController.operator.equals("0001")) {
            return sendApduCommandUnicom(AID, apdu);
        }

        try {
            if (apdu == null) {
                return "";
            } else if (apdu.equals("")) {
                return "";

            } else {
                if (mSession == null) {
                    return "";
                }
            }

            byte[] aid = HexCodec.hexDecode(AID);
            // The logical channel is reused across calls to the same AID; another AID closes it
            // and opens a channel to that AID.
            if (null != channel && !AID.equalsIgnoreCase(channelAID)) {
                closeChannel();
            }
            if (null == channel) {
                channel = mSession.openLogicalChannel(aid);
                channelAID = AID;
            }

            byte[] byte_apdu = HexCodec.hexDecode(apdu);

            byte[] fh_apdu = channel.transmit(byte_apdu);

            String res = HexCodec.hexEncode(fh_apdu);
            if (ApplicationController.isPrintLog) {
                MyLog.print("----执行指令返回----->" + res);
            }
            // Same status handling as the SpAppUtil path, but without exChange. For example,
            // "01029000" gives "0102", a bare "9000" stays "9000", and "6A82" gives "".
            if (res.endsWith("9000")) {
                if (res.length() > 4) {
                    res = res.substring(0, res.length() - 4);
                }
            } else {
                res = "";
            }
            return res;
        } catch (Exception e) {
            System.out.println("----执行指令--Exception----->" + e.toString());
            return "";
        }
    }

    /**
     * Prepares a load on the SpAppUtil channel. It always closes and reopens a channel to AID,
     * then sends three APDUs in fixed order: the fixed one held in pin, QUERY_TICKET_MONEY, and
     * the caller's apdu. On success it leaves the channel open for rechargeUnicom. A reply to
     * either of the first two that does not end in 9000 closes the channel and returns "".
     */
    public String getInitrechargeUnicom(String AID, String apdu) {

        String recharge = "";
        try {
            
            closeChannel();

            String re = app.openChannel(AID);
            isOpne = re != null && re.endsWith("9000");
            channelAID = AID;
            // If openChannel does not reply with 9000, nothing is sent and "" is returned.
            if (re != null && re.endsWith("9000")) {

                String pin = app.transmit("0020000003123456");
                if (pin != null && !pin.endsWith("9000")) {
                    
                    closeChannel();
                    return "";
                }

                String ye = app.transmit(QUERY_TICKET_MONEY);
                if (ye != null && !ye.endsWith("9000")) {
                    
                    closeChannel();

                    return "";
                }

                String chres = app.transmit(apdu);
                // An exact "9000" reply carries no data, so the fixed APDU 00C0000010 is sent and
                // its whole reply, status included, becomes the result. Any other reply is
                // returned with its last four characters removed, whatever its status.
                if (chres != null && chres.equals("9000")) {

                    String chhres = app.transmit("00C0000010");
                    recharge = chhres;
                } else {

                    recharge = chres.substring(0, chres.length() - 4);
                }
            }

        } catch (Exception e) {
            
            closeChannel();
            return "";
        }
        
        return recharge;
    }

    /**
     * Native counterpart of getInitrechargeUnicom, with the same three-step order. It must run
     * before recharge, which transmits on the channel opened here. Returns "" when there is no
     * session, when either of the first two replies fails, or on any exception. Every case except
     * the missing session closes the channel.
     */
    public String getInitrecharge(String AID, String apdu) {
        getOperator();

        if (ApplicationController.operator.equals("0001")) {
            return getInitrechargeUnicom(AID, apdu);
        }

        String recharge = "";

        try {
            if (mSession == null) {
                return "";
            }
            byte[] aid = HexCodec.hexDecode(AID);
            
            // Any channel from an earlier command is closed first, so the load always runs on a
            // fresh channel to AID, whatever channelAID held.
            closeChannel();

            channel = mSession.openLogicalChannel(aid);
            channelAID = AID;

            byte[] pin = HexCodec.hexDecode("0020000003123456");
            byte[] pinres = channel.transmit(pin);
            String pinrestr = HexCodec.hexEncode(pinres);

            if (!pinrestr.endsWith("9000")) {
                
                closeChannel();

                return "";

            }

            byte[] ye = HexCodec.hexDecode(QUERY_TICKET_MONEY);
            byte[] yefh = channel.transmit(ye);
            String yefhstr = HexCodec.hexEncode(yefh);

            if (!yefhstr.endsWith("9000")) {
                
                closeChannel();

                return "";

            }

            byte[] ch = HexCodec.hexDecode(apdu);
            byte[] chfh = channel.transmit(ch);// 初始化交易

            String chres = HexCodec.hexEncode(chfh);
            MyLog.print("虚拟卡充值初始化返回---s--->" + chres);
            // Example: a reply of exactly "9000" leads to the follow-up APDU and returns its full
            // reply, while "AABBCC9000" returns "AABBCC". Unlike the send methods, a non-9000
            // reply is returned truncated instead of being replaced by "".
            if (chres.equals("9000")) {

                byte[] chhres = HexCodec.hexDecode("00C0000010");
                byte[] chhresfh = channel.transmit(chhres);
                String chhresfhtr = HexCodec.hexEncode(chhresfh);

                recharge = chhresfhtr;

            } else {

                recharge = chres.substring(0, chres.length() - 4);
            }

            
            MyLog.print("虚拟卡充值初始化返回---st--->" + recharge);

        } catch (Exception e) {
            closeChannel();
            return "";
        }
        return recharge;
    }

    /**
     * Sends the load APDU on the channel left open by getInitrechargeUnicom, then closes it
     * whatever the reply. Returns SCC only for a reply ending in 9000, and FAIL otherwise,
     * including when transmit throws.
     */
    public String rechargeUnicom(String mac) {

        String result = "";
        try {

            // As on the native path, mac is the whole CREDIT FOR LOAD APDU.
            String czres = app.transmit(mac);

            closeChannel();

            if (!czres.endsWith("9000")) {
                result = FAIL;
            } else {

                result = SCC;
            }
        } catch (Exception e) {
            
            closeChannel();
            return FAIL;
        }
        return result;
    }

    /**
     * Second step of the native load. It depends on channel still holding the channel
     * getInitrecharge opened, transmits mac on it and closes it before judging the reply, so each
     * load needs its own getInitrecharge call. A missing session or any exception gives FAIL.
     */
    public String recharge(String mac) {
        getOperator();

        if (ApplicationController.operator.equals("0001")) {
            return rechargeUnicom(mac);
        }

        String result = "";
        try {

            if (mSession == null) {
                result = FAIL;
                return FAIL;
            }
            byte[] cz = HexCodec.hexDecode(mac);

            byte[] czfh = channel.transmit(cz);
            closeChannel();

            String czres = HexCodec.hexEncode(czfh);
            MyLog.print("虚拟卡充值返回---" + czres);

            if (!czres.endsWith("9000")) {
                result = FAIL;
            } else {

                result = SCC;
            }
            
        } catch (Exception e) {
            closeChannel();
            return FAIL;
        }
        return result;
    }

    /**
     * On the "0001" path this asks SpAppUtil to close and clears isOpne. channelAID is kept, but
     * it is read only while isOpne is true. On the native path it closes the current channel,
     * ignores a failure to close, and nulls the field so the next send opens a new one, leaving
     * the session open.
     */
    public void closeChannel() {
        getOperator();

        if (ApplicationController.operator.equals("0001")) {
            try {
                app.closeChannel();
                isOpne = false;
                MyLog.print("关闭服务---成功---");
            } catch (Exception e) {
                if (ApplicationController.isPrintLog) {
                    MyLog.print("关闭服务失败-->" + e.toString());
                }
            }
            
        } else {
            if (null == channel)
                return;
            try {
                channel.close();
            } catch (Exception e) {

            }
            channel = null;
        }
    }

    /**
     * On the "0001" path this releases the SDK and nulls app, so the next getInstance runs the
     * SpAppUtil init again. On the native path it closes the session, then the channel, then the
     * service via close, after which getInstance builds a new singleton and rebinds.
     */
    public void destroy() {
        getOperator();

        if (ApplicationController.operator.equals("0001")) {

            try {
                app.closeChannel();
                if (ApplicationController.isPrintLog) {
                    MyLog.print("关闭服务---成功--->");
                }
            } catch (Exception e) {
                if (ApplicationController.isPrintLog) {
                    MyLog.print("关闭服务失败-->" + e.toString());
                }
            }

            try {
                app.release();
            } catch (Exception e) {

            }
            app = null;

        } else {
            try {
                if (mSession != null) {

                    mSession.close();
                }
            } catch (Exception e) {

            }
            closeChannel();
            close();
        }
        
    }

    /**
     * Receives the asynchronous SEService connection and opens the session with the context given
     * at construction. Until serviceConnected runs, mSession stays null.
     */
    private class SEServiceCallbackImpl implements SEService.CallBack {

        private Context context;

        private SEServiceCallbackImpl(Context ctx) {

            context = ctx;
        }

        public void serviceConnected(SEService service) {

            System.out.println("----service---->" + service.isConnected());

            // Assigning the connected service before initSession lets initSession take its
            // reader-opening branch instead of starting another binding.
            mSEService = service;
            initSession(context);
        }
    }

    /**
     * A SecurityException still returns true. Only other exceptions return false. On the "0001"
     * path the Unicom OSA is bound instead and the result is always true.
     */
    private boolean initSEService(Context context) {
        getOperator();

        if (ApplicationController.operator.equals("0001")) {
            // 联通：绑定联通OSA(钱包SDK，SP编号71002000)，初始化成功后由 app 下发指令
            if (app == null) {
                // The SpAppUtil is created only while app is null. Init completes asynchronously
                // and only result 1000 stores the instance, so a failed init leaves app null and
                // the next instance construction tries again.
                final SpAppUtil spApp = SpAppUtilFactory.createSpaAppUtil(context);
                spApp.init("71002000", SharePreferenceManager.instance().getUnicomAuthCode(context), new InitCallback() {
                    @Override
                    public void initEnd(int result) {
                        if (result == 1000) {
                            setSpAppUtilAPP(spApp);
                        }
                    }
                });
            }
        } else {
            // mSEService is also assigned from this constructor, not only in serviceConnected.
            // Because the callback may run later, a non-null service here does not yet mean a
            // session exists.
            if (mSEService == null) {

                try {
                    mSEService = new SEService(context, new SEServiceCallbackImpl(context));
                    System.out.println("----initSEService---over-----");
                } catch (SecurityException e) {
                    System.out.println("----initSEService------SecurityException-->" + e.toString());
                    return true;
                } catch (Exception t) {
                    System.out.println("----initSEService-----SecurityException-->" + t.toString());
                    return false;

                }
            }
        }
        return true;
    }

    /**
     * Opens a session on the first reader returned by getReaders and stores it in mSession.
     * Returns true if a session already exists or one was opened. Returns false when there are no
     * readers or opening fails, and also when no service exists yet, in which case it only calls
     * initSEService.
     */
    private boolean initSession(Context context) {
        if (mSession == null) {
            if (mSEService == null) {
                Log.d(TAG, "SEService is not connected.");
                initSEService(context);
            } else {
                try {
                    Reader[] readers = mSEService.getReaders();
                    if (readers.length < 1) {
                        return false;
                    }
                    Reader r;
                    if (readers.length != 0) {
                        r = readers[0];
                        r.getName().toUpperCase();
                        mSession = r.openSession();
                        Log.d(TAG, "Session init");
                        return true;
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    Log.d(TAG, "Initial Readers and Session failed.");
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Closes the session if it is still open and shuts the service down if connected, then nulls
     * channel, mSession and mSEService. The channel field is only cleared here, and destroy calls
     * closeChannel first. With mSEService null, the next getInstance discards this singleton.
     */
    public void close() {

        if (mSession != null) {
            if (!mSession.isClosed()) {
                mSession.close();
            }
        }

        if (mSEService != null) {

            if (mSEService.isConnected()) {
                mSEService.shutdown();
            }
        }

        channel = null;
        mSession = null;
        mSEService = null;

    }

    @Override
    public void finalize() {
        try {
            super.finalize();
            // A replaced instance must not close the session that the current one shares.
            if (instance == this) {
                close();
            }

        } catch (Throwable e) {

        }
    }

    /**
     * Same open-or-reuse logic and status handling as sendApduCommandUnicom. Here, though,
     * transmit is called whether or not the open reply ended in 9000, and the result depends only
     * on the transmit reply.
     */
    public String sendApduCommandTowUnicom(String AID, String apdu) throws IOException {
        System.out.println("更新联通主控秘密--aid---->" + AID);
        System.out.println("更新联通主控秘密--apdu--->" + apdu);

        if (apdu == null) {
            return "";
        } else if (apdu.equals("")) {
            return "";
        }

        String res = "";
        try {
            System.out.println("isOpneisOpne-sendApduCommandTowUnicom------>" + isOpne);
            if (isOpne && !AID.equalsIgnoreCase(channelAID)) {
                closeChannel();
            }
            if (!isOpne) {
                String openResult = app.openChannel(AID);
                System.out.println("ssssssssssssss------->" + openResult);
                isOpne = openResult != null && openResult.endsWith("9000");
                channelAID = AID;
            }
            res = app.transmit(apdu);
            res = exChange(res);
            System.out.println("更新联通主控秘密----transmit--->" + res);
            if (res.endsWith("9000")) {
                if (res.length() > 4) {
                    res = res.substring(0, res.length() - 4);
                }
            } else {
                res = "";
            }
        } catch (Exception e) {
            return "";
        }

        return res;
    }

    // 每次打开新的逻辑通道后发送指令
    public String sendApduCommandTow(String bAid, String apdu) throws IOException {
        System.out.println("aid--->" + bAid);
        System.out.println("apdu--->" + apdu);
        System.out.println("mSession--->" + mSession);
        System.out.println("channel--->" + channel);
        getOperator();

        if (ApplicationController.operator.equals("0001")) {
            return sendApduCommandTowUnicom(bAid, apdu);
        }

        String res = "";
        try {
            if (apdu == null) {
                return "";
            } else if (apdu.equals("")) {
                return "";
            }

            // With no session the method returns "" without touching the channel.
            if (mSession == null) {
                res = "";
            } else {
                byte[] aid = HexCodec.hexDecode(bAid);
                closeChannel();
                // Opens a new logical channel on every call and stores it in channel. Later
                // sendApduCommand calls to the same AID reuse this newest one.
                channel = mSession.openLogicalChannel(aid);
                channelAID = bAid;

                byte[] byte_apdu = HexCodec.hexDecode(apdu);
                byte[] fh_apdu = channel.transmit(byte_apdu);

                res = HexCodec.hexEncode(fh_apdu);
                if (res.endsWith("9000")) {
                    if (res.length() > 4) {
                        res = res.substring(0, res.length() - 4);
                    }
                } else {
                    res = "";
                }
            }
        } catch (Exception e) {
            res = "";
        }

        return res;
    }

    /**
     * Reports whether the Open Mobile API library file exists at a fixed system framework path,
     * and any exception from the check gives false. It does not check whether a service or reader
     * is available.
     */
    public static boolean checlHasOpenmobileapi() {
        boolean flag = false;
        try {
            File file = new File("/system/framework/org.simalliance.openmobileapi.jar");
            flag = file.exists();

            System.out.println("flag ---" + flag);
        } catch (Exception e) {
            System.out.println("无此类--->" + e.toString());
        }
        return flag;
    }

    /**
     * Swaps the case of each letter and copies other characters unchanged, and null gives "".
     * Example: "6f1a9000" becomes "6F1A9000" and "AB" becomes "ab".
     */
    private String exChange(String str) {
        StringBuffer sb = new StringBuffer();
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (Character.isUpperCase(c)) {
                    sb.append(Character.toLowerCase(c));
                } else if (Character.isLowerCase(c)) {
                    sb.append(Character.toUpperCase(c));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 获取当前运营商
     */
    private void getOperator() {
        // Looks the operator up only while ApplicationController.operator is null. Every transport
        // decision in this class compares that cached value with "0001".
        if (ApplicationController.operator == null) {

            ApplicationController.operator = PhoneHelper.instance(ApplicationController.getInstance().getContext()).getOperatorInformation();
        }

    }

}
