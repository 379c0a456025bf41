package com.brarolia.isptg.download;

/**
 * StringUtil.downloaders 的值类型。实际的下载由 Download 完成（见 DownLoadService.downloaders）。
 */
public class Downloader {
}
