/*
 * A confirmation dialog built in two steps. `Builder` stores the title and button-text resource
 * ids, the message text and the two click listeners. `create` inflates `delete_dialog_layout`, and
 * `build` fills it and sets it as the dialog's content. `build` is generic and protected so that a
 * subclass of `DeleteDialog` can pass in its own dialog and layout. The title, both button texts
 * and both listeners should be set before `create`, because `build` applies each of them directly.
 */
package com.brarolia.isptg.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarolia.isptg.R;

/**
 * 确认对话框(删除、退出等)
 */
public class DeleteDialog extends Dialog {

	public DeleteDialog(Context context) {
		// Every instance uses the `Theme_dialog` style.
		super(context, R.style.Theme_dialog);
	}

	public static class Builder {
		protected Context context;
		protected String message;
		private int title;
		private int positiveButtonText;
		private int negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;
		private boolean logout;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(int message) {
			// The text is resolved at once from the builder's context and stored as a string.
			this.message = context.getString(message);
			return this;
		}

		public Builder setTitle(int title) {
			this.title = title;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * 注销确认: 标题前显示注销图标
		 */
		public Builder setLogout(boolean logout) {
			this.logout = logout;
			return this;
		}

		public DeleteDialog create() {
			// Inflating against a throwaway `FrameLayout` parent without attaching creates the
			// root's layout params from the XML, which `build` passes on to `setContentView`.
			return build(new DeleteDialog(context), LayoutInflater.from(context).inflate(R.layout.delete_dialog_layout, new FrameLayout(context), false));
		}

		/**
		 * 填充标题、内容和按钮; 按钮回调收到的是对话框本身
		 */
		protected <T extends DeleteDialog> T build(final T dialog, View layout) {
			TextView titleView = (TextView) layout.findViewById(R.id.title);
			titleView.setText(title);
			if (logout) {
				// The icon is drawn left of the title at its intrinsic size.
				titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.user_logout, 0, 0, 0);
			}
			((TextView) layout.findViewById(R.id.message)).setText(message);
			Button positiveButton = (Button) layout.findViewById(R.id.positiveButton);
			positiveButton.setText(positiveButtonText);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener receives the dialog being built; nothing here dismisses it, so
					// the listener decides whether it closes.
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			Button negativeButton = (Button) layout.findViewById(R.id.negativeButton);
			negativeButton.setText(negativeButtonText);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			dialog.setContentView(layout, layout.getLayoutParams());
			return dialog;
		}
	}
}
