/*
 * Loads one announcement by id and shows it, or a no-result message if the query returns nothing.
 * newInstance puts the id in the arguments and onCreate reads it back. onCreateView finds the
 * views and builds the loading dialog, and onActivityCreated configures the WebView and starts
 * AnnouncementDetailDataTask. The task shows a non-cancelable dialog, runs
 * QueryUtil.queryAnnouncement in the background, then fills title, source, time and the HTML body.
 * It also copies title, source and a second time format into static StringUtil fields, which
 * AnnouncementDetialPostFragment reads for its header and onDestroy sets back to null.
 */
package com.brarolia.isptg.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.ProgressBarDialog;
import com.brarolia.isptg.vo.Announcement;

public class AnnouncementDetialFragment extends Fragment  {
	private View view;
	private AnnouncementDetailDataTask announcementDetailDataTask;
	/** This fragment's announcement, from the arguments that newInstance fills. */
	private String antId;
	private ProgressBarDialog progressDialog;
	private TextView mMessage;
	private TextView title;
	private TextView time;
	private TextView source;
	private WebView content;
	private TextView no_result;
	private LinearLayout show_layout;
	private WebSettings webFunctionSettings;
	/*
	 * 实例化对象
	 */
	public static AnnouncementDetialFragment newInstance(Context c,String antId) {
		// The Context parameter is not used. The id travels in the arguments Bundle under "antId",
		// and the platform keeps those arguments when it recreates the fragment.
		AnnouncementDetialFragment newFragment = new AnnouncementDetialFragment();
		Bundle bundle = new Bundle();
		bundle.putString("antId", antId);
		newFragment.setArguments(bundle);
		return newFragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		antId = getArguments().getString("antId");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		 view = inflater.inflate(R.layout.announcement_details, container, false);
		 title=(TextView) view.findViewById(R.id.title);
		 content=(WebView) view.findViewById(R.id.content);
		 no_result=(TextView) view.findViewById(R.id.no_result);
		 source=(TextView) view.findViewById(R.id.source);
		 time=(TextView) view.findViewById(R.id.time);
		 // The dialog belongs to this view, and mMessage is looked up in the dialog's own layout,
		 // not in the fragment's.
		 progressDialog = new ProgressBarDialog(getActivity(),R.layout.layout_dialog, R.style.Theme_dialog);
		 mMessage = (TextView) progressDialog.findViewById(R.id.message);
		 show_layout=(LinearLayout) view.findViewById(R.id.show_layout);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreateView, so content is already set. File access, zoom controls and
		// wide viewport are turned off, and SINGLE_COLUMN lays the HTML out in one column as wide
		// as the view.
		webFunctionSettings = content.getSettings();
		webFunctionSettings.setAllowFileAccess(false);
		webFunctionSettings.setBuiltInZoomControls(false);
		webFunctionSettings.setUseWideViewPort(false);
		webFunctionSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		announcementDetailDataTask = new AnnouncementDetailDataTask();
		announcementDetailDataTask.execute(antId);	
	}
	
	
	/*
	 * 查询当前id 对象的详细数据
	 */
	private class AnnouncementDetailDataTask extends
			AsyncTask<String, String, Announcement> {
		@Override
		protected void onPreExecute() {
			mMessage.setText(AnnouncementDetialFragment.this.getString(R.string.xlistview_header_hint_loading));
			// Back press cannot close the dialog. Dismissing it by any other path, such as
			// onDestroy, runs the listener below, which cancels the query.
			progressDialog.setCancelable(false);
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {	
				@Override
				public void onDismiss(DialogInterface dialog) {
					announcementDetailDataTask.cancel(true);	
				}
			});
			if(!progressDialog.isShowing()){
				progressDialog.show();
			}
		}
		@SuppressWarnings("deprecation")
		@Override
		protected Announcement doInBackground(String... params) {
			// Reads antId, not params; the value passed to execute is the same.
			return QueryUtil
					.queryAnnouncement(antId);
		}
		
		@Override
		protected void onPostExecute(Announcement  result) {
			// The result is applied only while the loading dialog is still showing. If the dialog
			// was already dismissed, the views stay as they were.
			if (progressDialog != null && progressDialog.isShowing() ) {
	            progressDialog.dismiss();
	            
			if (result != null && !"".equals(result)) {
				no_result.setVisibility(View.GONE);
				show_layout.setVisibility(View.VISIBLE);
				content.loadDataWithBaseURL(null, result.getContent(), "text/html", "utf-8",null);
				title.setText(result.getTittle());
				source.setText(result.getUsername());
				// The creation time string is parsed with Long.parseLong, which throws
				// NumberFormatException for null or non-numeric text.
				time.setText(FunctionUtil.timeFormat(Long.parseLong(result.getCreatime())));
				// These statics are global, not per fragment, so the last detail loaded wins. TIME
				// uses timeFormat3, while the view above uses timeFormat.
				StringUtil.TITLE=result.getTittle();
				StringUtil.SOURCE=result.getUsername();
				StringUtil.TIME=FunctionUtil.timeFormat3(Long.parseLong(result.getCreatime()));
			} else {
				no_result.setVisibility(View.VISIBLE);
				show_layout.setVisibility(View.GONE);
				// This branch covers a null result from the query.
				FunctionUtil.showToast(getActivity());
			}}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 离开时仍在加载: 关掉对话框, 它的 OnDismissListener 取消查询
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// From here on, any reader of these fields gets null until another detail load sets them.
		StringUtil.TITLE=null;
		StringUtil.SOURCE=null;
		StringUtil.TIME=null;
	}
}
