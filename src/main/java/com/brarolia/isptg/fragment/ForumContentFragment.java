/*
 * Shows one article. onCreate reads its id and title from the arguments that newInstance stores.
 * onActivityCreated configures the WebView and starts ForumContentDataTask, which queries the
 * content by id off the UI thread. On success the task fills the WebView and the title, time and
 * source views. It also stores the title, user name and formatted time in static StringUtil
 * fields, and onDestroy sets those fields back to null.
 */
package com.brarolia.isptg.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.vo.Forumcontent;

/**
 * 文章内容
 */
public class ForumContentFragment extends Fragment {

	private View view;
	private ForumContentDataTask forumContentDataTask;
	/**
	 * The article's id and title come from the arguments, which survive a recreation; the context
	 * is this fragment's activity.
	 */
	private Context mContext;
	private WebView webView = null;
	private WebSettings webFunctionSettings;
	private String ids;
	private String titles;
	private ProgressBar progressBar;
	private TextView title;
	private TextView no_result;
	private TextView creatime;
	private TextView source;
	private LinearLayout show_layout;
	
	/**
	 * The keys "id" and "title" must match the ones onCreate reads.
	 */
	public static ForumContentFragment newInstance(Context c,String id,String title) {
		final ForumContentFragment newFragment = new ForumContentFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("title", title);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is attached before onCreate runs, so getActivity is non-null here.
		mContext = getActivity();
		ids = getArguments().getString("id");
		titles = getArguments().getString("title");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.forum_content_new, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		title = (TextView) view.findViewById(R.id.title);
		no_result = (TextView) view.findViewById(R.id.no_result);
		creatime = (TextView) view.findViewById(R.id.creatime);
		source = (TextView) view.findViewById(R.id.source);
		show_layout = (LinearLayout) view.findViewById(R.id.show_layout);
		webView = (WebView) view.findViewById(R.id.webView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The settings are applied before the task starts, so the content is loaded with them in
		// place.
		webFunctionSettings = webView.getSettings();
		webFunctionSettings.setAllowFileAccess(false); // 禁止访问文件数据
		webFunctionSettings.setBuiltInZoomControls(false); // 设置不支持缩放
		webFunctionSettings.setUseWideViewPort(false); // 不使用宽视口
		webFunctionSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 只有一列
		forumContentDataTask = new ForumContentDataTask();
		forumContentDataTask.execute();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resets the values the task stored, so they no longer hold this article's data once the
		// page is gone.
		StringUtil.TITLE = null;
		StringUtil.SOURCE =null;
		StringUtil.TIME = null;
	}

	/**
	 * 异步加载文章内容
	 *
	 */
	private class ForumContentDataTask extends
	AsyncTask<String, String, Forumcontent> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Forumcontent doInBackground(String... arg0) {
			// Runs off the UI thread. A null return is treated as failure in onPostExecute.
			return QueryUtil.queryForumcontent(ids);
		}

		@Override
		protected void onPostExecute(Forumcontent result) {
			progressBar.setVisibility(View.GONE);
			if (result != null && !"".equals(result)) {
				no_result.setVisibility(View.GONE);
				show_layout.setVisibility(View.VISIBLE);
				// The server's HTML goes through FunctionUtil.showExpression and is loaded as
				// UTF-8 text/html with a null base URL.
				webView.loadDataWithBaseURL(null, FunctionUtil.showExpression(result.getContent()), "text/html", "utf-8", null);

				title.setText(result.getTitle());
				// getCreatime must hold a decimal long, or Long.parseLong throws
				// NumberFormatException here on the UI thread.
				creatime.setText(FunctionUtil.timeFormat3(Long.parseLong(result.getCreatime())));
				source.setText(result.getSource());
				StringUtil.TITLE = result.getTitle();
				// SOURCE takes getUsername(), while the source view above shows getSource().
				StringUtil.SOURCE =result.getUsername();
				StringUtil.TIME = FunctionUtil.timeFormat3(Long.parseLong(result.getCreatime()));
			} else {
				no_result.setVisibility(View.VISIBLE);
				show_layout.setVisibility(View.GONE);
				// On failure, the content area is hidden in favour of the no-result text, and a
				// toast is shown.
				FunctionUtil.showToast(mContext);
			}
		}
	}
}
