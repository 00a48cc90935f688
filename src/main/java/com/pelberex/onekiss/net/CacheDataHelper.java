/*
 * Caches JSON strings and downloaded images as files under RootPath in the app's cache directory,
 * one file per key, named by the MD5 of the key. JSON is saved and read synchronously, and reads
 * are handed to a CacheDataResultListener. Images are fetched on a background thread and later
 * decoded from disk by getImageCache. Each write goes to a temporary file that is then renamed, so
 * that only whole files take the final name.
 */
package com.pelberex.onekiss.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.common.uitl.BitmapTool;
import com.pelberex.onekiss.ApplicationController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 接口返回的 json 和图片的文件缓存,存放在 RootPath 下
 */
public class CacheDataHelper {

	/**
	 * 缓存模式
	 */
	public enum ConfigCacheModel {
		CONFIG_CACHE_MODEL_LONG // 长期有效,不过期
	}

	private static CacheDataHelper instance;
	private final Context appContext;

	/**
	 * Ends with a slash; JSON files go in "json/" and images in "image/" below it.
	 */
	public String RootPath;

	private CacheDataHelper(Context context) {
		appContext = context;
		RootPath = context.getCacheDir().getAbsolutePath() + "/onekiss/";
	}

	/** 每个 Application 一个实例;context 为 null 时用当前 Application */
	public static synchronized CacheDataHelper getInstance(Context context) {
		// Only the application context is kept, so an Activity passed here is not held. A
		// different application context replaces the shared instance.
		Context app = context == null ? ApplicationController.getInstance() : context.getApplicationContext();
		if (instance == null || instance.appContext != app) {
			instance = new CacheDataHelper(app);
		}
		return instance;
	}

	/**
	 * 以 key(一般为 url)保存 json
	 */
	public void saveJSONCache(String json, String key) {
		// A null json is ignored, and any earlier cache for the key stays as it was.
		if (json == null) {
			return;
		}
		try {
			writeFile(jsonFile(key), json.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取 key 对应的 json,结果交给 listener(没有缓存时为 null)
	 */
	public void getJSONCache(String key, ConfigCacheModel model, CacheDataResultListener listener) {
		String value = null;
		File file = jsonFile(key);
		if (file.exists()) {
			try {
				// A read or decode failure leaves value null, so the listener sees the same result
				// as when nothing is cached.
				value = new String(readFile(file), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The listener is called synchronously on the caller's thread before this method returns.
		listener.backCacheDataResult(value);
	}

	/**
	 * 已缓存的图片,没有时为 null
	 */
	public Bitmap getImageCache(String url) {
		File file = imageFile(url);
		// Returns null both when nothing is cached and when decodeFile cannot decode the file.
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	/**
	 * 后台下载 http(s) 图片到缓存(已缓存则跳过)
	 */
	public void saveImageCache(final String url) {
		// Only URLs starting with "http" in any case are fetched, and nothing is fetched when a
		// file already exists for the URL.
		if (url == null || !url.toLowerCase().startsWith("http") || imageFile(url).exists()) {
			return;
		}
		// There is no completion callback; getImageCache returns null until this thread has
		// written the file.
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(15000);
					// Responses other than 200 write nothing, so a later call tries the download
					// again.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						writeFile(imageFile(url), BitmapTool.readStream(conn.getInputStream()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	private File jsonFile(String key) {
		// Hashing gives every key, however long or odd, a fixed 32-character file name.
		return new File(RootPath + "json/" + md5(key));
	}

	private File imageFile(String url) {
		return new File(RootPath + "image/" + md5(url));
	}

	private static void writeFile(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		// Data goes to a ".tmp" file first and is then renamed over the target.
		File tmp = new File(file.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(tmp);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		tmp.renameTo(file);
	}

	private static byte[] readFile(File file) throws Exception {
		return BitmapTool.readStream(new FileInputStream(file));
	}

	private static String md5(String key) {
		try {
			// String.valueOf turns a null key into "null", so a null key still hashes.
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(key).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Each byte becomes two lowercase hex digits, giving 32 characters for the 16-byte
				// digest.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// If MD5 or UTF-8 is not available, the decimal hashCode is used as the name instead.
			return String.valueOf(String.valueOf(key).hashCode());
		}
	}
}
