/*
 * Signs a user in with a name and password, then routes them to the next screen based on the
 * server reply. Settings come from the "sxzfw" private preferences: the saved user name, the
 * password when "isRemeberPwd" is set, and "isAutoLogin", which starts a login straight from
 * onCreate. login checks the fields and runs LogingTask, which gathers phone identifiers off the
 * main thread and calls QueryUtil.login. The progress dialog stays up while the task runs, and
 * dismissing it cancels the task. On success the returned area id and user name are saved and the
 * user is sent to a password change, profile change or main screen; on failure a dialog explains
 * the loginStatus.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.ProgressBarDialog;

public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText user;
	private EditText password;
	private ImageView login;
	private ProgressBarDialog progressDialog;
	private String userNameStr;
	private String passwordStr;
	private ImageView backImageView;
	private LogingTask logingTask;
	private TelephonyManager tm;
	private TextView mMessage;
	/**
	 * Stores "user", "password", "areaid", "isRemeberPwd" and "isAutoLogin"; the text watchers and
	 * the task result share one editor.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private AlertDialog alerdDialog;
	private boolean isRemeberPwd;
	private boolean isAutoLogin;
	private TextView findPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		sharedPreferences = getSharedPreferences("sxzfw", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		isRemeberPwd = sharedPreferences.getBoolean("isRemeberPwd", false);
		isAutoLogin = sharedPreferences.getBoolean("isAutoLogin", false);
		// initView fills the fields before initListeners adds the text watchers, so the loaded
		// values are not written back to preferences.
		initView();
		initListeners();
		// the login task reads tm, so it must be set before an automatic login
		tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (isAutoLogin) {
			login();
		}
	}

	private void initView() {
		user = (EditText) findViewById(R.id.account_edit_value);
		String userName = sharedPreferences.getString("user", "");
		// Shows only what follows the last "@": "area@name" shows "name", and a name without "@"
		// shows in full, since lastIndexOf gives -1.
		user.setText(userName.substring(userName.lastIndexOf("@") + 1));
		password = (EditText) findViewById(R.id.password_edit);
		
		if(isRemeberPwd){
			String pwd = sharedPreferences.getString("password", "");
			password.setText(pwd);
		}
		login = (ImageView) findViewById(R.id.login_btn);
		progressDialog = new ProgressBarDialog(this,R.layout.layout_dialog,R.style.Theme_dialog);
		mMessage = (TextView) progressDialog.findViewById(R.id.message);
		mMessage.setText(getString(R.string.login_data));
		// The dialog is not cancelable, so it closes only through dismiss in the task callbacks.
		progressDialog.setCancelable(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Cancelling a task that has already finished does nothing, so
								// this matters only while the task is still running.
								logingTask.cancel(true);
							}
						});
		
		backImageView = (ImageView) findViewById(R.id.login_bakc_btn);
		findPassword = (TextView) findViewById(R.id.find_password);
	}

	private void initListeners() {
		login.setOnClickListener(this);
		
		user.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit saves the trimmed name, so the field's content is kept even if no
				// login follows.
				editor.putString("user", s.toString().trim());
				editor.commit();
			}
		});
		
		password.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The password is saved as typed, and only when remembering is on.
				if (isRemeberPwd) {
					editor.putString("password", s.toString());
					editor.commit();
				}
			}
		});
		backImageView.setOnClickListener(this);
		findPassword.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			login();
			break;
		case R.id.login_bakc_btn: 
			back();
			break;
		case R.id.find_password:
			Intent findPwdIntent = new Intent(LoginActivity.this, PasswordSettingActivity.class);
			findPwdIntent.putExtra("type", false);
			startActivity(findPwdIntent);
			break;
		default:
			break;
		}
	}

	private void login() {

		// Both values are trimmed, so a field holding only spaces counts as empty and shows the
		// matching toast.
		userNameStr = user.getText().toString().trim();
		passwordStr = password.getText().toString().trim();
		if (userNameStr != null && !"".equals(userNameStr)) {
			if (passwordStr != null && !"".equals(passwordStr)) {
				logingTask = new LogingTask();
				logingTask.execute();
			} else {
				password.requestFocus();
				password.setFocusable(true);
				Toast.makeText(this, getString(R.string.password_not_null),
						Toast.LENGTH_SHORT).show();
			}
			
		} else {
			user.requestFocus();
			user.setFocusable(true);
			Toast.makeText(this, getString(R.string.username_not_null),
					Toast.LENGTH_SHORT).show();
		}
	}

	private class LogingTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// These TelephonyManager calls can return null, for example when the identifier is
			// unavailable.
			String subscriberId = tm.getSubscriberId();
			String deviceId = tm.getDeviceId();  

			// Builds "35" followed by 13 digits, each the last digit of a build field's length; a
			// BOARD of length 12 adds "2".
			String m_szDevIDShort = "35" + 
			 
			     Build.BOARD.length()%10+ Build.BRAND.length()%10 + 
			 
			     Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 + 
			 
			     Build.DISPLAY.length()%10 + Build.HOST.length()%10 + 
			 
			     Build.ID.length()%10 + Build.MANUFACTURER.length()%10 + 
			 
			     Build.MODEL.length()%10 + Build.PRODUCT.length()%10 + 
			 
			     Build.TAGS.length()%10 + Build.TYPE.length()%10 + 
			 
			     Build.USER.length()%10 ;
			 
			// The built id replaces deviceId only when both identifiers are null.
			if(subscriberId == null && deviceId == null) {
				 deviceId = m_szDevIDShort;
			}
					
		    // The result is also kept in the static StringUtil.IS_LOGIN_SUCCESS.
		    StringUtil.IS_LOGIN_SUCCESS = QueryUtil.login(userNameStr, passwordStr, subscriberId, deviceId);

			return StringUtil.IS_LOGIN_SUCCESS;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// do nothing
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The result is handled only while the dialog is still showing, and the dialog is
			// dismissed before any routing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				
				if (result) {
					// An empty area id or user name leaves the stored value unchanged.
					if (StringUtil.areaid != null && !"".equals(StringUtil.areaid)) {
						editor.putString("areaid", StringUtil.areaid);
					}
					
					if (StringUtil.USERNAME != null && !"".equals(StringUtil.USERNAME)) {
						editor.putString("user", StringUtil.USERNAME);
					}
					editor.commit();
					
					// When the typed password equals this literal and the returned user name lacks
					// "test123", the user goes to ChangeDefPwdActivity and this activity stays
					// open.
					if ("123456".equals(passwordStr) && !StringUtil.USERNAME.contains("test123")) {
						Intent changeDefPwdIntent = new Intent(LoginActivity.this, ChangeDefPwdActivity.class);
						startActivity(changeDefPwdIntent);
					} else { 
						if (isRemeberPwd) {
							// Saves the field's untrimmed text, unlike passwordStr.
							editor.putString("password", "" + password.getText());
							editor.commit();
						}
						
						// A missing, empty or "null" email routes to ChangeInfoActivity; any other
						// email routes to MainActivityLoged with the main refresh flag set, and
						// both paths finish this activity.
						if (StringUtil.EMAIL != null && !"".equals(StringUtil.EMAIL) && !"null".equals(StringUtil.EMAIL)) {
							Intent intent = new Intent(LoginActivity.this, MainActivityLoged.class);
							StringUtil.mainRefresh = true;
							startActivity(intent);
							finish();
						} else {
							Intent changeIntent = new Intent(LoginActivity.this, ChangeInfoActivity.class);
							startActivity(changeIntent);
							finish();
						}
					} 
					
				} else {
					// Status 3 shows the wrong user or password message, 1 says the account is
					// disabled, 2 says back-end users cannot log in to the client, and any other
					// value reports that the server could not be reached.
					if(QueryUtil.loginStatus==3){
						showDialog(getString(R.string.login_fail)+"\n"+getString(R.string.user_password_error));
					}else if(QueryUtil.loginStatus==1){
						showDialog(getString(R.string.login_fail)+"\n"+"账号被禁用了！");
					}else if(QueryUtil.loginStatus==2){
						showDialog(getString(R.string.login_fail)+"\n"+"后台用户不能登录客户端！");
					}else {
						showDialog(getString(R.string.login_fail)+"\n"+"无法连接到服务器!");
					}
				}

			}
		}
		
		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after a cancel, so the dialog still closes.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
		
	}
	
	private void showDialog(String msg) {
		// Builds one dialog on first use and reuses it, changing only its message; its OK button
		// just closes it.
		if (null == alerdDialog) {
			alerdDialog = new AlertDialog.Builder(this).setCancelable(false)
					.setPositiveButton(R.string.aboutOK,new DialogInterface.OnClickListener()  {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							}).create();
		}
		alerdDialog.setMessage(msg);
		alerdDialog.show();
	}
	
	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		finish();
	}
}
