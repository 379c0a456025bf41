/*
 * Shows a paged list of focus news items fetched in a background task with
 * QueryUtil.queryIndexList, and opens a tapped item's detail screen. onCreate, onRefresh and
 * onLoadMore each set curPage and start a new NewsListDataTask. The task shows a progress dialog,
 * appends the returned page to focusNewsAll, and the adapter renders that same list. Because every
 * page is appended, onRefresh must clear the list first. A cancelled load steps curPage back, so
 * the next load-more asks for the same page again.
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
import com.brarolia.isptg.imageLoad.ImageLoader;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.view.ProgressBarDialog;
import com.brarolia.isptg.view.XListView;
import com.brarolia.isptg.vo.FocusNew;

import java.util.ArrayList;

public class FocusNewsListActivity extends Activity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener,View.OnClickListener {
	private ProgressBarDialog progressDialog = null;
	private NewsListDataTask newsListDataTask = null;
	/**
	 * 1-based page number that the task reads when it queries; onLoadMore raises it before loading
	 * and onCancelled lowers it again above page 1.
	 */
	private int curPage = 1;
	/**
	 * Rows requested per page; a page returning fewer rows than this is taken as the last one and
	 * turns load-more off.
	 */
	private int pageSize = 10;
	private XListView newsList;
	private ImageView back;
	private String id;
	/**
	 * Shared backing list: the adapter holds this same instance, so changing it here and then
	 * calling notifyDataSetChanged updates the rows.
	 */
	private ArrayList<FocusNew> focusNewsAll;
	private NewsMainListAdapter newsMainList;
	private TextView no_result;
	private TextView title_txt;
	private String titleName;
	private TextView mMessage;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_main);	
		progressDialog = new ProgressBarDialog(this, R.layout.layout_dialog,R.style.Theme_dialog);
		// The dialog's message view is kept so that each task can set the loading text before
		// showing the dialog.
		mMessage = (TextView) progressDialog.findViewById(R.id.message);
		title_txt = (TextView) findViewById(R.id.title_txt);
		newsList = (XListView) findViewById(R.id.listView);
		no_result = (TextView) findViewById(R.id.no_result);		
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		Intent intent = getIntent();
		titleName= intent.getStringExtra("name");
		title_txt.setText(titleName);
		
		focusNewsAll = new ArrayList<FocusNew>();	
		newsMainList = new NewsMainListAdapter(focusNewsAll);// 列表适配
		newsList.setAdapter(newsMainList);

		curPage = 1;
		newsListDataTask = new NewsListDataTask();
		// First page load; pull-to-load is enabled next, and the task's onPostExecute decides
		// whether more pages remain.
		newsListDataTask.execute(id, curPage + "", pageSize + "");
		newsList.setPullLoadEnable(true);
		newsList.setXListViewListener(this);
		newsList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The position is shifted by one because row 0 of the list view is not an entry of
		// focusNewsAll, so position 1 maps to index 0.
		FocusNew newsObject = focusNewsAll.get(arg2 - 1);
		Intent intent = new Intent();
		intent.putExtra("id", newsObject.getId());	
		intent.putExtra("titleName",titleName);
		intent.putExtra("isIndex", true);
		intent.setClass(FocusNewsListActivity.this, NewsMainDetailActivity.class);
		startActivity(intent);
		// This list is finished after the detail screen opens, so going back from the detail does
		// not return here.
		finish();
	}

	@Override
	public void onRefresh() {
		curPage = 1;
		focusNewsAll.clear(); // onRefresh 这里需要注意 刷新数组，否则会一直累加数据
		newsMainList.notifyDataSetChanged();
		newsListDataTask = new NewsListDataTask();
		newsListDataTask.execute(id, curPage + "", pageSize + "");
	}

	@Override
	public void onLoadMore() {
		// The page is advanced before the task starts because the task reads curPage when it
		// queries; from page 2, a cancelled load rolls it back to 1.
		curPage++;
		newsListDataTask = new NewsListDataTask();
		newsListDataTask.execute(id, curPage + "", pageSize + "");
	}

	/**
	 * Ends both the pull-to-refresh and the load-more indicators; runs after every applied or
	 * cancelled load.
	 */
	private void onLoad() {
		newsList.stopRefresh();
		newsList.stopLoadMore();
	}

	private class NewsMainListAdapter extends BaseAdapter {
		private ArrayList<FocusNew> list;
		ImageLoader imageLoader = ImageLoader.from(FocusNewsListActivity.this);

		public NewsMainListAdapter(ArrayList<FocusNew> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public int getViewTypeCount() {
			return 1;
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A recycled row is reused when given, and the ViewHolder stored as its tag on first
		 * inflation saves repeated lookups; text and image are set on every call because a reused
		 * row may have shown another item.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			FocusNew object = list.get(position);
			ViewHolder holder = null;
			LayoutInflater inflater = LayoutInflater.from(FocusNewsListActivity.this);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.focus_news_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.imageView = (ImageView) convertView.findViewById(R.id.focus_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(object.getTittle());
			// The item's image path is appended to QueryUtil.IMAGEURL to form the address given to
			// the loader.
			imageLoader.DisplayImage(QueryUtil.IMAGEURL+object.getImage(),holder.imageView);
			return convertView;
		}

	}

	private final class ViewHolder {
		private TextView title;
		private ImageView imageView;
	}

	
	private class NewsListDataTask extends
	AsyncTask<String, String, ArrayList<FocusNew>> {
@Override
protected void onPreExecute() {
// The footer is hidden for a first-page load and shown while further pages load.
if (curPage == 1) {
	newsList.hideFootView();
} else {
	newsList.showFootView();
}
mMessage.setText(getString(R.string.xlistview_header_hint_loading));
// The listener reads the newsListDataTask field at dismiss time, so it cancels whichever task was
// started most recently.
progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
@Override
public void onDismiss(DialogInterface dialog) {
	newsListDataTask.cancel(true);
}
});
// The dialog is shown only if a previous load has not already left it open.
if (!progressDialog.isShowing()) {
progressDialog.show();
}
}


@Override
protected ArrayList<FocusNew>  doInBackground(String... params) {
	// The execute arguments are not read here; the query uses the curPage and pageSize fields.
	return QueryUtil.queryIndexList(curPage,pageSize);
}

@Override
protected void onProgressUpdate(String... progresses) {
	newsList.setAdapter(newsMainList);
}

@Override
protected void onPostExecute(ArrayList<FocusNew>  result) {
// Results are applied only while the dialog is still showing; if it was dismissed, the task was
// cancelled and onCancelled stops the refresh and load-more indicators.
if (progressDialog != null && progressDialog.isShowing()) {
	progressDialog.dismiss();
	if (result!= null && ! "".equals(result)) {
		// Example with pageSize 10: a page of 7 rows hides the footer and turns load-more off,
		// while a full page of 10 leaves it on.
		if (result.size() < pageSize) { 
			newsList.hideFootView();
			newsList.setIsLoad(false);
		} else {
			newsList.showFootView();
			newsList.setIsLoad(true);
		}
		focusNewsAll.addAll(result);
		// An empty first page leaves nothing to show, so the no-result text replaces the list.
		if (focusNewsAll.size() == 0) {
			no_result.setVisibility(View.VISIBLE);
			newsList.setVisibility(View.GONE);
		} else {
			no_result.setVisibility(View.GONE);
			newsList.setVisibility(View.VISIBLE);
			newsMainList.notifyDataSetChanged();
		}
	} else {
		// A null result shows the no-result text and a toast but keeps any rows already in
		// focusNewsAll.
		no_result.setVisibility(View.VISIBLE);
		newsList.hideFootView();
		FunctionUtil.showToast(FocusNewsListActivity.this);
	}
	onLoad();
  }
}

@Override
protected void onCancelled() {
	// 取消了加载: 退回加载更多前的页码, 停止刷新和加载更多
	if (curPage > 1) {
		curPage--;
	}
	onLoad();
}

}

@Override
public void onClick(View arg0) {
// Only the back image registers this listener, so any click here finishes the activity.
finish();
}

}
