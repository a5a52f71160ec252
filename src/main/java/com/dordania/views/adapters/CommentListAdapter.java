/*
 * Shows a list of DComment items as rows of the wz_item_comment_list layout, each with the comment
 * text, a formatted time and a user view. The owner fills the list with setDatas, which replaces
 * it, or addDatas, which appends to it; both ignore null and then call notifyDataSetChanged so the
 * list view binds again. getView reuses recycled rows through a ViewHolder kept in each row's tag.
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
import com.dordania.direwolf.DireWolf;
import com.dordania.models.DComment;
import com.dordania.utils.UtilsTime;
import com.dordania.views.components.UserCommunityListItemView;

import java.util.ArrayList;
import java.util.List;

public class CommentListAdapter extends BaseAdapter {

	/** 显示的评论List */
	private List<DComment> resultList = new ArrayList<DComment>();

	/** 传入具体的activity */
	private Context mContext;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *          activity
	 */
	public CommentListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * 设置List初始数据
	 * 
	 * @param datas
	 *          List数据
	 */
	public void setDatas(List<DComment> datas) {
		// A null argument is ignored and the current rows stay, while an empty list clears them
		// all.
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
	public void addDatas(List<DComment> dataList) {
		if (null != dataList) {
			// Appends after the existing rows, so loading the next page keeps the earlier pages;
			// duplicates are not filtered out.
			resultList.addAll(dataList);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public DComment getItem(int position) {
		return resultList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so it does not follow an item when rows are replaced or
		// inserted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			// Inflated without a parent, so the layout params on the row layout's root are not
			// applied by the list.
			convertView = LayoutInflater.from(mContext).inflate(
																					R.layout.wz_item_comment_list, null);
			holder = new ViewHolder();
			holder.commentDes = (TextView) convertView
					.findViewById(R.id.comment_list_item_des);
			holder.commentDate = (TextView) convertView
					.findViewById(R.id.comment_list_date);
			holder.mUserCommunityListItemView = (UserCommunityListItemView) convertView
					.findViewById(R.id.comment_list_item_view);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.comment_list_avatar);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder set in the branch above, so the
			// findViewById lookups are skipped.
			holder = (ViewHolder) convertView.getTag();
		}
		DComment data = getItem(position);
		
		// The user view is handed to DireWolf with the comment's user id; this adapter sets no
		// user fields on it itself.
		DireWolf.getInstance().addUserRequest(
				holder.mUserCommunityListItemView, data.userId);
		holder.commentDes.setText(data.content);
		holder.commentDate.setText(UtilsTime.getChatTimeDesc(data.commentTime,
				true));

		return convertView;
	}

	class ViewHolder {
		TextView commentDes;

		TextView commentDate;

		ImageView imageView;

		UserCommunityListItemView mUserCommunityListItemView;
	}

}
