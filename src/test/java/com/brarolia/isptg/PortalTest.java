package com.brarolia.isptg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import portal.PortalServer;

/**
 * Base of the app's tests: a fresh portal stand-in per test, QueryUtil pointed at it, and the
 * session state of the last test dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

	protected PortalServer server;

	@Before
	public void startServer() throws Exception {
		// A new server per test, so data changed by one test never reaches the next.
		server = new PortalServer();
		server.start(0);
		QueryUtil.SERVER_URL = server.url();
		QueryUtil.IMAGEURL = server.url() + "images/";
		// These fields are static and outlive a test, so the cookie, session and cached data are
		// reset before each one.
		StringUtil.cookie = "";
		StringUtil.sessionId = "";
		StringUtil.initData();
		StringUtil.IS_DEFAULT_PWD = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs in through QueryUtil, as LoginActivity does. */
	protected void login(String user, String password) {
		StringUtil.IS_LOGIN_SUCCESS = QueryUtil.login(user, password, null, "d-" + user);
	}

	/** Runs the main looper and lets AsyncTasks work until the condition holds (20 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, not the looper's clock, so moving the clock does not
		// use it up.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round runs posted main-thread work, such as AsyncTask results, before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The condition is checked first, so one that holds right at the deadline still
			// passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// The sleep gives background threads time to run between rounds.
			Thread.sleep(20);
		}
	}

	/** Opens a screen with its extras, as startActivity would. */
	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setClass gives the intent its component as startActivity would. setup() runs create,
		// start and resume.
		return Robolectric.buildActivity(cls, intent.setClass(
				org.robolectric.RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	/** The screen that the activity started last, opened as the system would open it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		// This consumes the intent, so calling it again returns the activity started after this
		// one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A null intent means nothing was started. The null check must come before the class name
		// is read.
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " but got " + intent);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits, moving the clock for animations, until the activity starts another; returns its intent. */
	protected static Intent started(final Activity from) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The clock moves 100 ms per round, so starts delayed behind an animation still
				// fire.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// peek leaves the intent in place for the get() that follows.
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(from).getNextStartedActivity();
	}

	/** Waits for the next toast and returns its text; the toasts shown so far are forgotten. */
	protected static String toast() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		String text = ShadowToast.getTextOfLatestToast();
		// Resetting makes the next call wait for a new toast instead of returning this one again.
		ShadowToast.reset();
		return text;
	}

	/** The view of page index of a pager that a FragmentPagerAdapter fills (a tab's fragment). */
	protected static View page(FragmentActivity activity, int pagerId, int index) {
		// This tag is the one FragmentPagerAdapter gives a page's fragment. If the page has not
		// been created yet, the lookup returns null and getView() throws.
		return activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pagerId + ":" + index).getView();
	}

	/** Waits until the list shows at least n rows (header and footer not counted); returns how many. */
	protected static int rows(final ListView list, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is null until the first load sets it.
				return list.getAdapter() != null && list.getAdapter().getCount()
						- list.getHeaderViewsCount() - list.getFooterViewsCount() >= n;
			}
		});
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps row position as the user would (an XListView's header is position 0). */
	protected static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	/** Waits until the view shows the text. */
	protected static void shows(final TextView view, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		});
	}

	/** Runs the main looper, moving the clock, until no AsyncTask runs (seen twice in a row). */
	protected static void settle() throws Exception {
		// Tasks run with execute() end up on this pool, so its queue and active count show whether
		// any task is still pending.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final int[] idle = { 0 };
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				boolean now = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
						&& shadowOf(Looper.getMainLooper()).isIdle();
				// The screen counts as settled only after two idle rounds in a row. A task that
				// just finished may post work that starts another, and any busy round resets the
				// count.
				idle[0] = now ? idle[0] + 1 : 0;
				return idle[0] >= 2;
			}
		});
	}
}
