/*
 * Lays out tag items left to right in lines that wrap at the view's width, with an optional "+"
 * item kept as the last child. onMeasure places every visible child and records its left, top and
 * line number in parallel arrays, and onLayout reads those arrays back. While folded, lines past
 * the second take no room and are laid out at zero size; the measured height covers only the lines
 * shown. When the total line count changes, the listener hears of it after the layout pass.
 */
package com.dordania.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dordania.models.DUserAbilityTag;

import java.util.List;

/**
 * Lays out one AbilityTagView per tag in wrapping lines, optionally followed by an
 * AutoLastItemView. Folded (status 0, the start) it shows only the first two lines.
 */
public class AutoItemsLayoutView extends ViewGroup {

	/**
	 * Called with the total line count, folded or not, each time a measure pass finds a count
	 * different from the last one reported.
	 */
	public interface LayoutStatusChangeListener {
		void onLayoutStatusChange(int lineCount);
	}

	private static final int FOLDED_LINES = 2;

	/**
	 * Gaps in pixels, converted from dp by setBorder; both are 0 until it is called.
	 */
	private int mHorizontalSpace;
	private int mVerticalSpace;
	/**
	 * 0 means folded; any other value means unfolded.
	 */
	private int mLayoutStatus = 0;
	private int mLineCount;
	/**
	 * Starts at -1 so that the first measure pass always reports, even a count of 0.
	 */
	private int mNotifiedLineCount = -1;
	private AutoLastItemView mLastItem;
	private LayoutStatusChangeListener mChangeListener;

	/** Per child: left, top, line; filled by onMeasure, used by onLayout. */
	private int[] mLefts = new int[0];
	private int[] mTops = new int[0];
	private int[] mLines = new int[0];

	public AutoItemsLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Gaps between items, in dp: across and between lines. */
	public void setBorder(int horizontal, int vertical) {
		float density = getResources().getDisplayMetrics().density;
		mHorizontalSpace = Math.round(horizontal * density);
		mVerticalSpace = Math.round(vertical * density);
		requestLayout();
	}

	/**
	 * Adding twice or removing twice does nothing, so at most one add item exists.
	 */
	public void setHasLastItem(boolean hasLastItem) {
		if (hasLastItem && mLastItem == null) {
			mLastItem = new AutoLastItemView(getContext());
			addView(mLastItem);
		} else if (!hasLastItem && mLastItem != null) {
			removeView(mLastItem);
			mLastItem = null;
		}
	}

	/**
	 * Removes from the end so the indexes still to visit stay valid; the add item survives and
	 * stays last.
	 */
	public void setDatas(List<DUserAbilityTag> datas) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			if (getChildAt(i) != mLastItem) {
				removeViewAt(i);
			}
		}
		if (datas != null) {
			for (DUserAbilityTag tag : datas) {
				addData(tag);
			}
		}
	}

	public void addData(DUserAbilityTag tag) {
		AbilityTagView view = new AbilityTagView(getContext());
		view.setTagData(tag);
		// Inserting at the add item's index keeps it after every tag.
		addView(view, mLastItem == null ? getChildCount() : indexOfChild(mLastItem));
	}

	/** Sets the listener on every item now present, the add item included. */
	public void addOnClickListener(View.OnClickListener listener) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setOnClickListener(listener);
		}
	}

	/** Switches between folded and unfolded. */
	public void foldLayout() {
		mLayoutStatus = mLayoutStatus == 0 ? 1 : 0;
		requestLayout();
	}

	public void unFoldLayout() {
		mLayoutStatus = 1;
		requestLayout();
	}

	public int getLayoutStatus() {
		return mLayoutStatus;
	}

	public int getLineCount() {
		return mLineCount;
	}

	public void setChangeListener(LayoutStatusChangeListener listener) {
		mChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int maxRight = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
		int count = getChildCount();
		// The arrays only grow; entries past the child count are left stale and never read.
		if (mLefts.length < count) {
			mLefts = new int[count];
			mTops = new int[count];
			mLines = new int[count];
		}

		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		int line = 0;
		int shownBottom = getPaddingTop();
		int widest = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Height is unbounded, so each item takes its own height whatever the parent's limits.
			measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int w = child.getMeasuredWidth();
			if (line == 0) {
				line = 1;
			} else if (x + w > maxRight && x > getPaddingLeft()) {
				line++;
				x = getPaddingLeft();
				y += lineHeight + mVerticalSpace;
				lineHeight = 0;
			}
			mLefts[i] = x;
			mTops[i] = y;
			mLines[i] = line;
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
			// Hidden lines still get positions but add neither width nor height.
			if (isLineShown(line)) {
				shownBottom = y + lineHeight;
				widest = Math.max(widest, x + w);
			}
			x += w + mHorizontalSpace;
		}
		mLineCount = line;

		int width = resolveSize(widest + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(shownBottom + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		// The posted runnable reads mLineCount when it runs, so it reports the newest count.
		if (mLineCount != mNotifiedLineCount) {
			mNotifiedLineCount = mLineCount;
			// Posted: the listener changes other views, which must not happen inside a layout pass.
			post(new Runnable() {
				@Override
				public void run() {
					if (mChangeListener != null) {
						mChangeListener.onLayoutStatusChange(mLineCount);
					}
				}
			});
		}
	}

	private boolean isLineShown(int line) {
		return mLayoutStatus != 0 || line <= FOLDED_LINES;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// mLines is indexed by child position as of the last onMeasure.
			if (isLineShown(mLines[i])) {
				child.layout(mLefts[i], mTops[i], mLefts[i] + child.getMeasuredWidth(), mTops[i] + child.getMeasuredHeight());
			} else {
				// Lines past the fold take no room and get no taps.
				child.layout(0, 0, 0, 0);
			}
		}
	}
}
