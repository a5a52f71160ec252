package com.dordania.views.components.imagezoomview.zoom;

import java.util.Observable;

/**
 * Zoom and pan of an ImageZoomView. Zoom 1 fits the whole image in the view; pan is the image
 * point at the view's centre, as fractions of the image's width and height.
 */
public class ZoomState extends Observable {

	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public void set(float zoom, float panX, float panY) {
		if (zoom != mZoom || panX != mPanX || panY != mPanY) {
			mZoom = zoom;
			mPanX = panX;
			mPanY = panY;
			setChanged();
			notifyObservers();
		}
	}

	/** The image's shown width as a fraction of the view's width. */
	public float getZoomX(float aspectQuotient) {
		return mZoom * Math.min(1f, aspectQuotient);
	}

	/** The image's shown height as a fraction of the view's height. */
	public float getZoomY(float aspectQuotient) {
		return mZoom * Math.min(1f, 1f / aspectQuotient);
	}
}
