/*
 * Lazily created singleton that reads the Chengdu physical card by handing the tag, AID and
 * command straight to CardManager.sendApduCommand; it keeps no state of its own.
 */
package com.pelberex.onekiss.city.cdeticket;

import android.nfc.Tag;

import com.pelberex.onekiss.nfc.card.CardManager;

/**
 * 成都实体卡读卡
 */
public class CDCpuCardReader {

	private static CDCpuCardReader instance;

	private CDCpuCardReader() {
	}

	public static synchronized CDCpuCardReader getInstance() {
		if (instance == null) {
			instance = new CDCpuCardReader();
		}
		return instance;
	}

	/**
	 * 选择aid应用后执行apdu，返回去掉9000的数据，失败返回""
	 */
	public String sendApduCommand(Tag tag, String serviceId, String aid, String apdu) {
		return CardManager.sendApduCommand(tag, aid, apdu);
	}
}
