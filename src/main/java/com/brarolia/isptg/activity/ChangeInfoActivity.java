/*
 * Edits the user's real name and email. The form is prefilled from StringUtil, and the user name
 * is shown with the text after its last "@". onClick requires a non-empty real name and a
 * non-empty email that passes FunctionUtil.isEmail, then starts ChangeInfoTask. The task sends
 * both values through QueryUtil.updatebase behind a progress dialog that cannot be cancelled. A
 * reply of "ok" marks the main screen for refresh and opens it.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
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
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.ProgressBarDialog;

public class ChangeInfoActivity extends Activity implements View.OnClickListener{
	
	private TextView title;
	private ImageView back;
	private EditText username;
	private EditText realName;
	private EditText email;
	private Button confirmButton;
	private String realNameString;
	private String emailString;
	private ChangeInfoTask changeInfoTask;
	private TextView mMessage;
	private ProgressBarDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_info);
		initView();
		initListeners();
		title.setText("修改基本信息");
		
		String userName = "";
		if(StringUtil.USERNAME != null && !"".equals(StringUtil.USERNAME)){
			// Same rule as in initView: "a@b" shows "b", and a name without "@" is shown whole.
			userName =  StringUtil.USERNAME.substring(StringUtil.USERNAME.lastIndexOf("@")+1);	
		}
		username.setText(userName);
		// Prefills the real name from the value held in StringUtil.
		realName.setText(StringUtil.REAL_USERNAME);
	}
	
	private void initView() {
		back = (ImageView)findViewById(R.id.login_bakc_btn);
		title = (TextView)findViewById(R.id.title_txt);
		username = (EditText)findViewById(R.id.username);
		
		String userName = "";
		if(StringUtil.USERNAME != null && !"".equals(StringUtil.USERNAME)){
			userName =  StringUtil.USERNAME.substring(StringUtil.USERNAME.lastIndexOf("@")+1);	
		}
		username.setText(userName);
		realName = (EditText)findViewById(R.id.realname_edit);
		email = (EditText)findViewById(R.id.email_edit);
		confirmButton = (Button)findViewById(R.id.confirm_btn);
		progressDialog = new ProgressBarDialog(this,R.layout.layout_dialog,R.style.Theme_dialog);
        mMessage = (TextView) progressDialog.findViewById(R.id.message);
        mMessage.setText(getString(R.string.login_data));
        progressDialog.setCancelable(false);
	}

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
			realNameString = realName.getText().toString().trim();
			emailString = email.getText().toString().trim();
			// Checks run in order: real name, email presence, then email format; each failure
			// shows its own toast.
			if (realNameString != null && !"".equals(realNameString)) {
				if (emailString != null && !"".equals(emailString)) {
					if(FunctionUtil.isEmail(emailString)){
						changeInfoTask = new ChangeInfoTask();
						changeInfoTask.execute();
					}else{
						Toast.makeText(this, "邮箱格式不正确！", Toast.LENGTH_SHORT).show();						
					}
				} else {
					Toast.makeText(this, "邮箱不能为空！", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "真实姓名不能为空！", Toast.LENGTH_SHORT).show();
			}
			break;
		
		default:
			break;
		}

	}
	
	private class ChangeInfoTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			mMessage.setText("正在修改基本信息...");
			// Dismissing the dialog cancels the task.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					changeInfoTask.cancel(true);
				}
			});
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			// Blocks repeated taps until the reply arrives.
			confirmButton.setEnabled(false);

		}

		@Override
		protected String doInBackground(String... params) {

			return QueryUtil.updatebase(realNameString,
					emailString);
		}

		@Override
		protected void onProgressUpdate(String... values) {

		}

		@Override
		protected void onPostExecute(String result) {
			// Re-enabled before the dialog check, so an early return still leaves the button
			// usable.
			confirmButton.setEnabled(true);
			if (progressDialog == null || !progressDialog.isShowing()) {
				return;
			}

			progressDialog.dismiss();

			// "ok" means saved, "error" means the user was not found, and any other reply,
			// including null, is shown as a generic failure.
			if ("ok".equals(result)) {
				Intent intent = new Intent(ChangeInfoActivity.this, MainActivityLoged.class);
				// Makes the main screen reload so it shows the changed details.
				StringUtil.mainRefresh = true;
				startActivity(intent);
				finish();
			} else if ("error".equals(result)) {
				Toast.makeText(ChangeInfoActivity.this, "用户不存在，修改信息失败！",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ChangeInfoActivity.this, "修改信息失败！",
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		protected void onCancelled() {
			// Dismissed here because onPostExecute is skipped after a cancel.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

	}

}
