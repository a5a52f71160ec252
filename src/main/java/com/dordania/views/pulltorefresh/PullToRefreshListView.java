/*
 * Wraps a ListView for the pull-to-refresh base: it builds the inner list, hangs the pull header
 * inside a zero-height frame as the list's first, non-selectable header, and allows a pull only at
 * the very top. It also follows the inner list's scrolling: onScroll records whether the end is on
 * screen, and onScrollStateChanged calls the last-item listener when a scroll stops with that flag
 * set.
 */
package com.dordania.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView with pull to refresh. The pull header is the list's first header view, so list
 * positions are one above adapter indexes.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private boolean mLastItemVisible;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registers this view as the inner list's scroll listener; a later setOnScrollListener on
		// the inner list would stop the last-item callbacks.
		getRefreshableView().setOnScrollListener(this);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		// Not this view's id, so findViewById still finds the wrapper.
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected void addHeaderLayout(ListView listView, View header) {
		FrameLayout frame = new FrameLayout(getContext());
		frame.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0));
		// isSelectable false keeps the header frame from being clicked or focused as a list item.
		listView.addHeaderView(frame, null, false);
	}

	@Override
	protected boolean isReadyForPull() {
		ListView listView = getRefreshableView();
		if (listView.getChildCount() == 0) {
			// An empty list has no first child to measure, so it always counts as being at the
			// top.
			return true;
		}
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		getRefreshableView().setOnItemLongClickListener(listener);
	}

	/** Called when a scroll comes to rest with the last item (footers aside) on screen. */
	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The counts include header and footer rows. For example, 21 rows with first 12 and 8
		// visible gives 20 >= 20, so the flag is set while row 20 is still below the screen.
		mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible && mOnLastItemVisibleListener != null) {
			mOnLastItemVisibleListener.onLastItemVisible();
		}
	}
}
