/*
 * Adapter for endless paging: it reports Integer.MAX_VALUE pages whenever there are items and maps
 * each page to an item by modulo.
 */
package com.dordania.views.viewpagerindicator;

import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

public abstract class CirclePagerAdapter extends PagerAdapter {

	public abstract int getItemCount();

	public abstract Object createItem(ViewGroup container, int position);

	@Override
	public int getCount() {
		// Zero items means zero pages, which also keeps instantiateItem from dividing by zero.
		return getItemCount() == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With 3 items, position 7 gives 7 % 3 = 1, so item 1 is created; position 0 passes
		// through unchanged.
		return createItem(container, position > 0 ? (position % getItemCount()) : position);
	}

}
