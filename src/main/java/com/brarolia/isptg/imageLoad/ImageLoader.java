/*
 * Network image loader with two cache levels: an LruCache of decoded bitmaps sized to an eighth of
 * the heap, and files in the app cache directory named by URL hash. DisplayImage tags the
 * ImageView with its URL, serves memory hits at once, and otherwise starts a LoadTask that
 * downloads through a temporary file, decodes, caches and sets the bitmap only if the view's tag
 * still matches.
 */
package com.brarolia.isptg.imageLoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片加载: 内存缓存 + 文件缓存(应用缓存目录), 后台下载
 */
public class ImageLoader {

	private static ImageLoader imageLoader;

	private LruCache<String, Bitmap> memoryCache;
	private File cacheDir;

	private ImageLoader(Context context) {
		// The budget and sizeOf both count bytes, so a 64 MB heap limit allows about 8 MB of
		// bitmaps.
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		cacheDir = new File(context.getCacheDir(), "images");
	}

	public static synchronized ImageLoader from(Context context) {
		if (imageLoader == null) {
			// Only the application context is kept, so the singleton does not hold on to an
			// Activity.
			imageLoader = new ImageLoader(context.getApplicationContext());
		}
		return imageLoader;
	}

	/**
	 * 显示图片; ImageView 以 url 为 tag, 行被复用后旧的结果不再显示
	 */
	public void DisplayImage(String url, ImageView imageView) {
		Object oldUrl = imageView.getTag();
		// The tag is set before the cache check, so any earlier task for this view finds a
		// different tag and does not overwrite the image.
		imageView.setTag(url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// 复用的行先去掉上一条的图片
		if (oldUrl != null && !url.equals(oldUrl)) {
			imageView.setImageDrawable(null);
		}
		// Each miss starts its own task on the shared thread pool.
		new LoadTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * 清除全部缓存
	 */
	public void clearCache() {
		memoryCache.evictAll();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * 清除某个地址的缓存
	 */
	public void clearCache(String url) {
		memoryCache.remove(url);
		getFile(url).delete();
	}

	private File getFile(String url) {
		// The file name is the URL's hash code, so no URL characters reach the file system.
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	private class LoadTask extends AsyncTask<String, String, Bitmap> {
		private String url;
		private ImageView imageView;

		LoadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			File file = getFile(url);
			if (!file.exists()) {
				// A failed download leaves no file, so the decode below returns null.
				download(file);
			}
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
			if (bitmap != null) {
				memoryCache.put(url, bitmap);
			} else {
				// An undecodable file is removed, so the next request downloads it again.
				file.delete();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The tag test drops results for views that have since been bound to another URL.
			if (bitmap != null && url.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}

		private void download(File file) {
			cacheDir.mkdirs();
			File tmp = null;
			HttpURLConnection conn = null;
			try {
				// Writing to a temporary file and renaming only after a full read keeps partial
				// downloads from appearing under the cache name.
				tmp = File.createTempFile("img", ".tmp", cacheDir);
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(tmp);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = is.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				os.close();
				is.close();
				tmp.renameTo(file);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (tmp != null) {
					// After a successful rename the temporary path no longer exists; on failure
					// this removes the partial file.
					tmp.delete();
				}
			}
		}
	}
}
