/*
 * Lets the user pick images from a grid of local image paths and returns the chosen paths to the
 * calling activity. The paths come from the keys of LocalImageLoader's static map on the first
 * resume. The adapter draws each cell with a cached or asynchronously loaded thumbnail and a check
 * box. Taps update a position-to-checked map and an ordered list of checked positions, within a
 * limit set by the "isSelect" and "count" extras. The confirm view turns the checked positions
 * into paths and finishes with RESULT_OK.
 */
package com.brarolia.isptg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.brarolia.isptg.R;
import com.brarolia.isptg.download.common.LocalImageLoader;
import com.brarolia.isptg.util.FunctionUtil;
import com.brarolia.isptg.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GalleryActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private GridView imGridView;
	private ArrayList<String> mObjects;
	private ImageAdapter imageAdapter;
	private LocalImageLoader localImageLoader;
	/**
	 * Maps each position to its checked flag and is read by getView for every cell; the adapter's
	 * getCount fills it with false once.
	 */
	private HashMap<Integer, Boolean> maps;
	/**
	 * Stays true until getCount has filled maps, and remains true for as long as mObjects is
	 * empty.
	 */
	private boolean isFlag = true;
	private ImageView determine;
	/**
	 * Holds the checked positions in the order they were checked; the selection limits compare
	 * against its size, and onClick returns paths in this order.
	 */
	private ArrayList<Integer> state;
	private ArrayList<String> resultList;
	/**
	 * Keeps the limit toast in onItemClick to at most once per tap, because that toast sits inside
	 * a loop over state.
	 */
	private boolean isToast = true;
	private String isSelect = null;
	/**
	 * Counts the images the caller has already chosen; in the multi-pick modes at most 6 - count
	 * more can be checked.
	 */
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		imGridView = (GridView) findViewById(R.id.image_gridView);
		determine = (ImageView) findViewById(R.id.determine);
		mObjects = new ArrayList<String>();
		resultList = new ArrayList<String>();
		imageAdapter = new ImageAdapter(this);
		maps = new HashMap<Integer, Boolean>();
		state = new ArrayList<Integer>();
		Intent intent = getIntent();
		isSelect = intent.getStringExtra("isSelect");
		count = intent.getIntExtra("count", 0);
		imGridView.setAdapter(imageAdapter);
		imGridView.setOnItemClickListener(this);
		determine.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The loader and the path list are built only on the first resume, so later resumes keep
		// the current selection.
		if (localImageLoader == null) {
			localImageLoader = new LocalImageLoader(this);
			GetImagePath();
		}
		FunctionUtil.scanDirAsync(this, StringUtil.SDCARD_PATH + "/DCIM");
		imageAdapter.notifyDataSetChanged();
		
	}

	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		// In single-pick mode a tap toggles only when nothing is checked or when it hits the one
		// checked position; any other tap shows a toast.
		if ("ForumPostFragment".equals(isSelect)) {
			if (null != state && state.size() < 1) {
				CheckBox cb = (CheckBox)view.findViewById(R.id.select);
				cb.toggle();
				imageAdapter.setCheckItem(position, cb.isChecked());
				imageAdapter.notifyDataSetChanged();
			} else if (null != state && state.size() == 1 && position == state.get(0)) {
				CheckBox cb = (CheckBox)view.findViewById(R.id.select);
				cb.toggle();
				imageAdapter.setCheckItem(position, cb.isChecked());
				imageAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.image_number, Toast.LENGTH_SHORT).show();
			}
			
		} else if ("ReportingFragment".equals(isSelect) || "ForumPostActivity".equals(isSelect)){
			isToast = true;
			// In the multi-pick modes, count 2 gives a limit of 4; below the limit any tap
			// toggles, while at the limit only a checked position can be unchecked and other taps
			// show one toast.
			if (null != state && state.size() < 6 - count) {
				CheckBox cb = (CheckBox)view.findViewById(R.id.select);
				cb.toggle();
				imageAdapter.setCheckItem(position, cb.isChecked());
				imageAdapter.notifyDataSetChanged();
			} else if (null != state && state.size() == 6 - count) {
				for (int i = 0; i < state.size(); i++) {
					if(position == state.get(i)) {
						CheckBox cb = (CheckBox)view.findViewById(R.id.select);
						cb.toggle();
						imageAdapter.setCheckItem(position, cb.isChecked());
						imageAdapter.notifyDataSetChanged();
					} else if (state.size() == 6 - count && isToast && !state.contains(position)) {
						Toast.makeText(this, R.string.image_numbers, Toast.LENGTH_SHORT).show();
						isToast = false;
					}
				}
			} 
		} else{
			// Any other or missing "isSelect" value toggles the cell with no limit.
			CheckBox cb = (CheckBox)view.findViewById(R.id.select);
			cb.toggle();
			imageAdapter.setCheckItem(position, cb.isChecked());
			imageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Caches a cell's child views on its tag so that recycled cells skip findViewById.
	 */
	private final class ViewHolder {
		private ImageView imageView;
		private CheckBox checkBox;
	}
	
	private class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (mObjects.size() > 0 && isFlag) {
				for (int i = 0; i < mObjects.size(); i++) {
					maps.put(i, false);
				}
				isFlag = false;
			}
			return mObjects.size();
		}

		@Override
		public Object getItem(int position) {
			return mObjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Removing before adding moves a re-checked position to the end, and unchecking only
		 * removes it: state [2, 5] becomes [5] when 2 is unchecked.
		 */
		public void setCheckItem(int position, Boolean value) {   
			maps.put(position, value);  
			if (state.contains(position)) {
				state.remove((Integer) position);
			}
			if (value) {
				state.add(position);
			}
		} 
		
		/**
		 * Copies state into a long array, keeping the check order.
		 */
		public long[] getCheckItemIds() {
			int count = state.size();
			long[] ids = new long[count];
			for (int i = 0; i < count; i++) {
				ids[i] = state.get(i);
			}
			return ids;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.grid_items, null);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.itemImage);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String path = mObjects.get(position);
			// Relies on maps holding every position, so getCount must fill it before the first
			// cell is drawn.
			holder.checkBox.setChecked(maps.get(position));
			// The path tag lets the load callback find this cell later; if a recycled cell has
			// since been given another path, findViewWithTag misses it and the older bitmap is not
			// applied.
			holder.imageView.setTag(path);
			showImageThumbnail(path, holder.imageView);
			return convertView;
		}
	}

	/** 加载图像显示 **/
	private void showImageThumbnail(final String url,final ImageView imageView) {
		// Returns a bitmap at once when the loader has one; otherwise it returns null and the
		// callback sets the image after loading.
		Bitmap bitmap = localImageLoader.loadBitmap(url,
				new LocalImageLoader.LocalImageCallback() {

					@Override
					public void localImageLoaded(Bitmap localBitmap, String url) {
						ImageView imageView = (ImageView) imGridView
								.findViewWithTag(url);
						if (imageView != null) {
							imageView.setImageBitmap(localBitmap);
						}
					}
				});

		if (bitmap == null) {
			// Shows a placeholder until the callback delivers the bitmap.
			imageView.setImageResource(R.drawable.photo_picker_file);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private void GetImagePath() {
		// 获得添加磁盘上全部图像
		mObjects.clear();
		// Only the keys are used, so the grid order follows the map's iteration order.
		for (Iterator i = LocalImageLoader.map.keySet().iterator(); i.hasNext();) {
		 String key = i.next().toString();
		 mObjects.add(key);
		}
	}
	
	@Override
	public void onClick(View arg0) {
		if (arg0 == determine) {
			// Appends to resultList, which is never cleared here, giving the checked paths in
			// check order.
			for (int i = 0; i < state.size(); i++) {
				resultList.add(mObjects.get(state.get(i)));
			}
			
			Bundle bundle = new Bundle();
			bundle.putSerializable("result", resultList);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			this.setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the loader's static map and sets it to null when the gallery is destroyed.
		if (null != LocalImageLoader.map) {
			LocalImageLoader.map.clear();
			LocalImageLoader.map = null;
		}
	}
}
