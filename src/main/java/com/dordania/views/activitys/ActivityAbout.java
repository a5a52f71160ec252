/*
 * Shows the app name with its version from UtilsOSInfo, and opens ActivityStatement when the help
 * text is tapped.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.utils.UtilsOSInfo;

public class ActivityAbout extends ActivityBase {

	private TextView mVersionName;
	private TextView mHelp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_about);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName(getString(R.string.wz_about));
		// The page has no title action, so the "more" button is hidden.
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		mVersionName = (TextView) findViewById(R.id.wz_version);
		mHelp = (TextView) findViewById(R.id.wz_about_help);
		
	}

	@Override
	protected void init() {
		String appName = getString(R.string.app_name);
		String version = UtilsOSInfo.getVersion(app.getApplicationContext());
		// The name and version are joined by a full-width colon to form a single line of text.
		mVersionName.setText(appName+"："+version);
		
		mHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),ActivityStatement.class));
			}
		});
	}

}
