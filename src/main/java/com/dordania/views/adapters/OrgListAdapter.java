/*
 * Shows an organisation list in which each DOrganization row is drawn either as a team or as a
 * user. getView picks the form by whether data.team is set. A team row gets the default group
 * image, the team's name and description and a visible arrow. A user row gets a loaded avatar,
 * name, description, position and gender icon. setDatas replaces the whole list and redraws.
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
import com.dordania.models.DOrganization;
import com.dordania.utils.ImageFetcher;
import com.dordania.views.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class OrgListAdapter extends BaseAdapter{
	
	private Context mContext ;
	/**
	 * Starts empty. After setDatas it is the caller's own list object, not a copy, so later
	 * changes to that list show up here.
	 */
	private List<DOrganization> mDatas = new ArrayList<DOrganization>();
	
	public OrgListAdapter(Context context) {
		this.mContext = context ;
	}
	
	public void setDatas(List<DOrganization> datas) {
		// Because of this check, this method cannot clear the list.
		if(datas != null && !datas.isEmpty()){//为空则不更新
			this.mDatas = datas ;
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null ;
		
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_org_list, null);
			viewHolder = new ViewHolder();
			viewHolder.viewItemBg = convertView.findViewById(R.id.org_list_bg);
			viewHolder.imgOrgAvatar = (RoundedImageView) convertView.findViewById(R.id.org_list_avatar);
			viewHolder.txtOrgTitle = (TextView) convertView.findViewById(R.id.org_list_title);
			viewHolder.txtOrgDes = (TextView) convertView.findViewById(R.id.org_list_des);
			viewHolder.imgOrgArrow = (ImageView) convertView.findViewById(R.id.org_list_arrow);
			viewHolder.imgOrgGender = (ImageView) convertView.findViewById(R.id.org_list_icon_gender);
			viewHolder.txtOrgPostion = (TextView)convertView.findViewById(R.id.org_list_position);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		DOrganization data = mDatas.get(position);
		
		// A row with a team is drawn as a group; otherwise data.user is read and must not be null.
		if(data.team != null){
			viewHolder.imgOrgAvatar.setImageResource(R.drawable.wz_default_face_group);//不加载网络图片，直接设置 圆形图片
			viewHolder.txtOrgTitle.setText(data.team.teamName);
			viewHolder.txtOrgDes.setText(data.team.orgDes);
			viewHolder.imgOrgArrow.setVisibility(View.VISIBLE);
			viewHolder.imgOrgGender.setVisibility(View.GONE);
			viewHolder.txtOrgPostion.setVisibility(View.GONE);
		}else{
			// INVISIBLE keeps the arrow's space in the layout, unlike the GONE used for the gender
			// icon and position in the team branch.
			viewHolder.imgOrgArrow.setVisibility(View.INVISIBLE);
			viewHolder.imgOrgGender.setVisibility(View.VISIBLE);
			viewHolder.txtOrgPostion.setVisibility(View.VISIBLE);
			//设置头像
			if(data.user.gender == 0){
				ImageFetcher.loadAvatar(data.user.avatarUrl, viewHolder.imgOrgAvatar, 411);
			}else if(data.user.gender == 1){
				ImageFetcher.loadAvatar(data.user.avatarUrl, viewHolder.imgOrgAvatar, 412);
			}else{
				ImageFetcher.loadAvatar(data.user.avatarUrl, viewHolder.imgOrgAvatar, 413);
			}
			//设置其他信息
			viewHolder.txtOrgTitle.setText(data.user.userName);
			viewHolder.txtOrgDes.setText(data.user.orgDes);
			viewHolder.txtOrgPostion.setText(data.user.position);//职位
			
			// Only gender 0 gets the male icon; 1 and any other value show the female icon.
			if(data.user.gender == 0){
				viewHolder.imgOrgGender.setImageResource(R.drawable.wz_icon_male);
			}else{
				viewHolder.imgOrgGender.setImageResource(R.drawable.wz_icon_female);
			}
		}
		
		return convertView ;
	}
	
	class ViewHolder {
		View viewItemBg;
		RoundedImageView imgOrgAvatar ;
		TextView  txtOrgTitle;
		TextView txtOrgDes;
		ImageView imgOrgArrow ;
		ImageView imgOrgGender;
		TextView txtOrgPostion;
	}

}
