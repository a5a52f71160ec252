/*
 * Inflates a card layout with a rounded avatar, name and position text into itself, and fills them
 * from a DUser in setUser. Every constructor runs initView, so the three views are found before
 * setUser can use them.
 */
package com.dordania.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.direwolf.DirewolfForUser;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.views.roundedimageview.RoundedImageView;

public class UserCardView extends RelativeLayout implements DirewolfForUser {

	private RoundedImageView mAvatar;
	private TextView mName;
	private TextView mPosition;
	
	
	public UserCardView(Context context) {
		super(context);
		initView(context);
	}

	public UserCardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UserCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.wz_item_user_card, this);
		
		mAvatar = (RoundedImageView)findViewById(R.id.item_user_card_avatar);
		mName = (TextView)findViewById(R.id.item_user_card_name);
		mPosition = (TextView)findViewById(R.id.item_user_card_position);
	}

	@Override
	public void setUser(DUser user) {
		// A null user leaves the card unchanged. Gender 0, gender 1 and any other value each pass
		// a different third argument to loadAvatar.
		if (user != null) {
			if (user.gender == 0) {
				ImageFetcher.loadAvatar(user.avatarUrl, mAvatar, 411);
			} else if (user.gender == 1) {
				ImageFetcher.loadAvatar(user.avatarUrl, mAvatar, 412);
			} else {
				ImageFetcher.loadAvatar(user.avatarUrl, mAvatar, 413);
			}

			mName.setText(user.userName);
			mPosition.setText(user.getOrgPos());
		}
	}

}
