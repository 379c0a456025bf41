/*
 * Shows a paged list of articles for the category id passed in the launching intent, and opens a
 * detail screen when a row is tapped. Every load starts a new NewsListDataTask: the first page on
 * create or on pull-down refresh, and the next page on pull-up. The task reads curPage and
 * pageSize, fetches one page through QueryUtil and appends it to articleAll, which the adapter
 * reads by reference. curPage moves forward before the request and is stepped back if the load is
 * cancelled. Whether the last page came back full decides if the footer and load-more stay on.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.view.ProgressBarDialog;
import com.brarolia.isptg.view.XListView;
import com.brarolia.isptg.vo.Article;

import java.util.ArrayList;

/**
 * Function:新闻列表
 */
public class NewsMainActivity extends Activity implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * id is sent with every page query; titleName is shown in the title bar and forwarded to the
	 * detail screen.
	 */
	private String id, titleName;

	/**
	 * 每页大小
	 */
	private int pageSize = 10;

	/**
	 * The adapter holds this same list, so every change here must be followed by
	 * notifyDataSetChanged on newsMainList.
	 */
	private ArrayList<Article> articleAll;

	private ProgressBarDialog progressDialog;
	private XListView newsList;
	private NewsMainListAdapter newsMainList;
	private NewsListDataTask newsListDataTask;
	private TextView mMessage, title_txt;
	private TextView no_result;
	private int curPage = 1; // 当前页
	private ImageView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_main);

		// One dialog serves every load; each task attaches a dismiss listener that cancels the
		// current task.
		progressDialog = new ProgressBarDialog(this, R.layout.layout_dialog,
				R.style.Theme_dialog);
		mMessage = (TextView) progressDialog.findViewById(R.id.message);
		title_txt = (TextView) findViewById(R.id.title_txt);
		newsList = (XListView) findViewById(R.id.listView);
		no_result = (TextView) findViewById(R.id.no_result);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		Intent intent = getIntent();
		id = intent.getStringExtra("id");

		titleName = intent.getStringExtra("name");
		title_txt.setText(titleName);
		articleAll = new ArrayList<Article>();
		newsMainList = new NewsMainListAdapter(articleAll);
		newsList.setAdapter(newsMainList);

		curPage = 1;
		newsListDataTask = new NewsListDataTask();
		// doInBackground reads the fields id, curPage and pageSize, not these arguments, so
		// curPage must be set before execute.
		newsListDataTask.execute(id, curPage + "", pageSize + "");

		newsList.setPullLoadEnable(true);
		newsList.setXListViewListener(this);
		newsList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// position=0 为header
		Article newsObject = articleAll.get(pos - 1);
		// Only the article id and list title are passed; the detail screen fetches the body
		// itself.
		Intent intent = new Intent();
		intent.putExtra("id", newsObject.getId());
		intent.putExtra("titleName", titleName);
		intent.setClass(NewsMainActivity.this, NewsMainDetailActivity.class);
		startActivity(intent);
	}

	/**
	 * xlistview 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Page 1 is requested and old rows are cleared, so the fetched page replaces the list
		// instead of being appended to it.
		curPage = 1;
		articleAll.clear();
		newsMainList.notifyDataSetChanged();
		newsListDataTask = new NewsListDataTask();
		newsListDataTask.execute(id, String.valueOf(curPage), pageSize + "");

	}

	/**
	 * xlistview 上拉刷新
	 */
	@Override
	public void onLoadMore() {
		// Moved forward before the request, e.g. from 2 to 3; if the load is cancelled,
		// onCancelled steps it back to 2.
		curPage += 1;
		newsListDataTask = new NewsListDataTask();
		newsListDataTask.execute(id, String.valueOf(curPage),
				String.valueOf(pageSize));
	}

	/**
	 * Ends both XListView indicators after a load has been applied or cancelled.
	 */
	private void onLoad() {
		newsList.stopRefresh();
		newsList.stopLoadMore();
	}

	private class NewsListDataTask extends
			AsyncTask<String, String, ArrayList<Article>> {
		@Override
		protected void onPreExecute() {
			// On the first page the footer stays hidden; on later pages it acts as the loading
			// indicator.
			if (curPage == 1) {
				newsList.hideFootView();
			} else {
				newsList.showFootView();
			}
			mMessage.setText(getString(R.string.xlistview_header_hint_loading));
			// Fires when onPostExecute dismisses the dialog and when the user dismisses it; it
			// cancels whichever task the field holds at that moment.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					newsListDataTask.cancel(true);
				}
			});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected ArrayList<Article> doInBackground(String... params) {
			return QueryUtil.queryCategoryList(id,
					curPage, pageSize);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			newsList.setAdapter(newsMainList);
		}

		@Override
		protected void onPostExecute(ArrayList<Article> result) {
			// Results are applied only while the dialog is still up; once dismissed, the task has
			// been cancelled.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				if (result != null && !"".equals(result)) {
					// A short page marks the end of the data: with pageSize 10, 7 rows hide the
					// footer and turn load-more off, while 10 rows keep both on.
					if (result.size() < pageSize) {
						newsList.hideFootView();
						newsList.setIsLoad(false);
					} else {
						// 底部加载进度可视
						newsList.showFootView();
						newsList.setIsLoad(true);
					}
					articleAll.addAll(result);
					// Checked after appending, so an empty first page shows the no-result text,
					// while an empty later page keeps the earlier rows.
					if (articleAll.size() == 0) {// 加载数据为空
						no_result.setVisibility(View.VISIBLE);
						newsList.setVisibility(View.GONE);
					} else {
						no_result.setVisibility(View.GONE);
						newsList.setVisibility(View.VISIBLE);
						newsMainList.notifyDataSetChanged();
					}
				} else {// 未查询到数据
					no_result.setVisibility(View.VISIBLE);
					newsList.hideFootView();
					FunctionUtil.showToast(NewsMainActivity.this);
				}
				// Runs only when the dialog was still showing; a dismissed dialog cancels the task,
				// and onCancelled stops the indicators instead.
				onLoad();
			}
		}

		protected void onCancelled() {
			// 返回键取消了加载: 退回加载更多前的页码, 停止刷新和加载更多
			if (curPage > 1) {
				curPage -= 1;
			}
			onLoad();
		}
	}

	private class NewsMainListAdapter extends BaseAdapter {

		private ArrayList<Article> list;

		/**
		 * Keeps the activity's list itself, so rows appended there show up after
		 * notifyDataSetChanged.
		 */
		public NewsMainListAdapter(ArrayList<Article> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 要显示的内容
			Article object = list.get(position);
			LayoutInflater inflater = LayoutInflater.from(NewsMainActivity.this);
			ViewHolder holder = null;
			// Rows are recycled; the holder kept in the tag saves repeated findViewById calls on
			// reused views.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.news_main_item, null);

				holder.title = (TextView) convertView
						.findViewById(R.id.title);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(object.getTitle());
			holder.content.setText(object.getAppcontent());
			return convertView;
		}

	}

	private final class ViewHolder {
		private TextView title, content;
	}

	@Override
	public void onClick(View arg0) {
		// Only the back image registers this listener.
		finish();
	}

}
