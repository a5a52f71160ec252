/*
 * ViewPager whose getAdapter returns the adapter cast to CirclePagerAdapter.
 */
package com.dordania.views.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CircleViewPager extends ViewPager {

	public CircleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleViewPager(Context context) {
		super(context);
	}

	@Override
	public CirclePagerAdapter getAdapter() {
		return (CirclePagerAdapter) super.getAdapter();
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		// Accepts any PagerAdapter, so setting the right type is left to callers.
		super.setAdapter(adapter);
	}

}
