/*
 * App version update flow. getServerVerCode compares the installed versionCode with the server's
 * and must run off the main thread; doNewVersionUpdate asks the user and, on yes, runs
 * DownloadApkTask, which shows a progress dialog, saves the APK to a fixed file and hands it to
 * the system installer. When the check came from the launch screen, every outcome ends in
 * notUpdate, which opens the main screen and closes the launcher.
 */
package com.brarolia.isptg.updateApk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：检查服务器版本，下载并安装新版本apk
 */
public class UpdateApk {

	private Context mContext;
	/** 启动页的检查为true，设置页的手动检查为false */
	private boolean firstCheck;
	private AlertDialog downloadDialog;
	private ProgressBar progressBar;
	private TextView txt;

	public UpdateApk(Context context) {
		mContext = context;
	}

	public void setFirstCheck(boolean firstCheck) {
		this.firstCheck = firstCheck;
	}

	/**
	 * 服务器版本号大于本地版本号时返回true，需在后台线程调用
	 */
	public boolean getServerVerCode() {
		// If the package info cannot be read the local code stays 0, so any positive server code
		// counts as newer.
		int verCode = 0;
		try {
			verCode = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return QueryUtil.queryVersionCode() > verCode;
	}

	/**
	 * 提示更新
	 */
	public void doNewVersionUpdate() {
		new AlertDialog.Builder(mContext).setTitle(R.string.system_update)
				.setMessage("发现新版本，是否更新？").setCancelable(false)
				.setPositiveButton(R.string.post_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The APK URL comes from QueryUtil, and the task's dialog replaces this
						// one once the button closes it.
						new DownloadApkTask().execute(QueryUtil.apkUrl());
					}
				})
				.setNegativeButton(R.string.post_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						notUpdate();
					}
				}).create().show();
	}

	/**
	 * 不更新、下载失败或已交给安装程序后：启动页检查时进入主界面并关闭启动页
	 */
	private void notUpdate() {
		if (firstCheck) {
			// Setting the flag makes MainFragment fetch fresh data when the main screen opens.
			StringUtil.mainRefresh = true;
			mContext.startActivity(new Intent(mContext, MainActivityLoged.class));
			// The launcher is closed only when the stored context really is an Activity.
			if (mContext instanceof Activity) {
				((Activity) mContext).finish();
			}
		}
	}

	private class DownloadApkTask extends AsyncTask<String, Integer, File> {

		@Override
		protected void onPreExecute() {
			// The dialog views are built here on the main thread and kept in fields for
			// onProgressUpdate and onPostExecute.
			View view = LayoutInflater.from(mContext).inflate(R.layout.down_load, null);
			progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			txt = (TextView) view.findViewById(R.id.txt);
			downloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.system_update)
					.setView(view).setCancelable(false).create();
			downloadDialog.show();
		}

		@Override
		protected File doInBackground(String... params) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				// The length is -1 when the server sends no Content-Length, and then no progress
				// is published.
				int total = conn.getContentLength();
				File dir = new File(StringUtil.DWON_PATH);
				dir.mkdirs();
				// Each update writes to the same file name, replacing any earlier download.
				File file = new File(dir, "isptg.apk");
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int len;
				int done = 0;
				try {
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						done += len;
						if (total > 0) {
							// The long multiply keeps done * 100 from overflowing int: 30,000,000
							// of 40,000,000 bytes gives 75.
							publishProgress((int) (done * 100L / total));
						}
					}
				} finally {
					out.close();
					in.close();
					conn.disconnect();
				}
				return file;
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including a non-200 response, becomes null and shows the failure
				// toast.
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
			txt.setText(values[0] + "%");
		}

		@Override
		protected void onPostExecute(File file) {
			downloadDialog.dismiss();
			if (file != null) {
				Toast.makeText(mContext, R.string.download_success, Toast.LENGTH_SHORT).show();
				// 交给系统安装
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The file URI and APK MIME type let the system package installer open the file.
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
				mContext.startActivity(intent);
			} else {
				Toast.makeText(mContext, R.string.download_fail, Toast.LENGTH_SHORT).show();
			}
			// Runs on success too, so after a launch-screen check the main screen opens together
			// with the installer.
			notUpdate();
		}
	}
}
