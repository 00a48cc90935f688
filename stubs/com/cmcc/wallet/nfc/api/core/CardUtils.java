// Stand-in for com.cmcc.wallet.nfc.api.core.CardUtils, the China Mobile "和包" wallet NFC SDK (it talks to the
// "和包" host app; not served by any registry). Each request is answered on the main thread through the
// registered ResponseCallback with resultCode 0 (success). Command ids: 140 verify, 120 check installed,
// 190 SIM info (data {"SEID":...}, read from org.simalliance.openmobileapi.SimulatedCard by GET DATA 80CA004400),
// 100 install. The installed check selects the applet on SimulatedCard (reply ending 9000 = installed).
package com.cmcc.wallet.nfc.api.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.simalliance.openmobileapi.SimulatedCard;

public class CardUtils {

	private static CardUtils instance;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ResponseCallback callback;

	private CardUtils() {
	}

	public static synchronized CardUtils getInstance() {
		if (instance == null) {
			instance = new CardUtils();
		}
		return instance;
	}

	public static synchronized void destoryInstance() {
		instance = null;
	}

	public void registerResponseCallback(ResponseCallback callback) {
		this.callback = callback;
	}

	public void unRegisterResponseCallback() {
		callback = null;
	}

	public void unBindService(Context context) {
	}

	public void doVerify(Context context, String appAID) {
		respond(0, "", 140, "");
	}

	public void doCheckCardInstalled(String appletAID) {
		boolean installed = SimulatedCard.select(appletAID).endsWith("9000");
		respond(installed ? 0 : 1, installed ? "" : "未安装", 120, "");
	}

	public void doGetSimInfo(String appletAID) {
		String reply = SimulatedCard.transmit("80CA004400");
		String seid = reply.endsWith("9000") ? reply.substring(0, reply.length() - 4) : "";
		JSONObject data = new JSONObject();
		try {
			data.put("SEID", seid);
		} catch (JSONException e) {
		}
		respond(0, "", 190, data.toString());
	}

	public void doInstallCard(Context context, String appletAID, boolean flag) {
		respond(0, "", 100, "");
	}

	private void respond(final int resultCode, final String msg, final int commandId, final String data) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ResponseCallback cb = callback;
				if (cb != null) {
					cb.onResponse(resultCode, msg, commandId, data);
				}
			}
		});
	}
}
