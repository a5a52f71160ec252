package com.dordania.views.components.imagezoomview.zoom;

import java.util.Observable;

/**
 * The image's aspect ratio divided by the view's: above 1 the image is wider than the view.
 */
public class AspectQuotient extends Observable {

	private float mQuotient = 1f;

	public float get() {
		return mQuotient;
	}

	public void update(float viewWidth, float viewHeight, float imageWidth, float imageHeight) {
		if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0) {
			return;
		}
		float quotient = (imageWidth / imageHeight) / (viewWidth / viewHeight);
		if (quotient != mQuotient) {
			mQuotient = quotient;
			setChanged();
			notifyObservers();
		}
	}
}
