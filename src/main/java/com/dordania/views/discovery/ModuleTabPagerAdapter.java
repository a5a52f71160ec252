/*
 * Supplies one ModuleTabFragment per category to a view pager, all with the same module id.
 * setData replaces the category list and notifies the pager, getItem binds a new fragment to the
 * category at that position, and page titles are the category names.
 */
package com.dordania.views.discovery;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dordania.models.DCategory;

import java.util.ArrayList;
import java.util.List;

public class ModuleTabPagerAdapter extends FragmentPagerAdapter {

	private int mModuleId;
	private List<DCategory> mCategoryList = new ArrayList<DCategory>();

	public ModuleTabPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void setData(int moduleId, List<DCategory> tabs) {
		mModuleId = moduleId;
		mCategoryList.clear();
		mCategoryList.addAll(tabs);
		notifyDataSetChanged();
	}
	
	@Override
	public Fragment getItem(int position) {
		ModuleTabFragment fragment = new ModuleTabFragment();
		// FragmentPagerAdapter calls getItem only when it holds no fragment for a position.
		fragment.setData(mModuleId, mCategoryList.get(position));
		return fragment;
	}

	@Override
	public int getCount() {
		return mCategoryList.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mCategoryList.isEmpty() ? "" : mCategoryList.get(position).categoryName;
	}

}
