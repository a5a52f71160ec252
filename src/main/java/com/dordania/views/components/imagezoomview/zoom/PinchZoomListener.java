/*
 * Turns touches on a view into pan and zoom calls on a DynamicZoomControl. One finger must move
 * past the touch slop before panning starts. A second finger switches to pinch zoom around the two
 * fingers' midpoint. Lifting one of two fingers goes back to panning. Moves are passed on as
 * fractions of the view's size.
 */
package com.dordania.views.components.imagezoomview.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch handling for an ImageZoomView: one finger pans, two fingers pinch to zoom around their
 * midpoint.
 */
public class PinchZoomListener implements View.OnTouchListener {

	private final int mTouchSlop;
	private DynamicZoomControl mZoomControl;

	private float mDownX;
	private float mDownY;
	private float mLastX;
	private float mLastY;
	/**
	 * Finger spacing at the last zoom step; each move zooms by the ratio of the new spacing to
	 * this one.
	 */
	private float mLastDistance;
	private boolean mPanning;
	private boolean mPinching;

	public PinchZoomListener(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setZoomControl(DynamicZoomControl zoomControl) {
		mZoomControl = zoomControl;
	}

	/**
	 * Package-private; ImageZoomView asks through this when a parent wants to know if it can
	 * scroll.
	 */
	boolean canScrollHorizontally(int direction) {
		return mZoomControl != null && mZoomControl.canPanHorizontally(direction);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// With no control or no size, events are declined so that others can take them.
		if (mZoomControl == null || v.getWidth() == 0 || v.getHeight() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mPanning = false;
			mPinching = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the arrival of the second finger starts a pinch; a third finger changes
			// nothing.
			if (event.getPointerCount() == 2) {
				mLastDistance = distance(event);
				// A zero spacing would make the next ratio divide by zero, so it starts no pinch.
				mPinching = mLastDistance > 0;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (event.getPointerCount() == 2) {
				// Back to one finger: pan on from the finger that stays.
				int stays = event.getActionIndex() == 0 ? 1 : 0;
				mLastX = event.getX(stays);
				mLastY = event.getY(stays);
				mPinching = false;
				// Panning resumes at once, without the slop, from the remaining finger's spot.
				mPanning = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPinching && event.getPointerCount() >= 2) {
				float distance = distance(event);
				float midX = (event.getX(0) + event.getX(1)) / 2;
				float midY = (event.getY(0) + event.getY(1)) / 2;
				if (distance > 0) {
					// Example: spacing going from 100 to 120 px zooms by 1.2 around the midpoint.
					mZoomControl.zoom(distance / mLastDistance, midX / v.getWidth(), midY / v.getHeight());
					mLastDistance = distance;
				}
			} else if (!mPinching) {
				float x = event.getX();
				float y = event.getY();
				// The slop is measured from the down point, but panning then follows each step
				// from the last point.
				if (!mPanning && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
					mPanning = true;
				}
				if (mPanning) {
					mZoomControl.pan((x - mLastX) / v.getWidth(), (y - mLastY) / v.getHeight());
					mLastX = x;
					mLastY = y;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPanning = false;
			mPinching = false;
			break;
		}
		// Events are consumed so that later events of the same gesture keep coming here.
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
