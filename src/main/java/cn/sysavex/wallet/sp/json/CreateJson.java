/*
 * Builds the JSON text for one OSA request. The caller gives the business code and an optional
 * param, and the static credentials in SpInformation are added to them. The package name comes
 * from the Context passed to the most recent getInstance call. SpInformation must therefore be
 * filled before any request is built.
 */
package cn.sysavex.wallet.sp.json;

import android.content.Context;

import cn.sysavex.wallet.sp.util.SpInformation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组装发给OSA的请求：{"code":业务码,"spid","authCode","msisdn","packageName","param":参数}
 */
public class CreateJson {
	private static CreateJson instance;
	private Context context;

	private CreateJson() {
	}

	public static synchronized CreateJson getInstance(Context context) {
		if (instance == null) {
			instance = new CreateJson();
		}
		// The Context is replaced on every getInstance call, so createJson always uses the Context
		// of the latest caller.
		instance.context = context;
		return instance;
	}

	public String createJson(String code, String param) {
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			json.put("spid", SpInformation.spid);
			json.put("authCode", SpInformation.authCode);
			json.put("msisdn", SpInformation.msisdn);
			json.put("packageName", context.getPackageName());
			// A null param leaves the key out entirely; it is not sent as JSON null.
			if (param != null) {
				json.put("param", param);
			}
		} catch (JSONException e) {
		}
		return json.toString();
	}
}
