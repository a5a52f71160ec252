/*
 * Shows the user's name and avatar, the community name with a new-message badge, and three panels
 * that open the profile, settings and community screens. The fragment listens to the application's
 * community manager from onCreate until onDestroy, so communityStateChange can refresh the name
 * and badge, even before any view exists. onCreateView binds the views and reads the manager's
 * current state, then asks DireWolf for the user, whose reply arrives through setUser.
 */
package com.dordania.views.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.direwolf.DireWolf;
import com.dordania.direwolf.DirewolfForUser;
import com.dordania.managers.CommunityManager;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.views.activitys.ActivityCommunity;
import com.dordania.views.activitys.ActivityProfile;
import com.dordania.views.activitys.ActivitySetting;
import com.dordania.views.roundedimageview.RoundedImageView;

import java.util.HashMap;

public class FragmentMine extends Fragment implements DirewolfForUser, View.OnClickListener,CommunityManager.CommunityStateChangeListener{

	private TextView mUserName;
	private RoundedImageView mAvatar;
	private View mProfilePanel;
	private View mSettingPanel;
	private View mCommunityPanel;
	private DordaNiaApplication app;
	
	/**
	 * Stays null until setUser runs, so taps on the profile panel do nothing until then.
	 */
	private DUser mUser;
	private TextView mNewMsgTips;
	
	/**
	 * Label shown before the manager's name is read; communityStateChange may overwrite it before
	 * the view is inflated.
	 */
	private String mCommunityNameTxt = "社区";
	private TextView mCommunityNameView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DordaNiaApplication) getActivity().getApplication();
		// Registered before the views exist, which is why communityStateChange null-checks both
		// views.
		app.getCommunityManager().registerNewCountChangeListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.wz_fragment_person_center, container,false);
		mUserName = (TextView) rootView.findViewById(R.id.person_center_user_name);
		mAvatar = (RoundedImageView) rootView.findViewById(R.id.person_center_avatar);
		mProfilePanel = rootView.findViewById(R.id.person_center_profile_panel);
		mProfilePanel.setOnClickListener(this);

		mCommunityPanel = rootView.findViewById(R.id.person_center_community_panel);
		mCommunityPanel.setOnClickListener(this);
		
		mCommunityNameView = (TextView) rootView.findViewById(R.id.mine_community_name);
		mCommunityNameView.setText(mCommunityNameTxt);
		
		
		mSettingPanel = rootView.findViewById(R.id.person_center_setting_panel);
		mSettingPanel.setOnClickListener(this);
		
		mNewMsgTips = (TextView) rootView.findViewById(R.id.community_new_msg_tips);
		if(app.getCommunityManager().getNewCount() > 0){
			mNewMsgTips.setVisibility(View.VISIBLE);
		}else{
			mNewMsgTips.setVisibility(View.GONE);
		}
		
		// Replaces the text set above with the manager's current name, so the view starts in sync
		// even if no change event has arrived.
		mCommunityNameTxt = app.getCommunityManager().getCommunityName();
		if(mCommunityNameView != null){
			mCommunityNameView.setText(mCommunityNameTxt);
		}
	
		// Issued last so that setUser, which writes to mUserName and mAvatar without null checks,
		// finds them bound.
		DireWolf.getInstance().addUserRequest(this, app.getUserId_2());
		return rootView;
	}

	@Override
	public void setUser(DUser user) {
		this.mUser = user;
		mUserName.setText(user.userName);
		// Gender 0, gender 1 and any other value each pass a different third argument to
		// loadAvatar; for example, gender 2 takes the last branch.
		if (user.gender == 0) {
			ImageFetcher.loadAvatar(user.avatarUrl, mAvatar, 411);
		} else if (user.gender == 1) {
			ImageFetcher.loadAvatar(user.avatarUrl, mAvatar, 412);
		} else {
			ImageFetcher.loadAvatar(user.avatarUrl, mAvatar, 413);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mProfilePanel && mUser != null) {
			Intent intent = new Intent(getActivity().getApplicationContext(), ActivityProfile.class);
			intent.putExtra("userId", mUser.userId);
			intent.putExtra("userData", mUser);
			getActivity().startActivity(intent);
		} else if (v == mSettingPanel) {
			Intent intent = new Intent(getActivity().getApplicationContext(), ActivitySetting.class);
			getActivity().startActivity(intent);
		} else if (v == mCommunityPanel){
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("Community", "访问社区");
			MobclickAgent.onEvent(getActivity().getApplicationContext(),"Community", map);
			
			Intent intent = new Intent(getActivity().getApplicationContext(), ActivityCommunity.class);
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void communityStateChange(String communityName, int newCount) {
		mCommunityNameTxt = communityName;
		if(mCommunityNameView != null){
			mCommunityNameView.setText(mCommunityNameTxt);
		}
		if(mNewMsgTips != null){
			// Reads the count from the manager instead of the newCount argument; a count above
			// zero shows the badge, and zero or less hides it.
			if(app.getCommunityManager().getNewCount() > 0){
				mNewMsgTips.setVisibility(View.VISIBLE);
			}else{
				mNewMsgTips.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Matches the registration in onCreate so the manager stops calling into a destroyed
		// fragment.
		app.getCommunityManager().unregisterNewCountChangeListener(this);
		super.onDestroy();
	}
}
