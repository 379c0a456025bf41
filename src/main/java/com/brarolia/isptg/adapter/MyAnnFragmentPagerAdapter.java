/*
 * Subclass of MyFragmentPagerAdapter that adds nothing, so its pages come straight from the given
 * fragment list in order.
 */
package com.brarolia.isptg.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * 详情页与回复页的页面适配器, 与 MyFragmentPagerAdapter 相同
 */
public class MyAnnFragmentPagerAdapter extends MyFragmentPagerAdapter {

	public MyAnnFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentsList) {
		super(fm, fragmentsList);
	}
}
