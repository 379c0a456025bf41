/*
 * Shows one article in a WebView together with its title, source and time. onCreate reads the
 * article id, the list title and an isIndex flag from the intent, then runs NewsDetailDataTask.
 * Depending on isIndex, the task queries either the index content or a normal article. When
 * isIndex is set, leaving by the back image or the back key also starts FocusNewsListActivity. The
 * WebView's cache is cleared and the WebView destroyed in onDestroy.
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
import com.brarolia.isptg.vo.Article;

/**
 * Function: 焦点新闻详情
 */
public class NewsMainDetailActivity extends Activity implements View.OnClickListener {

	private WebView content;
	private String source;
	private TextView mMessage, title, title_txt, source_txt, time_txt,
			no_result;
	private WebSettings webFunctionSettings;
	private View view;
	private ImageView back;
	private NewsDetailDataTask newsDetailDataTask;
	private ProgressBarDialog progressDialog;
	private boolean isIndex;// 焦点新闻进入true

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_details);
		Intent intent = getIntent();
		// Both string extras are required, because trim() is called on them directly.
		String id = intent.getStringExtra("id").trim();
		String titleName = intent.getStringExtra("titleName").trim();
		// Defaults to false when the extra is absent, as when NewsMainActivity starts this screen.
		isIndex = intent.getBooleanExtra("isIndex", false);
		title = (TextView) findViewById(R.id.title);
		title_txt = (TextView) findViewById(R.id.title_txt);
		source_txt = (TextView) findViewById(R.id.source);
		time_txt = (TextView) findViewById(R.id.time);
		back = (ImageView) findViewById(R.id.back);
		content = (WebView) findViewById(R.id.content);
		webFunctionSettings = content.getSettings();
		webFunctionSettings.setAllowFileAccess(false);
		webFunctionSettings.setBuiltInZoomControls(false);
		webFunctionSettings.setUseWideViewPort(false);
		webFunctionSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		no_result = (TextView) findViewById(R.id.no_result);
		// This separator line is shown with the loaded article and hidden on the no-result path.
		view = findViewById(R.id.line);

		back.setOnClickListener(this);
		title_txt.setText(titleName);

		progressDialog = new ProgressBarDialog(this, R.layout.layout_dialog,
				R.style.Theme_dialog);
		mMessage = (TextView) progressDialog.findViewById(R.id.message);
		newsDetailDataTask = new NewsDetailDataTask();
		newsDetailDataTask.execute(id);
	}

	@Override
	public void onClick(View arg0) {
		// When the screen was opened from the index, the focus news list is started before this
		// screen finishes.
		if (isIndex) {
			getIntoNewsMainActivity();
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// The base call finishes the activity; on the index path the focus list is opened on top
		// of that.
		super.onBackPressed();
		if (isIndex) {
			getIntoNewsMainActivity();
		} else {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		if (content != null) {
			// The cache is cleared and the WebView destroyed before the base onDestroy runs.
			content.clearCache(true);
			content.destroy();
		}
		super.onDestroy();
	}

	private void getIntoNewsMainActivity() {
		Intent intent = new Intent();
		intent.setClass(NewsMainDetailActivity.this,
				FocusNewsListActivity.class);
		intent.putExtra("name", "焦点新闻");
		startActivity(intent);
	}

	private class NewsDetailDataTask extends
			AsyncTask<String, String, Article> {
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			mMessage.setText(getString(R.string.xlistview_header_hint_loading));
			// The back key cannot dismiss the dialog, so the back key does not cancel the load
			// through the dismiss listener.
			progressDialog.setCancelable(false);
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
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
		protected Article doInBackground(String... params) {
			Article article = null;
			// isIndex picks the query: true uses queryIndexContent, false uses queryArticle, both
			// with the id from onCreate.
			if (isIndex) {
				article = QueryUtil.queryIndexContent(params[0]);
			} else {
				article = QueryUtil.queryArticle(params[0]);
			}
			return article;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(Article result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				if (result != null) {
					view.setVisibility(View.VISIBLE);
					no_result.setVisibility(View.GONE);
					title.setText(result.getTitle());
					source = result.getCopyfrom();
					// A missing or empty source becomes blank; otherwise a prefix is added unless
					// already there, e.g. "新华社" becomes "来源:新华社".
					if (source != null && !"".equals(source)) {
						if (!result.getCopyfrom().startsWith("来源")) {
							source = "来源:" + source;
						}
					} else {
						source = "";
					}
					source_txt.setText(source);
					// createtime must parse as a long for FunctionUtil.timeFormat; a non-numeric
					// value throws NumberFormatException here.
					time_txt.setText(FunctionUtil.timeFormat(Long
							.parseLong(result.getCreatetime())));
					// The article body is an HTML string, loaded with no base URL as UTF-8
					// text/html.
					content.loadDataWithBaseURL(null, result.getContent(),
							"text/html", "utf-8", null);
				} else {// 未查询到数据
					view.setVisibility(View.GONE);
					no_result.setVisibility(View.VISIBLE);
					FunctionUtil.showToast(NewsMainDetailActivity.this);
				}
			}
		}

		protected void onCancelled() {
		}
	}

}
