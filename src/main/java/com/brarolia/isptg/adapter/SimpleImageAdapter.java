/*
 * Adapter for the expression panel that shows each ExpressionBean as an image, using the bean's
 * getId value as a drawable resource id; item ids are just positions.
 */
package com.brarolia.isptg.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brarolia.isptg.vo.ExpressionBean;

import java.util.List;

/**
 * 表情面板适配器: 第 n 格显示第 n 个表情
 */
public class SimpleImageAdapter extends BaseAdapter {

	private Context context;
	private List<ExpressionBean> list;

	public SimpleImageAdapter(Context context, List<ExpressionBean> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as an ImageView, and a new one is built only when convertView
		// is null.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			// The cell height is 40 dp converted to pixels, so density 2.0 gives 80 px, truncated
			// by the int cast.
			int size = (int) (40 * context.getResources().getDisplayMetrics().density);
			imageView = new ImageView(context);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		// The image is set on every call, new or recycled, so a reused cell does not keep the
		// previous icon.
		imageView.setImageResource(list.get(position).getId());
		return imageView;
	}
}
