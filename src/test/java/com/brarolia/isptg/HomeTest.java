/*
 * Exercises the home page, which is page 0 of MainActivityLoged's pager with its focus pictures
 * and category list, and the news screens it opens. Tests add articles and focus news to the
 * server's data under the server's monitor, then open screens and follow each started activity,
 * reusing ForumTest.footer to load more pages. One test points QueryUtil.SERVER_URL at an
 * unreachable port to see the failure path.
 */
package com.brarolia.isptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolia.isptg.activity.FocusNewsListActivity;
import com.brarolia.isptg.activity.MailBoxActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.activity.NewsMainActivity;
import com.brarolia.isptg.activity.NewsMainDetailActivity;
import com.brarolia.isptg.util.QueryUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The home page (focus news and news categories) and the news screens it opens. */
public class HomeTest extends PortalTest {

	/** Logged out: a focus picture opens its article, closing it leads to the focus list. */
	@Test
	public void focusNewsOpensArticleThenFocusList() throws Exception {
		// No login, so this is the logged-out home page.
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		View home = page(main, R.id.vPager, 0);
		assertEquals(5, rows((ListView) home.findViewById(R.id.list_news), 5));
		final ViewPager focus = (ViewPager) home.findViewById(R.id.viewPager);
		TextView caption = (TextView) home.findViewById(R.id.viewpage_title);
		assertEquals("区委召开党建工作推进会", caption.getText().toString());
		// The group has four children, the same count as the focus list opened below.
		assertEquals(4, ((ViewGroup) home.findViewById(R.id.viewGroup)).getChildCount());
		// Waits until the focus pager has created at least one page to click.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return focus.getChildCount() > 0;
			}
		});
		focus.getChildAt(0).performClick();

		NewsMainDetailActivity article = next(main, NewsMainDetailActivity.class);
		shows(text(article, R.id.title), "区委召开党建工作推进会");
		assertEquals("焦点新闻", text(article, R.id.title_txt).getText().toString());
		assertEquals("来源:区委办公室", text(article, R.id.source).getText().toString());
		// Back closes the article and starts the focus list, as the next() below shows.
		article.findViewById(R.id.back).performClick();
		assertTrue(article.isFinishing());

		FocusNewsListActivity focusList = next(article, FocusNewsListActivity.class);
		ListView list = (ListView) focusList.findViewById(R.id.listView);
		assertEquals(4, rows(list, 4));
		// Tapping row 2 closes the focus list and opens that item's article.
		tap(list, 2);
		assertTrue(focusList.isFinishing());
		shows(text(next(focusList, NewsMainDetailActivity.class), R.id.title), "城东社区开展志愿服务活动");

		// 滑动图片时标题跟随
		focus.setCurrentItem(2);
		assertEquals("专题党课走进社区", caption.getText().toString());
	}

	/** Logged in: a category opens its news list (paged) and an article; the mailbox entry opens the mailbox. */
	@Test
	public void categoryOpensNewsListAndArticle() throws Exception {
		synchronized (server) {
			JSONArray articles = server.data().getJSONArray("articles");
			for (int i = 0; i < 10; i++) {
				// Ten nt1 articles, one minute apart, so w0 is the newest.
				articles.put(new JSONObject().put("id", "w" + i).put("categoryid", "nt1")
						.put("title", "工作简讯" + i).put("appcontent", "简讯摘要" + i)
						.put("copyfrom", "来源:区委宣传部").put("content", "<p>简讯正文</p>")
						.put("createtime", String.valueOf(1600000000000L - i * 60000L)));
			}
		}
		login("zhangwei", "zw2024");
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		ListView types = (ListView) page(main, R.id.vPager, 0).findViewById(R.id.list_news);
		rows(types, 5);
		assertEquals("工作动态", ((TextView) types.getAdapter().getView(0, null, types)
				.findViewById(R.id.news_text)).getText().toString());
		tap(types, 0);

		NewsMainActivity news = next(main, NewsMainActivity.class);
		assertEquals("工作动态", text(news, R.id.title_txt).getText().toString());
		ListView list = (ListView) news.findViewById(R.id.listView);
		assertEquals(10, rows(list, 10));
		assertEquals("专题党课走进社区", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.title)).getText().toString());
		ForumTest.footer(list).performClick();
		// The 10 added articles plus the 3 already in nt1, after one load-more.
		assertEquals(13, rows(list, 13));
		// No more pages, so the footer hides.
		assertEquals(View.GONE, ForumTest.footer(list).getVisibility());
		tap(list, 12);

		NewsMainDetailActivity article = next(news, NewsMainDetailActivity.class);
		shows(text(article, R.id.title), "工作简讯8");
		assertEquals("工作动态", text(article, R.id.title_txt).getText().toString());
		assertEquals("来源:区委宣传部", text(article, R.id.source).getText().toString());
		article.findViewById(R.id.back).performClick();
		assertTrue(article.isFinishing());
		// Back from an article opened from a news list starts nothing else.
		assertNull(shadowOf(article).getNextStartedActivity());

		// The fifth category row opens the mailbox.
		tap(types, 4);
		next(main, MailBoxActivity.class);
	}

	/** Without the server the home page tells the user and shows no categories. */
	@Test
	public void homeWithoutServerShowsToast() throws Exception {
		// Nothing listens on port 1, so every request fails to connect.
		QueryUtil.SERVER_URL = "http://127.0.0.1:1/";
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		assertEquals(main.getString(R.string.network_error), toast());
		// On failure no adapter is ever set on the category list.
		assertNull(((ListView) page(main, R.id.vPager, 0).findViewById(R.id.list_news)).getAdapter());
	}

	/** Back on the loading dialog of a load-more stops it; the next load-more brings that page. */
	@Test
	public void loadMoreAfterBackOnTheDialog() throws Exception {
		synchronized (server) {
			for (int i = 0; i < 10; i++) {
				server.data().getJSONArray("articles").put(new JSONObject().put("id", "w" + i)
						.put("categoryid", "nt1").put("title", "工作简讯" + i)
						.put("createtime", String.valueOf(1600000000000L - i)));
				server.data().getJSONArray("focusnews").put(new JSONObject().put("id", "f" + i)
						.put("articleid", "w" + i).put("image", "focus_meeting.png"));
			}
		}
		// Each screen's total is the 10 added items plus what the server already held.
		loadMoreAfterBack(open(NewsMainActivity.class, new Intent().putExtra("id", "nt1")), 13);
		loadMoreAfterBack(open(FocusNewsListActivity.class, new Intent()), 14);
	}

	private void loadMoreAfterBack(Activity activity, int all) throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		assertEquals(10, rows(list, 10));
		synchronized (server) {
			// The load-more and the back press on its dialog happen while this thread holds the
			// server's monitor, the same lock the tests take around server.data().
			ForumTest.footer(list).performClick();
			ShadowDialog.getLatestDialog().onBackPressed();
			// Processes the back press before the lock is released.
			shadowOf(Looper.getMainLooper()).idle();
		}
		settle();
		ForumTest.footer(list).performClick();
		settle();
		// rows(list, 0) returns the count that is then checked against the full total.
		assertEquals(all, rows(list, 0));
	}

	/**
	 * Returns the TextView itself, unlike ForumTest.text, which returns its text.
	 */
	private static TextView text(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}
}
