/*
 * Draws one small circle per page, centred in the view, with the current page's circle filled
 * white and the others gray. setViewPager makes this view the pager's page listener and recounts
 * the pages; with a CirclePagerAdapter the count is its getItemCount, and the current dot is the
 * pager position modulo that count. Auto scroll posts a single runnable that moves the pager on
 * one page and reposts itself every 4 s. Attaching, detaching, toggling auto scroll or starting a
 * drag reschedules or cancels that runnable.
 */
package com.dordania.views.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager, the current one filled. With a CirclePagerAdapter the dots
 * count its items, not its endless pages. Optionally moves the pager on by itself.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	/**
	 * Milliseconds between automatic steps; it is also the wait after attach, after
	 * setPageAutoScroll, or after a drag begins.
	 */
	private static final long AUTO_SCROLL_DELAY = 4000;

	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private final float mGap;

	private ViewPager mViewPager;
	private int mCurrentPage;
	private boolean mAutoScroll;

	private final Runnable mAutoScrollTask = new Runnable() {
		@Override
		public void run() {
			// With one page or none nothing moves, but the task still reposts itself while auto
			// scroll stays on.
			if (mAutoScroll && mViewPager != null && getCount() > 1) {
				// Steps from the pager's own position rather than mCurrentPage; the dot index is
				// wrapped by modulo in onPageSelected.
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
			}
			scheduleAutoScroll();
		}
	};

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 3 * density;
		mGap = 6 * density;
		mPaintFill.setColor(Color.WHITE);
		mPaintPage.setColor(0x80808080);
	}

	public void setViewPager(ViewPager viewPager) {
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		mViewPager = viewPager;
		mViewPager.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setPageAutoScroll(boolean autoScroll) {
		mAutoScroll = autoScroll;
		scheduleAutoScroll();
	}

	public void notifyDataSetChanged() {
		int count = getCount();
		// For example, pager position 7 with 3 items puts the fill on dot 1; no pager or no items
		// gives 0.
		mCurrentPage = count > 0 && mViewPager != null ? mViewPager.getCurrentItem() % count : 0;
		requestLayout();
		invalidate();
	}

	private int getCount() {
		if (mViewPager == null) {
			return 0;
		}
		PagerAdapter adapter = mViewPager.getAdapter();
		if (adapter instanceof CirclePagerAdapter) {
			return ((CirclePagerAdapter) adapter).getItemCount();
		}
		return adapter == null ? 0 : adapter.getCount();
	}

	private void scheduleAutoScroll() {
		// Removing first leaves at most one pending step, so repeated calls restart the 4 s wait
		// instead of stacking.
		removeCallbacks(mAutoScrollTask);
		if (mAutoScroll) {
			postDelayed(mAutoScrollTask, AUTO_SCROLL_DELAY);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		scheduleAutoScroll();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mAutoScrollTask);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// At density 2 (radius 6 px, gap 12 px), 3 dots give 36 + 24 + 1 = 61 px plus padding. The
		// +1 covers the int cast, and max(0, …) keeps zero dots from going negative.
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius + Math.max(0, count - 1) * mGap + 1);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		float total = count * 2 * mRadius + (count - 1) * mGap;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			// With left 0, radius 6 and gap 12, dot 2 is centred at 6 + 2 × 24 = 54.
			float cx = left + mRadius + i * (2 * mRadius + mGap);
			canvas.drawCircle(cx, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		int count = getCount();
		mCurrentPage = count > 0 ? position % count : 0;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// A page the user moves by hand gets the full delay before the next automatic step.
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			scheduleAutoScroll();
		}
	}
}
