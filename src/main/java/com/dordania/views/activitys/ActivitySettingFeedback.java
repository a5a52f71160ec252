/*
 * Hosts the feedback library's FeedbackFragment for the conversation id passed in the
 * conversation_id extra, under a title bar whose back button finishes the activity.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.umeng.fb.fragment.FeedbackFragment;
import com.dordania.R;
import com.dordania.views.components.PageTitleView;

public class ActivitySettingFeedback extends FragmentActivity
{
	private FeedbackFragment mFeedbackFragment;
	protected PageTitleView mPageTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wz_activity_main_feedback);
		
		initView();
		
		// On first creation the fragment is built and added. After recreation the fragment manager
		// has already restored it, so it is looked up by container id to avoid adding a second
		// copy.
		if (savedInstanceState == null)
		{
			String conversaionId = getIntent().getStringExtra("conversation_id");
			mFeedbackFragment = FeedbackFragment.newInstance(conversaionId);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, mFeedbackFragment).commit();
		}
		else
		{
			mFeedbackFragment = (FeedbackFragment)getSupportFragmentManager()
					.findFragmentById(R.id.container);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// An intent sent to the running activity refreshes the existing conversation instead of
		// rebuilding the fragment.
		mFeedbackFragment.refresh();
	}
	
	private void initView()
	{
		mPageTitle = (PageTitleView)findViewById(R.id.page_title);
		mPageTitle.setVisibility(View.VISIBLE);
		mPageTitle.setBackListener(new PageTitleView.IClick() {
			@Override
			public void onClick() {
				finish();
			}
		});
		mPageTitle.setTitleName("意见反馈");
		mPageTitle.hideMoreBtn();
	}
}
