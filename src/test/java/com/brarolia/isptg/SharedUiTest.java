/*
 * Tests behaviour several screens share, under Robolectric against a local portal server. This
 * covers the announcement list's pull-to-refresh and load-more, the No button of the logout
 * confirmation, clearing the image caches, the splash image kept across launches, the exit paths,
 * and FunctionUtil's validation, formatting and file-type helpers. Before each test, ImageLoader's
 * static imageLoader field is set to null so the memory cache starts empty, and bitmap decoding is
 * told to reject invalid data. The private drag helper sends a touch gesture and then advances the
 * main looper. The text and bitmap helpers read list rows and image views.
 */
package com.brarolia.isptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolia.isptg.activity.AnimationActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.activity.SafeMangeActivity;
import com.brarolia.isptg.activity.SystemSettingActivity;
import com.brarolia.isptg.imageLoad.ImageLoader;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import portal.PortalServer;

/**
 * What the screens share: the pull-to-refresh list, the confirmation dialog, the image caches
 * (clear cache, the splash image), exit, and the FunctionUtil rules that jobs rest on.
 */
public class SharedUiTest extends PortalTest {

	/**
	 * A fresh ImageLoader, as in a new process: its memory cache is empty. A missing or broken
	 * image file decodes to nothing, as on a device.
	 */
	@Before
	public void newImageLoader() throws Exception {
		// When invalid data is disallowed, Robolectric decodes bytes that are not an image to null
		// instead of a placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Field loader = ImageLoader.class.getDeclaredField("imageLoader");
		loader.setAccessible(true);
		// The null receiver works because the field is static, and this resets the single loader
		// the class keeps in it.
		loader.set(null, null);
	}

	/** Announcements: header at 0, a pull past the header's height refreshes, the end of the list loads more. */
	@Test
	public void listPullsToRefreshAndLoadsMoreAtTheEnd() throws Exception {
		login("zhangwei", "zw2024");
		ActivityController<MainActivityLoged> controller = Robolectric.buildActivity(
				MainActivityLoged.class).setup();
		MainActivityLoged main = controller.get();
		main.findViewById(R.id.announcement).performClick();
		// The announcement list is looked up on page index 2 of the vPager.
		ListView list = (ListView) page(main, R.id.vPager, 2).findViewById(R.id.listView);
		assertEquals(10, rows(list, 10));
		// Adapter position 0 is the pull-down header, so the first announcement sits at position
		// 1.
		assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.xlistview_header_content));
		String first = text(list, 1, R.id.thumbnail);

		// 服务器上多了一条; 拉得不够远不刷新, 拉过头部高度则刷新第1页
		synchronized (server) {
			// Giving the new announcement the current time is why, after a refresh, it is expected
			// at position 1, ahead of the older ones.
			server.data().getJSONArray("announcements").put(new JSONObject().put("id", "a99")
					.put("tittle", "新公告").put("username", "区委组织部")
					.put("creatime", String.valueOf(System.currentTimeMillis()))
					.put("content", "<p>新公告</p>").put("replies", new JSONArray()));
		}
		// A 50-pixel pull (100 to 150) stays short of the header height. A 300-pixel pull (100 to
		// 400) below goes past it.
		drag(list, 100, 150);
		assertEquals(10, rows(list, 10));
		assertEquals(first, text(list, 1, R.id.thumbnail));
		drag(list, 100, 400);
		assertEquals(10, rows(list, 10));
		assertEquals("新公告", text(list, 1, R.id.thumbnail));
		// After the refresh, the header collapses back to height 0.
		assertEquals(0, list.findViewById(R.id.xlistview_header_content).getLayoutParams().height);

		// 点一行再回来: onResume 再次 setAdapter, 头部和底部仍各一个
		tap(list, 2);
		controller.pause().stop().restart().start().resume();
		assertEquals(10, rows(list, 10));
		// Exactly one header and one footer remain: calling setAdapter again in onResume must not
		// add another of either.
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(1, list.getFooterViewsCount());

		// 满页时底部可见; 滑到底加载第2页 (2条, 不满一页, 底部隐藏)
		View footer = list.findViewById(R.id.xlistview_footer_content);
		assertEquals(View.VISIBLE, footer.getVisibility());
		// Dragging up from 350 to 0 reaches the end. Page 2 adds its 2 rows, giving 10 + 2 = 12.
		// Because 2 is less than the page size of 10, the footer hides.
		drag(list, 350, 0);
		assertEquals(12, rows(list, 12));
		assertEquals(View.GONE, footer.getVisibility());
	}

	/** The logout confirmation's No closes it and keeps the session (Yes: SettingsTest). */
	@Test
	public void confirmationNoKeepsTheSession() throws Exception {
		login("zhangwei", "zw2024");
		SystemSettingActivity settings = open(SystemSettingActivity.class, new Intent());
		settings.findViewById(R.id.user_manage).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("提示", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals("确定注销当前用户吗？", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		dialog.findViewById(R.id.negativeButton).performClick();
		assertFalse(dialog.isShowing());
		// After settling, nothing was started, the flag is still set and the server still answers
		// queries, so No sent no logout.
		settle();
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertTrue(StringUtil.IS_LOGIN_SUCCESS);
		assertNotNull(QueryUtil.queryReports(1, 10));
	}

	/** Clear cache empties the image caches (memory and file) and asks every page to reload. */
	@Test
	public void clearCacheEmptiesImageCachesAndSetsRefreshFlags() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String url = QueryUtil.IMAGEURL + "focus_meeting.png";
		final ImageView shown = new ImageView(app);
		ImageLoader.from(app).DisplayImage(url, shown);
		// Showing the image once puts it into the loader's caches before clear-cache runs. The
		// test polls until the view has a drawable.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown.getDrawable() != null;
			}
		});
		login("zhangwei", "zw2024");
		// All seven refresh flags start false, so the assertTrue below proves clear-cache set
		// every one of them.
		StringUtil.mainRefresh = StringUtil.notificationRefresh = StringUtil.announcementRefresh = false;
		StringUtil.contactsRefresh = StringUtil.dataRefresh = StringUtil.reportingRefresh = false;
		StringUtil.forumRefresh = false;

		SystemSettingActivity settings = open(SystemSettingActivity.class, new Intent());
		settings.findViewById(R.id.clear_cache).performClick();
		assertEquals(settings.getString(R.string.cleared_cache), toast());
		assertTrue(StringUtil.mainRefresh && StringUtil.notificationRefresh
				&& StringUtil.announcementRefresh && StringUtil.contactsRefresh
				&& StringUtil.dataRefresh && StringUtil.reportingRefresh && StringUtil.forumRefresh);
		// Clearing the cache leaves the login in place.
		assertTrue(StringUtil.IS_LOGIN_SUCCESS);

		// 服务器停了, 缓存里也没有: 图片不再出现
		server.stop();
		ImageView again = new ImageView(app);
		ImageLoader.from(app).DisplayImage(url, again);
		settle();
		// A download is impossible now, so a drawable could only have come from a cache. A null
		// drawable shows both caches were emptied.
		assertNull(again.getDrawable());
	}

	/**
	 * The first launch keeps the start image's address and fetches it into the file cache; the next
	 * launch (new process) shows it from there while the server that served it is gone and a new
	 * one answers with the same start image.
	 */
	@Test
	public void splashShowsTheCachedStartImageOnTheNextLaunch() throws Exception {
		final AnimationActivity first = open(AnimationActivity.class, new Intent());
		final String url = QueryUtil.IMAGEURL + "start.png";
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The test waits until the first launch has saved the image address under
				// "cacheUrl" in the "sxzfw" preferences and has a bitmap in imageCache.
				return url.equals(first.getSharedPreferences("sxzfw", Context.MODE_PRIVATE)
						.getString("cacheUrl", "")) && bitmap(first, R.id.imageCache) != null;
			}
		});
		final Bitmap start = bitmap(first, R.id.imageCache);

		server.stop();
		// The old server stays down, the app's URLs point at a new one, and the loader is reset,
		// so the second launch cannot reuse the first process's memory cache.
		server = new PortalServer();
		server.start(0);
		QueryUtil.SERVER_URL = server.url();
		QueryUtil.IMAGEURL = server.url() + "images/";
		newImageLoader();
		final AnimationActivity second = open(AnimationActivity.class, new Intent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Bitmap shown = bitmap(second, R.id.imageViewSplash);
				// The bitmaps are compared by size rather than identity, because the second launch
				// decodes a new Bitmap.
				return shown != null && shown.getWidth() == start.getWidth()
						&& shown.getHeight() == start.getHeight();
			}
		});
		settle();
		// The stored address is still the first server's after the second launch.
		assertEquals(url, second.getSharedPreferences("sxzfw", Context.MODE_PRIVATE)
				.getString("cacheUrl", ""));
	}

	/** Back twice on the main screen, and quit in settings, finish every registered screen. */
	@Test
	public void exitFromMainAndSettingsFinishesEveryScreen() throws Exception {
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		Activity safe = open(SafeMangeActivity.class, new Intent());
		Activity settings = open(SystemSettingActivity.class, new Intent());
		// The first back press only shows a toast. The second finishes all three open screens, not
		// just the main one.
		main.onBackPressed();
		assertEquals("再点击一次退出", toast());
		assertFalse(main.isFinishing() || safe.isFinishing() || settings.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing() && safe.isFinishing() && settings.isFinishing());

		// 未登录时设置里的"退出": 关掉所有界面再结束进程
		main = open(MainActivityLoged.class, new Intent());
		safe = open(SafeMangeActivity.class, new Intent());
		settings = open(SystemSettingActivity.class, new Intent());
		settings.findViewById(R.id.quit_btn).performClick();
		assertTrue(main.isFinishing() && safe.isFinishing() && settings.isFinishing());
		// The process kill is asserted straight after the click, with no waiting, since no session
		// is open here.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void urlEncodeAndFieldChecks() {
		String ascii = "http://127.0.0.1:8080/files/i1.pdf?a=1&b=x_y-z~";
		// Plain ASCII, including ":", "/", "?", "&", "=", "_", "-" and "~", comes back unchanged.
		assertEquals(ascii, FunctionUtil.urlEncode(ascii));
		// Chinese characters become percent-encoded UTF-8 and the space becomes %20 (not "+"),
		// while the scheme, host and slashes stay as they are.
		assertEquals("http://127.0.0.1:8080/files/%E5%85%9A%E8%B4%B9%20%E8%A7%84%E5%AE%9A.pdf",
				FunctionUtil.urlEncode("http://127.0.0.1:8080/files/党费 规定.pdf"));

		// A "+" in the local part and extra subdomains pass. A domain without a dot, a space, or
		// an empty local part each fail.
		assertTrue(FunctionUtil.isEmail("zhang.wei+1@mail.example.com"));
		assertFalse(FunctionUtil.isEmail("zhangwei@example"));
		assertFalse(FunctionUtil.isEmail("zhang wei@example.com"));
		assertFalse(FunctionUtil.isEmail("@example.com"));

		// The mobile check needs exactly 11 digits starting with 1. Ten digits, a leading 2, or a
		// dashed landline fail.
		assertTrue(FunctionUtil.isPhoneNumberValid1("13800000001"));
		assertFalse(FunctionUtil.isPhoneNumberValid1("1380000000"));
		assertFalse(FunctionUtil.isPhoneNumberValid1("23800000001"));
		assertFalse(FunctionUtil.isPhoneNumberValid1("010-65550101"));
		// A landline passes with a dashed or undashed area code, or as 7 local digits. A 4-digit
		// local part fails, and so does an 11-digit mobile number.
		assertTrue(FunctionUtil.isPhoneNumberValid2("010-65550101"));
		assertTrue(FunctionUtil.isPhoneNumberValid2("02988888888"));
		assertTrue(FunctionUtil.isPhoneNumberValid2("8888888"));
		assertFalse(FunctionUtil.isPhoneNumberValid2("010-6555"));
		assertFalse(FunctionUtil.isPhoneNumberValid2("13800000001"));
	}

	/** List dates, full times, forum times and detail times: the device's zone, 24-hour clock. */
	@Test
	public void timeFormats() {
		TimeZone zone = TimeZone.getDefault();
		// Pinning the default zone makes the expected strings independent of the machine. The
		// finally block puts the old zone back for later tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			long t = 1600000000000L; // 2020-09-13 12:26:40 UTC
			assertEquals("2020-09-13", FunctionUtil.timeFormat1(t));
			// Shanghai is UTC+8, so 12:26:40 UTC reads 20:26:40, on a 24-hour clock.
			assertEquals("2020-09-13 20:26:40", FunctionUtil.timeFormat2(t));
			assertEquals("2020-09-13 20:26", FunctionUtil.timeFormat3(t));
			assertEquals("2020年09月13日 20:26", FunctionUtil.timeFormat(t));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The download screen opens a file by its extension, dot included, in any case. */
	@Test
	public void fileTypes() {
		// Extensions include the leading dot and match in any case, as ".MP4" and ".XLS" show.
		assertTrue(FunctionUtil.isVideo(".MP4") && FunctionUtil.isPhoto(".jpg")
				&& FunctionUtil.isMusic(".mp3"));
		String[] docs = { ".txt", ".XLS", ".pptx", ".doc", ".pdf", ".html" };
		for (String type : docs) {
			assertTrue(type, FunctionUtil.isDocument(type));
			assertFalse(type, FunctionUtil.isVideo(type) || FunctionUtil.isPhoto(type)
					|| FunctionUtil.isMusic(type));
		}
		assertTrue(FunctionUtil.isTxtOfDoc(".txt") && FunctionUtil.isXlsOfDoc(".XLS")
				&& FunctionUtil.isPPtOfDoc(".pptx") && FunctionUtil.isWordOfDoc(".doc")
				&& FunctionUtil.isPdfOfDoc(".pdf") && FunctionUtil.isHtmlOfDoc(".html"));
		assertFalse(FunctionUtil.isPdfOfDoc(".doc") || FunctionUtil.isWordOfDoc(".pdf"));
		assertFalse(FunctionUtil.isDocument(".zip") || FunctionUtil.isVideo(".zip")
				|| FunctionUtil.isPhoto(".zip") || FunctionUtil.isMusic(".zip"));
		// Without its dot, "pdf" is not recognised.
		assertFalse(FunctionUtil.isPdfOfDoc("pdf"));
	}

	/** Drags a finger over the list, at rest on screen, from y0 to y1, lifts it and lets it come to rest. */
	private static void drag(View view, int y0, int y1) throws Exception {
		// Settling first means the gesture starts on a list at rest.
		settle();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// Moves are 16 ms apart in ten equal steps of (y1 - y0) / 10; for 100 to 400 that is
			// 30 px each. The lift at t + 176 follows one frame after the last move at t + 160.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, 100,
					y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, 100, y1, 0));
		// 让列表的滑动和回弹走完
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle();
	}

	private static String text(ListView list, int position, int id) {
		// getView with a null convertView builds a fresh row from the adapter's data. Positions
		// include the header.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id))
				.getText().toString();
	}

	private static Bitmap bitmap(Activity activity, int id) {
		Object drawable = ((ImageView) activity.findViewById(id)).getDrawable();
		// The result is null for a missing or non-bitmap drawable (instanceof is false for null),
		// which the waits treat as "not shown yet".
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}
}
