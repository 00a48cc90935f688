/*
 * Singleton that groups the Mianyang card's read, load-initialization and load commands, each a
 * one-line call into CardManager with the Tag passed first.
 */
package com.pelberex.onekiss.city.mianyang;

import android.nfc.Tag;

import com.pelberex.onekiss.nfc.card.CardManager;

/**
 * 绵阳实体卡读写卡
 */
public class MianYangCpuCardWriter {

	private static MianYangCpuCardWriter instance;

	private MianYangCpuCardWriter() {
	}

	public static synchronized MianYangCpuCardWriter getInstance() {
		if (instance == null) {
			instance = new MianYangCpuCardWriter();
		}
		return instance;
	}

	/**
	 * 选择aid应用后执行apdu，返回去掉9000的数据，失败返回""
	 */
	public String sendApduCommand(Tag tag, String aid, String apdu) {
		return CardManager.sendApduCommand(tag, aid, apdu);
	}

	/**
	 * 充值初始化，返回初始化数据(不含状态字)，失败返回""
	 */
	public String initRecharge(Tag tag, String aid, String apdu) {
		return CardManager.initRecharge(tag, aid, apdu);
	}

	/**
	 * 圈存，返回TAC，失败返回""
	 */
	public String recharge(Tag tag, String aid, String apdu) {
		// CardManager's reply comes back unchanged, so a failure shows as "" here rather than as a
		// FAIL code, unlike the Chengdu and Meishan writers.
		return CardManager.recharge(tag, apdu);
	}
}
