/*
 * Keeps a paging view in control of horizontal swipes, except at its ends. On the first page a
 * swipe toward lower indices, and on the last page a swipe toward higher ones, is handed to the
 * parent; any movement the other way locks the gesture to the pager until the finger lifts.
 */
package com.brarolia.isptg.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomerViewPager extends ViewPager {

	private float lastX;
	private boolean slidingRight;
	private boolean slidingLeft;

	public CustomerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomerViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			lastX = ev.getX();
			slidingRight = slidingLeft = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// On page 0, x staying equal or growing lets the parent intercept, until x drops once.
			// Example: down at 100, move to 90 sets the latch, and a later move to 120 stays with
			// the pager.
			if (getCurrentItem() == 0) {
				if (lastX <= ev.getX() && !slidingRight) {
					getParent().requestDisallowInterceptTouchEvent(false);
				} else {
					slidingRight = true;
					lastX = ev.getX();
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			} else if (getCurrentItem() == this.getAdapter().getCount() - 1) {
				if (lastX >= ev.getX() && !slidingLeft) {
					getParent().requestDisallowInterceptTouchEvent(false);
				} else {
					slidingLeft = true;
					lastX = ev.getX();
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		}
		super.onTouchEvent(ev);
		// Returning true keeps the rest of the gesture coming to this view, whatever the
		// superclass returns.
		return true;
	}

}
