/*
 * Singleton facade over EngineDBOperator for download bookkeeping. It turns the in-progress,
 * paused and completed tables into DownloadResult lists, answers per-URL status questions, and
 * removes records. deleteDownloading also stops the live Download held in
 * DownLoadService.downloaders before clearing its rows.
 */
package com.brarolia.isptg.download;

import android.content.Context;

import com.brarolia.isptg.download.db.EngineDBOperator;
import com.brarolia.isptg.download.entity.DownloadBean;
import com.brarolia.isptg.service.DownLoadService;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.vo.DownloadResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载记录。正在下载（含暂停）的文件记在 download_info：addDownStart 写一行 thread_id 为 -1 的开始记录，
 * Download 再为每个下载线程写一行；暂停标记记在 pause_download_info；下载完成的记在 end_download_info。
 */
public class GetDownloadInfos {

	private static GetDownloadInfos instance = null;
	private EngineDBOperator dbOperator;

	private GetDownloadInfos(Context context) {
		dbOperator = EngineDBOperator.getInstance(context.getApplicationContext());
	}

	/**
	 * The first caller creates the instance, and only its application context is kept.
	 */
	public static GetDownloadInfos getInstance(Context context) {
		if (instance == null) {
			instance = new GetDownloadInfos(context);
		}
		return instance;
	}

	/**
	 * true 表示该地址还没有任何下载记录（下载中或已完成），与 isDownload 相同。
	 */
	public boolean isNewUrl(String url) {
		return isDownload(url);
	}

	/**
	 * 记录下载开始信息。已有下载记录时（例如暂停后继续）不再重复记录。
	 */
	public void addDownStart(DownloadResult result) {
		// When the URL already has rows, nothing is written, so a resumed download keeps its
		// existing segment rows.
		if (!dbOperator.isHasDownloadTaskByUrl(result.getUrl())) {
			DownloadBean bean = new DownloadBean();
			bean.url = result.getUrl();
			bean.fileName = result.getFileName();
			bean.threadId = -1;// 开始记录，不对应下载线程
			ArrayList<DownloadBean> beans = new ArrayList<DownloadBean>();
			beans.add(bean);
			dbOperator.addDownloadTask(beans);
		}
	}

	/**
	 * true 表示可以下载：该地址既不在下载中，也没有下载完成。
	 */
	public boolean isDownload(String url) {
		return !dbOperator.isHasDownloadTaskByUrl(url)
				&& !dbOperator.isTaskDone(url);
	}

	/**
	 * 正在下载（含暂停）的文件，保存路径为 StringUtil.DWONLOAD_PATH + 文件名。
	 */
	public List<DownloadResult> getStartDownloadInfos() {
		List<DownloadResult> results = new ArrayList<DownloadResult>();
		// Each map value groups the rows of one URL, so one result is made per file however many
		// segment rows it has.
		for (ArrayList<DownloadBean> beans : dbOperator.getAllTasks().values()) {
			DownloadResult result = new DownloadResult();
			result.setUrl(beans.get(0).url);
			result.setFileName(beans.get(0).fileName);
			// The path is rebuilt from DWONLOAD_PATH and the name, not read from a stored column.
			result.setFilePath(StringUtil.DWONLOAD_PATH + beans.get(0).fileName);
			results.add(result);
		}
		return results;
	}

	/**
	 * 按文件名查找正在下载的文件，找不到返回 null。
	 */
	public DownloadResult getDownloadInfoFromName(String name) {
		for (DownloadResult result : getStartDownloadInfos()) {
			// This is a linear search over a list rebuilt from the database on every call, and the
			// first match is returned.
			if (result.getFileName().equals(name)) {
				return result;
			}
		}
		return null;
	}

	/**
	 * true 表示有暂停记录。
	 */
	public boolean isPause(String url) {
		return dbOperator.isPauseFile(url);
	}

	/**
	 * 加入暂停记录，已有时不再重复加入。
	 */
	public void addPauseDown(String url) {
		if (!isPause(url)) {
			// Package name and soft id are stored as null.
			dbOperator.addPauseFile(url, null, null);
		}
	}

	/**
	 * 删除暂停记录，true 表示删除了记录。
	 */
	public boolean deletePauseDown(String url) {
		return dbOperator.removePauseFileByUrl(url);
	}

	/**
	 * 删除正在下载的文件的记录。先停止并移除它的 Download，否则它会继续写文件，完成时还会加入下载完成记录。
	 */
	public void deleteDownloading(String url) {
		// Removing the Download from the map stops later lookups from finding it, and pause ends
		// its threads at their next chunk.
		Download download = DownLoadService.downloaders.remove(url);
		if (download != null) {
			download.pause();
		}
		dbOperator.deleteDownloadTaskByUrl(url);
		dbOperator.removePauseFileByUrl(url);
	}

	/**
	 * 下载完成的文件，完成早的在前。
	 */
	public List<DownloadResult> selectResult() {
		List<DownloadResult> results = new ArrayList<DownloadResult>();
		for (DownloadBean bean : dbOperator.getAllComplieteTask()) {
			DownloadResult result = new DownloadResult();
			result.setUrl(bean.url);
			result.setFileName(bean.fileName);
			result.setFilePath(bean.savePath);
			results.add(result);
		}
		return results;
	}

	/**
	 * 删除一条下载完成记录。
	 */
	public void delete(String url) {
		dbOperator.deleteCompleteTaskByUrl(url);
	}

	/**
	 * 删除全部下载完成记录，正在下载的不动。
	 */
	public void deleteAll() {
		// Each completed row is removed by its URL, and download_info and pause_download_info are
		// left untouched.
		for (DownloadBean bean : dbOperator.getAllComplieteTask()) {
			dbOperator.deleteCompleteTaskByUrl(bean.url);
		}
	}

	/**
	 * true 表示还没有下载完成。
	 */
	public boolean isDownloadUnfinished(String url) {
		return !dbOperator.isTaskDone(url);
	}

}
