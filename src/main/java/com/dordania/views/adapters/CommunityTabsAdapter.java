package com.dordania.views.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

/**
 * The community screens' tabs; the same as TabsAdapter.
 */
public class CommunityTabsAdapter extends TabsAdapter {

	public CommunityTabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		super(activity, tabHost, pager);
	}
}
