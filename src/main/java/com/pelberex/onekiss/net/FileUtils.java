/*
 * Static helpers to total a file tree's size, show a byte count as B/KB/MB/GB, and delete a tree.
 */
package com.pelberex.onekiss.net;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

	/**
	 * 文件或目录(含子目录)的大小,单位字节
	 */
	public static long getFileSize(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		// listFiles returns null when the directory cannot be read, and such a directory counts as
		// zero bytes.
		if (files != null) {
			for (File f : files) {
				size += getFileSize(f);
			}
		}
		return size;
	}

	/**
	 * 字节数转为 B/KB/MB/GB
	 */
	public static String formatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("#0.00");
		// For example, 1536 bytes gives "1.50KB" and 500 gives "500B".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * 删除文件或目录(含子目录)
	 */
	public static boolean deleteFile(File file) {
		// Children are deleted first because File.delete fails on a directory that is not empty.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
		// The result covers only this file or directory; failed child deletions show up only as
		// this delete failing.
		return file.delete();
	}
}
