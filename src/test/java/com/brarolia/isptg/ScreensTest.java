/*
 * Opens every activity of the app, logged out and then logged in, with the extras each one reads.
 * It lets each screen's background loading settle, then checks by reflection that every View-typed
 * instance field is non-null. The walk climbs the class chain while classes stay in the app's
 * package. It also descends into fragment fields, and into lists of fragments, that have a view,
 * so main-screen tabs and second pager pages are covered once they have been shown. Field names in
 * UNSET are exempt.
 */
package com.brarolia.isptg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;

import com.brarolia.isptg.activity.AnimationActivity;
import com.brarolia.isptg.activity.AnnouncementDetailActivity;
import com.brarolia.isptg.activity.ChangeDefPwdActivity;
import com.brarolia.isptg.activity.ChangeInfoActivity;
import com.brarolia.isptg.activity.DataListActivity;
import com.brarolia.isptg.activity.DowndloadActivity;
import com.brarolia.isptg.activity.FocusNewsListActivity;
import com.brarolia.isptg.activity.ForumContentActivity;
import com.brarolia.isptg.activity.ForumListActivity;
import com.brarolia.isptg.activity.ForumPostActivity;
import com.brarolia.isptg.activity.GalleryActivity;
import com.brarolia.isptg.activity.LoginActivity;
import com.brarolia.isptg.activity.MailBoxActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.activity.NewsMainActivity;
import com.brarolia.isptg.activity.NewsMainDetailActivity;
import com.brarolia.isptg.activity.NotificationDetailActivity;
import com.brarolia.isptg.activity.PasswordSettingActivity;
import com.brarolia.isptg.activity.PostListActivity;
import com.brarolia.isptg.activity.PostListDetailActivity;
import com.brarolia.isptg.activity.ReportListActivity;
import com.brarolia.isptg.activity.ReportListDetailActivity;
import com.brarolia.isptg.activity.ResettingPwdActivity;
import com.brarolia.isptg.activity.SafeMangeActivity;
import com.brarolia.isptg.activity.SystemOtherActivity;
import com.brarolia.isptg.activity.SystemSettingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/**
 * Every activity and fragment opens with its layout and its data from the stand-in, and every
 * view that its code keeps is found (the casts run as it opens; list rows are bound as they show).
 */
public class ScreensTest extends PortalTest {

	/** Fields the code declares but never looks up, or fills only while a download runs. */
	private static final List<String> UNSET = Arrays.asList("forgetPassword", "statement_layout",
			"statement_text_content", "statement_text_content02", "bar");

	@Test
	public void screensOpenLoggedOut() throws Exception {
		show(AnimationActivity.class, new Intent());
		// Logged out, the main screen has its single page and is checked that way.
		show(MainActivityLoged.class, new Intent());
		show(LoginActivity.class, new Intent());
		// type false here and type true in the logged-in test open both variants of this screen.
		show(PasswordSettingActivity.class, new Intent().putExtra("type", false));
		show(ResettingPwdActivity.class, new Intent().putExtra("userName", "lina"));
		show(SystemSettingActivity.class, new Intent());
		show(NewsMainActivity.class, new Intent().putExtra("id", "nt1").putExtra("name", "工作动态"));
		show(NewsMainDetailActivity.class, new Intent().putExtra("id", "art1")
				.putExtra("titleName", "工作动态"));
		show(FocusNewsListActivity.class, new Intent().putExtra("name", "焦点新闻"));
		show(MailBoxActivity.class, new Intent());
		// textContentType 0 and 1 open the two contents of the same screen, and each is checked.
		show(SystemOtherActivity.class, new Intent().putExtra("textContentType", 0));
		show(SystemOtherActivity.class, new Intent().putExtra("textContentType", 1));
	}

	@Test
	public void screensOpenLoggedIn() throws Exception {
		login("zhangwei", "zw2024");
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		// 各页常驻; 通讯录页: 点一个联系人打开名片 (它的视图此时才找), 再关上; 然后其余每个标签页
		main.findViewById(R.id.contacts).performClick();
		settle();
		// The contacts tab (index 2) is pager page 3.
		ExpandableListView contacts = (ExpandableListView) page(main, R.id.vPager, 3)
				.findViewById(R.id.listView);
		// Clicks the child view at index 1 as position 1. The card opens in a popup whose views
		// are looked up only now, so check runs while the card is open.
		contacts.performItemClick(contacts.getChildAt(1), 1, 0);
		settle();
		check(main);
		// The card is closed through its close button in the latest popup before the other tabs
		// are visited.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.close_btn).performClick();
		for (int tab : new int[] { R.id.notification, R.id.announcement, R.id.data, R.id.reporting,
				R.id.forum }) {
			// A tab's fragment gets its view once its page is shown, and only then does found
			// descend into it.
			main.findViewById(tab).performClick();
			settle();
			check(main);
		}

		// This detail screen's second pager page is shown only after turning to it, so swipe
		// checks that page as well.
		swipe(show(AnnouncementDetailActivity.class, new Intent().putExtra("antId", "a1")
				.putExtra("antTitle", "区委组织部关于党费收缴工作的公告")));
		swipe(show(ForumContentActivity.class, new Intent().putExtra("id", "t1")
				.putExtra("name", "工作交流")));
		show(ForumListActivity.class, new Intent().putExtra("id", "b1").putExtra("name", "工作交流"));
		show(ForumPostActivity.class, new Intent().putExtra("id", "b1").putExtra("name", "工作交流"));
		show(PostListActivity.class, new Intent());
		show(PostListDetailActivity.class, new Intent().putExtra("id", "t1").putExtra("name", "工作交流"));
		show(ReportListActivity.class, new Intent());
		show(ReportListDetailActivity.class, new Intent().putExtra("id", "r1").putExtra("name", "信息报送"));
		show(NotificationDetailActivity.class, new Intent().putExtra("id", "n1"));
		show(DataListActivity.class, new Intent().putExtra("id", "d1").putExtra("titleName", "政策文件"));
		show(DowndloadActivity.class, new Intent());
		show(GalleryActivity.class, new Intent().putExtra("isSelect", "true").putExtra("count", 0));
		show(ChangeDefPwdActivity.class, new Intent().putExtra("isLogin", true));
		show(ChangeInfoActivity.class, new Intent());
		show(PasswordSettingActivity.class, new Intent().putExtra("type", true));
		show(SafeMangeActivity.class, new Intent());
		show(SystemSettingActivity.class, new Intent());
	}

	private <T extends Activity> T show(Class<T> cls, Intent intent) throws Exception {
		// open runs create through resume, settle waits for the loads, and check then sees the
		// filled screen.
		T activity = open(cls, intent);
		settle();
		check(activity);
		return activity;
	}

	/** Turns a two-page screen to its second page, as a swipe would. */
	private void swipe(Activity activity) throws Exception {
		((ViewPager) activity.findViewById(R.id.vPager)).setCurrentItem(1);
		settle();
		check(activity);
	}

	/** Every view field of the screen and of its live fragments has been found. */
	protected void check(Activity activity) throws Exception {
		// The decor view must be shown; the class name serves as the failure message.
		assertTrue(activity.getClass().getSimpleName(), activity.getWindow().getDecorView().isShown());
		found(activity);
	}

	private static void found(Object screen) throws Exception {
		// Stops at the first superclass outside the com.brarolia packages, so framework fields are
		// never checked.
		for (Class<?> c = screen.getClass(); c.getName().startsWith("com.brarolia"); c = c
				.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Static fields and the names in UNSET are skipped.
				if (Modifier.isStatic(f.getModifiers()) || UNSET.contains(f.getName())) {
					continue;
				}
				// setAccessible lets the walk read private fields.
				f.setAccessible(true);
				Object value = f.get(screen);
				// Any field typed as View or a subtype must be non-null; the message names the
				// class and the field.
				if (View.class.isAssignableFrom(f.getType())) {
					assertNotNull(c.getSimpleName() + "." + f.getName(), value);
				} else if (value instanceof Fragment && ((Fragment) value).getView() != null) {
					found(value);
				} else if (value instanceof List) {
					// A list is searched item by item, and only fragments with a view are
					// descended into; other items are ignored.
					for (Object item : (List<?>) value) {
						if (item instanceof Fragment && ((Fragment) item).getView() != null) {
							found(item);
						}
					}
				}
			}
		}
	}
}
