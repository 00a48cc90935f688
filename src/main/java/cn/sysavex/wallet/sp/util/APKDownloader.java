/*
 * Shared singleton that holds the download settings and the current request, meaning its callback
 * and target path. The downloader starts an APKDownloadTask that reads these back.
 */
package cn.sysavex.wallet.sp.util;

import android.content.Context;

import cn.sysavex.wallet.sp.callback.ProgressCallback;

import java.io.File;

public class APKDownloader {

	private static APKDownloader instance;

	private synchronized static void createInstance() {
		if (instance == null) {
			instance = new APKDownloader();
		}
	}

	public static APKDownloader getInstance(Context appContext) {
		if (instance == null) {
			createInstance();
		}
		context = appContext;
		return instance;
	}

	String tag = "APKDownloader";
	static int timeout = 10 * 1000;
	static String requestMethod = "GET";
	static Context context = null;
	ProgressCallback callback;
	String filePath;

	public synchronized void download(final String urlStr, final String downdir, final String fileType,
			ProgressCallback callback) {
		this.callback = callback;
		// Callback and path live on the shared instance, so a new download replaces them for any
		// task still running. Example: downdir "/cache" plus "OpenServiceAPP.APK" gives
		// "/cache/OpenServiceAPP.APK".
		this.filePath = downdir + File.separator + fileType;
		// 启动异步下载
		APKDownloadTask task = new APKDownloadTask(this);
		task.execute(new String[] { urlStr });

	}

}
