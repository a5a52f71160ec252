/*
 * Lists conversations of three kinds, chosen by msgMode 0, 1 or 3, each with avatar, name, last
 * message, time, unread badge and background. The conversations come from setDatas and the users
 * from addRefUser. Group and official details that are missing at bind time are fetched
 * asynchronously, stored on the DConversation itself and followed by notifyDataSetChanged, so
 * getView runs again with them. Each bind resets avatar visibility, name color and the badge
 * before filling in, because rows are recycled.
 */
package com.dordania.views.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.GroupChatCallback;
import com.dordania.callbacks.OfficialCallback;
import com.dordania.models.DConversation;
import com.dordania.models.DGroupChat;
import com.dordania.models.DMsgKey;
import com.dordania.models.DOfficial;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.UtilsString;
import com.dordania.utils.UtilsTime;
import com.dordania.views.components.AvatarPanelView;
import com.dordania.views.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConversationListAdapter extends BaseAdapter {

	private Context mContext;

	private List<DConversation> mDatas = new ArrayList<DConversation>();
	/**
	 * Keyed by userId. Entries are only added or overwritten by addRefUser and never cleared. The
	 * map serves both one-to-one rows and group member avatars.
	 */
	private HashMap<Long, DUser> mRefUserMap = new HashMap<Long, DUser>();

	public ConversationListAdapter(Context c) {
		mContext = c;
	}

	/**
	 * A null list is ignored. Each loaded conversation's unread count is also pushed to the
	 * conversation manager under DMsgKey(conversationId, 0).
	 */
	public void setDatas(List<DConversation> datas) {
		if (datas != null) {
			mDatas.clear();
			mDatas.addAll(datas);
			notifyDataSetChanged();
			for (DConversation dc : mDatas) {
				DordaNiaApplication.getSelf().getConversationManager().setNewMsgCount(new DMsgKey(dc.conversationId, 0), dc.newMsgCounter);
			}
		}
	}

	public void addRefUser(DUser user) {
		if (user != null) {
			mRefUserMap.put(user.userId, user);
		}
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public DConversation getItem(int position) {
		// An out-of-range position throws IndexOutOfBoundsException from the list.
		return mDatas.get(position);
	}

	/**
	 * Mode 1 returns the DGroupChat and mode 0 returns the DUser for conversationId, which is null
	 * until addRefUser supplies it. Any other mode, including 3, returns null.
	 */
	public Object getRefItem(int position) {
		DConversation conversation = getItem(position);
		if (conversation.msgMode == 1) {
			return conversation.groupChat;
		} else if (conversation.msgMode == 0) {
			return mRefUserMap.get(conversation.conversationId);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_conversation_list, null);
			holder.itemBg = convertView.findViewById(R.id.conversation_item_bg);
			holder.avatarP2P = (RoundedImageView) convertView.findViewById(R.id.conversation_avatar);
			holder.avatarGroup = (AvatarPanelView) convertView.findViewById(R.id.conversation_avatar_group);
			holder.name = (TextView) convertView.findViewById(R.id.conversation_user_name);
			holder.content = (TextView) convertView.findViewById(R.id.conversation_content);
			holder.time = (TextView) convertView.findViewById(R.id.conversation_time);
			holder.newMsgCounter = (TextView) convertView.findViewById(R.id.conversation_new_msg_counter);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DConversation data = mDatas.get(position);
		
		// Both avatars start hidden and only the branch for the row's mode shows one, so a
		// recycled row never shows both; any other mode leaves both hidden.
		holder.avatarP2P.setVisibility(View.INVISIBLE);
		holder.avatarGroup.setVisibility(View.INVISIBLE);
		
		// Reset to black on each bind because official rows turn the name blue.
		holder.name.setTextColor(mContext.getResources().getColor(R.color.black_text));
		if (data.msgMode == 0) {
			// 0 - 点对点 conversationId为userId
			DUser user = mRefUserMap.get(data.conversationId);
			if (user != null) {
				// Gender 0, 1 and any other value each pass their own third argument to
				// loadAvatar. An unknown user gets an empty URL with the same argument as the
				// fallback gender.
				if (user.gender == 0) {
					ImageFetcher.loadAvatar(user.avatarUrl, holder.avatarP2P, 411);
				} else if (user.gender == 1) {
					ImageFetcher.loadAvatar(user.avatarUrl, holder.avatarP2P, 412);
				} else {
					ImageFetcher.loadAvatar(user.avatarUrl, holder.avatarP2P, 413);
				}
				
				
				holder.name.setText(user.userName);
			} else {
				ImageFetcher.loadAvatar("", holder.avatarP2P, 413);
				holder.name.setText("");
			}
			holder.avatarP2P.setVisibility(View.VISIBLE);
		} else if (data.msgMode == 1) {
			// 1 - 群聊 conversationId为groupId
			if(data.groupChat.groupId == 0L) {
				getGroupChat(data);
			}
			
			List<Long> userIdList = data.groupChat.userIdList;
			List<String> avatarUrlList = new ArrayList<String>();
			int count = userIdList.size();
			// Example: 8 members with 3 known avatars give count 5, so the list is 3 URLs plus 2
			// empty strings. 2 members with no avatars give 2 empty strings. Padding only adds
			// entries up to count and never removes URLs.
			if(userIdList.size() > 5) {
				count = 5;
			}
			for(Long userId :userIdList) {
				DUser user = mRefUserMap.get(userId);
				if(user != null && !TextUtils.isEmpty(user.avatarUrl)) {
					avatarUrlList.add(user.avatarUrl);
				}
			}
			int avatarUrlSize = avatarUrlList.size();
			for(int i=avatarUrlSize ;i<count; i++) {
				avatarUrlList.add("");
			}
			holder.avatarGroup.setDatas(avatarUrlList);
			holder.avatarGroup.setVisibility(View.VISIBLE);
			
			holder.name.setText(data.groupChat.groupName);
		} else if (data.msgMode == 3) {
			// 官方会话
			holder.name.setTextColor(mContext.getResources().getColor(R.color.blue_text));
			holder.avatarP2P.setVisibility(View.VISIBLE);
			// Without official details, a fallback name and default image are shown and a fetch
			// starts. getOfficial sets a placeholder first, so the fetch starts once per
			// conversation.
			if(data.official != null) {
				holder.name.setText(data.official.officialName);
				ImageFetcher.loadOfficialAvatarImage(data.official.avatar, holder.avatarP2P);
			}else {
				holder.name.setText("服务号");
				holder.avatarP2P.setImageResource(R.drawable.wz_default_assistant);
				getOfficial(data);
			}
		}

		// Hidden first so that a recycled row drops an old badge when this conversation has no
		// unread messages.
		holder.newMsgCounter.setVisibility(View.GONE);
		if (data.newMsgCounter > 0) {
			holder.newMsgCounter.setText(UtilsString.newMsgCount(data.newMsgCounter));
			holder.newMsgCounter.setVisibility(View.VISIBLE);
		}

		// msgType 1, 2, 3 and 7 show a fixed label instead of the content. Other types show
		// msgContent, or an ellipsis when it is empty.
		if (data.msgType == 1) {
			holder.content.setText("[语音]");
		} else if (data.msgType == 2) {
			holder.content.setText("[名片]");
		} else if (data.msgType == 3) {
			holder.content.setText("[图片]");
		} else if (data.msgType == 7) {
			holder.content.setText("[分享消息]");
		} else if (TextUtils.isEmpty(data.msgContent)) {
			holder.content.setText("……");
		} else {
			holder.content.setText(data.msgContent);
		}
		// A time of zero or less hides the time view.
		if (data.msgTime > 0) {
			holder.time.setText(UtilsTime.getChatTimeDesc(data.msgTime, true));
			holder.time.setVisibility(View.VISIBLE);
		} else {
			holder.time.setVisibility(View.GONE);
		}

		// Any positive top value picks the top selector background; otherwise the plain one.
		if (data.top > 0) {
			holder.itemBg.setBackgroundResource(R.drawable.wz_list_item_top_selector);
		} else {
			holder.itemBg.setBackgroundResource(R.drawable.wz_list_item_selector);
		}

		return convertView;
	}

	private class ViewHolder {
		View itemBg;
		RoundedImageView avatarP2P;
		AvatarPanelView avatarGroup;
		TextView name;
		TextView content;
		TextView time;
		TextView newMsgCounter;
	}

	private void getGroupChat(final DConversation conversation) {
		DGroupChat groupChat = new DGroupChat();
		groupChat.groupId = conversation.conversationId;
		
		conversation.groupChat = groupChat;
		DordaNiaApplication.getSelf().getGroupChatManager().requestGroupChat(conversation.conversationId).register(new GroupChatCallback.Stub() {

			@Override
			public void getGroupChat(List<DGroupChat> groupChatList) {
				// An empty result keeps the placeholder and triggers no redraw.
				if (!groupChatList.isEmpty()) {
					conversation.groupChat = groupChatList.get(0);
					notifyDataSetChanged();
				}
			}

			@Override
			public void onFail(String failMsg) {
				// The failure message is shown as a short toast. The placeholder stays, so later
				// binds don't request again.
				Toast.makeText(mContext, failMsg, Toast.LENGTH_SHORT).show();;
			}
		});
	}
	
	private void getOfficial(final DConversation conversation) {
		DOfficial official = new DOfficial();
		official.officialId = conversation.conversationId;
		conversation.official = official;
		DordaNiaApplication.getSelf().getOfficialManager().fetcherOfficial(conversation.conversationId).register(new OfficialCallback.Stub() {
			
			@Override
			public void getOfficialSucc(List<DOfficial> officialList) {
				// Only success is handled; an empty list keeps the placeholder and its default
				// name and image.
				if (!officialList.isEmpty()) {
					conversation.official = officialList.get(0);
					notifyDataSetChanged();
				}
			}
		});
	}

}
