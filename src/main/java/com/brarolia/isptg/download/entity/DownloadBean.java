/*
 * Plain row holder shared by download_info and end_download_info, so each table uses only some of
 * its fields.
 */
package com.brarolia.isptg.download.entity;

/**
 * 下载数据库的一行：download_info 中每个下载线程一行，end_download_info 中每个下载完成的文件一行。
 */
public class DownloadBean {
	public String url;
	public String fileName;
	public long fileSize;// 文件总大小
	public long startPosition;// 本线程的开始位置
	public long endPosition;// 本线程的结束位置
	public long currentPosition;// 本线程已下载的字节数
	/**
	 * -1 marks the start record; 0 and up number the download segments.
	 */
	public int threadId;
	public String fileVersion;
	public int fileVersionCode;
	public String packageName;
	public String iconUrl;
	public String fileId;
	public long doneTime;// 下载完成时间
	public String savePath;// 保存路径
}
