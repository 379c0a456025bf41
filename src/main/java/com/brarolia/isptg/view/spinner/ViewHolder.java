/*
 * Holds one public TextView reference for callers to set and read.
 */
package com.brarolia.isptg.view.spinner;

import android.widget.TextView;

public class ViewHolder {
	public TextView textView;
}
