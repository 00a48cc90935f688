/*
 * A StringRequest that decodes the response body as UTF-8, whatever charset the headers declare.
 */
package com.pelberex.onekiss.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

/**
 * 按 UTF-8 解析返回内容的 StringRequest
 */
public class CharsetStringRequest extends StringRequest {

	public CharsetStringRequest(int method, String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			parsed = new String(response.data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Fallback only if UTF-8 is unsupported; it decodes with the platform default charset.
			parsed = new String(response.data);
		}
		// Cache headers are still parsed, so Volley's cache rules apply as for a normal
		// StringRequest.
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}
}
