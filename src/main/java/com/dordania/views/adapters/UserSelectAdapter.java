package com.dordania.views.adapters;

import android.content.Context;

import com.dordania.models.DUser;

import java.util.List;

/**
 * Contact rows to pick one user from; the rows of UserListAdapter.
 */
public class UserSelectAdapter extends UserListAdapter {

	public UserSelectAdapter(Context context) {
		super(context);
	}

	public void setData(List<DUser> datas) {
		setDatas(datas);
	}
}
