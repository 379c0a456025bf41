/*
 * Extends ListView with a pull-down header and a load-more footer, both added once in the
 * constructor. While the list is at its top, touch moves grow the header; releasing it past the
 * layout's height fires onRefresh. A footer click, or an idle scroll that shows the last row,
 * fires onLoadMore. mPullRefreshing and mPullLoading block repeat requests until the owner calls
 * stopRefresh or stopLoadMore.
 */
package com.brarolia.isptg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brarolia.isptg.R;

/**
 * 下拉刷新、底部加载更多的列表; 头部固定为第0行
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	// 下拉阻力
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * -1 means no pointer is being tracked; any action other than down or move resets it.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	// 下拉刷新头部
	private View mHeaderContent;
	private TextView mHeaderHint;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	/**
	 * A pull beyond this height arms a refresh, and the header then rests at this height while
	 * loading.
	 */
	private int mHeaderHeight;
	private boolean mPullRefreshing = false;

	// 加载更多底部
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mEnablePullLoad = false;
	/**
	 * setIsLoad(false) clears it, which keeps startLoadMore from firing.
	 */
	private boolean mIsLoad = true;
	private boolean mPullLoading = false;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderArrow = (ImageView) header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		// 布局中的高度即松手刷新的高度, 平时收起
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		setHeaderHeight(0);
		// Passing false for isSelectable makes the header a non-clickable row at position 0.
		// getCount() includes it and the footer.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);

		setOnScrollListener(this);
	}

	/**
	 * 设置可上拉加载
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// Disabling hides the footer, but enabling does not show it again; that needs
		// showFootView.
		if (!enable) {
			hideFootView();
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * 是否还有下一页
	 */
	public void setIsLoad(boolean isLoad) {
		mIsLoad = isLoad;
	}

	public void hideFootView() {
		mFooterContent.setVisibility(View.GONE);
	}

	public void showFootView() {
		mFooterContent.setVisibility(View.VISIBLE);
	}

	/**
	 * 停止刷新, 收起头部
	 */
	public void stopRefresh() {
		// Collapses fully rather than to mHeaderHeight, so the next refresh needs a new pull past
		// the threshold.
		mPullRefreshing = false;
		setHeaderHeight(0);
		setHeaderHint(R.string.xlistview_header_hint_normal, false);
	}

	/**
	 * 停止加载更多
	 */
	public void stopLoadMore() {
		// Leaves the footer's visibility as it is; the hint text comes back in place of the
		// progress bar.
		mPullLoading = false;
		mFooterProgress.setVisibility(View.INVISIBLE);
		mFooterHint.setVisibility(View.VISIBLE);
	}

	private void startLoadMore() {
		// Also requires the footer to be visible, so hideFootView suppresses load-more from both
		// the click and the scroll path.
		if (mEnablePullLoad && mIsLoad && !mPullLoading && mListViewListener != null
				&& mFooterContent.getVisibility() == View.VISIBLE) {
			mPullLoading = true;
			mFooterHint.setVisibility(View.INVISIBLE);
			mFooterProgress.setVisibility(View.VISIBLE);
			mListViewListener.onLoadMore();
		}
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		// Clamped at 0 so an upward drag cannot produce a negative height.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private void setHeaderHint(int hint, boolean loading) {
		mHeaderHint.setText(hint);
		// The arrow flips to 180 only for the ready-to-release hint.
		mHeaderArrow.setRotation(hint == R.string.xlistview_header_hint_ready ? 180 : 0);
		mHeaderArrow.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds mLastY when the first event seen is not ACTION_DOWN, so the first move gives a
		// delta of 0 instead of a jump measured from -1.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 在顶部下拉时拉出头部
			if (!mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// Drag resistance: a 90-pixel move raises the header by 90 / 1.8 = 50 pixels. The
				// int cast truncates each step, so many small moves add up to slightly less.
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
				setHeaderHint(getHeaderHeight() > mHeaderHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal, false);
				// Keeps position 0, the header, scrolled into view while it grows.
				setSelection(0);
			}
			break;
		default:
			// UP, CANCEL and every other action end the drag.
			mLastY = -1;
			if (!mPullRefreshing && getFirstVisiblePosition() == 0) {
				// 拉过头部高度后松手则刷新
				if (getHeaderHeight() > mHeaderHeight && mListViewListener != null) {
					mPullRefreshing = true;
					setHeaderHeight(mHeaderHeight);
					setHeaderHint(R.string.xlistview_header_hint_loading, true);
					mListViewListener.onRefresh();
				} else {
					// Released short of the threshold, or with no listener: the header collapses.
					setHeaderHeight(0);
				}
			}
			break;
		}
		// The event still reaches ListView, so normal scrolling and item clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滑到底部时加载更多
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	/**
	 * Required by OnScrollListener; nothing needs doing on each scroll frame.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
