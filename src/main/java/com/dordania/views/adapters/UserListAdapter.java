/*
 * Shows a list of DUser entries, one row each with an avatar, name, description, position and
 * gender icon. setDatas swaps in a new list and refreshes the view. getView binds each new or
 * reused row through its ViewHolder.
 */
package com.dordania.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.views.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Stays empty until setDatas is called, so no rows show at first.
	 */
	private List<DUser> mDatas = new ArrayList<DUser>();

	public UserListAdapter(Context context) {
		mContext = context;
	}

	public void setDatas(List<DUser> datas) {
		// A null list is ignored and the current rows stay.
		if (datas == null) {
			return;
		}
		// The caller's list is kept by reference, so later changes the caller makes to it reach
		// the rows, but only after notifyDataSetChanged runs again.
		mDatas = datas;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public DUser getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_org_list, null);

			viewHolder = new ViewHolder();
			viewHolder.viewItemBg = convertView.findViewById(R.id.org_list_bg);
			viewHolder.imgOrgAvatar = (RoundedImageView) convertView.findViewById(R.id.org_list_avatar);
			viewHolder.txtOrgTitle = (TextView) convertView.findViewById(R.id.org_list_title);
			viewHolder.txtOrgDes = (TextView) convertView.findViewById(R.id.org_list_des);
			viewHolder.imgOrgArrow = (ImageView) convertView.findViewById(R.id.org_list_arrow);
			viewHolder.imgOrgGender = (ImageView) convertView.findViewById(R.id.org_list_icon_gender);
			viewHolder.txtOrgPostion = (TextView) convertView.findViewById(R.id.org_list_position);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final DUser data = mDatas.get(position);
		// The arrow is hidden and the gender icon and position are shown on every bind, so a
		// reused row takes on these settings again.
		viewHolder.imgOrgArrow.setVisibility(View.INVISIBLE);
		viewHolder.imgOrgGender.setVisibility(View.VISIBLE);
		viewHolder.txtOrgPostion.setVisibility(View.VISIBLE);
		// Gender 0 loads with 411; any other value loads with 412, matching the female icon below.
		if (data.gender == 0) {
			ImageFetcher.loadAvatar(data.avatarUrl, viewHolder.imgOrgAvatar, 411);
		} else {
			ImageFetcher.loadAvatar(data.avatarUrl, viewHolder.imgOrgAvatar, 412);
		}

		viewHolder.txtOrgTitle.setText(data.userName);
		viewHolder.txtOrgDes.setText(data.orgDes);
		viewHolder.txtOrgPostion.setText(data.position);

		// The gender icon uses the same split as the avatar: 0 shows the male icon and any other
		// value shows the female one.
		if (data.gender == 0) {
			viewHolder.imgOrgGender.setImageResource(R.drawable.wz_icon_male);
		} else {
			viewHolder.imgOrgGender.setImageResource(R.drawable.wz_icon_female);
		}

		return convertView;
	}

	class ViewHolder {

		View viewItemBg;
		RoundedImageView imgOrgAvatar;
		TextView txtOrgTitle, txtOrgDes, txtOrgPostion;
		ImageView imgOrgArrow, imgOrgGender;
	}
}
