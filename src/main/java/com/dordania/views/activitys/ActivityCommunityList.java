/*
 * Shows a board's posts in two tabs, "最新" and "最热", each backed by its own class and given the
 * board in a bundle, and joins them to the TabHost and ViewPager through CommunityTabsAdapter. The
 * more button opens the publish screen, and a result of 406 sets both public publishRefresh flags.
 * Leaving the screen always reports result 404, and the selected tab is saved and restored by its
 * tag.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.models.DBoard;
import com.dordania.views.adapters.CommunityTabsAdapter;

public class ActivityCommunityList extends ActivityBase {
	public static final String TAG = "test";
	
	protected DordaNiaApplication app;
	public DBoard mDBoard;
	
	DrawerLayout mDrawerLayout;
	TabHost mTabHost;
	CommunityTabsAdapter mTabsAdapter;
	ViewPager mViewPager;
	View mViewNewList;
	View mViewHotList;
	
	private String NEW_POSTS = "最新";
	private String HOT_POSTS = "最热";
	
	public boolean publishRefreshNew = true;
	public boolean publishRefreshHot = true;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_community_list);
		
		if (savedInstanceState != null) {
			// Restores the tab selected before, using the tag saved in onSaveInstanceState.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	@Override
	protected void initTitle() {
		mPageTitle.setMoreItem(R.drawable.post_icon_edit);
	}

	@Override
	protected void initView() {
		// The board comes from the "data" bundle extra under "boardItemData", the same key each
		// tab's bundle uses below.
		mDBoard = (DBoard)getIntent().getBundleExtra("data")
			.getParcelable("boardItemData");
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found by id needs setup() before tabs can be added.
		mTabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mTabsAdapter = new CommunityTabsAdapter(this, mTabHost, mViewPager);
	}

	@Override
	protected void init() {
		// Each tab's tag equals its title, which createTabView also compares to choose the
		// background.
		mViewNewList = createTabView(NEW_POSTS);
		Bundle newPostsbundle = new Bundle();
		newPostsbundle.putParcelable("boardItemData", mDBoard);
		mTabsAdapter.addTab(
				mTabHost.newTabSpec(NEW_POSTS).setIndicator(mViewNewList),
				ActivityCommunityListNewPosts.class, newPostsbundle);
		
		mViewHotList = createTabView(HOT_POSTS);
		Bundle hotPostsbundle = new Bundle();
		hotPostsbundle.putParcelable("boardItemData", mDBoard);
		mTabsAdapter.addTab(
				mTabHost.newTabSpec(HOT_POSTS).setIndicator(mViewHotList),
				ActivityCommunityListHotPosts.class, hotPostsbundle);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}

	@Override
	protected void onClickMore() {
		Intent intent = new Intent(getApplicationContext(), ActivityCommunityPublish.class);
		intent.putExtra("boardItem", mDBoard);
		// onActivityResult checks only the result code 406, not this request code.
		startActivityForResult(intent, 406);
	}
	
	private View createTabView(String tabName) {
		View v = LayoutInflater.from(this).inflate(R.layout.wz_tab_item_community, null);
		TextView mTextView = (TextView)v.findViewById(R.id.tab_item_community_text);
		// The new tab gets the normal selector and the hot tab the pressed variant.
		if (tabName.equals(NEW_POSTS)) {
			mTextView.setBackgroundResource(R.drawable.wz_btn_selector_tab_community);
		} else if (tabName.equals(HOT_POSTS)) {
			mTextView.setBackgroundResource(R.drawable.wz_btn_selector_tab_community_press);
		}
		TextView tv = (TextView) v.findViewById(R.id.tab_item_community_text);
		tv.setText(tabName);
		return v;
	}
    
    @Override
    protected void onClickBack() {   
        this.setResult(404);
        super.onClickBack();   
    }  
    
    @Override
    public void onBackPressed()   
    {   
        this.setResult(404);
        this.onClickBack();      
    }  
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		// Both flags start true and are set true again after a publish; no code here reads them.
		if (resultCode == 406) {
			this.publishRefreshNew = true;
			this.publishRefreshHot = true;
		}
	}
	
}
