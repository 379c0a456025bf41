/*
 * Drives the forum screens end to end under Robolectric and checks what each screen shows and what
 * the server's data holds after posting. Each test logs in through inherited helpers, opens an
 * activity and follows the activity that each click starts. The static helpers here prepare the
 * device: mounted external storage, and the Media provider registered under the MediaStore
 * authority. They also write JPEGs under DCIM and list them newest first, drive GalleryActivity
 * and hand its result back to the screen that started it, and read uploaded images back over HTTP
 * from the URLs in posted HTML. Media.images and LocalImageLoader.map are static, so setUpDevice
 * resets both before each test.
 */
package com.brarolia.isptg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolia.isptg.activity.ForumContentActivity;
import com.brarolia.isptg.activity.ForumListActivity;
import com.brarolia.isptg.activity.ForumPostActivity;
import com.brarolia.isptg.activity.GalleryActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.activity.PostListActivity;
import com.brarolia.isptg.activity.PostListDetailActivity;
import com.brarolia.isptg.download.common.LocalImageLoader;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.vo.ExpressionBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The forum through its screens: boards, a board's topics, a topic and its replies, a reply with
 * an expression and a picture from the gallery, a new topic, my posts. The device has an SD card
 * and a media store that lists the images under DCIM.
 */
public class ForumTest extends PortalTest {

	@Before
	public void device() {
		// Runs before each test; the work sits in a static method so other test classes can call
		// it too.
		setUpDevice();
	}

	/** An SD card, a media store over DCIM with no images yet, and no gallery left open. */
	static void setUpDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Content queries and calls on MediaStore.AUTHORITY now reach Media.query and Media.call.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// The list is static and outlives a test, so without clearing it, photos from an earlier
		// test would appear in this test's gallery.
		Media.images.clear();
		// The field is static, so without this it would keep what an earlier test's gallery left
		// in it.
		LocalImageLoader.map = null;
	}


	/** Boards → a board's topics (10, 3 more at the footer) → row 12 → the topic and its replies → a reply typed with expressions. */
	@Test
	public void readTopicAndReply() throws Exception {
		login("zhangwei", "zw2024");
		// Together with the topics b1 already holds, the board has 13 rows after one load-more, as
		// the asserts below show.
		addTopics("b1", 11, "liuyang");
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		main.findViewById(R.id.forum).performClick();
		// Page 6 of the main pager holds the board grid, and waitFor polls until its adapter
		// reports the three boards.
		final GridView boards = (GridView) page(main, R.id.vPager, 6).findViewById(R.id.gridView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return boards.getAdapter() != null && boards.getAdapter().getCount() == 3;
			}
		});
		// The cell is built straight from the adapter, so the check does not depend on the grid
		// having laid out its children.
		View cell = boards.getAdapter().getView(1, null, boards);
		assertEquals("学习心得", text(cell, R.id.textView));
		boards.performItemClick(boards.getAdapter().getView(0, null, boards), 0, 0);
		ForumListActivity list = next(main, ForumListActivity.class);
		assertEquals("工作交流", text(list.getWindow().getDecorView(), R.id.title_txt));
		ListView topics = (ListView) list.findViewById(R.id.forumListView);
		assertEquals(10, rows(topics, 10));
		// The footer asks for the next page; rows(topics, 13) waits for the 10 rows plus 3 more.
		footer(topics).performClick();
		assertEquals(13, rows(topics, 13));
		// Row 12, the last one after the second page, is not one of the addTopics rows; its num of
		// 2 matches the two replies counted on the reply page.
		View row = topics.getAdapter().getView(12, null, topics);
		assertEquals("社区志愿服务活动经验分享", text(row, R.id.title));
		assertEquals("2", text(row, R.id.num));
		tap(topics, 12);

		ForumContentActivity topic = next(list, ForumContentActivity.class);
		View content = page(topic, R.id.vPager, 0);
		shows((TextView) content.findViewById(R.id.title), "社区志愿服务活动经验分享");
		assertEquals("手机客户端", text(content, R.id.source));
		// The expression code in the body reaches the WebView as an img pointing at the drawable
		// under android_res.
		assertTrue(html(content, R.id.webView).contains("注意安全<img src=\"file:///android_res/drawable/f_static_001.png\"/>"));
		View post = page(topic, R.id.vPager, 1);
		ListView replies = (ListView) post.findViewById(R.id.forumPostView);
		assertEquals(2, rows(replies, 2));
		assertEquals("社区志愿服务活动经验分享", text(post, R.id.title));

		// 输入文字和两个表情, 删除键去掉最后一个表情
		EditText reply = (EditText) post.findViewById(R.id.comment_content);
		reply.append("同意");
		post.findViewById(R.id.expression).performClick();
		// The first page of the panel starts with f_static_000, and its cell 3 shows f_static_003.
		GridView panel = panel(post, "f_static_000");
		View smile = panel.getAdapter().getView(3, null, panel);
		assertEquals(R.drawable.f_static_003, shadowOf(((ImageView) smile).getDrawable()).getCreatedFromResId());
		// Traced: cell 3 inserts f_static_003, cell 5 inserts f_static_005, and cell 17 is delete,
		// which removes that last expression, leaving the text plus f_static_003.
		panel.performItemClick(smile, 3, 3);
		panel.performItemClick(null, 5, 5);
		panel.performItemClick(null, 17, 17);
		assertEquals("同意f_static_003", reply.getText().toString());
		// 第3页末尾的空格子不插入任何东西
		((ViewPager) post.findViewById(R.id.viewpager)).setCurrentItem(2);
		panel = panel(post, "f_static_034");
		panel.performItemClick(null, 11, 11);
		assertEquals("同意f_static_003", reply.getText().toString());
		post.findViewById(R.id.publish).performClick();
		assertEquals(3, rows(replies, 3));
		assertEquals("回复成功！", toast());
		assertEquals("", reply.getText().toString());
		View mine = replies.getAdapter().getView(1, null, replies);
		assertEquals("张伟", text(mine, R.id.username));
		// The stored expression code comes back rendered as an img tag in the new reply, which
		// sits at row 1 of the three.
		assertEquals("同意<img src=\"file:///android_res/drawable/f_static_003.png\"/>", html(mine, R.id.content));
		// With the server stopped, the next publish gets the failure toast.
		server.stop();
		reply.setText("再说一句");
		post.findViewById(R.id.publish).performClick();
		assertEquals("回复失败！", toast());
	}

	/** A reply with a picture from the gallery: one picture at most, confirmed before it is sent; a blank reply is refused. */
	@Test
	public void replyWithPicture() throws Exception {
		login("lina", "123456");
		// Each photo is put at index 0, so Camera/a.jpg, added last, is the gallery's first cell.
		photo("b.jpg", 0x0000ff);
		File first = photo("Camera/a.jpg", 0xff0000);
		ForumContentActivity topic = open(ForumContentActivity.class, new Intent().putExtra("id", "t2").putExtra("name", "党费"));
		View post = page(topic, R.id.vPager, 1);
		ListView replies = (ListView) post.findViewById(R.id.forumPostView);
		assertEquals(1, rows(replies, 1));
		EditText reply = (EditText) post.findViewById(R.id.comment_content);
		// A reply made only of spaces counts as empty.
		reply.setText("  ");
		post.findViewById(R.id.publish).performClick();
		assertEquals("回复内容不能为空！", toast());

		post.findViewById(R.id.picture).performClick();
		// Both cells are tapped, but only the first path comes back, and the toast reports the
		// one-picture limit.
		assertEquals(first.getPath(), pick(topic, 0, 1).get(0));
		assertEquals("只能选择1张图片！", toast());
		assertEquals(View.VISIBLE, post.findViewById(R.id.linearLayout_imageView).getVisibility());
		assertEquals(1, ((GridView) post.findViewById(R.id.gridView)).getAdapter().getCount());
		// With one picture already attached, the button only toasts; the assertNull shows no
		// gallery was started.
		post.findViewById(R.id.picture).performClick();
		assertEquals("图片数量已达上限！", toast());
		assertNull(shadowOf(topic).getNextStartedActivity());

		reply.setText("用手机缴费");
		post.findViewById(R.id.publish).performClick();
		// The negative button of the confirmation sends nothing, so a second publish is needed,
		// and its positive button sends the reply.
		ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
		post.findViewById(R.id.publish).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(2, rows(replies, 2));
		// Once the reply is sent, the attachment strip is hidden again.
		assertEquals(View.GONE, post.findViewById(R.id.linearLayout_imageView).getVisibility());
		String html = html(replies.getAdapter().getView(1, null, replies), R.id.content);
		assertTrue(html, html.startsWith("用手机缴费<p><img src="));
		// The uploaded image's bytes must equal the file's bytes.
		assertArrayEquals(Files.readAllBytes(first.toPath()), stored(html, 0));
	}

	/** A new topic needs a title and a body; with two pictures picked in the gallery, one at each opening, it is stored with them. */
	@Test
	public void newTopicWithPicture() throws Exception {
		login("zhangwei", "zw2024");
		// The newer photo is inserted last, so it is cell 0 and the older one is cell 1.
		File older = photo("Camera/a.jpg", 0xff0000);
		File newer = photo("Camera/b.jpg", 0x00ff00);
		ForumListActivity list = open(ForumListActivity.class, new Intent().putExtra("id", "b2").putExtra("name", "学习心得"));
		assertEquals(1, rows((ListView) list.findViewById(R.id.forumListView), 1));
		list.findViewById(R.id.imageView_post).performClick();
		ForumPostActivity form = next(list, ForumPostActivity.class);
		EditText title = (EditText) form.findViewById(R.id.title);
		EditText content = (EditText) form.findViewById(R.id.content);
		form.findViewById(R.id.publish).performClick();
		assertEquals("标题不能为空！", toast());
		title.setText("新话题");
		content.setText(" ");
		form.findViewById(R.id.publish).performClick();
		assertEquals("内容不能为空！", toast());

		content.setText("大家好");
		form.findViewById(R.id.picture).performClick();
		// The first opening picks cell 1 (the older photo) and the second picks cell 0 (the
		// newer); the content lists them in that order, as the two stored() checks show.
		assertEquals(older.getPath(), pick(form, 1).get(0));
		form.findViewById(R.id.picture).performClick();
		assertEquals(newer.getPath(), pick(form, 0).get(0));
		assertEquals(2, ((GridView) form.findViewById(R.id.gridView)).getAdapter().getCount());
		form.findViewById(R.id.publish).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		assertEquals("发帖成功！", toast());
		assertEquals("", title.getText().toString());
		JSONObject topic;
		// The server's data is read under its monitor, the same lock addTopics takes when writing.
		synchronized (server) {
			JSONArray all = server.data().getJSONArray("topics");
			// The new topic is the one appended last.
			topic = all.getJSONObject(all.length() - 1);
		}
		assertEquals("b2", topic.getString("boardid"));
		assertEquals("新话题", topic.getString("title"));
		assertTrue(topic.getString("content").startsWith("大家好<p><img"));
		assertArrayEquals(Files.readAllBytes(older.toPath()), stored(topic.getString("content"), 0));
		assertArrayEquals(Files.readAllBytes(newer.toPath()), stored(topic.getString("content"), 1));
	}

	/** My posts with their review states; a row opens its topic; the post detail screen. */
	@Test
	public void myPosts() throws Exception {
		login("zhangwei", "zw2024");
		PostListActivity mine = open(PostListActivity.class, new Intent());
		ListView list = (ListView) mine.findViewById(R.id.forumListView);
		assertEquals(3, rows(list, 3));
		String[] states = { "待审核", "未通过", "已通过" };
		for (int i = 0; i < 3; i++) {
			// Rows 1 to 3 carry the three review states in this order; row 0 is not checked.
			assertEquals(states[i], text(list.getAdapter().getView(i + 1, null, list), R.id.status));
		}
		tap(list, 2);
		ForumContentActivity topic = next(mine, ForumContentActivity.class);
		shows((TextView) page(topic, R.id.vPager, 0).findViewById(R.id.title), "建议增加社区停车位");
		// The detail screen is opened directly for t5, the same topic the tapped row opened.
		PostListDetailActivity detail = open(PostListDetailActivity.class,
				new Intent().putExtra("id", "t5").putExtra("name", "我的帖子"));
		shows((TextView) detail.findViewById(R.id.title), "建议增加社区停车位");
		assertEquals("张伟", text(detail.getWindow().getDecorView(), R.id.source));
	}

	/** Without the server the boards, a board's topics and a topic each show their empty view and a toast. */
	@Test
	public void failedLoads() throws Exception {
		login("zhangwei", "zw2024");
		// The server is stopped before any screen loads, so each load below fails.
		server.stop();
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		main.findViewById(R.id.forum).performClick();
		final View boards = page(main, R.id.vPager, 6);
		waitVisible(boards.findViewById(R.id.no_result));
		assertEquals("网络连接失败，请检查网络后重试", toast());
		ForumListActivity list = open(ForumListActivity.class, new Intent().putExtra("id", "b1").putExtra("name", "工作交流"));
		waitVisible(list.findViewById(R.id.no_result));
		assertEquals("网络连接失败，请检查网络后重试", toast());
		ForumContentActivity topic = open(ForumContentActivity.class, new Intent().putExtra("id", "t1").putExtra("name", "t"));
		waitVisible(page(topic, R.id.vPager, 0).findViewById(R.id.no_result));
		// After the failed load the topic's content layout stays hidden.
		assertEquals(View.GONE, page(topic, R.id.vPager, 0).findViewById(R.id.show_layout).getVisibility());
	}

	/** Back on a board's topics or on my posts, a finger drags the list while it reloads page 1. */
	@Test
	public void listsReloadOnReturn() throws Exception {
		login("zhangwei", "zw2024");
		// These topics belong to the logged-in user, so the board and the user's post list each
		// have at least the 10 rows that back() expects.
		addTopics("b1", 11, "zhangwei");
		back(Robolectric.buildActivity(ForumListActivity.class, new Intent().putExtra("id", "b1").putExtra("name", "工作交流")));
		back(Robolectric.buildActivity(PostListActivity.class, new Intent()));
	}

	/** A topic's reply page after a rotation builds its dialogs on the new screen; a second topic opened over it (a double tap) takes none of its replies. */
	@Test
	public void topicRotatedAndSecondTopic() throws Exception {
		login("zhangwei", "zw2024");
		ActivityController<ForumContentActivity> controller = Robolectric.buildActivity(ForumContentActivity.class,
				new Intent().putExtra("id", "t1").putExtra("name", "志愿")).setup();
		// Lets the first load finish before recreate() stands in for a rotation.
		settle();
		ForumContentActivity topic = controller.recreate().get();
		View post = page(topic, R.id.vPager, 1);
		ListView replies = (ListView) post.findViewById(R.id.forumPostView);
		assertEquals(2, rows(replies, 2));
		// The latest dialog was built on the recreated activity, not the destroyed one.
		assertEquals(topic, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		open(ForumContentActivity.class, new Intent().putExtra("id", "t2").putExtra("name", "党费"));
		settle();
		((EditText) post.findViewById(R.id.comment_content)).setText("第一个话题的回复");
		post.findViewById(R.id.publish).performClick();
		assertEquals("回复成功！", toast());
		assertEquals(3, rows(replies, 3));
	}

	/** The camera returns OK but wrote no photo: nothing is attached, a reply goes out at once, the new-topic screen closes. */
	@Test
	public void cameraWithoutPhoto() throws Exception {
		// 与真机一样, 不存在的文件解码不出图片
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		login("zhangwei", "zw2024");
		ForumContentActivity topic = open(ForumContentActivity.class, new Intent().putExtra("id", "t2").putExtra("name", "党费"));
		View post = page(topic, R.id.vPager, 1);
		assertEquals(1, rows((ListView) post.findViewById(R.id.forumPostView), 1));
		noPhoto(topic, post);
		assertEquals(View.GONE, post.findViewById(R.id.linearLayout_imageView).getVisibility());
		((EditText) post.findViewById(R.id.comment_content)).setText("好");
		post.findViewById(R.id.publish).performClick();
		assertEquals("回复成功！", toast());
		ActivityController<ForumPostActivity> controller = Robolectric.buildActivity(ForumPostActivity.class,
				new Intent().putExtra("id", "b2").putExtra("name", "学习心得")).setup();
		// The same camera flow runs on the new-topic screen, whose picture strip stays hidden.
		noPhoto(controller.get(), controller.get().getWindow().getDecorView());
		assertEquals(View.GONE, controller.get().findViewById(R.id.linearLayout_gridView).getVisibility());
		// Ends the screen's lifecycle so it does not run on into the next test.
		controller.pause().stop().destroy();
	}

	/** Opens the list (10 rows), leaves it for another screen, comes back and drags a finger up it while it reloads. */
	static void back(ActivityController<? extends Activity> controller) throws Exception {
		ListView list = (ListView) controller.setup().get().findViewById(R.id.forumListView);
		assertEquals(10, rows(list, 10));
		settle();
		// Pause, stop, restart and resume act out leaving the screen and coming back, which starts
		// the reload.
		controller.pause().stop().restart().resume();
		long t = SystemClock.uptimeMillis();
		// Twelve events 16 ms apart: DOWN at y 350, MOVEs at y 320 down to 50 for i = 1 to 10, and
		// UP at y 50, since min(11, 10) = 10; the finger drags 300 px up the list.
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, action, 100, 350 - 30 * Math.min(i, 10), 0));
		}
		// After the drag and the reload, the list again holds page 1's 10 rows.
		assertEquals(10, rows(list, 10));
	}

	/** Taps the screen's photo button; the camera comes back OK without having saved a photo. */
	static void noPhoto(Activity screen, View root) {
		root.findViewById(R.id.photo).performClick();
		// The result intent is null, so the screen gets RESULT_OK with no data and no file.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
	}

	/** The topics that a user (owner) posted in a board just now, newest first. */
	private void addTopics(String board, int n, String owner) throws Exception {
		synchronized (server) {
			// Ids run x0 to x(n-1), and creatime drops by a second per index, so x0 is the newest;
			// each topic has status "1" and no replies.
			JSONArray topics = server.data().getJSONArray("topics");
			long now = System.currentTimeMillis();
			for (int i = 0; i < n; i++) {
				topics.put(new JSONObject().put("id", "x" + i).put("boardid", board).put("owner", owner)
						.put("username", "刘洋").put("title", "话题" + i).put("source", "网站")
						.put("creatime", String.valueOf(now - i * 1000L)).put("status", "1")
						.put("content", "<p>内容" + i + "</p>").put("posts", new JSONArray()));
			}
		}
	}

	/** Opens the gallery that the screen started, taps the cells (0 = first), confirms and hands the result back. */
	static ArrayList<String> pick(Activity from, int... cells) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// The same intent also counts as the next started activity; reading it here keeps it from
		// being seen as a later start.
		assertEquals(started.intent, shadowOf(from).getNextStartedActivity());
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, started.intent).setup();
		GalleryActivity gallery = controller.get();
		final GridView grid = (GridView) gallery.findViewById(R.id.image_gridView);
		// 缩略图加载后才算显示出来
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < grid.getChildCount(); i++) {
					ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.itemImage);
					if (shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.photo_picker_file) {
						return false;
					}
				}
				return grid.getChildCount() > 0;
			}
		});
		for (int cell : cells) {
			// Cells are indexed by laid-out child, which matches the adapter position here because
			// the fresh grid starts at the top.
			grid.performItemClick(grid.getChildAt(cell), cell, cell);
		}
		gallery.findViewById(R.id.determine).performClick();
		// The result is read before the gallery is destroyed.
		Intent result = shadowOf(gallery).getResultIntent();
		controller.pause().stop().destroy();
		// The gallery's result code and intent are fed back to the screen as the result for its
		// request.
		shadowOf(from).receiveResult(started.intent, shadowOf(gallery).getResultCode(), result);
		@SuppressWarnings("unchecked")
		ArrayList<String> paths = (ArrayList<String>) result.getSerializableExtra("result");
		return paths;
	}

	/** A JPEG saved under the device's DCIM folder and entered in its media store, as the newest image. */
	static File photo(String name, int rgb) throws Exception {
		// The file lands under StringUtil.SDCARD_PATH/DCIM, with any subfolder in the name created
		// by jpeg().
		File file = jpeg(new File(StringUtil.SDCARD_PATH + "/DCIM/" + name), rgb);
		// Index 0 keeps the list newest first, which is the order query() returns.
		Media.images.add(0, file.getPath());
		return file;
	}

	/** Writes a small one-colour JPEG, as a camera would. */
	static File jpeg(File file, int rgb) throws Exception {
		// Creates folders such as Camera that the name includes.
		file.getParentFile().mkdirs();
		// A 64x48 image with every pixel set to rgb.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** The bytes of the n-th uploaded image (0 = first) that the HTML shows, fetched from the stand-in. */
	static byte[] stored(String html, int n) throws Exception {
		// Matches src URLs over http that contain /images/upload/.
		Matcher m = Pattern.compile("src=\"(http[^\"]+/images/upload/[^\"]+)\"").matcher(html);
		// Calls find n + 1 times, so n = 1 leaves the second match in group(1); it fails if the
		// HTML has fewer images.
		for (int i = 0; i <= n; i++) {
			assertTrue(html, m.find());
		}
		InputStream in = new URL(m.group(1)).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies until read returns -1 at the end of the stream.
		for (int read; (read = in.read(buffer)) > 0;) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}

	/** The expression panel's page that begins with the named expression, after the panel was opened or swiped. */
	static GridView panel(View screen, String first) {
		// Idles the main looper so the pager's pages exist after the panel opens or is swiped.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup pager = (ViewGroup) screen.findViewById(R.id.viewpager);
		// Only pages the pager has created are children, so the search runs over those and fails
		// if none starts with first.
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i);
			if (first.equals(((ExpressionBean) grid.getAdapter().getItem(0)).getName())) {
				// Each page has 18 cells, and cell 17 is delete.
				assertEquals(18, grid.getAdapter().getCount());
				assertEquals("delete", ((ExpressionBean) grid.getAdapter().getItem(17)).getName());
				return grid;
			}
		}
		throw new AssertionError("no page " + first);
	}

	/** XListView's load-more footer. */
	static View footer(ListView list) {
		// The footer is the adapter's last position, and its content view is what takes the click.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String html(View parent, int id) {
		// The HTML most recently passed to loadDataWithBaseURL on that WebView.
		return shadowOf((WebView) parent.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	static void waitVisible(final View view) throws Exception {
		// Polls until the view shows; the other screens' loads run on their own.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		});
	}

	/** The device's media store: the images' paths, newest first. */
	public static class Media extends ContentProvider {
		/**
		 * Shared by all instances and tests; photo() adds to it and setUpDevice clears it.
		 */
		static final List<String> images = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each row carries one value, so the projection must name exactly one column; uri,
			// selection and order are ignored, and every listed path is returned.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String path : images) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		/** The scan of a camera intent's file address: the file's content address (the path rides along as "path"). */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The method name is ignored; the returned address is EXTERNAL_CONTENT_URI with arg
			// attached as the "path" query parameter.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
					.appendQueryParameter("path", arg).build());
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
