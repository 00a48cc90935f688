/*
 * Lazily created singleton that reads the Meishan card; each call forwards tag, AID and command to
 * CardManager.sendApduCommand and returns its answer as is.
 */
package com.pelberex.onekiss.city.meishan;

import android.nfc.Tag;

import com.pelberex.onekiss.nfc.card.CardManager;

/**
 * 眉山实体卡读卡
 */
public class MSCpuCardReader {

	private static MSCpuCardReader instance;

	private MSCpuCardReader() {
	}

	public static synchronized MSCpuCardReader getInstance() {
		if (instance == null) {
			instance = new MSCpuCardReader();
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
