/*
 * Background service that polls the server's notice count on the main-thread Handler every
 * INTERVAL, starting right after creation. A query runs only while logged in and when no earlier
 * GetCountTask is still running. A changed count is stored in StringUtil.LAST_COUNT and broadcast
 * with NOTICECOUNT_ACTION.
 */
package com.brarolia.isptg.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;

/**
 * 消息提醒服务：登录状态下定时查询通知数量，数量变化时广播
 */
public class GetNoticeCountService extends Service {

	/** 查询间隔(毫秒) */
	public static long INTERVAL = 30 * 1000;

	private Handler handler;
	private GetCountTask getCountTask;

	private Runnable queryRunnable = new Runnable() {
		@Override
		public void run() {
			// 未登录时不查询，上一次查询未结束时也不查询
			if (StringUtil.IS_LOGIN_SUCCESS
					&& (getCountTask == null || getCountTask.getStatus() == AsyncTask.Status.FINISHED)) {
				getCountTask = new GetCountTask();
				getCountTask.execute();
			}
			// The runnable is posted again on every run, whether or not it queried, so polling
			// continues until onDestroy removes it.
			handler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate on the main thread, so queryRunnable and the task's start both run
		// there.
		handler = new Handler();
		// 启动后立即查询一次
		handler.post(queryRunnable);
	}

	@Override
	public void onDestroy() {
		// Removing the pending callback ends the self-reposting loop.
		handler.removeCallbacks(queryRunnable);
		if (getCountTask != null) {
			getCountTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class GetCountTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			//获取通知数量
			return QueryUtil.queryPushCount();
		}

		@Override
		protected void onPostExecute(Integer count) {
			//跟本地记录的数目对比，不相等进行广播更新
			if (StringUtil.LAST_COUNT != count) {
				StringUtil.LAST_COUNT = count;
				Intent sendIntent = new Intent(StringUtil.NOTICECOUNT_ACTION);
				// The count is sent as a primitive int extra under the key count.
				sendIntent.putExtra("count", count.intValue());
				sendBroadcast(sendIntent);
			}
		}
	}
}
