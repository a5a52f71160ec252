/*
 * Shows the posts of the hot-post screen as cards with a title, date, author view, hot icon, text
 * and image parts, and like and comment counters. The owner fills the list with setDatas or
 * addDatas, or empties it with clearData, which unlike the other two does not call
 * notifyDataSetChanged. getView binds each row and wires three taps: like updates the post at once
 * and rolls back if the like request fails, comment opens ActivityCommunityCommentList for a
 * result with the post, and the image opens ActivityPicDetail. Like state is kept on the DPost
 * objects, so it survives row recycling.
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
import com.dordania.views.activitys.ActivityCommunityListHotPosts;
import com.dordania.views.activitys.ActivityPicDetail;
import com.dordania.views.components.UserCommunityListItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * 共赢
 * 
 */
public class CommunityListHotAdapter extends BaseAdapter {

	/** 显示的共赢List */
	private List<DPost> resultList = new ArrayList<DPost>();

	/** 传入具体的activity */
	private ActivityCommunityListHotPosts mContext;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *          activity
	 */
	public CommunityListHotAdapter(ActivityCommunityListHotPosts context) {
		// The concrete activity type is needed because getView calls getActivity, startActivity
		// and startActivityForResult on it.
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
		// Positions at or past the end give null, but a negative position still reaches get and
		// throws.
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
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.community_list_item_image);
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
		
		
		// Visibility is set in both branches because a recycled row may still carry the previous
		// post's state.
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
		// The listener is replaced on each bind and closes over this row's post, so a tap acts on
		// the item shown now.
		holder.communityAgree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// When offline the tap only shows a toast and changes nothing.
				if (DordaNiaApplication
						.getNetworkConnectedState(mContext.getActivity())) {
					// Only an unliked post reacts, so a second tap on a liked post does nothing
					// and cannot unlike it.
					if (!mData.isLike) {
						// Optimistic update: the count, selected state and text change before the
						// request answers, so 4 likes show as 5 at once.
						mData.likeCount = mData.likeCount + 1;
						clickHolder.communityAgree.setSelected(true);
						clickHolder.communityAgree.setText(String
								.valueOf(mData.likeCount));
						mData.isLike = true;
						DordaNiaApplication.getSelf().getCommunityManager()
								.likePost(mData.postId, mData.isLike)
								.register(new CommunityCallback.Stub() {
									@Override
									public void onLikePost(int postId,
											boolean isLike) {
										ToastUtils.show(
												mContext.getActivity(),
												"点赞成功！");
									}

									@Override
									public void onFail(String failMsg) {
										// Rolls the change back on the post itself (5 back to 4)
										// and then rebinds all rows, since the captured holder may
										// by now show another post.
										mData.likeCount = mData.likeCount - 1;
										mData.isLike = false;
										CommunityListHotAdapter.this.notifyDataSetChanged();
										ToastUtils.show(
												mContext.getActivity(),
												failMsg);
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
				Intent intent = new Intent(mContext.getActivity(),
						ActivityCommunityCommentList.class).putExtra(
						"POST_ITEM", mData);
				// The result of this launch comes back to the owner activity with request code
				// 403.
				mContext.startActivityForResult(intent, 403);
			}
		});
		
		if (mData.postPartList != null
				&& mData.postPartList.size() != 0) {

			// Every part writes into the same text and image views, and only the first part hides
			// them. E.g. parts [text only, image only] show both the text and the image.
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
				
				
				// Only a part with an image sets the listener, so it opens the last image shown.
				if (TextUtils.isEmpty(postPart.imageName)) {
					continue;
				}
				holder.imageView
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// imageName is read again at tap time because the listener keeps
								// the part object itself.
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
			// A post with no parts hides both views, since a recycled row may still show the last
			// post's text or image.
			holder.commentDes.setVisibility(View.GONE);
			holder.imageView.setVisibility(View.GONE);
		}
		
		// A count of zero or less shows the label text instead of a number.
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
		
		// The author view is handed to DireWolf with the creator id; the adapter sets no user
		// fields itself.
		DireWolf.getInstance().addUserRequest(
				holder.mUserCommunityListItemView, mData.createUserId);
		
		return convertView;
	}

	/** 清空数据 */
	public void clearData() {
		// Clears without notifyDataSetChanged, so the list view keeps its old rows until the owner
		// notifies it or sets new data.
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
