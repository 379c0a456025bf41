/*
 * Collects a mail form, checks it and sends it in the background through QueryUtil.sendClerkEmail,
 * showing a progress dialog while the send runs. onCreate binds the views, builds one reusable
 * dialog and attaches the listeners. The radio group listener keeps the sex field current, and
 * onClick validates the input before starting a PostTask. PostTask shows the dialog and disables
 * submit, sends the trimmed field values with a time stamp, then re-enables submit and reports the
 * result, clearing the form on success. The dialog's dismiss listener cancels the task held in
 * postTask, which links dialog dismissal to the send.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.view.ProgressBarDialog;

public class MailBoxActivity extends Activity implements View.OnClickListener {
	/** 返回 */
	private ImageView back;
	/** 姓名 */
	private EditText mail_name;
	/** 年龄 */
	private EditText mail_age;
	/** 身份证号 */
	private EditText mail_id;
	/** 电子邮箱 */
	private EditText mail_mail;
	/** 地址 */
	private EditText mail_adr;
	/** 手机号码 */
	private EditText mail_call;
	/** 固定电话 */
	private EditText mail_phones;
	/** 邮件主题 */
	private EditText mail_sub;
	/** 邮件内容 */
	private EditText mail_content;
	/** 性别选择 */
	private RadioGroup radioGroup;
	/** 提交 */
	private Button submitButton;
	private RadioButton man, wman;
	private String time;
	/**
	 * Sent as its string form, "0" or "1"; it stays 0 until the second radio button is checked.
	 */
	private int sex = 0;// 0为男 1为女

	private boolean isSuccess;
	private PostTask postTask;
	private ProgressBarDialog progressDialog;
	private TextView mMessage;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailbox);
		back = (ImageView) findViewById(R.id.back);
		mail_name = (EditText) findViewById(R.id.mail_name);
		mail_age = (EditText) findViewById(R.id.mail_age);
		mail_id = (EditText) findViewById(R.id.mail_id);
		mail_adr = (EditText) findViewById(R.id.mail_adr);
		mail_call = (EditText) findViewById(R.id.mail_call);
		mail_mail = (EditText) findViewById(R.id.mail_mail);
		mail_phones = (EditText) findViewById(R.id.mail_phones);
		mail_sub = (EditText) findViewById(R.id.mail_sub);
		mail_content = (EditText) findViewById(R.id.mail_content);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		submitButton = (Button) findViewById(R.id.email_commite_btn);
		man = (RadioButton) findViewById(R.id.man);
		wman = (RadioButton) findViewById(R.id.wman);

		// Built once and reused for every send; mMessage is looked up inside the dialog's layout
		// so onPreExecute can set its text.
		progressDialog = new ProgressBarDialog(this, R.layout.layout_dialog,
				R.style.Theme_dialog);
		mMessage = (TextView) progressDialog.findViewById(R.id.message);
		radioGroup.setOnCheckedChangeListener(mRadioGroup);
		submitButton.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	private RadioGroup.OnCheckedChangeListener mRadioGroup = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == man.getId()) {
				sex = 0;
			} else if (checkedId == wman.getId()) {
				sex = 1;
			}
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.email_commite_btn:
			// Name, address, mobile, subject and content are required; age, ID, email and landline
			// may be blank. Any required field that is empty after trimming shows post_null and
			// stops the submit.
			if ("".equals(mail_name.getText().toString().trim())
					|| "".equals(mail_adr.getText().toString().trim())
					|| "".equals(mail_call.getText().toString().trim())
					|| "".equals(mail_sub.getText().toString().trim())
					|| "".equals(mail_content.getText().toString().trim())) {
				Toast.makeText(this, R.string.post_null, Toast.LENGTH_SHORT)
						.show();
				break;
			}

			// 验证手机号是否合法
			if (!FunctionUtil.isPhoneNumberValid1(mail_call.getText()
					.toString().trim())) {// 验证手机号
				Toast.makeText(this, R.string.mail_phone_err,
						Toast.LENGTH_SHORT).show();
				break;
			}
			// 验证固号是否合法
			phone = mail_phones.getText().toString().trim();
			// trim() never returns null, so only the empty test matters here: a blank landline
			// skips its check and posts at once.
			if (phone != null && !"".equals(phone)) {
				if (FunctionUtil.isPhoneNumberValid2(phone)) {
					// A new PostTask is made on each submit because an AsyncTask runs only once;
					// the field keeps the latest one for the dismiss listener to cancel.
					postTask = new PostTask();
					postTask.execute();
				} else {
					Toast.makeText(this, R.string.phone_err,
							Toast.LENGTH_SHORT).show();
					break;
				}
			} else {
				postTask = new PostTask();
				postTask.execute();
			}
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing cancels a send still running, through the dialog's dismiss listener.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Description:清空文本
	 */
	private void ClearText() {
		mail_name.setText("");
		mail_age.setText("");
		mail_id.setText("");
		mail_adr.setText("");
		mail_call.setText("");
		mail_phones.setText("");
		mail_sub.setText("");
		mail_content.setText("");
		mail_mail.setText("");
		// Checking the first button makes the radio listener set sex back to 0.
		man.setChecked(true);
	}

	private class PostTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			mMessage.setText(getString(R.string.send_emial));
			// Not cancelable, so the back key cannot dismiss the dialog and, through the listener
			// below, cancel the send.
			progressDialog.setCancelable(false);
			progressDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// When onPostExecute dismisses the dialog, the task has already
							// finished, so this cancel has no effect there.
							postTask.cancel(true);
						}
					});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			// Blocks a second submit while a send is in progress; onPostExecute enables it again.
			submitButton.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The time stamp is taken when the background work starts and is sent with the form
			// fields.
			time = FunctionUtil.timeFormat1(System.currentTimeMillis());
			isSuccess = QueryUtil.sendClerkEmail(mail_name.getText().toString()
					.trim(), sex + "", mail_age.getText().toString().trim(),
					mail_id.getText().toString().trim(), mail_adr.getText()
							.toString().trim(), mail_call.getText().toString()
							.trim(), mail_mail.getText().toString().trim(),
					mail_phones.getText().toString().trim(), mail_sub.getText()
							.toString().trim(), time, mail_content.getText()
							.toString().trim());
			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The result is handled only while the dialog is still showing.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				submitButton.setEnabled(true);
				if (result) {
					Toast.makeText(MailBoxActivity.this, R.string.send_success,
							Toast.LENGTH_SHORT).show();
					// Only a successful send clears the form; after a failure the input is kept so
					// the user can retry.
					ClearText();
				} else {
					Toast.makeText(MailBoxActivity.this, R.string.send_failure,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
