/*
 * Sends hex APDU commands to a SIM-card applet and returns the hex response, choosing one of two
 * transports by the operator code held in UnicomTools.operator. When that code is "0001", commands
 * go as hex strings through the SpAppUtil field app. Otherwise they go through an Open Mobile API
 * session, set up by init and its callback, and a logical channel kept in the channel field.
 * Responses ending in "9000" lose those four characters, and other responses become an empty
 * string. Recharge needs getInitrecharge first, because recharge sends on the channel that step
 * leaves open and then closes it.
 */
package com.zalletia.electronicTicket.simCardUtil;

import android.content.Context;
import android.util.Log;

import cn.sysavex.wallet.sp.SpAppUtil;

import com.zalletia.electronicTicket.UnicomTools;
import com.pelberex.onekiss.simCardtools.HexCodec;
import com.pelberex.onekiss.util.MyLog;
import com.pelberex.onekiss.util.PhoneHelper;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

/**
 * One shared instance, obtained through getInstance. Its state lives in its fields and in the
 * static context and isOpne.
 */
public class SIMCardUtil {
	private static String TAG = "SIMCardUtil";
	/**
	 * Replaced on every getInstance call. Methods that look up the operator code while it is still
	 * null use this context, not any argument.
	 */
	private static Context context = null;

	/**
	 * Opened lazily by sendApduCommand, replaced by getInitrecharge and sendApduCommandTow, and
	 * cleared by closeChannel.
	 */
	private Channel channel = null;
	private SEService mSEService;
	private Session mSession;

	/** 主控秘钥 **/
	public static final String MAIN_CONTROL_TOW = "80CA004400";

	public static final String MAIN_CONTROL_THREE = "80CA00440F";

	public static final String MAIN_CONTROL_FOUR = "00A4040010D15600010102217200000000B0008F01";

	public static final String MAIN_CONTROL_FIVE = "8050000008";

	public static final String GET_SIM_CARD_RANDOM_NUM_4 = "0084000004";

	public static final String GET_SIM_CARD_RANDOM_NUM_8 = "0084000008";

	public static final String CHECK_PERSONAL_FILE_INIT = "00B0963706";

	public static final String CHECK_PUBLIC_FILE_INIT = "00B0950C08";

	/** 消费 **/
	public static final String XIAO_FEI = "805401000F00000001";
	/** 查询 **/
	public static final String QUREY_TICKET_VALIDITY = "00b0951E05"; // 查询月票有效期
	public static final String QUERY_TICKET_MONEY = "805c000204"; // 获取票款
	public static final String QUREY_SIM_NO = "00b0950c08"; // 获取卡号
	/** 操作返回结果码 **/
	public static final String DO_SCC = "0000"; // 操作成功
	public static final String DO_FAIL = "1111"; // 操作失败
	public static final String DO_APDU_SCC = "9000";// APDU返回成功

	/**
	 * Decoded to bytes for logical channels on the session path, and passed as a hex string to
	 * app.openChannel on the "0001" path.
	 */
	private final static String AID = "A0000003334344474A445A50";

	private static SIMCardUtil instance = null;

	private SIMCardUtil() {
	}

	/**
	 * Creates the instance on the first call and returns the same one afterwards. The passed
	 * context overwrites the stored one even when the instance already exists.
	 */
	public static SIMCardUtil getInstance(Context mContext) {
		if (instance == null) {
			instance = new SIMCardUtil();
		}
		context = mContext;
		return instance;
	}

	/**
	 * True only after initSession has opened a session from the service callback. It stays false
	 * on the "0001" path, where init returns true without creating a session.
	 */
	public boolean isInitOK() {
		return (mSession == null) ? false : true;
	}

	/**
	 * Return the Session object for transceiving APDUs.
	 * 
	 * @return mSession Session object
	 * @see org.simalliance.openmobileapi.Session
	 */
	public Session getSession() {
		// Logs and returns null until the service callback has opened a session.
		if (mSession == null) {
			String msg = "SEService is not connect, please call function init(Context ctx) first.";
			Log.d(TAG, msg);
		}
		return mSession;
	}

	/** 失败消息 成功的话会是正常两个字 **/
	private String errMsg = "正常";

	public String getErrorMsg() {
		return errMsg;
	}

	/**
	 * 联通发送APDU
	 */
	public String sendApduCommandUnicom(String apdu) throws IOException {
		MyLog.print("----联通----->");
		MyLog.print("apdu指令----->" + apdu);
		String res;
		if (apdu == null || "".equals(apdu)) {
			return "";
		}
		try {
			String openChannelin = "9000";
			// The channel to AID is opened once and then reused while isOpne is true. isOpne is
			// set only when the open answer ends with "9000", so a failed open is retried on the
			// next call.
			if (!isOpne) {
				openChannelin = app.openChannel(AID);
				isOpne = openChannelin != null && openChannelin.endsWith("9000");
			}
			MyLog.print("打开通道---返回信息--->" + openChannelin);
			// When the channel was already open, openChannelin keeps its "9000" default and this
			// check passes.
			if (openChannelin == null || !openChannelin.endsWith("9000")) {
				return "";
			}

			res = app.transmit(apdu);
			// Flips the letter case of the app response before the suffix test, so "ab9000"
			// becomes "AB9000".
			res = exChange(res);
			MyLog.print("执行指令--返回信息--->" + res);
			// For example, "0A1B9000" gives "0A1B". A bare "9000" is returned as is, because its
			// length is not over four. Any other status, or any exception such as app being null,
			// yields an empty string.
			if (res.endsWith("9000")) {
				if (res.length() > 4) {
					res = res.substring(0, res.length() - 4);
				}
			} else {
				res = "";
			}
		} catch (Exception e) {
			res = "";
		}
		return res;

	}

	/**
	 * Static and shared by both "0001" send methods. Only closeChannel on the "0001" path resets
	 * it.
	 */
	private static boolean isOpne = false;
	/**
	 * Public and null by default. The "0001" paths call it without a null check, so the resulting
	 * exception is caught and they return an empty string or "1111".
	 */
	public SpAppUtil app = null;

	/**
	 * 发送 APDU 并返回 APDU
	 *
	 * @param apdu
	 *            需要发送的APDU指令
	 * @return
	 * @throws IOException
	 */
	public String sendApduCommand(String apdu) throws IOException {
		MyLog.print("apdu-----发送的apdu指令------->" + apdu);
		String res;
		if (apdu == null || "".equals(apdu)) {
			return "";
		}
		// The operator code is read once from PhoneHelper and cached in the static
		// UnicomTools.operator. Every later call reuses the cached value.
		if (UnicomTools.operator == null) {
			UnicomTools.operator = PhoneHelper.instance(context).getOperatorInformation();
		}
		if (UnicomTools.operator.equals("0001")) {
			res = sendApduCommandUnicom(apdu);
		} else {
			try {
				if (mSession == null) {
					res = "";
				} else {
					byte[] bAid = HexCodec.hexDecode(AID);
					// Opens a channel only when none exists. A channel left open by
					// sendApduCommandTow to its own AID is therefore reused here as well.
					if (channel == null) {
						channel = mSession.openLogicalChannel(bAid);
					}

					byte[] bApdu = HexCodec.hexDecode(apdu);
					byte[] response = channel.transmit(bApdu);
					res = HexCodec.hexEncode(response);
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
				System.out.println("----执行apdu指令发生异常------e.getMessage()-------->" + e.getMessage());
				MyLog.print("----执行apdu指令发生异常------e.getMessage()-------->" + e.getMessage());
			}
		}
		MyLog.print("---执行apdu返回信息----res-------->" + res);
		return res;
	}

	/**
	 * 联通充值初始化
	 */
	public String getInitrechargeUnicom(String apdu) {
		String czres = "";

		try {
			// Closes any previous channel first, so the sequence starts on a fresh one.
			closeChannel();
			String openChannelin = app.openChannel(AID);
			if (openChannelin == null || !openChannelin.endsWith("9000")) {
				return "";
			}
			String selectRes = app.transmit("0020000003123456");
			// A null answer is let through. Only a non-null answer that does not end with "9000"
			// closes the channel and returns an empty string.
			if (selectRes == null || selectRes.endsWith("9000")) {
			} else {
				closeChannel();
				return "";
			}
			String yefh = app.transmit("805c000204");
			if (yefh == null || yefh.endsWith("9000")) {
			} else {
				closeChannel();
				return "";
			}
			String selectbalaRes;
			selectbalaRes = app.transmit(apdu);
			// Only an answer of exactly "9000" continues to the follow-up command. Any other
			// answer is returned with its last four characters removed. A null answer throws into
			// the catch, which closes the channel and returns an empty string.
			if (selectbalaRes != null && selectbalaRes.equals("9000")) {
			} else {
				selectbalaRes = selectbalaRes.substring(0, selectbalaRes.length() - 4);
				return selectbalaRes;
			}
			// The follow-up answer is returned whole, status word included, and the channel stays
			// open for rechargeUnicom.
			czres = app.transmit("00C0000010");
		} catch (Exception e) {
			closeChannel();
			return "";
		}
		return czres;
	}

	/**
	 * 充值初始化
	 */
	public String getInitrecharge(String apdu) {
		if (UnicomTools.operator == null) {
			UnicomTools.operator = PhoneHelper.instance(context).getOperatorInformation();
		}
		if (UnicomTools.operator.equals("0001")) {
			return getInitrechargeUnicom(apdu);
		}
		try {
			if (mSession == null) {
				return "";
			}
			byte[] bAid = HexCodec.hexDecode(AID);
			// closeChannel runs before the new channel is assigned, so a channel left by
			// sendApduCommand or sendApduCommandTow is released first.
			closeChannel();
			channel = mSession.openLogicalChannel(bAid);
			byte[] btsrxfh = HexCodec.hexDecode("0020000003123456");
			byte[] rechargexfhRes = channel.transmit(btsrxfh);
			String selectbalaRes = HexCodec.hexEncode(rechargexfhRes);
			if (selectbalaRes.endsWith("9000")) {
			} else {
				closeChannel();
				return "";
			}
			byte[] selectbala = HexCodec.hexDecode("805c000204");
			byte[] selectbalaRes1 = channel.transmit(selectbala);
			selectbalaRes = HexCodec.hexEncode(selectbalaRes1);
			if (selectbalaRes.endsWith("9000")) {
			} else {
				closeChannel();
				return "";
			}
			byte[] bApdufh = HexCodec.hexDecode(apdu);
			byte[] czresfh = channel.transmit(bApdufh);
			String czres1 = HexCodec.hexEncode(czresfh);
			// As in getInitrechargeUnicom, only exactly "9000" goes on. For example, "12346A82" is
			// returned as "1234".
			if (czres1.equals("9000")) {
			} else {
				czres1 = czres1.substring(0, czres1.length() - 4);
				return czres1;
			}
			byte[] bApdu = HexCodec.hexDecode("00C0000010");
			byte[] response = channel.transmit(bApdu);
			// Returned unstripped, and the channel is left open for recharge.
			return HexCodec.hexEncode(response);
		} catch (Exception e) {
			closeChannel();
			return "";
		}
	}

	/**
	 * 联通充值
	 */
	public String rechargeUnicom(String mac) {
		String normalRes = "";
		try {
			// Appends the mac string to a fixed command prefix. The channel is closed whatever the
			// answer, and the result is "0000" on a "9000" ending, otherwise "1111".
			String czres = app.transmit("805200000B" + mac);
			closeChannel();
			if (!czres.endsWith("9000")) {
				normalRes = "1111";
			} else {
				normalRes = "0000";
			}
		} catch (Exception e) {
			closeChannel();
			normalRes = "1111";
		}
		return normalRes;
	}

	/**
	 * 充值
	 *
	 * @param mac
	 */
	public String recharge(String mac) {
		if (UnicomTools.operator == null) {
			UnicomTools.operator = PhoneHelper.instance(context).getOperatorInformation();
		}
		if (UnicomTools.operator.equals("0001")) {
			return rechargeUnicom(mac);
		} else {
			try {
				if (mSession == null) {
					return "1111";
				}
				byte[] bApdu = HexCodec.hexDecode("805200000B" + mac);
				// Sends on the channel left open by getInitrecharge. If no channel is open, the
				// resulting exception is caught and "1111" is returned.
				byte[] result = channel.transmit(bApdu);
				String czres = HexCodec.hexEncode(result);
				closeChannel();
				if (!czres.endsWith("9000")) {
					czres = "1111";
				} else {
					czres = "0000";
				}
				return czres;
			} catch (Exception e) {
				closeChannel();
				return "1111";
			}
		}
	}

	/**
	 * 关闭通道
	 */
	public void closeChannel() {
		if (UnicomTools.operator == null) {
			UnicomTools.operator = PhoneHelper.instance(context).getOperatorInformation();
		}
		// On "0001", only the app channel is closed and isOpne is reset, so the next send reopens
		// it. Otherwise the logical channel is closed and the field is cleared, which makes
		// sendApduCommand open a new one.
		if (UnicomTools.operator.equals("0001")) {
			try {
				app.closeChannel();
				isOpne = false;
				MyLog.print("关闭服务---成功---");
			} catch (Exception ex) {
				MyLog.print("关闭服务失败-->" + ex.toString());
			}
		} else {
			if (channel != null) {
				channel.close();
				channel = null;
			}
		}
	}

	/**
	 * 销毁
	 */
	public void destroy() {
		if (UnicomTools.operator == null) {
			UnicomTools.operator = PhoneHelper.instance(context).getOperatorInformation();
		}
		// On "0001", the app is released and the field is set to null. After that, the "0001"
		// paths fall into their catch blocks until app is assigned again.
		if (UnicomTools.operator.equals("0001")) {
			try {
				app.closeChannel();
				MyLog.print("关闭服务---成功--->");
			} catch (Exception ex) {
				MyLog.print("关闭服务失败-->" + ex.toString());
			}
			try {
				app.release();
			} catch (Exception ex) {
			}
			app = null;
		} else {
			// Closes the session before closeChannel and close run. close checks isClosed, so it
			// does not close the session a second time.
			try {
				if (mSession != null)
					mSession.close();
			} catch (Exception ex) {
			}
			closeChannel();
			close();
		}
	}

	/**
	 * Unlike the send methods, returns the opened channel without storing it in the channel field.
	 * On failure it returns null and errMsg names the cause; on success errMsg is reset to its
	 * normal text.
	 */
	public Channel openChannel(byte[] aid) {
		Channel channel = null;
		if (mSession == null) {
			Log.d(TAG, "Service is not connected. @see: init()");
		} else {
			try {
				channel = mSession.openLogicalChannel(aid);
				errMsg = "正常";
			} catch (IOException exp) {
				errMsg = "与SE通信异常";
				Log.d(TAG, "There is a communication problem to the reader or the Secure Element.");
				exp.printStackTrace();
			} catch (NoSuchElementException exp) {
				errMsg = "AID不正确";
				Log.d(TAG, "AID on the Secure Element is not available or cannot be selected"
						+ " or a logical channel is already open to a non-multiselectable Applet.");
				exp.printStackTrace();
			} catch (IllegalStateException exp) {
				errMsg = "Session已经关闭";
				Log.d(TAG, "The Secure Element is used after being closed.");
				exp.printStackTrace();
			} catch (IllegalArgumentException exp) {
				errMsg = "AID长度不正确";
				Log.d(TAG, "The aid's length is not within 5 to 16.");
				exp.printStackTrace();
			} catch (SecurityException exp) {
				errMsg = "无法获得访问该AID的权限";
				Log.d(TAG, "The calling application cannot be granted access to this AID"
						+ " or the default Applet on this session.");
				exp.printStackTrace();
			} catch (Exception exp) {
				errMsg = "位置错误";
				Log.d(TAG, "Unknown Error.");
				exp.printStackTrace();
			}
		}

		return channel;
	}

	/**
	 * Registered by init. When the service connects, it stores the service and opens the session,
	 * which is what makes isInitOK true.
	 */
	private class SEServiceCallbackImpl implements SEService.CallBack {

		@Override
		public void serviceConnected(SEService service) {
			mSEService = service;
			initSession();
		}
	}

	/**
	 * Connect service and initial Session for communication.
	 * 
	 * @return boolean a result of initialization.
	 */
	public boolean init(Context ctx) {
		// Creates the service only while mSEService is null. The session opens later, in the
		// callback, so a true result only means the service object was created.
		if (UnicomTools.operator == null) {
			UnicomTools.operator = PhoneHelper.instance(context).getOperatorInformation();
		}
		if (UnicomTools.operator.equals("0001")) {
			return true;
		} else {
			boolean res = true;
			if (null == mSEService) {
				try {
					mSEService = new SEService(ctx, new SEServiceCallbackImpl());
				} catch (Exception e) {
					Log.d(TAG, "Can not create SEService instance.");
					res = false;
				}
			}
			return res;
		}
	}

	private boolean initSession() {
		boolean res = false;
		if (mSEService == null) {
			Log.d(TAG, "SEService is not connected.");
		} else {
			try {
				Reader[] readers = mSEService.getReaders();
				// With no readers, or on any exception, no session is opened and false is
				// returned.
				if (readers.length != 0) {
					// only the first reader is used
					Reader r = readers[0];
					r.getName().toUpperCase();
					mSession = r.openSession();
					res = true;
				}
			} catch (Exception exp) {
				exp.printStackTrace();
				Log.d(TAG, "Initial Readers and Session failed.");
			}
		}
		return res;
	}

	/**
	 * Close the session and drop the session and service references.
	 * 
	 */
	public void close() {
		// Leaves mSEService null afterwards, so a later init creates a fresh service.
		if ((mSession != null) && !mSession.isClosed()) {
			mSession.close();
		}

		mSession = null;
		if (mSEService != null) {
			mSEService.shutdown();
		}
		mSEService = null;
	}

	@Override
	public void finalize() {
		try {
			super.finalize();
			close();
		} catch (Throwable e) {
		}
	}

	/**
	 * 联通发送APDU
	 */
	public String sendApduCommandTowUnicom(String apdu) throws IOException {
		System.out.println("更新联通主控秘密--->" + apdu);
		String res;
		if (apdu == null || "".equals(apdu)) {
			return "";
		}
		try {
			String bAid = "F0000000000191452F02290000000081";
			System.out.println("更新联通主控秘密-----isOpne---->" + isOpne);
			System.out.println("更新联通主控秘密----app---->" + app);
			// isOpne is shared with sendApduCommandUnicom, so when it is already true no channel
			// to this AID is opened here.
			if (!isOpne) {
				String openChannelin = app.openChannel(bAid);
				System.out.println("更新联通主控秘密----openChannel---->" + openChannelin);
				isOpne = openChannelin != null && openChannelin.endsWith("9000");
			}
			System.out.println("更新联通主控秘密----1---->");
			// The transmit runs whether or not the open succeeded. A failed open only leaves
			// isOpne false, so the next call tries again.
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
			res = "";
		}
		return res;
	}

	/** +++++++++++++++++++++++++更新主控秘密开始+++++++++++++++++++++++++ */
	/** 电信的aid */
	private static final String dianxinfuzhuanquanyu = "D1560000400220535900237100000000";

	/** 联通的aid */
	private static final String liantongfuzhuanquanyu = "F0000000000191452F02290000000081";

	/** 移动的aid */
	private static final String yidongfuzhuanquanyu = "D15600010102217200000000B0008F01";

	/**
	 * 发送 APDU 并返回 APDU （按运营商选择不同的aid）
	 * 
	 * @param apdu
	 *            需要发送的APDU指令
	 * @return
	 * @throws IOException
	 */
	public String sendApduCommandTow(String apdu) throws IOException {
		MyLog.print("---更新主控----apdu---->" + apdu);
		String res;
		if (apdu == null || "".equals(apdu)) {
			return "";
		}
		if (UnicomTools.operator == null) {
			UnicomTools.operator = PhoneHelper.instance(context).getOperatorInformation();
		}
		if (UnicomTools.operator.equals("0001")) {
			return sendApduCommandTowUnicom(apdu);
		}
		try {
			if (mSession == null) {
				res = "";
			} else {
				// Operator "0002" picks dianxinfuzhuanquanyu. "0000" and every other code that
				// reaches this point use yidongfuzhuanquanyu.
				String bAid = yidongfuzhuanquanyu;
				if (UnicomTools.operator.equals("0000")) {
					bAid = yidongfuzhuanquanyu;
				} else if (UnicomTools.operator.equals("0002")) {
					bAid = dianxinfuzhuanquanyu;
				} else if (UnicomTools.operator.equals("0001")) {
					bAid = liantongfuzhuanquanyu;
				}
				byte[] aid = HexCodec.hexDecode(bAid);
				// Opens a fresh channel on every call and keeps it in the channel field. Later
				// sendApduCommand calls reuse this AID's channel until closeChannel runs.
				closeChannel();
				channel = mSession.openLogicalChannel(aid);
				byte[] bApdu = HexCodec.hexDecode(apdu);
				byte[] response = channel.transmit(bApdu);
				res = HexCodec.hexEncode(response);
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
			MyLog.print("---更新主控发生异常----e.getMessage()----->" + e.getMessage());
		}
		MyLog.print("---更新主控返回信息----res----->" + res);
		return res;
	}

	/**
	 * Swaps letter case character by character and leaves digits and other characters unchanged. A
	 * null input gives an empty string, which then fails the "9000" test in the callers.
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
				} else
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
