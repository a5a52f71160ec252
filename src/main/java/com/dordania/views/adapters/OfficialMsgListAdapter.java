/*
 * Binds a chat thread with an official account to list rows, keeping the messages in mDatas and
 * drawing each one either as the local user's bubble or as the official's bubble. Callers change
 * the list through addAllMsg, addMsg, updateMsg, resendMsg, removeMsg and sendFailMsg, and each of
 * these calls notifyDataSetChanged after a change so the list redraws. Discover-item messages are
 * resolved through mRefItemMap. Injected items come from addRefItem. When getView misses, it
 * stores a placeholder and starts a remote fetch, and the fetch's success callback replaces the
 * entry and redraws again. mUser and mOfficial supply the names and avatars for the two sides, and
 * either may be null.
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
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.DiscoverCallback;
import com.dordania.callbacks.UserCallback;
import com.dordania.direwolf.DireWolf;
import com.dordania.models.DChatMsg;
import com.dordania.models.DItem;
import com.dordania.models.DOfficial;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;
import com.dordania.views.components.DiscoverCardView;
import com.dordania.views.components.UserCardView;
import com.dordania.views.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class OfficialMsgListAdapter extends BaseAdapter {
	private Context mContext;
	private DUser mUser;
	private DOfficial mOfficial;
	/**
	 * Holds the rows in display order, and the position in getView indexes straight into this
	 * list. getItemId returns that position, so item ids shift whenever messages are inserted or
	 * removed.
	 */
	private List<DChatMsg> mDatas = new ArrayList<DChatMsg>();
	/**
	 * Maps users by userId and is filled by addRefUser and getUser; getView does not read it.
	 */
	private HashMap<Long, DUser> mRefUserMap = new HashMap<>();
	/**
	 * Maps discover items by itemId, and getView and getRefItem look up msgDiscoverItemId here. An
	 * entry holds an injected item, a placeholder from getItem(long), or the item that a fetch
	 * returned.
	 */
	private HashMap<Long, DItem> mRefItemMap = new HashMap<>();

	public OfficialMsgListAdapter(Context context) {
		this.mContext = context;
	}
	
	public void setUser(DUser user) {
		mUser = user;
	}
	
	public void setOfficial(DOfficial official) {
		mOfficial = official;
	}

	/**
	 * Inserts the batch at index, then re-sorts the whole list by DChatMsg's natural ordering.
	 * Because the sort is stable, index only decides the order of messages that compare equal.
	 * Index must lie between 0 and the current size or addAll throws. A null batch changes nothing
	 * and triggers no redraw.
	 */
	public void addAllMsg(int index, List<DChatMsg> datas) {
		if(datas!=null){
			mDatas.addAll(index, datas);
			Collections.sort(mDatas);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Appends chatMsg unless some message already has the same msgSeq, so a duplicate delivery is
	 * dropped silently. Unlike addAllMsg, this does not re-sort the list, so the new message lands
	 * at the end.
	 */
	public void addMsg(DChatMsg chatMsg) {
		boolean flag = false;
		for(DChatMsg chatMsgTemp : mDatas) {
			if(chatMsgTemp.msgSeq == chatMsg.msgSeq) {
				flag = true;
			}
		}
		if(!flag) {
			mDatas.add(chatMsg);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Removes the first element equal to msg under DChatMsg.equals, and redraws even when nothing
	 * matched.
	 */
	public void removeMsg(DChatMsg msg) {
		mDatas.remove(msg);
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the first message with the same fakeId in place. Example: with fakeIds [5, 8, 9],
	 * an update for 8 stops the loop with index 1, removes the old entry and inserts the new one
	 * at 1, keeping it between 5 and 9.
	 */
	public void updateMsg(DChatMsg chatMsg) {
		Iterator<DChatMsg> itera = mDatas.iterator();
		// Counts the entries before a match; with no match the message is appended.
		int index = 0;
		while(itera.hasNext()){
			DChatMsg temp = itera.next();
			if(temp.fakeId == chatMsg.fakeId) {
				itera.remove();
				break;
			}
			index ++;
		}
		mDatas.add(index, chatMsg);
		notifyDataSetChanged();
	}
	
	/**
	 * Moves a message to the end for a resend. The scan runs from the back, so when several
	 * messages share the fakeId only the last one is removed, and then chatMsg is appended.
	 * Example: fakeIds [5, 8, 9] and a resend of 8 give [5, 9, 8].
	 */
	public void resendMsg(DChatMsg chatMsg) {
		int counter = mDatas.size() - 1;
		// With an empty list the whole step is skipped, so chatMsg is not added at all and no
		// redraw happens.
		if (counter >= 0) {
			for(int i= counter; i >= 0 ; i --){
				if(mDatas.get(i).fakeId == chatMsg.fakeId){
					mDatas.remove(i);
					break;
				}
			}
			mDatas.add(chatMsg);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Marks the first message with this fakeId as failed, and getView then shows the fail icon for
	 * msgState 1 on the local user's side. The redraw runs even if no message matched.
	 */
	public void sendFailMsg(int fakeId) {
		Iterator<DChatMsg> itera = mDatas.iterator();
		while(itera.hasNext()){
			DChatMsg temp = itera.next();
			if(temp.fakeId == fakeId){
				temp.msgState = 1;
				break;
			}
		}
		notifyDataSetChanged();
	}
	
	
	/**
	 * 添加被注入的人的数据
	 */
	public void addRefUser(DUser user) {
		// A later user with the same userId replaces the earlier one.
		mRefUserMap.put(user.userId, user);//放到注入map中
	}
	
	/**
	 * 添加被注入的动态的数据
	 */	
	public void addRefItem(DItem item) {
		// getView and getRefItem read injected items first, so adding an item before its row is
		// drawn avoids a remote fetch for it.
		mRefItemMap.put(item.itemId, item);//放到注入map中
	}

	/**
	 * Looks only in mRefItemMap and returns null on a miss, whereas getView falls back to a fetch.
	 * Position must be a valid index or getItem throws.
	 */
	public DItem getRefItem(int position) {
		DChatMsg msg = getItem(position);
		DItem item = mRefItemMap.get(msg.msgDiscoverItemId);//尝试从注入map中获取数据
		return item;
	}
	
	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public DChatMsg getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated once and then reused, with the ViewHolder stored as the tag caching
		// the looked-up views. So every branch below must reset each view that an earlier row may
		// have changed.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating with a null parent means the root layout parameters from the XML are not
			// applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_chat_msg_list, null);
			holder.groupMsgPanel = convertView.findViewById(R.id.chat_msg_group_msg_panel);
			holder.groupMsg = (TextView) convertView.findViewById(R.id.chat_msg_group_msg_content);
			holder.txtTime = (TextView) convertView.findViewById(R.id.chat_msg_time);

			holder.selfPanel = convertView.findViewById(R.id.chat_msg_content_panel_self);
			holder.selfAvatar = (RoundedImageView) convertView.findViewById(R.id.chat_msg_avatar_self);
			holder.selfMsgContent = (TextView) convertView.findViewById(R.id.chat_msg_content_self);
			holder.selfUserCard = (UserCardView) convertView.findViewById(R.id.chat_msg_user_card_self);
			holder.selfMsgImage = (ImageView) convertView.findViewById(R.id.chat_msg_image_self);
			holder.selfName = (TextView) convertView.findViewById(R.id.chat_msg_name_self);
			holder.selfAudioIcon = (ImageView) convertView.findViewById(R.id.chat_msg_audio_icon_self);
			holder.selfAudioTime = (TextView) convertView.findViewById(R.id.chat_msg_audio_time_self);
			holder.selfDiscoverCard = (DiscoverCardView) convertView.findViewById(R.id.chat_msg_discover_card_self);
			holder.sendState = (ImageView) convertView.findViewById(R.id.chat_msg_send_state);
			
			holder.otherPanel = convertView.findViewById(R.id.chat_msg_content_panel_other);			
			holder.otherAvatar = (RoundedImageView) convertView.findViewById(R.id.chat_msg_avatar_other);
			holder.otherMsgContent = (TextView) convertView.findViewById(R.id.chat_msg_content_other);
			holder.otherUserCard = (UserCardView) convertView.findViewById(R.id.chat_msg_user_card_other);
			holder.otherMsgImage = (ImageView) convertView.findViewById(R.id.chat_msg_image_other);
			holder.otherName = (TextView) convertView.findViewById(R.id.chat_msg_name_other);
			holder.otherAudioIcon = (ImageView) convertView.findViewById(R.id.chat_msg_audio_icon_other);
			holder.otherAudioTime = (TextView) convertView.findViewById(R.id.chat_msg_audio_time_other);
			holder.otherDiscoverCard = (DiscoverCardView) convertView.findViewById(R.id.chat_msg_discover_card_other);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final DChatMsg data = mDatas.get(position);
		holder.txtTime.setText(UtilsTime.getChatTimeDesc(data.msgTime, true));

		// All three panels start hidden. The group panel is never shown by this adapter, and
		// exactly one of the self or other panels is turned back on below.
		holder.groupMsgPanel.setVisibility(View.GONE);
		holder.otherPanel.setVisibility(View.GONE);
		holder.selfPanel.setVisibility(View.GONE);
		// A fromUserId of 0 marks a message from the local user; any other value is drawn on the
		// official's side.
		if (data.fromUserId == 0) {
			// 我的消息
			holder.selfPanel.setVisibility(View.VISIBLE);

			// Each content view is hidden first so that only the one matching msgType shows. A
			// msgType outside 0, 1, 2, 3 and 7 leaves the bubble with no content.
			holder.selfMsgContent.setVisibility(View.GONE);
			holder.selfUserCard.setVisibility(View.GONE);
			holder.selfMsgImage.setVisibility(View.GONE);
			holder.selfAudioIcon.setVisibility(View.GONE);
			holder.selfAudioTime.setVisibility(View.GONE);
			holder.selfDiscoverCard.setVisibility(View.GONE);

			// The avatar and name are set only when mUser is present, and the avatar only for
			// gender 0 or 1.
			if (mUser != null) {
				if (mUser.gender == 0) {
					ImageFetcher.loadAvatar(mUser.avatarUrl, holder.selfAvatar, 411);
				} else if (mUser.gender == 1) {
					ImageFetcher.loadAvatar(mUser.avatarUrl, holder.selfAvatar, 412);
				}
				holder.selfName.setText(mUser.userName);
			}
			if (data.msgType == 0) { // 文本
				holder.selfMsgContent.setText(data.content);
				holder.selfMsgContent.setVisibility(View.VISIBLE);
			} else if (data.msgType == 1) { // 语音
				holder.selfAudioIcon.setVisibility(View.VISIBLE);
				holder.selfAudioTime.setVisibility(View.VISIBLE);
				// Appends two apostrophes to the duration, so 12 shows as 12''.
				holder.selfAudioTime.setText(data.voiceDuration + "\'\'");
			} else if (data.msgType == 2) { // 名片
				holder.selfUserCard.setVisibility(View.VISIBLE);
				// Passes the card view together with msgCardId to DireWolf's addUserRequest; the
				// card's content is not set here.
				DireWolf.getInstance().addUserRequest(holder.selfUserCard, data.msgCardId);
			} else if (data.msgType == 3) { // 图片
				holder.selfMsgImage.setVisibility(View.VISIBLE);
				ImageFetcher.loadIMImage(data.msgImageUrl, holder.selfMsgImage);
			} else if(data.msgType == 7) { // 发现条目
				holder.selfDiscoverCard.setVisibility(View.VISIBLE);
				DItem discoveryItem = mRefItemMap.get(data.msgDiscoverItemId);//尝试从注入map中获取数据
				if(discoveryItem == null) {//注入的map中没有数据，远程获取数据
					// On a miss this calls the private getItem(long), not the positional
					// getItem(int). That call stores a placeholder under the id and starts a
					// fetch, so the card shows the placeholder first and shows the real item on
					// the rebind after the fetch. The stored placeholder also stops later binds
					// from starting a second fetch.
					discoveryItem = getItem(data.msgDiscoverItemId);//远程获取被注入数据
				}
				holder.selfDiscoverCard.setData(discoveryItem);
			}

			// Only the local side shows the send-state icon: msgState -1 shows the sending icon, 1
			// shows the fail icon, and any other value hides it.
			holder.sendState.setVisibility(View.VISIBLE);
			if (data.msgState == -1) { // 发送中
				holder.sendState.setImageResource(R.drawable.wz_msg_icon_sending);
			} else if (data.msgState == 1) { // 失败
				holder.sendState.setImageResource(R.drawable.wz_msg_icon_fail);
			} else {
				holder.sendState.setVisibility(View.GONE);
			}
		} else {
			//对方消息
			holder.otherPanel.setVisibility(View.VISIBLE);
			holder.otherMsgContent.setVisibility(View.GONE);
			holder.otherUserCard.setVisibility(View.GONE);
			holder.otherMsgImage.setVisibility(View.GONE);
			holder.otherDiscoverCard.setVisibility(View.GONE);
			holder.otherAudioIcon.setVisibility(View.GONE);
			holder.otherAudioTime.setVisibility(View.GONE);
			holder.otherDiscoverCard.setVisibility(View.GONE);

			if (data.msgType == 0) { // 文本
				holder.otherMsgContent.setText(data.content);
				holder.otherMsgContent.setVisibility(View.VISIBLE);
			} else if (data.msgType == 1) { // 语音
				holder.otherAudioIcon.setVisibility(View.VISIBLE);
				holder.otherAudioTime.setVisibility(View.VISIBLE);
				holder.otherAudioTime.setText(data.voiceDuration + "\'\'");
			} else if (data.msgType == 2) { // 名片
				holder.otherUserCard.setVisibility(View.VISIBLE);
				DireWolf.getInstance().addUserRequest(holder.otherUserCard, data.msgCardId);
			} else if (data.msgType == 3) { // 图片
				holder.otherMsgImage.setVisibility(View.VISIBLE);
				ImageFetcher.loadIMImage(data.msgImageUrl, holder.otherMsgImage);
			} else if(data.msgType == 7) { // 发现条目
				holder.otherDiscoverCard.setVisibility(View.VISIBLE);
				DItem discoveryItem = mRefItemMap.get(data.msgDiscoverItemId);//尝试从注入map中获取数据
				if(discoveryItem == null) {//注入的map中没有数据，远程获取数据
					// As on the local side, a miss stores a placeholder and starts a fetch for the
					// item.
					discoveryItem = getItem(data.msgDiscoverItemId);//远程获取被注入数据
				}
				holder.otherDiscoverCard.setData(discoveryItem);
			}
			// Without an official, only the avatar falls back to the default assistant image, and
			// the name text is left unchanged.
			if(mOfficial != null){
				holder.otherName.setText(mOfficial.officialName);
				ImageFetcher.loadOfficialAvatarImage(mOfficial.avatar, holder.otherAvatar);
			}else{
				holder.otherAvatar.setImageResource(R.drawable.wz_default_assistant);
			}
		}

		return convertView;
	}

	/**
	 * Caches the row's views so that reuse skips findViewById; getView stores it as the row's tag.
	 */
	public class ViewHolder {
		View groupMsgPanel;
		TextView groupMsg;
		TextView txtTime;

		View selfPanel;
		View otherPanel;
		RoundedImageView selfAvatar, otherAvatar;
		TextView selfMsgContent, otherMsgContent;
		UserCardView selfUserCard, otherUserCard;
		ImageView selfMsgImage, otherMsgImage;
		TextView selfName, otherName;
		public ImageView selfAudioIcon, otherAudioIcon;
		TextView selfAudioTime, otherAudioTime;
		DiscoverCardView selfDiscoverCard;
		DiscoverCardView otherDiscoverCard;
		ImageView sendState;
	}

	/**
	 * 远程拉取用户数据
	 */
	private DUser getUser(long userId) {
		final Long requestId = userId;
		WZLog.d("request", "request user" + requestId);
		
		// Puts a placeholder with name "*" into mRefUserMap before the request, so the caller gets
		// a value at once. onFail is empty, so after a failure the placeholder stays.
		DUser tempUser = new DUser();
		tempUser.userId = requestId;
		tempUser.userName = "*";
		mRefUserMap.put(requestId, tempUser);

		DordaNiaApplication.getSelf().getUserManager().fetcherUser(requestId).register(new UserCallback.Stub() {
			
			@Override
			public void onFail(String failMsg) {
			}
			
			@Override
			public void getUserListSucc(int offset, List<DUser> userList) {
				// Only the first user in the result is used, stored under its own userId. An empty
				// list leaves the placeholder.
				if(!userList.isEmpty()){
					final DUser user = userList.get(0);
					mRefUserMap.put(user.userId, user);
					notifyDataSetChanged();
				}
			}
		});
		
		return tempUser;
	}
	
	/**
	 * 远程拉取动态数据
	 */
	private DItem getItem(long itemId) {
		final Long requestId = itemId;
		WZLog.d("request", "request user" + requestId);
		
		// The placeholder carries only itemId and is stored before the request, so repeated binds
		// of the same row find it and do not start another fetch while this one runs.
		DItem tempItem = new DItem();
		tempItem.itemId = requestId;
		mRefItemMap.put(requestId, tempItem);

		DordaNiaApplication.getSelf().getDiscoveryManager().getItem(requestId).register(new DiscoverCallback.Stub() {

			@Override
			public void getItemListSucc(List<DItem> itemList) {
				// Only the first item is used, stored under its own itemId, and the redraw makes
				// getView rebind rows with the fetched item. An empty result leaves the
				// placeholder.
				if (!itemList.isEmpty()) {
					DItem item = itemList.get(0);
					mRefItemMap.put(item.itemId, item);
					notifyDataSetChanged();
				}
			}
		});
		
		return tempItem;
	}

}
