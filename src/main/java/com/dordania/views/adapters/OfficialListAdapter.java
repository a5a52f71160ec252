package com.dordania.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DOfficial;
import com.dordania.utils.ImageFetcher;
import com.dordania.views.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Official account rows: avatar and name, in the contact row layout.
 */
public class OfficialListAdapter extends BaseAdapter {

	private Context mContext;
	private List<DOfficial> mDatas = new ArrayList<DOfficial>();

	public OfficialListAdapter(Context context) {
		mContext = context;
	}

	public void setDatas(List<DOfficial> datas) {
		mDatas.clear();
		if (datas != null) {
			mDatas.addAll(datas);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public DOfficial getItem(int position) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_org_list, null);
			holder = new ViewHolder();
			holder.avatar = (RoundedImageView) convertView.findViewById(R.id.org_list_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.org_list_title);
			holder.des = (TextView) convertView.findViewById(R.id.org_list_des);
			holder.arrow = (ImageView) convertView.findViewById(R.id.org_list_arrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DOfficial data = mDatas.get(position);
		ImageFetcher.loadOfficialAvatarImage(data.avatar, holder.avatar);
		holder.name.setText(data.officialName);
		holder.des.setText(data.officialDesc);
		holder.arrow.setVisibility(View.INVISIBLE);
		return convertView;
	}

	class ViewHolder {
		RoundedImageView avatar;
		TextView name, des;
		ImageView arrow;
	}
}
