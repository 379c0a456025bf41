/*
 * Shows one notice's title and HTML body, fetched by the id from the intent. The same background
 * query also fetches the server's push count. Afterwards the count is compared with
 * StringUtil.LAST_COUNT, and when it differs the new value is stored and broadcast with
 * NOTICECOUNT_ACTION. The WebView is freed on back press, or in onDestroy otherwise. Every exit
 * sets StringUtil.notificationRefresh to true.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.ProgressBarDialog;
import com.brarolia.isptg.vo.Notice;

/**
 * Function: 悬挂公告详情
 */
public class NotificationDetailActivity extends Activity implements
		View.OnClickListener {

	private WebView content;
	private TextView mMessage, time, title;
	private WebSettings webFunctionSettings;
	private ImageView back;
	private ProgressBarDialog progressDialog;
	private String id;
	private NotificationDetailDataTask notificationDetailDataTask;
	//通知数量
	private int count = 0; 
	//广播发送的intent
	private Intent sendIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_details);
		progressDialog = new ProgressBarDialog(this, R.layout.layout_dialog,
				R.style.Theme_dialog);
		mMessage = (TextView) progressDialog.findViewById(R.id.message);
		Intent intent = getIntent();
		// The id extra is required, because trim() is called on it directly.
		id = intent.getStringExtra("id").trim();
		content = (WebView) findViewById(R.id.content);
		title = (TextView) findViewById(R.id.title);
		time = (TextView) findViewById(R.id.time);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		webFunctionSettings = content.getSettings();
		webFunctionSettings.setAllowFileAccess(false);
		webFunctionSettings.setBuiltInZoomControls(false);
		webFunctionSettings.setUseWideViewPort(false);
		webFunctionSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		notificationDetailDataTask = new NotificationDetailDataTask();
		notificationDetailDataTask.execute(id);
		
		// Built once and reused; onPostExecute only updates its count extra before sending.
		sendIntent = new Intent(StringUtil.NOTICECOUNT_ACTION);
		
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// The base call finishes the activity; the WebView is taken out of the layout before it is
		// destroyed, and dropped so that onDestroy does not destroy it a second time.
		super.onBackPressed();
		content.clearCache(true);
		((ViewGroup) content.getParent()).removeView(content);
		content.destroy();
		content = null;
	}

	@Override
	protected void onDestroy() {
		// 离开时仍在加载: 关掉对话框, 它的 OnDismissListener 取消查询
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (content != null) {
			content.destroy();
		}
		// Set on every exit, whether or not the notice loaded.
		StringUtil.notificationRefresh = true;
		super.onDestroy();
	}

	private class NotificationDetailDataTask extends
			AsyncTask<String, String, Notice> {
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			mMessage.setText(getString(R.string.xlistview_header_hint_loading));
			// The back key cannot dismiss the dialog, so it cannot cancel the load that way.
			progressDialog.setCancelable(false);
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					notificationDetailDataTask.cancel(true);
				}
			});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected Notice doInBackground(String... params) {
			// Uses the id field rather than params, which holds the same value.
			Notice notice = QueryUtil.queryNotice(id);
			
			//获取通知数量
			count = QueryUtil.queryPushCount();
			return notice;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(Notice result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// On a null result the title and body stay empty and no message is shown.
				if (result != null && !"".equals(result)) {
					content.loadDataWithBaseURL(null, result.getContent(),
							"text/html", "utf-8", null);
					title.setText(result.getTittle());
				}
			}
			//跟本地记录的数目对比，不相等进行广播更新
			if(StringUtil.LAST_COUNT != count){
				StringUtil.LAST_COUNT = count;
				sendIntent.putExtra("count", count);
				sendBroadcast(sendIntent);
			}
		}
	}

}
