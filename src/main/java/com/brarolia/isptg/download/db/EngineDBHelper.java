/*
 * SQLite helper that creates the three download tables on first open: per-thread rows of files
 * being downloaded, pause marks, and completed files.
 */
package com.brarolia.isptg.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载数据库：下载中（每个下载线程一行）、暂停、下载完成三张表。
 */
public class EngineDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "download.db";
	private static final int VERSION = 1;

	public EngineDBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// compelete_size holds the bytes one thread has saved, and thread_id is -1 for the start
		// record written by addDownStart.
		db.execSQL("create table download_info(_id integer primary key autoincrement, url text, file_name text, total_size integer, start_pos integer, end_pos integer, compelete_size integer, thread_id integer, file_version text, file_version_code integer, package_name text, icon_url text, soft_id text)");
		db.execSQL("create table pause_download_info(_id integer primary key autoincrement, url text, package_name text, soft_id text)");
		db.execSQL("create table end_download_info(_id integer primary key autoincrement, url text, file_name text, file_size integer, done_time integer, icon_url text, file_version text, file_version_code integer, package_name text, file_path text, soft_id text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
