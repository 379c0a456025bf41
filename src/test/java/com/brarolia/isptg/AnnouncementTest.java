/*
 * Robolectric tests of the announcement tab and the detail screen against the server fixture. They
 * page through the list, open an announcement, post comments, and check both the screen and the
 * replies stored in the fixture. Two tests hold the server's lock so that requests stay pending
 * while the test acts: one pulls to refresh during a load-more, and the other recreates the
 * activity during its first load.
 */
package com.brarolia.isptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolia.isptg.activity.AnnouncementDetailActivity;
import com.brarolia.isptg.activity.MainActivityLoged;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Announcements: the list, an announcement, its comments and posting one. */
public class AnnouncementTest extends PortalTest {

	@Test
	public void listDetailCommentsAndPosting() throws Exception {
		login("zhangwei", "zw2024");
		// Built through an ActivityController so the same activity can later be paused, stopped
		// and resumed.
		ActivityController<MainActivityLoged> controller = Robolectric.buildActivity(MainActivityLoged.class).setup();
		MainActivityLoged main = controller.get();
		main.findViewById(R.id.announcement).performClick();
		// The announcement list is the third page, index 2, of the main ViewPager.
		ListView list = (ListView) page(main, R.id.vPager, 2).findViewById(R.id.listView);
		assertEquals(10, rows(list, 10));
		// The footer click loads the second page, which here adds a single row.
		ForumTest.footer(list).performClick();
		assertEquals(11, rows(list, 11));
		// 最新在前: 第10行是 a2, 有3条评论
		View row = list.getAdapter().getView(10, null, list);
		assertEquals("2024年度入党积极分子培训班开班公告",
				((TextView) row.findViewById(R.id.thumbnail)).getText().toString());
		assertEquals("3", ((TextView) row.findViewById(R.id.num)).getText().toString());
		// The tap starts the detail screen, which next() then takes from main's started intents.
		tap(list, 10);

		AnnouncementDetailActivity detail = next(main, AnnouncementDetailActivity.class);
		View info = page(detail, R.id.vPager, 0);
		shows((TextView) info.findViewById(R.id.title), "2024年度入党积极分子培训班开班公告");
		assertEquals("区委党校", ((TextView) info.findViewById(R.id.source)).getText().toString());

		// 翻到评论页
		((ViewPager) detail.findViewById(R.id.vPager)).setCurrentItem(1);
		// The title bar switches to the comments title when the pager moves to page 1.
		assertEquals(detail.getString(R.string.title_announcement_post),
				((TextView) detail.findViewById(R.id.title_txt)).getText().toString());
		View post = page(detail, R.id.vPager, 1);
		ListView replies = (ListView) post.findViewById(R.id.forumPostView);
		assertEquals(3, rows(replies, 3));
		((EditText) post.findViewById(R.id.comment_content)).setText("我们支部已通知学员按时报到。");
		post.findViewById(R.id.release_btn).performClick();
		waitFor(dialogShown());
		assertEquals(detail.getString(R.string.issue_sucsess),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After a successful post the replies reload to four rows, with the new comment shown
		// first and the input cleared below.
		assertEquals(4, rows(replies, 4));
		View first = replies.getAdapter().getView(1, null, replies);
		assertEquals("张伟", ((TextView) first.findViewById(R.id.username)).getText().toString());
		assertEquals("我们支部已通知学员按时报到。", shadowOf((WebView) first.findViewById(R.id.content))
				.getLastLoadDataWithBaseURL().data);
		assertEquals("", ((EditText) post.findViewById(R.id.comment_content)).getText().toString());
		synchronized (server) {
			// The fixture appends the reply as the fourth stored item, while the screen lists it
			// first.
			JSONArray stored = server.data().getJSONArray("announcements").getJSONObject(1)
					.getJSONArray("replies");
			assertEquals(4, stored.length());
			assertEquals("我们支部已通知学员按时报到。", stored.getJSONObject(3).getString("content"));
		}
		// 加载过第2页, 返回列表时从第1页重新加载
		controller.pause().stop().restart().start().resume();
		assertEquals(10, rows(list, 10));
	}

	/** An empty comment is refused on the screen; one the server refuses reports the failure. */
	@Test
	public void commentRefusals() throws Exception {
		// Opened directly, without logging in; the announcement id and title arrive as extras.
		AnnouncementDetailActivity detail = open(AnnouncementDetailActivity.class,
				new Intent().putExtra("antId", "a3").putExtra("antTitle", "关于评选优秀共产党员的公告"));
		View post = page(detail, R.id.vPager, 1);
		EditText comment = (EditText) post.findViewById(R.id.comment_content);
		// Waiting for the empty-result view ensures the initial reply load has finished before
		// posting.
		waitFor(visible(post.findViewById(R.id.no_result)));
		// A whitespace-only comment is refused locally with a toast, with no request sent.
		comment.setText("   ");
		post.findViewById(R.id.release_btn).performClick();
		assertEquals(detail.getString(R.string.content_nulls), toast());

		// 未登录: 服务器拒绝
		comment.setText("同意公示名单。");
		post.findViewById(R.id.release_btn).performClick();
		waitFor(dialogShown());
		assertEquals(detail.getString(R.string.issue_fail),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused post keeps the typed text, and the server stores nothing.
		assertEquals("同意公示名单。", comment.getText().toString());
		synchronized (server) {
			assertEquals(0, server.data().getJSONArray("announcements").getJSONObject(2)
					.getJSONArray("replies").length());
		}
	}

	/** A pull to refresh while page 2 still loads shows page 1 alone. */
	@Test
	public void refreshWhileLoadingMore() throws Exception {
		login("zhangwei", "zw2024");
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		main.findViewById(R.id.announcement).performClick();
		ListView list = (ListView) page(main, R.id.vPager, 2).findViewById(R.id.listView);
		assertEquals(10, rows(list, 10));
		// Holding the lock keeps the page-2 request pending while the pull gesture runs.
		synchronized (server) {
			ForumTest.footer(list).performClick();
			long t = SystemClock.uptimeMillis();
			// The gesture presses at y 100, makes ten moves of 30 px to y 400 and releases there:
			// a 300 px downward drag from the top of the list.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
			for (int y = 130; y <= 400; y += 30) {
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
			}
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 400, 0));
		}
		settle();
		// Only page 1 remains once both responses have been handled, so the late page-2 result was
		// not appended after the refresh.
		assertEquals(10, rows(list, 0));
		assertEquals("2024年度入党积极分子培训班开班公告", ((TextView) list.getAdapter().getView(10, null, list)
				.findViewById(R.id.thumbnail)).getText().toString());
	}

	/** Turning the screen while the announcement loads: the loading dialog goes; the restored pages work. */
	@Test
	public void recreatedWhileLoading() throws Exception {
		login("zhangwei", "zw2024");
		ActivityController<AnnouncementDetailActivity> controller;
		synchronized (server) {
			// setup() starts the first load, which stays pending under the lock, so the loading
			// dialog is still showing.
			controller = Robolectric.buildActivity(AnnouncementDetailActivity.class, new Intent()
					.putExtra("antId", "a2").putExtra("antTitle", "2024年度入党积极分子培训班开班公告")).setup();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			// Recreating the activity dismisses the dialog that belonged to the old one.
			controller.recreate();
			assertFalse(loading.isShowing());
		}
		AnnouncementDetailActivity detail = controller.get();
		// After the lock is released, the recreated activity still loads the announcement and its
		// three replies.
		shows((TextView) page(detail, R.id.vPager, 0).findViewById(R.id.title), "2024年度入党积极分子培训班开班公告");
		View post = page(detail, R.id.vPager, 1);
		ListView replies = (ListView) post.findViewById(R.id.forumPostView);
		assertEquals(3, rows(replies, 3));
		((EditText) post.findViewById(R.id.comment_content)).setText("收到。");
		post.findViewById(R.id.release_btn).performClick();
		// 发表时的进度框属于新的界面, 不是已销毁的旧界面
		assertSame(detail, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		waitFor(dialogShown());
		assertEquals(4, rows(replies, 4));
	}

	/**
	 * Polls until the latest AlertDialog exists and is showing; the posts in these tests report
	 * their result in such an alert.
	 */
	private static Callable<Boolean> dialogShown() {
		return new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing();
			}
		};
	}

	/**
	 * Re-reads the view's visibility on each poll, so waitFor sees the change once the load sets
	 * it.
	 */
	private static Callable<Boolean> visible(final View view) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		};
	}
}
