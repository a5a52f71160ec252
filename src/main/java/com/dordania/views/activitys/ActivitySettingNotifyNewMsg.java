/*
 * Screen for the new-message notification switch and the daily notification hours. The switch and
 * hour range are read from app preferences, with defaults of on and 7 to 21. Toggling the switch
 * writes it back at once, and the time row shows only while notifications are on. The time row
 * opens ActivityNotifyTime, and the hours it returns are shown here.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordania.R;

public class ActivitySettingNotifyNewMsg extends ActivityBase
{
	private RelativeLayout mBtnSelectTime;
	private RelativeLayout mBtnNewMsgNotify;
	private TextView notifyTimeValue;
	private ImageView mNotifyIV;
	
	private boolean notifyOpen = false;
	private int notifyTimeStart = 0;
	private int notifyTimeEnd = 0;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_setting_notify_newmsg);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName(this.getString(R.string.wz_setting_notification_new_msg));
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		mBtnSelectTime = (RelativeLayout)findViewById(R.id.rl_notification_time);
		mBtnNewMsgNotify = (RelativeLayout)findViewById(R.id.setting_notify_panel);
		notifyTimeValue = (TextView)findViewById(R.id.tv_notifytime_value);
		mNotifyIV = (ImageView)findViewById(R.id.iv_notification);
	}

	@Override
	protected void init() {
		//新消息通知
		notifyOpen = app.getAppInfoSharedPre().getBoolean("notify", true);
		setNotifyPanel();
		
		//通知时间范围处理
		notifyTimeStart = app.getAppInfoSharedPre().getInt("notifyTimeStart", 7);
		notifyTimeEnd = app.getAppInfoSharedPre().getInt("notifyTimeEnd", 21);
		setNotifyTimePanel();
		
		mBtnSelectTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(ActivitySettingNotifyNewMsg.this, ActivityNotifyTime.class);
				
				startActivityForResult(intent, 1);
			}
		});
	}
    
	//回到本页面更新通知范围
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned data is applied without checking requestCode or resultCode. This screen
		// only displays the new range; ActivityNotifyTime has written it to preferences.
		if(data != null){
			notifyTimeStart = data.getIntExtra("timeBegin", 7);
			notifyTimeEnd = data.getIntExtra("timeEnd", 21);
			setNotifyTimePanel();
		}    				
	}
 
	private void setNotifyPanel(){
		if (notifyOpen) {
			mBtnSelectTime.setVisibility(View.VISIBLE);
		} else{
			mBtnSelectTime.setVisibility(View.GONE);
		} 
		
		changeCheckBoxBackground(mNotifyIV, notifyOpen);	
		
		// The listener is attached here, so setNotifyPanel should run once. Each click flips
		// notifyOpen, updates the time row and icon, and commits the value synchronously.
		mBtnNewMsgNotify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				notifyOpen = !notifyOpen;
				if (notifyOpen) {
					mBtnSelectTime.setVisibility(View.VISIBLE);
				} else{
					mBtnSelectTime.setVisibility(View.GONE);
				}				
				
				changeCheckBoxBackground(mNotifyIV, notifyOpen);
				app.getAppInfoSharedPre().edit().putBoolean("notify", notifyOpen).commit();
			}
		});
	}
 
	/**
	 * Hours are whole numbers. Start before end shows a same-day range (7, 21 gives 7:00~21:00).
	 * Start after end wraps to the next day (22, 6 gives 22:00~次日6:00). Equal hours show 无.
	 */
	private void setNotifyTimePanel(){
		if (notifyTimeStart < notifyTimeEnd) {
			notifyTimeValue.setText(notifyTimeStart+":00~"+notifyTimeEnd+":00");
		} else if (notifyTimeStart > notifyTimeEnd) {
			notifyTimeValue.setText(notifyTimeStart+":00~次日"+notifyTimeEnd+":00");
		} else {
			notifyTimeValue.setText("无");
		}
	}
	
	/**
	 * The activated state gives the icon its on or off look.
	 */
	private void changeCheckBoxBackground(ImageView view, boolean value){
		if (value) {
			view.setActivated(true);
		} else {
			view.setActivated(false);
		}
	}
}
