/*
 * Shows the paged replies to one announcement and lets the user post a new one. newInstance stores
 * id and title in the arguments, and onCreate reads them and builds the progress dialog.
 * onCreateView wires the XListView and the send button, and onActivityCreated binds the adapter to
 * the reply list and starts loading page 1. AnnouncementDetialPostTask fetches page curPage of
 * pageSize replies and appends them to that list. onRefresh, onLoadMore and a successful post each
 * move curPage and start a new task. ReleaseDataTask sends the typed reply, and the header text
 * comes from the StringUtil statics that the detail fragment fills.
 */
package com.brarolia.isptg.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.ProgressBarDialog;
import com.brarolia.isptg.view.XListView;
import com.brarolia.isptg.vo.Announcementreply;

import java.util.ArrayList;

public class AnnouncementDetialPostFragment extends Fragment implements XListView.IXListViewListener, View.OnClickListener {
	
	/**
	 * The activity this fragment is attached to, set in onCreate.
	 */
	private Context mContext;
	private View view;
	/**
	 * This is the 1-based page number sent to the query. onRefresh and a successful post set it to
	 * 1, onLoadMore raises it, and a failed page lowers it again.
	 */
	private int curPage = 1;
	/**
	 * A page shorter than this counts as the last one.
	 */
	private int pageSize = 10;
	private TextView no_result;
	private TextView title;
	private TextView time;
	private TextView source;
	private AlertDialog alerdDialog;
	/**
	 * The adapter holds this same list object. Tasks append to it, refresh and post clear it, and
	 * each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<Announcementreply> announcementreply;
	private AnnouncementDetialPostAdapter announcementDetialPostTaskAdapter;
	private AnnouncementDetialPostTask announcementDetialPostTask;
	private XListView announcementDetialPost;
	/** This fragment's announcement, from the arguments that newInstance fills. */
	private String antId;
	private String antTitle;
	private ProgressBarDialog progressDialog;
	private TextView mMessage;
	/**
	 * This is scratch state written and read only within one getView call.
	 */
	private String createTime;
	private Button release_btn;
	private EditText comment_content;
	private ReleaseDataTask releaseDataTask;
	/**
	 * It is reassigned to each row's WebView settings in getView.
	 */
	private WebSettings webFunctionSettings;
	private ProgressBar progressBar;// 进度条
	
	
	
	/*
	 * 实例化对象
	 */
	public static AnnouncementDetialPostFragment newInstance(Context c, String  antId,String antTitle) {
		AnnouncementDetialPostFragment newFragment = new AnnouncementDetialPostFragment();
		Bundle bundle = new Bundle();
		bundle.putString("antId", antId);
		bundle.putString("antTitle", antTitle);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		antId = getArguments().getString("antId");
		antTitle = getArguments().getString("antTitle");
		// The dialog is built in onCreate, before any view exists, and mMessage comes from the
		// dialog's layout.
		progressDialog = new ProgressBarDialog(mContext,R.layout.layout_dialog, R.style.Theme_dialog);
		mMessage = (TextView) progressDialog.findViewById(R.id.message);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.announcement_details_post, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		no_result=(TextView) view.findViewById(R.id.no_result);
		announcementDetialPost = (XListView) view.findViewById(R.id.forumPostView);
		comment_content=(EditText) view.findViewById(R.id.comment_content);
		release_btn=(Button) view.findViewById(R.id.release_btn);
		source=(TextView) view.findViewById(R.id.source);
		time=(TextView) view.findViewById(R.id.time);
		title=(TextView) view.findViewById(R.id.title);
		// Pull-to-load-more is enabled, and pull and load events come back to onRefresh and
		// onLoadMore on this fragment.
		announcementDetialPost.setPullLoadEnable(true);
		announcementDetialPost.setXListViewListener(this);
		release_btn.setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is created before the first task, because onPostExecute appends to it.
		announcementreply = new ArrayList<Announcementreply>();
		announcementDetialPostTaskAdapter = new AnnouncementDetialPostAdapter(
				announcementreply, mContext);
		announcementDetialPost
				.setAdapter(announcementDetialPostTaskAdapter);
		announcementDetialPostTask = new AnnouncementDetialPostTask();
		// The arguments are only informational; doInBackground reads curPage, pageSize and antId
		// from fields.
		announcementDetialPostTask.execute(antId, curPage + "", pageSize
				+ "");
	}

	private class AnnouncementDetialPostTask extends
			AsyncTask<String, String, ArrayList<Announcementreply>> {
		
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			// Page 1 hides the footer while it loads, and later pages show it as the load-more
			// indicator.
			if(curPage==1){
				announcementDetialPost.hideFootView();
			}else{
				announcementDetialPost.showFootView();
			}
		}
		@Override
		protected ArrayList<Announcementreply> doInBackground(
				String... params) {
			return QueryUtil
					.queryAnnouncementreplylist(antId, curPage, pageSize);
		}

		@Override
		protected void onPostExecute(final ArrayList<Announcementreply> result) {
			progressBar.setVisibility(View.GONE);
			// The header shows whatever the StringUtil statics hold at this moment, which is null
			// once the detail fragment's onDestroy has run.
			source.setText(StringUtil.SOURCE);
			title.setText(StringUtil.TITLE);
			time.setText(StringUtil.TIME);
			if (result != null && !"".equals(result)) {
				// With pageSize 10, a page of 7 ends paging: the footer is hidden and
				// setIsLoad(false) is called. A full page of 10 keeps load-more on even if no
				// further page exists.
				if(result.size() < pageSize){// 如果返回的集合数小于每页条数则隐藏加载更多按钮
					announcementDetialPost.hideFootView();
					announcementDetialPost.setIsLoad(false);
				}else{
					announcementDetialPost.showFootView();
					announcementDetialPost.setIsLoad(true);
				}
				announcementreply.addAll(result);
				// The size is checked after appending. An empty page 1 shows no_result, while an
				// empty later page keeps the rows already loaded.
				if(announcementreply.size()==0){
					no_result.setVisibility(View.VISIBLE);
					announcementDetialPost.setVisibility(View.GONE);
				}else{
					no_result.setVisibility(View.GONE);
					announcementDetialPost.setVisibility(View.VISIBLE);
					announcementDetialPostTaskAdapter.notifyDataSetChanged();// 通知数据发生变化刷新界面
				}
			} else {
				// A null result, meaning the query failed, lands here, and rows loaded earlier
				// stay in the list.
				no_result.setVisibility(View.VISIBLE);
				announcementDetialPost.hideFootView();
				FunctionUtil.showToast(mContext);
				// For example, load-more moved curPage from 2 to 3 and page 3 failed. The page
				// goes back to 2, so the next onLoadMore asks for 3 again.
				if (curPage > 1) {// 加载失败的页下次重新加载
					curPage--;
				}
			}
			// Both the refresh and the load-more indicators are stopped, on success and on failure
			// alike.
			onLoad();
		}
	}
    /*
	 * 回复显示的适配器
	 */
	private class AnnouncementDetialPostAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private ArrayList<Announcementreply> list;

		/**
		 * The adapter keeps the fragment's list reference, so rows added or cleared there appear
		 * after notifyDataSetChanged.
		 */
		public AnnouncementDetialPostAdapter(ArrayList<Announcementreply> list,
				Context context) {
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
			// The row id is simply the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final Announcementreply object = list.get(position);
			// A new row is inflated and its three child views are cached in a ViewHolder tag. A
			// recycled row reads the tag back instead of searching again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.announcement_post_item,
						null);
				holder.content = (WebView) convertView
						.findViewById(R.id.content);
				holder.creatime = (TextView) convertView
						.findViewById(R.id.creatime);
				holder.username = (TextView) convertView
						.findViewById(R.id.username);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The same WebView settings as the detail page are applied on every bind, to new and
			// recycled rows alike.
			webFunctionSettings = holder.content.getSettings();
			webFunctionSettings.setAllowFileAccess(false);
			webFunctionSettings.setBuiltInZoomControls(false);
			webFunctionSettings.setUseWideViewPort(false);
			webFunctionSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			holder.username.setText(object.getUsername());
			createTime = object.getCreatime();
			// Guards against an empty or literal "null" timestamp before parsing; then the row
			// shows no time.
			if (createTime != null && !"".equals(createTime)
					&& !"null".equals(createTime)) {
				holder.creatime.setText(FunctionUtil.timeFormat3(Long
						.parseLong(createTime)));
			} else {
				holder.creatime.setText("");
			}
			 // The reply's HTML is loaded with a null base URL, so relative links in it have no
			 // base to resolve against.
			 holder.content.loadDataWithBaseURL(null, object.getContent(), "text/html", "utf-8",null);
		
			return convertView;
		}

	}

	private final class ViewHolder {
		private TextView creatime,username;
		private WebView content;
	}
	private void onLoad() {
		announcementDetialPost.stopRefresh();
		announcementDetialPost.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		curPage =1;
		// Resets to page 1 and empties the list before the request, so the appended result
		// replaces the old rows; a load-more still running is cancelled, or it would append too.
		if (announcementDetialPostTask != null) {
			announcementDetialPostTask.cancel(true);
		}
		announcementreply.clear();
		announcementDetialPostTaskAdapter.notifyDataSetChanged();
		announcementDetialPostTask = new AnnouncementDetialPostTask();
		announcementDetialPostTask.execute(antId, curPage + "", pageSize
				+ "");		
	}

	@Override
	public void onLoadMore() {
		// Increments before the request; a failed page is stepped back, so the next load-more asks
		// for it again.
		curPage++;
		announcementDetialPostTask = new AnnouncementDetialPostTask();
		announcementDetialPostTask.execute(antId,curPage+"",pageSize+"");	
	}

	/**
	 * The alert is built once and reused, with only its message changing. The OK button just
	 * closes it, and back press does not.
	 */
	private void showDialogMsg(String msg) {
		if (alerdDialog == null) {
			alerdDialog = new AlertDialog.Builder(mContext).setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
		}
		alerdDialog.setMessage(msg);
		alerdDialog.show();
	}
	/*
	 * 按钮监听事件
	 */
	@Override
	public void onClick(View v) {
		// The keyboard is hidden first. The reply is sent only if the trimmed text is non-empty,
		// so whitespace-only input gets the content_nulls toast.
		if (v == release_btn) {
			inputManager(mContext, comment_content);
			if (!"".equals(comment_content.getText().toString().trim())) {
				releaseDataTask = new ReleaseDataTask();
				releaseDataTask.execute();
			} else {
				Toast.makeText(mContext, R.string.content_nulls, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
    /*
     * 发布评论方法
     */
	private class ReleaseDataTask extends
			AsyncTask<String, String, Boolean> {
		@Override
		protected void onPreExecute() {
			mMessage.setText(AnnouncementDetialPostFragment.this.getString(R.string.issue_loading));
			// Dismissing the dialog from any path cancels the send.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	
				@Override
				public void onDismiss(DialogInterface dialog) {
					releaseDataTask.cancel(true);
					
				}
			});
			if(!progressDialog.isShowing()){
			progressDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The text is sent as typed, untrimmed, with the announcement id, the title and the
			// current time formatted by timeFormat1. The EditText is read on the background
			// thread.
			return QueryUtil
					.sendAnnouncement(
							antId,
							antTitle,
							comment_content.getText() + "",
							FunctionUtil.timeFormat1(System.currentTimeMillis()));
		}

		@Override
		protected void onProgressUpdate(String... values) {

		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Boolean result) {
			// The outcome is handled only if the dialog is still showing when the send finishes.
			if (progressDialog != null && progressDialog.isShowing() ) {
	            progressDialog.dismiss();
			// On success the input is cleared, and the list is emptied and reloaded from page 1,
			// the same reset onRefresh performs.
			if (result) {
				comment_content.setText("");
				showDialogMsg(AnnouncementDetialPostFragment.this.getString(R.string.issue_sucsess));
				curPage = 1;
				announcementreply.clear();
				announcementDetialPostTaskAdapter.notifyDataSetChanged();
				announcementDetialPostTask = new AnnouncementDetialPostTask();
				announcementDetialPostTask.execute(antId, curPage + "", pageSize
						+ "");				
			} else {
				showDialogMsg(AnnouncementDetialPostFragment.this.getString(R.string.issue_fail));
			}
		}
			
		}
	}
	/*
	 * 隐藏软键盘
	 */
	public void inputManager(Context context, EditText text) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// isActive() tells whether an input method is active. HIDE_NOT_ALWAYS leaves the keyboard
		// up if it was shown with SHOW_FORCED.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(text.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
