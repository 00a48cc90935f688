/*
 * Singleton for the two card-side steps of a Chengdu card load, both through CardManager:
 * initRecharge passes the card's reply through unchanged, while Recharge reduces it to a flag.
 */
package com.pelberex.onekiss.city.cdeticket;

import android.nfc.Tag;

import com.pelberex.onekiss.nfc.card.CardManager;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;

/**
 * 成都实体卡写卡(充值初始化、圈存)
 */
public class CDCpuCardWriter {

	private static CDCpuCardWriter instance;

	private CDCpuCardWriter() {
	}

	public static synchronized CDCpuCardWriter getInstance() {
		if (instance == null) {
			instance = new CDCpuCardWriter();
		}
		return instance;
	}

	/**
	 * 充值初始化，返回32位初始化数据(余额、交易序号、密钥版本、算法标识、伪随机数、MAC1)，失败返回""
	 */
	public String initRecharge(String serviceId, String aid, String apdu, Tag tag) {
		return CardManager.initRecharge(tag, aid, apdu);
	}

	/**
	 * 圈存，mac为完整的圈存指令，返回SIMCardUtil.SCC或SIMCardUtil.FAIL
	 */
	public String Recharge(String aid, String mac, Tag tag) {
		// Any non-empty reply counts as success and its content is dropped, so a returned TAC
		// becomes SIMCardUtil.SCC; only "" yields FAIL.
		return CardManager.recharge(tag, mac).equals("") ? SIMCardUtil.FAIL : SIMCardUtil.SCC;
	}
}
