/*
 * Base activity that gives every screen a shared lifecycle. The two-argument onCreate sets the
 * layout, wires the optional title bar, then runs initTitle, initView and init in that order. Both
 * onCreate variants register a local broadcast receiver that calls onUserDisable, which finishes
 * the activity by default. onResume and onPause report to the Umeng analytics agent and record
 * whether the app is in the foreground.
 */
package com.dordania.views.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.utils.WZLog;
import com.dordania.views.components.PageTitleView;

public abstract class ActivityBase extends FragmentActivity {

	protected String TAG = this.getClass().getSimpleName();

	protected PageTitleView mPageTitle;
	
	protected DordaNiaApplication app;

	/**
	 * This calls the framework onCreate directly rather than the one-argument overload, so the
	 * receiver is registered only once here.
	 */
	protected void onCreate(Bundle savedInstanceState, int layoutResID) {
		super.onCreate(savedInstanceState);
		// app must be set before onDeal, which reads it to reach the application context.
		app = (DordaNiaApplication) getApplication();
		setContentView(layoutResID);
		includePageTitle();
		initTitle();
		initView();
		init();
		//离职处理
		onDeal();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DordaNiaApplication) getApplication();
		onDeal();
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		app.setIsFront(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		app.setIsFront(false);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver that onDeal registered, so the destroyed activity is no longer
		// called on a disable broadcast.
		LocalBroadcastManager.getInstance(app.getApplicationContext())
				.unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	protected void includePageTitle() {
		// This is null when the layout has no page_title view; the title bar then stays unwired.
		mPageTitle = (PageTitleView) findViewById(R.id.page_title);
		if (mPageTitle != null) {
			mPageTitle.setVisibility(View.VISIBLE);
			mPageTitle.setBackListener(new PageTitleView.IClick() {
				@Override
				public void onClick() {
					onClickBack();
				}
			});

			mPageTitle.setMoreListener(new PageTitleView.IClick() {
				@Override
				public void onClick() {
					onClickMore();
				}
			});
		}
	}

	protected void initTitle() {

	}

	protected void onClickBack() {
		finish();
	}

	protected void onClickMore() {

	}

	protected abstract void init();

	/** setContentView 之后开始执行 */
	protected abstract void initView();

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this action is in the filter, so the check mainly guards against a null intent.
			if (intent != null
					&& intent.getAction().equals("local_broadcast_user_disable")) {
				WZLog.d("离职登录");
				onUserDisable();
			}
		}
	};

	private void onDeal() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("local_broadcast_user_disable");
		LocalBroadcastManager.getInstance(app.getApplicationContext())
				.registerReceiver(mReceiver, intentFilter);
	}

	/** 当用户被离职调用的方法 */
	protected void onUserDisable() {
		finish();
	}
}
