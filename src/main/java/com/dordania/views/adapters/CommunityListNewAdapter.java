/*
 * Shows the posts of the new-post screen as cards with a title, date, author view, hot icon, text
 * and image parts, and like and comment counters. setDatas replaces and addDatas appends posts
 * with a refresh, while clearData empties the list without one. getView binds each row and wires
 * three taps: like raises the count on the post at once and undoes it if the request reports
 * failure, comment opens ActivityCommunityCommentList for a result, and the image opens
 * ActivityPicDetail. Like state is stored on the DPost objects, so a recycled row shows it
 * correctly on the next bind.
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
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CommunityCallback;
import com.dordania.direwolf.DireWolf;
import com.dordania.models.DPost;
import com.dordania.models.DPostPart;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.ToastUtils;
import com.dordania.utils.UtilsTime;
import com.dordania.views.activitys.ActivityCommunityCommentList;
import com.dordania.views.activitys.ActivityCommunityListNewPosts;
import com.dordania.views.activitys.ActivityPicDetail;
import com.dordania.views.components.UserCommunityListItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * 新的帖子
 * 
 */
public class CommunityListNewAdapter extends BaseAdapter {
	/** 显示的共赢List */
	private List<DPost> resultList = new ArrayList<DPost>();

	/** 传入具体的activity */
	private ActivityCommunityListNewPosts mContext;

	private boolean isLikeFlag = false;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *          activity
	 */
	public CommunityListNewAdapter(ActivityCommunityListNewPosts context) {
		// The concrete activity is kept because getView uses its getActivity, app field and start
		// methods.
		mContext = context;
	}

	/**
	 * 设置List初始数据
	 * 
	 * @param datas
	 *          List数据
	 */
	public void setDatas(List<DPost> datas) {
		if (null != datas) {
			resultList.clear();
			resultList.addAll(datas);
			notifyDataSetChanged();
		}
	}

	/**
	 * 添加更多数据到列表
	 * 
	 * @param dataList
	 *          List数据
	 */
	public void addDatas(List<DPost> dataList) {
		if (null != dataList) {
			resultList.addAll(dataList);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public DPost getItem(int position) {
		// An index at or past the end yields null instead of an exception; a negative index still
		// throws from get.
		if (position < getCount() && !resultList.isEmpty()) {
			return resultList.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (null == convertView) {
			convertView = LayoutInflater.from(mContext.getActivity()).inflate(
					R.layout.wz_item_community_list_module, null);
			holder = new ViewHolder();
			holder.communityTitle = (TextView) convertView
					.findViewById(R.id.community_list_item_title);
			holder.communityDate = (TextView) convertView
					.findViewById(R.id.community_list_date);
			holder.commentDes = (TextView) convertView
					.findViewById(R.id.community_list_item_des);
			// New rows start with text and image hidden, and the part loop below shows only what
			// the post has.
			holder.commentDes.setVisibility(View.GONE);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.community_list_item_image);
			holder.imageView.setVisibility(View.GONE);
			holder.imageHotFire = (ImageView) convertView
					.findViewById(R.id.community_list_hot_icon);
			holder.mUserCommunityListItemView = (UserCommunityListItemView) convertView
					.findViewById(R.id.community_list_item_view);
			holder.communityAgree = (TextView) convertView
					.findViewById(R.id.community_agree);
			holder.communityComment = (TextView) convertView
					.findViewById(R.id.community_comment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final DPost mData = getItem(position);
		
		// Both branches are needed because recycled rows keep the hot icon state of the post they
		// showed before.
		if (mData.isHot) {
			holder.imageHotFire.setVisibility(View.VISIBLE);
		} else {
			holder.imageHotFire.setVisibility(View.GONE);
		}
		
		
		if (mData.isLike) {
			holder.communityAgree.setSelected(true);
		} else {
			holder.communityAgree.setSelected(false);
		}
		
		final ViewHolder clickHolder = holder;
		// Rewired on every bind and bound to this row's post, so the tap never acts on a post the
		// row no longer shows.
		holder.communityAgree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Without a connection the tap only shows a toast.
				if (DordaNiaApplication
						.getNetworkConnectedState(mContext.getActivity())) {
					// A post already liked ignores the tap, so there is no unlike path here.
					if (!mData.isLike) {
						// The count, selection and text change before the server answers, so 7
						// likes show as 8 straight away.
						mData.likeCount = mData.likeCount + 1;
						clickHolder.communityAgree.setSelected(true);
						clickHolder.communityAgree.setText(String
								.valueOf(mData.likeCount));
						mData.isLike = true;
						
						// Only failure is handled: success leaves the optimistic state as it is
						// and shows no toast.
						mContext.app.getCommunityManager()
						.likePost(mData.postId, mData.isLike)
						.register(new CommunityCallback.Stub() {
									@Override
									public void onFail(String failMsg) {
										// Undoes the change on the post (8 back to 7) and
										// refreshes all rows rather than the captured holder,
										// which may now show another post.
										mData.likeCount = mData.likeCount - 1;
										mData.isLike = false;
										CommunityListNewAdapter.this.notifyDataSetChanged();
										ToastUtils.show(mContext.getActivity(), failMsg);
									}
								});
						
					}
				} else {
					ToastUtils.show(mContext.getActivity(),
							"当前无网络连接，请检查网络！");
				}
			
			}
		});
		holder.communityComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
    			Intent intent = new Intent(mContext.getActivity(),ActivityCommunityCommentList.class).putExtra("POST_ITEM", mData);	
    			// The owner activity receives the result of the comment screen under request code
    			// 403.
    			mContext.startActivityForResult(intent, 403);
			}
		});
		
		
		if (mData.postPartList != null
				&& mData.postPartList.size() != 0) {

			// Every part writes into the same text and image views, and only the first part hides
			// them. E.g. [text only, image only] shows both the text and the image.
			for (final DPostPart postPart : mData.postPartList) {
				
				// 处理文本
				if (!TextUtils.isEmpty(postPart.text)) {
					holder.commentDes.setVisibility(View.VISIBLE);
					holder.commentDes.setText(postPart.text);
				} else if (postPart == mData.postPartList.get(0)) {
					holder.commentDes.setVisibility(View.GONE);
				}

				// 处理图片
				if (!TextUtils.isEmpty(postPart.imageName)) {
					holder.imageView.setVisibility(View.VISIBLE);
					ImageFetcher.loadImageCommunityImage(postPart.imageName,
							holder.imageView);
				} else if (postPart == mData.postPartList.get(0)) {
					holder.imageView.setVisibility(View.GONE);
				}
				
				
				// Set only by a part with an image, so it opens the last image shown.
				if (TextUtils.isEmpty(postPart.imageName)) {
					continue;
				}
				holder.imageView
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The listener keeps the part object, so the name is checked again
								// when the tap happens.
								if (!TextUtils
										.isEmpty(postPart.imageName)) {
									Intent intent = new Intent(
											mContext.getActivity(),
											ActivityPicDetail.class);
									intent.putExtra("communityImageUrl",
											postPart.imageName);
									mContext.startActivity(intent);
								}
							}
						});

			}
		} else {
			// Without parts both views are hidden, clearing any text or image left from a recycled
			// row.
			holder.commentDes.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.GONE);
		}
		
		// A positive count is shown as a number; zero or less shows the label text.
		if (mData.likeCount > 0) {
			holder.communityAgree
			.setText(String.valueOf(mData.likeCount));
		} else {
			holder.communityAgree.setText("点赞");
		}

		if (mData.commentCount > 0) {
			holder.communityComment.setText(String.valueOf(mData.commentCount));
		} else {
			holder.communityComment.setText("评论");
		}

		holder.communityTitle.setText(mData.postTitle);
		holder.communityDate.setText(UtilsTime.getChatTimeDesc(mData.createTime, true));
		
		// The author view and creator id are handed to DireWolf; this adapter fills no user fields
		// itself.
		DireWolf.getInstance().addUserRequest(
				holder.mUserCommunityListItemView, mData.createUserId);

		return convertView;
	}

	/** 清空数据 */
	public void clearData() {
		// No notifyDataSetChanged follows, so the visible rows stay until the owner refreshes the
		// list or sets new data.
		if (null != resultList) {
			resultList.clear();
		}
	}

	class ViewHolder {
		UserCommunityListItemView mUserCommunityListItemView;

		TextView communityTitle;

		TextView communityDate;

		ImageView imageView;

		TextView commentDes;

		ImageView imageHotFire;

		TextView communityAgree;

		TextView communityComment;

	}

}
