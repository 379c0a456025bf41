/*
 * Serializable record of three String fields, url, fileName and filePath, with plain getters and
 * setters. Nothing here checks or joins the paths.
 */
package com.brarolia.isptg.vo;

import java.io.Serializable;

/**
 * 下载记录：下载地址、文件名和保存路径。Serializable，随 Intent 的 "bean" 传给 DownLoadService。
 */
public class DownloadResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private String url;
	private String fileName;
	private String filePath;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
