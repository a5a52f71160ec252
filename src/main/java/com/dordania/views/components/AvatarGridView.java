/*
 * Grid cell showing a user's avatar and name; setUser fills it from a DUser, and setLastItem turns
 * it into an invite entry whose stored user is a placeholder.
 */
package com.dordania.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.direwolf.DirewolfForUser;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;

public class AvatarGridView extends RelativeLayout implements DirewolfForUser{
	private ImageView avatar;
	private TextView  name;
	
	private DUser mUser;
	
	public AvatarGridView(Context context) {
		this(context,null);
	}

	public AvatarGridView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public AvatarGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		init();
	}

	private void initView(){
		LayoutInflater.from(getContext()).inflate(R.layout.wz_avatar_grid_view, this);
		avatar = (ImageView)findViewById(R.id.grid_avatar);
		name = (TextView)findViewById(R.id.grid_name);
	}
	
	private void init(){
	}

	@Override
	public void setUser(DUser user) {
		mUser = user;
		if (user != null) {
			// The gender value picks loadAvatar's third argument: 0 and 1 each have their own, and
			// any other value shares the one used for a null user.
			if (user.gender == 0) {
				ImageFetcher.loadAvatar(user.avatarUrl, avatar, 411);
			} else if (user.gender == 1) {
				ImageFetcher.loadAvatar(user.avatarUrl, avatar, 412);
			} else {
				ImageFetcher.loadAvatar(user.avatarUrl, avatar, 413);
			}
			name.setText(user.userName);
		}else {
			// A null user still clears the avatar through an empty URL and shows "**", while mUser
			// stays null.
			ImageFetcher.loadAvatar("", avatar, 413);
			name.setText("**");
		}
	}
	
	public void setLastItem(){
		// Cancelling first keeps an avatar load still in flight from replacing the add icon set
		// below.
		ImageFetcher.cancelImageRequest(avatar);
		// getUserData then returns this placeholder, with available set to false, instead of a
		// real user.
		mUser = new DUser();
		mUser.available = false;
		name.setText("邀请新成员");
        avatar.setImageResource(R.drawable.wz_bar_btn_add_0);
	}
	
	public DUser getUserData() {
		return mUser;
	}
}
