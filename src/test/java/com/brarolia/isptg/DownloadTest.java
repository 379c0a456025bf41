package com.brarolia.isptg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarolia.isptg.activity.DataListActivity;
import com.brarolia.isptg.activity.DowndloadActivity;
import com.brarolia.isptg.activity.MainActivityLoged;
import com.brarolia.isptg.download.GetDownloadInfos;
import com.brarolia.isptg.download.db.EngineDBOperator;
import com.brarolia.isptg.download.entity.DownloadBean;
import com.brarolia.isptg.fragment.DataDownloadFragment;
import com.brarolia.isptg.service.DownLoadService;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.StringUtil;
import com.brarolia.isptg.vo.DownloadResult;
import com.brarolia.isptg.vo.Informationdown;
import com.brarolia.isptg.vo.Informationtype;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The data tab and the download job: categories, a category's files (pages, search, download
 * count), DownLoadService's multi-segment download with pause and resume, the download manager's
 * lists, opening, deleting and clearing, and the mobile network's size check.
 */
public class DownloadTest extends PortalTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	/**
	 * The one DownLoadService for a test. It is created by the first runService and then given
	 * each later start as a new command; null means no service has been built yet.
	 */
	private ServiceController<DownLoadService> service;
	/**
	 * Counts up so each startCommand gets a new start id, as the system would give.
	 */
	private int starts;

	@Before
	public void reset() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// 每个测试用新的下载目录（不预先建立）和新的下载数据库
		StringUtil.DWONLOAD_PATH = tmp.getRoot() + "/IspDownload/";
		// Clears the private static instance field of both classes by reflection, so an object
		// made in an earlier test is not reused through it.
		for (Class<?> c : new Class<?>[] { GetDownloadInfos.class, EngineDBOperator.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// The map is static and keyed by URL, so downloads from an earlier test would otherwise
		// still be found in it.
		DownLoadService.downloaders.clear();
	}

	@Test
	public void dataTabShowsCategoriesAndTheirFilesPagedAndSearched() throws Exception {
		synchronized (server) {
			JSONArray downs = server.data().getJSONArray("informationdowns");
			// Adds nine files to category d2, which already lists three, making twelve. The first
			// page shows ten, and load-more appends the other two.
			for (int i = 1; i <= 9; i++) {
				downs.put(new JSONObject().put("id", "x" + i).put("typeid", "d2").put("name", "学习笔记" + i + ".txt")
						.put("bytes", 1024).put("downtotal", 0).put("remark", "笔记"));
			}
		}
		login("zhangwei", "zw2024");
		final MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		main.findViewById(R.id.data).performClick();
		idle();
		final GridView grid = (GridView) page(main, R.id.vPager, 4).findViewById(R.id.gridView);
		// The grid is filled only after the category request returns, so its count is polled
		// rather than read once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getCount() == 3;
			}
		});
		String names = "";
		for (int i = 0; i < 3; i++) {
			names += ((Informationtype) grid.getAdapter().getItem(i)).getName() + " ";
		}
		assertEquals("政策文件 学习资料 表格模板 ", names);
		// Position 1 is the second category, so DataListActivity opens with that category's name
		// as its title.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		DataListActivity list = next(main, DataListActivity.class);
		assertEquals("学习资料", text(list, R.id.title_txt));
		ListView files = (ListView) list.findViewById(R.id.listView);
		assertEquals(10, rows(files, 10));
		View first = row(files, R.id.title, "专题党课讲稿.doc");
		assertEquals("0.3M 17 4月专题党课讲稿全文", text(first, R.id.download_size) + " "
				+ text(first, R.id.download_num) + " " + text(first, R.id.content));
		// 加载更多：第二页的 2 个接在后面
		list.findViewById(R.id.xlistview_footer_content).performClick();
		// Adapter position 0 is taken by a header, so getItem(12) is the twelfth file and, in the
		// search below, getItem(1) to getItem(3) are the three matches.
		assertEquals(12, rows(files, 12));
		assertEquals("学习笔记9.txt", ((Informationdown) files.getAdapter().getItem(12)).getName());
		// 搜索结果满一页时，加载更多接着取搜索的下一页
		((TextView) list.findViewById(R.id.textView_search)).setText("学习");
		// This key yields a full page of ten. Load-more then asks for the search's next page, and
		// the count staying at ten shows that no unfiltered file was appended.
		list.findViewById(R.id.searchBtn).performClick();
		assertEquals(10, rows(files, 10));
		list.findViewById(R.id.xlistview_footer_content).performClick();
		settle();
		assertEquals(10, rows(files, 10));
		((TextView) list.findViewById(R.id.textView_search)).setText(" 党 ");
		// The key is typed with a space on each side. The three files found contain the character
		// without those spaces.
		list.findViewById(R.id.searchBtn).performClick();
		assertEquals(3, rows(files, 3));
		String found = "";
		for (int i = 1; i <= 3; i++) {
			found += ((Informationdown) files.getAdapter().getItem(i)).getName() + " ";
		}
		assertEquals("专题党课讲稿.doc 党史学习参考资料.pdf 主题党日活动指南.txt ", found);
	}

	@Test
	public void downloadsRunPauseResumeFinishOpenDeleteAndClear() throws Exception {
		login("zhangwei", "zw2024");
		// On Wi-Fi, no size prompt comes between the tap and the service start.
		network(ConnectivityManager.TYPE_WIFI);
		final String name4 = "专题党课讲稿.doc", name5 = "党史学习参考资料.pdf";
		final String url4 = server.url() + "files/i4.doc", url5 = server.url() + "files/i5.pdf";
		// Reads each file straight from the server, outside the app, to get the bytes the finished
		// download must equal.
		byte[] bytes4 = served(url4), bytes5 = served(url5);
		final File file4 = new File(StringUtil.DWONLOAD_PATH + name4), file5 = new File(StringUtil.DWONLOAD_PATH + name5);
		// At this rate the downloads last long enough to sample the progress bar twice and to
		// pause one partway.
		server.setRate(150000);
		final DataListActivity list = open(DataListActivity.class, new Intent().putExtra("id", "d2").putExtra("titleName", "学习资料"));
		ListView files = (ListView) list.findViewById(R.id.listView);
		assertEquals(3, rows(files, 3));
		View row4 = row(files, R.id.title, name4), row5 = row(files, R.id.title, name5);
		final DowndloadActivity manager;
		final ListView downloading;
		// 服务器被占住时下载停在开头，下载管理在这时打开
		synchronized (server) {
			// The first tap raises the shown count to 43. A second tap on the same file while it
			// is listed only shows the already-exists toast, and the count stays at 43.
			tap(row5);
			assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
			assertEquals("43", text(row5, R.id.download_num));
			runService();
			// 下载中再点同一文件
			tap(row5);
			assertEquals("下载列表文件已存在", ShadowToast.getTextOfLatestToast());
			assertEquals("43", text(row5, R.id.download_num));
			tap(row4);
			runService();
			// Downloads register in the static downloaders map from worker threads, so the size is
			// polled until both are there.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return DownLoadService.downloaders.size() == 2;
				}
			});
			list.findViewById(R.id.enter_download).performClick();
			manager = next(list, DowndloadActivity.class);
			idle();
			assertEquals("2", text(manager, R.id.downloading_num));
			downloading = (ListView) manager.findViewById(R.id.downloading_listView);
			// The bar that ProgressBars keeps for each URL must sit inside the row showing that
			// file's name, so each progress update reaches the right row.
			assertSame(row(downloading, R.id.tv_resouce_name, name5), DowndloadActivity.ProgressBars.get(url5).getParent());
			assertSame(row(downloading, R.id.tv_resouce_name, name4), DowndloadActivity.ProgressBars.get(url4).getParent());
		}
		final ProgressBar bar5 = DowndloadActivity.ProgressBars.get(url5);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bar5.getProgress() > 0;
			}
		});
		// Two rising readings show the transfer is moving before the pause.
		final int p1 = bar5.getProgress();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bar5.getProgress() > p1;
			}
		});
		View item5 = row(downloading, R.id.tv_resouce_name, name5);
		item5.findViewById(R.id.btn_pause).performClick();
		assertEquals(View.VISIBLE, item5.findViewById(R.id.btn_start).getVisibility());
		assertEquals(View.GONE, item5.findViewById(R.id.btn_pause).getVisibility());
		assertTrue(bar5.getProgress() < 100);
		int toasts = ShadowToast.shownToastCount();
		// 另一个文件照常下完：提示、移到已下载、行隐藏
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("[" + name4 + "]下载完成！");
			}
		});
		// The downloading and downloaded counts are read as one string, "1 1", after the first
		// file finishes.
		assertEquals("1 1", text(manager, R.id.downloading_num) + " " + text(manager, R.id.downloaded_num));
		// 下载完成的文件离开下载列表，留下的一行仍是暂停的那个文件，带着它的进度条
		idle();
		assertEquals(2, downloading.getAdapter().getCount());
		item5 = row(downloading, R.id.tv_resouce_name, name5);
		assertSame(item5, bar5.getParent());
		assertEquals(View.VISIBLE, item5.findViewById(R.id.btn_start).getVisibility());
		// The finished URL's bar is dropped from ProgressBars, while the paused file keeps its own
		// bar.
		assertNull(DowndloadActivity.ProgressBars.get(url4));
		assertArrayEquals(bytes4, Files.readAllBytes(file4.toPath()));
		// Four Range requests for the doc show it was fetched in four segments; segments(url5)
		// below also finds four records.
		assertEquals(4, ranges("files/i4.doc bytes="));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The server's download counts change from a request made outside the test thread,
				// so both are polled.
				return downtotal("i5") == 43 && downtotal("i4") == 18;
			}
		});
		// 暂停的文件停住了，已下载的字节留在文件里，继续时各段的 Range 从断点开始
		List<DownloadBean> segments = segments(url5);
		// Each segment resumes at startPosition + currentPosition and ends at endPosition. For
		// example, a segment from 0 with 5000 bytes kept must send "bytes=5000-" followed by its
		// end. kept sums the bytes already written.
		long kept = 0;
		Set<String> resumed = new HashSet<String>();
		for (DownloadBean b : segments) {
			kept += b.currentPosition;
			resumed.add("files/i5.pdf bytes=" + (b.startPosition + b.currentPosition) + "-" + b.endPosition);
		}
		assertEquals(4, segments.size());
		// 另一个文件下完时，它还停在一半之前
		assertTrue(kept > 0 && kept < bytes5.length / 2);
		// The paused download is no longer transferring, so its segment records stay fixed while
		// being read above.
		assertFalse(DownLoadService.downloaders.get(url5).isdownloading());
		// Range requests recorded before this index belong to the earlier transfers; only the
		// later ones are compared with the expected resume ranges.
		int before = server.ranges().size();
		item5.findViewById(R.id.btn_start).performClick();
		assertEquals(View.VISIBLE, item5.findViewById(R.id.btn_pause).getVisibility());
		runService();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("[" + name5 + "]下载完成！");
			}
		});
		// Set equality requires exactly the four resumed ranges, in any order, and no request
		// starting a segment again from its beginning.
		assertEquals(resumed, new HashSet<String>(server.ranges().subList(before, server.ranges().size())));
		assertArrayEquals(bytes5, Files.readAllBytes(file5.toPath()));
		assertEquals("0 2", text(manager, R.id.downloading_num) + " " + text(manager, R.id.downloaded_num));

		// 已下载：按类型打开
		manager.findViewById(R.id.downloaded_layout).performClick();
		// Switching to the downloaded list needs a looper pass before its visibility and rows can
		// be read.
		idle();
		ListView done = (ListView) manager.findViewById(R.id.downloaded_listView);
		assertEquals(View.VISIBLE, done.getVisibility());
		// The list holds the doc at 0 and the pdf at 1. Each opens with ACTION_VIEW, the file's
		// Uri and the MIME type for its extension.
		done.performItemClick(null, 1, 1);
		Intent view = shadowOf(manager).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(file5), view.getData());
		done.performItemClick(null, 0, 0);
		assertEquals("application/msword", shadowOf(manager).getNextStartedActivity().getType());
		// 每个文件的完成只提示一次
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		// 已在列表里的文件再点
		tap(row5);
		// A finished file still in the downloaded list is refused like one that is still
		// downloading.
		assertEquals("下载列表文件已存在", ShadowToast.getTextOfLatestToast());
		// 删除一条：记录和文件
		row(done, R.id.text, name4).findViewById(R.id.delete).performClick();
		// Confirming the delete removes both the downloaded record and the file on disk.
		dialogButton(R.id.positiveButton);
		assertEquals("1", text(manager, R.id.downloaded_num));
		assertFalse(file4.exists());
		// 清空，不勾选：记录没了，文件还在
		manager.findViewById(R.id.clear).performClick();
		// With the box left unchecked, clearing drops every record but keeps the file.
		dialogButton(R.id.positiveButton);
		assertEquals("0", text(manager, R.id.downloaded_num));
		assertTrue(GetDownloadInfos.getInstance(app).selectResult().isEmpty());
		assertTrue(file5.exists());
		// 清空后可再下载；清空并勾选时文件也删除
		server.setRate(0);
		// The rate is reset here; this last download only has to finish.
		tap(row5);
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		runService();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(text(manager, R.id.downloaded_num));
			}
		});
		manager.findViewById(R.id.clear).performClick();
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkBox_btn)).setChecked(true);
		// With the checkbox set, clearing also deletes the file.
		dialogButton(R.id.positiveButton);
		assertEquals("0", text(manager, R.id.downloaded_num));
		assertFalse(file5.exists());
	}

	@Test
	public void mobileNetworkAsksFirstForTenMegabytesOrMore() throws Exception {
		synchronized (server) {
			// Adds a file of exactly 10 × 1048576 bytes, shown as "10.0M", which is the smallest
			// size the test expects to prompt on a mobile network.
			server.data().getJSONArray("informationdowns").put(new JSONObject().put("id", "v1").put("typeid", "d3")
					.put("name", "党课视频.mp4").put("bytes", 10 * 1048576).put("downtotal", 3).put("remark", "视频"));
		}
		login("lina", "123456");
		network(ConnectivityManager.TYPE_MOBILE);
		DataListActivity list = open(DataListActivity.class, new Intent().putExtra("id", "d3").putExtra("titleName", "表格模板"));
		ListView files = (ListView) list.findViewById(R.id.listView);
		assertEquals(3, rows(files, 3));
		View big = row(files, R.id.title, "党课视频.mp4");
		assertEquals("10.0M", text(big, R.id.download_size));
		tap(big);
		// Declining starts nothing and leaves the count at 3. Accepting raises it to 4 and starts
		// the service with the file's URL.
		dialogButton(R.id.negativeButton);
		assertEquals("3", text(big, R.id.download_num));
		tap(big);
		dialogButton(R.id.positiveButton);
		assertEquals("4", text(big, R.id.download_num));
		assertEquals(server.url() + "files/v1.mp4", startedBean().getUrl());
		// 小文件不问
		Dialog asked = ShadowDialog.getLatestDialog();
		// The last dialog is kept so the next taps can show that no new dialog appeared.
		View small = row(files, R.id.title, "入党申请书模板.doc");
		tap(small);
		assertSame(asked, ShadowDialog.getLatestDialog());
		assertEquals(StringUtil.DWONLOAD_PATH + "入党申请书模板.doc", startedBean().getFilePath());
		// 大小以 K 计的也不问
		((Informationdown) files.getAdapter().getItem(2)).setSize("240K");
		// The item's size is changed in place to a value in K, and a tap on it starts the download
		// without asking.
		tap(files.getChildAt(2));
		assertSame(asked, ShadowDialog.getLatestDialog());
		assertEquals("党员信息登记表.xls", startedBean().getFileName());
		// 没有网络
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, the tap shows the network error toast and queues no service
		// start.
		row(files, R.id.title, "党员信息登记表.xls").findViewById(R.id.download_img).performClick();
		assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void deletingARunningDownloadStopsItAndDropsRecordAndFile() throws Exception {
		login("liuyang", "ly8888");
		network(ConnectivityManager.TYPE_WIFI);
		final String name = "党员教育管理工作规定.pdf", url = server.url() + "files/i1.pdf";
		File file = new File(StringUtil.DWONLOAD_PATH + name);
		// Also sets fileRow and managerController, which this test uses later.
		runningInManager(name, url);
		// 旋转屏幕后新的下载管理里，正在下载的行有自己的进度条
		DowndloadActivity manager = managerController.recreate().get();
		// recreate() builds a new manager, as after rotation. Its row for the running file must
		// hold the bar now kept in ProgressBars.
		idle();
		final ListView list = (ListView) manager.findViewById(R.id.downloading_listView);
		assertSame(row(list, R.id.tv_resouce_name, name), DowndloadActivity.ProgressBars.get(url).getParent());
		row(list, R.id.tv_resouce_name, name).findViewById(R.id.delete).performClick();
		// Deleting a running download drops its bar, its start record and its partial file.
		dialogButton(R.id.positiveButton);
		assertEquals("0", text(manager, R.id.downloading_num));
		assertNull(DowndloadActivity.ProgressBars.get(url));
		assertTrue(GetDownloadInfos.getInstance(app).getStartDownloadInfos().isEmpty());
		assertFalse(file.exists());
		// 再点一次从头下载，被删的那次不再插手
		server.setRate(0);
		// fileRow is still the list row that runningInManager tapped, so this starts the same file
		// again.
		tap(fileRow);
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		runService();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("[" + name + "]下载完成！");
			}
		});
		// Equal bytes show the deleted run wrote nothing into the new file.
		assertArrayEquals(served(url), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloadPausedBeforeARestartResumesWhenTheManagerOpens() throws Exception {
		login("zhangwei", "zw2024");
		network(ConnectivityManager.TYPE_WIFI);
		final String name = "党费收缴使用和管理规定.pdf", url = server.url() + "files/i2.pdf";
		DowndloadActivity manager = runningInManager(name, url);
		row((ListView) manager.findViewById(R.id.downloading_listView), R.id.tv_resouce_name, name)
				.findViewById(R.id.btn_pause).performClick();
		// 下载中的记录：开始记录和 4 段
		List<DownloadBean> all = EngineDBOperator.getInstance(app).getAllDownloadInfo();
		assertEquals(5, all.size());
		assertEquals(url, all.get(4).url);
		assertEquals(266240, all.get(4).fileSize);
		// 重启后内存里的下载任务、进度条和服务都没有了，记录还在；打开下载管理时暂停的文件接着下
		DownLoadService.downloaders.clear();
		DowndloadActivity.ProgressBars.clear();
		service = null;
		server.setRate(0);
		// Opening the manager alone restarts the paused file. Its bar reappears with progress
		// above zero, and runService then runs the start it queued.
		open(DowndloadActivity.class, new Intent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DowndloadActivity.ProgressBars.get(url) != null;
			}
		});
		assertTrue(DowndloadActivity.ProgressBars.get(url).getProgress() > 0);
		runService();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("[" + name + "]下载完成！");
			}
		});
		assertArrayEquals(served(url), Files.readAllBytes(new File(StringUtil.DWONLOAD_PATH + name).toPath()));
	}

	@Test
	public void dataTabFillsAViewMadeAgainAndASecondMainScreenAndRefreshes() throws Exception {
		synchronized (server) {
			// Thirty categories added to the existing three make the 33 checked below.
			for (int i = 1; i <= 30; i++) {
				server.data().getJSONArray("informationtypes").put(new JSONObject().put("id", "t" + i).put("name", "类" + i));
			}
		}
		login("zhangwei", "zw2024");
		MainActivityLoged main = open(MainActivityLoged.class, new Intent());
		settle();
		assertEquals(33, dataGrid(main).getAdapter().getCount());
		// 同一页的视图重建
		FragmentManager fm = main.getSupportFragmentManager();
		// FragmentPagerAdapter tags each page as "android:switcher:" plus the pager id and the
		// position, so this finds the data page at position 4.
		Fragment page = fm.findFragmentByTag("android:switcher:" + R.id.vPager + ":4");
		// Detaching and then attaching destroys and rebuilds the fragment's view while keeping the
		// fragment, so the new grid must be filled again.
		fm.beginTransaction().detach(page).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(page).commit();
		fm.executePendingTransactions();
		assertEquals(33, dataGrid(main).getAdapter().getCount());
		// 再开一个主界面，资料页也有数据；刷新时表格随即清空，加载中滚动不出错
		MainActivityLoged again = open(MainActivityLoged.class, new Intent());
		settle();
		final GridView grid = dataGrid(again);
		assertEquals(33, grid.getAdapter().getCount());
		synchronized (server) {
			((DataDownloadFragment) again.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.vPager + ":4")).refresh();
			// The lock keeps the refresh request from being served, so the emptied grid and a
			// scroll during loading are checked before new data arrives.
			grid.scrollListBy(300);
			assertEquals(0, grid.getAdapter().getCount());
		}
		settle();
		assertEquals(33, grid.getAdapter().getCount());
	}

	@Test
	public void scrolledDownloadRowsShowAndDeleteTheirOwnFile() throws Exception {
		// Twenty start records for files that are never served and have no running task, standing
		// for downloads that stopped with the app.
		for (int i = 10; i < 30; i++) {
			DownloadResult r = new DownloadResult();
			r.setUrl(server.url() + "files/n" + i + ".txt");
			r.setFileName("文件" + i + ".txt");
			GetDownloadInfos.getInstance(app).addDownStart(r);
		}
		DowndloadActivity manager = open(DowndloadActivity.class, new Intent());
		ListView list = (ListView) manager.findViewById(R.id.downloading_listView);
		idle();
		// Fewer than twenty rows fit on screen, so scrolling reuses row views.
		assertTrue(list.getChildCount() < 20);
		for (int i = 0; i < 12; i++) {
			list.scrollListBy(100);
			idle();
		}
		View last = null;
		// firstVisiblePosition + i maps each child to its adapter item, so every reused row must
		// show its own item's name.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.tv_resouce_name) != null) {
				last = list.getChildAt(i);
				assertEquals(((DownloadResult) list.getAdapter().getItem(list.getFirstVisiblePosition() + i))
						.getFileName(), text(last, R.id.tv_resouce_name));
			}
		}
		String name = text(last, R.id.tv_resouce_name);
		// 随应用停下的下载没有下载任务，暂停只记下暂停
		last.findViewById(R.id.btn_pause).performClick();
		// With no task in downloaders for this row, pausing only records the pause and swaps the
		// buttons.
		assertEquals(View.VISIBLE, last.findViewById(R.id.btn_start).getVisibility());
		last.findViewById(R.id.delete).performClick();
		dialogButton(R.id.positiveButton);
		assertNull(GetDownloadInfos.getInstance(app).getDownloadInfoFromName(name));
		// Deleting one of the twenty records leaves nineteen.
		assertEquals(19, GetDownloadInfos.getInstance(app).getStartDownloadInfos().size());
	}

	@Test
	public void serviceTakesANullIntentReusesTheEncodedAddressAndStopsAfterACompletion() throws Exception {
		// 系统重启服务时 intent 为 null
		service = Robolectric.buildService(DownLoadService.class).create();
		// A null intent, as in a restart by the system, must not throw.
		service.get().onStartCommand(null, 0, 1);
		// 编码后的地址已有下载记录时，原地址的下载沿用它
		final String name = "安全生产检查工作方案.doc", raw = server.url() + "files/i3.doc?n=安全";
		// The record is stored under the encoded URL, and the intent then carries the raw one. A
		// single start record afterwards shows the download reused the existing record instead of
		// adding a second.
		DownloadResult bean = new DownloadResult();
		bean.setUrl(FunctionUtil.urlEncode(raw));
		bean.setFileName(name);
		bean.setFilePath(StringUtil.DWONLOAD_PATH + name);
		GetDownloadInfos.getInstance(app).addDownStart(bean);
		bean.setUrl(raw);
		service.withIntent(new Intent().putExtra("bean", bean)).startCommand(0, 2);
		assertEquals(1, GetDownloadInfos.getInstance(app).getStartDownloadInfos().size());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("[" + name + "]下载完成！");
			}
		});
		assertTrue(GetDownloadInfos.getInstance(app).getStartDownloadInfos().isEmpty());
		assertEquals(FunctionUtil.urlEncode(raw), GetDownloadInfos.getInstance(app).selectResult().get(0).getUrl());
		// After its only download finishes, the service stops itself.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service.get()).isStoppedBySelf();
			}
		});
	}

	/** The file's row in the data list that runningInManager tapped, and the manager it opened. */
	private View fileRow;
	/**
	 * Kept so a test can recreate the manager that runningInManager opened.
	 */
	private ActivityController<DowndloadActivity> managerController;

	/** Taps the file in the policy category, slowly served, and opens the manager once its bar moves. */
	private DowndloadActivity runningInManager(String name, String url) throws Exception {
		// A slow rate keeps the download running long enough to pause or delete it mid-way.
		server.setRate(20000);
		DataListActivity list = open(DataListActivity.class, new Intent().putExtra("id", "d1").putExtra("titleName", "政策文件"));
		ListView files = (ListView) list.findViewById(R.id.listView);
		assertEquals(3, rows(files, 3));
		DowndloadActivity manager;
		// Holding the lock keeps the download at its start until the manager is built and its bar
		// registered.
		synchronized (server) {
			tap(fileRow = row(files, R.id.title, name));
			runService();
			list.findViewById(R.id.enter_download).performClick();
			// The manager is built from the intent the list started, rather than through open, so
			// its controller can be kept for recreate().
			managerController = Robolectric.buildActivity(DowndloadActivity.class, shadowOf(list).getNextStartedActivity()).setup();
			manager = managerController.get();
			idle();
		}
		final ProgressBar bar = DowndloadActivity.ProgressBars.get(url);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bar.getProgress() > 0;
			}
		});
		return manager;
	}

	private static GridView dataGrid(MainActivityLoged main) {
		// Page 4 of vPager holds the data grid.
		return (GridView) page(main, R.id.vPager, 4).findViewById(R.id.gridView);
	}

	private int ranges(String prefix) {
		// Counts recorded Range requests that start with the prefix; for example, "files/i4.doc
		// bytes=" counts the doc's segment requests.
		int n = 0;
		for (String r : server.ranges()) {
			if (r.startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	private void network(int type) {
		// Makes a connected network of the given type the active one, which the app reads for its
		// size prompt.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The next DownLoadService start (DataListActivity starts it from a worker thread). */
	private Intent nextServiceStart() throws Exception {
		// A one-element array lets the anonymous Callable hand back the intent. Started services
		// of other classes are taken off the queue and dropped.
		final Intent[] found = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(app).getNextStartedService();
				if (i != null && i.getComponent().getClassName().equals(DownLoadService.class.getName())) {
					found[0] = i;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	private DownloadResult startedBean() throws Exception {
		return (DownloadResult) nextServiceStart().getSerializableExtra("bean");
	}

	/** Runs the started service as the system would: one instance, a command per start. */
	private void runService() throws Exception {
		// The first call creates the service with the intent. Later calls reuse the same instance
		// with the new intent and a larger start id.
		Intent intent = nextServiceStart();
		service = service == null ? Robolectric.buildService(DownLoadService.class, intent).create() : service.withIntent(intent);
		service.startCommand(0, ++starts);
	}

	/** The row on screen whose TextView id shows text. */
	private static View row(ListView list, int id, String text) {
		// Only rows currently laid out are searched, so the wanted row must be on screen. An
		// AssertionError is thrown when none shows the text.
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			if (v != null && text.equals(((TextView) v).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static String text(Object in, int id) {
		// Accepts either a View or an Activity as the place to look up the TextView.
		View v = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void dialogButton(int id) {
		// Clicks in the most recent dialog and then idles, so the click's effects are visible to
		// the next check.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	/** Taps the row's download icon. */
	private static void tap(View row) {
		// Idles after the click so toasts, counts and dialogs from the tap are in place.
		row.findViewById(R.id.download_img).performClick();
		idle();
	}

	private static void idle() {
		// Runs only the main looper's pending tasks; worker-thread results are waited for with
		// waitFor.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private List<DownloadBean> segments(String url) {
		List<DownloadBean> list = new ArrayList<DownloadBean>();
		for (DownloadBean b : EngineDBOperator.getInstance(app).getDownloadTaskByUrl(url)) {
			// Only records with a threadId of 0 or more are kept as segments.
			if (b.threadId >= 0) {
				list.add(b);
			}
		}
		return list;
	}

	private int downtotal(String id) throws Exception {
		// Reads under the server's lock and returns -1 when no file has that id.
		synchronized (server) {
			JSONArray downs = server.data().getJSONArray("informationdowns");
			for (int i = 0; i < downs.length(); i++) {
				if (id.equals(downs.getJSONObject(i).getString("id"))) {
					return downs.getJSONObject(i).getInt("downtotal");
				}
			}
		}
		return -1;
	}

	private static byte[] served(String url) throws Exception {
		// Fetches straight from the server, without the app, to get the reference bytes.
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
