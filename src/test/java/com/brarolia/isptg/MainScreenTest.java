/*
 * Drives the main activity through Robolectric against the test portal server. Logged out, its
 * pager holds one page and the logged-out tab bar shows; logged in, the pager holds seven pages.
 * Each tab click is checked for the page it selects, the title text and which of four title-bar
 * buttons is visible. A count broadcast is checked against the badge. A second test destroys the
 * activity in both login states and then counts the receivers still registered for the count
 * action.
 */
package com.brarolia.isptg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.util.StringUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen: one tab logged out, seven logged in; a tab's page, title and title-bar button; the notice badge. */
public class MainScreenTest extends PortalTest {

	@Test
	public void tabsSelectPageAndTitleAndTheBadgeFollowsTheCount() throws Exception {
		MainActivityLoged out = open(MainActivityLoged.class, new Intent());
		assertEquals(1, pager(out).getAdapter().getCount());
		assertEquals(View.VISIBLE, out.findViewById(R.id.nologin_linearLayout_tab).getVisibility());
		assertEquals(View.GONE, out.findViewById(R.id.linearLayout_tab).getVisibility());
		// Lets the logged-out screen's background tasks finish before the login changes the shared
		// session state.
		settle();

		login("zhangwei", "zw2024");
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		assertEquals(7, pager(main).getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.nologin_linearLayout_tab).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout_tab).getVisibility());
		int[] tabs = { R.id.notification, R.id.announcement, R.id.contacts, R.id.data, R.id.reporting,
				R.id.forum, R.id.news };
		String[] titles = { "通知", "公告", "通讯录", "资料下载", "信息报送", "论坛", "首页" };
		// 每页只显示自己的标题栏按钮
		int[] buttons = { 0, 0, R.id.load_more, 0, R.id.my_report, R.id.my_post, R.id.system_setting_btn };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			settle();
			// Tab order and pager order are offset by one, wrapping at seven: the first tab (index
			// 0) selects page 1, and the last tab (index 6) selects (6 + 1) % 7 = 0.
			assertEquals((i + 1) % 7, pager(main).getCurrentItem());
			assertEquals(titles[i], ((TextView) main.findViewById(R.id.title_txt)).getText().toString());
			for (int button : new int[] { R.id.load_more, R.id.my_report, R.id.my_post,
					R.id.system_setting_btn }) {
				// The title is the assertion message, so a failure names the tab. Only the button
				// listed for this tab is VISIBLE and the rest are GONE; a 0 entry means all four
				// are GONE.
				assertEquals(titles[i], button == buttons[i] ? View.VISIBLE : View.GONE,
						main.findViewById(button).getVisibility());
			}
		}

		// 离开过的页再来时仍有数据
		main.findViewById(R.id.data).performClick();
		settle();
		// Page indices follow the same offset: the data tab (index 3) is page 4, the forum tab
		// (index 5) is page 6, and the announcement tab (index 1) is page 2.
		assertEquals(3, grid(main, 4).getAdapter().getCount());
		main.findViewById(R.id.forum).performClick();
		settle();
		assertEquals(3, grid(main, 6).getAdapter().getCount());
		main.findViewById(R.id.announcement).performClick();
		// No settle is needed here, because rows itself waits until ten rows, headers and footers
		// excluded, are shown.
		assertEquals(10, rows((ListView) page(main, R.id.vPager, 2).findViewById(R.id.listView), 10));

		// 角标跟随广播的未读数, 0 时隐藏
		TextView badge = (TextView) main.findViewById(R.id.notification_count);
		// The count travels in the "count" extra. The badge is polled with shows because the
		// receiver runs on the main looper.
		main.sendBroadcast(new Intent(StringUtil.NOTICECOUNT_ACTION).putExtra("count", 5));
		shows(badge, "5");
		assertEquals(View.VISIBLE, badge.getVisibility());
		main.sendBroadcast(new Intent(StringUtil.NOTICECOUNT_ACTION).putExtra("count", 0));
		shows(badge, "");
		assertEquals(View.INVISIBLE, badge.getVisibility());
		// The last received count is kept in StringUtil.LAST_COUNT, so the 0 broadcast leaves it
		// at 0 as well.
		assertEquals(0, StringUtil.LAST_COUNT);
	}

	/** Destroyed logged out, or after a logout, the main screen and its notice page leave no count receiver. */
	@Test
	public void destroyedMainScreenLeavesNoReceiver() throws Exception {
		// setup drives create through resume, and destroy follows at once, all while logged out.
		Robolectric.buildActivity(MainActivityLoged.class).setup().destroy();
		login("zhangwei", "zw2024");
		ActivityController<MainActivityLoged> main = Robolectric.buildActivity(MainActivityLoged.class).setup();
		settle();
		// Clearing the login flag before teardown gives the "after a logout" case of the method
		// comment.
		StringUtil.IS_LOGIN_SUCCESS = false;
		main.pause().stop().destroy();
		// Zero means that neither activity nor its notice page left a receiver for the count
		// action registered with the application.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(StringUtil.NOTICECOUNT_ACTION)).size());
	}

	/**
	 * index is a pager position; page finds the fragment by the tag that FragmentPagerAdapter
	 * gives it.
	 */
	private static GridView grid(MainActivityLoged main, int index) {
		return (GridView) page(main, R.id.vPager, index).findViewById(R.id.gridView);
	}

	private static ViewPager pager(MainActivityLoged main) {
		return (ViewPager) main.findViewById(R.id.vPager);
	}
}
