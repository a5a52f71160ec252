/*
 * Feeds a grid of user ids plus one trailing item, with each cell drawn by an AvatarGridView.
 * setDatas copies the given ids and appends -1 as a marker. getView draws that marker with
 * setLastItem and passes every other id, together with the cell's view, to DireWolf's
 * addUserRequest.
 */
package com.dordania.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dordania.R;
import com.dordania.direwolf.DireWolf;
import com.dordania.views.components.AvatarGridView;

import java.util.ArrayList;
import java.util.List;

public class UserGridAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Stays empty until setDatas is called, so the grid shows no cells at first, not even the
	 * trailing one.
	 */
	private List<Long> mDatas = new ArrayList<Long>();

	public UserGridAdapter(Context context) {
		this.mContext = context;
	}

	public void setDatas(List<Long> list) {
		// A null list leaves the current items in place.
		if (list == null) {
			return;
		}
		mDatas.clear();
		mDatas.addAll(list);
		// -1 marks the trailing extra grid item
		mDatas.add(-1l);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Long getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_avatar_grid, null);
			holder = new ViewHolder();
			holder.avatarGrid = (AvatarGridView) convertView.findViewById(R.id.avatar_grid_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Long data = getItem(position);
		// The Long is unboxed for this test, so a real id equal to -1 would also be drawn as the
		// last item.
		if (data == -1l) {
			holder.avatarGrid.setLastItem();
		} else {
			DireWolf.getInstance().addUserRequest(holder.avatarGrid, data);
		}

		return convertView;
	}

	private class ViewHolder {
		AvatarGridView avatarGrid;
	}

}
