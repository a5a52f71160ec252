package com.dordania.views.banner;

import android.view.View;
import android.view.ViewGroup;

import com.dordania.models.DBanner;
import com.dordania.views.viewpagerindicator.CirclePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One BannerItemView per banner, repeated without end by CirclePagerAdapter.
 */
public class BannerPagerAdapter extends CirclePagerAdapter {

	private List<DBanner> mBannerItems = new ArrayList<DBanner>();

	public void setBannerItems(List<DBanner> items) {
		mBannerItems.clear();
		if (items != null) {
			mBannerItems.addAll(items);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return mBannerItems.size();
	}

	@Override
	public Object createItem(ViewGroup container, int position) {
		BannerItemView view = new BannerItemView(container.getContext());
		view.setData(mBannerItems.get(position));
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// Pages are rebuilt after setBannerItems so they show the new banners.
		return POSITION_NONE;
	}
}
