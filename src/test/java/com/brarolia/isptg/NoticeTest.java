/*
 * Tests the notice flow against the test portal server. The main screen asks for the count
 * service; the test builds that service, which polls the unread count and feeds the badge. The
 * notice page lists notices ten at a time, and tapping one opens the detail screen and lowers the
 * unread count. Each poll is triggered by moving the paused main looper's clock by the poll
 * interval. Other tests check that a notice arriving between pages is not listed twice, and that
 * returning from a detail reloads page 1.
 */
package com.brarolia.isptg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.activity.NotificationDetailActivity;
import com.brarolia.isptg.service.GetNoticeCountService;
import com.brarolia.isptg.util.QueryUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Notifications: the unread badge, the notice list and reading a notice. */
public class NoticeTest extends PortalTest {

	/** zhangwei has 11 notices, 3 of them read. */
	@Test
	public void badgeCountsUnreadAndReadingLowersIt() throws Exception {
		// Shortens the poll period so that one idleFor of INTERVAL milliseconds brings the next
		// query.
		GetNoticeCountService.INTERVAL = 1000;
		login("zhangwei", "zw2024");
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		Application app = RuntimeEnvironment.getApplication();
		// The main screen only requests the start; Robolectric records the intent, and the test
		// builds and creates the service from it.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GetNoticeCountService.class.getName(), started.getComponent().getClassName());
		ServiceController<GetNoticeCountService> service = Robolectric.buildService(
				GetNoticeCountService.class, started).create();
		TextView badge = (TextView) main.findViewById(R.id.notification_count);
		// 11 notices with 3 read leaves 11 - 3 = 8 unread.
		shows(badge, "8");
		assertEquals(View.VISIBLE, badge.getVisibility());

		// 新通知在下一次查询时计入角标, 通知列表随之重新加载
		server.addNotice("zhangwei", "关于召开支部大会的通知", "<p>周五下午开会</p>");
		// Advancing the clock by one interval runs the next query, which counts the added notice:
		// 8 + 1 = 9.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GetNoticeCountService.INTERVAL));
		shows(badge, "9");
		main.findViewById(R.id.notification).performClick();
		final ListView list = (ListView) page(main, R.id.vPager, 1).findViewById(R.id.listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Position 0 is the list header, so the newest notice is expected at position 1.
				return list.getAdapter().getCount() > 2 && "关于召开支部大会的通知".equals(title(list, 1));
			}
		});

		// 阅读后服务器上的未读数和角标都减少
		tap(list, 1);
		// Opening the detail marks the notice read, so the count drops from 9 back to 8 both on
		// the server and on the badge.
		NotificationDetailActivity detail = next(main, NotificationDetailActivity.class);
		shows((TextView) detail.findViewById(R.id.title), "关于召开支部大会的通知");
		shows(badge, "8");
		assertEquals(8, QueryUtil.queryPushCount());

		// 服务停止后不再查询
		int sent = shadowOf(app).getBroadcastIntents().size();
		service.destroy();
		server.addNotice(null, "端午节放假安排", "<p>放假三天</p>");
		// Three intervals give any still-scheduled query ample time to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * GetNoticeCountService.INTERVAL));
		// AsyncTasks run one after another: once this one is done, a query started above has answered
		final boolean[] done = new boolean[1];
		// An empty task whose onPostExecute sets the flag; waitFor idles the main looper until
		// that callback has run.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				return null;
			}

			protected void onPostExecute(Void result) {
				done[0] = true;
			}
		}.execute();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		// No new count broadcast arrived, so the badge still reads 8 rather than 9 for the notice
		// added after the destroy.
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
		assertEquals("8", badge.getText().toString());
	}

	/** A notice arriving between pages shifts page 2; the notice already shown is not listed twice. */
	@Test
	public void loadMoreDropsNoticesAlreadyShown() throws Exception {
		login("zhangwei", "zw2024");
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		main.findViewById(R.id.notification).performClick();
		ListView list = (ListView) page(main, R.id.vPager, 1).findViewById(R.id.listView);
		assertEquals(10, rows(list, 10));
		// 11 notices plus this one make 12, so the server's page 2 now holds two notices, and the
		// first of them is already shown as row 10. Dropping it leaves 10 + 1 = 11 rows.
		server.addNotice(null, "端午节放假安排", "<p>放假三天</p>");
		ForumTest.footer(list).performClick();
		assertEquals(11, rows(list, 11));
		// Row 11 is the oldest notice, the one that was alone on page 2 before the new notice
		// arrived.
		assertEquals("关于开展春季安全生产大检查的通知", title(list, 11));
	}

	/** Back from a notice opened after loading page 2, the list shows page 1 again. */
	@Test
	public void backFromANoticeShowsPageOne() throws Exception {
		login("zhangwei", "zw2024");
		// A controller lets the test drive the lifecycle by hand while the detail covers the main
		// screen.
		ActivityController<MainActivityLoged> controller = Robolectric.buildActivity(MainActivityLoged.class).setup();
		MainActivityLoged main = controller.get();
		main.findViewById(R.id.notification).performClick();
		ListView list = (ListView) page(main, R.id.vPager, 1).findViewById(R.id.listView);
		assertEquals(10, rows(list, 10));
		String first = title(list, 1);
		ForumTest.footer(list).performClick();
		assertEquals(11, rows(list, 11));
		tap(list, 11);
		// Pauses and stops the main screen, as the system would when the detail opens over it.
		controller.pause().stop();
		ActivityController<NotificationDetailActivity> detail = Robolectric.buildActivity(
				NotificationDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		settle();
		detail.pause().stop().destroy();
		// Going back means restart, start and resume; the reload on return is what should cut the
		// list back to page 1.
		controller.restart().start().resume();
		settle();
		// rows with 0 returns as soon as an adapter exists, so a count of exactly 10 shows the
		// list holds page 1 and not 11 rows.
		assertEquals(10, rows(list, 0));
		assertEquals(first, title(list, 1));
	}

	/**
	 * Builds the row view for the position and reads its R.id.thumbnail text, which is the notice
	 * title.
	 */
	private static String title(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.thumbnail))
				.getText().toString();
	}
}
