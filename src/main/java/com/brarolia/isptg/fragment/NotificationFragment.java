/*
 * Shows a paged, pull-to-refresh list of notices that marks unread ones and opens a detail screen
 * when one is tapped. onResume builds the list and adapter when the shared refresh flag is set,
 * then starts a background query for page 1. Pull-down, load-more and a notice-count broadcast
 * each start a new NotificationListDataTask. Each task reads the shared curPage and pageSize
 * fields and merges its result into the one notification list the adapter draws from. The
 * broadcast receiver is registered in onCreate and unregistered in onDestroy, both on the hosting
 * activity.
 */
package com.brarolia.isptg.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.activity.NotificationDetailActivity;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.XListView;
import com.brarolia.isptg.vo.Notice;

import java.util.ArrayList;

public class NotificationFragment extends Fragment implements XListView.IXListViewListener,AdapterView.OnItemClickListener{
	
	private XListView notificationList;
	
	private NoticeCountReceiver receiver;
	
	private IntentFilter filter;
	
	private TextView no_result;
	/**
	 * False until the first broadcast arrives, so the first broadcast never triggers a reload.
	 */
	private boolean isFirst;
	private ArrayList<Notice> notification;

	private NotificationMainListAdapter notificationMainList;
	
	private NotificationListDataTask notificationListDataTask;
	
	private ProgressBar progressBar;

	private View view;

	/**
	 * One-based page number read by each task when its query runs; a failed load-more rolls it
	 * back.
	 */
	private int curPage = 1;
	private int pageSize = 10;
	private MainActivityLoged myActivity = null;
	
	public static NotificationFragment newInstance() {
		NotificationFragment newFragment = new NotificationFragment();
		Bundle bundle = new Bundle();
		newFragment.setArguments(bundle);
		return newFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		// The cast requires the host to be a MainActivityLoged and throws ClassCastException
		// otherwise.
		myActivity = (MainActivityLoged) activity;
		
	}
	
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		receiver = new NoticeCountReceiver();
    	filter = new IntentFilter();
    	filter.addAction(StringUtil.NOTICECOUNT_ACTION);
    	// Registered on the activity, so it outlives the view; onDestroy unregisters it.
    	myActivity.registerReceiver(receiver, filter);//注册Broadcast Receiver
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.notification, container, false);
		
		notificationList = (XListView) view.findViewById(R.id.listView);
		
		no_result = (TextView) view.findViewById(R.id.no_result);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		
		notificationList.setPullLoadEnable(true);
		notificationList.setXListViewListener(this);
		notificationList.setOnItemClickListener(this);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(receiver != null) {
			myActivity.unregisterReceiver(receiver);
		}
	}

	@Override
	public void onRefresh() {
		// 下拉刷新，获取最新数据
		curPage = 1;
		// 取消还在进行的加载更多, 否则它的结果也会加入列表
		if(notificationListDataTask != null) {
			// cancel(true) may interrupt the query, but it does not undo an onPreExecute that has
			// already run.
			notificationListDataTask.cancel(true);
		}
		if(notification != null) {
			notification.clear();
		}
		// Expects onResume to have created the adapter; the emptied list is drawn before the new
		// page arrives.
		notificationMainList.notifyDataSetChanged();
		notificationListDataTask = new NotificationListDataTask();
		notificationListDataTask.execute(new String[]{"",String.valueOf(curPage),String.valueOf(pageSize)});
	}

	@Override
	public void onLoadMore() {
		// 上滑获得更多数据
		curPage ++;
		notificationListDataTask = new NotificationListDataTask();
		notificationListDataTask.execute(new String[]{"",String.valueOf(curPage),String.valueOf(pageSize)});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position is one row ahead of the list index, so position 1 maps to element
		// 0.
		Notice noticeObject  = notification.get(position - 1);
		
		// Status "1" makes getView draw the notice as read once the list is redrawn.
		noticeObject.setStatus("1");
		notification.set(position - 1, noticeObject);
		Intent intent = new Intent();
		// 设置跳转的Activity
		intent.setClass(myActivity, NotificationDetailActivity.class);
		intent.putExtra("id", noticeObject.getId());
		startActivity(intent);
	}
	
	private void onLoad() {
		notificationList.stopRefresh(); // 停止刷新动作
		notificationList.stopLoadMore(); // 停止加载动作
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// 需要刷新时重新加载列表
		if(StringUtil.notificationRefresh) {
			// A new list and adapter replace the old ones, which drops every loaded page before
			// page 1 is fetched again.
			notification = new ArrayList<Notice>();
			notificationMainList = new NotificationMainListAdapter(notification,myActivity);
			notificationList.setAdapter(notificationMainList);
			notificationListDataTask = new NotificationListDataTask();
			curPage = 1;
			notificationListDataTask.execute(new String[]{"",String.valueOf(curPage),String.valueOf(pageSize)});
		}
	}
	
	private class NotificationListDataTask extends AsyncTask<String, String, ArrayList<Notice>> {
		
		@Override
		protected void onPreExecute() {
			// 清除数据工作
			if(curPage == 1) {
				// Clearing only for page 1 lets load-more pages append while refreshes start from
				// empty.
				notification.clear();
			}
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<Notice> doInBackground(String... params) {
			
			// The params array is not read; the page and size come from the fragment fields when
			// this runs.
			return QueryUtil.queryNotices("", curPage, pageSize);
		}

		@Override
		protected void onProgressUpdate(String... values) {
			notificationList.setAdapter(notificationMainList);
		}
		
		@Override
		protected void onPostExecute(ArrayList<Notice> result) {
			StringUtil.notificationRefresh = false;
			progressBar.setVisibility(View.GONE);
			// A null result counts as a failed load: the footer is hidden and a toast is shown.
			if(result == null || "".equals(result)){
				no_result.setVisibility(View.VISIBLE);
				notificationList.hideFootView();
				FunctionUtil.showToast(myActivity);
				if(curPage > 1) {	// 加载失败的页下次重新加载
					// Rolls the page back so the next load-more asks for the same page again; for
					// example, a failed page 3 resets curPage to 2, and the next load-more raises
					// it back to 3.
					curPage--;
				}
			}else {
				// A short page means no more data; with pageSize 10, a result of 7 hides the
				// footer and stops load-more, while exactly 10 keeps it enabled.
				if(result.size() < pageSize) {
					notificationList.hideFootView();
					notificationList.setIsLoad(false);
				}else {
					notificationList.showFootView();
					notificationList.setIsLoad(true);
				}
				// 删除重复数据
				if(notification != null && notification.size() > 0) {
					// Drops from the new page any notice already shown, matched by equals, so
					// overlapping pages add each notice only once.
					for(Notice dealObject : notification) {
                    	if(result.contains(dealObject)) {
                    		result.remove(dealObject);
                    	}
                    }
				}
				notification.addAll(result);
				int size = notification.size();
				// Even a non-null result can leave the list empty, for example an empty first
				// page, so the empty view is chosen from the merged size.
				if(size == 0) {
					no_result.setVisibility(View.VISIBLE);
					notificationList.setVisibility(View.GONE);
				}else {
					no_result.setVisibility(View.GONE);
					notificationList.setVisibility(View.VISIBLE);
					notificationMainList.notifyDataSetChanged();
				}
				
				
			}
			// Ends the pull or load animation on both success and failure.
			onLoad();
		}
		
		@Override
		protected void onCancelled() {
		}
		
	}
	
	private class NotificationMainListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<Notice> list;
		
		public NotificationMainListAdapter(ArrayList<Notice> list,Context context) {
			this.list = list;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			// The row position is returned as the item id, so ids are not stable across refreshes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			Notice object = list.get(position);
			
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.notification_item, null);
				
				holder.isRead = (ImageView) convertView.findViewById(R.id.isRead);
				holder.thumbnail = (TextView) convertView.findViewById(R.id.thumbnail);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			holder.thumbnail.setText(object.getTittle());
			// getCreatime must hold a numeric string; it is parsed as a long before formatting,
			// and other text throws NumberFormatException.
			holder.time.setText(FunctionUtil.timeFormat1(Long.parseLong(object.getCreatime())));
			// Status "0" draws the title in red with the unread icon; any other status, including
			// null, is drawn as read.
			if("0".equals(object.getStatus())){
				holder.thumbnail.setTextColor(getResources().getColor(R.color.red_bg));
				holder.isRead.setImageResource(R.drawable.notify_block_sms_no_read);
			}else{
				holder.thumbnail.setTextColor(getResources().getColor(R.color.main_news_list_color));
				holder.isRead.setImageResource(R.drawable.notify_block_sms_readed);
			}
			
			return convertView;
		}
	}
	
	private final class ViewHolder {
		private ImageView isRead;
		private TextView thumbnail;
		private TextView time;
	}
	
	private class NoticeCountReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The first broadcast only sets isFirst; each later one with a positive count reloads
			// from page 1.
			if(isFirst){
				int count = intent.getIntExtra("count", 0);
			    if(count>0){
			    	curPage = 1;
					notification.clear();
					notificationMainList.notifyDataSetChanged();
					notificationListDataTask = new NotificationListDataTask();
					notificationListDataTask.execute(new String[]{"",String.valueOf(curPage),String.valueOf(pageSize)});
			    }
			}else{
				isFirst = true;
			}
		}
	}

}
