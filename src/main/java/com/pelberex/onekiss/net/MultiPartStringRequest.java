/*
 * Volley request whose text and file parts are read by MultiPartStack when it builds the multipart
 * body. The response body is decoded as UTF-8 and delivered to the listener.
 */
package com.pelberex.onekiss.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件上传请求:文本和文件由 MultiPartStack 以 multipart/form-data 发送,返回按 UTF-8 解析
 */
public class MultiPartStringRequest extends Request<String> {

	private final Response.Listener<String> mListener;

	public MultiPartStringRequest(int method, String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}

	/**
	 * 要上传的文件,key 为表单字段名
	 */
	public Map<String, File> getFileUploads() {
		// Returns a new empty map on each call, so the base request uploads no files; a subclass
		// can override this to add parts.
		return new HashMap<String, File>();
	}

	/**
	 * 要上传的文本,key 为表单字段名
	 */
	public Map<String, String> getStringUploads() {
		// Also empty by default; the stack reads it before the file parts.
		return new HashMap<String, String>();
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			// The body is decoded as UTF-8 whatever charset the headers declare, falling back to
			// the platform default only if UTF-8 is unsupported.
			parsed = new String(response.data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(String response) {
		// A null listener is allowed, and the response is then dropped.
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
