package com.dordania.views.components;

import android.content.Context;

import com.dordania.models.DUser;

/**
 * An AvatarGridView built in code, read back by getUser.
 */
public class AvatarView extends AvatarGridView {

	public AvatarView(Context context) {
		super(context);
	}

	public DUser getUser() {
		return getUserData();
	}
}
