/*
 * Mutable pair of int fields with plain accessors. Both start at 0, and int caps each at
 * 2147483647.
 */
package com.brarolia.isptg.vo;

/**
 * 下载进度：文件大小和已下载的字节数（各线程之和）。
 */
public class LoadInfo {
	private int fileSize;
	private int complete;

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getComplete() {
		return complete;
	}

	public void setComplete(int complete) {
		this.complete = complete;
	}

}
