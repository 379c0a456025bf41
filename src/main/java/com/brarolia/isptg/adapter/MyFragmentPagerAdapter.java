/*
 * Pager adapter backed by a caller-supplied fragment list: the page count is the list size and
 * page i is element i of the list.
 */
package com.brarolia.isptg.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 以 Fragment 列表为页面的适配器, 第 i 页即列表第 i 项
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Stored as given, so later changes to the caller's list show through getCount and getItem.
	 */
	private ArrayList<Fragment> fragmentsList;

	public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentsList) {
		super(fm);
		this.fragmentsList = fragmentsList;
	}

	@Override
	public Fragment getItem(int position) {
		return fragmentsList.get(position);
	}

	@Override
	public int getCount() {
		return fragmentsList.size();
	}
}
