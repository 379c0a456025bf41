/*
 * Lets a user set a new password and then sends them to the login screen. The confirm button
 * validates the two entries on the UI thread and only then starts ResttingPwdTask, which disables
 * the button and shows a non-cancelable dialog while QueryUtil sends the change in the background.
 * On an "ok" reply the task calls logout and then online before returning, and onPostExecute opens
 * LoginActivity and finishes this screen; any other reply shows a toast.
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
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.ProgressBarDialog;

public class ResettingPwdActivity extends Activity implements View.OnClickListener {

	private TextView title;
	private AlertDialog alertDialog;
	private ProgressBarDialog progressDialog;
	private TextView mMessage;
	private ImageView back;
	private Button confirmButton;
	private EditText newPassword;
	private EditText confirmPassword;
	private String usernameString;
	private String newPwString;
	private String confirmPwString;
	private ResttingPwdTask resttingPwdTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restting_pwd);
		Intent intent = getIntent();
		// The task sends StringUtil.USERNAME, not this value.
		usernameString = intent.getStringExtra("userName");
		initView();
		initListeners();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		back = (ImageView) this.findViewById(R.id.login_bakc_btn);
		title = (TextView) this.findViewById(R.id.title_txt);
		title.setText("重置密码");
		confirmPassword = (EditText) this.findViewById(R.id.re_password_edit);
		newPassword = (EditText) this.findViewById(R.id.new_password_edit);
		confirmButton = (Button) this.findViewById(R.id.confirm_btn);
		// 初始化对话框
		progressDialog = new ProgressBarDialog(ResettingPwdActivity.this,
				R.layout.layout_dialog, R.style.Theme_dialog);
		mMessage = (TextView) progressDialog.findViewById(R.id.message);
		mMessage.setText(getString(R.string.login_data));
		// Back presses cannot close the dialog; only code shows and dismisses it, and dismissing
		// cancels the running task through its listener.
		progressDialog.setCancelable(false);
	}

	/**
	 * 初始化监听器
	 */
	private void initListeners() {
		back.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.login_bakc_btn:
			finish();
			break;
		case R.id.confirm_btn:
			// Both entries are trimmed, so a field of only spaces counts as empty and leading or
			// trailing spaces never become part of the password.
			newPwString = newPassword.getText().toString().trim();
			confirmPwString = confirmPassword.getText().toString().trim();
			if (newPwString == null || "".equals(newPwString)) {
				Toast.makeText(this, "新密码不能为空！", Toast.LENGTH_SHORT).show();
				break;
			}
			// An empty confirmation gets the mismatch message rather than a message of its own.
			if (confirmPwString == null || "".equals(confirmPwString)) {
				Toast.makeText(this, "两次输入新密码不一致！", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!newPwString.equals(confirmPwString)) {
				Toast.makeText(this, "两次输入新密码不一致！", Toast.LENGTH_SHORT).show();
				break;
			}
			// Checks run in order and stop at the first failure: empty new entry, empty
			// confirmation, mismatch, then this single rejected value.
			if ("123456".equals(newPwString)) {
				Toast.makeText(this, "新密码不安全，请重新输入！", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			// newPwString is read later on the background thread, so it must be set before
			// execute.
			resttingPwdTask = new ResttingPwdTask();
			resttingPwdTask.execute();

			break;
		default:
			break;
		}
	}

	class ResttingPwdTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			mMessage.setText("正在修改密码...");
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							resttingPwdTask.cancel(true);
						}
					});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}

			// Disabled while the request runs so a second tap cannot start another task;
			// onPostExecute enables it again.
			confirmButton.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = QueryUtil.resettingpwd(StringUtil.USERNAME, newPwString);
			if ("ok".equals(result)) {
				// Runs only after a successful change, on the background thread, and finishes
				// before onPostExecute sees the result.
				QueryUtil.logout();
				QueryUtil.online();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(String... progresses) {

		}

		@Override
		protected void onPostExecute(String result) {
			confirmButton.setEnabled(true);
			// A result arriving after the dialog closed is dropped, though the button has already
			// been re-enabled.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				if ("ok".equals(result)) {
					Intent intent = new Intent();
					intent.setClass(ResettingPwdActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				} else if ("errorpassword".equals(result)) {
					Toast.makeText(ResettingPwdActivity.this, "原密码不正确！",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ResettingPwdActivity.this, "修改密码失败！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Closes the dialog when the task is cancelled instead of completing.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

}
