/*
 * Lazily created singleton that reads the Zigong card; each call hands tag, AID and command to
 * CardManager.sendApduCommand and returns its answer.
 */
package com.pelberex.onekiss.city.zigong;

import android.nfc.Tag;

import com.pelberex.onekiss.nfc.card.CardManager;

/**
 * 自贡实体卡读卡
 */
public class ZGCpuCardReader {

	private static ZGCpuCardReader instance;

	private ZGCpuCardReader() {
	}

	public static synchronized ZGCpuCardReader getInstance() {
		if (instance == null) {
			instance = new ZGCpuCardReader();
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
