/*
 * Lets a user either change their password or start recovering a forgotten one, with the mode
 * chosen once from the launching intent's "type" flag. In change mode the form checks the old, new
 * and repeated passwords and runs ChangePwdTask, which sends the stored login name and both
 * passwords through QueryUtil. In recovery mode it checks a username and an email address and runs
 * FindPwdTask, which opens ResettingPwdActivity on success. Both tasks share one progress dialog
 * and read their input from string fields that onClick fills, so those fields must be set before
 * execute is called.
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
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.view.ProgressBarDialog;

public class PasswordSettingActivity extends Activity implements View.OnClickListener{
	/**
	 * True shows the change-password form and false the forgot-password form; it is set in
	 * onCreate before initView reads it.
	 */
	private boolean isChangePassword;
    private ImageView back,nextBtn;
    private RelativeLayout changePassword,forgetPassword;
    private EditText username,firstPassword,newPassword,confirmPassword;
    private EditText forgetUser,email;
    /**
     * Trimmed copies of the form input taken in onClick; the background tasks read these fields,
     * not their execute parameters.
     */
    private String emailString,usernameString,firstPwString,newPwString,forgetUsersString;
    private String confirmPwString;
    private ChangePwdTask changePwdTask;
    private FindPwdTask findPwdTask;
    private Button confirmButton;
    private AlertDialog alertDialog;
    private boolean isLogin;
    private TextView title,mMessage;
    /**
     * One non-cancelable dialog shared by both tasks; each task installs its own dismiss listener
     * in onPreExecute, replacing the previous one.
     */
    private ProgressBarDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_setting);
        // The default is true, so an intent without the extra opens change mode.
        isChangePassword = getIntent().getBooleanExtra("type", true);
        initView();
        // Must run after initView, because it attaches listeners to the views initView looks up.
        initListeners();
    }
    private void initView() {
        back = (ImageView) findViewById(R.id.login_bakc_btn);
        title = (TextView) findViewById(R.id.title_txt);
        
        changePassword = (RelativeLayout) findViewById(R.id.change_password_body);
        forgetPassword = (RelativeLayout) findViewById(R.id.forget_password_body);
        username = (EditText) findViewById(R.id.username);
        confirmButton = (Button) findViewById(R.id.confirm_btn);
        nextBtn = (ImageView) findViewById(R.id.next_btn);
        if(isChangePassword){
        	title.setText("修改密码");
        	changePassword.setVisibility(View.VISIBLE);
        	forgetPassword.setVisibility(View.GONE);
        	String userName = "";
        	if(StringUtil.USERNAME != null && !"".equals(StringUtil.USERNAME)){
        		// Keeps only the text after the last '@': "abc@user1" shows "user1", and with no
        		// '@' lastIndexOf gives -1, so the substring starts at 0 and the whole name is
        		// shown.
        		userName = StringUtil.USERNAME.substring(StringUtil.USERNAME.lastIndexOf("@") + 1);
        	}
        	username.setText(userName);
        	isLogin = getIntent().getBooleanExtra("isLogin", false);
        	confirmButton.setVisibility(View.VISIBLE);
        	nextBtn.setVisibility(View.GONE);
        }else{
        	title.setText("忘记密码");
        	changePassword.setVisibility(View.GONE);
        	forgetPassword.setVisibility(View.VISIBLE);
        	confirmButton.setVisibility(View.GONE);
        	nextBtn.setVisibility(View.VISIBLE);
        }
        
        firstPassword = (EditText) findViewById(R.id.password_edit);
        confirmPassword = (EditText) findViewById(R.id.re_password_edit);
        newPassword = (EditText) findViewById(R.id.new_password_edit);
        forgetUser = (EditText) findViewById(R.id.username_forget);
        email = (EditText) findViewById(R.id.email_edit);
        progressDialog = new ProgressBarDialog(this, R.layout.layout_dialog,R.style.Theme_dialog);
        // The message view is looked up in the dialog's own layout, not the activity's; the tasks
        // later rewrite its text.
        mMessage = (TextView)progressDialog.findViewById(R.id.message);
        mMessage.setText(getString(R.string.login_data));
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
        	firstPwString = firstPassword.getText().toString().trim();
        	newPwString = newPassword.getText().toString().trim();
        	confirmPwString = confirmPassword.getText().toString().trim();
        	usernameString = username.getText().toString().trim();
        	// The checks run in this order: old password, new password, confirmation, then match.
        	// The first one that fails shows a toast and sends nothing, and an empty confirmation
        	// gets the same mismatch toast as two different entries.
        	if (firstPwString != null && !"".equals(firstPwString)) {
				if (newPwString != null && !"".equals(newPwString)) {
					if (confirmPwString != null && !"".equals(confirmPwString)) {
						if (newPwString.equals(confirmPwString)) {
							// A new password equal to this literal is refused here, before any
							// request is made.
							if("123456".equals(newPwString)){
								Toast.makeText(this, "新密码不安全，请重新输入！", Toast.LENGTH_SHORT).show();
							}else{
								changePwdTask = new ChangePwdTask();
								changePwdTask.execute();
							}
							
						}else{
							Toast.makeText(this, "两次输入新密码不一致！", Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(this, "两次输入新密码不一致！", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(this, "新密码不能为空！", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(this, "原密码不能为空！", Toast.LENGTH_SHORT).show();
			}
        	break;
        case R.id.next_btn:
        	forgetUsersString = forgetUser.getText().toString().trim();
        	emailString = email.getText().toString().trim();
        	// A request goes out only when the username is non-empty and the email is non-empty
        	// and passes FunctionUtil.isEmail.
        	if (forgetUsersString != null && !"".equals(forgetUsersString)) {
				if (emailString != null && !"".equals(emailString)) {
					if(FunctionUtil.isEmail(emailString)){
						findPwdTask = new FindPwdTask();
						findPwdTask.execute();
					}else{
						Toast.makeText(this, "邮箱格式不正确！", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(this, "邮箱不能为空！", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(this, "用户名不能为空！", Toast.LENGTH_SHORT).show();
			}
        	
        	break;
        }
    }
    private void showDialog(){
    	alertDialog=new AlertDialog.Builder(this)
        .setMessage(R.string.send_opinion_content_null)
        .setTitle(R.string.send_opinion)
        .setCancelable(false)
        .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                    }
                })
        .create();
    	alertDialog.show();
    }
    private class ChangePwdTask extends AsyncTask<String, String, String>{
		@Override
		protected void onPreExecute() {
			mMessage.setText("正在修改密码...");
			// Dismissing the dialog cancels this task. When onPostExecute dismisses it, the task
			// has already finished, so that cancel has no effect.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					changePwdTask.cancel(true);
				}
			});
			if(!progressDialog.isShowing()){
				progressDialog.show();
			}
			// Disabled so a second request cannot start while this one runs; onPostExecute turns
			// it back on whatever the result.
			confirmButton.setEnabled(false);
		}
		@Override
		protected String doInBackground(String... type) {
			// Sends the full stored login name, not the shortened text shown in the username
			// field.
			return QueryUtil.updatepwd(StringUtil.USERNAME,firstPwString, newPwString);
		}
		@Override
		protected void onProgressUpdate(String... values) {
			
		}
		@Override
		protected void onPostExecute(String result) {
			confirmButton.setEnabled(true);
			// The result is acted on only while the dialog is still showing; otherwise it is
			// dropped.
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}else{
				return;
			}
			// "ok" closes the screen and "errorpassword" reports a wrong old password; any other
			// reply, null included, shows the generic failure toast.
			if(("ok").equals(result)){
				finish();
			}else if(("errorpassword").equals(result)){
				Toast.makeText(PasswordSettingActivity.this, "原密码不正确！", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(PasswordSettingActivity.this, "修改密码失败！", Toast.LENGTH_SHORT).show();
			}
			
		}
		@Override
		protected void onCancelled() {
			if(progressDialog != null){
				progressDialog.dismiss();
			}
		}
    }
    private class FindPwdTask extends AsyncTask<String, String, String>{
		/**
		 * Holds the last reply from QueryUtil.checkbase, the same value passed to onPostExecute.
		 */
		String resultString = "";
		@Override
		protected void onPreExecute() {
			mMessage.setText("正在验证...");
			// An empty listener replaces the one ChangePwdTask may have installed, so dismissing
			// during verification does not cancel this task.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				}
			});
			if(!progressDialog.isShowing()){
				progressDialog.show();
			}
		}
		@Override
		protected String doInBackground(String... type) {
			resultString = QueryUtil.checkbase(forgetUsersString,emailString);
			return resultString;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			
		}
		@Override
		protected void onPostExecute(String result) {
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}else{
				return;
			}
			// Only "ok" moves on, starting ResettingPwdActivity and closing this screen; each
			// known error code gets its own toast, and anything else, null included, shows the
			// generic failure toast.
			if("ok".equals(result)){
				Intent resetIntent = new Intent();
				resetIntent.setClass(PasswordSettingActivity.this, ResettingPwdActivity.class);
				startActivity(resetIntent);
				finish();
			}else if("erroremail".equals(result)){
				Toast.makeText(PasswordSettingActivity.this, "账号和注册邮箱不符！", Toast.LENGTH_SHORT).show();
			}else if("errorrename".equals(result)){
				Toast.makeText(PasswordSettingActivity.this, "注册邮箱不正确！", Toast.LENGTH_SHORT).show();
			}else if("errorname".equals(result)){
				Toast.makeText(PasswordSettingActivity.this, "账户不存在！", Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(PasswordSettingActivity.this, "找回密码失败！", Toast.LENGTH_SHORT).show();
			}
				
		}
		@Override
		protected void onCancelled() {
		}
    }
    
}
