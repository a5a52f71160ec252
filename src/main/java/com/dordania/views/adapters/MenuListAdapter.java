package com.dordania.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DMenuInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a drop-down menu, each showing its menuName.
 */
public class MenuListAdapter extends BaseAdapter {

	private Context mContext;
	private List<DMenuInfo> mDatas = new ArrayList<DMenuInfo>();

	public MenuListAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * Replaces the entries; a null list is ignored.
	 */
	public void setData(List<DMenuInfo> list) {
		if (list == null) {
			return;
		}
		mDatas.clear();
		mDatas.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public DMenuInfo getItem(int position) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_menu_list, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.menu_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(getItem(position).menuName);
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
	}
}
