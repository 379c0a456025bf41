/*
 * Runs the settings screen, where onClick dispatches each control to navigation, preference
 * writes, cache clearing or one of three background tasks (update check, logout, share text). The
 * global StringUtil.IS_LOGIN_SUCCESS decides the login row's label and icon in onCreate, and
 * whether the download row shows in onResume. All three tasks reuse one non-cancelable
 * ProgressDialog, and each replaces its dismiss listener in onPreExecute, so dismissing the dialog
 * cancels the latest task. The isQuit flag, set by the quit button or the login row, tells
 * LogoutTask whether to end the process or open LoginActivity.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.imageLoad.ImageLoader;
import com.brarolia.isptg.updateApk.UpdateApk;
import com.brarolia.isptg.util.ActivityHelper;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.DashedLine;
import com.brarolia.isptg.view.DeleteDialog;

public class SystemSettingActivity extends Activity implements View.OnClickListener{
	
	private RelativeLayout userManage,systemUpdat,downLoadManage,shareFriend,suggestBack,aboutSystm,clearCache,safeManage;
	private TextView userLogin;//退出
	private Button quitButton;
	private ImageView backButton,userLoginIcon;
	private CheckBox rememberPwd,autoLoginBox;
	private DashedLine ic2;
	private SharedPreferences sharedPreferences;
	/**
	 * Created once and reused for every checkbox write and for clearing all entries in
	 * dialog_exit.
	 */
	private SharedPreferences.Editor editor;
	private boolean isRemeberPwd,isAutoLogin;
	/**
	 * true from the quit button, false from the login row; LogoutTask reads it only after the
	 * request returns.
	 */
	private boolean isQuit;
	
	private CheckVersionUpdateTask checkVersionUpdateTask;
	private LogoutTask logoutTask;
	private ProgressDialog progressDialog;
	private ShareTask shareTask;
	/**
	 * Created on the first update check and reused by later ones.
	 */
	private UpdateApk updateApk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_setting);
		// Login options are read from the "sxzfw" preferences; ticking a check box stores its state.
		sharedPreferences = this.getSharedPreferences("sxzfw",MODE_PRIVATE);
		editor = sharedPreferences.edit();
		isRemeberPwd = sharedPreferences.getBoolean("isRemeberPwd", false);
		isAutoLogin = sharedPreferences.getBoolean("isAutoLogin", false);
		// initView reads isRemeberPwd and isAutoLogin to pre-tick the boxes, so the flags must be
		// loaded first, and initListeners needs the views that initView finds.
		initView();
		initListeners(); 
		// Label and icon are chosen only here, not again in onResume.
		if(StringUtil.IS_LOGIN_SUCCESS){
			userLogin.setText(R.string.user_quit);
			userLoginIcon.setImageResource(R.drawable.user_logout);
		}else{
			userLogin.setText(R.string.user_manage);
			userLoginIcon.setImageResource(R.drawable.user_login);
		}
		// Paired with ActivityHelper.remove in onDestroy.
		ActivityHelper.add(this);
	}
	
	private void initView(){
		userManage = (RelativeLayout)findViewById(R.id.user_manage);
		systemUpdat = (RelativeLayout)findViewById(R.id.system_update);
		downLoadManage = (RelativeLayout)findViewById(R.id.download_manage);
		shareFriend = (RelativeLayout)findViewById(R.id.share_friend);
		suggestBack = (RelativeLayout)findViewById(R.id.suggestion_back);
		aboutSystm = (RelativeLayout)findViewById(R.id.about_system);
		clearCache = (RelativeLayout)findViewById(R.id.clear_cache);
		safeManage = (RelativeLayout)findViewById(R.id.safe_mamage_body);
		
		backButton = (ImageView)findViewById(R.id.system_setting_back);
		quitButton = (Button)findViewById(R.id.quit_btn);
		userLogin = (TextView)findViewById(R.id.user_manage_txt);
		
		rememberPwd = (CheckBox)findViewById(R.id.remmber_password);
		if(isRemeberPwd){
			rememberPwd.setChecked(true);
		}
		autoLoginBox = (CheckBox)findViewById(R.id.auto_login);
		if(isAutoLogin){
			autoLoginBox.setChecked(true);
		}
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		
		ic2 = (DashedLine)findViewById(R.id.ic2);
		userLoginIcon = (ImageView)findViewById(R.id.user_login_icon);
	}
	
	private void initListeners(){
		systemUpdat.setOnClickListener(this);
		downLoadManage.setOnClickListener(this);
		shareFriend.setOnClickListener(this);
		suggestBack.setOnClickListener(this);
		aboutSystm.setOnClickListener(this);
		backButton.setOnClickListener(this);
		quitButton.setOnClickListener(this);
		userManage.setOnClickListener(this);
		clearCache.setOnClickListener(this);
		safeManage.setOnClickListener(this);
		rememberPwd.setOnClickListener(this);
		autoLoginBox.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the download row and its dashed separator follow the login
		// state after returning from another screen.
		if(StringUtil.IS_LOGIN_SUCCESS){
			downLoadManage.setVisibility(View.VISIBLE);
			ic2.setVisibility(View.VISIBLE);
		}else{
			downLoadManage.setVisibility(View.GONE);
			ic2.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch(v.getId()){
		case R.id.system_setting_back:
			// Back opens MainActivityLoged and finishes this screen instead of just popping the
			// stack; onBackPressed does the same.
			intent.setClass(SystemSettingActivity.this, MainActivityLoged.class);
			startActivity(intent);
			this.finish();
			break;
		case R.id.user_manage:
			isQuit = false;
			// When logged in, a confirmation dialog handles the logout, and the return skips
			// opening the login screen.
			if(StringUtil.IS_LOGIN_SUCCESS){
				dialog_logout(this);
				return;
			}
			intent.setClass(SystemSettingActivity.this, LoginActivity.class);
			startActivity(intent);
			this.finish();
			break;
		case R.id.remmber_password:
			// onClick fires after the box has toggled, so isChecked already holds the new state;
			// commit writes it synchronously.
			editor.putBoolean("isRemeberPwd", rememberPwd.isChecked()).commit();
			break;
		case R.id.auto_login:
			editor.putBoolean("isAutoLogin", autoLoginBox.isChecked()).commit();
			break;
		case R.id.system_update:
			// A new task is built per click because an AsyncTask instance runs only once; the
			// field lets the dismiss listener cancel it.
			checkVersionUpdateTask = new CheckVersionUpdateTask();
			checkVersionUpdateTask.execute();
			break;
		case R.id.download_manage:
			Intent it11 = new Intent(this, DowndloadActivity.class);
			startActivity(it11);
			break;
		case R.id.share_friend:
			shareTask = new ShareTask();
			shareTask.execute();
			break;
		case R.id.suggestion_back:
			Intent it44 = new Intent(this,SystemOtherActivity.class);
			// Extra 0 selects the feedback form in SystemOtherActivity; the about row below passes
			// 1 for the about page.
			it44.putExtra("textContentType", 0);
			startActivity(it44);
			break;
		case R.id.clear_cache:
			// Clears the image cache and the data held by StringUtil, leaving the login
			// preferences untouched.
			ImageLoader imageLoader = ImageLoader.from(this);
			imageLoader.clearCache();
			StringUtil.cleanData();
			Toast.makeText(this, R.string.cleared_cache,Toast.LENGTH_SHORT).show();
			break;
		case R.id.safe_mamage_body:			
			Intent itSafe = new Intent(this,SafeMangeActivity.class);
			startActivity(itSafe);
		break;
		case R.id.about_system:
			Intent it33 = new Intent(this,SystemOtherActivity.class);
			it33.putExtra("textContentType", 1);
			startActivity(it33);
			break;
		case R.id.quit_btn:
			isQuit = true;
			// Logged-in users are logged out first and LogoutTask ends the process afterwards;
			// otherwise all tracked activities are closed and the process is killed at once.
			if(StringUtil.IS_LOGIN_SUCCESS){
				logoutTask = new LogoutTask();
				logoutTask.execute();
			}else{
				ActivityHelper.exitAll();
				Process.killProcess(Process.myPid()); 
			}			
			break;
		}
	}
	
	/**
	 * On confirmation, clears the image and StringUtil caches, resets areaid to its default, wipes
	 * every preference in "sxzfw" and runs a logout whose ending depends on isQuit as last set.
	 */
	private void dialog_exit(Context context) {
		DeleteDialog.Builder builder = new DeleteDialog.Builder(context);
		builder.setMessage(R.string.exit);
		builder.setTitle(R.string.post_pr);
		builder.setPositiveButton(R.string.post_yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ImageLoader imageLoader = ImageLoader.from(SystemSettingActivity.this);
				imageLoader.clearCache();
				StringUtil.cleanData();
				StringUtil.areaid = StringUtil.areaid_Default;
				editor.clear().commit();
				logoutTask = new LogoutTask();
				logoutTask.execute();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.post_no,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void dialog_logout(Context context) {//退出系统
		DeleteDialog.Builder builder = new DeleteDialog.Builder(context);
		builder.setMessage(R.string.logout);
		builder.setTitle(R.string.post_pr);
		builder.setPositiveButton(R.string.post_yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				logoutTask = new LogoutTask();
				logoutTask.execute();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.post_no,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setLogout(true);
		builder.create().show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityHelper.remove(this);
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(SystemSettingActivity.this, MainActivityLoged.class);
		startActivity(intent);
		this.finish();
	}
	
	private class CheckVersionUpdateTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			
			// Built lazily so that doNewVersionUpdate in onPostExecute uses the same instance that
			// fetched the server version.
			if (updateApk == null) {
				updateApk = new UpdateApk(SystemSettingActivity.this);
				updateApk.setFirstCheck(false);
			}
			
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					checkVersionUpdateTask.cancel(true);
				}
			});
			progressDialog.setMessage(getString(R.string.check_update));
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return updateApk.getServerVerCode();
		}

		@Override
		protected void onProgressUpdate(String... progresses) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// true leads to doNewVersionUpdate; false shows the R.string.new_version toast.
				if (result) {
					updateApk.doNewVersionUpdate();
				} else {
					Toast.makeText(SystemSettingActivity.this, R.string.new_version, Toast.LENGTH_LONG).show();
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
	
	private class LogoutTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					logoutTask.cancel(true);
				}
			});
			progressDialog.setMessage(getString(R.string.logout_data));
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The logout result is captured first, QueryUtil.online runs whatever it returned, and
			// only the logout result is returned.
			boolean loggedOut = QueryUtil.logout();
			QueryUtil.online();
			return loggedOut;
		}

		@Override
		protected void onProgressUpdate(String... progresses) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// The login flag is cleared without reading result. With isQuit true all
				// activities close and the process ends; otherwise the login screen opens and this
				// one finishes.
				StringUtil.IS_LOGIN_SUCCESS = false;
				if(isQuit){
					ActivityHelper.exitAll();
					Process.killProcess(Process.myPid());
				}else{			
					Intent intent = new Intent(SystemSettingActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Reached through the dismiss listener, so IS_LOGIN_SUCCESS keeps its value and no
			// navigation happens.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Fetches share text with QueryUtil.queryShare and hands it to another app through an
	 * ACTION_SEND intent.
	 */
	private class ShareTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					shareTask.cancel(true);
				}
			});
			progressDialog.setMessage(getString(R.string.share_data));
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return QueryUtil.queryShare();
		}

		@Override
		protected void onProgressUpdate(String... progresses) {
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				// Null, empty or the literal text "null" fall back to R.string.share_content. For
				// example, a reply of "null" shares the default text, while any other reply is
				// shared as is.
				String str = (result == null || ("".equals(result)) || ("null".equals(result))) ? getString(R.string.share_content) : result;
				Intent shareInt = new Intent(Intent.ACTION_SEND); //启动分享发送的属性   
				shareInt.setType("text/plain"); 	//分享发送的数据类型  
				shareInt.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_content)); //分享的主题  
				shareInt.putExtra(Intent.EXTRA_TEXT, str); 	//分享的内容  
				// Lets the receiving app start in its own task.
				shareInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(shareInt); 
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
