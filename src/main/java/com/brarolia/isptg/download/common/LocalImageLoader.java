/*
 * Gallery thumbnail loader backed by a static path-to-bitmap map shared by all instances. The
 * constructor fills the map with every image path from the media store, newest first, marking
 * unloaded paths with null. loadBitmap returns a cached thumbnail at once or decodes a downsampled
 * one on the thread pool and hands it to the callback on the main thread.
 */
package com.brarolia.isptg.download.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 本机图片加载(图库选择用)
 */
public class LocalImageLoader {

	// 缩略图最大边长
	private static final int THUMB_SIZE = 200;

	/**
	 * 本机图片路径 -> 缩略图缓存; GalleryActivity 退出时置为 null
	 */
	public static Map<String, SoftReference<Bitmap>> map;

	public interface LocalImageCallback {
		void localImageLoaded(Bitmap localBitmap, String url);
	}

	/**
	 * 读取媒体库中的全部图片路径
	 */
	public LocalImageLoader(Context context) {
		// The map is created once and kept across instances, so a new loader adds paths without
		// dropping thumbnails already cached.
		if (map == null) {
			map = new LinkedHashMap<String, SoftReference<Bitmap>>();
		}
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				// A null value marks a path that is known but not loaded, and containsKey keeps an
				// existing thumbnail from being reset to null.
				if (path != null && !map.containsKey(path)) {
					map.put(path, null);
				}
			}
			cursor.close();
		}
	}

	/**
	 * 有缓存直接返回缩略图, 否则后台加载后在主线程回调, 并返回 null
	 */
	public Bitmap loadBitmap(final String path, final LocalImageCallback callback) {
		// A soft reference may have been cleared by the garbage collector, and then the thumbnail
		// is decoded again.
		if (map != null && map.get(path) != null) {
			Bitmap bitmap = map.get(path).get();
			if (bitmap != null) {
				return bitmap;
			}
		}
		new AsyncTask<String, String, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = 1;
				// The sample size doubles until the longer side fits THUMB_SIZE: for 1600x1200,
				// 1600, 800 and 400 exceed 200, so it stops at 8 and yields about 200x150; an
				// unreadable file leaves both sides at -1, so it stays 1 and the decode returns
				// null.
				while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > THUMB_SIZE) {
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				return BitmapFactory.decodeFile(path, options);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					// If the map was cleared to null meanwhile, the thumbnail is not cached but
					// the callback still gets it.
					if (map != null) {
						map.put(path, new SoftReference<Bitmap>(bitmap));
					}
					callback.localImageLoaded(bitmap, path);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return null;
	}
}
