package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.dordania.R;

/**
 * Picks the start and end hour of the new-message notification window. "确定" keeps them in
 * app_info under notifyTimeStart/notifyTimeEnd, which DordaNiaApplication.notifyAvailable reads,
 * and returns them as int extras timeBegin/timeEnd; back returns nothing.
 */
public class ActivityNotifyTime extends ActivityBase {

	private NumberPicker mBegin;
	private NumberPicker mEnd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_notify_time);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("通知时段");
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		mBegin = (NumberPicker) findViewById(R.id.notify_time_begin);
		mEnd = (NumberPicker) findViewById(R.id.notify_time_end);
		findViewById(R.id.notify_time_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirm();
			}
		});
	}

	@Override
	protected void init() {
		String[] hours = new String[24];
		for (int i = 0; i < 24; i++) {
			hours[i] = i + ":00";
		}
		setupPicker(mBegin, hours, app.getAppInfoSharedPre().getInt("notifyTimeStart", 7));
		setupPicker(mEnd, hours, app.getAppInfoSharedPre().getInt("notifyTimeEnd", 21));
	}

	private void setupPicker(NumberPicker picker, String[] hours, int value) {
		picker.setMinValue(0);
		picker.setMaxValue(23);
		picker.setDisplayedValues(hours);
		picker.setValue(value);
	}

	private void onConfirm() {
		int begin = mBegin.getValue();
		int end = mEnd.getValue();
		app.getAppInfoSharedPre().edit().putInt("notifyTimeStart", begin)
				.putInt("notifyTimeEnd", end).commit();
		Intent data = new Intent();
		data.putExtra("timeBegin", begin);
		data.putExtra("timeEnd", end);
		setResult(RESULT_OK, data);
		finish();
	}
}
