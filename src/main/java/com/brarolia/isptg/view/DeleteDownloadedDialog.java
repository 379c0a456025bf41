/*
 * Builds a delete-confirmation dialog whose layout includes a checkbox. The builder's create()
 * inflates that layout and keeps the checkbox, then passes the layout and a new dialog to the
 * inherited build step, and isChecked reads the box.
 */
package com.brarolia.isptg.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.brarolia.isptg.R;

/**
 * 清空已下载列表的确认对话框, 带"同时删除文件"选项
 */
public class DeleteDownloadedDialog extends DeleteDialog {

	public DeleteDownloadedDialog(Context context) {
		super(context);
	}

	public static class Builder extends DeleteDialog.Builder {
		private CheckBox checkBox;

		public Builder(Context context) {
			super(context);
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * 选项是否勾选, 对话框关闭后仍可读取
		 */
		public boolean isChecked() {
			// False until create() has run, because checkBox is still null before then.
			return checkBox != null && checkBox.isChecked();
		}

		@Override
		public DeleteDownloadedDialog create() {
			// The throwaway FrameLayout only lets the inflater build layout params for the root.
			// With attachToRoot false, the view is not added to it.
			View layout = LayoutInflater.from(context).inflate(R.layout.delete_downloaded_dialog, new FrameLayout(context), false);
			checkBox = (CheckBox) layout.findViewById(R.id.checkBox_btn);
			return build(new DeleteDownloadedDialog(context), layout);
		}
	}
}
