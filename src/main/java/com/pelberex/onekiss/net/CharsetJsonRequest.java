/*
 * A Volley request that sends a JSONObject as its body and parses the response body as UTF-8 JSON.
 */
package com.pelberex.onekiss.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

/**
 * 以 json 为请求体、按 UTF-8 解析返回 json 的请求
 */
public class CharsetJsonRequest extends JsonRequest<JSONObject> {

	public CharsetJsonRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// A null jsonRequest sends no body instead of the text "null".
		super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The body is always decoded as UTF-8, whatever charset the response headers declare.
			String jsonString = new String(response.data, "UTF-8");
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			// Invalid JSON and unsupported encoding both reach the error listener as ParseError.
			return Response.error(new ParseError(e));
		}
	}
}
