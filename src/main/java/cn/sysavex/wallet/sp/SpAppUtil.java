/*
 * Declares the calls an app makes on the OSA service: setup through init and register, install and
 * delete of security domains and applets, app detection, and raw card traffic through openChannel,
 * transmit and closeChannel. Setup and installOSA answer through callbacks; the other calls return
 * their result directly.
 */
package cn.sysavex.wallet.sp;

import cn.sysavex.wallet.sp.callback.InitCallback;
import cn.sysavex.wallet.sp.callback.ProgressCallback;
import cn.sysavex.wallet.sp.callback.RegisterCallback;

/**
 * 联通OSA接入接口：通道、指令与安全域/应用管理。返回码见 ResponseCode，1000 为成功；
 * openChannel/transmit 返回卡片应答（十六进制，以 9000 结尾为成功）。
 */
public interface SpAppUtil {

	/**
	 * Returns a String rather than a ResponseCode int like most management calls.
	 */
	String checkDevice(String phoneNumber);

	void closeChannel();

	int deleteAPP(String AID);

	int deleteSSD(String AID);

	int detectApp(String AID);

	int detectOSA();

	void init(String spid, String authCode, InitCallback initCallback);

	int installApp(String param);

	void installOSA(ProgressCallback callback);

	int installSSD(String param);

	String openChannel(String aid);

	void register(RegisterCallback callback);

	void release();

	int setDefault(String param);

	String transmit(String apdu);
}
