/*
 * Copies an entire InputStream into a byte array in 1024-byte chunks, then closes the stream.
 */
package com.common.uitl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapTool {

	/**
	 * 读取输入流的全部字节
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// A read may return fewer than 1024 bytes, so only len bytes are copied each time; -1 ends
		// the loop.
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		// The caller's stream is closed here too and cannot be used after this call.
		inStream.close();
		return outStream.toByteArray();
	}
}
