/*
 * Shows one of two panels chosen by the "textContentType" intent extra: a feedback form (0) or an
 * about page (1) whose HTML is fetched in the background. On the feedback path, onClick validates
 * the two text fields and then starts FeedBackTask, which sends them through QueryUtil.feedBack.
 * On the about path, onCreate starts AboutDataTask, and its result is rendered in the WebView or
 * replaced by an empty-data panel. Both tasks use one non-cancelable ProgressDialog, and each
 * installs its own dismiss listener in onPreExecute, so dismissing the dialog cancels the task
 * that started last.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;

public class SystemOtherActivity extends Activity implements View.OnClickListener{
	private ImageView back;
	private LinearLayout opinion_layout;
	private LinearLayout aboutus_layout;
	private TextView more_list_subject;
	private LinearLayout statement_layout;
	private TextView statement_text_content;
	private TextView statement_text_content02;
	private Button send;
	private EditText opinion_content;
	private EditText opinion_content_info;
	private AlertDialog alertDialog;
	private AlertDialog alerdDialog;
	
	private AboutDataTask aboutDataTask;
	private WebView aboutContent;
	private WebSettings webFunctionSettings;
	private LinearLayout nodataLayout;
	private LinearLayout aboutwebview_body;
	
	private ProgressDialog progressDialog;
	private FeedBackTask feedBackTask;
	
	/**
	 * content and contact are set on the UI thread in onClick before FeedBackTask starts; time is
	 * filled in by the task itself.
	 */
	private String time,content,contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_other);
		opinion_layout = (LinearLayout)this.findViewById(R.id.opinion_layout);//意见反馈布局
		aboutus_layout = (LinearLayout)this.findViewById(R.id.aboutus_layout);//关于系统布局
		
	
		
		send = (Button)this.findViewById(R.id.send);
		opinion_content = (EditText)this.findViewById(R.id.opinion_content);
		opinion_content_info = (EditText)this.findViewById(R.id.opinion_content_info);
		send.setOnClickListener(this);
		
		back = (ImageView)this.findViewById(R.id.back);
		back.setOnClickListener(this);
		//关于系统
		aboutContent = (WebView)this.findViewById(R.id.about_content);
		webFunctionSettings = aboutContent.getSettings();
		webFunctionSettings.setAllowFileAccess(false);
		webFunctionSettings.setBuiltInZoomControls(false);
		webFunctionSettings.setUseWideViewPort(false);
		webFunctionSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        nodataLayout = (LinearLayout) findViewById(R.id.nodata_body);
        aboutwebview_body = (LinearLayout) findViewById(R.id.aboutwebview_body);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading_data));
		// Not cancelable by the back key, so the dialog is dismissed only by the tasks themselves,
		// and each such dismissal also fires the cancel listener the running task installed.
		progressDialog.setCancelable(false);
		
		Intent intent = this.getIntent();
		// A missing extra gives -1, which matches neither case: both layouts keep their XML
		// visibility, no task runs and the title is set to null.
		int type = intent.getIntExtra("textContentType", -1);
		String title = null;
		switch (type) {
			case 0: {//意见反馈
				aboutus_layout.setVisibility(View.GONE);
				opinion_layout.setVisibility(View.VISIBLE);	
				title = getString(R.string.opinion);
				break;
			}
			case 1: {//关于系统				
				aboutus_layout.setVisibility(View.VISIBLE);
				opinion_layout.setVisibility(View.GONE);
				title = getString(R.string.about_system);
				// Kept in a field so the progress dialog's dismiss listener can cancel it.
				aboutDataTask = new AboutDataTask();
				aboutDataTask.execute();
				break;
			}
		}
		
		more_list_subject = (TextView)findViewById(R.id.more_list_subject);
		more_list_subject.setText(title);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId())
		{
			case R.id.back:
				finish();
				break;
			case R.id.send:
				boolean isValidat = false;
				// Both fields are trimmed, so input made only of spaces counts as empty.
				content = opinion_content.getText().toString().trim();
				contact = opinion_content_info.getText().toString().trim();
				// Contact is optional: empty passes, and a non-empty value must satisfy
				// FunctionUtil.isPhoneNumberValid1. For example, contact "" with content "ok"
				// sends, while a contact the check rejects shows the error toast and sends
				// nothing, even when content is filled.
				if(contact!=null && !"".equals(contact)){
					//电话号码验证
					if(!FunctionUtil.isPhoneNumberValid1(contact)){
						Toast.makeText(this, R.string.mail_phone_err,Toast.LENGTH_LONG).show();
					}else{
						isValidat = true;
					}
				}else{
					isValidat = true;
				}
				if(isValidat){
					// Content is required; with a valid contact but empty content, only the
					// empty-content toast appears.
					if(content != null && !"".equals(content)){
						feedBackTask = new FeedBackTask();//提交意见异步操作
						feedBackTask.execute();
					}else{
						Toast.makeText(this, R.string.send_opinion_content_null,Toast.LENGTH_LONG).show();
					}
				}
				
				break;
		}
	};
	

	private void showDialog(){
		    alertDialog = new AlertDialog.Builder(this)
		        .setMessage(R.string.send_opinion_content_null)
		        .setTitle(R.string.send_opinion)
		        .setCancelable(false)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		          @Override
		          public void onClick(DialogInterface dialog,int which) {
		          }
		        }).create();
			alertDialog.show();
	}
	
	/**
	 * Fetches the about-page HTML with QueryUtil.queryAbout on a worker thread, then shows it or
	 * the no-data panel.
	 */
	private class AboutDataTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// cancel(true) interrupts the worker thread, and a cancelled task runs
					// onCancelled instead of onPostExecute, so neither panel is changed.
					aboutDataTask.cancel(true);
				}
			});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return QueryUtil.queryAbout();
		}

		@Override
		protected void onProgressUpdate(String... progresses) {
		}

		@Override
		protected void onPostExecute(String result) {
			// The UI is updated only while the dialog is still up; dismissing it here also fires
			// the listener above, whose cancel call has no effect on a task that has already
			// finished.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				if (result != null) {
                    aboutwebview_body.setVisibility(View.VISIBLE);
                    nodataLayout.setVisibility(View.GONE);
                    aboutContent.loadDataWithBaseURL(null, result, "text/html","utf-8", null); // 加载数据
				} else {
					// Only a null result reaches this branch; an empty string still goes down the
					// web view path above.
					aboutwebview_body.setVisibility(View.GONE);

                    nodataLayout.setVisibility(View.VISIBLE);

					
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Posts the feedback with a timestamp from FunctionUtil.timeFormat1 and reports the Boolean
	 * outcome with a toast.
	 */
	private class FeedBackTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					feedBackTask.cancel(true);
				}
			});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			// Disabled while the request is in flight so repeated taps cannot start a second send;
			// onPostExecute turns it back on.
			send.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Runs on a worker thread and writes the activity fields time and contact, which the UI
			// thread also assigns on each send.
			time = FunctionUtil.timeFormat1(System.currentTimeMillis());
		    	// Makes sure QueryUtil.feedBack always receives a non-null contact.
		    	if(contact == null){
				contact = "";
			}
		    	return QueryUtil.feedBack(time,content,contact);
		}

		@Override
		protected void onProgressUpdate(String... progresses) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			send.setEnabled(true);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// On success both fields are cleared for the next message; on failure the text
				// stays so the user can send again.
				if (result) {
					Toast.makeText(SystemOtherActivity.this, R.string.feedBack_success, Toast.LENGTH_SHORT).show();
					opinion_content.setText("");
					opinion_content_info.setText("");
				} else {
					Toast.makeText(SystemOtherActivity.this, R.string.feedBack_fail, Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

}
