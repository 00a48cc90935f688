/*
 * Immutable pair of a download's total size and the bytes already received, both held as int.
 */
package com.pelberex.onekiss.service.download;

/**
 * 下载信息：文件大小与已下载字节数
 */
public class LoadInfo {
	private int fileSize;
	private int complete;

	public LoadInfo(int fileSize, int complete) {
		this.fileSize = fileSize;
		this.complete = complete;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getComplete() {
		return complete;
	}
}
