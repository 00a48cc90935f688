package cn.sysavex.wallet.sp.util;

/**
 * OSA返回码，1000 为成功。
 */
public class ResponseCode {
	public static final int FAIL = 1001; // 失败
	public static final int AIDL_ABNORMAL = 1002; // 未绑定OSA服务
	public static final int NETWORK_ABNORMAL = 1003; // 网络异常
	public static final int TSM_NO_RESPONSE = 1004; // 服务器无响应
	public static String ERROR_INFO = ""; // 最近一次错误信息
}
