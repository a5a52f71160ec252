package com.dordania.views.components.imagezoomview.zoom;

import java.util.Observable;
import java.util.Observer;

/**
 * Changes a ZoomState by zoom and pan steps, keeping the zoom between MIN_ZOOM and MAX_ZOOM and
 * the image over the view (centred where it is smaller than the view).
 */
public class DynamicZoomControl implements Observer {

	public static final float MIN_ZOOM = 1f;
	public static final float MAX_ZOOM = 8f;

	private final ZoomState mState = new ZoomState();
	private AspectQuotient mAspectQuotient;

	public ZoomState getZoomState() {
		return mState;
	}

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		if (mAspectQuotient != null) {
			mAspectQuotient.deleteObserver(this);
		}
		mAspectQuotient = aspectQuotient;
		mAspectQuotient.addObserver(this);
	}

	private float aspect() {
		return mAspectQuotient == null ? 1f : mAspectQuotient.get();
	}

	/**
	 * Multiplies the zoom by factor, keeping the image point under (x, y) in place; x and y are
	 * fractions of the view's width and height.
	 */
	public void zoom(float factor, float x, float y) {
		float aq = aspect();
		float zoomX = mState.getZoomX(aq);
		float zoomY = mState.getZoomY(aq);
		float imageX = mState.getPanX() + (x - 0.5f) / zoomX;
		float imageY = mState.getPanY() + (y - 0.5f) / zoomY;

		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mState.getZoom() * factor));
		float scale = zoom / mState.getZoom();
		apply(zoom, imageX - (x - 0.5f) / (zoomX * scale), imageY - (y - 0.5f) / (zoomY * scale));
	}

	/** Moves the image by dx, dy, given as fractions of the view's width and height. */
	public void pan(float dx, float dy) {
		float aq = aspect();
		apply(mState.getZoom(), mState.getPanX() - dx / mState.getZoomX(aq), mState.getPanY() - dy / mState.getZoomY(aq));
	}

	/** Whether the image reaches past the view's right (direction > 0) or left (< 0) edge. */
	public boolean canPanHorizontally(int direction) {
		float zoomX = mState.getZoomX(aspect());
		if (zoomX <= 1f) {
			return false;
		}
		float min = 0.5f / zoomX;
		return direction > 0 ? mState.getPanX() < 1f - min - 0.0001f : mState.getPanX() > min + 0.0001f;
	}

	private void apply(float zoom, float panX, float panY) {
		float aq = aspect();
		mState.set(zoom, limitPan(panX, zoom * Math.min(1f, aq)), limitPan(panY, zoom * Math.min(1f, 1f / aq)));
	}

	private static float limitPan(float pan, float shown) {
		if (shown <= 1f) {
			return 0.5f;
		}
		float min = 0.5f / shown;
		return Math.max(min, Math.min(1f - min, pan));
	}

	@Override
	public void update(Observable observable, Object data) {
		// A new image or view size: bring the pan back inside the new limits.
		apply(mState.getZoom(), mState.getPanX(), mState.getPanY());
	}
}
