/*
 * Downloads a file in the background for an APKDownloader, reading the URL, timeouts, method,
 * target path and callback from it. Read progress is published as a percentage of the declared
 * content length. When it reaches 100, the package installer is opened for the saved file.
 * Failures go to the downloader's callback with a response code.
 */
package cn.sysavex.wallet.sp.util;

import android.content.Intent;
import android.os.AsyncTask;

import com.pelberex.onekiss.appupdate.ApkProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class APKDownloadTask extends AsyncTask {
	final APKDownloader downloader;

	APKDownloadTask(APKDownloader downloader) {
		this.downloader = downloader;
	}

	private synchronized String download(String... params) {
		IosaLogUtil.d(downloader.tag, "==doInBackground==");
		try {
			// Only params[0], the URL, is used.
			URL url = new URL(params[0]);
			/* 建立远程连接 */
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setConnectTimeout(downloader.timeout);
			con.setReadTimeout(downloader.timeout);
			// Timeouts and method come from the downloader's statics: 10 000 ms and GET.
			con.setRequestMethod(downloader.requestMethod);
			/* 获取响应状态码 */
			int responseCode = con.getResponseCode();
			// A non-200 status reports NETWORK_ABNORMAL and returns before any file is written.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				downloader.callback.fail(ResponseCode.NETWORK_ABNORMAL);
				return null;
			}
			/* 获取文件大小 */
			int fileLength = con.getContentLength();
			System.out.println("==文件总大小：" + fileLength);

			/* HTTP响应头中没有文件大小字段 */
			if (fileLength < 0) {
				// Without a length no percentage can be computed, so the download stops after
				// setting ERROR_INFO for the caller.
				ResponseCode.ERROR_INFO = "报文头中没配置content length属性";
				downloader.callback.fail(ResponseCode.FAIL);
				return null;
			}
			/* 寻址输入流、文件输出流 */
			InputStream in = new BufferedInputStream(url.openStream());
			@SuppressWarnings("resource")
			OutputStream out = null;
			// The body is read from url.openStream(), which is a separate stream from con, and
			// written to downloader.filePath.
			try {
			out = new FileOutputStream(downloader.filePath);
			long total = 0;
			int read = 0;
			/* 缓冲 */
			byte data[] = new byte[8 * 1024];
			/* 读到流末尾为止 */
			while (((read = in.read(data)) != -1)) {
				total += read;
				/* 写文件流 */
				out.write(data, 0, read);
				System.out.println("==文件读取大小：" + total);
				// The percentage is computed in long arithmetic: 4096 of 16384 bytes gives
				// 4096*100/16384 = 25. It reaches 100 only when the bytes read equal the declared
				// length.
				publishProgress(new Integer[] { (int) (total * 100 / fileLength) });
			}
			/* 释放文件流 */
			out.flush();
			out.close();
			/* 释放输入流 */
			in.close();
			} finally {
				// The output stream is closed first. The nested finally still closes the input
				// stream if closing the output throws.
				try {
					if (out != null) {
						out.close();
					}
				} finally {
					in.close();
				}
			}
		} catch (MalformedURLException e) {
			IosaLogUtil.d(downloader.tag, "==URL协议、格式或者路径错误");
			e.printStackTrace();
		} catch (IOException e) {
			IosaLogUtil.d(downloader.tag, "==IO异常:" + e);
			ResponseCode.ERROR_INFO = e.toString();
			downloader.callback.fail(ResponseCode.TSM_NO_RESPONSE);
		}
		// The result is always null, so onPostExecute only logs null.
		return null;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return download((String[]) params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);
		IosaLogUtil.d(downloader.tag, "==onPostExecute:result" + result);
	}

	@Override
	protected final void onProgressUpdate(Object... values) {
		super.onProgressUpdate((Integer[]) values);
		IosaLogUtil.d(downloader.tag, "==onProgressUpdate:" + ((Integer[]) values)[0]);
		// At 100 the installer is started with an ApkProvider URI and a read grant. NEW_TASK is
		// needed because the stored context is not necessarily an activity.
		if (((Integer[]) values)[0] == 100) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(ApkProvider.installUri(downloader.context, new File(downloader.filePath)),
					"application/vnd.android.package-archive");
			downloader.context.startActivity(intent);
		}
		// Each update, including 100, passes the percentage to callback.success.
		downloader.callback.success(((Integer[]) values)[0]);
	}

}
