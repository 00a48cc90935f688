/*
 * Singleton that sends the command list of one Zigong server reply to the card under one AID, one
 * command at a time, stopping at the first reply that does not end in the success status.
 */
package com.pelberex.onekiss.city.zigong;

import android.nfc.Tag;

import com.pelberex.onekiss.bean.ZiGongAPDUList;
import com.pelberex.onekiss.nfc.card.CardManager;

import java.io.IOException;
import java.util.List;

/**
 * 自贡实体卡写卡：依次执行服务器下发的一组指令
 */
public class ZGCpuCardWriter {

	private static ZGCpuCardWriter instance;

	private ZGCpuCardWriter() {
	}

	public static synchronized ZGCpuCardWriter getInstance() {
		if (instance == null) {
			instance = new ZGCpuCardWriter();
		}
		return instance;
	}

	/**
	 * 在aid应用下依次执行apduList，遇到非9000的应答即停止，返回最后一条应答(含SW1SW2)，选择应用失败返回""
	 * @param step 第几步，各步在同一次应用选择下连续执行
	 */
	public String sendApduCommand(String aid, List<ZiGongAPDUList> apduList, Tag tag, int step) throws IOException {
		// Stays "" for an empty list, so the caller sees the same value as a failed selection.
		String result = "";
		for (ZiGongAPDUList apdu : apduList) {
			result = CardManager.transmit(tag, aid, apdu.APDU);
			// With three commands where the second answers "6A82", the loop breaks there, the
			// third is never sent and "6A82" is returned.
			if (!result.endsWith("9000")) {
				break;
			}
		}
		return result;
	}
}
