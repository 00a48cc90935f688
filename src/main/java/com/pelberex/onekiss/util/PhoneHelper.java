/*
 * Wraps the platform TelephonyManager to read SIM and device identifiers, and maps the subscriber
 * ID to one of three operator code strings. One shared instance is built on the first instance
 * call, using that call's Context. After that, each getter queries the manager afresh, and most of
 * them turn a missing value into an empty string.
 */
package com.pelberex.onekiss.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.common.uitl.StringUtils;

public class PhoneHelper {
	/**
	 * Obtained once in the constructor and reused by every getter.
	 */
	private TelephonyManager telManager;
	private static PhoneHelper instance = null;
	
	private PhoneHelper(Context context){
		telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Once the instance exists, later calls return it and ignore their own context argument.
	 */
	public static PhoneHelper instance(Context context){
		if(instance == null){
			instance = new PhoneHelper(context);
		}
		return instance;
	}
	/**
	 * 获取SIM卡序列号（ICCID），为空时返回空字符串
	 * @return
	 */
	public String getICCID() {
		String iccid = telManager.getSimSerialNumber();
		if (StringUtils.isEmpty(iccid)) {
			iccid = "";
		}
		return iccid;
	}
	
	/**
	 * 获取真实IMEI号
	 * @return
	 */
	public String getIMEI() {
		// Unlike the other getters, this value is returned as is, with no empty-string
		// substitution.
		return telManager.getDeviceId();
	}
	
	/**
	 * 获取手机号
	 * @return
	 */
	public String getPhoneNumber() {
		String phoneNumber = telManager.getLine1Number();
		if (phoneNumber == null || phoneNumber.equals("")) {
			phoneNumber = "";
		}
		return phoneNumber;
	}
	
	/**
	 * 获取用户识别码（IMSI）
	 * @return
	 */
	public String getSubscriberId() {
		String imsi = telManager.getSubscriberId();
		if (imsi == null || imsi.equals("")) {
			imsi = "";
		}
		return imsi;
	}
	
	/**
	 * 分辨运营商
	 * @return 0000 移动 0001联通 0002 电信，无法识别时返回原IMSI
	 */
	public String getOperatorInformation() {
		// Matches the IMSI by prefix: "46001..." returns Unicom ("0001"), and null or empty
		// returns Mobile. An IMSI with none of the listed prefixes falls through every branch and
		// is returned unchanged.
		String imsi = telManager.getSubscriberId();
		if (imsi == null || imsi.equals("")) {
			imsi = Mobile;
		} else {
			if(imsi.startsWith("46000")||imsi.startsWith("46002")||imsi.startsWith("46007")){
				//中国移动
				imsi = Mobile;
			}
			else if(imsi.startsWith("46001")){
				//中国联通
				imsi = Unicom;
			}
			else if(imsi.startsWith("46003")||imsi.startsWith("46011")){
				//中国电信
				imsi = Telecom;
			}
		}
		// At this point imsi holds either one of the three code constants or the raw subscriber
		// ID.
		return imsi;
	}
	public static final String Mobile = "0000";

	public static final String Unicom = "0001";
	
	public static final String Telecom = "0002";
}
