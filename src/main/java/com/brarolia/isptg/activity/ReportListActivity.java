/*
 * Shows a paged list of reports fetched through QueryUtil and opens the detail screen for a tapped
 * row. Each load runs in ReportListDataTask, which reads the shared curPage and pageSize fields,
 * shows a non-cancelable progress dialog and appends the returned page to reports, the same list
 * the adapter renders. onResume and onRefresh reset to page 1 and clear the list before loading,
 * while onLoadMore advances curPage first so the task fetches the next page. Dismissing the dialog
 * cancels the running task, and onPostExecute uses the page size to decide whether more pages may
 * be requested.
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
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.view.XListView;
import com.brarolia.isptg.vo.Report;

import java.util.ArrayList;

public class ReportListActivity extends Activity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener,
		View.OnClickListener {

	private TextView no_result;
	private ImageView back;
	private XListView forumList;
	/**
	 * Page number of the next load, starting at 1; onResume and onRefresh reset it and onLoadMore
	 * increments it before each task starts.
	 */
	private int curPage = 1;
	private int pageSize = 10;
	/**
	 * The adapter keeps this same reference, so adding to or clearing it and then calling
	 * notifyDataSetChanged updates the visible rows.
	 */
	private ArrayList<Report> reports;
	private ReportMainListAdapter reportMainList;
	private ProgressDialog progressDialog;
	/**
	 * Most recently started load; the dialog's dismiss listener cancels whichever task this field
	 * holds at that moment.
	 */
	private ReportListDataTask reportListDataTask;
	private TextView title_txt;
	private String id;
	private String titleName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_list);
		progressDialog = new ProgressDialog(ReportListActivity.this);
		forumList = (XListView) findViewById(R.id.forumListView);
		no_result = (TextView) findViewById(R.id.no_result);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		title_txt = (TextView) findViewById(R.id.title_txt);

		reports = new ArrayList<Report>();
		reportMainList = new ReportMainListAdapter(reports);
		forumList.setAdapter(reportMainList);
		forumList.setPullLoadEnable(true);
		forumList.setXListViewListener(this);
		forumList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen reloads from page 1, clearing first so the new first page does
		// not stack on rows already shown.
		reports.clear();
		reportMainList.notifyDataSetChanged();
		curPage = 1;
		reportListDataTask = new ReportListDataTask();
		// The arguments are passed as strings only; doInBackground ignores them and reads curPage
		// and pageSize directly.
		reportListDataTask.execute(id, curPage + "", pageSize + "");
	}

	class ReportListDataTask extends
			AsyncTask<String, String, ArrayList<Report>> {

		@Override
		protected void onPreExecute() {
			// On the first page the footer stays hidden; a later page shows it while loading.
			if (curPage == 1) {
				forumList.hideFootView();
			} else
				forumList.showFootView();
			progressDialog.setCancelable(false);
			progressDialog
					.setMessage(getString(R.string.xlistview_header_hint_loading));
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
							// the list is left as it was.
							reportListDataTask.cancel(true);
						}
					});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected ArrayList<Report> doInBackground(String... params) {

			return QueryUtil.queryReports(curPage, pageSize);
		}

		@Override
		protected void onPostExecute(ArrayList<Report> result) {
			// If the dialog is no longer showing, the result is dropped and onLoad is not reached,
			// so the refresh and load-more indicators keep running.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			} else {
				return;
			}
			if (result != null && !"".equals(result)) {
				// A short page means no more pages: with pageSize 10, a result of 7 hides the
				// footer and turns off loading, while exactly 10 keeps load-more on even if the
				// next page is empty.
				if (result.size() < pageSize) {
					forumList.hideFootView();
					forumList.setIsLoad(false);
				} else {
					forumList.showFootView();
					forumList.setIsLoad(true);
				}
				reports.addAll(result);
				// Checked after appending, so an empty later page leaves earlier rows shown; only
				// an empty first load shows no_result.
				if (reports.size() == 0) {
					no_result.setVisibility(View.VISIBLE);
					forumList.setVisibility(View.GONE);
				} else {
					no_result.setVisibility(View.GONE);
					forumList.setVisibility(View.VISIBLE);
					reportMainList.notifyDataSetChanged();
				}
			} else {
				// A null result counts as a failed query: the no-result text and a toast appear,
				// but rows already loaded stay in the list.
				no_result.setVisibility(View.VISIBLE);
				forumList.hideFootView();
				FunctionUtil.showToast(ReportListActivity.this);
			}
			onLoad();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent intent = new Intent();
		intent.setClass(this, ReportListDetailActivity.class);
		// The clicked position is one ahead of the list index, so position 1 opens reports.get(0);
		// its id and title become the "id" and "name" extras the detail screen reads.
		intent.putExtra("id", reports.get(arg2 - 1).getId());
		intent.putExtra("name", reports.get(arg2 - 1).getTittle());
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		curPage = 1;
		reports.clear();
		reportMainList.notifyDataSetChanged();
		reportListDataTask = new ReportListDataTask();
		reportListDataTask.execute(curPage + "", pageSize + "");
	}

	@Override
	public void onLoadMore() {
		// Incremented before the task starts, so onPreExecute sees a page above 1 and shows the
		// footer, and the query asks for the next page.
		curPage += 1;
		reportListDataTask = new ReportListDataTask();
		reportListDataTask.execute(curPage + "", pageSize + "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing cancels the task still loading, through the dialog's dismiss listener.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void onLoad() {
		forumList.stopRefresh();
		forumList.stopLoadMore();
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			finish();
		}
	}

	public class ReportMainListAdapter extends BaseAdapter {

		private ArrayList<Report> list;

		public ReportMainListAdapter(ArrayList<Report> list) {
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
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids; the position stands in.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Report object = this.list.get(position);
			ViewHolder holder = null;
			LayoutInflater inflater = LayoutInflater
					.from(ReportListActivity.this);
			// Recycled rows carry their ViewHolder in the tag, so the text views are looked up
			// only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.report_item, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.thumbnail);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(object.getTittle());
			// getCreatime must hold a long in decimal text, otherwise parseLong throws
			// NumberFormatException while binding the row.
			holder.time.setText(FunctionUtil.timeFormat1(Long.parseLong(object
					.getCreatime())));
			return convertView;
		}

		private final class ViewHolder {

			private TextView title;
			private TextView time;
		}
	}

}
