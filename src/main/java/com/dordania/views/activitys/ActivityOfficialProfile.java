/*
 * Shows one official account's profile from the DOfficial parcel passed in the "officialData"
 * extra. init relies on initView having bound the views, since it writes the avatar, title, name,
 * function and introduction into them and wires the chat button.
 */
package com.dordania.views.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DOfficial;
import com.dordania.utils.ImageFetcher;

public class ActivityOfficialProfile extends ActivityBase {
	
//===============================Variable declaration===============================
	private ImageView officialProfileAvatar;
	private TextView officialProfileName;
	private TextView txtOfficialFunction;
	private TextView txtOfficialIntrol;
	private TextView btnToOfficialChat;
	
	private DOfficial officialData;
	
//===============================Parent methods===============================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_official_profile);
	}

	@Override
	protected void initTitle() {
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		officialProfileAvatar = (ImageView) findViewById(R.id.official_profile_avatar);
		officialProfileName = (TextView) findViewById(R.id.official_profile_name);
		txtOfficialIntrol = (TextView) findViewById(R.id.txt_official_intro);
		txtOfficialFunction = (TextView) findViewById(R.id.txt_official_function);
		btnToOfficialChat = (TextView) findViewById(R.id.btn_to_official_chat);
	}

	@Override
	protected void init() {
		// The caller must set this extra, because officialData is dereferenced right away with no
		// null check.
		officialData = getIntent().getParcelableExtra("officialData");
		
		ImageFetcher.loadOfficialAvatarImage(officialData.avatar, officialProfileAvatar);
		// The official's name appears both in the page title and in the name view.
		mPageTitle.setTitleName(officialData.officialName);
		officialProfileName.setText(officialData.officialName);
		txtOfficialFunction.setText(officialData.functionDesc);
		txtOfficialIntrol.setText(officialData.officialDesc);
		btnToOfficialChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chat button only closes this screen and returns to the activity that opened
				// it.
				finish();
				
			}
		});
		
	}

}
