/*
 * Holds app-wide mutable state as static fields: storage paths, per-screen refresh flags, login
 * details, broadcast action names and paging values. initData returns the flags and login fields
 * to their starting values and clears the shared progress bar and key view maps, while cleanData
 * resets only the refresh flags.
 */
package com.brarolia.isptg.util;

import android.os.Environment;

import com.brarolia.isptg.activity.DataListActivity;
import com.brarolia.isptg.activity.DowndloadActivity;
import com.brarolia.isptg.download.Downloader;

import java.util.HashMap;

public class StringUtil {

	public static String sessionId = "";
	public static String cookie = "";
	/**
	 * The storage paths are computed once, when the class is first loaded.
	 */
	public static String DWON_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/isp/";
	public static String DWONLOAD_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/IspDownload/";
	public final static String ACTION_MEDIA_SCANNER_SCAN_DIR = "android.intent.action.MEDIA_SCANNER_SCAN_DIR";
	public static boolean mainRefresh = true;
	public static boolean notificationRefresh = true;
	public static boolean announcementRefresh = true;
	public static boolean contactsRefresh = true;
	public static boolean dataRefresh = true;
	public static boolean reportingRefresh = true;
	public static boolean forumRefresh = true;
	public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * 书记信箱条目
	 */
	public static String SECIRITY_EMAIL = "书记信箱";

	/**
	 * Also clears DowndloadActivity.ProgressBars and DataListActivity.keyView, which
	 * DownLoadService reads while a download runs. USERNAME becomes null here, not the empty
	 * string it starts as.
	 */
	public static void initData() {
		mainRefresh = true;
		notificationRefresh = true;
		announcementRefresh = true;
		contactsRefresh = true;
		dataRefresh = true;
		reportingRefresh = true;
		forumRefresh = true;
		IS_LOGIN_SUCCESS = false;
		USERNAME = null;
		EMAIL = null;
		LAST_COUNT = 0;

		DowndloadActivity.ProgressBars.clear();
		DataListActivity.keyView.clear();
	}

	/**
	 * Unlike initData, leaves login state, counters and the shared view maps untouched.
	 */
	public static void cleanData() {
		mainRefresh = true;
		notificationRefresh = true;
		announcementRefresh = true;
		contactsRefresh = true;
		dataRefresh = true;
		reportingRefresh = true;
		forumRefresh = true;
	}

	/**
	 * A plain HashMap of Downloader, separate from the synchronized Download map in
	 * DownLoadService.
	 */
	public static HashMap<String, Downloader> downloaders = new HashMap<String, Downloader>();

	public static String INTENAL_ACTION_3 = "com.sxzfw.downloading";

	// 分页信息
	public static int PAGENUMBER = 1;
	public static int PAGESIZE = 10000;
	// 新的通知数目
	public static int LAST_COUNT = 0;
	public static String NOTICECOUNT_ACTION = "com.brarolia.sxzfxw.NOTICECOUT";

	/**
	 * DownLoadService sends this action with the boolean extra "complete" set to true when a
	 * download finishes.
	 */
	public static String NEW_BROADCAST = "com.brarolia.sxzfxw.activity.DowndloadActivity";

	// 信息标题
	public static String TITLE = null;
	public static String TIME = null;
	public static String SOURCE = null;

	public static boolean IS_LOGIN_SUCCESS = false;
	public static String USERNAME = "";
	public static String REAL_USERNAME;
	public static String EMAIL;
	// 默认area
	public static String areaid_Default = "8a2c868446ce0c98014713ca548a0138";
	public static String areaid = "8a2c868446ce0c98014713ca548a0138";
	public static boolean IS_DEFAULT_PWD = false;
}
