/*
 * Hosts the banner carousel: a CircleViewPager fed by a BannerPagerAdapter, and a
 * CirclePageIndicator that tracks the pager and turns pages automatically.
 */
package com.dordania.views.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dordania.R;
import com.dordania.models.DBanner;
import com.dordania.views.viewpagerindicator.CirclePageIndicator;
import com.dordania.views.viewpagerindicator.CircleViewPager;

import java.util.List;

public class BannerView extends LinearLayout {

	private CircleViewPager mBannerPager;
	private CirclePageIndicator mBannerIndicator;
	
	private BannerPagerAdapter mBannerPagerAdapter;
	
	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}
	
	public BannerView(Context context) {
		super(context);

		initView();
	}
	
	private void initView() {
		inflate(getContext(), R.layout.wz_discovery_banner_view, this);
		
		mBannerPagerAdapter = new BannerPagerAdapter();
		mBannerPager = (CircleViewPager) findViewById(R.id.banner_pager);
		// The indicator is bound only after the pager has its adapter, and setData relies on this
		// binding when it refreshes the indicator.
		mBannerPager.setAdapter(mBannerPagerAdapter);
		mBannerIndicator = (CirclePageIndicator) findViewById(R.id.banner_indicator);
		mBannerIndicator.setViewPager(mBannerPager);
		mBannerIndicator.setPageAutoScroll(true);//设置自动播放
	}
	
	public void setData(List<DBanner> data) {
		// The adapter gets the list first, so the indicator's refresh sees the new page count.
		mBannerPagerAdapter.setBannerItems(data);
		mBannerIndicator.notifyDataSetChanged();
	}
	
}
