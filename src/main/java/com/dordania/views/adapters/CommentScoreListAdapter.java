/*
 * Shows DComment items as rows of the wz_item_comment_score_list layout, with only the comment
 * text and a formatted time. setDatas replaces and addDatas appends to the backing list; each
 * skips null input and calls notifyDataSetChanged afterwards. getView recycles rows through a
 * ViewHolder kept in the view tag.
 */
package com.dordania.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DComment;
import com.dordania.utils.UtilsTime;

import java.util.ArrayList;
import java.util.List;

public class CommentScoreListAdapter extends BaseAdapter {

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
	public CommentScoreListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * 设置List初始数据
	 * 
	 * @param datas
	 *          List数据
	 */
	public void setDatas(List<DComment> datas) {
		// Null leaves the list untouched, while an empty list clears it.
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
		// A position outside 0 to getCount()-1 makes List.get throw IndexOutOfBoundsException.
		return resultList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when no recycled view is offered, and its holder is stored in the
		// tag so later reuse skips findViewById.
		if (null == convertView) {
			convertView = LayoutInflater.from(mContext).inflate(
																					R.layout.wz_item_comment_score_list, null);
			holder = new ViewHolder();
			holder.commentDes = (TextView) convertView
					.findViewById(R.id.comment_list_score_item_des);
			holder.commentDate = (TextView) convertView
					.findViewById(R.id.comment_list_score_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DComment data = getItem(position);
		
		holder.commentDes.setText(data.content);
		holder.commentDate.setText(UtilsTime.getChatTimeDesc(data.commentTime, true));

		return convertView;
	}

	class ViewHolder {
		TextView commentDes;

		TextView commentDate;
	}

}
