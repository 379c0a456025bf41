/*
 * Keeps download bookkeeping in three SQLite tables reached through one EngineDBHelper:
 * download_info holds one row per url and thread_id with byte ranges and progress,
 * pause_download_info marks paused urls, and end_download_info records finished downloads. Callers
 * usually insert a task's per-thread rows with addDownloadTask, update them as bytes arrive, and
 * read them back grouped or summed by url. When a download finishes, its summary row can be added
 * to end_download_info and its download_info rows deleted by url. Reads catch and log exceptions
 * and then return what they had gathered, while writes let SQLite exceptions reach the caller.
 */
package com.brarolia.isptg.download.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brarolia.isptg.download.entity.DownloadBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every method opens the database through the shared helper. No method here wraps several
 * statements in a transaction.
 */
public class EngineDBOperator {

	private static final String TAG = "EngineDBOperator";
	private EngineDBHelper dbHelper;
	/**
	 * Created lazily by getInstance. Objects made with the public constructor get their own helper
	 * and are not this instance.
	 */
	private static EngineDBOperator instance = null;

	/**
	 * The first call creates the instance with the given context. Later calls return it and ignore
	 * their argument.
	 */
	public static EngineDBOperator getInstance(Context context) {
		if (instance == null) {
			instance = new EngineDBOperator(context);
		}
		return instance;
	}

	public EngineDBOperator(Context context) {
		dbHelper = new EngineDBHelper(context);
	}

	/**
	 * 关闭数据库
	 */
	public void closeDb() {
		dbHelper.close();
	}

	/**
	 * 增加一个任务
	 */
	public void addDownloadTask(ArrayList<DownloadBean> dbInfos) {
		// Each bean becomes one separate insert, so if a later insert throws, the rows already
		// written stay in the table.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		for (DownloadBean dbInfo : dbInfos) {
			// The bindings map currentPosition to compelete_size and fileId to soft_id. The same
			// column order is read back by index in getDownloadTaskByUrl and getAllTasks.
			db.execSQL(
					"insert into download_info(url, file_name, total_size, start_pos, end_pos, compelete_size, thread_id, file_version, file_version_code, package_name, icon_url, soft_id) values (?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { dbInfo.url, dbInfo.fileName,
							dbInfo.fileSize, dbInfo.startPosition,
							dbInfo.endPosition, dbInfo.currentPosition,
							dbInfo.threadId, dbInfo.fileVersion,
							dbInfo.fileVersionCode, dbInfo.packageName,
							dbInfo.iconUrl, dbInfo.fileId });
		}
	}

	/**
	 * 删除任务，根据下载链接
	 */
	public boolean deleteDownloadTaskByUrl(String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Removes every thread row of the url at once. The result is true when at least one row
		// went.
		int deleteCount = db.delete("download_info", "url=?",
				new String[] { url });
		if (deleteCount > 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 判断是否有数据，根据下载链接判断
	 */
	public boolean isHasDownloadTaskByUrl(String urlstr) {
		Cursor cursor = null;
		int count = 0;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select count(*) from download_info where url=?";
			cursor = db.rawQuery(sql, new String[] { urlstr });
			cursor.moveToFirst();
			// count(*) always yields exactly one row, so moveToFirst finds it even when no task
			// matches. If the query throws, count stays 0 and the method answers false.
			count = cursor.getInt(0);
		} catch (Exception e) {
			Log.e(TAG, "isHasTask Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (count == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 得到下载具体信息，根据url
	 */
	public ArrayList<DownloadBean> getDownloadTaskByUrl(String urlstr) {
		Cursor cursor = null;
		// An unknown url, or a failure while reading, gives an empty list or a partly filled one,
		// never null.
		ArrayList<DownloadBean> dbInfos = new ArrayList<DownloadBean>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select url, file_name, total_size, start_pos, end_pos, compelete_size, thread_id, file_version, file_version_code, package_name, icon_url, soft_id from download_info "
				+ "where url=?";
		try {
			cursor = db.rawQuery(sql, new String[] { urlstr });
			// Yields one bean per thread row of the url, each with its own startPosition,
			// endPosition and currentPosition.
			while (cursor.moveToNext()) {
				DownloadBean dbInfo = new DownloadBean();
				dbInfo.url = cursor.getString(0);
				dbInfo.fileName = cursor.getString(1);
				dbInfo.fileSize = cursor.getLong(2);
				dbInfo.startPosition = cursor.getLong(3);
				dbInfo.endPosition = cursor.getLong(4);
				dbInfo.currentPosition = cursor.getLong(5);
				dbInfo.threadId = cursor.getInt(6);
				dbInfo.fileVersion = cursor.getString(7);
				dbInfo.fileVersionCode = cursor.getInt(8);
				dbInfo.packageName = cursor.getString(9);
				dbInfo.iconUrl = cursor.getString(10);
				dbInfo.fileId = cursor.getString(11);
				dbInfos.add(dbInfo);
			}
		} catch (Exception e) {
			Log.e(TAG, "getDownloadTaskByUrl Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dbInfos;
	}

	/**
	 * 得到所有数据库的任务
	 */
	public HashMap<String, ArrayList<DownloadBean>> getAllTasks() {
		// Keyed by url. Each value lists the thread rows of that url in the order the cursor
		// returned them.
		HashMap<String, ArrayList<DownloadBean>> tasksList = new HashMap<String, ArrayList<DownloadBean>>();
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			String sql = "select url, file_name, total_size, start_pos, end_pos, compelete_size, thread_id, file_version, file_version_code, package_name, icon_url, soft_id from download_info";
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				DownloadBean dbInfo = new DownloadBean();
				dbInfo.url = cursor.getString(0);
				dbInfo.fileName = cursor.getString(1);
				dbInfo.fileSize = cursor.getLong(2);
				dbInfo.startPosition = cursor.getLong(3);
				dbInfo.endPosition = cursor.getLong(4);
				dbInfo.currentPosition = cursor.getLong(5);
				dbInfo.threadId = cursor.getInt(6);
				dbInfo.fileVersion = cursor.getString(7);
				dbInfo.fileVersionCode = cursor.getInt(8);
				dbInfo.packageName = cursor.getString(9);
				dbInfo.iconUrl = cursor.getString(10);
				dbInfo.fileId = cursor.getString(11);
				// The first row of a url creates its list, and later rows with the same url are
				// appended to that list.
				if (tasksList.containsKey(dbInfo.url)) {
					tasksList.get(dbInfo.url).add(dbInfo);
				} else {
					ArrayList<DownloadBean> dbInfoList = new ArrayList<DownloadBean>();
					dbInfoList.add(dbInfo);
					tasksList.put(dbInfo.url, dbInfoList);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllTasks Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return tasksList;
	}

	/**
	 * 更新某个任务下载信息
	 */
	public void updateTaskCompleteSize(int threadId, long completeSize,
			String urlstr) {
		// Only the row matching both threadId and url changes. If no row matches, the update
		// affects nothing and raises no error.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "update download_info set compelete_size=? "
				+ "where thread_id=? and url=?";
		Object[] bindArgs = { completeSize, threadId, urlstr };
		db.execSQL(sql, bindArgs);
	}

	/**
	 * 更新任务
	 */
	public void updateTaskCompleteSize(ArrayList<DownloadBean> dbInfos,
			String urlstr) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Each bean is matched by its own url and threadId. Only total_size and the start and end
		// positions are rewritten, and compelete_size is left unchanged.
		for (DownloadBean dbInfo : dbInfos) {
			String sql = "update download_info set total_size=?,start_pos=?,end_pos=? "
					+ "where url=? and thread_id=?";
			Object[] bindArgs = { dbInfo.fileSize, dbInfo.startPosition,
					dbInfo.endPosition, dbInfo.url, dbInfo.threadId };
			db.execSQL(sql, bindArgs);
		}

	}

	/**
	 * 得到任务下载进度
	 */
	public int getTaskProgressByUrl(String urlStr) {
		Cursor cursor = null;
		// progress sums compelete_size over all thread rows. maxSize starts at -1 so that the
		// first row always replaces it.
		long progress = 0;
		long maxSize = -1;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select compelete_size,total_size from download_info where url=?";
		try {
			cursor = db.rawQuery(sql, new String[] { urlStr });
			while (cursor.moveToNext()) {
				progress = progress + cursor.getLong(0);
				long fileSize = cursor.getLong(1);
				// Takes the largest total_size rather than a sum, because every thread row of a
				// url is expected to carry the whole file size.
				if (fileSize > maxSize) {
					maxSize = fileSize;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getTaskProgressByUrl Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// With no rows, or a total size below 1, the method returns -1 instead of dividing.
		if (maxSize < 1) {
			progress = -1;
		} else {
			// Multiplying before dividing keeps whole percent values. For example, rows with 30
			// and 20 bytes done and a total of 200 give 100*50/200 = 25, whereas 50/200 alone
			// would truncate to 0.
			progress = 100 * progress / maxSize;
		}
		return (int) progress;
	}

	/**
	 * 增加一个暂停任务
	 */
	public void addPauseFile(String url, String pkg, String softId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A plain insert, so calling it twice for one url adds a second row. removePauseFileByUrl
		// deletes all of them.
		db.execSQL(
				"insert into pause_download_info(url,package_name,soft_id) values (?,?,?)",
				new Object[] { url, pkg, softId });

	}

	/**
	 * 删除暂停任务
	 */
	public boolean removePauseFileByUrl(String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int deleteCount = db.delete("pause_download_info", "url=?",
				new String[] { url });
		if (deleteCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否为暂停任务
	 */
	public boolean isPauseFile(String url) {
		Cursor cursor = null;
		boolean flag = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select soft_id from pause_download_info where url=?";
		try {
			cursor = db.rawQuery(sql, new String[] { url });
			// One matching row is enough. soft_id is selected only to have a column, and its value
			// is never read.
			if (cursor.moveToNext()) {
				flag = true;
			} else {
				flag = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "removePauseFileByUrl Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}

	/**
	 * 增加一个完成下载任务
	 */
	public void addCompleteTask(DownloadBean dbInfo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Here fileSize fills file_size, and doneTime and savePath fill done_time and file_path.
		// These columns have no counterpart in download_info.
		db.execSQL(
				"insert into end_download_info(url, file_name, file_size, done_time, icon_url, file_version, file_version_code, package_name, file_path, soft_id) values (?,?,?,?,?,?,?,?,?,?)",
				new Object[] { dbInfo.url, dbInfo.fileName, dbInfo.fileSize,
						dbInfo.doneTime, dbInfo.iconUrl, dbInfo.fileVersion,
						dbInfo.fileVersionCode, dbInfo.packageName,
						dbInfo.savePath, dbInfo.fileId });

	}

	/**
	 * 删除完成任务，根据下载链接
	 */
	public boolean deleteCompleteTaskByUrl(String url) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int deleteCount = db.delete("end_download_info", "url=?",
				new String[] { url });
		if (deleteCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断任务是否完成
	 */
	public boolean isTaskDone(String url) {
		Cursor cursor = null;
		boolean flag = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select soft_id from end_download_info where url=?";
		try {
			cursor = db.rawQuery(sql, new String[] { url });
			// Any row for the url counts as done. A failed query leaves flag false.
			if (cursor.moveToNext()) {
				flag = true;
			}
		} catch (Exception e) {
			Log.e(TAG, "isTaskDone Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return flag;
	}

	/**
	 * 返回所有下载信息
	 */
	public ArrayList<DownloadBean> getAllDownloadInfo() {
		// A task split across threads appears once per thread row here, so one url can occur
		// several times.
		ArrayList<DownloadBean> tasksList = new ArrayList<DownloadBean>();
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			// One row per row of download_info. Its total_size stands where end_download_info has
			// file_size; it has no done_time or file_path, so doneTime stays 0 and savePath null.
			// The column indexes below follow this column list.
			String sql = "select url, file_name, total_size, 0, icon_url, file_version," +
					"file_version_code, package_name, null, soft_id from download_info";
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				DownloadBean dbInfo = new DownloadBean();
				dbInfo.url = cursor.getString(0);
				dbInfo.fileName = cursor.getString(1);
				dbInfo.fileSize = cursor.getLong(2);
				dbInfo.doneTime = cursor.getLong(3);
				dbInfo.iconUrl = cursor.getString(4);
				dbInfo.fileVersion = cursor.getString(5);
				dbInfo.fileVersionCode = cursor.getInt(6);
				dbInfo.packageName = cursor.getString(7);
				dbInfo.savePath = cursor.getString(8);
				dbInfo.fileId = cursor.getString(9);
				tasksList.add(dbInfo);
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllComplieteTask Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return tasksList;
	}

	
	/**
	 * 得到完成下载具体信息，根据url
	 */
	public DownloadBean getCompleteTaskInfoByUrl(String urlstr) {
		Cursor cursor = null;
		// A fresh bean is always returned. If no row matches, its fields keep whatever a new
		// DownloadBean holds. If several rows match, the loop overwrites the bean each time and
		// the last row wins.
		DownloadBean dbInfo = new DownloadBean();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select url, file_name, file_size, done_time, icon_url, file_version, file_version_code, package_name, file_path, soft_id from end_download_info "
				+ "where url=?";
		try {
			cursor = db.rawQuery(sql, new String[] { urlstr });
			while (cursor.moveToNext()) {
				dbInfo.url = cursor.getString(0);
				dbInfo.fileName = cursor.getString(1);
				dbInfo.fileSize = cursor.getLong(2);
				dbInfo.doneTime = cursor.getLong(3);
				dbInfo.iconUrl = cursor.getString(4);
				dbInfo.fileVersion = cursor.getString(5);
				dbInfo.fileVersionCode = cursor.getInt(6);
				dbInfo.packageName = cursor.getString(7);
				dbInfo.savePath = cursor.getString(8);
				dbInfo.fileId = cursor.getString(9);
			}
		} catch (Exception e) {
			Log.e(TAG, "getCompleteTaskInfoByUrl Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return dbInfo;
	}
	
	/**
	 * 得到所有下载完成的任务
	 */
	public ArrayList<DownloadBean> getAllComplieteTask() {
		ArrayList<DownloadBean> tasksList = new ArrayList<DownloadBean>();
		Cursor cursor = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			// Sorted by done_time ascending, so the earliest finished download comes first.
			String sql = "select url, file_name, file_size, done_time, icon_url, file_version,file_version_code, package_name, file_path, soft_id from end_download_info order by done_time asc";
			cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				DownloadBean dbInfo = new DownloadBean();
				dbInfo.url = cursor.getString(0);
				dbInfo.fileName = cursor.getString(1);
				dbInfo.fileSize = cursor.getLong(2);
				dbInfo.doneTime = cursor.getLong(3);
				dbInfo.iconUrl = cursor.getString(4);
				dbInfo.fileVersion = cursor.getString(5);
				dbInfo.fileVersionCode = cursor.getInt(6);
				dbInfo.packageName = cursor.getString(7);
				dbInfo.savePath = cursor.getString(8);
				dbInfo.fileId = cursor.getString(9);
				tasksList.add(dbInfo);
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllComplieteTask Error:" + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return tasksList;
	}

}
