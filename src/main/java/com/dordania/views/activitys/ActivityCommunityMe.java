/*
 * Shows the user's own posts and comments as two tabs that a ViewPager drives through
 * CommunityTabsAdapter. The board arrives in the intent's "data" bundle under "boardItemData", and
 * each tab fragment receives the same board in its own arguments. The selected tab tag is saved
 * under "tab" and selected again when the activity is recreated.
 */
package com.dordania.views.activitys;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DBoard;
import com.dordania.views.adapters.CommunityTabsAdapter;

/***
 * 我的帖子与评论
 */
public class ActivityCommunityMe extends ActivityBase{

	private DBoard mDBoard;

	/**
	 * These labels are both the tab text and the tab tags, and createTabView compares against them
	 * to choose a background.
	 */
	private  String POSTS="帖子";
	private  String COMMENTS = "评论";
	
    DrawerLayout mDrawerLayout; 	
    TabHost mTabHost;
    ViewPager mViewPager;
    CommunityTabsAdapter mTabsAdapter;
    View mViewNewList,mViewHotList;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_community_list_me);
		if(savedInstanceState != null){
			// Restores the tab selected before recreation, using the tag written by
			// onSaveInstanceState.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	@Override
	protected void initTitle() {
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		 mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		 mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		 mTabHost.setup();
		 mViewPager = (ViewPager) findViewById(R.id.pager);
		 mTabsAdapter = new CommunityTabsAdapter(this, mTabHost, mViewPager); 
	}
	
	 


	@Override
	protected void init() {
		// The board is read from the intent and wrapped in a new Bundle for each tab, so each
		// fragment has its own arguments.
		mDBoard= (DBoard) getIntent().getBundleExtra("data").getParcelable("boardItemData");
		mViewNewList = createTabView(POSTS);
		Bundle mDataNewList = new Bundle();
		mDataNewList.putParcelable("boardItemData", mDBoard);
		mTabsAdapter.addTab(mTabHost.newTabSpec(POSTS).setIndicator(mViewNewList), ActivityCommunityMePosts.class, mDataNewList);

		mViewHotList = createTabView(COMMENTS);
		Bundle mDataHotList = new Bundle();
		mDataHotList.putParcelable("boardItemData", mDBoard);
		mTabsAdapter.addTab(mTabHost.newTabSpec(COMMENTS).setIndicator(mViewHotList), ActivityCommunityMeComment.class, mDataHotList);

	}
	 
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}


	/**
	 * Inflates a tab indicator with no parent. The posts tab gets the normal selector background,
	 * the comments tab gets the pressed variant, and any other name keeps the layout's default.
	 */
	private View createTabView(String tabName) {
		View review = LayoutInflater.from(ActivityCommunityMe.this).inflate(R.layout.wz_tab_item_community, null);
		TextView mTextView = (TextView) review.findViewById(R.id.tab_item_community_text);
		if(tabName.equals(POSTS)){
			mTextView.setBackgroundResource(R.drawable.wz_btn_selector_tab_community);
		}else if(tabName.equals(COMMENTS)){
			mTextView.setBackgroundResource(R.drawable.wz_btn_selector_tab_community_press);
		}
		((TextView) review.findViewById(R.id.tab_item_community_text)).setText(tabName);
		return review;
	}
	
}
