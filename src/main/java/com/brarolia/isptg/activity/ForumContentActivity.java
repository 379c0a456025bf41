/*
 * Hosts two forum fragments in a swipeable ViewPager for the forum entry passed in the starting
 * Intent, with a header title and a back button. onCreate reads the entry's id and name, builds a
 * content fragment and a post fragment from them, and hands both to the pager adapter in that
 * order.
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
import com.brarolia.isptg.fragment.ForumContentFragment;
import com.brarolia.isptg.fragment.ForumPostFragment;

import java.util.ArrayList;

public class ForumContentActivity extends FragmentActivity implements View.OnClickListener {
	private ImageView back;
	private TextView title_txt;

	private ViewPager mPager;// 页卡内容

	private ArrayList<Fragment> fragmentsList;// Fragment列表
	private String id;
	private String title;
	private String titles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_main_new);
		back = (ImageView) findViewById(R.id.back);
		mPager = (ViewPager) findViewById(R.id.vPager);
		title_txt = (TextView) findViewById(R.id.title_txt);
		fragmentsList = new ArrayList<Fragment>();

		Intent intent = getIntent();
		// The id extra must be present, because trim is called on it directly; the trimmed value
		// goes to both fragments.
		id = intent.getStringExtra("id").trim();
		title = intent.getStringExtra("name");
		titles = intent.getStringExtra("titles");
		// The header prefers the titles extra, which ForumListActivity fills with its board title,
		// and falls back to the post-list string.
		if(titles !=null){
		  title_txt.setText(titles);
		}else{
		  title_txt.setText(R.string.post_lists);
		}
		 Fragment fragmentContent = ForumContentFragment.newInstance(this,id,title);
		 Fragment fragmentPost = ForumPostFragment.newInstance(this,id,title);
		 // The order fixes the pages: index 0 is the content fragment shown first, and index 1 is
		 // the post fragment.
		 fragmentsList.add(fragmentContent);
		 fragmentsList.add(fragmentPost);
	
		// 给ViewPager设置适配器
		mPager.setAdapter(new MyAnnFragmentPagerAdapter(getSupportFragmentManager(), fragmentsList));
		mPager.setCurrentItem(0);// 设置当前显示标签页为第一页
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());// 页面变化时的监听器
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if (v == back) {
			this.finish();
		}
	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * All three callbacks are empty, so page changes have no side effect here.
		 */
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {

		
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	}

}
