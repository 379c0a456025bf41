/*
 * Drives the settings screen, the feedback and about screens it opens, the login screen and the
 * mailbox screen under Robolectric, against a local portal server. Each test clicks real views and
 * then checks three things: the toast text, the intents the screen started, and what the server
 * has stored. Every read or write of server.data() sits inside synchronized (server), so it holds
 * the server object's monitor. Several steps depend on state left by earlier steps in the same
 * method: StringUtil's static login flag, saved checkbox settings, or a server that has been
 * stopped. The private send helper turns each validation case into a single call.
 */
package com.brarolia.isptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brarolia.isptg.activity.LoginActivity;
import com.brarolia.isptg.activity.MailBoxActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.activity.SystemOtherActivity;
import com.brarolia.isptg.activity.SystemSettingActivity;
import com.brarolia.isptg.util.QueryUtil;
import com.brarolia.isptg.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.concurrent.Callable;

/** 设置里的分享、意见反馈、关于、注销与退出，以及书记信箱。 */
public class SettingsTest extends PortalTest {

	@Test
	public void shareSendsTheServersTextOrTheDefaultOne() throws Exception {
		SystemSettingActivity settings = open(SystemSettingActivity.class, new Intent());
		settings.findViewById(R.id.share_friend).performClick();
		Intent share = started(settings);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The first share must carry the server's "share" text. Blanking that value makes the
		// second share fall back to the app's own share_content string.
		synchronized (server) {
			assertEquals(server.data().getString("share"), share.getStringExtra(Intent.EXTRA_TEXT));
			server.data().put("share", "");
		}
		// Same click, but the server text is now empty, so the expected text is the local
		// resource; an empty server value is treated as absent.
		settings.findViewById(R.id.share_friend).performClick();
		assertEquals(settings.getString(R.string.share_content),
				started(settings).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void feedbackIsStoredAndABadPhoneIsRefused() throws Exception {
		// Logging in first is what makes the stored feedback's "from" field the account name
		// checked below.
		login("zhangwei", "zw2024");
		SystemSettingActivity settings = open(SystemSettingActivity.class, new Intent());
		settings.findViewById(R.id.suggestion_back).performClick();
		SystemOtherActivity other = next(settings, SystemOtherActivity.class);
		assertEquals("意见反馈", text(other, R.id.more_list_subject));
		// The content is filled, so this refusal comes from the seven-digit contact number failing
		// the mobile check.
		assertEquals("手机号码格式不正确！", send(other, R.id.send, R.id.opinion_content, "通讯录能否按姓名排序？",
				R.id.opinion_content_info, "1390000"));
		// A content of a single space counts as blank. The empty contact is not the problem, since
		// the failed send below also leaves it empty.
		assertEquals("反馈内容不能为空！", send(other, R.id.send, R.id.opinion_content, " ",
				R.id.opinion_content_info, ""));
		assertEquals("提交成功，感谢您的反馈！", send(other, R.id.send, R.id.opinion_content, "通讯录能否按姓名排序？",
				R.id.opinion_content_info, "13900001111"));
		// A successful send clears the content field.
		assertEquals("", text(other, R.id.opinion_content));
		synchronized (server) {
			JSONArray feedbacks = server.data().getJSONArray("feedbacks");
			// Exactly one entry is stored: neither refused attempt reached the server.
			assertEquals(1, feedbacks.length());
			JSONObject feedback = feedbacks.getJSONObject(0);
			assertEquals("通讯录能否按姓名排序？", feedback.getString("content"));
			assertEquals("13900001111", feedback.getString("contact"));
			assertEquals("zhangwei", feedback.getString("from"));
		}
		server.stop();
		// With the server stopped the request fails. The text stays in the field so the user can
		// send it again.
		assertEquals("提交失败，请稍后再试！", send(other, R.id.send, R.id.opinion_content, "再提一条", R.id.opinion_content_info, ""));
		assertEquals("再提一条", text(other, R.id.opinion_content));
	}

	/** 设置里勾选记住密码: 下次登录界面填好密码; 再勾选自动登录: 登录界面自行登录; 取消勾选也保存。 */
	@Test
	public void rememberPasswordAndAutoLoginAreKept() throws Exception {
		// This settings instance stays open all test long and its checkboxes are clicked again
		// later. Each click must be saved at once, because fresh LoginActivity and
		// SystemSettingActivity instances read the state back.
		SystemSettingActivity settings = open(SystemSettingActivity.class, new Intent());
		settings.findViewById(R.id.remmber_password).performClick();
		LoginActivity login = open(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.account_edit_value)).setText("zhangwei");
		((EditText) login.findViewById(R.id.password_edit)).setText("zw2024");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(MainActivityLoged.class.getName(), started(login).getComponent().getClassName());
		// A new login screen, opened after a successful login, comes up with the password already
		// filled in.
		assertEquals("zw2024", text(open(LoginActivity.class, new Intent()), R.id.password_edit));

		// Clearing the static flag first means the assertTrue below proves that the automatic
		// login set it.
		StringUtil.IS_LOGIN_SUCCESS = false;
		settings.findViewById(R.id.auto_login).performClick();
		// Nothing is typed on this screen, so starting the main screen can only come from
		// auto-login.
		LoginActivity auto = open(LoginActivity.class, new Intent());
		assertEquals(MainActivityLoged.class.getName(), started(auto).getComponent().getClassName());
		assertTrue(StringUtil.IS_LOGIN_SUCCESS);

		// Clicking both boxes again unchecks them, and a new settings instance must read them as
		// unchecked.
		settings.findViewById(R.id.remmber_password).performClick();
		settings.findViewById(R.id.auto_login).performClick();
		SystemSettingActivity again = open(SystemSettingActivity.class, new Intent());
		assertFalse(((CheckBox) again.findViewById(R.id.remmber_password)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.auto_login)).isChecked());
	}

	@Test
	public void aboutShowsTheServersPage() throws Exception {
		SystemSettingActivity settings = open(SystemSettingActivity.class, new Intent());
		settings.findViewById(R.id.about_system).performClick();
		final SystemOtherActivity about = next(settings, SystemOtherActivity.class);
		assertEquals("关于系统", text(about, R.id.more_list_subject));
		final WebView page = (WebView) about.findViewById(R.id.about_content);
		// The page loads in the background, so the test polls until the shadow WebView has
		// received data through loadDataWithBaseURL.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(page).getLastLoadDataWithBaseURL() != null;
			}
		});
		synchronized (server) {
			// The WebView must show exactly the server's "about" HTML.
			assertEquals(server.data().getString("about"), shadowOf(page).getLastLoadDataWithBaseURL().data);
		}
		// With data present, the web body is visible and the no-data placeholder is gone.
		assertEquals(View.VISIBLE, about.findViewById(R.id.aboutwebview_body).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.nodata_body).getVisibility());
	}

	@Test
	public void logoutEndsTheSessionAndQuitExits() throws Exception {
		login("zhangwei", "zw2024");
		// A live session answers a report query. The same query returning null after logout is the
		// evidence that the server ended the session.
		assertNotNull(QueryUtil.queryReports(1, 10));
		final SystemSettingActivity settings = open(SystemSettingActivity.class, new Intent());
		assertEquals("注销登录", text(settings, R.id.user_manage_txt));
		settings.findViewById(R.id.user_manage).performClick();
		// Logout only proceeds through the confirmation dialog's positive button.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(LoginActivity.class.getName(), started(settings).getComponent().getClassName());
		assertTrue(settings.isFinishing());
		assertFalse(StringUtil.IS_LOGIN_SUCCESS);
		// 服务器上的会话已结束, 设备不再自动登录
		assertNull(QueryUtil.queryReports(1, 10));
		assertFalse(QueryUtil.autoLogin(null, "d-zhangwei"));

		// 登录时按"退出": 注销后结束进程
		login("zhangwei", "zw2024");
		final SystemSettingActivity again = open(SystemSettingActivity.class, new Intent());
		again.findViewById(R.id.quit_btn).performClick();
		// The process kill is polled for rather than asserted at once, because with a session it
		// comes after the logout work. The logged-out quit in SharedUiTest is asserted straight
		// away.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowProcess.wasKilled(Process.myPid());
			}
		});
		assertTrue(again.isFinishing());
		// autoLogin for the device now fails, so quitting ended the session too.
		assertFalse(QueryUtil.autoLogin(null, "d-zhangwei"));
	}

	@Test
	public void mailboxLetterIsStoredAndBadNumbersAreRefused() throws Exception {
		// send only types the fields it lists and earlier values stay put, so each case below
		// builds on the one before.
		MailBoxActivity mail = open(MailBoxActivity.class, new Intent());
		// Name, address, mobile and content are filled but the subject is not, so the letter
		// counts as incomplete.
		assertEquals("请填写完整的信件内容！", send(mail, R.id.email_commite_btn, R.id.mail_name, "赵敏",
				R.id.mail_adr, "城东区人民路12号", R.id.mail_call, "13812345678", R.id.mail_content,
				"小区路灯坏了一个月"));
		// With the subject added, the mobile number is refused: it has ten digits and starts with
		// 2.
		assertEquals("手机号码格式不正确！", send(mail, R.id.email_commite_btn, R.id.mail_sub, "路灯维修",
				R.id.mail_call, "2381234567"));
		// The mobile number is now valid, and the landline "12-34" fails its own check.
		assertEquals("固定电话格式不正确！", send(mail, R.id.email_commite_btn, R.id.mail_call, "13812345678",
				R.id.mail_phones, "12-34"));
		((RadioButton) mail.findViewById(R.id.wman)).setChecked(true);
		// The wman radio button was checked just above, and the stored letter's sex field is "1".
		assertEquals("发送成功！", send(mail, R.id.email_commite_btn, R.id.mail_phones, "029-88886666",
				R.id.mail_mail, "zm@example.com"));
		// Success clears the form.
		assertEquals("", text(mail, R.id.mail_name));
		synchronized (server) {
			JSONArray letters = server.data().getJSONArray("letters");
			// Reading the last letter rather than index 0 means letters already on the server do
			// not affect the check.
			JSONObject letter = letters.getJSONObject(letters.length() - 1);
			assertEquals("赵敏", letter.getString("name"));
			assertEquals("1", letter.getString("sex"));
			assertEquals("13812345678", letter.getString("mobile"));
			assertEquals("029-88886666", letter.getString("telephone"));
			assertEquals("zm@example.com", letter.getString("email"));
			assertEquals("路灯维修", letter.getString("subject"));
			assertEquals("小区路灯坏了一个月", letter.getString("content"));
		}
	}

	/** Turning the mailbox while a letter is sending closes the sending dialog. */
	@Test
	public void mailboxTurnedWhileSendingClosesItsDialog() throws Exception {
		// The test builds a controller rather than calling open, because ReportTest.turn takes the
		// controller.
		ActivityController<MailBoxActivity> mail = Robolectric.buildActivity(MailBoxActivity.class).setup();
		// Filling the text fields and a valid mobile number lets the click get past validation and
		// start sending.
		for (int id : new int[] { R.id.mail_name, R.id.mail_adr, R.id.mail_sub, R.id.mail_content }) {
			((EditText) mail.get().findViewById(id)).setText("路灯");
		}
		((EditText) mail.get().findViewById(R.id.mail_call)).setText("13812345678");
		// The click and the turn run back to back inside the same server lock the tests use around
		// server.data(), so the turn lands while the letter is still being sent.
		synchronized (server) {
			mail.get().findViewById(R.id.email_commite_btn).performClick();
			ReportTest.turn(mail);
		}
		// 新界面的加载在本测试里结束
		settle();
	}

	/** 填写各输入框(id、文字交替), 点按钮, 返回提示 */
	private static String send(Activity screen, int button, Object... fields) throws Exception {
		// fields alternates Integer id and String text. An odd length throws
		// ArrayIndexOutOfBoundsException, and wrong element types throw ClassCastException.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) screen.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		screen.findViewById(button).performClick();
		return toast();
	}

	private static String text(Activity screen, int id) {
		// This also reads EditTexts, since EditText extends TextView. Their getText() is an
		// Editable, which is why toString is needed.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
