/*
 * Carries one Zigong server reply; APDUList holds the commands ZGCpuCardWriter sends in list
 * order.
 */
package com.pelberex.onekiss.bean;

import java.util.List;

/**
 * 自贡个人化/充值指令返回
 */
public class ZiGongAPDU {
	public String APDU;
	public String SessionID;
	public String Command;
	public String AppSerial;
	public String SortId;
	public String SpecialApdu;
	public String EndFlag;
	public String LastFlag;
	public String Serial;
	public List<ZiGongAPDUList> APDUList;
}
