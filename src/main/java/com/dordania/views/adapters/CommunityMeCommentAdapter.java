/*
 * Shows a list of comments, each row with the comment's date, its text and the title of the post
 * it belongs to. A caller loads a page with setDatas or appends one with addDatas, each passing
 * the comments and a map from post id to post. getView and getDPostItem find a comment's post in
 * that map by postId, so the map has to hold an entry for every comment's postId. Rows are reused
 * through a ViewHolder kept in the view tag.
 */
package com.dordania.views.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DPost;
import com.dordania.models.DPostComment;
import com.dordania.utils.UtilsTime;
import com.dordania.views.activitys.ActivityCommunityMeComment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommunityMeCommentAdapter extends BaseAdapter{
	private List<DPostComment> resultList = new ArrayList<DPostComment>();
	private ActivityCommunityMeComment mContext;
	/**
	 * Grows with each addDatas call; entries are removed only by setDatas.
	 */
	HashMap<Integer, DPost> mRefPostMap = new HashMap<Integer, DPost>();
	
	public CommunityMeCommentAdapter(ActivityCommunityMeComment context) {
		mContext = context;
	}

	/**
	 * A null list is ignored and the current rows stay; otherwise both the list and the map are
	 * replaced. refPostMap must be non-null here.
	 */
	public void setDatas(List<DPostComment> datas,
			HashMap<Integer, DPost> refPostMap) {
		if (datas != null) {
			resultList.clear();
			mRefPostMap.clear();
			resultList.addAll(datas);
			mRefPostMap.putAll(refPostMap);
			notifyDataSetChanged();
		}
	}

	public void addDatas(List<DPostComment> datas,
			HashMap<Integer, DPost> refPostMap) {
		// A page whose post map is empty is dropped as a whole, even if it holds comments.
		if (datas != null && !refPostMap.isEmpty()) {
			resultList.addAll(datas);
			mRefPostMap.putAll(refPostMap);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public DPostComment getItem(int position) {
		// A position at or past the end gives null instead of throwing.
		return resultList.isEmpty() || position >= getCount() ? null : resultList.get(position);
	}

	// 取评论所属的帖子
	public DPost getDPostItem(int position) {
		// The bounds check makes getItem non-null here. The result is still null when the map has
		// no post for the comment's postId.
		return resultList.isEmpty() || position >= getCount() ? null : 
			mRefPostMap.get(getItem(position).postId);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		// The three views are looked up once, when a row is first inflated; recycled rows take the
		// holder back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext.getActivity()).inflate(
					R.layout.wz_item_community_list_comment, null);
			holder = new ViewHolder();
			holder.communityDate = (TextView) convertView.findViewById(R.id.community_list_item_comment_date);
			holder.commentDes = (TextView) convertView.findViewById(R.id.community_list_item_comment_des);
			holder.communityComment = (TextView) convertView.findViewById(R.id.community_list_item_comment_post);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DPostComment mData = getItem(position);
		
		// Empty or null content hides the description, so a recycled row doesn't keep the previous
		// comment's layout.
		if(!TextUtils.isEmpty(mData.content)) {
			holder.commentDes.setVisibility(View.VISIBLE);
			holder.commentDes.setText(mData.content);
		}else {
			holder.commentDes.setVisibility(View.GONE);
		}
		
		holder.communityDate.setText(UtilsTime.getChatTimeDesc(mData.createTime, true));
		holder.commentDes.setText(String.valueOf(mData.content));
		// 显示评论所属帖子的标题
		holder.communityComment.setText(mRefPostMap.get(mData.postId).postTitle);
		return convertView;
	}

	class ViewHolder {
		TextView communityDate;
		TextView commentDes;
		TextView communityComment;
	}
}
