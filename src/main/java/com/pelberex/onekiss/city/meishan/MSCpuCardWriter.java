/*
 * Singleton for the Meishan card load: initRecharge forwards to CardManager, and Recharge keeps
 * the card's reply so the caller receives the TAC.
 */
package com.pelberex.onekiss.city.meishan;

import android.nfc.Tag;

import com.pelberex.onekiss.nfc.card.CardManager;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;

/**
 * 眉山实体卡写卡(充值初始化、圈存)
 */
public class MSCpuCardWriter {

	private static MSCpuCardWriter instance;

	private MSCpuCardWriter() {
	}

	public static synchronized MSCpuCardWriter getInstance() {
		if (instance == null) {
			instance = new MSCpuCardWriter();
		}
		return instance;
	}

	/**
	 * 充值初始化，返回初始化数据(不含状态字)，失败返回""
	 */
	public String initRecharge(String aid, String apdu, Tag tag) {
		return CardManager.initRecharge(tag, aid, apdu);
	}

	/**
	 * 圈存，mac为完整的圈存指令，成功返回TAC，失败返回SIMCardUtil.FAIL
	 */
	public String Recharge(String aid, String mac, Tag tag) {
		String tac = CardManager.recharge(tag, mac);
		// A non-empty reply is returned as is; only "" is swapped for SIMCardUtil.FAIL, so callers
		// compare with FAIL before using the value as a TAC.
		return tac.equals("") ? SIMCardUtil.FAIL : tac;
	}
}
