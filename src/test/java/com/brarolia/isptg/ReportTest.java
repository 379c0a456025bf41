/*
 * Drives report writing on the main screen's report tab, the my-reports list and the report detail
 * through Robolectric against the test portal server. It reuses the device, picture, picker and
 * paging helpers from ForumTest. One test writes a report with an expression, a camera shot and a
 * gallery picture, sends it, and compares the stored image bytes found through the detail's HTML.
 * Other tests cover the field-dependent enabling of the input buttons, empty-field and offline
 * failures, ten-per-page paging, and dialogs closing when a busy screen is recreated.
 */
package com.brarolia.isptg;

import static com.brarolia.isptg.ForumTest.html;
import static com.brarolia.isptg.ForumTest.text;
import static com.brarolia.isptg.ForumTest.waitVisible;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.activity.ReportListActivity;
import com.brarolia.isptg.activity.ReportListDetailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Reports through their screens: writing one with an expression, a camera shot and a gallery
 * picture, then finding it in my reports and its detail.
 */
public class ReportTest extends PortalTest {

	@Before
	public void device() {
		ForumTest.setUpDevice();
	}

	/** A report with an expression, a photo and a gallery picture (a camera return without a photo attaches nothing) is stored and shows in my reports and its detail. */
	@Test
	public void sendReport() throws Exception {
		login("zhangwei", "zw2024");
		// The picture is placed in the gallery before the screen opens, so the picker offers it as
		// item 0.
		File picture = ForumTest.photo("Camera/p.jpg", 0x3366cc);
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		main.findViewById(R.id.reporting).performClick();
		// The report tab (index 4) sits on pager page 5, with the same offset by one as the main
		// screen's tabs.
		View form = page(main, R.id.vPager, 5);
		EditText title = (EditText) form.findViewById(R.id.title);
		EditText content = (EditText) form.findViewById(R.id.content);
		title.setText("防汛检查");
		// Touching the body enables the photo and expression buttons; touching the title would
		// disable photo again (see reportRules).
		touch(content);
		content.append("已完成");
		form.findViewById(R.id.expression).performClick();
		GridView panel = ForumTest.panel(form, "f_static_000");
		panel.performItemClick(null, 7, 7);
		panel.performItemClick(null, 9, 9);
		panel.performItemClick(null, 17, 17);
		// After the three panel clicks, only the code for position 7 follows the typed text.
		assertEquals("已完成f_static_007", content.getText().toString());

		// 相机回来却没存照片: 什么也不附上
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ForumTest.noPhoto(main, form);
		// Discards the plain start left by that camera round so that later lookups see only the
		// next click.
		shadowOf(main).getNextStartedActivity();
		// 拍照: 相机把照片写到媒体库为该地址登记的文件
		form.findViewById(R.id.photo).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		// startActivityForResult is also recorded as a plain start, and popping it keeps the
		// next() calls below in step.
		shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The target file's path rides in the output URI's "path" query parameter. The test writes
		// a JPEG there and returns RESULT_OK with no data intent.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File shot = ForumTest.jpeg(new File(output.getQueryParameter("path")), 0xcc3333);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		form.findViewById(R.id.picture).performClick();
		// pick selects gallery item 0 and returns the chosen paths; the first must be the picture
		// made above.
		assertEquals(picture.getPath(), ForumTest.pick(main, 0).get(0));
		assertEquals(View.VISIBLE, form.findViewById(R.id.linearLayout_gridView).getVisibility());
		// Two thumbnails appear, the shot and the gallery picture; the empty camera return added
		// none.
		assertEquals(2, ((GridView) form.findViewById(R.id.gridView)).getAdapter().getCount());
		form.findViewById(R.id.publish).performClick();
		// Publishing first asks for confirmation, and the positive button of the latest dialog
		// sends the report.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals("报送成功！", toast());
		// After success, the title field is cleared and the picture strip is hidden.
		assertEquals("", title.getText().toString());
		assertEquals(View.GONE, form.findViewById(R.id.linearLayout_gridView).getVisibility());

		assertEquals(View.VISIBLE, main.findViewById(R.id.my_report).getVisibility());
		main.findViewById(R.id.my_report).performClick();
		ReportListActivity list = next(main, ReportListActivity.class);
		ListView reports = (ListView) list.findViewById(R.id.forumListView);
		// Three rows, with the new report at position 1 after the header at position 0.
		assertEquals(3, rows(reports, 3));
		View row = reports.getAdapter().getView(1, null, reports);
		assertEquals("防汛检查", text(row, R.id.thumbnail));
		tap(reports, 1);
		ReportListDetailActivity detail = next(list, ReportListDetailActivity.class);
		View screen = detail.getWindow().getDecorView();
		shows((TextView) detail.findViewById(R.id.title), "防汛检查");
		assertEquals("城东区", text(screen, R.id.area));
		assertEquals("张伟", text(screen, R.id.source));
		String html = html(screen, R.id.content);
		// The stored body is the typed text and expression code, followed by the attached images
		// as img tags inside a paragraph.
		assertTrue(html, html.startsWith("已完成f_static_007<p><img"));
		// stored(html, n) gives the bytes behind the n-th image of the HTML: the camera shot comes
		// first, then the gallery picture, in the order they were attached.
		assertArrayEquals(Files.readAllBytes(shot.toPath()), ForumTest.stored(html, 0));
		assertArrayEquals(Files.readAllBytes(picture.toPath()), ForumTest.stored(html, 1));
	}

	/** Pictures wait for the body; a report needs a title and a body; another user's report is not shown; without the server the report fails. */
	@Test
	public void reportRules() throws Exception {
		login("zhangwei", "zw2024");
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		main.findViewById(R.id.reporting).performClick();
		View form = page(main, R.id.vPager, 5);
		EditText title = (EditText) form.findViewById(R.id.title);
		EditText content = (EditText) form.findViewById(R.id.content);
		// Before any field is touched, the picture button is disabled.
		assertFalse(form.findViewById(R.id.picture).isEnabled());
		touch(content);
		assertTrue(form.findViewById(R.id.photo).isEnabled());
		assertTrue(form.findViewById(R.id.expression).isEnabled());
		touch(title);
		assertFalse(form.findViewById(R.id.photo).isEnabled());

		form.findViewById(R.id.publish).performClick();
		assertEquals("标题和内容不能为空！", toast());
		title.setText("标题");
		// A body of blanks fails the same check as an empty one.
		content.setText("  ");
		form.findViewById(R.id.publish).performClick();
		assertEquals("标题和内容不能为空！", toast());

		// Report r3 belongs to another user. Its detail shows the no-result view and the same
		// toast as the offline list at the end of this test.
		ReportListDetailActivity other = open(ReportListDetailActivity.class,
				new Intent().putExtra("id", "r3").putExtra("name", "城西"));
		waitVisible(other.findViewById(R.id.no_result));
		assertEquals("网络连接失败，请检查网络后重试", toast());

		// With the server stopped, publishing fails and keeps the typed title, and the list screen
		// falls back to its no-result view.
		server.stop();
		content.setText("内容");
		form.findViewById(R.id.publish).performClick();
		assertEquals("报送失败！", toast());
		assertEquals("标题", title.getText().toString());
		ReportListActivity list = open(ReportListActivity.class, new Intent());
		waitVisible(list.findViewById(R.id.no_result));
		assertEquals("网络连接失败，请检查网络后重试", toast());
	}

	/** My reports: 10 a page, the rest once at the footer; back on the list, it reloads page 1. */
	@Test
	public void myReportsTenAPageEachOnce() throws Exception {
		login("zhangwei", "zw2024");
		// The data is edited while holding the server's monitor, the lock that
		// turningWhileBusyClosesTheDialog holds to keep requests unanswered.
		synchronized (server) {
			for (int i = 0; i < 9; i++) {
				// Nine more reports for this user join the two already stored, 11 in all: one full
				// page of 10 and one report on page 2.
				server.data().getJSONArray("reports").put(new JSONObject().put("id", "x" + i)
						.put("owner", "zhangwei").put("tittle", "报送" + i).put("creatime", "" + (1000 + i)));
			}
		}
		ListView reports = (ListView) open(ReportListActivity.class, new Intent()).findViewById(R.id.forumListView);
		assertEquals(10, rows(reports, 10));
		ForumTest.footer(reports).performClick();
		assertEquals(11, rows(reports, 11));
		// After the last page the footer is hidden, so no further page can be requested.
		assertEquals(View.GONE, ForumTest.footer(reports).getVisibility());
		ForumTest.back(Robolectric.buildActivity(ReportListActivity.class));
	}

	/** Turning a report screen while it loads or sends closes its dialog. */
	@Test
	public void turningWhileBusyClosesTheDialog() throws Exception {
		login("zhangwei", "zw2024");
		ActivityController<MainActivityLoged> main = Robolectric.buildActivity(MainActivityLoged.class).setup();
		View form = page(main.get(), R.id.vPager, 5);
		((EditText) form.findViewById(R.id.title)).setText("标题");
		((EditText) form.findViewById(R.id.content)).setText("内容");
		settle();
		// With the server's monitor held, requests stay unanswered, so the send, the list load and
		// the detail load stay busy and their dialogs stay up while each screen turns.
		synchronized (server) {
			form.findViewById(R.id.publish).performClick();
			turn(main);
			turn(Robolectric.buildActivity(ReportListActivity.class).setup());
			turn(Robolectric.buildActivity(ReportListDetailActivity.class,
					new Intent().putExtra("id", "r1").putExtra("name", "r")).setup());
		}
		// 新界面的加载在本测试里结束
		settle();
	}

	/** Recreates the screen while its latest dialog shows; that dialog must be gone. */
	static void turn(ActivityController<? extends Activity> screen) {
		// Takes the dialog Robolectric saw last, so the screen must have just shown its own busy
		// dialog.
		Dialog busy = ShadowDialog.getLatestDialog();
		assertTrue(busy.isShowing());
		// recreate destroys the activity and builds a new one, as a rotation does.
		screen.recreate();
		assertFalse(busy.isShowing());
	}

	/** A finger put down on the field. */
	private static void touch(View view) {
		// Only an ACTION_DOWN at (1, 1) is sent, with zero times and no meta state; no up event
		// follows.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}
}
