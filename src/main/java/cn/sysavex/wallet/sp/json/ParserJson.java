/*
 * Reads the result field of an OSA reply, either as text or as an int. A bad reply is handled the
 * same way by both methods: malformed JSON, a missing key or a wrong type stores the exception
 * text in ResponseCode.ERROR_INFO. The method then returns its fallback value.
 */
package cn.sysavex.wallet.sp.json;

import cn.sysavex.wallet.sp.util.ResponseCode;

import org.json.JSONObject;

/**
 * 解析OSA的应答：{"result":结果}
 */
public class ParserJson {
	private static ParserJson instance;

	private ParserJson() {
	}

	public static synchronized ParserJson getInstance() {
		if (instance == null) {
			instance = new ParserJson();
		}
		return instance;
	}

	/** 无法解析时返回 null */
	public String jsonParserOutString(String json) {
		try {
			return new JSONObject(json).getString("result");
		} catch (Exception e) {
			ResponseCode.ERROR_INFO = e.toString();
			return null;
		}
	}

	/** 无法解析时返回 ResponseCode.FAIL */
	public int jsonParserOutInt(String json) {
		try {
			return new JSONObject(json).getInt("result");
		} catch (Exception e) {
			ResponseCode.ERROR_INFO = e.toString();
			return ResponseCode.FAIL;
		}
	}
}
