/*
 * Lists the posts of one forum board page by page, using the board id and name from the starting
 * Intent, and opens a post's content screen or the posting screen. The load runs in onResume
 * rather than onCreate, so the list is cleared and refetched from page 1 each time the screen
 * comes back into view, including after posting. Refresh and load-more set curPage and start a new
 * ForumListDataTask. The task appends each page to forumAll, which the adapter shares and renders.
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
import com.brarolia.isptg.vo.Forumcontent;

import java.util.ArrayList;

public class ForumListActivity extends Activity implements XListView.IXListViewListener,
		AdapterView.OnItemClickListener,View.OnClickListener {
	/**
	 * A plain progress dialog that each task makes non-cancelable, so it closes only through the
	 * dismiss call in onPostExecute.
	 */
	private ProgressDialog progressDialog = null;
	private ForumListDataTask forumListDataTask = null;
	private int curPage = 1;
	private int pageSize = 10;
	private XListView forumList;
	private ImageView back;
	private ImageView post;
	/**
	 * The board id from the Intent, used by every query and passed on to the posting screen.
	 */
	private String id;
	private TextView title_txt;
	private String titleName;
	private ArrayList<Forumcontent> forumAll;
	private ForumMainListAdapter forumMainList;
	private TextView no_result;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_list);
			
		progressDialog = new ProgressDialog(this);
		forumList = (XListView) findViewById(R.id.forumListView);
		no_result = (TextView) findViewById(R.id.no_result);		
		back = (ImageView) findViewById(R.id.back);
		post = (ImageView) findViewById(R.id.imageView_post);
		post.setOnClickListener(this);		
		back.setOnClickListener(this);
		title_txt = (TextView) findViewById(R.id.title_txt);
		
		Intent intent = getIntent();		
		titleName = intent.getStringExtra("name");
		id = intent.getStringExtra("id");
		title_txt.setText(titleName);
		
		forumAll = new ArrayList<Forumcontent>();
		forumMainList = new ForumMainListAdapter(forumAll);// 列表适配
		forumList.setAdapter(forumMainList);
		forumList.setPullLoadEnable(true);
		forumList.setXListViewListener(this);
		forumList.setOnItemClickListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume(); 
		// Clearing before the page-1 load keeps a return to this screen from appending a second
		// copy of the list.
		forumAll.clear();
		forumMainList.notifyDataSetChanged();
		curPage =1;
		forumListDataTask = new ForumListDataTask();
		forumListDataTask.execute(id, curPage + "", pageSize + "");
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Intent intent = new Intent();
		intent.setClass(ForumListActivity.this, ForumContentActivity.class);		
		// The position is shifted by one because row 0 of the list view is not an entry of
		// forumAll; the post's id, its title as name, and this board's title as titles are passed
		// on.
		intent.putExtra("id",forumAll.get(arg2 - 1).getId());
		intent.putExtra("name",forumAll.get(arg2 - 1).getTitle());
		intent.putExtra("titles",titleName);
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		curPage = 1;
		forumAll.clear(); // onRefresh 这里需要注意 刷新数组，否则会一直累加数据
		forumMainList.notifyDataSetChanged();
		forumListDataTask = new ForumListDataTask();
		forumListDataTask.execute(id, curPage + "", pageSize + "");
	}

	@Override
	public void onLoadMore() {
		// The page is advanced before the task runs because doInBackground reads curPage.
		curPage++;
		forumListDataTask = new ForumListDataTask();
		forumListDataTask.execute(id, curPage + "", pageSize + "");
	}

	private void onLoad() {
		forumList.stopRefresh();
		forumList.stopLoadMore();
	}

	public class ForumMainListAdapter extends BaseAdapter {
		private ArrayList<Forumcontent> list;

		public ForumMainListAdapter(ArrayList<Forumcontent> list) {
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
		 * Rows are recycled through a ViewHolder tag set on first inflation; title and post count
		 * are set on every call because a reused row may have held another post.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Forumcontent object = list.get(position);
			ViewHolder holder = null;
			LayoutInflater inflater = LayoutInflater.from(ForumListActivity.this);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.forum_item, null);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.num = (TextView) convertView.findViewById(R.id.num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(object.getTitle());
			holder.num.setText(object.getPostnumber());
			return convertView;
		}

	}

	private final class ViewHolder {
		private TextView title;
		private TextView num;
	}
	private class ForumListDataTask extends
			AsyncTask<String, String, ArrayList<Forumcontent>> {
		@Override
		protected void onPreExecute() {
			if (curPage == 1) {
				forumList.hideFootView();
			} else {
				forumList.showFootView();
			}
			// With the dialog non-cancelable, back cannot dismiss it, and the only dismiss call
			// here is in onPostExecute.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.xlistview_header_hint_loading));
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Reads the field at dismiss time, so it targets the most recently
							// started task.
							forumListDataTask.cancel(true);
						}
					});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected ArrayList<Forumcontent> doInBackground(String... params) {
			// The execute arguments are ignored; board id, page and size come from the fields.
			return QueryUtil.queryForumcontents(id,curPage,pageSize);
		}

		@Override
		protected void onPostExecute(ArrayList<Forumcontent> result) {
			// Results are applied only while the dialog is showing; dismissing it here also fires
			// the cancel listener set in onPreExecute.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				if (result != null && !"".equals(result)) {
					// With pageSize 10, a short page such as 4 rows marks the end, hiding the
					// footer and turning load-more off, while exactly 10 rows keeps load-more on.
					if (result.size() < pageSize) {
						forumList.hideFootView();
						forumList.setIsLoad(false);
					} else {
						forumList.showFootView();
						forumList.setIsLoad(true);

					}
					forumAll.addAll(result);
					// An empty list after appending means the board has no posts, so the no-result
					// text replaces the list.
					if (forumAll.size() == 0) {
						no_result.setVisibility(View.VISIBLE);
						forumList.setVisibility(View.GONE);
					} else {
						no_result.setVisibility(View.GONE);
						forumList.setVisibility(View.VISIBLE);
						forumMainList.notifyDataSetChanged();
					}
				} else {
					// A null result shows the no-result text and a toast, and rows loaded earlier
					// stay in forumAll.
					no_result.setVisibility(View.VISIBLE);
					forumList.hideFootView();
					FunctionUtil.showToast(ForumListActivity.this);
				}
				onLoad();
			}
		}
	}
	@Override
	public void onClick(View v) {
       if(v == back){
    	   finish();
       }else if(v==post){
    	  // The posting screen gets the board id and name; when it closes, onResume reloads this
    	  // list from page 1.
    	  Intent intent =  new Intent(ForumListActivity.this,ForumPostActivity.class);
    	  intent.putExtra("id",id);
    	  intent.putExtra("name",titleName);
    	  startActivity(intent);
       }
	}
}
