/*
 * Shows a list of posts, each row with title, date, hot marker, like and comment counts, the text
 * and image of the post's parts and the author's user view. setDatas replaces the rows and
 * addDatas appends; both ignore null and notify the list. getView binds each row through a
 * ViewHolder kept in the view tag, and sets both states of each toggled view because rows are
 * recycled. Tapping a shown image starts ActivityPicDetail through the owning activity, with the
 * image name as an extra.
 */
package com.dordania.views.adapters;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.direwolf.DireWolf;
import com.dordania.models.DPost;
import com.dordania.models.DPostPart;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.UtilsTime;
import com.dordania.views.activitys.ActivityCommunityMePosts;
import com.dordania.views.activitys.ActivityPicDetail;
import com.dordania.views.components.UserCommunityListItemView;

import java.util.ArrayList;
import java.util.List;

public class CommunityMePostsAdapter extends BaseAdapter {

	private List<DPost> resultList = new ArrayList<DPost>();
	private ActivityCommunityMePosts mContext;

	public CommunityMePostsAdapter(ActivityCommunityMePosts context) {
		mContext = context;
	}

	/**
	 * A null list leaves the current rows in place.
	 */
	public void setDatas(List<DPost> datas) {
		if (datas != null) {
			resultList.clear();
			resultList.addAll(datas);
			notifyDataSetChanged();
		}
	}

	public void addDatas(List<DPost> datas ) {
		if (datas != null) {
			resultList.addAll(datas);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public DPost getItem(int position) {
		// Returns null at or past the end instead of throwing.
		return position >= getCount() || resultList.isEmpty()? null : resultList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			// The holder's views are looked up only when a row is first inflated.
			convertView = LayoutInflater.from(mContext.getActivity()).inflate(R.layout.wz_item_community_list_module, null);

			holder = new ViewHolder();
			holder.communityTitle = (TextView) convertView.findViewById(R.id.community_list_item_title);
			holder.communityDate = (TextView) convertView.findViewById(R.id.community_list_date);
			holder.commentDes = (TextView) convertView.findViewById(R.id.community_list_item_des);
			holder.imageView = (ImageView) convertView.findViewById(R.id.community_list_item_image);
			holder.imageHotFire = (ImageView) convertView.findViewById(R.id.community_list_hot_icon);
			holder.mUserCommunityListItemView = (UserCommunityListItemView) convertView.findViewById(R.id.community_list_item_view);
			holder.communityAgree = (TextView) convertView.findViewById(R.id.community_agree);
			holder.communityComment = (TextView) convertView.findViewById(R.id.community_comment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DPost mData = getItem(position);
		
		// Both branches are needed: without the else, a recycled row would keep the previous
		// post's hot icon.
		if(mData.isHot) {
			holder.imageHotFire.setVisibility(View.VISIBLE);
		}else {
			holder.imageHotFire.setVisibility(View.GONE);
		}
		
		// The selected state marks a liked post and is reset on each bind for recycled rows.
		if (mData.isLike ){
			holder.communityAgree.setSelected(true);
		}else{
			holder.communityAgree.setSelected(false);
		}
		// With no parts, both the text and the image are hidden.
		if (mData.postPartList != null && mData.postPartList.size() != 0) {
			// Every part writes the same text and image views. Only the first part hides them, so a
			// later part never hides what an earlier part showed.
			for (final DPostPart postPart : mData.postPartList){
				// Example: for parts [text "a" with no image, no text with image "x"], the first
				// part shows "a" and hides the image, and the second leaves "a", shows "x" and
				// sets the listener. With two text parts, the last one's text stays.
				if(!TextUtils.isEmpty(postPart.text)) {
					holder.commentDes.setVisibility(View.VISIBLE);
					holder.commentDes.setText(postPart.text);
				}else if(postPart == mData.postPartList.get(0)) {
					holder.commentDes.setVisibility(View.GONE);
				}
				if(!TextUtils.isEmpty(postPart.imageName)) {
					holder.imageView.setVisibility(View.VISIBLE);
					ImageFetcher.loadImageCommunityImage(postPart.imageName , holder.imageView);
				}else if(postPart == mData.postPartList.get(0)) {
					holder.imageView.setVisibility(View.GONE);
				}
				
				// A part without an image keeps the listener of the part whose image shows.
				if(TextUtils.isEmpty(postPart.imageName)) {
					continue;
				}
		        // The listener is set again on each bind of a post with an image, so a recycled row
		        // opens this post's image. postPart is final so the click handler can capture it.
		        holder.imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The image name is checked again when clicked and is passed under the
						// "communityImageUrl" key.
						if(!TextUtils.isEmpty(postPart.imageName)) {
							Intent intent = new Intent(mContext.getActivity(), ActivityPicDetail.class);
							intent.putExtra("communityImageUrl", postPart.imageName);
							mContext.startActivity(intent);
						}
					}
				});
			}
		}else {
			holder.commentDes.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.GONE);
		}
		// A count of zero or less shows a word label instead of a number; the comment count below
		// works the same way.
		if (mData.likeCount > 0){
			holder.communityAgree.setText(String.valueOf(mData.likeCount));
		}else {
			holder.communityAgree.setText("点赞");
		}
		if (mData.commentCount > 0){
			holder.communityComment.setText(String.valueOf(mData.commentCount));
		}else {
			holder.communityComment.setText("评论");
		}
		holder.communityTitle.setText(mData.postTitle);
		holder.communityDate.setText(UtilsTime.getChatTimeDesc(mData.createTime, true));
		
		// Passes the row's user view and the post creator's id to DireWolf on each bind.
		DireWolf.getInstance().addUserRequest(holder.mUserCommunityListItemView, mData.createUserId);
		return convertView;
	}

	class ViewHolder {
		TextView communityTitle;
		TextView communityDate;
		TextView commentDes;
		ImageView imageView;
		ImageView imageHotFire;
		UserCommunityListItemView mUserCommunityListItemView;
		TextView communityAgree;
		TextView communityComment;
	}
}
