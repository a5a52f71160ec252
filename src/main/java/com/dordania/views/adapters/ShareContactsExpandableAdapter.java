/*
 * Feeds an expandable list of contacts to share, where each group is a title string and each child
 * is a DExpandableData entry. By its resultType, that entry is a user, a group chat or an official
 * account. Groups and children are matched by index, so children must hold one list per group
 * title. Each bound user row records its user in mRefUserMap by id. Group chat rows look up their
 * members in that map to fill an AvatarPanelView, so a member's avatar only shows once that
 * member's own row has been bound by this adapter.
 */
package com.dordania.views.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DExpandableData;
import com.dordania.models.DGroupChat;
import com.dordania.models.DOfficial;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.views.components.AvatarPanelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareContactsExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Both lists start empty, so the counts are zero before any data is set.
	 */
	private List<String> group = new ArrayList<String>();
	private List<List<DExpandableData>> children = new ArrayList<List<DExpandableData>>();

	/**
	 * This map only gains entries as user rows are bound and is never cleared, so it outlives
	 * calls to setChildren.
	 */
	private HashMap<Long, DUser> mRefUserMap = new HashMap<Long, DUser>();

	class GroupViewHolder {
		TextView groupName;
	}

	class ChildrenViewHolder {
		AvatarPanelView groupAvatar;
		ImageView childAvatar;
		TextView name;
	}

	private Context mContext;

	public ShareContactsExpandableAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * Replaces the titles without calling notifyDataSetChanged. setChildren does notify, so
	 * setting the titles before the children refreshes both.
	 */
	public void setGroup(List<String> group) {
		this.group = group;
	}

	public void setChildren(List<List<DExpandableData>> children) {
		// A null list is ignored and the previous children stay in place.
		if (children == null)
			return;
		this.children = children;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws if children has no entry at groupPosition, so the two lists must be the same
		// length.
		return children.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public DExpandableData getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions within their group and repeat across groups, which is why
		// hasStableIds returns false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_group, null);
			holder = new GroupViewHolder();
			holder.groupName = (TextView) convertView.findViewById(R.id.wz_group_name);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		final String groupName = getGroup(groupPosition);
		holder.groupName.setText(groupName);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildrenViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_share_contacts, null);
			holder = new ChildrenViewHolder();
			holder.groupAvatar = (AvatarPanelView) convertView.findViewById(R.id.group_avatar);
			holder.childAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.contact_name);
			convertView.setTag(holder);
		} else {
			holder = (ChildrenViewHolder) convertView.getTag();
		}

		final DExpandableData data = getChild(groupPosition, childPosition);

		// Both avatar views and the text colour are reset first because the row may be a reused
		// one that showed another type.
		holder.groupAvatar.setVisibility(View.GONE);
		holder.childAvatar.setVisibility(View.GONE);
		holder.name.setTextColor(mContext.getResources().getColor(R.color.black_text));

		// 0: user, 1: group chat, 2: official account
		switch (data.resultType) {
		case 0:
			final DUser user = (DUser) data.resultData;
			holder.childAvatar.setVisibility(View.VISIBLE);
			if (user.gender == 0) {
				ImageFetcher.loadAvatar(user.avatarUrl, holder.childAvatar, 411);
			} else if (user.gender == 1) {
				ImageFetcher.loadAvatar(user.avatarUrl, holder.childAvatar, 412);
			} else {
				ImageFetcher.loadAvatar(user.avatarUrl, holder.childAvatar, 413);
			}
			holder.name.setText(user.userName);

			mRefUserMap.put(user.userId, user);
			break;
		case 1:
			final DGroupChat groupChat = (DGroupChat) data.resultData;
			final List<Long> userIdList = groupChat.userIdList;
			final List<String> avatarUrlList = new ArrayList<String>();

			// count is the number of members, capped at 5.
			int count = userIdList.size();
			if (count > 5) {
				count = 5;
			}

			for (final Long userId : userIdList) {
				final DUser refUser = mRefUserMap.get(userId);
				// A member is skipped if no user row has recorded it yet or if it has no avatar
				// URL.
				if (refUser == null || TextUtils.isEmpty(refUser.avatarUrl)) {
					continue;
				}
				avatarUrlList.add(refUser.avatarUrl);
			}
			int avatarUrlSize = avatarUrlList.size();
			// When fewer URLs were found than count, empty strings fill the list up to count. For
			// example, 7 members with 2 known avatars give count 5, so 3 blanks are added to the 2
			// URLs.
			for (int i = avatarUrlSize; i < count; i++) {
				avatarUrlList.add("");
			}

			holder.name.setText(groupChat.groupName);
			holder.groupAvatar.setDatas(avatarUrlList);
			holder.groupAvatar.setVisibility(View.VISIBLE);
			break;
		case 2:
			final DOfficial official = (DOfficial) data.resultData;
			holder.childAvatar.setVisibility(View.VISIBLE);
			ImageFetcher.loadOfficialAvatarImage(official.avatar, holder.childAvatar);
			holder.name.setText(official.officialName);
			// Official account names get their own text colour, and the reset above undoes it when
			// the row is reused.
			holder.name.setTextColor(mContext.getResources().getColor(R.color.blue_text));
			break;
		}

		return convertView;

	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
