package com.brarolia.isptg.view;

import android.app.Dialog;
import android.content.Context;

/**
 * 加载进度对话框, 构造时即设置布局, 以便 show() 之前查找 R.id.message
 */
public class ProgressBarDialog extends Dialog {

	public ProgressBarDialog(Context context, int layout, int theme) {
		// The theme reaches Dialog before setContentView, so the layout inflates with it.
		super(context, theme);
		setContentView(layout);
	}
}
