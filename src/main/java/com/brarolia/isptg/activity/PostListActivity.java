/*
 * Shows the current user's forum posts as a paged list with pull-to-refresh and load-more, and
 * opens ForumContentActivity for the tapped post. Every load goes through ReportListDataTask,
 * which fetches page curPage of size pageSize and appends the rows to the reports list that the
 * adapter wraps directly. Refresh and resume clear that list and reset curPage to 1, while
 * load-more increments curPage first. The size of each returned page decides whether the footer
 * stays available for further loading.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.view.XListView;
import com.brarolia.isptg.vo.Forumcontent;

import java.util.ArrayList;

public class PostListActivity extends Activity implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener, View.OnClickListener {
	private ImageView back;
	private TextView title_txt;
	private String id;
	private XListView forumList;
	private ReportMainListAdapter reportMainList;
	/**
	 * 1-based page number; the task reads it when it runs, so it must be updated before execute.
	 */
	private int curPage = 1;
	private int pageSize = 10;
	private ReportListDataTask reportListDataTask;
	private ArrayList<Forumcontent> reports;
	private TextView no_result;
	private ProgressDialog progressDialog;
	private String titleName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_lists);
		progressDialog = new ProgressDialog(this);
		forumList = (XListView) findViewById(R.id.forumListView);
		no_result = (TextView) findViewById(R.id.no_result);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		title_txt = (TextView) findViewById(R.id.title_txt);
		reports = new ArrayList<Forumcontent>();
		reportMainList = new ReportMainListAdapter(reports);
		forumList.setAdapter(reportMainList);
		forumList.setPullLoadEnable(true);
		forumList.setXListViewListener(this);
		forumList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume, including a return from a post's detail screen, drops the loaded rows and
		// fetches page 1 again.
		reports.clear();
		reportMainList.notifyDataSetChanged();
		curPage = 1;
		reportListDataTask = new ReportListDataTask();
		reportListDataTask.execute(id, curPage + "", pageSize + "");
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent intent = new Intent();
		intent.setClass(this, ForumContentActivity.class);
		// The tapped position is shifted down by one to index reports, so list position 1 opens
		// reports.get(0).
		intent.putExtra("id", reports.get(arg2 - 1).getId());
		intent.putExtra("name", reports.get(arg2 - 1).getTitle());
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		curPage = 1;
		reports.clear();
		reportMainList.notifyDataSetChanged();
		reportListDataTask = new ReportListDataTask();
		reportListDataTask.execute(String.valueOf(curPage), pageSize + "");
	}

	@Override
	public void onLoadMore() {
		curPage++;
		reportListDataTask = new ReportListDataTask();
		// curPage was already incremented, so this fetches the next page and appends it to the
		// rows already shown.
		reportListDataTask.execute(String.valueOf(curPage),
				String.valueOf(pageSize));
	}

	private void onLoad() {
		forumList.stopRefresh();
		forumList.stopLoadMore();
	}

	private class ReportListDataTask extends
			AsyncTask<String, String, ArrayList<Forumcontent>> {

		@Override
		protected void onPreExecute() {
			// The footer is hidden while page 1 loads and shown while later pages load.
			if (curPage == 1) {
				forumList.hideFootView();
			} else {
				forumList.showFootView();
			}
			progressDialog.setCancelable(false);
			progressDialog
					.setMessage(getString(R.string.xlistview_header_hint_loading));
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Dismissing the dialog cancels the running task; once onPostExecute has
					// dismissed it the task is finished and this has no effect.
					reportListDataTask.cancel(true);
				}
			});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected ArrayList<Forumcontent> doInBackground(String... type) {

			// Uses the curPage and pageSize fields rather than the string arguments passed to
			// execute.
			return QueryUtil
					.queryMyforumcontentlist(curPage, pageSize);
		}

		@Override
		protected void onPostExecute(ArrayList<Forumcontent> result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			} else {
				return;
			}
			if (result != null && !"".equals(result)) {
				// A short page marks the end of the list: with pageSize 10, 7 rows hide the footer
				// and stop loading, while exactly 10 rows keep it on because another page may
				// exist.
				if (result.size() < pageSize) {
					forumList.hideFootView();
					forumList.setIsLoad(false);
				} else {
					forumList.showFootView();
					forumList.setIsLoad(true);
				}
				reports.addAll(result);
				// The list is empty only when page 1 returned no rows, and then the empty-state
				// text replaces the list.
				if (reports.size() == 0) {
					no_result.setVisibility(View.VISIBLE);
					forumList.setVisibility(View.GONE);
				} else {
					no_result.setVisibility(View.GONE);
					forumList.setVisibility(View.VISIBLE);
					reportMainList.notifyDataSetChanged();
				}
			} else {
				no_result.setVisibility(View.VISIBLE);
				forumList.hideFootView();
			}
			// Runs on every handled result so neither the refresh nor the load-more indicator is
			// left spinning.
			onLoad();
		}
	}

	public class ReportMainListAdapter extends BaseAdapter {

		private ArrayList<Forumcontent> list;

		public ReportMainListAdapter(ArrayList<Forumcontent> list) {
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
			Forumcontent object = list.get(position);
			LayoutInflater inflater = LayoutInflater.from(PostListActivity.this);
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in its tag, so inflation and findViewById happen
			// only for new rows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.post_items, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.thumbnail);
				holder.num = (TextView) convertView.findViewById(R.id.num);
				holder.status = (TextView) convertView
						.findViewById(R.id.status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(object.getTitle());
			holder.num.setText(object.getPostnumber());
			// Status "0", "1" and "2" each map to their own string, and any other value, null
			// included, shows the status-0 text.
			if ("0".equals(object.getStatus())) {
				holder.status.setText(R.string.post_status0);
			} else if ("1".equals(object.getStatus())) {
				holder.status.setText(R.string.post_status1);
			} else if ("2".equals(object.getStatus())) {
				holder.status.setText(R.string.post_status2);
			} else {
				holder.status.setText(R.string.post_status0);
			}
			return convertView;
		}
	}

	private final class ViewHolder {
		private TextView title;
		private TextView num;
		private TextView status;
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			finish();
		}
	}

}
