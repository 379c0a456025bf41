/*
 * Shows downloads in progress, read with GetDownloadInfos.getStartDownloadInfos, and finished
 * ones, read with selectResult, in two switchable panels, and lets the user pause, resume, delete
 * and open files. Resuming goes through startDownload: the pause record is removed, a DownloadTask
 * reads the download's progress off the main thread, then showProgress puts a bar under the row
 * and setBean hands the download to DownLoadService by intent. Rows are tied to records only
 * through the displayed file name, looked up from a clicked button's parent layout. The static
 * ProgressBars map and DownLoadService.downloaders are shared across screens, and a
 * StringUtil.NEW_BROADCAST broadcast refreshes both lists.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.download.Download;
import com.brarolia.isptg.download.GetDownloadInfos;
import com.brarolia.isptg.service.DownLoadService;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.DeleteDialog;
import com.brarolia.isptg.view.DeleteDownloadedDialog;
import com.brarolia.isptg.vo.DownloadResult;
import com.brarolia.isptg.vo.LoadInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件下载界面。
 * 此界面处理文件的下载、暂停、删除，并显示下载进度等。
 * 
 */
public class DowndloadActivity extends Activity implements OnClickListener,OnItemClickListener {
	/**
	 * onClick switches the two *_show_layout panels so that one is visible and the other gone; the
	 * downloading_layout, downloaded_layout and downloading_layout2 views are the tabs that
	 * trigger the switch.
	 */
	private LinearLayout downloaded_show_layout,downloading_show_layout,downloading_layout,downloaded_layout;//正在下载，下载完成界面
	private LinearLayout downloading_layout2,downloaded_footer_layout;//footer 下载记录按钮
	private ListView downloading_listView,downloaded_listView;//正在下载，下载完成列表
	private View footerView;//footer 是下载记录按钮
	/**
	 * downloadedNum2 lives in the list footer and is only assigned in showListView, so it stays
	 * null until that method has run.
	 */
	private TextView downloadingNum,downloadingNum2,downloadedNum,downloadedNum2,clear;//安钮文本
	private ImageView back;//安钮
	/**
	 * Both lists are replaced by fresh queries after deletes and broadcasts; only the clear action
	 * empties downloadedList in place.
	 */
	private List<DownloadResult> downdingResults,downloadedList;//正在下载和下载完成列表数据
	private Context context;
	private static final String SD_PATH = "/mnt/sdcard/";
	/**
	 * Written by a row's delete listener and read later by that row's dialog buttons, so opening
	 * another row's dialog in between would overwrite it.
	 */
	private DownloadResult downloadResult;//下载类
	private DownLoadAdapter adapter;//适配器
	private DownloadedListAdapter downloadedListAdapter;
	/**
	 * Holds the bar last looked up or created; showProgress and the delete listener both overwrite
	 * it.
	 */
	private ProgressBar bar;
	private DownloadBroadcastReceiver downloadReceiver;
	private IntentFilter filter;
	/**
	 * Static map keyed by download URL, shared by every instance of this screen; it holds the
	 * progress bar added under each downloading row, and onBackPressed and onDestroy empty it so
	 * later visits build new bars.
	 */
	public static Map<String, ProgressBar>ProgressBars=new HashMap<String, ProgressBar>();
	/**
	 * Becomes false only when a newly inflated row is at the last position, so the resume pass in
	 * getView stops after that.
	 */
	private boolean isFirstStart=true;
	private String tag="DowndloadActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context=this;
		setContentView(R.layout.down_main);
		downloaded_show_layout=(LinearLayout)findViewById(R.id.downloaded_show_layout);
		downloading_show_layout=(LinearLayout)findViewById(R.id.downloading_show_layout);
		downloading_layout=(LinearLayout)findViewById(R.id.downloading_layout);
		downloaded_layout=(LinearLayout)findViewById(R.id.downloaded_layout);
		downloading_layout2=(LinearLayout)findViewById(R.id.downloading_layout2);
		downloading_listView=(ListView)findViewById(R.id.downloading_listView);
		downloaded_listView=(ListView)findViewById(R.id.downloaded_listView);
		downloadingNum=(TextView)findViewById(R.id.downloading_num);
		downloadingNum2=(TextView)findViewById(R.id.downloading_num_2);
		downloadedNum=(TextView)findViewById(R.id.downloaded_num);
		back=(ImageView)findViewById(R.id.back);
		clear=(TextView)findViewById(R.id.clear);
		// All five views route to onClick, which switches on the view id.
		downloading_layout.setOnClickListener(this);
		downloaded_layout.setOnClickListener(this);
		downloading_layout2.setOnClickListener(this);
		back.setOnClickListener(this);
		clear.setOnClickListener(this);
		// showListView must run before showListEndView: it inflates the footer that holds
		// downloadedNum2, which showListEndView writes.
		showListView();//显示更新列表
		showListEndView();//更新下载记录
		downloading_show_layout.setVisibility(View.VISIBLE);
		downloaded_show_layout.setVisibility(View.GONE);
		// The receiver is registered here and unregistered in onDestroy.
		downloadReceiver = new DownloadBroadcastReceiver();
		filter = new IntentFilter();
		// Only intents with this action reach DownloadBroadcastReceiver.
		filter.addAction(StringUtil.NEW_BROADCAST);
		registerReceiver(downloadReceiver, filter);
	}
	/**
	 * 下载列表适配器。显示下载文件的列表
	 * 
	 */
	public class DownLoadAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<DownloadResult> data;
		/**
		 * Holds only the item of the latest getView call; the listeners look records up by the
		 * row's displayed name instead.
		 */
		private DownloadResult bean;
		private OnClickListener click;

		public DownLoadAdapter(Context context, List<DownloadResult> data) {
			mInflater = LayoutInflater.from(context);
			this.data = data;
		}

		public void refresh(List<DownloadResult> data) {
			this.data = data;
			DownLoadAdapter.this.notifyDataSetChanged();
		}

		public void setOnclick(OnClickListener click) {
			this.click = click;
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Only a newly inflated row gets its delete listener and the first-pass restart; a recycled
		 * convertView is bound to its new item: the file name, shown again, the buttons by its pause
		 * record, and its progress bar in place of the last item's.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Read first so that both the inflate and the recycle branch bind the current
			// position.
			bean = data.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.down_list_item, null);
				holder = new ViewHolder();
				holder.resouceName = (TextView) convertView
						.findViewById(R.id.tv_resouce_name);
				holder.startDownload = (ImageView) convertView
						.findViewById(R.id.btn_start);
				holder.pauseDownload = (ImageView) convertView
						.findViewById(R.id.btn_pause);

				holder.delete = (ImageView) convertView
						.findViewById(R.id.delete);

				// Set once per inflated row and never rebound, so it finds its record from the
				// name shown at click time rather than from position. If isPause reports the URL,
				// pauseDownload runs on this row before the dialog opens.
				holder.delete.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						LinearLayout layout = (LinearLayout) v
								.getParent();
					
						TextView resouceName= (TextView) layout.findViewById(R.id.tv_resouce_name);
						// Returns null for a name with no record, and then the click does nothing.
						downloadResult = GetDownloadInfos
								.getInstance(DowndloadActivity.this)
								.getDownloadInfoFromName(resouceName.getText().toString());
						if(downloadResult!=null){
							bar =ProgressBars.get(downloadResult.getUrl());
							if (layout != null && !"".equals(layout)) {
								
								
	
								if (GetDownloadInfos
										.getInstance(DowndloadActivity.this)
										.isPause(downloadResult.getUrl())) {
	
									pauseDownload(v);
	
								}
								final LinearLayout downloadingView = (LinearLayout) v
										.getParent();
	
								DeleteDialog.Builder builder = new DeleteDialog.Builder(
										DowndloadActivity.this);
								builder.setMessage(R.string.post_del);
								builder.setTitle(R.string.post_pr);
								builder.setPositiveButton(R.string.post_yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
	
												// Confirming removes the record, the
												// DataListActivity.keyView entry and the file under
												// StringUtil.DWONLOAD_PATH, then re-queries the list
												// so both counters and the adapter match the store.
												GetDownloadInfos.getInstance(
														DowndloadActivity.this)
														.deleteDownloading(
																downloadResult.getUrl());
												DataListActivity.keyView
														.remove(downloadResult
																.getUrl());
	
												String filePath =StringUtil.DWONLOAD_PATH
														+ downloadResult.getFileName();
												File file = new File(filePath);
												file.delete();
	
												downdingResults = GetDownloadInfos
														.getInstance(
																DowndloadActivity.this)
														.getStartDownloadInfos();
												downloadingNum.setText(String.valueOf(downdingResults.size()));
												downloadingNum2.setText(String.valueOf(downdingResults.size()));
												adapter.refresh(downdingResults);
												
												// The progress bar was added to the row's
												// grandparent by showProgress, so it is detached
												// from its current parent explicitly and then
												// dropped from the static map. The bar is looked up
												// again, as another row may have set the field.
												bar = ProgressBars.get(downloadResult.getUrl());
												if(bar!=null){
													LinearLayout layout=(LinearLayout)bar.getParent();
													if(layout!=null){
														layout.removeView(bar); 
													}
												}
												ProgressBars.remove(downloadResult.getUrl());
	
												// The row is hidden in addition to the adapter
												// refresh.
												downloadingView
														.setVisibility(View.GONE);
											}
										});
								builder.setNegativeButton(R.string.post_no,
										new android.content.DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												// Declining restarts this row's download through
												// startDownload on the same button.
												startDownload(v);
											}
										});
	
								Dialog dialog = builder.create();
								// Not cancelable, so the dialog closes only through one of its two
								// buttons, each of which runs its action.
								dialog.setCancelable(false);
								dialog.show();
	
							}
						}

					}
				});
				holder.resouceName.setText(bean.getFileName());
				//只在首次显示列表时，重新启动上次留下的下载项目。
				if (isFirstStart) {
					Log.e(tag, "bean.getUrl()===" + bean.getUrl());
					
					// A URL with a pause record is resumed through startDownload, which removes
					// that record first.
					if (GetDownloadInfos.getInstance(
							DowndloadActivity.this).isPause(
							bean.getUrl())) {
						startDownload(holder.startDownload);
					} else if (DownLoadService.downloaders.containsKey(bean.getUrl())) {
						// 正在下载的项目只加进度条，进度由下载服务更新
						showProgress(new LoadInfo(), bean.getUrl(), holder.startDownload);
					}
					// Example: with three items, the pass runs for newly inflated rows until
					// position 2 is inflated.
					if (data.size() - 1 == position) {
						isFirstStart = false;
					}

				}
				// The holder is stored so the recycle branch below can skip the findViewById
				// calls.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.resouceName.setText(bean.getFileName());
				((View) holder.resouceName.getParent()).setVisibility(View.VISIBLE);
				// Paused rows show start and hide pause; others show pause and hide start.
				boolean paused = GetDownloadInfos.getInstance(DowndloadActivity.this).isPause(bean.getUrl());
				holder.startDownload.setVisibility(paused ? View.VISIBLE : View.GONE);
				holder.pauseDownload.setVisibility(paused ? View.GONE : View.VISIBLE);
				// Relies on the row root being a LinearLayout whose child 1, if present, is a
				// progress bar.
				LinearLayout row = (LinearLayout) convertView;
				ProgressBar pBar = ProgressBars.get(bean.getUrl());
				// Example: a row recycled from URL A holds A's bar at index 1; binding URL B
				// removes it, then adds B's bar if the map holds one.
				if (row.getChildCount() > 1 && row.getChildAt(1) != pBar) {
					row.removeViewAt(1);
				}
				// A view can have only one parent, and addView throws IllegalStateException
				// otherwise, so the bar is detached from any old row first.
				if (pBar != null && pBar.getParent() != row) {
					if (pBar.getParent() != null) {
						((LinearLayout) pBar.getParent()).removeView(pBar);
					}
					// Same full width and 5-pixel height that showProgress uses.
					row.addView(pBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5));
				}
			}

			return convertView;
		}

		/**
		 * Caches the row's views so the recycle branch can rebind without searching.
		 */
		private class ViewHolder {
			public TextView resouceName;
			public ImageView startDownload;
			public ImageView pauseDownload;
			public ImageView delete;
		}

		public OnClickListener getClick() {
			return click;
		}

		public void setClick(OnClickListener click) {
			this.click = click;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate always registers the receiver. The bars belong to this screen's rows, so a new
		// screen (after a rotation, or when this one was left without Back) builds its own.
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
		}
		ProgressBars.clear();
		} 
	@Override
	public void onBackPressed() {
		// The map is also cleared in onDestroy; clearing here empties it before the screen
		// finishes.
		ProgressBars.clear();
		super.onBackPressed();
	
	}
	@Override
	public void onClick(View v) {
		// Every panel case sets both panels, so the two are never visible together.
		switch (v.getId()) {
		case R.id.downloading_layout:
			//显示更新列表
			downloading_show_layout.setVisibility(View.VISIBLE);
			downloaded_show_layout.setVisibility(View.GONE);
			// Both counters are refreshed from the current lists whenever the downloading tab is
			// shown.
			downloadingNum2.setText(String.valueOf(downdingResults.size()));
			downloadedNum2.setText(String.valueOf(downloadedList.size()));
			break;
		case R.id.downloading_layout2:
			//如果下载完成隐藏，再次点击显示
			if(downloading_show_layout.getVisibility()==View.VISIBLE){
				downloading_show_layout.setVisibility(View.GONE);
				downloaded_show_layout.setVisibility(View.VISIBLE);
				downloaded_listView.setVisibility(View.GONE);
			}else{
				downloading_show_layout.setVisibility(View.GONE);
				downloaded_show_layout.setVisibility(View.VISIBLE);
				
			}
			break;
		// The footer always opens the finished panel with its list expanded.
		case R.id.downloaded_footer_layout:
			//显示下载完成列表
			downloading_show_layout.setVisibility(View.GONE);
			downloaded_show_layout.setVisibility(View.VISIBLE);
			downloaded_listView.setVisibility(View.VISIBLE);
			break;
		case R.id.downloaded_layout:
			//如果下载完成隐藏，再次点击显示
			if(downloaded_show_layout.getVisibility()==View.VISIBLE&&downloaded_listView.getVisibility()==View.VISIBLE){
				downloading_show_layout.setVisibility(View.GONE);
				downloaded_show_layout.setVisibility(View.VISIBLE);
				downloaded_listView.setVisibility(View.GONE);
			}else{
				downloading_show_layout.setVisibility(View.GONE);
				downloaded_show_layout.setVisibility(View.VISIBLE);
				downloaded_listView.setVisibility(View.VISIBLE);
				//显示更新列表
				downloadedNum.setText(String.valueOf(downloadedList.size()));
			}
			break;
		case R.id.back:
			this.onBackPressed();
			break;
		//清除资源列表种的下载标志，下载记录清空，下载资源物理删除。
		case R.id.clear:
			// The dialog is only offered when at least one finished record exists; its message
			// embeds the count.
			if(downloadedList!=null&&!"".equals(downloadedList)&&downloadedList.size()>0){
				// Final so the confirm listener can read builder.isChecked() when it runs.
				final DeleteDownloadedDialog.Builder builder = new DeleteDownloadedDialog.Builder(this);
			    builder.setMessage(getString(R.string.clear_downloaded_message_01)
			    		+ downloadedList.size()
			    		+ getString(R.string.clear_downloaded_message_02));
				builder.setTitle(R.string.clear_downloaded_title);
				builder.setPositiveButton(R.string.post_yes,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
						 // keyView is cleared only once the clearing is confirmed.
						 if(DataListActivity.keyView!=null){
							 DataListActivity.keyView.clear();
						 }
						 // Records go first; the loop below still has the file names because
						 // downloadedList is held in memory.
						 GetDownloadInfos.getInstance(DowndloadActivity.this).deleteAll();
						 // Files are deleted only when builder.isChecked() is true; otherwise only
						 // the records and keyView entries go.
						 if(builder.isChecked()){
						   for(DownloadResult downloaded:downloadedList){
								String filePath = StringUtil.DWONLOAD_PATH+downloaded.getFileName();
								File file = new File(filePath);
								file.delete();
						   }
						 }
						 // Clearing in place is enough to redraw, because downloadedListAdapter
						 // holds this same list object from showListEndView.
						 downloadedList.clear();
						 downloadedListAdapter.notifyDataSetChanged();
						 downloadedNum2.setText(String.valueOf(downloadedList.size()));
						 downloadedNum.setText(String.valueOf(downloadedList.size()));
					}
				});
				builder.setNegativeButton(R.string.post_no,new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				Dialog dialog = builder.create();
				dialog.setCancelable(false);
				dialog.show();
				
				
				
			}
			break;
		
		}
		
	}
	/**
	 * 显示下载列表
	 * 
	 */
	private void showListView(){
		// Re-queried each call, so the counters and adapter reflect the store at this moment.
		downdingResults = GetDownloadInfos.getInstance(DowndloadActivity.this)
				.getStartDownloadInfos();
		// The footer is added only once, even if this method runs again, and before setAdapter,
		// which older Android versions require for footers.
		if(downloading_listView.getFooterViewsCount()==0){
			footerView = 
					LayoutInflater.from(this).inflate(R.layout.download_footer, null, false);
			downloaded_footer_layout=(LinearLayout)footerView.findViewById(R.id.downloaded_footer_layout);
			downloadedNum2=(TextView)footerView.findViewById(R.id.downloaded_num_2);
			downloaded_footer_layout.setOnClickListener(this);
			downloading_listView.addFooterView(footerView);
			
			
		}
		downloadingNum.setText(String.valueOf(downdingResults.size()));
		downloadingNum2.setText(String.valueOf(downdingResults.size()));
		// A new adapter is made on each call rather than refreshing the existing one.
		adapter = new DownLoadAdapter(DowndloadActivity.this, downdingResults);
		downloading_listView.setAdapter(adapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 indexes downloadedList directly, since downloaded_listView has no header views
		// added.
		final DownloadResult object = downloadedList.get(arg2);
		// Takes the extension, dot included, from the URL: for a URL ending in report.pdf this
		// gives ".pdf"; the URL must contain a dot, or substring(-1) throws.
		String fileType = object.getUrl()
				.substring(object.getUrl().lastIndexOf("."));
		String filePath =StringUtil.DWONLOAD_PATH+object.getFileName();
        openAs(fileType,filePath);
	}
	/**
	 * 下载完成列表适配器
	 * 
	 */
	private class DownloadedListAdapter extends BaseAdapter {
		private List<DownloadResult> list;

		public DownloadedListAdapter(List<DownloadResult> selectResult) {
			list = selectResult;
		}

		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public int getViewTypeCount() {
			// All rows use one layout, download_list_item.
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
			final DownloadResult object = list.get(position);
			LayoutInflater inflater = LayoutInflater.from(DowndloadActivity.this);
			ViewHolder2 holder = null;
				if(convertView==null){
					holder = new ViewHolder2();
					 convertView = inflater.inflate(R.layout.download_list_item, null);
					 holder.text=(TextView)convertView.findViewById(R.id.text);
					 holder.delete=(ImageView)convertView.findViewById(R.id.delete);
					 convertView.setTag(holder);
				}else{
			
					 holder = (ViewHolder2)convertView.getTag();
				}
				
				// Re-set on every bind so the listener captures the current item; a recycled row
				// would otherwise delete the item it showed before.
				holder.delete.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v){
						DeleteDialog.Builder builder = new DeleteDialog.Builder(DowndloadActivity.this);
						builder.setMessage(R.string.post_del);
						builder.setTitle(R.string.post_pr);
						builder.setPositiveButton(R.string.post_yes,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Deletes the record, then the file, then re-queries and replaces
								// the adapter so the counters and list match.
								GetDownloadInfos.getInstance(DowndloadActivity.this).delete(object.getUrl());
								String filePath =StringUtil.DWONLOAD_PATH+object.getFileName();
								File file = new File(filePath);
								file.delete();
								downloadedList=GetDownloadInfos.getInstance(DowndloadActivity.this).selectResult();
								downloadedNum.setText(String.valueOf(downloadedList.size()));
								downloadedNum2.setText(String.valueOf(downloadedList.size()));
								DowndloadActivity.this.downloadedListAdapter=new DownloadedListAdapter(downloadedList);
								downloaded_listView.setAdapter(downloadedListAdapter);
								
							}
						});
						
						builder.setNegativeButton(R.string.post_no,new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
		
							}
						});
						Dialog dialog = builder.create();
						dialog.setCancelable(false);
						dialog.show();
						
					}
					
				});
				holder.text.setText(object.getFileName());
			return convertView;
		}

		
	}
	/**
	 * Caches the text and delete views of a finished row.
	 */
	private final class ViewHolder2 {
		private TextView text;	
        private ImageView delete;
    }
	/**
	 * 调用可以打开文件的程序
	 * 
	 */
	private void openAs(String fileType,String filePath){
		// fileType is the extension with its dot; each FunctionUtil check picks a MIME type for an
		// ACTION_VIEW intent. ActivityNotFoundException is caught, with a toast, only in the
		// Excel, PowerPoint, Word, PDF and HTML branches.
		if (FunctionUtil.isVideo(fileType)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Uri.parse of a plain path yields a URI without a scheme, whereas the photo and
			// document branches use Uri.fromFile, which gives a file URI.
			intent.setDataAndType(Uri.parse(filePath), "video/*");
			startActivity(intent);
		}  else if (FunctionUtil.isPhoto(fileType)){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.fromFile(new File(filePath));
			intent.setDataAndType(uri, "image/*");
			startActivity(intent);
		} else if (FunctionUtil.isMusic(fileType)){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(filePath), "audio/*");
			startActivity(intent);
		} else if(FunctionUtil.isDocument(fileType)){
			Uri uri = Uri.fromFile(new File(filePath));
			if (FunctionUtil.isTxtOfDoc(fileType)){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "text/plain");
				startActivity(intent);
			} else if (FunctionUtil.isXlsOfDoc(fileType)) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/vnd.ms-excel");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					setToastInfo();
				}
			} else if (FunctionUtil.isPPtOfDoc(fileType)) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					setToastInfo();
				}
			} else if (FunctionUtil.isWordOfDoc(fileType)) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/msword");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					setToastInfo();
				}
			} else if(FunctionUtil.isPdfOfDoc(fileType)) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					intent.setDataAndType(uri, "application/pdf"); 
					intent.addCategory(Intent.CATEGORY_DEFAULT); 
					startActivity(intent); 
				} catch (ActivityNotFoundException e) {
					setToastInfo();
				}
			} else if (FunctionUtil.isHtmlOfDoc(fileType)){
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "text/html");
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					setToastInfo();
				}
			} else {
				setToastInfo();
			}

		} else {
			setToastInfo();
		}
	
	}
	
	/**
	 * One long toast shared by every type that cannot be opened.
	 */
	private void setToastInfo() {
		Toast.makeText (DowndloadActivity.this, "不识别的文件类型", Toast.LENGTH_LONG).show();
	}

	//开始下载，调用多线程下载。
	public void startDownload(View v) {
		String resouceName = ((TextView) ((LinearLayout) v.getParent())
				.findViewById(R.id.tv_resouce_name)).getText().toString();
		DownloadResult result = GetDownloadInfos.getInstance(DowndloadActivity.this)
				.getDownloadInfoFromName(resouceName);
		if(result!=null){
			String urlstr=result.getUrl();
			String localfile=result.getFilePath();
			boolean isDeleted=GetDownloadInfos.getInstance(DowndloadActivity.this).deletePauseDown(urlstr);
			if(isDeleted){
				// Sent as a String because every DownloadTask parameter is a String;
				// doInBackground parses it back. Parameter order is URL, local file, thread count,
				// name.
				String threadcount="4";
				DownloadTask downloadTask=new DownloadTask(v);
				downloadTask.execute(urlstr,localfile,threadcount,resouceName);
				
			}
			
		}
		
	
	}
	/**
	 * 加入下载后台服务，下载完成后用广播接收器提示下载完成。
	 * 
	 */
	private void setBean(String url,String filename,String filepath) {
		// 加入下载服务
		DownloadResult bean = new DownloadResult();
		bean.setUrl(url);
		bean.setFileName(filename);
		bean.setFilePath(filepath);
		Intent intent1 = new Intent(StringUtil.INTENAL_ACTION_3);
		intent1.putExtra("bean", bean);
		intent1.setClass(DowndloadActivity.this, DownLoadService.class);
		startService(intent1);
	}
	
	/**
	 * 显示多线程下载进度条
	 * 
	 */
	private void showProgress(LoadInfo loadInfo,String url,View v) {
		Log.d(tag, "showProgress===="+url);
		// The URL has to pass isDownloadUnfinished both raw and URL-encoded before a bar is
		// shown. If only the raw form passes, the row is hidden instead; if the raw form fails,
		// nothing happens.
		boolean unfinished=GetDownloadInfos.getInstance(context).isDownloadUnfinished(url);
		if(unfinished){
			String urlEndcode=FunctionUtil.urlEncode(url);
			boolean encodedUnfinished=GetDownloadInfos.getInstance(context).isDownloadUnfinished(urlEndcode);
			if(encodedUnfinished){
				// An existing bar for the URL is reused, so a row never gets a second bar added.
				this.bar =ProgressBars.get(url);
				if(bar==null){
					this.bar = new ProgressBar(DowndloadActivity.this,
							null,
							android.R.attr.progressBarStyleHorizontal);
					// Percent example: complete 2,500,000 of fileSize 10,000,000 gives
					// 2,500,000*100/10,000,000 = 25; the 100L keeps the product in long. With
					// fileSize 0 the bar keeps its default max and progress.
					if (loadInfo.getFileSize() != 0) {
						bar.setMax(100);
						bar.setProgress((int) (loadInfo.getComplete() * 100L / loadInfo
								.getFileSize()));
					}
					Log.e("url********", url);
					ProgressBars.put(url, bar);
					// Full width and a height of 5 pixels; the bar is added
					// to the row's grandparent layout, beneath the row's buttons.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 5);
					((LinearLayout) ((LinearLayout) v.getParent())
							.getParent()).addView(bar, params);
				}
				
			}else{
				((LinearLayout) v.getParent())
						.setVisibility(View.GONE);
			}
			
		}
		
		
	}
	
	/**
	 * doInBackground runs off the main thread, while onPreExecute and onPostExecute run on it, so
	 * the buttons swap before the read and the bar and service start come after.
	 */
	class DownloadTask extends AsyncTask<String,Integer,LoadInfo>{
		Download downloader=null;
		View v=null;
		String urlstr=null;
		String filename=null;
		String localfile=null;
		
     public DownloadTask(View v){
    	 this.v=v;
     }
		@Override
		protected void onPreExecute() {
			// The buttons swap at once, before any progress is read.
			ImageView btn_start = (ImageView) ((View) v
					.getParent()).findViewById(R.id.btn_start);
			ImageView btn_pause = (ImageView) ((View) v
					.getParent()).findViewById(R.id.btn_pause);
			btn_start.setVisibility(View.GONE);
			btn_pause.setVisibility(View.VISIBLE);
		}

		@Override
		protected LoadInfo doInBackground(String... params) {
			urlstr=params[0];
			localfile=params[1];
		    int threadcount=Integer.parseInt(params[2]);
		    filename=params[3];
			   // The Download instance is reused from the service's static map keyed by URL. A new
			   // one only reads the progress and stays out of the map, so the service creates the
			   // one that runs, with the service's Handler.
			   downloader = DownLoadService.downloaders.get(urlstr);
				if (downloader == null) {
					downloader = new Download(urlstr, localfile,
							threadcount, DowndloadActivity.this, mHandler);
				}
				downloader.isdownloading();
			// Its result becomes the LoadInfo handed to onPostExecute.
			return downloader.getDownloaderInfors();
		}
		
		@Override
		protected void onPostExecute(LoadInfo loadInfo) {
			// A null LoadInfo adds no bar and does not start the service, leaving the buttons in
			// their paused-off state.
			if (loadInfo != null) {
				showProgress(loadInfo, urlstr, v);
				setBean(urlstr, filename,localfile);
			}
			
		}
		
	}
	
	//暂停下载实现。
	public void pauseDownload(View v) {
		String resouceName = ((TextView) ((LinearLayout) v.getParent())
				.findViewById(R.id.tv_resouce_name)).getText().toString();
		DownloadResult result = GetDownloadInfos.getInstance(DowndloadActivity.this)
				.getDownloadInfoFromName(resouceName);
		if(result!=null){
			String urlstr=result.getUrl();
			// No downloader runs for this URL when the download stopped with the app; the pause
			// record alone lets startDownload start it again.
			Download downloader = DownLoadService.downloaders.get(urlstr);
			if (downloader != null) {
				downloader.pause();
			}

			ImageView btn_start = (ImageView) ((View) v
					.getParent()).findViewById(R.id.btn_start);
			ImageView btn_pause = (ImageView) ((View) v
					.getParent()).findViewById(R.id.btn_pause);
		
			btn_pause.setVisibility(View.GONE);
			btn_start.setVisibility(View.VISIBLE);
	       // Added after the buttons swap; startDownload later removes this record before
	       // resuming.
	       GetDownloadInfos.getInstance(DowndloadActivity.this).addPauseDown(urlstr);
		}
		

		
	}

	/**
	 * Bound to the looper of the thread that builds the activity; its handleMessage ignores every
	 * message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};
	/**
	 * 更新广播信息的接收
	 * 
	 */
	private class DownloadBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("DownloadBroadcastReceiver", "DownloadBroadcastReceiver=====");
			// A broadcast without the "complete" extra counts as complete, because the default is
			// true.
			boolean complete = intent.getBooleanExtra("complete", true);
			if (complete) {
				downdingResults = GetDownloadInfos.getInstance(DowndloadActivity.this).getStartDownloadInfos();
				downloadingNum.setText(String.valueOf(downdingResults.size()));
				downloadingNum2.setText(String.valueOf(downdingResults.size()));
				adapter.refresh(downdingResults);
				// Also rebuilds the finished list, since a completed download moves there.
				showListEndView();
			}

		}
	}
	/**
	 * 下载记录的列表集合
	 * 
	 */
	private void showListEndView() {
		// Each call makes a new adapter on a fresh list and sets this screen again as item click
		// listener.
		downloadedList = GetDownloadInfos.getInstance(this).selectResult();
		downloadedNum.setText(String.valueOf(downloadedList.size()));
		downloadedNum2.setText(String.valueOf(downloadedList.size()));
	    downloadedListAdapter=new DownloadedListAdapter(downloadedList);
	    downloaded_listView.setAdapter(downloadedListAdapter);
		downloaded_listView.setOnItemClickListener(this);
		

	}
		
	
	

}
