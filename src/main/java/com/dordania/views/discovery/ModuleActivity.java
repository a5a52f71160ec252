/*
 * Shows one module as a screen of tabbed pages, one per category, with a header that shows the
 * module name and a back button that finishes the activity. The module arrives as a parcelable
 * extra under EXTRAS_MODULE_DATA. It is read first because both the header and the pager setup
 * depend on it. The pager adapter gets the module id and category list, and the tab indicator is
 * driven by the same ViewPager.
 */
package com.dordania.views.discovery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dordania.R;
import com.dordania.models.DModule;
import com.dordania.views.components.PageTitleView;
import com.dordania.views.viewpagerindicator.TabPageIndicator;

public class ModuleActivity extends FragmentActivity {

	public static String EXTRAS_MODULE_DATA = "data";

	/**
	 * Keeps up to five pages on each side of the current one alive, so switching between nearby
	 * category tabs does not rebuild them.
	 */
	private static final int OFFSCREEN_PAGE_LIMIT = 5;

	private DModule mData;

	private PageTitleView mHeader;

	private ViewPager mViewPager;
	private TabPageIndicator mIndicator;

	private ModuleTabPagerAdapter mModuleTabPagerAdapter;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wz_activity_module);
		
		// Must run before initHeader and initViewPager, which both read mData; without an extra
		// mData stays null and the header and pages are left empty.
		initExtras();

		initHeader();
		
		initViewPager();
	}

	private void initExtras() {
		Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey(EXTRAS_MODULE_DATA)){
			mData = bundle.getParcelable(EXTRAS_MODULE_DATA);
		}
	}
	private void initHeader() {
		mHeader = (PageTitleView)findViewById(R.id.sub_page_header);
		mHeader.hideMoreBtn();
		if(mData != null){
			mHeader.setTitleName(mData.moduleName);
		}
		
		mHeader.setBackListener(new PageTitleView.IClick() {
			
			@Override
			public void onClick() {
				finish();
			}
		});
	}
	
	private void initViewPager() {
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);	
		
		mModuleTabPagerAdapter = new ModuleTabPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mModuleTabPagerAdapter);
		
		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		// The indicator is bound to the pager before the adapter gets its data, so
		// notifyDataSetChanged below refreshes the tabs.
		mIndicator.setViewPager(mViewPager);
		
		if(mData != null){
			mModuleTabPagerAdapter.setData(mData.moduleId, mData.categoryList);
			// With zero or one category there is nothing to switch between, so the tab strip is
			// hidden; two or more categories rebuild the tabs.
			if(mData.categoryList.size() <= 1){
				mIndicator.setVisibility(View.GONE);
			}else{
				mIndicator.notifyDataSetChanged();
			}

		}
		
	}
	
}
