/*
 * Resumable segmented HTTP download of one URL into one local file. download() starts a starter
 * thread that waits for the previous generation of threads, loads or creates the per-segment rows
 * through getDownloaderInfors and init, and then starts one DownloadThread per segment. Each
 * thread writes its byte range at its own file offset, saves its position to the database after
 * every chunk, and reports through the synchronized progress and finished methods. The volatile
 * batch and state fields let pause, reset or a later download() stop older threads between chunks
 * and make their callbacks no-ops.
 */
package com.brarolia.isptg.download;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.brarolia.isptg.download.db.EngineDBOperator;
import com.brarolia.isptg.download.entity.DownloadBean;
import com.brarolia.isptg.vo.DownloadResult;
import com.brarolia.isptg.vo.LoadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 多线程断点下载。文件分成 threadcount 段，每个线程用 Range 请求下载一段，写入本地文件的对应位置，
 * 已下载的字节数随时记入数据库，暂停后从断点继续。
 * 进度发给 Handler：what=1，obj 为 url，arg1 为整个文件的百分比；下载完成时 what=2，obj 为 DownloadResult。
 */
public class Download {

	private static final String TAG = "Download";
	private static final int INIT = 1;// 未下载
	private static final int DOWNLOADING = 2;// 正在下载
	private static final int PAUSE = 3;// 暂停
	private String urlstr;// 下载地址
	private String localfile;// 保存路径
	private String fileName;
	private int threadcount;// 线程数
	private Handler mHandler;
	private EngineDBOperator dbOperator;
	private ArrayList<DownloadBean> infos;// 各线程的下载信息
	/**
	 * Holds the threads of the latest start; download() swaps in a fresh list so the next starter
	 * can join the old ones before it reads the saved positions.
	 */
	private ArrayList<Thread> threads = new ArrayList<Thread>();
	private long fileSize;
	private long complete;// 已下载的字节数
	private int percent;// 最近发出的百分比
	private int running;// 还没结束的线程数
	private volatile int batch;// 每次启动加一，上一次启动的线程见到后停止
	private volatile int state = INIT;

	public Download(String urlstr, String localfile, int threadcount,
			Context context, Handler mHandler) {
		this.urlstr = urlstr;
		this.localfile = localfile;
		this.threadcount = threadcount;
		this.mHandler = mHandler;
		dbOperator = EngineDBOperator.getInstance(context.getApplicationContext());
	}

	public boolean isdownloading() {
		return state == DOWNLOADING;
	}

	/**
	 * 开始或继续下载。在新线程里等上次的线程结束、取得分段信息后再启动各下载线程，本方法立即返回。
	 */
	public synchronized void download() {
		state = DOWNLOADING;
		// Bumping batch makes threads of any earlier start leave their loop at the next chunk and
		// turns their progress and finished calls into no-ops.
		final int myBatch = ++batch;
		final ArrayList<Thread> old = threads;
		threads = new ArrayList<Thread>();
		new Thread() {
			public void run() {
				try {
					for (Thread thread : old) {
						// An interrupt is swallowed and the starter goes on without waiting for
						// the remaining old threads.
						thread.join();
					}
				} catch (InterruptedException e) {
				}
				LoadInfo loadInfo = getDownloaderInfors();
				synchronized (Download.this) {
					// A pause, reset or newer download() during the wait cancels this start.
					if (myBatch != batch || state != DOWNLOADING) {
						return;
					}
					// With no record for the URL or no usable file size, the state drops back to
					// INIT and no message is sent.
					if (loadInfo == null) {
						state = INIT;
						return;
					}
					// running is set under the monitor before any thread starts, and finished
					// needs the same monitor, so a fast thread cannot bring the count to zero
					// early.
					running = infos.size();
					for (DownloadBean info : infos) {
						Thread thread = new DownloadThread(info, myBatch);
						threads.add(thread);
						thread.start();
					}
				}
			}
		}.start();
	}

	/**
	 * 文件大小和已下载的字节数。第一次下载时先取得文件大小，建立本地文件，分段并记入数据库。
	 * 没有下载记录或取不到文件大小时返回 null。
	 */
	public synchronized LoadInfo getDownloaderInfors() {
		ArrayList<DownloadBean> beans = dbOperator.getDownloadTaskByUrl(urlstr);
		if (beans.isEmpty()) {
			return null;
		}
		// The name comes from the first row, which is the start record that addDownStart writes
		// with the file name.
		fileName = beans.get(0).fileName;
		infos = new ArrayList<DownloadBean>();
		for (DownloadBean bean : beans) {
			if (bean.threadId >= 0) {// -1 是 addDownStart 的开始记录
				infos.add(bean);
			}
		}
		// init runs only on the first start; on a resume the segment rows already exist.
		if (infos.isEmpty() && !init()) {
			return null;
		}
		fileSize = infos.get(0).fileSize;
		complete = 0;
		for (DownloadBean info : infos) {
			complete += info.currentPosition;
		}
		// The saved percentage is reset from the stored positions, for example 505 of 1000 bytes
		// gives 50, so later progress messages go on from there.
		percent = (int) (complete * 100 / fileSize);
		LoadInfo loadInfo = new LoadInfo();
		loadInfo.setFileSize((int) fileSize);
		loadInfo.setComplete((int) complete);
		return loadInfo;
	}

	/**
	 * 取得文件大小，建立本地文件（目录不存在时建立），分段并记入数据库。
	 */
	private boolean init() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(urlstr)
					.openConnection();
			conn.setConnectTimeout(5000);
			// Identity encoding asks for an uncompressed body, so Content-Length matches the bytes
			// later fetched by Range; the length is -1 when absent or when the response is not
			// 200.
			conn.setRequestProperty("Accept-Encoding", "identity");
			fileSize = conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn
					.getContentLength() : -1;
			conn.disconnect();
			if (fileSize <= 0) {
				return false;
			}
			File file = new File(localfile);
			file.getParentFile().mkdirs();
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			// Preallocating the full length lets each segment thread seek to its offset and write
			// independently.
			raf.setLength(fileSize);
			raf.close();
		} catch (IOException e) {
			Log.e(TAG, "init Error:" + e);
			return false;
		}
		// Each segment gets fileSize / threadcount bytes and the last one also takes the
		// remainder: 10 bytes over 3 threads gives 0-2, 3-5 and 6-9.
		long block = fileSize / threadcount;
		for (int i = 0; i < threadcount; i++) {
			DownloadBean bean = new DownloadBean();
			bean.url = urlstr;
			bean.fileName = fileName;
			bean.fileSize = fileSize;
			bean.threadId = i;
			bean.startPosition = i * block;
			bean.endPosition = i == threadcount - 1 ? fileSize - 1 : (i + 1)
					* block - 1;
			infos.add(bean);
		}
		// The rows are stored with currentPosition 0, and later runs resume from the values each
		// thread updates.
		dbOperator.addDownloadTask(infos);
		return true;
	}

	/**
	 * 暂停：各线程读完当前一块后停止，已下载的字节数已记入数据库。
	 */
	public void pause() {
		// Only the volatile state changes, and each thread sees it before its next read; the saved
		// positions stay for a later download().
		state = PAUSE;
	}

	/**
	 * 下载完成：加入下载完成记录（已有时不重复加入），删除下载中和暂停的记录。
	 */
	public synchronized void delete(String url, String fileName) {
		// Called from finished while the monitor is held; fileSize here is the size this Download
		// measured or loaded.
		if (!dbOperator.isTaskDone(url)) {
			DownloadBean bean = new DownloadBean();
			bean.url = url;
			bean.fileName = fileName;
			bean.fileSize = fileSize;
			bean.doneTime = System.currentTimeMillis();
			bean.savePath = localfile;
			dbOperator.addCompleteTask(bean);
		}
		dbOperator.deleteDownloadTaskByUrl(url);
		dbOperator.removePauseFileByUrl(url);
	}

	public void reset() {
		// batch is left unchanged, so the running threads stop at their next check and finished
		// returns without reporting completion.
		state = INIT;
	}

	/**
	 * 一段下载了 length 字节；整个文件的百分比增加时发 what=1。
	 */
	private synchronized void progress(int length, int myBatch) {
		if (myBatch != batch || state != DOWNLOADING) {
			return;
		}
		complete += length;
		// For example, with fileSize 1000, complete going from 495 to 505 gives p = 50, and a
		// message is sent only when p passes the last sent value, so at most one per percent.
		int p = (int) (complete * 100 / fileSize);
		if (p > percent) {
			percent = p;
			mHandler.obtainMessage(1, p, 0, urlstr).sendToTarget();
		}
	}

	/**
	 * 一个线程结束；最后一个结束且文件已下完时，记为下载完成并发 what=2。
	 */
	private synchronized void finished(int myBatch) {
		// The stale-batch check comes first, so a thread from an earlier start does not decrement
		// running for the current one.
		if (myBatch != batch || --running > 0 || state != DOWNLOADING) {
			return;
		}
		// The state is cleared before the completion check, so a run that ends short can be
		// restarted with download().
		state = INIT;
		// This holds only when every segment has read to its end; if a thread failed, no what=2
		// message is sent and the rows stay for a resume.
		if (complete == fileSize) {
			delete(urlstr, fileName);
			DownloadResult result = new DownloadResult();
			result.setUrl(urlstr);
			result.setFileName(fileName);
			result.setFilePath(localfile);
			mHandler.obtainMessage(2, result).sendToTarget();
		}
	}

	private class DownloadThread extends Thread {
		private DownloadBean info;
		private int myBatch;

		public DownloadThread(DownloadBean info, int myBatch) {
			this.info = info;
			this.myBatch = myBatch;
		}

		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile raf = null;
			InputStream in = null;
			try {
				// currentPosition counts the bytes this segment already saved, so a resume
				// requests only the rest.
				long start = info.startPosition + info.currentPosition;
				// A finished segment skips the network and goes straight to finished.
				if (start <= info.endPosition) {
					conn = (HttpURLConnection) new URL(urlstr).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					// HTTP ranges are inclusive on both ends, so bytes=0-2 asks for 3 bytes,
					// matching the endPosition computed in init.
					conn.setRequestProperty("Range", "bytes=" + start + "-"
							+ info.endPosition);
					raf = new RandomAccessFile(localfile, "rw");
					raf.seek(start);
					in = conn.getInputStream();
					byte[] buffer = new byte[4096];
					int length;
					// state and batch are tested before each read, so a stop takes effect between
					// chunks and the last chunk has already been written and saved.
					while (state == DOWNLOADING && myBatch == batch
							&& (length = in.read(buffer)) != -1) {
						raf.write(buffer, 0, length);
						info.currentPosition += length;
						// Saving after every chunk means a stop or crash loses at most the chunk
						// in flight.
						dbOperator.updateTaskCompleteSize(info.threadId,
								info.currentPosition, urlstr);
						progress(length, myBatch);
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "download Error:" + e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (raf != null) {
						raf.close();
					}
				} catch (IOException e) {
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Runs after success, an IOException or a stop alike, so running is counted down for
			// every thread of the start.
			finished(myBatch);
		}
	}

}
