package com.dordania.views.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Interface that calls allow access to the text labels on any of the default
 * Loading Layouts.
 * 
 */
public interface ILoadingLayout {

	/**
	 * Set the Typeface which will be used by the TextViews in this Loading
	 * Layout.
	 * 
	 * @param tf
	 *            - Typeface to be used
	 */
	public abstract void setTextTypeface(Typeface tf);

	/**
	 * Change the label text which is displayed when the View is first pulled.
	 * 
	 * @param pullLabel
	 *            - Label to be displayed
	 */
	public abstract void setPullLabel(CharSequence pullLabel);

	/**
	 * Change the label text which is displayed when the View is in a
	 * Refreshing State.
	 * 
	 * @param refreshingLabel
	 *            - Label to be displayed
	 */
	public abstract void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * Change the label text which is displayed when the View is in a Release
	 * To Refresh state.
	 * 
	 * @param releaseLabel
	 *            - Label to be displayed
	 */
	public abstract void setReleaseLabel(CharSequence releaseLabel);

	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * 设置loading icon
	 * 
	 * @param imageDrawable
	 */
	public abstract void setLoadingDrawable(Drawable imageDrawable);

}
