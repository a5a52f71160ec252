/*
 * Draws the part of a bitmap that a ZoomState selects, stretched over the view. It observes the
 * ZoomState and redraws on each change. It also keeps an AspectQuotient from the bitmap's and the
 * view's sizes, which the zoom control can observe through getAspectQuotient. Sideways scroll
 * questions from a parent are passed on to a PinchZoomListener.
 */
package com.dordania.views.components.imagezoomview.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws a bitmap as a ZoomState says: at zoom 1 the whole image fits, centred; more zoom shows a
 * part of it around the pan point.
 */
public class ImageZoomView extends View implements Observer {

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mSrc = new Rect();
	private final RectF mDst = new RectF();
	/**
	 * Owned by this view and refreshed when the bitmap or the layout changes.
	 */
	private final AspectQuotient mAspectQuotient = new AspectQuotient();

	private Bitmap mBitmap;
	private ZoomState mState;
	private PinchZoomListener mScrollSource;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		updateAspectQuotient();
		invalidate();
	}

	/**
	 * The old state stops being observed, so only the current state triggers redraws; a null state
	 * would throw here.
	 */
	public void setZoomState(ZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	/** Lets a parent (e.g. a pager) ask whether this view can still pan sideways. */
	public void setCanScrollHorizontally(PinchZoomListener listener) {
		mScrollSource = listener;
	}

	/**
	 * With no listener set, this answers false for both directions.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		return mScrollSource != null && mScrollSource.canScrollHorizontally(direction);
	}

	private void updateAspectQuotient() {
		if (mBitmap != null) {
			mAspectQuotient.update(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Layout is when the view's width and height are known, so the quotient is recomputed
		// here.
		updateAspectQuotient();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A recycled bitmap cannot be drawn, and a zero size would make the quotient undefined.
		if (mBitmap == null || mBitmap.isRecycled() || mState == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float aq = mAspectQuotient.get();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int bitmapWidth = mBitmap.getWidth();
		int bitmapHeight = mBitmap.getHeight();
		float zoomX = mState.getZoomX(aq);
		float zoomY = mState.getZoomY(aq);

		// The part of the image that the view shows, in image fractions, cut to the image.
		float left = mState.getPanX() - 0.5f / zoomX;
		float top = mState.getPanY() - 0.5f / zoomY;
		float right = mState.getPanX() + 0.5f / zoomX;
		float bottom = mState.getPanY() + 0.5f / zoomY;

		// Example: zoom 1 with a quotient of 2 gives zoomY = 0.5; at panY 0.5, top = -0.5 and
		// bottom = 1.5, so the whole height is taken and clamped to the image.
		mSrc.set(Math.round(Math.max(0f, left) * bitmapWidth), Math.round(Math.max(0f, top) * bitmapHeight),
				Math.round(Math.min(1f, right) * bitmapWidth), Math.round(Math.min(1f, bottom) * bitmapHeight));
		// Continuing the example, the destination runs from 0.25 to 0.75 of the view's height,
		// which centres the image with bands above and below.
		mDst.set((Math.max(0f, left) - left) * zoomX * viewWidth, (Math.max(0f, top) - top) * zoomY * viewHeight,
				(Math.min(1f, right) - left) * zoomX * viewWidth, (Math.min(1f, bottom) - top) * zoomY * viewHeight);
		canvas.drawBitmap(mBitmap, mSrc, mDst, mPaint);
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}
}
