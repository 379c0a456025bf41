/*
 * Security settings menu that opens the password change, password recovery and profile edit
 * screens. The screen adds itself to ActivityHelper in onCreate and removes itself in onDestroy,
 * so each add is paired with a remove.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brarolia.isptg.R;
import com.brarolia.isptg.util.ActivityHelper;
import com.brarolia.isptg.view.DashedLine;

/**
 * 安全管理界面
 */
public class SafeMangeActivity extends Activity implements View.OnClickListener {
	private ImageView backButton;
	private RelativeLayout changeInfo;
	private DashedLine dashedLine;
	private RelativeLayout changePwd;
	private RelativeLayout findPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pwd_manager);
		initView();
		initListeners();
		// Registered only after the views and listeners are set up; onDestroy removes it again.
		ActivityHelper.add(this);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		backButton = (ImageView) this.findViewById(R.id.system_setting_back);
		changePwd = (RelativeLayout) this.findViewById(R.id.change_pwd);
		findPwd = (RelativeLayout) this.findViewById(R.id.find_pwd);
		dashedLine = (DashedLine) this.findViewById(R.id.ic);
		changeInfo = (RelativeLayout) this.findViewById(R.id.change_infomation);

	}

	/**
	 * 初始化监听器
	 */
	private void initListeners() {
		changePwd.setOnClickListener(this);
		findPwd.setOnClickListener(this);
		backButton.setOnClickListener(this);
		changeInfo.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// Clicks are routed by view id; any id not listed is ignored.
		switch (v.getId()) {
		case R.id.system_setting_back:
			finish();
			break;
		case R.id.change_pwd:
			Intent changePwdIntent = new Intent(SafeMangeActivity.this,
					PasswordSettingActivity.class);
			// The "type" extra selects the mode of the shared PasswordSettingActivity: true here
			// for changing the password, false below for the find-password entry.
			changePwdIntent.putExtra("type", true);
			SafeMangeActivity.this.startActivity(changePwdIntent);
			break;
		case R.id.find_pwd:
			Intent findPwdIntent = new Intent(SafeMangeActivity.this,
					PasswordSettingActivity.class);
			findPwdIntent.putExtra("type", false);
			SafeMangeActivity.this.startActivity(findPwdIntent);
			break;
		case R.id.change_infomation:
			Intent changeInfo = new Intent(SafeMangeActivity.this,
					ChangeInfoActivity.class);
			// Opens the profile edit screen with no extras.
			startActivity(changeInfo);
			break;
		}

	}

	/** 销毁 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityHelper.remove(this);
	}

}
