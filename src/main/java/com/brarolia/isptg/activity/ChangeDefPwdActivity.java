/*
 * Lets the user set a new password in place of a default one. The user name field is filled with
 * the text after the last "@" in StringUtil.USERNAME. onClick checks the two new-password fields
 * and then starts ChangePwdTask, which calls QueryUtil.updatepwd off the UI thread. A
 * non-cancelable progress dialog is shown during the call. A reply of "ok" opens the main screen;
 * other replies show a toast and keep the form.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.ProgressBarDialog;

public class ChangeDefPwdActivity extends Activity implements View.OnClickListener{
	
	private TextView title;
	private RelativeLayout changePassword;
	private ImageView back;
	private EditText newPassword;
	private EditText confirmPassword;
	private Button confirmButton;
	private String newPwString;
	private String confirmPwString;
	private String usernameString;
	private TextView mMessage;
	private ProgressBarDialog progressDialog;
	private ChangePwdTask changePwdTask;
	
	private AlertDialog alertDialog;
	private EditText username;
	
	private boolean isLogin;
	private ImageView nextBtn;
	private RelativeLayout forgetPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_default_pwd);
		initView();
		initListeners();
	}
	
	private void initView() {
		back = (ImageView)findViewById(R.id.login_bakc_btn);
		title = (TextView)findViewById(R.id.title_txt);
	
		changePassword = (RelativeLayout)findViewById(R.id.change_password_body);
		username = (EditText)findViewById(R.id.username);
		confirmButton = (Button)findViewById(R.id.confirm_btn);
		nextBtn = (ImageView)findViewById(R.id.next_btn);
		
		title.setText("修改密码");
		
		changePassword.setVisibility(View.VISIBLE);
		
		String userName = "";
		if(StringUtil.USERNAME != null && !"".equals(StringUtil.USERNAME)){
			// For example, "a@b" gives "b"; with no "@", lastIndexOf gives -1, so the whole name
			// is kept.
			userName =  StringUtil.USERNAME.substring(StringUtil.USERNAME.lastIndexOf("@")+1);	
		}
		username.setText(userName);
		
		isLogin = getIntent().getBooleanExtra("isLogin", false);
		
		confirmButton.setVisibility(View.VISIBLE);
		nextBtn.setVisibility(View.GONE);
		
		confirmPassword = (EditText)findViewById(R.id.re_password_edit);
		newPassword = (EditText)findViewById(R.id.new_password_edit);
		
		progressDialog = new ProgressBarDialog(this,R.layout.layout_dialog,R.style.Theme_dialog);
        mMessage = (TextView) progressDialog.findViewById(R.id.message);
        mMessage.setText(getString(R.string.login_data));
        // Back cannot close the dialog, so the user waits for the task to end.
        progressDialog.setCancelable(false);
	}

	private void initListeners() {
		back.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.login_bakc_btn:
			finish();
			break;
		case R.id.confirm_btn:
			newPwString = newPassword.getText().toString().trim();
			confirmPwString = confirmPassword.getText().toString().trim();
			usernameString = username.getText().toString().trim();
			// Checks run in order: new password non-empty, confirmation non-empty, then the two
			// match. An empty confirmation shows the mismatch message.
			if (newPwString != null && !"".equals(newPwString)) {
				if (confirmPwString != null && !"".equals(confirmPwString)) {
					if(newPwString.equals(confirmPwString)){
						// Rejects this one literal value even when both fields match.
						if("123456".equals(newPwString)){
							Toast.makeText(this, "新密码不安全，请重新输入！", Toast.LENGTH_SHORT).show();
							return;
						}
						changePwdTask = new ChangePwdTask();
						changePwdTask.execute();
					}else{
						Toast.makeText(this, "两次输入新密码不一致！", Toast.LENGTH_SHORT).show();						
					}
				} else {
					Toast.makeText(this, "两次输入新密码不一致！", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "新密码不能为空！", Toast.LENGTH_SHORT).show();
			}
			break;
		
		default:
			break;
		}

	}
	
	private class ChangePwdTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			mMessage.setText("正在修改密码...");
			// Dismissing the dialog cancels the running task.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					changePwdTask.cancel(true);
				}
			});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			// Disabled so a second tap cannot start another task while one is running.
			confirmButton.setEnabled(false);

		}

		@Override
		protected String doInBackground(String... params) {

			// The old password is sent as an empty string; only the stored user name and the new
			// password are passed.
			return QueryUtil.updatepwd(StringUtil.USERNAME, "",
					newPwString);
		}

		@Override
		protected void onProgressUpdate(String... values) {

		}

		@Override
		protected void onPostExecute(String result) {
			// Re-enabled first, so the button works again even when the method returns early
			// below.
			confirmButton.setEnabled(true);
			// If the dialog is already gone, the result is ignored.
			if (progressDialog == null || !progressDialog.isShowing()) {
				return;
			}

			progressDialog.dismiss();

			// "ok" goes to the main screen, "errorpassword" means the old password was refused,
			// and anything else, including null, is a generic failure.
			if ("ok".equals(result)) {
				Intent loginIntent = new Intent();
				loginIntent.setClass(ChangeDefPwdActivity.this, MainActivityLoged.class);
				startActivity(loginIntent);
				finish();
			} else if ("errorpassword".equals(result)) {
				Toast.makeText(ChangeDefPwdActivity.this, "原密码不正确！",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ChangeDefPwdActivity.this, "修改密码失败！",
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onCancelled() {
			// Closes the dialog when the task is cancelled, since onPostExecute does not run then.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

	}

}
