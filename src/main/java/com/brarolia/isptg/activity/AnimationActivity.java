/*
 * Runs the splash screen: it shows the welcome image cached in the "sxzfw" preferences right away,
 * then starts two background tasks from onCreate. GetWecolmImageTask asks the server for the
 * current welcome image and refreshes or clears that cache. GetStartImageTask logs in
 * automatically and asks UpdateApk whether an update exists. The splash animation is only loaded
 * once the second task finishes, and its end picks the next screen. Both tasks share the one
 * preferences editor and the StringUtil static fields, so the login state is set before
 * onAnimationEnd reads it.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.imageLoad.ImageLoader;
import com.brarolia.isptg.updateApk.UpdateApk;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.vo.Guide;

/**
 * 登陆闪屏动画页
 */
public class AnimationActivity extends Activity implements Animation.AnimationListener {
	private Animation animation;
	private TelephonyManager tm;

	private ImageView imageViewSplash;
	private ImageView cacheImageView;

	/**
	 * Set from GetStartImageTask's result and read only in onAnimationEnd to choose the update
	 * flow.
	 */
	private boolean isUpdate;

	private UpdateApk updateApk;
	/**
	 * Welcome image URL saved by the last run; the default "" means an empty value, not null, when
	 * nothing was stored.
	 */
	private String cacheUrl;
	private String createTime;
	private SharedPreferences sharedPreferences;
	/**
	 * Shared by both tasks; each one commits its own writes.
	 */
	private SharedPreferences.Editor editor;

	private GetWecolmImageTask getWecolmImageTask;
	private GetStartImageTask getStartImageTask;

	private long startTime;
	private long endTime;
	private long intervalTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animation);

		imageViewSplash = (ImageView) findViewById(R.id.imageViewSplash);
		cacheImageView = (ImageView) findViewById(R.id.imageCache);

		sharedPreferences = getSharedPreferences("sxzfw",
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		cacheUrl = sharedPreferences.getString("cacheUrl", "");
		// 如果不空则加载缓存图片,为空则加默认图片,等AsyncTask返回结果之后更新
		if (cacheUrl != null && !"".equals(cacheUrl)) {
			ImageLoader.from(this).DisplayImage(cacheUrl, imageViewSplash);
		}

		StringUtil.initData();

		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		startTime = System.currentTimeMillis();

		// 获取欢迎页图片
		getWecolmImageTask = new GetWecolmImageTask();
		getWecolmImageTask.execute();

		// 获取启动页更新信息,自动登录
		getStartImageTask = new GetStartImageTask();
		getStartImageTask.execute();

		FunctionUtil.initWidhtHeight(this);

	}

	/**
	 * Keeps the cached welcome image in step with the server's image and its creation time.
	 */
	private class GetWecolmImageTask extends AsyncTask<String, String, Guide> {
		String imageUrl;
		String createString;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Guide doInBackground(String... params) {

			String imageAddress = QueryUtil.queryImageUrl();
			// A null or empty reply leaves the previous QueryUtil.IMAGEURL in place.
			if (imageAddress != null && !"".equals(imageAddress)) {
				QueryUtil.IMAGEURL = imageAddress;
			}

			return QueryUtil.queryStartImage();
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(Guide result) {
			if (result != null) {
				imageUrl = result.getImage();

				if (imageUrl != null && !"".equals(imageUrl)) {

					createString = result.getCreatetime();
					if (createString != null && !"".equals(createString)) {
						createTime = sharedPreferences
								.getString("createTime", "");
						// The cache is replaced only when the server time differs from the stored
						// one: stored "A" and server "A" does nothing, while server "B" saves the
						// new URL and time.
						if (createTime == null || "".equals(createTime)
								|| !createString.equals(createTime)) {

							editor.putString("cacheUrl", imageUrl);
							editor.putString("createTime", createString);
							editor.commit();
							// Loads into cacheImageView, so the splash view keeps showing the
							// image it already has.
							ImageLoader.from(AnimationActivity.this)
									.DisplayImage(imageUrl, cacheImageView);

						}
					}

				} else {
					// The server gave no image, so the stored URL is cleared and the old picture
					// is removed from the loader's cache.
					editor.putString("cacheUrl", "");
					editor.commit();
					if (cacheUrl != null && !"".equals(cacheUrl)) {
						ImageLoader.from(AnimationActivity.this).clearCache(
								cacheUrl);
					}
				}

			} else {
				// A null result is treated like an empty image: the cache is cleared.
				editor.putString("cacheUrl", "");
				editor.commit();
				if (cacheUrl != null && !"".equals(cacheUrl)) {
					ImageLoader.from(AnimationActivity.this).clearCache(
							cacheUrl);
				}
			}

		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Does the automatic login and the version check; its completion is what starts the splash
	 * animation.
	 */
	@SuppressWarnings("deprecation")
	private class GetStartImageTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected void onPreExecute() {
			// Created on the UI thread before doInBackground calls getServerVerCode on it.
			if (updateApk == null) {
				updateApk = new UpdateApk(AnimationActivity.this);
				updateApk.setFirstCheck(true);
			}

		}

		@Override
		protected Boolean doInBackground(String... params) {

			String subscriberId = tm.getSubscriberId();
			String dviceId = tm.getDeviceId();
			// Fallback identifier: "35" followed by the last digit of the length of each of 13
			// Build strings. For example, a BOARD of length 12 adds the digit 2.
			String m_szDevIDShort = "35" + (Build.BOARD.length() % 10)
					+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
					+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
					+ (Build.HOST.length() % 10) + (Build.ID.length() % 10)
					+ (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
					+ (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10)
					+ (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
			// 13 digits

			if (subscriberId == null && dviceId == null) {
				// Used only when both the subscriber id and the device id are null.
				dviceId = m_szDevIDShort;
			}

			// 自动登录
			StringUtil.IS_LOGIN_SUCCESS = QueryUtil.autoLogin(subscriberId,
					dviceId); // true登陆成功
			// Area id and user name are saved only after a successful login, and only when they
			// are non-empty.
			if (StringUtil.IS_LOGIN_SUCCESS) {
				if (StringUtil.areaid != null && !"".equals(StringUtil.areaid)) {
					editor.putString("areaid", StringUtil.areaid);
					// 缓存区域id
				}
				if (StringUtil.USERNAME != null
						&& !"".equals(StringUtil.USERNAME)) {
					// 登陆成功，缓存用户名
					editor.putString("user", StringUtil.USERNAME);
				}
				editor.commit();
			}

			return updateApk.getServerVerCode();
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			isUpdate = result;

			// 取到数据时再执行动画
			iniAnimation();
			// The listener is attached here, so onAnimationEnd always runs after isUpdate and the
			// login flags are set.
			animation.setAnimationListener(AnimationActivity.this);

		}

		@Override
		protected void onCancelled() {
		}

	}

	private void iniAnimation() {
		animation = AnimationUtils.loadAnimation(this, R.anim.splash);
		animation.setFillEnabled(true);// 启动Fill保持
		// Keeps the last frame on screen until the next activity replaces this one.
		animation.setFillAfter(true);// 设置动画的最后一帧是保持在View上面
		imageViewSplash.setAnimation(animation);
		imageViewSplash.startAnimation(animation);
	}

	/**
	 * The default-password check comes before the update check; in the update branch this activity
	 * is left open for UpdateApk to handle.
	 */
	public void onAnimationEnd(Animation animation) {
		// 判断是否是默认密码
		if (StringUtil.IS_DEFAULT_PWD && !StringUtil.USERNAME.contains("test123")) {
			// 默认密码,直接进入修改基本信息界面
			Intent pwService = new Intent(AnimationActivity.this,
					ChangeInfoActivity.class);
			startActivity(pwService);
			finish();
		} else if (isUpdate) {
			updateApk.doNewVersionUpdate();
		} else {
			Intent intent = new Intent(AnimationActivity.this,
					MainActivityLoged.class);
			// Tells the main screen to reload its data when it opens.
			StringUtil.mainRefresh = true;
			startActivity(intent);
			finish();
		}
	}

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {

	}

}
