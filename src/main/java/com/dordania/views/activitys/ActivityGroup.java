/*
 * Lists the user's group conversations in sorted order and opens a chat when one is tapped. init
 * copies the group chats from the conversation manager into mGroupChatList and shows them. It then
 * asks the user manager for up to five members per group, hands the returned users to the adapter
 * with addRefUser, and refreshes the list. A local broadcast with action
 * local_broadcast_leaveGroup removes the group that was left; the receiver is registered in init
 * and unregistered in onDestroy.
 */
package com.dordania.views.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dordania.R;
import com.dordania.callbacks.ConversationCallback;
import com.dordania.callbacks.UserCallback;
import com.dordania.models.DConversation;
import com.dordania.models.DUser;
import com.dordania.views.adapters.ConversationListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 群组列表页面
 */
public class ActivityGroup extends ActivityBase implements AdapterView.OnItemClickListener {

	private ListView mGroupListView;
	private List<DConversation> mGroupChatList = new ArrayList<DConversation>();
	private ConversationListAdapter mAdapter;
	
	/**
	 * Handles leaving a group. A missing leaveGroupId extra reads as 0 and is ignored. Otherwise
	 * only the first conversation whose conversationId matches is removed, and the adapter is
	 * given the changed list. With no match, nothing changes.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public IBinder peekService(Context myContext, Intent service) {
			
			return super.peekService(myContext, service);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("local_broadcast_leaveGroup".equals(action)) {
				long leaveGroupId = intent.getLongExtra("leaveGroupId", 0);
				if (leaveGroupId > 0) {
					Iterator<DConversation> iterChat = mGroupChatList.iterator();
					while (iterChat.hasNext()) {
						DConversation chat = iterChat.next();
						if (chat.conversationId == leaveGroupId) {
							iterChat.remove();
							mAdapter.setDatas(mGroupChatList);
							break;
						}
					}
					
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_group);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("群组");
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		mGroupListView = (ListView) findViewById(R.id.group_chat_list);
	}

	@Override
	protected void init() {
		// The set is copied into a list so that Collections.sort can order it by DConversation's
		// natural ordering.
		mGroupChatList.addAll(app.getConversationManager().getGroupChatSet());
		
		mAdapter = new ConversationListAdapter(this.getApplicationContext());
		mGroupListView.setAdapter(mAdapter);
		if (mGroupChatList == null) {
			app.getConversationManager().getGroupChatConversationList()
					.register(new ConversationCallback.Stub() {

						@Override
						public void getConversationList(
								List<DConversation> conversationList) {
							Collections.sort(conversationList);
							mAdapter.setDatas(conversationList);
						}

						@Override
						public void onFail(String failMsg) {
						}
					});
		} else {
			Collections.sort(mGroupChatList);
			mAdapter.setDatas(mGroupChatList);
		}
		// A set, so members shared by several groups are fetched once. Example: a group of 8
		// contributes its first 5 ids and a group of 3 contributes all 3; if two of those ids
		// overlap, 6 are requested.
		Set<Long> userIdList = new HashSet<Long>();
		for (DConversation conversation : mGroupChatList) {
			// Conversations without a groupChat add no ids.
			if (conversation.groupChat == null) {
				continue;
			}
			final int length = conversation.groupChat.userIdList.size();
			if (length > 5) {
				userIdList.addAll(conversation.groupChat.userIdList.subList(0, 5));
			} else {
				userIdList.addAll(conversation.groupChat.userIdList.subList(0,
						length));
			}
		}
		// On success the list is refreshed so the rows redraw with the added users. Failures are
		// ignored, and the list stays as already shown.
		this.app.getUserManager().fetcherUser(userIdList).register(new UserCallback.Stub() {

			@Override
			public void getUserListSucc(int requestId, List<DUser> userList) {
				for (final DUser user : userList) {
					mAdapter.addRefUser(user);
				}
				mAdapter.setDatas(mGroupChatList);
			}

			@Override
			public void onFail(String failMsg) {
			}
		});
		mGroupListView.setOnItemClickListener(this);
		
		// This registration pairs with the unregister in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("local_broadcast_leaveGroup");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DConversation conversation = mAdapter.getItem(position);
		if (conversation == null) {
			return;
		}
		// msgMode 0 opens a one-to-one chat, passing conversationId as the userId. Any other mode
		// opens a group chat, passing the id and the groupChat object as extras.
		if (conversation.msgMode == 0) {
			Intent intent = new Intent(this.getApplicationContext(),
					ActivityChat.class);
			intent.putExtra("userId", conversation.conversationId);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this.getApplicationContext(),
					ActivityGroupChat.class);
			intent.putExtra("groupId", conversation.conversationId);
			intent.putExtra("groupChat", conversation.groupChat);
			startActivity(intent);
		}

	}
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

}
