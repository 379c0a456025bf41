/*
 * Robolectric tests that drive the account screens by typing into fields and clicking buttons,
 * then read the next started activity, a toast or an alert's text. They use inherited helpers such
 * as open, next, started, toast and waitFor, plus the server fixture, whose data is read and
 * changed under synchronized(server). The private helpers wrap repeated sequences. start() clears
 * StringUtil's login globals before launching AnimationActivity, login() and loginFails() fill and
 * submit the login form, and submit() fills alternating id/text pairs and returns the toast.
 */
package com.brarolia.isptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.brarolia.isptg.activity.AnimationActivity;
import com.brarolia.isptg.activity.ChangeDefPwdActivity;
import com.brarolia.isptg.activity.ChangeInfoActivity;
import com.brarolia.isptg.activity.LoginActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.activity.PasswordSettingActivity;
import com.brarolia.isptg.activity.ResettingPwdActivity;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** 启动与自动登录、登录及其错误提示、修改默认密码、修改基本信息、修改密码、找回并重置密码。 */
public class AccountTest extends PortalTest {

	/**
	 * Each start() relaunches the splash screen from a logged-out state, so the sequence shows
	 * which account the device remembers after each login.
	 */
	@Test
	public void startAutoLogsInTheAccountLastLoggedInOnThisDevice() throws Exception {
		// 本机从未登录: 自动登录失败, 以未登录状态进入主界面
		assertEquals(MainActivityLoged.class.getName(), start());
		assertFalse(StringUtil.IS_LOGIN_SUCCESS);

		// 默认密码登录 → 修改默认密码; 再次启动 → 修改基本信息
		assertEquals(ChangeDefPwdActivity.class.getName(), loginScreen("lina", "123456"));
		// Relaunching after lina's login lands on ChangeInfoActivity with the globals set for
		// lina, which shows that auto-login used her account.
		assertEquals(ChangeInfoActivity.class.getName(), start());
		assertTrue(StringUtil.IS_LOGIN_SUCCESS);
		assertEquals("lina", StringUtil.USERNAME);

		// 另一账号在本机登录后, 启动时自动登录的是它
		assertEquals(MainActivityLoged.class.getName(), loginScreen("zhangwei", "zw2024"));
		assertEquals(MainActivityLoged.class.getName(), start());
		assertTrue(StringUtil.IS_LOGIN_SUCCESS);
		assertEquals("zhangwei", StringUtil.USERNAME);
		assertEquals("zhangwei@example.com", StringUtil.EMAIL);
	}

	@Test
	public void loginErrorsShowTheirMessages() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent());
		assertEquals("登录失败！\n用户名或密码错误！", loginFails(login, "zhangwei", "wrong"));
		// The direct QueryUtil.login check in changePassword relies on this same code for a
		// rejected password.
		assertEquals(3, QueryUtil.loginStatus);
		assertEquals("登录失败！\n账号被禁用了！", loginFails(login, "wangqiang", "wq2024"));
		assertEquals("登录失败！\n后台用户不能登录客户端！", loginFails(login, "admin", "admin2024"));
		// Points the client at a loopback port with nothing listening, which gives the
		// connection-failure message.
		QueryUtil.SERVER_URL = "http://127.0.0.1:1/";
		assertEquals("登录失败！\n无法连接到服务器!", loginFails(login, "zhangwei", "zw2024"));
		assertFalse(StringUtil.IS_LOGIN_SUCCESS);
		// 用户名或密码为空时不发请求
		type(login, R.id.password_edit, " ");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("密码不能为空！", toast());
		// With both fields blank, the username message wins, so the username is checked first.
		type(login, R.id.account_edit_value, " ");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals("用户名不能为空！", toast());
	}

	@Test
	public void changeDefaultPassword() throws Exception {
		login("lina", "123456");
		ChangeDefPwdActivity screen = open(ChangeDefPwdActivity.class, new Intent());
		assertEquals("lina", text(screen, R.id.username));
		assertEquals("两次输入新密码不一致！", submit(screen, R.id.confirm_btn,
				R.id.new_password_edit, "ln2024", R.id.re_password_edit, "ln2025"));
		// Choosing the default password 123456 again is refused as unsafe, even though both
		// entries match.
		assertEquals("新密码不安全，请重新输入！", submit(screen, R.id.confirm_btn,
				R.id.new_password_edit, "123456", R.id.re_password_edit, "123456"));
		type(screen, R.id.new_password_edit, "ln2024");
		type(screen, R.id.re_password_edit, "ln2024");
		screen.findViewById(R.id.confirm_btn).performClick();
		assertEquals(MainActivityLoged.class.getName(), started(screen).getComponent().getClassName());
		// Reads the fixture data under the server's lock, as every direct access to server.data()
		// in these tests does.
		synchronized (server) {
			assertEquals("ln2024", account("lina").getString("password"));
		}
	}

	@Test
	public void changeBasicInfoAfterLoginWithoutEmail() throws Exception {
		synchronized (server) {
			// An empty email on the account makes this login go to ChangeInfoActivity instead of
			// the main screen.
			account("liuyang").put("email", "");
		}
		LoginActivity login = open(LoginActivity.class, new Intent());
		assertEquals(ChangeInfoActivity.class.getName(), login(login, "liuyang", "ly8888"));
		ChangeInfoActivity screen = open(ChangeInfoActivity.class, new Intent());
		assertEquals("liuyang", text(screen, R.id.username));
		assertEquals("刘洋", text(screen, R.id.realname_edit));
		// A lone space counts as an empty email.
		assertEquals("邮箱不能为空！", submit(screen, R.id.confirm_btn, R.id.email_edit, " "));
		assertEquals("邮箱格式不正确！", submit(screen, R.id.confirm_btn, R.id.email_edit, "liuyang@"));
		type(screen, R.id.realname_edit, "刘阳");
		type(screen, R.id.email_edit, "ly@example.org");
		screen.findViewById(R.id.confirm_btn).performClick();
		assertEquals(MainActivityLoged.class.getName(), started(screen).getComponent().getClassName());
		synchronized (server) {
			assertEquals("ly@example.org", account("liuyang").getString("email"));
			assertEquals("刘阳", account("liuyang").getString("realname"));
		}
		// 下次登录直接进入主界面
		assertEquals(MainActivityLoged.class.getName(), loginScreen("liuyang", "ly8888"));
	}

	@Test
	public void changePassword() throws Exception {
		login("zhangwei", "zw2024");
		PasswordSettingActivity screen = open(PasswordSettingActivity.class, new Intent());
		assertEquals("zhangwei", text(screen, R.id.username));
		assertEquals("原密码不正确！", submit(screen, R.id.confirm_btn, R.id.password_edit, "zw2023",
				R.id.new_password_edit, "zw2025", R.id.re_password_edit, "zw2025"));
		// Only the old-password field is retyped; the new-password pair from the refused attempt
		// is still filled in.
		type(screen, R.id.password_edit, "zw2024");
		screen.findViewById(R.id.confirm_btn).performClick();
		// finishing(screen) polls isFinishing, so the test waits until the change went through and
		// the screen closed.
		waitFor(finishing(screen));
		// The old password no longer works: this direct call leaves loginStatus at 3, the same
		// code the wrong-password case in loginErrorsShowTheirMessages produces.
		QueryUtil.login("zhangwei", "zw2024", null, "d1");
		assertEquals(3, QueryUtil.loginStatus);
		// The new password from the form is accepted by the same call.
		assertTrue(QueryUtil.login("zhangwei", "zw2025", null, "d1"));
	}

	@Test
	public void forgottenPasswordIsResetAfterAccountAndEmailCheck() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent());
		// The same PasswordSettingActivity opens in its forgotten-password form, which the title
		// check confirms.
		login.findViewById(R.id.find_password).performClick();
		PasswordSettingActivity find = next(login, PasswordSettingActivity.class);
		assertEquals("忘记密码", text(find, R.id.title_txt));
		assertEquals("邮箱格式不正确！", submit(find, R.id.next_btn, R.id.username_forget, "zhangwei",
				R.id.email_edit, "zhangwei"));
		assertEquals("账户不存在！", submit(find, R.id.next_btn, R.id.username_forget, "nobody",
				R.id.email_edit, "zhangwei@example.com"));
		assertEquals("账号和注册邮箱不符！", submit(find, R.id.next_btn, R.id.username_forget, "zhangwei",
				R.id.email_edit, "liuyang@example.com"));
		// An existing account with a non-matching email gives this message, distinct from the
		// mismatch case above.
		assertEquals("注册邮箱不正确！", submit(find, R.id.next_btn, R.id.username_forget, "lina",
				R.id.email_edit, "lina@example.com"));
		type(find, R.id.username_forget, "zhangwei");
		type(find, R.id.email_edit, "zhangwei@example.com");
		find.findViewById(R.id.next_btn).performClick();
		// waitStarted only peeks, leaving the started intent in place for next() to take.
		ResettingPwdActivity reset = next(waitStarted(find), ResettingPwdActivity.class);
		assertEquals("两次输入新密码不一致！", submit(reset, R.id.confirm_btn,
				R.id.new_password_edit, "zw9999", R.id.re_password_edit, "zw999"));
		type(reset, R.id.re_password_edit, "zw9999");
		reset.findViewById(R.id.confirm_btn).performClick();
		LoginActivity again = next(waitStarted(reset), LoginActivity.class);
		// The reset password works for a fresh login straight to the main screen.
		assertEquals(MainActivityLoged.class.getName(), login(again, "zhangwei", "zw9999"));
	}

	/** 启动应用(闪屏), 返回它进入的界面 */
	private String start() throws Exception {
		// Clearing the cookie and flag makes every launch test auto-login from scratch instead of
		// reusing the previous test step's session.
		StringUtil.cookie = "";
		StringUtil.IS_LOGIN_SUCCESS = false;
		// The class name of the intent the splash screen started tells where the app went.
		return started(open(AnimationActivity.class, new Intent())).getComponent().getClassName();
	}

	/** 在登录界面登录, 返回登录后进入的界面 */
	private String loginScreen(String user, String password) throws Exception {
		return login(open(LoginActivity.class, new Intent()), user, password);
	}

	private String login(LoginActivity screen, String user, String password) throws Exception {
		type(screen, R.id.account_edit_value, user);
		type(screen, R.id.password_edit, password);
		screen.findViewById(R.id.login_btn).performClick();
		// getNextStartedActivity consumes the intent, so a later wait on the same screen sees only
		// newer starts.
		return shadowOf(waitStarted(screen)).getNextStartedActivity().getComponent().getClassName();
	}

	/** 等界面打开下一个界面(不取走它) */
	private static Activity waitStarted(final Activity screen) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peeking does not remove the intent, unlike getNextStartedActivity.
				return shadowOf(screen).peekNextStartedActivity() != null;
			}
		});
		return screen;
	}

	private static String loginFails(LoginActivity screen, String user, String password) throws Exception {
		type(screen, R.id.account_edit_value, user);
		type(screen, R.id.password_edit, password);
		screen.findViewById(R.id.login_btn).performClick();
		// Waits for a showing alert because the login result arrives after the click returns.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button dismisses the alert, so the next loginFails call on this screen
		// waits for a new dialog instead of matching this one.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return shadowOf(dialog).getMessage().toString();
	}

	/** 填写各输入框(id、文字交替), 点按钮, 返回提示 */
	private static String submit(Activity screen, int button, Object... fields) throws Exception {
		// The arguments alternate resource id and text, as in submit(s, btn, id1, "a", id2, "b"),
		// so the count must be even.
		for (int i = 0; i < fields.length; i += 2) {
			type(screen, (Integer) fields[i], (String) fields[i + 1]);
		}
		screen.findViewById(button).performClick();
		// Returns toast(), so this only suits clicks that answer with a toast.
		return toast();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Callable<Boolean> finishing(final Activity screen) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		};
	}

	/**
	 * Linear search of the fixture's accounts by username, returning null when none matches. The
	 * returned JSONObject is the stored one, so put() on it changes the server's data, as
	 * changeBasicInfoAfterLoginWithoutEmail does. Callers hold the server lock.
	 */
	private JSONObject account(String user) throws Exception {
		JSONArray accounts = server.data().getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (user.equals(accounts.getJSONObject(i).getString("username"))) {
				return accounts.getJSONObject(i);
			}
		}
		return null;
	}
}
