/*
 * Splash screen that waits one second, then opens the main screen when a stored session key is
 * non-empty and the stored user id is positive, and otherwise opens the login screen.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.dordania.R;
import com.dordania.utils.WZLog;

import java.util.Timer;
import java.util.TimerTask;

public class ActivitySplash extends ActivityBase 
{
	private Timer splashTimer = new Timer();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_splash);
		MobclickAgent.updateOnlineConfig(this);
		
		// Read once on the main thread and captured as finals for the timer task.
		final String key = app.getUserInfoSharedPre().getString("user_info_session_key", "");
		final long userId = app.getUserInfoSharedPre().getLong("user_info_user_id", 0L);	
		// The account is loaded only when the database helper exists.
		if (app.getSQLiteHelper() != null) {
			app.getAccountManager().getAccount();
		}

		// The task runs on the Timer's background thread. Each branch starts an activity and
		// finishes this one from that thread.
		splashTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				boolean keyValid = !TextUtils.isEmpty(key) && userId > 0;
				
				if (!keyValid) {
					toLoginPage();
				} else {	
					if (userId != 0L) {
						startMainPage();
					} else {
						toLoginPage();
					}
				}
			}
		}, 1000);		
	}

	@Override
	protected void initView() {
		
	}

	@Override
	protected void init() {

	}
	
	private void toLoginPage() {
		Intent intent = new Intent(this.getApplicationContext(), ActivityLogin.class);
		this.startActivity(intent);
		finish();
	}
	
	@Override
	public void onDestroy() {
		WZLog.d(TAG, "SplashView on Destroy");
		// Cancelling the timer drops the pending navigation if the splash closes before the second
		// has passed.
		splashTimer.cancel();
		super.onDestroy();
	}

	private void startMainPage() {
		Intent startMainPage = new Intent(this.getApplicationContext(), FragmentActivityMain.class);
		this.startActivity(startMainPage);
		finish();
	}
}
