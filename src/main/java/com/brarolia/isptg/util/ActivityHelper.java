/*
 * Keeps one static list shared by all callers. `add` and `remove` register and drop activities,
 * and `exitAll` empties the list first and then finishes each registered activity that is not
 * already finishing.
 */
package com.brarolia.isptg.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的界面, 退出时一起关闭
 */
public class ActivityHelper {

	private static List<Activity> activities = new ArrayList<Activity>();

	public static void add(Activity activity) {
		activities.add(activity);
	}

	public static void remove(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 关闭全部已记录的界面; 遍历副本, 因为 onDestroy 里会调用 remove
	 */
	public static void exitAll() {
		List<Activity> list = new ArrayList<Activity>(activities);
		// Clearing before the loop means any `remove` that runs while the copy is being finished
		// finds nothing left to drop.
		activities.clear();
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
