/*
 * Before download() starts any thread, getDownloaderInfors must be called, because it loads or
 * creates the segment table and download() returns while that table is null. download() starts one
 * DownloadThread per unfinished segment that has no thread running. Each thread writes its byte
 * range into the local file with RandomAccessFile and saves progress after every chunk. pause()
 * only changes the shared state, which the threads check before each read. The last thread to
 * finish sets the state back to INIT.
 */
package com.pelberex.onekiss.service.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程断点续传下载：文件按线程数分段，各段用HTTP Range下载，各段进度保存在SharedPreferences中以便续传。
 * 每写入一块数据向mHandler发送消息：what=1，obj=下载地址，arg1=本次写入的字节数
 */
public class Downloader {

	private static final String PREFS_NAME = "download_infos";
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;

	private String urlstr;
	private String localfile;
	private int threadcount;
	private Context context;
	private Handler mHandler;
	/**
	 * volatile because download threads read it between reads while the UI thread changes it.
	 */
	private volatile int state = INIT;
	/** 各段的起点、终点(含)和已下载字节数 **/
	private int[][] segments;
	/** 各段是否有线程在下载(暂停后很快继续时，原线程接着下载) **/
	private boolean[] running;

	public Downloader(String urlstr, String localfile, int threadcount, Context context, Handler mHandler) {
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.context = context;
		this.mHandler = mHandler;
	}

	/**
	 * 下载信息。首次时取文件大小并分段保存；取不到文件大小时返回null
	 */
	public LoadInfo getDownloaderInfors() {
		if (segments == null) {
			segments = loadSegments();
		}
		// Nothing was saved for this URL, so the size is fetched over the network and a new split
		// is made.
		if (segments == null) {
			int fileSize = getFileSize();
			if (fileSize <= 0) {
				return null;
			}
			// Using the smaller of threadcount and the file size gives every segment at least one
			// byte; for 10 bytes and 3 threads the segments are 0-2, 3-5 and 6-9.
			int count = Math.max(1, Math.min(threadcount, fileSize));
			int range = fileSize / count;
			segments = new int[count][];
			for (int i = 0; i < count; i++) {
				// The last segment runs to the final byte and takes the remainder of the division.
				int end = (i == count - 1) ? fileSize - 1 : (i + 1) * range - 1;
				segments[i] = new int[] { i * range, end, 0 };
			}
			saveSegments();
		}
		// Total size and bytes already done are summed from the segments, so the result works for
		// both loaded and new tables.
		int size = 0, complete = 0;
		for (int[] segment : segments) {
			size += segment[1] - segment[0] + 1;
			complete += segment[2];
		}
		return new LoadInfo(size, complete);
	}

	/**
	 * 开始或继续下载未完成的各段，本地文件不存在时先按文件大小创建
	 */
	public synchronized void download() {
		// A call while a download is running does nothing, and so does a call made before
		// getDownloaderInfors.
		if (segments == null || state == DOWNLOADING) {
			return;
		}
		File file = new File(localfile);
		if (!file.exists()) {
			try {
				file.getParentFile().mkdirs();
				RandomAccessFile accessFile = new RandomAccessFile(file, "rw");
				// The file is sized up front so that each thread can seek to its own offset.
				accessFile.setLength(segments[segments.length - 1][1] + 1);
				accessFile.close();
			} catch (Exception e) {
				// If the file cannot be created, the state stays unchanged and no thread starts.
				return;
			}
		}
		state = DOWNLOADING;
		if (running == null) {
			running = new boolean[segments.length];
		}
		for (int i = 0; i < segments.length; i++) {
			// Segments that are already complete are skipped, and so are segments whose thread is
			// still alive after a short pause.
			if (!running[i] && segments[i][2] < segments[i][1] - segments[i][0] + 1) {
				running[i] = true;
				new DownloadThread(i).start();
			}
		}
	}

	public void pause() {
		// Threads stop only after their current read returns, so some data may still arrive after
		// this call.
		state = PAUSE;
	}

	/**
	 * 删除url的下载信息
	 */
	public void delete(String url) {
		// Only the saved entry for url is removed; the segment table in memory stays as it is.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(url).commit();
	}

	public void reset() {
		state = INIT;
	}

	/**
	 * 在子线程中取文件大小(主线程不能访问网络)
	 */
	private int getFileSize() {
		// A one-element array lets the worker thread hand the size back to this method.
		final int[] size = { -1 };
		Thread thread = new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(urlstr).openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// getContentLength gives -1 when the server sends no length, and the
						// caller treats that as failure.
						size[0] = conn.getContentLength();
					}
				} catch (Exception e) {
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		};
		thread.start();
		try {
			// join blocks the caller until the request ends, which can take up to the 5 s connect
			// timeout plus the response time.
			thread.join();
		} catch (InterruptedException e) {
		}
		return size[0];
	}

	/** 保存格式：起点,终点,已下载;... 本地文件已不存在时已下载数归零 **/
	private int[][] loadSegments() {
		String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(urlstr, null);
		if (value == null) {
			return null;
		}
		boolean exists = new File(localfile).exists();
		String[] items = value.split(";");
		int[][] result = new int[items.length][];
		for (int i = 0; i < items.length; i++) {
			String[] fields = items[i].split(",");
			// If the local file has gone, all progress is reset to zero so that every byte is
			// fetched again.
			result[i] = new int[] { Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), exists ? Integer.parseInt(fields[2]) : 0 };
		}
		return result;
	}

	/**
	 * synchronized because several download threads save progress at the same time.
	 */
	private synchronized void saveSegments() {
		StringBuilder value = new StringBuilder();
		for (int[] segment : segments) {
			if (value.length() > 0) {
				value.append(';');
			}
			value.append(segment[0]).append(',').append(segment[1]).append(',').append(segment[2]);
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// apply writes to disk in the background, so a crash right after a chunk can lose that
		// last save.
		editor.putString(urlstr, value.toString()).apply();
	}

	private synchronized void threadFinished(int index) {
		// Only the last thread to finish resets the state to INIT; a PAUSE state is left as it is.
		running[index] = false;
		for (boolean r : running) {
			if (r) {
				return;
			}
		}
		if (state == DOWNLOADING) {
			state = INIT;
		}
	}

	private class DownloadThread extends Thread {
		private int index;
		private int[] segment;

		DownloadThread(int index) {
			this.index = index;
			// The same array object as in segments, so this thread's progress shows in
			// getDownloaderInfors and in every save.
			segment = segments[index];
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile accessFile = null;
			InputStream in = null;
			boolean paused = false;
			try {
				// Resumes after the bytes already done; a segment 100-199 with 40 bytes done asks
				// for bytes=140-199.
				int start = segment[0] + segment[2];
				conn = (HttpURLConnection) new URL(urlstr).openConnection();
				conn.setConnectTimeout(5000);
				conn.setRequestProperty("Range", "bytes=" + start + "-" + segment[1]);
				// Any status other than 206 ends the thread without progress, so a server that
				// ignores Range stops this segment.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					return;
				}
				accessFile = new RandomAccessFile(localfile, "rw");
				accessFile.seek(start);
				in = conn.getInputStream();
				byte[] buffer = new byte[8192];
				int length = 0;
				while (state == DOWNLOADING && (length = in.read(buffer)) != -1) {
					accessFile.write(buffer, 0, length);
					segment[2] += length;
					// Progress is saved after every chunk, so a resume restarts at the last
					// written byte.
					saveSegments();
					// what is 1, arg1 is the chunk length and obj is the URL, so the handler can
					// add up the bytes per download.
					Message.obtain(mHandler, 1, length, 0, urlstr).sendToTarget();
				}
				// The loop stopped on a pause, not at the end of the stream.
				paused = length != -1;
			} catch (Exception e) {
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (accessFile != null) {
						accessFile.close();
					}
				} catch (Exception e) {
				}
				if (conn != null) {
					conn.disconnect();
				}
				synchronized (Downloader.this) {
					// After a pause, if download() has already set DOWNLOADING again, this segment
					// gets a new thread. running[index] stays true, which is why download()
					// skipped the segment.
					if (paused && state == DOWNLOADING && segment[2] < segment[1] - segment[0] + 1) {
						new DownloadThread(index).start();
					} else {
						// The thread ends here after an error, a finished segment, or a pause that
						// was not resumed.
						threadFinished(index);
					}
				}
			}
		}
	}
}
