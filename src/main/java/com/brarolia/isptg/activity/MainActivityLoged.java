/*
 * Hosts the main screen: a ViewPager of fragments under a row of tab labels, with an underline
 * image that slides by multiples of one seventh of the screen width to mark the selected tab.
 * onCreate must first look up views (InitTextView), then size the underline (InitWidth, which
 * needs ivBottomLine), then build the pager (InitViewPager, which needs mPager and fragmentsList).
 * If StringUtil.IS_LOGIN_SUCCESS is set when the activity is created, the pager holds seven pages;
 * otherwise it holds only the main page. A broadcast receiver updates a notification badge from
 * GetNoticeCountService, and both are torn down in onDestroy. Selecting a page sets the title and
 * which toolbar button shows, and two back presses within two seconds close every activity in
 * ActivityHelper.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.adapter.MyFragmentPagerAdapter;
import com.brarolia.isptg.fragment.AnnouncementFragment;
import com.brarolia.isptg.fragment.CommunicationRecordFragment;
import com.brarolia.isptg.fragment.DataDownloadFragment;
import com.brarolia.isptg.fragment.ForumFragment;
import com.brarolia.isptg.fragment.MainFragment;
import com.brarolia.isptg.fragment.NotificationFragment;
import com.brarolia.isptg.fragment.ReportingFragment;
import com.brarolia.isptg.service.DownLoadService;
import com.brarolia.isptg.service.GetNoticeCountService;
import com.brarolia.isptg.util.ActivityHelper;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.vo.Area;

import java.util.ArrayList;

/**
 * Activity类:MainActivityLoged
 * <p>
 * 功能:主页面，ViewPager呈现相应的Fragment
 * </p>
 */
public class MainActivityLoged extends FragmentActivity implements View.OnClickListener {
	// ++++++++ 界面变量Start ++++++++
	/** ViewPager区域切换相关变量  */
	private ViewPager mPager;// 页卡内容
	/**
	 * The order of this list fixes the page indexes that the tab listeners and onPageSelected use:
	 * 0 main, 1 notification, 2 announcement, 3 contacts, 4 data, 5 reporting, 6 forum.
	 */
	private ArrayList<Fragment> fragmentsList; // Tab Fragment页面列表
	private ImageView ivBottomLine;// 动画图片
	/**
	 * The page last reported by onPageSelected; it chooses the start x of the next underline
	 * animation.
	 */
	private int currIndex = 0;// 当前页卡编号
	/**
	 * position_one is one tab width, and each position_n is n times it, the left edge of tab n.
	 * For example, on a 1080 px screen 1080 / 7.0 = 154.28 is cut to 154, so position_six is 924.
	 */
	private int position_one;// 页卡1 -> 页卡2 偏移量
	private int position_two;// 页卡1 -> 页卡3 偏移量
	private int position_three;// 页卡1 -> 页卡4 偏移量
	private int position_four;// 页卡1 -> 页卡5 偏移量
	private int position_five;// 页卡1 -> 页卡6 偏移量
	private int position_six;// 页卡1 -> 页卡7 偏移量
	private int offset=0;// 动画图片偏移量 (页卡1的位置)
	/**
	 * The underline's layout params, whose width InitWidth sets to one tab width.
	 */
	private ViewGroup.LayoutParams lp;

	/** title栏图标和文字 */
	private TextView news;
	private TextView notification;
	private TextView announcement;
	private TextView contacts;
	private TextView data;
	private TextView reporting;
	private TextView forum;
	private TextView title_txt;
	/**
	 * The badge that NoticeCountReceiver fills or hides.
	 */
	private TextView notificationCount;
	private ImageView systemSetting;
	private TextView loadMore;
	private TextView myReport;
	private TextView myPost;
	
	/**
	 * Only one of these two tab rows is visible; onResume picks which one from the login flag.
	 */
	private LinearLayout nologin_linearLayout_tab;
	private LinearLayout login_linearLayout_tab;
	
	// ++++++++ 界面变量End ++++++++
	
	
	// ++++++++ 逻辑变量Start ++++++++
	/** Fragment */
	private MainFragment mainFragment;
	private NotificationFragment notificationFragment;
	private AnnouncementFragment announcementFragment;
	private DataDownloadFragment dataFragment;
	private CommunicationRecordFragment contactsFragment;
	private ReportingFragment reportingFragment;
	private ForumFragment forumFragment;
	
	/** Fragment适配器*/
	private MyFragmentPagerAdapter myFragmentPagerAdapter;
	
	/** 连续按返回按钮次数 */
	private int backCount = 0;
	/** 上次按返回按钮的时间 */
	private long backTime = 0;
	
	/**
	 * The private "sxzfw" preferences, read in onResume for the "user" key.
	 */
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	/** 区域地名*/
	public ArrayList<Area> areas;
	public ArrayList<String> cities;
	public ArrayAdapter<String> adapter;
	
	// ++++++++ 逻辑变量End ++++++++
	
	/** 广播消息接收器—消息提醒 */
	private NoticeCountReceiver receiver;// 广播消息接收器
	private int count;// 通知总数
	private IntentFilter filter;

	// 设置消息提醒服务
	private Intent intent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		sharedPreferences = getSharedPreferences("sxzfw",
				Activity.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		// 未登录成功时使用系统默认地域
		if(!StringUtil.IS_LOGIN_SUCCESS){
			// Without a login, the shared area id falls back to the default one.
			StringUtil.areaid = StringUtil.areaid_Default;
		}
		FunctionUtil.createCatalog();		// 资源目录建立
		// Must come first, because InitWidth and InitViewPager use the views and the list that it
		// creates.
		InitTextView();
		// onResume runs before the screen is shown and resets both tab rows from the login flag,
		// so this choice is only provisional.
		login_linearLayout_tab.setVisibility(View.VISIBLE);
		
		InitWidth();
		
		InitViewPager();
	
		// 注册消息广播接收器
		receiver = new NoticeCountReceiver();
		filter = new IntentFilter();
		filter.addAction(StringUtil.NOTICECOUNT_ACTION);
		// Registered after the views exist, because onReceive writes to notificationCount.
		registerReceiver(receiver, filter);
		
		//调用消息提醒服务
		intent = new Intent();
		intent.setClass(this, GetNoticeCountService.class);
		startService(intent);
		
		// 加入到活动列表中
		ActivityHelper.add(this);
		
	}

	/*登录/未登录前导航栏初始化*/
	private void InitTextView() {
	
		// Only looks up views and wires listeners; fragmentsList stays empty until InitViewPager
		// fills it.
		mPager = (ViewPager) findViewById(R.id.vPager);
	
		fragmentsList = new ArrayList<Fragment>();
		
		ivBottomLine = (ImageView) findViewById(R.id.iv_bottom_line);
		
		//未登录导航栏
		news = (TextView) findViewById(R.id.news);
	
		//登录情况下导航栏
		notification = (TextView) findViewById(R.id.notification);
		announcement = (TextView) findViewById(R.id.announcement);
		contacts = (TextView) findViewById(R.id.contacts);
		data = (TextView) findViewById(R.id.data);
		reporting = (TextView) findViewById(R.id.reporting);
		forum = (TextView) findViewById(R.id.forum);
	
		title_txt = (TextView) findViewById(R.id.title_txt);
		
		notificationCount = (TextView)findViewById(R.id.notification_count);
		
		//标题栏按钮
		systemSetting = (ImageView) findViewById(R.id.system_setting_btn);
		loadMore =(TextView)findViewById(R.id.load_more);
		myReport = (TextView)findViewById(R.id.my_report);
		myPost = (TextView)findViewById(R.id.my_post);
		
		nologin_linearLayout_tab = (LinearLayout)findViewById(R.id.nologin_linearLayout_tab);
		login_linearLayout_tab = (LinearLayout)findViewById(R.id.linearLayout_tab);
		
		areas = new ArrayList<Area>();
		cities = new ArrayList<String>();
	
		// The four toolbar views share the activity's onClick, which dispatches on the view id.
		systemSetting.setOnClickListener(this);
		loadMore.setOnClickListener(this);
		myReport.setOnClickListener(this);
		myPost.setOnClickListener(this);
	
		//导航栏未登录情况下
		news.setOnClickListener(new MyOnClickListener(0));
	
		//导航栏登录成功情况下
		notification.setOnClickListener(new MyOnClickListener(1));
		announcement.setOnClickListener(new MyOnClickListener(2));
		contacts.setOnClickListener(new MyOnClickListener(3));
		data.setOnClickListener(new MyOnClickListener(4));
		reporting.setOnClickListener(new MyOnClickListener(5));
		forum.setOnClickListener(new MyOnClickListener(6));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so the visible tab row follows the current flag,
		// while the pages built in onCreate stay as they were.
		if(StringUtil.IS_LOGIN_SUCCESS){
			/*导航栏隐藏*/
			nologin_linearLayout_tab.setVisibility(View.GONE);
			login_linearLayout_tab.setVisibility(View.VISIBLE);
			
		}else{
			nologin_linearLayout_tab.setVisibility(View.VISIBLE);
			login_linearLayout_tab.setVisibility(View.GONE);
		}
		
		// Restores the user name from preferences when it is empty; it stays "" if no "user" key
		// was saved.
		if(StringUtil.USERNAME==null ||"".equals(StringUtil.USERNAME)){
			StringUtil.USERNAME = sharedPreferences.getString("user", "");
		}
	}
	
	/**
	 * 初始化界面显示
	 */
	private void InitViewPager() {
		// The list and the pager views are cleared first, so the adapter gets only the pages added
		// below.
		fragmentsList.clear();
		mPager.removeAllViews();
		// Fragment对象
		mainFragment = MainFragment.newInstance();
		notificationFragment = NotificationFragment.newInstance();
		announcementFragment = AnnouncementFragment.newInstance();
		dataFragment = DataDownloadFragment.newInstance();
		contactsFragment = CommunicationRecordFragment.newInstance();
		reportingFragment = ReportingFragment.newInstance();
		forumFragment = ForumFragment.newInstance();
		
		
		// 加入FragmentList
		if(StringUtil.IS_LOGIN_SUCCESS){
			fragmentsList.add(mainFragment);
			fragmentsList.add(notificationFragment);
			fragmentsList.add(announcementFragment);
			fragmentsList.add(contactsFragment);
			fragmentsList.add(dataFragment);
			fragmentsList.add(reportingFragment);
			fragmentsList.add(forumFragment);
		}else{
			fragmentsList.add(mainFragment);
		}
		

		// 设置适配器
		myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList);
		mPager.setAdapter(myFragmentPagerAdapter);
		// A limit equal to the page count keeps every fragment alive on either side of the current
		// page, so switching tabs does not recreate them.
		mPager.setOffscreenPageLimit(fragmentsList.size());

		// Set before the listener is attached, so no onPageSelected fires for it, and currIndex's
		// initial 0 already matches.
		mPager.setCurrentItem(0);// 设置默认首页
		
		// 设置页面监听器函数
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private void InitWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The width of the default display in pixels, split into seven equal tab slots.
		int screenW = dm.widthPixels;

		position_one = (int) (screenW / 7.0);
		position_two = position_one * 2;
		position_three = position_one * 3;
		position_four = position_one * 4;
		position_five = position_one * 5;
		position_six = position_one * 6;
		// 动态设置动画图片宽
		lp =ivBottomLine.getLayoutParams();
		lp.width =position_one;
		ivBottomLine.setLayoutParams(lp);
	}

	/**
	 * 页卡切换监听类
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Only the final selection moves the underline; positions during a drag are ignored.
		 */
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		/**
		 * Each case builds a horizontal TranslateAnimation from the old tab's edge, chosen by
		 * currIndex, to the new tab's edge, then sets the title and the toolbar buttons. For
		 * example, going from tab 2 to tab 5 on a 1080 px screen animates x from 308 to 770.
		 */
		@Override
		public void onPageSelected(int index) {
			Animation animation =null;
			switch (index) {
			case 0:
				if (currIndex == 1) {
					// The coordinates are offsets from the underline's laid-out spot at slot 0,
					// which never moves, so each animation starts from the absolute edge of the
					// old tab.
					animation = new TranslateAnimation(position_one,0f,0f, 0f);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two,0f, 0f, 0f);
				}else if(currIndex == 3) {
					animation = new TranslateAnimation(position_three,0f, 0f, 0f);
				}else if(currIndex == 4) {
					animation = new TranslateAnimation(position_four,0f, 0f, 0f);
				}else if(currIndex == 5) {
					animation = new TranslateAnimation(position_five,0f, 0f, 0f);
				}else if(currIndex == 6) {
					animation = new TranslateAnimation(position_six,0f, 0f, 0f);
				}
				// The main page shows only the settings button.
				title_txt.setText(R.string.title_news);
				//换页时隐藏最右边导航按钮
				systemSetting.setVisibility(View.VISIBLE);
				loadMore.setVisibility(View.GONE);
				myReport.setVisibility(View.GONE);
				myPost.setVisibility(View.GONE);
				break;
			case 1:
				if (currIndex == 0) {
					// Leaving tab 0 starts from offset, the first tab's slot at 0.
					animation = new TranslateAnimation(offset, position_one, 0f, 0f);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_one, 0f, 0f);
				}else if(currIndex == 3) {
					animation = new TranslateAnimation(position_three, position_one, 0f, 0f);
				}else if(currIndex == 4) {
					animation = new TranslateAnimation(position_four,position_one, 0f, 0f);
				}else if(currIndex == 5) {
					animation = new TranslateAnimation(position_five,position_one, 0f, 0f);
				}else if(currIndex == 6) {
					animation = new TranslateAnimation(position_six,position_one,0f,0f);
				}
				
				// The notification page hides every toolbar button.
				title_txt.setText(R.string.title_notification);
				//换页时隐藏最右边导航按钮
				systemSetting.setVisibility(View.GONE);
				loadMore.setVisibility(View.GONE);
				myReport.setVisibility(View.GONE);
				myPost.setVisibility(View.GONE);
				
				break;
			case 2:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_two, 0f, 0f);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_two, 0f, 0f);
				}else if(currIndex == 3) {
					animation = new TranslateAnimation(position_three, position_two, 0f, 0f);
				}else if(currIndex == 4) {
					animation = new TranslateAnimation(position_four,position_two, 0f, 0f);
				}else if(currIndex == 5) {
					animation = new TranslateAnimation(position_five,position_two, 0f, 0f);
				}else if(currIndex == 6) {
					animation = new TranslateAnimation(position_six,position_two,0f,0f);
				}
				
				title_txt.setText(R.string.title_announcement);
				//换页时隐藏最右边导航按钮
				systemSetting.setVisibility(View.GONE);
				loadMore.setVisibility(View.GONE);
				myReport.setVisibility(View.GONE);
				myPost.setVisibility(View.GONE);
				
				break;
			case 3:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_three, 0f, 0f);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_three, 0f, 0f);
				}else if(currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_three, 0f, 0f);
				}else if(currIndex == 4) {
					animation = new TranslateAnimation(position_four,position_three, 0f, 0f);
				}else if(currIndex == 5) {
					animation = new TranslateAnimation(position_five,position_three, 0f, 0f);
				}else if(currIndex == 6) {
					animation = new TranslateAnimation(position_six,position_three,0f,0f);
				}
				// The contacts page shows "load more", which onClick forwards to
				// contactsFragment.onLoadMore.
				title_txt.setText(R.string.title_contacts);
				//换页时隐藏最右边导航按钮
				systemSetting.setVisibility(View.GONE);
				loadMore.setVisibility(View.VISIBLE);
				myReport.setVisibility(View.GONE);
				myPost.setVisibility(View.GONE);
				
				break;
			case 4:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_four, 0f, 0f);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_four, 0f, 0f);
				}else if(currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_four, 0f, 0f);
				}else if(currIndex == 3) {
					animation = new TranslateAnimation(position_three, position_four, 0f, 0f);
				}else if(currIndex == 5) {
					animation = new TranslateAnimation(position_five,position_four, 0f, 0f);
				}else if(currIndex == 6) {
					animation = new TranslateAnimation(position_six,position_four,0f,0f);
				}
				
				// The data page hides every toolbar button.
				title_txt.setText(R.string.title_data);
				//换页时隐藏最右边导航按钮
				systemSetting.setVisibility(View.GONE);
				loadMore.setVisibility(View.GONE);
				myReport.setVisibility(View.GONE);
				myPost.setVisibility(View.GONE);
				
				break;
			case 5:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_five, 0f, 0f);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_five, 0f, 0f);
				}else if(currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_five, 0f, 0f);
				}else if(currIndex == 3) {
					animation = new TranslateAnimation(position_three, position_five, 0f, 0f);
				}else if(currIndex == 4) {
					animation = new TranslateAnimation(position_four,position_five, 0f, 0f);
				}else if(currIndex == 6) {
					animation = new TranslateAnimation(position_six,position_five,0f,0f);
				}
				
				// The reporting page shows the button that opens ReportListActivity.
				title_txt.setText(R.string.title_reporting);
				//换页时隐藏最右边导航按钮
				systemSetting.setVisibility(View.GONE);
				loadMore.setVisibility(View.GONE);
				myReport.setVisibility(View.VISIBLE);
				myPost.setVisibility(View.GONE);
				
				break;
			case 6:
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, position_six, 0f, 0f);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(position_one, position_six, 0f, 0f);
				}else if(currIndex == 2) {
					animation = new TranslateAnimation(position_two, position_six, 0f, 0f);
				}else if(currIndex == 3) {
					animation = new TranslateAnimation(position_three, position_six, 0f, 0f);
				}else if(currIndex == 4) {
					animation = new TranslateAnimation(position_four,position_six, 0f, 0f);
				}else if(currIndex == 5) {
					animation = new TranslateAnimation(position_five,position_six,0f,0f);
				}
				
				// The forum page shows the button that opens PostListActivity.
				title_txt.setText(R.string.title_forum);
				//换页时隐藏最右边导航按钮
				systemSetting.setVisibility(View.GONE);
				loadMore.setVisibility(View.GONE);
				myReport.setVisibility(View.GONE);
				myPost.setVisibility(View.VISIBLE);
				
				break;
				
			}
			// Updated after the switch, because the cases read the previous index.
			currIndex = index;
			// Without fill-after, the image would snap back to slot 0 when the animation ends.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			ivBottomLine.startAnimation(animation);
		}
	}

	/**
	 * 头标点击监听类
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			// The target page is fixed when the listener is created.
			index = position;
		}
		@Override
		public void onClick(View v) {
			// Changing the page fires onPageSelected, so a tap moves the underline and sets the
			// title the same way a swipe does.
			mPager.setCurrentItem(index);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 使每个Fragment在加载时刷新界面
		StringUtil.mainRefresh = true;
		StringUtil.notificationRefresh = true;
		StringUtil.announcementRefresh = true;
		StringUtil.contactsRefresh = true;
		StringUtil.dataRefresh = true;
		StringUtil.reportingRefresh = true;
		StringUtil.forumRefresh = true;
		
		// Empties the shared lists this activity created.
		areas.clear();
		cities.clear();
		
		// 消除广播与Activity的联系
		ActivityHelper.remove(this);
		// onCreate registers the receiver whatever the login state, so it is unregistered likewise.
		if(receiver !=null ){
			unregisterReceiver(receiver);
		}
		// Stops both services, including DownLoadService, which this class does not start itself.
		stopService(new Intent(this,GetNoticeCountService.class));
		stopService(new Intent(this,DownLoadService.class));
	}
	
	/**
	 * 监听器函数				
	 */
	@Override
	public void onClick(View v) {
		// A fresh Intent for each click; each case that starts an activity sets its target class.
		Intent intent = new Intent();
		
		switch(v.getId()){
				case R.id.system_setting_btn:
					// Each toolbar click resets backCount, so a back press afterwards starts the
					// two-press count again.
					backCount=0;
					intent.setClass(MainActivityLoged.this, SystemSettingActivity.class);
					startActivity(intent);
					// Finishing after opening settings removes this screen from the back stack,
					// and its onDestroy stops the services.
					finish();
					break;
				case R.id.load_more:
					backCount=0;
					// Guards the contacts fragment before forwarding "load more" to it.
					if(contactsFragment!=null){
						contactsFragment.onLoadMore();
					}
					break;
				case R.id.my_report:
					backCount=0;
					intent.setClass(MainActivityLoged.this, ReportListActivity.class);
					startActivity(intent);
					break;
				case R.id.my_post:
					backCount=0;
					intent.setClass(MainActivityLoged.this, PostListActivity.class);
					startActivity(intent);
					break;
				default: 	
					break;
				}
	}
	
	/** 连续按两次返回键退出  */
	@Override
	public void onBackPressed() {
		// Reset by toolbar clicks, and when the last press is older than the toast (2 s), so only a
		// second press soon after the first exits.
		if (System.currentTimeMillis() - backTime > 2000) {
			backCount = 0;
		}
		backTime = System.currentTimeMillis();
		backCount++;
		if(backCount <2){
			Toast.makeText(MainActivityLoged.this, "再点击一次退出", Toast.LENGTH_SHORT).show();
		}else {
			// Closes every activity registered in ActivityHelper, then this one.
			ActivityHelper.exitAll();
			finish();
		}
	}
	
	/**
	 * 消息广播接收器 
	 */
	private class NoticeCountReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A broadcast without a "count" extra reads as 0, which hides the badge.
			int count = intent.getIntExtra("count", 0);

			if (StringUtil.LAST_COUNT != count) {
				// Keeps the latest count in the static field, where other code can read it.
				StringUtil.LAST_COUNT = count;
			}
			if (count > 0) {
				notificationCount.setText(String.valueOf(count));
				// 显示通知数
				notificationCount.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the badge's layout space, unlike GONE.
				notificationCount.setText("");
				// 隐藏
				notificationCount.setVisibility(View.INVISIBLE);
			}
		}
	}
}
