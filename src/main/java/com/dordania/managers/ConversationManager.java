package com.dordania.managers;

import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.ConversationCallback;
import com.dordania.callbacks.GroupChatCallback;
import com.dordania.callbacks.UserCallback;
import com.dordania.database.models.MConversation;
import com.dordania.database.models.MGroupChat;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.QueryConversationList;
import com.dordania.database.operates.QueryGroupChatConversationList;
import com.dordania.database.operates.QueryRecentConversationList;
import com.dordania.database.operates.UpdateConversationSetTop;
import com.dordania.models.DConversation;
import com.dordania.models.DExpandableData;
import com.dordania.models.DMsgKey;
import com.dordania.models.DUser;
import com.dordania.network.Callback;
import com.dordania.proto.IMProtos;
import com.dordania.proto.IMProtos.GetGroupChatListRequest;
import com.dordania.proto.IMProtos.GetGroupChatListResponse;
import com.dordania.proto.IMProtos.GroupChat;
import com.dordania.protocols.ProtocolManager;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps an in-memory cache of group chat conversations keyed by conversation id, plus an unread
 * count per message key. Local queries and server fetches both fill the cache, and recycle empties
 * it.
 */
public class ConversationManager extends BaseManager {
	
	public interface NewMsgCountChangeListener {
		public void NewMsgCountChange(int count);
	}
	
	private NewMsgCountChangeListener newMsgCountChangeListener;
		
	/**
	 * Holds only conversations whose msgMode is 1. A later put for the same id replaces the
	 * earlier entry, so whichever source loads last wins.
	 */
	private HashMap<Long, DConversation> mGroupChatCollection = new HashMap<Long, DConversation>();
	
	/**
	 * This is a live view of the map's values, so later puts and recycle show through it.
	 */
	public Collection<DConversation> getGroupChatSet(){
		return mGroupChatCollection.values();
	}
	
	/**
	 * Returns the map itself, so callers that change it change this cache.
	 */
	public HashMap<Long, DConversation> getGroupChatCollection(){
		return mGroupChatCollection;
	}
	private DordaNiaApplication app;
	
	public ConversationManager(DordaNiaApplication dordaNiaApplication){
		this.app = dordaNiaApplication;
	}
	
	private HashMap<DMsgKey, Integer> newMsgCount = new HashMap<DMsgKey, Integer>();
	
	/**
	 * Stores the count for an equal key, replacing any earlier count, then reports the sum of
	 * positive counts only. For example, counts 3, -1 and 2 report 5. The listener is told on
	 * every call, even when the sum is unchanged.
	 */
	public void setNewMsgCount(DMsgKey msg, int update) {
		newMsgCount.put(msg, update);
		int totalNewMsg = 0;
		for (Integer value : newMsgCount.values()) {
			if (value > 0) {
				totalNewMsg += value;
			}
		}
		if (newMsgCountChangeListener != null) {
			newMsgCountChangeListener.NewMsgCountChange(totalNewMsg);
		}
	}
	
	public void setNewMsgCountChangeListener(NewMsgCountChangeListener listener) {
		newMsgCountChangeListener = listener;
	}
	
	public void removeNewMsgCountChangeListener() {
		newMsgCountChangeListener = null;
	}
	
	
	public CallbackHelper<ConversationCallback> getConversationList() {
		final CallbackHelper<ConversationCallback> callback = new CallbackHelper<ConversationCallback>();
		final QueryConversationList query = new QueryConversationList();
		// The listener is set before the query is handed to DBOperateManager, so no result can
		// arrive without it.
		query.setQueryListener(new QueryConversationList.IQueryCallback<DConversation>() {
			@Override
			public void queryCallback(final List<DConversation> queryDataList) {
				// put group chat to group chat collection(memory)
				for (DConversation conversation : queryDataList) {
					if (conversation.msgMode == 1) {
						mGroupChatCollection.put(conversation.conversationId, conversation);
					} 
				}
				callback.broadcast(new CallbackHelper.Caller<ConversationCallback>() {

					@Override
					public void call(ConversationCallback cb) {
						cb.getConversationList(queryDataList);
					}
				});
			}
		});
		DBOperateManager.getInstance().addOperator(query);
		return callback;
	}	
	
	public CallbackHelper<ConversationCallback> getRecentConversationList() {
		final CallbackHelper<ConversationCallback> callback = new CallbackHelper<ConversationCallback>();		
		final QueryRecentConversationList query = new QueryRecentConversationList();
		query.setQueryListener(new QueryRecentConversationList.IQueryCallback<DExpandableData>() {
			
			@Override
			public void queryCallback(final List<DExpandableData> queryDataList) {
				callback.broadcast(new CallbackHelper.Caller<ConversationCallback>() {

					@Override
					public void call(ConversationCallback cb) {
						cb.getRecentConversationList(queryDataList);
					}
				});
			}
		});
		DBOperateManager.getInstance().addOperator(query);
		return callback;
	}	
	
	public CallbackHelper<ConversationCallback> getGroupChatConversationList() {
		final CallbackHelper<ConversationCallback> callback = new CallbackHelper<ConversationCallback>();
		final QueryGroupChatConversationList query = new QueryGroupChatConversationList();
		query.setQueryListener(new QueryGroupChatConversationList.IQueryCallback<DConversation>() {

			@Override
			public void queryCallback(final List<DConversation> queryDataList) {
				// put group chat conversation to global collection
				for (DConversation conversation : queryDataList) {
					if (conversation.msgMode == 1) {
						mGroupChatCollection.put(conversation.conversationId, conversation);
					}
				}
				
				
				// Delivered through getConversationList, the same method the full list uses, so
				// callbacks cannot tell which query produced it.
				callback.broadcast(new CallbackHelper.Caller<ConversationCallback>() {
					
					@Override
					public void call(ConversationCallback cb) {
						cb.getConversationList(queryDataList);
						
					}
				});				
			}
		});
		DBOperateManager.getInstance().addOperator(query);
		return callback;
	}
	
	public CallbackHelper<ConversationCallback> requestP2PChatList(){
		final CallbackHelper<ConversationCallback> callback = new CallbackHelper<ConversationCallback>();
		// The server is asked for a fixed chat size of 30.
		IMProtos.GetP2PChatListRequest request = IMProtos.GetP2PChatListRequest.newBuilder()
			.setChatSize(30).build();
		ProtocolManager.getInstance().getP2PChatList(request).addCallback(new Callback<IMProtos.GetP2PChatListResponse>() {
			
			@Override
			public void onSucc(IMProtos.GetP2PChatListResponse result) {
				int counter = result.getChatCount();
				WZLog.d(ConversationManager.this.TAG, "requestP2PChatList succ counter = " + counter);
				
				final List<DConversation> datas = new ArrayList<DConversation>();

				List<Long> userIdList = new ArrayList<Long>();
				// With no chats, userIdList stays empty, and the user fetch still runs before the
				// empty list is broadcast.
				if (counter > 0) {
					List<IMProtos.P2PChat> chatList = result.getChatList();
					for (IMProtos.P2PChat chat : chatList) {
						userIdList.add(chat.getUserId());
						MConversation conversation = new MConversation(chat.getUserId(), chat.getLatestMsg());
						// Each chat is written to the database before the user lookup, so local
						// data is updated whatever the user fetch returns.
						conversation.toDB();
						datas.add(conversation.toDConversation());
					}
				}
				
				app.getUserManager().fetcherUser(userIdList).register(new UserCallback.Stub(){

					@Override
					public void getUserListSucc(int requestId,
							final List<DUser> userList) {
						// Conversations and their users are delivered together, and only after the
						// user details arrive.
						callback.broadcast(new CallbackHelper.Caller<ConversationCallback>() {
							@Override
							public void call(ConversationCallback cb) {
								cb.getP2PConversationList(datas, userList);
							}
						});
					}

					@Override
					public void getUserListFail(int requestId, String failMsg) {
						super.getUserListFail(requestId, failMsg);
					}
					
					@Override
					public void onFail(String failMsg) {
					}					
				});
			}
			
			@Override
			public void onFail(final Throwable throwable) {
				// Callers hear of the failure first, then the shared handler does. getMessage may
				// return null.
				callback.broadcast(new CallbackHelper.Caller<ConversationCallback>() {
					
					@Override
					public void call(ConversationCallback cb) {
						cb.onFail(throwable.getMessage());
						
					}
				});
				handle.onHandleFail(throwable);
			}
			
			@Override
			public void onCancel() {
			}
		});	
		return callback;
	}
	
	
	public CallbackHelper<GroupChatCallback> requestGroupChatList() {
		final CallbackHelper<GroupChatCallback> callback = new CallbackHelper<GroupChatCallback>();
		GetGroupChatListRequest.Builder requestBuilder = GetGroupChatListRequest.newBuilder();
		requestBuilder.setChatSize(30);
		ProtocolManager.getInstance().getGroupChatList(requestBuilder.build()).addCallback(new Callback<GetGroupChatListResponse>() {
			
			@Override
			public void onSucc(GetGroupChatListResponse response) {
				List<GroupChat> groupChats = response.getChatList();
				final List<DConversation> conversationList = new ArrayList<DConversation>();
				
				for (GroupChat chat : groupChats) {
					MGroupChat groupChat = new MGroupChat(chat);
					// Each chat is stored both as a group chat and as a conversation, and the
					// conversation carries the group chat data for callers.
					groupChat.toDB();
					
					MConversation conversation = new MConversation(chat);
					conversation.toDB();
					
					// handle to DConversation
					DConversation conver = conversation.toDConversation();
					
					conver.groupChat = groupChat.toDGroupChat(); // set group chat related data
					conversationList.add(conver);
					
					// Replaces any cached entry for this id, including one loaded from the local
					// database.
					mGroupChatCollection.put(conver.conversationId, conver);
				}
				
				// Broadcast once, after every chat has been stored and cached.
				callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					
					@Override
					public void call(GroupChatCallback cb) {
						cb.getGroupChatList(conversationList);
					}
				});
			}
			
			@Override
			public void onFail(final Throwable throwable) {
				callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					
					@Override
					public void call(GroupChatCallback cb) {
						cb.onFail(throwable.getMessage());
					}
				});
				handle.onHandleFail(throwable);
			}
			
			@Override
			public void onCancel() {
			}
		});
		return callback;
	}

	@Override
	public void recycle() {
		mGroupChatCollection.clear();
		newMsgCount.clear();
	}
	
	public void setTop(long conversationId, int msgModel, int top) {
		// Only a positive top value is written to the shared preference. The database update below
		// runs for any value.
		if (top > 0) {
			// 置顶标识
			app.getAppInfoSharedPre().edit().putInt("conversation_top", top).commit();
		} 
		UpdateConversationSetTop update = new UpdateConversationSetTop(conversationId,msgModel,top);
		DBOperateManager.getInstance().addOperator(update);
	}
}
