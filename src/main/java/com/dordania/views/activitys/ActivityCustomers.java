/*
 * Shows the "my customers" screen with a placeholder layout and sets only its page title, in
 * initView rather than initTitle.
 */
package com.dordania.views.activitys;

import android.os.Bundle;

import com.dordania.R;

/**
 * 我的客户
 */
public class ActivityCustomers extends ActivityBase{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_temp_layout);
	}

	@Override
	protected void initTitle() {
		
	}

	@Override
	protected void initView() {
		mPageTitle.setTitleName("我的客户");
	}

	@Override
	protected void init() {
	}
	
}
