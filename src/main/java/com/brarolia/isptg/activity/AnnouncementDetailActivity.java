/*
 * Shows one announcement as two swipeable pages: the detail page and the post page, both built
 * from the id and title passed in the intent. Each page change swaps the title text to match the
 * page. When the screen closes, it clears three shared StringUtil fields.
 */
package com.brarolia.isptg.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarolia.isptg.R;
import com.brarolia.isptg.adapter.MyAnnFragmentPagerAdapter;
import com.brarolia.isptg.fragment.AnnouncementDetialFragment;
import com.brarolia.isptg.fragment.AnnouncementDetialPostFragment;
import com.brarolia.isptg.util.StringUtil;

import java.util.ArrayList;

/**
 * 公告详情界面
 */
public class AnnouncementDetailActivity extends FragmentActivity implements
		View.OnClickListener {
	private ImageView back;

	/**
	 * fragment集合
	 */
	private ArrayList<Fragment> fragmentsList;

	/**
	 * vPager
	 */
	private ViewPager mPager;

	private TextView title_txt;
	private String antId;
	private String antTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement_main);

		back = (ImageView) findViewById(R.id.back);
		title_txt = (TextView) findViewById(R.id.title_txt);

		mPager = (ViewPager) findViewById(R.id.vPager);

		fragmentsList = new ArrayList<Fragment>();

		Intent intent = getIntent();
		// Both extras are trimmed, so the caller must supply "antId" and "antTitle".
		antId = intent.getStringExtra("antId").trim();
		antTitle = intent.getStringExtra("antTitle").trim();

		Fragment announcementDetialFragment = AnnouncementDetialFragment
				.newInstance(this, antId);
		Fragment announcementDetialPostFragment = AnnouncementDetialPostFragment
				.newInstance(this, antId, antTitle);

		// The order of this list fixes the page indexes 0 and 1 that onPageSelected maps to
		// titles.
		fragmentsList.add(announcementDetialFragment);
		fragmentsList.add(announcementDetialPostFragment);

		mPager.setAdapter(new MyAnnFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentsList));

		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

		back.setOnClickListener(this);
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageSelected(int arg0) {
			// Any index other than 0 or 1 leaves the title unchanged.
			switch (arg0) {

			case 0:
				title_txt.setText(R.string.title_announcement);
				break;
			case 1:
				title_txt.setText(R.string.title_announcement_post);
				break;
			}
		}

	}

	public void onClick(View v) {

		if (v == back) {
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared title, time and source, so the next announcement does not show stale
		// values.
		StringUtil.TITLE = null;
		StringUtil.TIME = null;
		StringUtil.SOURCE = null;
	}

}
