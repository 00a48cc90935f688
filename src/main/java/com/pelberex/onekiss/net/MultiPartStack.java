/*
 * Volley HttpStack that sends MultiPartStringRequest bodies itself over HttpURLConnection and
 * passes every other request to HurlStack. The text parts go first, then the file parts, then the
 * closing boundary. The connection's status, body and headers are then wrapped into an Apache
 * HttpResponse for Volley's network layer. Files are streamed in chunks rather than loaded whole.
 */
package com.pelberex.onekiss.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支持 MultiPartStringRequest 的 HttpStack:以 multipart/form-data 经 HttpURLConnection 上传文本和文件,
 * 其他请求交给 HurlStack
 */
public class MultiPartStack extends HurlStack {

	/**
	 * Computed once when the class loads, so every multipart request in the process uses the same
	 * boundary.
	 */
	private static final String BOUNDARY = "----OneKissFormBoundary" + System.currentTimeMillis();
	private static final String LINE_END = "\r\n";

	@Override
	public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		if (!(request instanceof MultiPartStringRequest)) {
			return super.performRequest(request, additionalHeaders);
		}
		MultiPartStringRequest multiPartRequest = (MultiPartStringRequest) request;

		HashMap<String, String> headers = new HashMap<String, String>();
		// additionalHeaders are added after the request's own headers, so they win when both use
		// the same name.
		headers.putAll(request.getHeaders());
		headers.putAll(additionalHeaders);

		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		int timeoutMs = request.getTimeoutMs();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		// Always POST, whatever method the request was created with.
		connection.setRequestMethod("POST");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.addRequestProperty(header.getKey(), header.getValue());
		}
		// Set after the header loop, so it replaces any Content-Type the request supplied.
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

		DataOutputStream out = new DataOutputStream(connection.getOutputStream());
		try {
			Map<String, String> strings = multiPartRequest.getStringUploads();
			if (strings != null) {
				for (Map.Entry<String, String> entry : strings.entrySet()) {
					// Each text part is a boundary line, a Content-Disposition naming the field, a
					// Content-Type, a blank line, the value and a line end.
					out.writeBytes("--" + BOUNDARY + LINE_END);
					out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
					out.writeBytes("Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END);
					// The value goes through String.valueOf, so a null value is sent as the text
					// "null".
					out.write(String.valueOf(entry.getValue()).getBytes("UTF-8"));
					out.writeBytes(LINE_END);
				}
			}
			Map<String, File> files = multiPartRequest.getFileUploads();
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					out.writeBytes("--" + BOUNDARY + LINE_END);
					// Written as UTF-8 bytes because writeBytes keeps only the low byte of each
					// char and would garble non-ASCII file names.
					out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
							+ file.getName() + "\"" + LINE_END).getBytes("UTF-8"));
					out.writeBytes("Content-Type: application/octet-stream" + LINE_END + LINE_END);
					InputStream in = new FileInputStream(file);
					try {
						byte[] buffer = new byte[4096];
						int len;
						// Copies the file in 4 KB chunks, so large files never sit in memory
						// whole.
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						in.close();
					}
					out.writeBytes(LINE_END);
				}
			}
			// The closing delimiter has two trailing dashes and marks the end of the body.
			out.writeBytes("--" + BOUNDARY + "--" + LINE_END);
			out.flush();
		} catch (IOException e) {
			// On a write failure the stream and connection are released before the exception goes
			// on to Volley.
			try {
				out.close();
			} catch (IOException ignored) {
			}
			connection.disconnect();
			throw e;
		}
		out.close();

		int responseCode = connection.getResponseCode();
		// -1 means no valid HTTP status line could be read.
		if (responseCode == -1) {
			throw new IOException("Could not retrieve response code from HttpUrlConnection.");
		}
		// The version is always reported as HTTP/1.1, whatever the server used.
		ProtocolVersion protocolVersion = new ProtocolVersion("HTTP", 1, 1);
		BasicHttpResponse response = new BasicHttpResponse(
				new BasicStatusLine(protocolVersion, responseCode, connection.getResponseMessage()));
		BasicHttpEntity entity = new BasicHttpEntity();
		InputStream inputStream;
		try {
			// getInputStream throws for error statuses, so the error stream is used as the body
			// and Volley still sees it.
			inputStream = connection.getInputStream();
		} catch (IOException e) {
			inputStream = connection.getErrorStream();
		}
		entity.setContent(inputStream);
		entity.setContentLength(connection.getContentLength());
		entity.setContentEncoding(connection.getContentEncoding());
		entity.setContentType(connection.getContentType());
		response.setEntity(entity);
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			// The null key holds the status line, which is already in the status line object.
			if (header.getKey() != null) {
				// Only the first value of each header is kept.
				response.addHeader(new BasicHeader(header.getKey(), header.getValue().get(0)));
			}
		}
		return response;
	}
}
