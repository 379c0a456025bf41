/*
 * Loads one report by the id passed in the intent and shows its title, area, author, time and HTML
 * body. onCreate reads the extras, configures the WebView and starts NewsDetailDataTask, which
 * shows a non-cancelable ProgressBarDialog, queries QueryUtil in the background and fills the
 * views only if the dialog is still showing when it finishes. Dismissing that dialog cancels the
 * task, and onDestroy relies on this before it destroys the WebView.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.view.ProgressBarDialog;
import com.brarolia.isptg.vo.Report;

public class ReportListDetailActivity extends Activity implements
		View.OnClickListener {

	private ProgressBarDialog progressDialog;
	private TextView title;
	private TextView title_txt;
	private TextView mMessage;
	private TextView area;
	private WebView content;
	private TextView time_txt;
	private TextView source_txt;
	private TextView no_result;
	private String source;
	private ImageView back;
	private View view;
	private WebSettings webFunctionSettings;
	private NewsDetailDataTask newsDetailDataTask;
	private boolean isIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_details);
		Intent intent = getIntent();
		// Both "id" and "name" extras must be present, as ReportListActivity's onItemClick sets
		// them; a missing extra gives null and trim throws NullPointerException.
		String id = intent.getStringExtra("id").trim();
		String titleName = intent.getStringExtra("name").trim();
		isIndex = intent.getBooleanExtra("isIndex", false);
		title = (TextView) findViewById(R.id.title);
		title_txt = (TextView) findViewById(R.id.title_txt);
		source_txt = (TextView) findViewById(R.id.source);
		time_txt = (TextView) findViewById(R.id.time);
		area = (TextView) findViewById(R.id.area);
		back = (ImageView) findViewById(R.id.back);
		content = (WebView) findViewById(R.id.content);
		webFunctionSettings = content.getSettings();
		// 禁止本地文件访问
		webFunctionSettings.setAllowFileAccess(false);
		// 关闭内置缩放
		webFunctionSettings.setBuiltInZoomControls(false);
		// 不使用宽视口
		webFunctionSettings.setUseWideViewPort(false);
		// 将文本内容变成一列进行加载，不会出现左右滚动
		webFunctionSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		no_result = (TextView) findViewById(R.id.no_result);
		view = findViewById(R.id.line);
		back.setOnClickListener(this);
		title_txt.setText(titleName);

		// 初始化对话框
		progressDialog = new ProgressBarDialog(ReportListDetailActivity.this,
				R.layout.layout_dialog, R.style.Theme_dialog);
		// The message view belongs to the dialog's layout, so it is looked up through the dialog
		// rather than the activity.
		mMessage = (TextView) progressDialog.findViewById(R.id.message);
		newsDetailDataTask = new NewsDetailDataTask();
		newsDetailDataTask.execute(id);

	}

	class NewsDetailDataTask extends AsyncTask<String, String, Report> {

		@Override
		protected void onPreExecute() {
			mMessage.setText(getString(R.string.xlistview_header_hint_loading));
			progressDialog.setCancelable(false);
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							newsDetailDataTask.cancel(true);
						}
					});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected Report doInBackground(String... params) {
			return QueryUtil.queryReportDetail(params[0]);
		}

		@Override
		protected void onProgressUpdate(String... progresses) {

		}

		@Override
		protected void onPostExecute(Report result) {
			// A result arriving after the dialog was dismissed is ignored, leaving every view as
			// it was.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();

				if (result != null) {
					view.setVisibility(View.VISIBLE);
					no_result.setVisibility(View.GONE);
					title.setText(result.getTittle());
					area.setText(result.getAreaname());
					source_txt.setText(result.getUsername());
					// getCreatime must hold a long in decimal text, otherwise parseLong throws
					// NumberFormatException here.
					time_txt.setText(FunctionUtil.timeFormat(Long
							.parseLong(result.getCreatime())));
					// The body is rendered as UTF-8 HTML with a null base URL, which WebView
					// treats as about:blank, so relative links and image paths in it have nothing
					// to resolve against.
					content.loadDataWithBaseURL(null, result.getContent(),
							"text/html", "utf-8", null);
				} else {
					// A null result hides the divider line and shows no_result together with a
					// toast.
					view.setVisibility(View.GONE);
					no_result.setVisibility(View.VISIBLE);
					FunctionUtil.showToast(ReportListDetailActivity.this);
				}
			}

		}

		@Override
		protected void onCancelled() {

		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onDestroy() {
		// Dismissing cancels a load still running, through the dialog's dismiss listener, so it
		// never reaches the destroyed WebView.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (content != null) {
			// The cache is cleared first because the WebView must not be used after destroy.
			content.clearCache(true);
			content.destroy();
		}
		super.onDestroy();
	}
}
