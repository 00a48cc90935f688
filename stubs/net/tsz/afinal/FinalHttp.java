// Stand-in for net.tsz.afinal.FinalHttp (afinal library, not served by any registry): a file download over HTTP
// with HttpURLConnection on a background thread; progress, success and failure are posted to the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file on a new thread for each call, posting progress at most every 200
 * ms, then success or failure, to the main thread; download returns nothing, unlike afinal, whose
 * download returns an HttpHandler that can stop the transfer.
 */
public class FinalHttp {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Downloads url into the file target. isResume: continue a partly downloaded target with a Range request. */
	public void download(final String url, final String target, final boolean isResume,
			final AjaxCallBack<File> callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final File file = new File(target);
				try {
					long done = isResume && file.exists() ? file.length() : 0;
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(15000);
					con.setReadTimeout(15000);
					if (done > 0) {
						con.setRequestProperty("Range", "bytes=" + done + "-");
					}
					int code = con.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
						con.disconnect();
						fail(callBack, new java.io.IOException("HTTP " + code), "HTTP " + code);
						return;
					}
					if (code == HttpURLConnection.HTTP_OK) {
						done = 0;
					}
					final long total = con.getContentLength() < 0 ? -1 : done + con.getContentLength();
					InputStream in = con.getInputStream();
					OutputStream out = new FileOutputStream(file, done > 0);
					try {
						byte[] buf = new byte[8 * 1024];
						int n;
						long last = 0;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							done += n;
							long now = System.currentTimeMillis();
							if (now - last >= 200) {
								last = now;
								final long current = done;
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										callBack.onLoading(total, current);
									}
								});
							}
						}
					} finally {
						out.close();
						in.close();
						con.disconnect();
					}
					final long current = done;
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onLoading(total < 0 ? current : total, current);
							callBack.onSuccess(file);
						}
					});
				} catch (Exception e) {
					fail(callBack, e, e.toString());
				}
			}
		}).start();
	}

	private void fail(final AjaxCallBack<File> callBack, final Throwable t, final String msg) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(t, msg);
			}
		});
	}
}
