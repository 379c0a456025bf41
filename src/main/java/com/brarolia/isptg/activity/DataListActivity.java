/*
 * Shows a paged list of downloadable resources for the category id passed in the starting intent,
 * and downloads an entry when its icon is tapped. Pages load on AsyncTasks through QueryUtil,
 * either the whole list or a keyword search, and each page is appended to dataAll, which the
 * adapter shows. Both tasks read the fields curPage, serarchKey and id directly, so those fields
 * must be set before a task starts. A download tap checks the network, may ask for confirmation,
 * then hands a DownloadResult to DownLoadService and raises the shown count through mHandler. The
 * static keyView map records addresses already started, so each one is started only once.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.download.GetDownloadInfos;
import com.brarolia.isptg.service.DownLoadService;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.DeleteDialog;
import com.brarolia.isptg.view.ProgressBarDialog;
import com.brarolia.isptg.view.XListView;
import com.brarolia.isptg.vo.DownloadResult;
import com.brarolia.isptg.vo.Informationdown;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 资源下载列表
 */
public class DataListActivity extends Activity implements XListView.IXListViewListener,
		View.OnClickListener {
	private TextView title_txt, mMessage;
	/**
	 * Static, so it is shared by every instance of this activity. The key is the URL-encoded
	 * address and the value is the row's download icon. Nothing here removes entries, so tapping
	 * an address a second time only shows the "already exists" toast.
	 */
	public static HashMap<String, View> keyView = new HashMap<String, View>();
	private ProgressBarDialog progressDialog;
	private TextView no_result;// 搜索无结果
	private DataListDataTask dataListDataTask;
	private DataSearchListDataTask dataSearchListDataTask;
	private Context context;
	private ImageView back, searchBtn, enterDownload;
	private EditText textView_search;
	/**
	 * Number of the page being loaded, starting at 1. Both tasks' doInBackground read it from
	 * here, not from their execute arguments.
	 */
	private int curPage = 1;
	/**
	 * A page that returns fewer rows than this is treated as the last page.
	 */
	private int pageSize = 10;
	private ArrayList<Informationdown> dataAll;
	private DataListAdapter dataListAdapter;
	private XListView informationdownList;// 资源下载列表
	/**
	 * serarchKey null means whole-list mode. Any non-null value, even an empty string, means
	 * search mode, and onLoadMore then loads more search results.
	 */
	private String titleName, serarchKey, id;

	/**
	 * Created on the main thread, so its messages are handled there. For what 1, msg.obj is the
	 * tapped icon; going two parents up reaches the row layout, whose download_num text is raised
	 * by one.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: {
				ImageView v = (ImageView) msg.obj;
				LinearLayout mParentView = (LinearLayout) v.getParent()
						.getParent();
				TextView mCountTextView = (TextView) mParentView
						.findViewById(R.id.download_num);
				// The text must be a plain integer or valueOf throws. For example, "7" becomes 8
				// and is shown as "8".
				int count = Integer.valueOf(mCountTextView.getText().toString()) + 1;
				mCountTextView.setText(count + "");
			}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_list);
		context = this;
		// One dialog is shared by both tasks; mMessage is its text view and shows the loading
		// hint.
		progressDialog = new ProgressBarDialog(this, R.layout.layout_dialog,
				R.style.Theme_dialog);
		mMessage = (TextView) progressDialog.findViewById(R.id.message);
		title_txt = (TextView) findViewById(R.id.title_txt);
		informationdownList = (XListView) findViewById(R.id.listView);
		no_result = (TextView) findViewById(R.id.no_result);
		back = (ImageView) findViewById(R.id.back);
		searchBtn = (ImageView) findViewById(R.id.searchBtn);
		textView_search = (EditText) findViewById(R.id.textView_search);
		enterDownload = (ImageView) findViewById(R.id.enter_download);

		back.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		enterDownload.setOnClickListener(this);
		Intent intent = getIntent();
		titleName = intent.getStringExtra("titleName");
		id = intent.getStringExtra("id");
		title_txt.setText(titleName);
		dataAll = new ArrayList<Informationdown>();
		dataListAdapter = new DataListAdapter(dataAll);
		informationdownList.setAdapter(dataListAdapter);
		// The first page loads at once. After it, more pages come from pull-to-refresh and
		// load-more through the listener set below.
		curPage = 1;
		dataListDataTask = new DataListDataTask();
		dataListDataTask.execute(id, curPage + "", pageSize + "");

		// 设置可下拉加载
		informationdownList.setPullLoadEnable(true);
		// 设置下拉加载接口
		informationdownList.setXListViewListener(this);
	}

	/**
	 * 启动下载服务
	 * 
	 * @param object
	 *            数据资源对象
	 */
	private void setDownLoadBean(Informationdown object) {
		// Copies the address, name and save path into the bean. The bean is passed as extra "bean"
		// to DownLoadService, which is set as an explicit class, so the action string goes along
		// with the intent.
		DownloadResult bean = new DownloadResult();
		bean.setUrl(object.getAddress());
		bean.setFileName(object.getName());
		bean.setFilePath(object.getSavePath());
		Intent intent = new Intent(StringUtil.INTENAL_ACTION_3);
		intent.putExtra("bean", bean);
		intent.setClass(DataListActivity.this, DownLoadService.class);
		startService(intent);
	}

	/**
	 * 开始下载列表文件
	 * 
	 * @param download_img
	 *            下载图片对象
	 * @param object
	 *            数据资源对象
	 */
	private void downLoad(final ImageView download_img,
			final Informationdown object, View v) {
		FunctionUtil.inputManager(DataListActivity.this, download_img);// 隐藏虚拟盘
		// Checks only the encoded address, the same form stored just below.
		if (keyView.containsKey(FunctionUtil.urlEncode(object.getAddress()))) {
			Toast.makeText(context, "下载列表文件已存在", 5000).show();
		} else {
			// The address is stored before the isDownload checks, so it stays marked even when
			// those checks then refuse the download.
			keyView.put(FunctionUtil.urlEncode(object.getAddress()),
					download_img);
			// The download goes ahead only if isDownload is true for both the raw address and its
			// URL-encoded form. Otherwise the same "already exists" toast is shown.
			boolean canDownload = GetDownloadInfos.getInstance(context)
					.isDownload(object.getAddress());
			if (canDownload) {
				String url = FunctionUtil.urlEncode(object.getAddress());
				boolean canDownloadEncoded = GetDownloadInfos.getInstance(context)
						.isDownload(url);
				if (canDownloadEncoded) {
					// Starting the service and calling QueryUtil.addDownloadCOunt both run on a
					// separate thread, off the main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							setDownLoadBean(object);
							QueryUtil.addDownloadCOunt(object.getId());
						}
					}).start();
					// Raises the model's count so a redrawn row keeps the new number, for example
					// "7" becomes "8". The message then updates the row that is visible now.
					// downtotal must parse as an integer.
					Integer count = Integer.valueOf(object.getDowntotal()) + 1;
					object.setDowntotal(count + "");
					Message message=Message.obtain();
					message.what=1;
					message.obj=v;
					mHandler.sendMessage(message);
					Toast.makeText(context, "开始下载", 5000).show();
				} else {
					Toast.makeText(context, "下载列表文件已存在", 5000).show();
				}
			} else {
				Toast.makeText(context, "下载列表文件已存在", 5000).show();
			}
		}
	}

	/**
	 * 显示下载提示框
	 * 
	 * @param download_img
	 *            下载图片对象
	 * @param object
	 *            数据资源对象
	 */
	private void dialog(final ImageView download_img,
			final Informationdown object, final View v) {
		// Confirmation dialog. Only the positive button calls downLoad; the negative button just
		// closes it.
		DeleteDialog.Builder builder = new DeleteDialog.Builder(this);
		builder.setMessage(R.string.data_list);// 副标题
		builder.setTitle(R.string.post_pr);// 标题

		// 设置确定图标监听
		builder.setPositiveButton(R.string.post_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						downLoad(download_img, object, v);
						dialog.dismiss();
					}
				});

		// 设置取消按钮
		builder.setNegativeButton(R.string.post_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 刷新加载栏目列表
	 */
	@Override
	public void onRefresh() {
		// Refresh starts over at page 1 of the whole list and empties the list first, so old rows
		// are not kept next to the new page, and load-more goes on with the whole list.
		curPage = 1;
		serarchKey = null;
		dataAll.clear();
		dataListAdapter.notifyDataSetChanged();
		dataListDataTask = new DataListDataTask();
		dataListDataTask.execute(id, String.valueOf(curPage), pageSize + "");
	}

	/**
	 * 加载更多栏目信息
	 */
	@Override
	public void onLoadMore() {
		// The page number is raised before the task starts because doInBackground reads curPage
		// from the field, not from the execute arguments. After a search the next page is the
		// search's.
		curPage++;
		if (serarchKey != null) {
			dataSearchListDataTask = new DataSearchListDataTask();
			dataSearchListDataTask.execute(id, String.valueOf(curPage),
					String.valueOf(pageSize));
		} else {
			dataListDataTask = new DataListDataTask();
			dataListDataTask.execute(id, String.valueOf(curPage),
					String.valueOf(pageSize));
		}
	}

	/**
	 * Ends both the pull-to-refresh state and the load-more state of the XListView. Both tasks
	 * call it after they apply a result.
	 */
	private void onLoad() {
		informationdownList.stopRefresh();
		informationdownList.stopLoadMore();
	}

	/**
	 * 获取资源下载列表
	 * 
	 */
	private class DataListDataTask extends
			AsyncTask<String, String, ArrayList<Informationdown>> {

		@Override
		protected void onPreExecute() {
			// During the load of page 1 the footer is hidden. For later pages it is shown while
			// loading.
			if (curPage == 1) {
				informationdownList.hideFootView();
			} else {
				informationdownList.showFootView();
			}
			progressDialog.setCancelable(false);
			mMessage.setText(getString(R.string.xlistview_header_hint_loading));
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Dismissing the dialog cancels the list task. Results are also
							// applied only while the dialog is still showing, so a dismissal drops
							// the page.
							dataListDataTask.cancel(true);
						}
					});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected ArrayList<Informationdown> doInBackground(String... params) {
			// Uses the fields id and curPage; params is not read.
			return QueryUtil.queryInformationdowns(id, curPage, pageSize);
		}

		@Override
		protected void onProgressUpdate(String... progresses) {
			informationdownList.setAdapter(dataListAdapter);
		}

		@Override
		protected void onPostExecute(ArrayList<Informationdown> result) {
			// The dialog is closed first. After that, the result is applied only if the dialog was
			// still up when the task finished.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				if (result == null || "".equals(result)) {
					no_result.setVisibility(View.VISIBLE);
					informationdownList.hideFootView();
					FunctionUtil.showToast(DataListActivity.this);
				} else {
					// With pageSize 10, a page of 7 rows is the last one, so the footer is hidden
					// and further loading is turned off. A page of 10 rows leaves loading on.
					if (result.size() < pageSize) {
						informationdownList.hideFootView();
						informationdownList.setIsLoad(false);
					} else {
						informationdownList.showFootView();
						informationdownList.setIsLoad(true);
					}
					// Pages are appended, so the list grows. Refresh and search clear dataAll
					// before they load page 1.
					dataAll.addAll(result);
					// An empty page while dataAll is also empty shows the no-result text in place
					// of the list.
					if (dataAll.size() == 0) {
						no_result.setVisibility(View.VISIBLE);
						informationdownList.setVisibility(View.GONE);
					} else {
						no_result.setVisibility(View.GONE);
						informationdownList.setVisibility(View.VISIBLE);
						dataListAdapter.notifyDataSetChanged();
					}
				}
				onLoad();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Same display flow as DataListDataTask, but the query filters by serarchKey.
	 */
	private class DataSearchListDataTask extends
			AsyncTask<String, String, ArrayList<Informationdown>> {

		@Override
		protected void onPreExecute() {
			if (curPage == 1) {
				informationdownList.hideFootView();
			} else {
				informationdownList.showFootView();
			}
			mMessage.setText(getString(R.string.xlistview_header_hint_loading));
			progressDialog.setCancelable(false);
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							dataListDataTask.cancel(true);
						}
					});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected ArrayList<Informationdown> doInBackground(String... params) {
			// Turns a null key into "". That also sets the field, so later onLoadMore calls go on
			// with the search.
			if (serarchKey == null) {
				serarchKey = "";
			}
			// Reads id, serarchKey and curPage from the fields.
			return QueryUtil.querySearchInformationdowns(id, serarchKey,
					curPage, pageSize);
		}

		@Override
		protected void onProgressUpdate(String... progresses) {
			informationdownList.setAdapter(dataListAdapter);
		}

		@Override
		protected void onPostExecute(ArrayList<Informationdown> result) {

			// Like the list task, the result is applied only while the dialog is showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				if (result == null || "".equals(result)) {
					no_result.setVisibility(View.VISIBLE);
					informationdownList.hideFootView();
					FunctionUtil.showToast(DataListActivity.this);
				} else {
					if (result.size() < pageSize) {
						informationdownList.hideFootView();
						informationdownList.setIsLoad(false);
					} else {
						informationdownList.showFootView();
						informationdownList.setIsLoad(true);
					}
					dataAll.addAll(result);
					if (dataAll.size() == 0) {
						no_result.setVisibility(View.VISIBLE);
						informationdownList.setVisibility(View.GONE);
					} else {
						no_result.setVisibility(View.GONE);
						informationdownList.setVisibility(View.VISIBLE);
						dataListAdapter.notifyDataSetChanged();
					}
				}
				onLoad();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.searchBtn: {
			FunctionUtil.inputManager(DataListActivity.this, textView_search);// 隐藏虚拟盘
			// The key is trimmed. An empty box still gives a non-null key, so the activity stays
			// in search mode.
			serarchKey = textView_search.getText().toString().trim();
			// A new search starts again at page 1 with an empty list, so rows from the old search
			// or the whole list are not mixed in.
			curPage = 1;
			dataAll.clear();
			dataListAdapter.notifyDataSetChanged();
			dataSearchListDataTask = new DataSearchListDataTask();
			dataSearchListDataTask.execute(id, String.valueOf(curPage),
					pageSize + "");
		}
			break;
		case R.id.enter_download: {
			// Opens the activity for downloads, without passing any extras.
			Intent intent = new Intent(DataListActivity.this,
					DowndloadActivity.class);
			startActivity(intent);
		}
			break;

		default:
			break;
		}
	}

	/**
	 * 自定义数据列表适配器,显示list列表视图
	 */
	private class DataListAdapter extends BaseAdapter {

		/**
		 * This is the same ArrayList as dataAll, so changes there show after notifyDataSetChanged.
		 */
		private ArrayList<Informationdown> list;

		public DataListAdapter(ArrayList<Informationdown> list) {
			this.list = list;
		}

		@Override
		// 条目类型总数
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		// 获取条目总数
		public int getCount() {
			return list.size();
		}

		@Override
		// 获取指定位置的条目，直接返回list.get(position)
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		// 获取当前条目的Id
		public long getItemId(int position) {
			// The position is used as the id, so ids are not stable across clears.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Informationdown object = list.get(position);
			LayoutInflater inflater = LayoutInflater.from(DataListActivity.this);
			ViewHolder holder = null;
			// A recycled row reuses its ViewHolder from the view tag; only a new row is inflated
			// and its views looked up.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.data_list_item, null);
				holder.title = ((TextView) convertView.findViewById(R.id.title));
				holder.size = ((TextView) convertView
						.findViewById(R.id.download_size));
				holder.downloadNum = ((TextView) convertView
						.findViewById(R.id.download_num));
				holder.content = ((TextView) convertView
						.findViewById(R.id.content));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The icon is looked up on every bind and its listener is replaced, so a recycled row
			// always downloads the object now bound to it.
			final ImageView download_img = (ImageView) convertView
					.findViewById(R.id.download_img);
			holder.title.setText(object.getName());
			holder.size.setText(object.getSize());
			holder.downloadNum.setText(object.getDowntotal());
			holder.content.setText(object.getRemark());
			download_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					int status = FunctionUtil
							.isConnectedType(DataListActivity.this);
					// 当前没有网络
					if (status == FunctionUtil.NO_NETWORK) {
						FunctionUtil.showToast(DataListActivity.this);
					} else if (status == FunctionUtil.WIFI_NETWORK) {
						downLoad(download_img, object, v);
					} else if (status == FunctionUtil.NO_WIFI_NETWORK) {
						// The size in megabytes is the number in front of the "M", e.g. "12.5M"
						// gives 12.5. A size without an "M", e.g. "500K", is under a megabyte.
						String sizeMb = object.getSize().lastIndexOf("M") > 0 ? object.getSize().substring(0,
								object.getSize().lastIndexOf("M")) : "0";
						// Files of 10 MB or more ask first on a non-Wi-Fi connection. For example,
						// "12.5M" opens the dialog, while "8M" and "500K" (read as 0) download at
						// once.
						if (Double.parseDouble(sizeMb) >= 10) {
							dialog(download_img, object, v);
						} else {
							downLoad(download_img, object, v);
						}
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds a row's four text views so getView does not look them up again on a recycled row.
	 */
	private final class ViewHolder {
		private TextView title;
		private TextView size;
		private TextView downloadNum;
		private TextView content;
	}

	/**
	 * 打开文件方式
	 */

	private String address = null;

	/**
	 * Chooses a viewer by testing fileType in this order: video, photo, music, document. Video and
	 * music use Uri.parse(filePath); photo and documents use Uri.fromFile. Only the xls, ppt,
	 * word, pdf and html branches catch ActivityNotFoundException and show the unknown-type toast.
	 */
	private void openAs(String fileType, String filePath) {

		if (FunctionUtil.isVideo(fileType)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Log.e("Uri.parse(filePath)==", Uri.parse(filePath) + "");
			intent.setDataAndType(Uri.parse(filePath), "video/*");
			this.startActivity(intent);

		} else if (FunctionUtil.isPhoto(fileType)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.fromFile(new File(filePath));
			intent.setDataAndType(uri, "image/*");
			this.startActivity(intent);
		} else if (FunctionUtil.isMusic(fileType)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(filePath), "audio/*");
			this.startActivity(intent);
		} else if (FunctionUtil.isDocument(fileType)) {
			// 装载文档
			Uri uri = Uri.fromFile(new File(filePath));// 这里的filePath是我们要打开文件的具体路径
			if (FunctionUtil.isTxtOfDoc(fileType)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "text/plain");
				this.startActivity(intent);
			} else if (FunctionUtil.isXlsOfDoc(fileType)) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/vnd.ms-excel");
					// The default category is added for the Excel, PowerPoint, Word and PDF
					// intents; the text and HTML intents do not add it.
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					setToastInfo();
				}

			} else if (FunctionUtil.isPPtOfDoc(fileType)) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					setToastInfo();
				}

			} else if (FunctionUtil.isWordOfDoc(fileType)) {

				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/msword");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					setToastInfo();
				}

			} else if (FunctionUtil.isPdfOfDoc(fileType)) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/pdf");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					setToastInfo();
				}

			} else if (FunctionUtil.isHtmlOfDoc(fileType)) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "text/html");
					this.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					setToastInfo();
				}

			} else {
				// A document whose subtype matches none of the checks above gets the unknown-type
				// toast.
				setToastInfo();
			}

		} else {
			setToastInfo();
		}

	}

	/**
	 * Shows the "unknown file type" toast. openAs uses it as its fallback in every branch that
	 * cannot open a file.
	 */
	private void setToastInfo() {
		Toast.makeText(this, "不识别的文件类型", 5000).show();
	}
}
