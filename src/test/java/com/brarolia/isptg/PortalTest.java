package com.brarolia.isptg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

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
		server = new PortalServer();
		server.start(0);
		QueryUtil.SERVER_URL = server.url();
		QueryUtil.IMAGEURL = server.url() + "images/";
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
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Opens a screen with its extras, as startActivity would. */
	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent.setClass(
				org.robolectric.RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	/** The screen that the activity started last, opened as the system would open it. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !cls.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " but got " + intent);
		}
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
