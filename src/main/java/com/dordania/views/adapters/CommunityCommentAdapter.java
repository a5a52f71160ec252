/*
 * Binds a list of DPostComment held by the caller into rows of the layout id given to the
 * constructor. Each row shows a user card with floor and date, the comment text, and reply and
 * delete buttons. The list is stored by reference, so the caller's later changes appear once
 * notifyDataSetChanged is called. Reply and delete taps are forwarded to the
 * ItemInnerClickCallback together with the bound comment, and delete is shown only when the
 * comment's creator id equals the current user's id from DordaNiaApplication.
 */
package com.dordania.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.direwolf.DireWolf;
import com.dordania.models.DPostComment;
import com.dordania.utils.UtilsTime;
import com.dordania.views.components.CommunityCommonUserCardView;

import java.util.List;

public class CommunityCommentAdapter extends BaseAdapter {

	/**
	 * Caches the row's child views and is stored in the row tag when the row is first inflated.
	 */
	public static class ViewHolder {
		public TextView commentContent = null;
		public TextView commentResponse = null;
		public TextView commentDelete = null;
		public CommunityCommonUserCardView userCardView = null;
	}

	/**
	 * Implemented by the owner to act on reply and delete taps; the adapter only passes on the
	 * tapped view and the comment bound at that moment.
	 */
	public interface ItemInnerClickCallback {

		void onInnerRespCallback(View view, DPostComment comment);

		void onInnerDeleCallback(View view, DPostComment comment);
	}

	/**
	 * May be null: getCount then reports 0 and getItem returns null.
	 */
	private List<DPostComment> datas = null;
	private LayoutInflater inflater = null;
	private int itemLayoutId = 0;
	private ItemInnerClickCallback innerClickCallback = null;

	public CommunityCommentAdapter(List<DPostComment> datas, LayoutInflater inflater, int itemLayoutId, ItemInnerClickCallback innerClickCallback) {
		this.datas = datas;
		this.inflater = inflater;
		this.itemLayoutId = itemLayoutId;
		this.innerClickCallback = innerClickCallback;
	}

	@Override
	public int getCount() {
		return (datas != null ? datas.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return (datas != null ? datas.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (view != null) {
			holder = (ViewHolder) view.getTag();
		} else {
			holder = new ViewHolder();
			// Inflated against the parent without attaching it, so the root layout params of the
			// row layout are kept.
			view = inflater.inflate(itemLayoutId, viewGroup, false);
			holder.userCardView = (CommunityCommonUserCardView) view.findViewById(R.id.wz_community_common_user_card);
			holder.commentContent = (TextView) view.findViewById(R.id.wz_community_comment_item_content);
			holder.commentDelete = (TextView) view.findViewById(R.id.wz_community_comment_item_delete);
			holder.commentResponse = (TextView) view.findViewById(R.id.wz_community_comment_item_resp);
			view.setTag(holder);
		}
		setViewContent(holder, position);
		return view;
	}

	private void setViewContent(ViewHolder holder, int index) {
		// A null entry leaves the row showing whatever a recycled view last held.
		final DPostComment comment = datas.get(index);
		if (comment != null) {

			DireWolf.getInstance().addUserRequest(holder.userCardView, comment.createUserId);

			holder.userCardView.setFloorInfo(comment.commentId);
			holder.userCardView.setDateInfo(UtilsTime.getChatTimeDesc(comment.createTime, true));

			// 是否显示删除
			if (comment.createUserId == DordaNiaApplication.getSelf().getUserId_2()) {
				// Shown only for the current user's own comments, and the listener captures this
				// comment so a tap reports this row's comment.
				holder.commentDelete.setVisibility(View.VISIBLE);
				holder.commentDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// innerClickCallback is called without a null check, so the constructor
						// needs a non-null callback for taps.
						innerClickCallback.onInnerDeleCallback(view, comment);
					}
				});
			} else {
				// Other users' comments hide the button with INVISIBLE, which still keeps its
				// space in the layout, unlike GONE.
				if (holder.commentDelete.getVisibility() == View.VISIBLE) {
					holder.commentDelete.setVisibility(View.INVISIBLE);
				}
			}
			// Set again on every bind so that a recycled row reports the comment it shows now and
			// not an earlier one.
			holder.commentResponse.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					innerClickCallback.onInnerRespCallback(view, comment);
				}
			});

			holder.commentContent.setText(comment.content);
		}
	}

}
