/*
 * Runs file downloads in an Android service and reports their progress and completion to the
 * download screens. onStartCommand takes a DownloadResult from the intent, switches to the
 * URL-encoded address when the raw one has no record, records the start, and hands the URL and
 * file path to a DownloadTask. The task creates or reuses a Download keyed by URL in the shared
 * downloaders map and passes it mHandler. The handler moves the matching ProgressBar forward and,
 * at completion, removes the task, hides the row, drops the URL from DataListActivity.keyView,
 * shows a toast, broadcasts StringUtil.NEW_BROADCAST and stops the service five seconds later.
 */
package com.brarolia.isptg.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.activity.DataListActivity;
import com.brarolia.isptg.activity.DowndloadActivity;
import com.brarolia.isptg.download.Download;
import com.brarolia.isptg.download.GetDownloadInfos;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.vo.DownloadResult;
import com.brarolia.isptg.vo.LoadInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownLoadService extends Service {

	/**
	 * Keyed by the same URL string as DowndloadActivity.ProgressBars and DataListActivity.keyView.
	 * It is synchronized because DownloadTask writes it on a background thread while mHandler
	 * reads and removes on the main thread.
	 */
	public static Map<String, Download> downloaders = Collections.synchronizedMap(new HashMap<String, Download>());
	private String tag = "DownLoadService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, the main
	 * thread, so the view changes below run on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 2) { // 判断是否下载完成

				DownloadResult result = (DownloadResult) msg.obj;
				String resouceName = result.getFileName();
				String url = result.getUrl();
				// Already handled when the bar reached max on a what == 1 message.
				if (downloaders.get(url) == null) {
					return;
				}
				// With no bar registered for this URL, the row is left alone, but the toast,
				// broadcast and service stop still happen.
				ProgressBar pBar = DowndloadActivity.ProgressBars.get(url);

				if (pBar != null) {
					if (pBar.getProgress() == pBar.getMax()) {
						LinearLayout layout = (LinearLayout) pBar.getParent();
						TextView resouceName1 = (TextView) layout
								.findViewById(R.id.tv_resouce_name);
						layout.removeView(pBar);
						DowndloadActivity.ProgressBars.remove(url);
						((LinearLayout) resouceName1.getParent())
								.setVisibility(View.GONE);
					}
				}
				Log.e("complete******url------", url);
				DataListActivity.keyView.remove(url);
				Toast.makeText(DownLoadService.this,
						"[" + resouceName + "]下载完成！", Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent();
				intent.putExtra("complete", true);
				intent.setAction(StringUtil.NEW_BROADCAST);
				sendBroadcast(intent);
				// The entry leaves the map only after delete and reset, so a later start for this
				// URL builds a new Download instead of reusing this one.
				if (downloaders.get(url) != null) {
					// 移除下载任务
					downloaders.get(url).delete(url, resouceName);
					downloaders.get(url).reset();
					downloaders.remove(url);
				}
				// stopSelf is delayed on a separate thread so the toast and broadcast are sent
				// before the service ends.
				new Thread() {
					public void run() {
						try {
							sleep(5000);
							stopSelf();// 停止服务
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					};
				}.start();
			}
			// A progress message carries the URL in obj and the reached position in arg1.
			if (msg.what == 1) {
				String url = (String) msg.obj;
				int pos = msg.arg1;
				ProgressBar pBar = DowndloadActivity.ProgressBars.get(url);
				if (pBar != null) {
					// Progress only moves forward: with the bar at 40, a position of 35 is ignored
					// and 50 sets it to 50.
					if (pBar.getProgress() < pos) {
						pBar.setProgress(pos);
					}
					// Reaching max here is treated as completion, the same as a what == 2 message.
					// The what == 2 message that follows then finds the entry removed and stops.
					if (pBar.getProgress() == pBar.getMax()) {
						LinearLayout layout = (LinearLayout) pBar.getParent();
						TextView resouceName = (TextView) layout
								.findViewById(R.id.tv_resouce_name);
						// The name for delete and the toast comes from the row's TextView, since
						// this message carries no DownloadResult.
						if (downloaders.get(url) != null) {
							// 移除下载任务
							downloaders.get(url).delete(url,
									resouceName.getText().toString());
							downloaders.get(url).reset();
							downloaders.remove(url);
						}
						layout.removeView(pBar);
						DowndloadActivity.ProgressBars.remove(url);
						LinearLayout ll = ((LinearLayout) resouceName
								.getParent());
						ll.setVisibility(View.GONE);
						Log.e("keyView.size()******delete111------",
								DataListActivity.keyView.size() + "");
						Log.e("complete******url------", url);
						DataListActivity.keyView.remove(url);
						Log.e("keyView.size()******delete------",
								DataListActivity.keyView.size() + "");
						Toast.makeText(
								DownLoadService.this,
								"["
										+ resouceName.getText().toString()
										+ "]下载完成！", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.putExtra("complete", true);
						intent.setAction(StringUtil.NEW_BROADCAST);
						sendBroadcast(intent);

						new Thread() {
							public void run() {
								try {
									sleep(5000);
									stopSelf();// 停止服务
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							};
						}.start();
					}
				}
			}
		};
	};

	public int onStartCommand(Intent intent, int flags, int startId) {

		// The intent must carry a DownloadResult under "bean". A missing extra, or the null intent
		// of a sticky restart, starts nothing.
		DownloadResult down = intent != null ? (DownloadResult) intent
				.getSerializableExtra("bean") : null;

		if (down != null) {

			boolean isNewUrl = GetDownloadInfos.getInstance(this).isNewUrl(
					down.getUrl());
			// 如果当前下载地址不存在,首先将地址进行编码再次查找
			if (isNewUrl) {
				// The encoded form of the URL is adopted: a record under it is reused, and a new
				// download is recorded under it, the key DataListActivity.keyView uses.
				String url = FunctionUtil.urlEncode(down.getUrl());
				boolean isNewEncodedUrl = GetDownloadInfos
						.getInstance(this).isNewUrl(url);
				// An address unknown in both forms is only logged; the download still starts under
				// the encoded URL.
				if (isNewEncodedUrl) {
					Log.d(tag, "url地址都不存在==" + url);
				}
				down.setUrl(url);
			}

			// 记录下载开始信息
			GetDownloadInfos.getInstance(this).addDownStart(down);
			DownloadTask downloadTask = new DownloadTask();
			// AsyncTask takes strings only, so the thread count travels as "4" and is parsed back
			// in doInBackground.
			downloadTask.execute(down.getUrl(), down.getFilePath(), "4");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.e(tag, "======onDestroy=====");
		super.onDestroy();
	}

	/**
	 * Does its work in doInBackground only; the result is always null and the pre- and
	 * post-execute hooks are empty.
	 */
	class DownloadTask extends AsyncTask<String, Integer, LoadInfo> {

		Download downloader = null;
		String urlstr = null;

		@Override
		protected LoadInfo doInBackground(String... params) {
			// 创建任务对象
			urlstr = params[0];
			String localfile = params[1];
			int threadcount = Integer.parseInt(params[2]); // 并发下载线程数
			downloader = downloaders.get(urlstr);
			// Repeated starts for one URL share a single Download, and download() is called only
			// when it is not already running.
			if (downloader == null) {
				downloader = new Download(urlstr, localfile, threadcount,
						DownLoadService.this, mHandler);

				downloaders.put(urlstr, downloader);
			}

			if (!downloader.isdownloading()) {
				// 启动下载任务
				downloader.download();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(LoadInfo loadInfo) {
		}

	}

}
