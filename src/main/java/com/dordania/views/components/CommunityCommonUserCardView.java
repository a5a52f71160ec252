/*
 * User card for community posts showing avatar, name, position, floor number and post date.
 * setUser fills the avatar, name and position from a DUser and keeps the user, and tapping the
 * avatar then opens ActivityProfile for that user. setFloorInfo and setDateInfo fill the remaining
 * fields separately. initViewLayout is protected, so a subclass can inflate another layout but
 * must bind the same child views that setUser writes to.
 */
package com.dordania.views.components;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.direwolf.DirewolfForUser;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.views.activitys.ActivityProfile;
import com.dordania.views.roundedimageview.RoundedImageView;

public class CommunityCommonUserCardView extends RelativeLayout implements DirewolfForUser{

	protected RoundedImageView mAvatar = null;
	// 用户名
	protected TextView userName = null;
	
	// 岗位信息
	protected TextView postInfo = null;
	
	// 第几楼
	protected TextView floorInfo = null;
	
	// 用户数据
	protected DUser mDUser = null;
	
	// 发表时间
	protected TextView dateInfo = null;
	
	/**
	 * This constructor delegates to the two-argument constructor, so the layout is inflated
	 * and the child views are set.
	 */
	public CommunityCommonUserCardView(Context context) {
		this(context, null);
	}

	public CommunityCommonUserCardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CommunityCommonUserCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Called from the constructor, so an override runs before the subclass's own field
		// initializers.
		initViewLayout(context);
	}
	
	protected void initViewLayout(Context context){
		LayoutInflater.from(context).inflate(R.layout.wz_common_user_info, this, true);
		mAvatar = (RoundedImageView)findViewById(R.id.wz_community_common_avatar_icon);
		
		// 设置头像点击事件
		mAvatar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				goToProfileCenter();
			}
		});
		userName = (TextView)findViewById(R.id.wz_community_common_user_name);
		postInfo = (TextView)findViewById(R.id.wz_community_common_post_info);
		floorInfo = (TextView)findViewById(R.id.wz_community_common_floor_info);
		dateInfo = (TextView)findViewById(R.id.wz_community_common_date_info);
	}

	@Override
	public void setUser(DUser user) {
		// A null user is ignored: the previous user, texts and avatar stay, and the avatar tap
		// still opens the earlier profile.
		if(null != user){
			mDUser = user;
			// The gender value picks loadAvatar's third argument: 0 and 1 each have their own, and
			// any other value shares one.
			if (user.gender == 0) {
				ImageFetcher.loadAvatar(user.avatarUrl, mAvatar, 411);
			} else if (user.gender == 1) {
				ImageFetcher.loadAvatar(user.avatarUrl, mAvatar, 412);
			} else {
				ImageFetcher.loadAvatar(user.avatarUrl, mAvatar, 413);
			}
			userName.setText(user.userName);
			postInfo.setText(user.position);
		}
	}
	
	/**
	 * 设置楼层信息
	 * @param floor
	 */
	public void setFloorInfo(int floor){
		floorInfo.setVisibility(View.VISIBLE);
		// The floor view is made visible here, and the number gets 楼 appended, so 3 shows as "3楼".
		floorInfo.setText(floor+"楼");
	}
	
	/**
	 * 设置发帖日期
	 * @param date
	 */
	public void setDateInfo(String date){
		dateInfo.setText(date);
	}

	/**
	 * 跳转到用户资料中心
	 */
	protected void goToProfileCenter() {
		// Taps before any setUser do nothing.
		if(null != mDUser){
			Intent intent = new Intent(getContext(), ActivityProfile.class);
			intent.putExtra("userId", mDUser.userId);
			intent.putExtra("userData", mDUser);
			// NEW_TASK lets the profile start even when the context is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
	}
}
