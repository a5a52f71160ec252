/*
 * Coordinates group chat work between the IM protocol layer, the local database and the UI. Each
 * public method builds an IMProtos request, sends it through ProtocolManager, and in the response
 * callback writes the returned group or message models to the database before notifying listeners.
 * Listeners are reached in two ways: CallbackHelper objects (either one returned per call, or one
 * of the three shared fields for message loading) and LocalBroadcastManager intents keyed by
 * action strings such as "local_broadcast_updateGroupChat". Message loading first checks local
 * storage for sequence gaps and falls back to the network only when the cached range is
 * incomplete.
 */
package com.dordania.managers;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.GroupChatCallback;
import com.dordania.database.models.MConversation;
import com.dordania.database.models.MGroupChat;
import com.dordania.database.models.MGroupChatMsg;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.DeleteFakeMsg;
import com.dordania.database.operates.DeleteGroupOperator;
import com.dordania.database.operates.QueryGroupMessageList;
import com.dordania.database.tables.GroupChatMsgTable;
import com.dordania.models.DChatMsg;
import com.dordania.models.DGroupChat;
import com.dordania.models.DUser;
import com.dordania.network.Callback;
import com.dordania.proto.IMProtos;
import com.dordania.protocols.ProtocolManager;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GroupChatManager extends BaseManager {

	private DordaNiaApplication app;
	/**
	 * Shared listener helper for fetcherGroupMessageList and the two-argument requestGroupMessage;
	 * both the local-cache path and the network path report getGroupMessageList through it, so
	 * listeners registered here see results from either source.
	 */
	public CallbackHelper<GroupChatCallback> groupChatCallback = new CallbackHelper<GroupChatCallback>();
	/**
	 * Shared listener helper used only by the three-argument requestGroupMessage, which reports
	 * raw MGroupChatMsg lists through getGroupMessage.
	 */
	public CallbackHelper<GroupChatCallback> groupChatMessageCallback = new CallbackHelper<GroupChatCallback>();
	/**
	 * Shared listener helper used only by requestLastGroupMessage, keeping its results apart from
	 * the two paged loaders above.
	 */
	public CallbackHelper<GroupChatCallback> pushCallback = new CallbackHelper<GroupChatCallback>();

	public GroupChatManager(DordaNiaApplication app) {
		this.app = app;
	}

	/**
	 * 更新本地群聊表
	 * 
	 * @param groupId
	 */
	private void updateGroupChat(Long groupId) {
		// Refetches one group from the server and rewrites its local row. Only the first group in
		// the response is used. The result goes out as a "local_broadcast_updateGroupChat" intent
		// carrying either a "groupChat" extra or a "failMsg" extra, so receivers must check which
		// extra is present. A cancel sends nothing.
		final IMProtos.GetGroupChatByIdRequest.Builder builder = IMProtos.GetGroupChatByIdRequest.newBuilder();
		builder.addGroupId(groupId);
		ProtocolManager.getInstance().getGroupChatById(builder.build()).addCallback(new Callback<IMProtos.GetGroupChatByIdResponse>() {
			@Override
			public void onSucc(IMProtos.GetGroupChatByIdResponse response) {
				Intent intent = new Intent("local_broadcast_updateGroupChat");
				if (response.getGroupChatCount() > 0) {
					MGroupChat m = new MGroupChat(response.getGroupChat(0));
					m.toDB();
					intent.putExtra("groupChat", m.toDGroupChat());
				} else {
					intent.putExtra("failMsg", "更新群聊结构失败");
				}
				LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
			}

			@Override
			public void onFail(Throwable throwable) {
				Intent intent = new Intent("local_broadcast_updateGroupChat");
				intent.putExtra("failMsg", throwable.getMessage());
				LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
			}

			@Override
			public void onCancel() {

			}

		});
	}

	/**
	 * 离开讨论组
	 * 
	 * @param groupId
	 */
	public void leaveGroupChat(final long groupId) {
		// On SUCC, the group's local messages are queued for deletion before the broadcast, and
		// the intent carries "leaveGroupId". Otherwise it carries "leaveGroupFail" with the server
		// text, or with the exception message on a network failure. Receivers of
		// "local_broadcast_leaveGroup" tell the two outcomes apart by which extra is set.
		final IMProtos.LeaveGroupChatRequest.Builder builder = IMProtos.LeaveGroupChatRequest.newBuilder();
		builder.setGroupId(groupId);
		ProtocolManager.getInstance().leaveGroupChat(builder.build()).addCallback(new Callback<IMProtos.LeaveGroupChatResponse>() {
			@Override
			public void onSucc(IMProtos.LeaveGroupChatResponse response) {
				Intent intent = new Intent();
				intent.setAction("local_broadcast_leaveGroup");
				if (response.getResult() == IMProtos.LeaveGroupChatResponse.Result.SUCC) {
					deleteGroupChatMessage(groupId);
					intent.putExtra("leaveGroupId", groupId);
				} else {
					intent.putExtra("leaveGroupFail", response.getFailText());
				}
				LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
			}

			@Override
			public void onFail(Throwable throwable) {
				Intent intent = new Intent();
				intent.setAction("local_broadcast_leaveGroup");
				intent.putExtra("leaveGroupFail", throwable.getMessage());
				LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * 创建群聊
	 * 
	 * @param selectedUsers
	 */
	public CallbackHelper<GroupChatCallback> createGroupChat(List<DUser> selectedUsers) {
		// A fresh helper is returned per call, and the caller registers listeners on it. For a
		// null or empty selection no request is sent and nothing is ever broadcast on the returned
		// helper.
		final CallbackHelper<GroupChatCallback> callback = new CallbackHelper<GroupChatCallback>();
		if ((selectedUsers == null || selectedUsers.isEmpty())) {
			return callback;
		}
		final IMProtos.CreateGroupChatRequest.Builder builder = IMProtos.CreateGroupChatRequest.newBuilder();
		for (DUser u : selectedUsers) {
			builder.addMemberUserId(u.userId);
		}
		// The count adds one for the creating user, who is not in selectedUsers. For example,
		// three selected users give the default name "群聊(4)".
		int size = selectedUsers.size() + 1;
		builder.setGroupName("群聊(" + size + ")");
		ProtocolManager.getInstance().createGroupChat(builder.build()).addCallback(new Callback<IMProtos.CreateGroupChatResponse>() {
			@Override
			public void onSucc(final IMProtos.CreateGroupChatResponse response) {
				final MGroupChat chat;
				// The group is only persisted when the server reports SUCC and includes the group
				// body. If SUCC comes without a body, chat stays null and listeners receive
				// neither onCreateGroupChat nor onFail.
				if (response.getResult() == IMProtos.CreateGroupChatResponse.Result.SUCC && response.hasGroupChat()) {
					//存入数据库
					chat = new MGroupChat(response.getGroupChat());
					chat.toDB();
					//生成消息体存入MConversation表
					MConversation conversation = new MConversation();
					conversation.msgMode = 1;
					conversation.conversationId = chat.groupId;
					conversation.fromUserId = app.getUserId_2();
					conversation.msgType = 5;
					conversation.msgTime = UtilsTime.getCurrentTimeInSecond();
					conversation.toDB();
				} else {
					chat = null;
				}
				callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					@Override
					public void call(GroupChatCallback callback) {
						if (response.getResult() == IMProtos.CreateGroupChatResponse.Result.SUCC) {
							WZLog.d(TAG, "create group succ");
							if (chat != null) {
								callback.onCreateGroupChat(chat.toDGroupChat());
							}
						} else {
							callback.onFail(response.getFailText());
						}
					}
				});
				// The local broadcast is sent after the per-call callback, so screens that only
				// listen for the intent also pick up the new group.
				if (chat != null) {
					//广播updateGroupChat事件
					Intent intent = new Intent("local_broadcast_updateGroupChat");
					intent.putExtra("groupChat", chat.toDGroupChat());
					LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
				}
			}

			@Override
			public void onFail(final Throwable throwable) {
				callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					@Override
					public void call(GroupChatCallback callback) {
						callback.onFail(throwable.getMessage());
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

	/**
	 * 设置群名称
	 * 
	 * @param groupId
	 * @param groupName
	 */
	public CallbackHelper<GroupChatCallback> updateGroupName(final long groupId, final String groupName) {
		// Sends the rename and, on SUCC, stores whichever of the returned notice message and
		// updated group body the response includes. Listeners get setGroupChatName even when
		// neither is present. A non-SUCC result or a network failure reaches them as onFail.
		final CallbackHelper<GroupChatCallback> callback = new CallbackHelper<GroupChatCallback>();
		final IMProtos.SetGroupNameRequest.Builder builder = IMProtos.SetGroupNameRequest.newBuilder();
		builder.setGroupId(groupId);
		builder.setGroupName(groupName);
		ProtocolManager.getInstance().setGroupName(builder.build()).addCallback(new Callback<IMProtos.SetGroupNameResponse>() {
			@Override
			public void onSucc(final IMProtos.SetGroupNameResponse response) {
				if (response.getResult() == IMProtos.SetGroupNameResponse.Result.SUCC) {
					if (response.hasGroupMsg()) {
						IMProtos.InstantMessage msg = response.getGroupMsg();
						MGroupChatMsg groupChatMsg = new MGroupChatMsg(groupId, msg);
						groupChatMsg.toDB();
					}
					if (response.hasGroupChat()) {
						MGroupChat groupChat = new MGroupChat(response.getGroupChat());
						groupChat.toDB();
						//更新群聊广播事件
						Intent groupChatIntent = new Intent("local_broadcast_updateGroupChat");
						groupChatIntent.putExtra("groupChat", groupChat.toDGroupChat());
						LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(groupChatIntent);
					}
					callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
						@Override
						public void call(GroupChatCallback callback) {
							callback.setGroupChatName();
						}
					});
				} else {
					callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
						@Override
						public void call(GroupChatCallback callback) {
							callback.onFail(response.getFailText());
						}
					});
				}
			}

			@Override
			public void onFail(final Throwable throwable) {
				callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					@Override
					public void call(GroupChatCallback callback) {
						callback.onFail(throwable.getMessage());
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

	/**
	 * 群组加人
	 * 
	 * @param groupId
	 * @param joinUsers
	 */
	public CallbackHelper<GroupChatCallback> joinUserIntoGroup(final long groupId, HashSet<Long> joinUsers) {
		// Same flow as the rename. The updated group is stored and broadcast only if returned,
		// joinGroupChat is signalled on any SUCC, and failures go to onFail with the server text
		// or the exception message.
		final CallbackHelper<GroupChatCallback> callback = new CallbackHelper<GroupChatCallback>();
		final IMProtos.JoinGroupChatRequest.Builder builder = IMProtos.JoinGroupChatRequest.newBuilder();
		builder.setGroupId(groupId);
		builder.addAllJoinUserId(joinUsers);
		ProtocolManager.getInstance().joinGroupChat(builder.build()).addCallback(new Callback<IMProtos.JoinGroupChatResponse>() {
			@Override
			public void onSucc(final IMProtos.JoinGroupChatResponse response) {
				if (response.getResult() == IMProtos.JoinGroupChatResponse.Result.SUCC) {
					if (response.hasGroupChat()) {
						IMProtos.GroupChat GC = response.getGroupChat();
						MGroupChat groupChat = new MGroupChat(GC);
						groupChat.toDB();
						Intent intent = new Intent("local_broadcast_updateGroupChat");
						intent.putExtra("groupChat", groupChat.toDGroupChat());
						LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
					}
					callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
						@Override
						public void call(GroupChatCallback callback) {
							callback.joinGroupChat();
						}
					});
				} else {
					callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
						@Override
						public void call(GroupChatCallback callback) {
							callback.onFail(response.getFailText());
						}
					});
				}
			}

			@Override
			public void onFail(final Throwable throwable) {
				callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					@Override
					public void call(GroupChatCallback callback) {
						callback.onFail(throwable.getMessage());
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

	/**
	 * 请求讨论组信息
	 */
	public CallbackHelper<GroupChatCallback> requestGroupChat(Long groupId) {
		// Wraps the single id in a one-element list and passes a new empty result list and helper.
		// The caller must register on the returned helper to receive the group.
		List<Long> groupIdList = new ArrayList<Long>();
		groupIdList.add(groupId);
		CallbackHelper<GroupChatCallback> callback = new CallbackHelper<GroupChatCallback>();
		List<DGroupChat> list = new ArrayList<DGroupChat>();
		return requestGroupChatList(groupIdList, list, callback);
	}

	/**
	 * 请求讨论组信息
	 * 
	 * @param groupIdList
	 */
	private CallbackHelper<GroupChatCallback> requestGroupChatList(List<Long> groupIdList, final List<DGroupChat> list, final CallbackHelper<GroupChatCallback> callback) {
		// Requests every id in one call and stores each returned group. The accumulated list is
		// reported through getGroupChat. On failure, listeners get onFail if nothing has been
		// collected yet, otherwise the partial list. When reached through requestGroupChat the
		// list is still empty on failure, so onFail is what listeners see.
		if (groupIdList == null || groupIdList.isEmpty()) {
			return callback;
		}
		IMProtos.GetGroupChatByIdRequest.Builder builder = IMProtos.GetGroupChatByIdRequest.newBuilder();
		for (Long id : groupIdList) {
			builder.addGroupId(id);
		}
		ProtocolManager.getInstance().getGroupChatById(builder.build()).addCallback(new Callback<IMProtos.GetGroupChatByIdResponse>() {
			@Override
			public void onSucc(IMProtos.GetGroupChatByIdResponse response) {
				List<IMProtos.GroupChat> groupChatList = response.getGroupChatList();

				for (IMProtos.GroupChat groupChat : groupChatList) {
					MGroupChat m = new MGroupChat(groupChat);
					m.toDB();
					list.add(m.toDGroupChat());
				}
				callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					@Override
					public void call(GroupChatCallback callback) {
						callback.getGroupChat(list);
					}

				});
			}

			@Override
			public void onFail(final Throwable throwable) {
				if (list.isEmpty()) {
					callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
						@Override
						public void call(GroupChatCallback callback) {
							callback.onFail(throwable.getMessage());
						}
					});
				} else {
					callback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
						@Override
						public void call(GroupChatCallback callback) {
							callback.getGroupChat(list);
						}
					});
				}
				handle.onHandleFail(throwable);
			}

			@Override
			public void onCancel() {
			}
		});
		return callback;
	}

	/**
	 * 自动获取群聊消息
	 * 
	 * @param groupId
	 * @param requestMsgSeq
	 */
	public void fetcherGroupMessageList(final long groupId, final long requestMsgSeq) {
		// The listener is attached before the query is queued so it is in place whenever
		// DBOperateManager runs the query.
		QueryGroupMessageList query = new QueryGroupMessageList(groupId, requestMsgSeq);
		query.setQueryListener(new QueryGroupMessageList.IQueryCallback() {
			@Override
			public void queryCallback(final List<DChatMsg> queryDataList) {

				// An empty local result means nothing is cached at this position, so the page is
				// fetched from the server starting at requestMsgSeq.
				if (queryDataList.isEmpty()) {
					// 没有消息,全量获取
					requestGroupMessage(groupId, requestMsgSeq);
				} else {
					// A gap in the cached sequence numbers means the local page is incomplete, so
					// the server is asked again instead of showing a partial page.
					if (hasMsgFault(queryDataList)) {
						// 存在断层
						WZLog.d(TAG, "群聊消息存在断层,发起网络请求");
						requestGroupMessage(groupId, requestMsgSeq);
					} else {
						WZLog.d(TAG, "群聊消息正常");
						// 本地获取消息
						groupChatCallback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
							@Override
							public void call(GroupChatCallback callback) {
								// Local results are reported with hasMore set to true, unlike the
								// network path, which passes the server's flag.
								callback.getGroupMessageList(requestMsgSeq, queryDataList, true);
							}
						});
					}
				}
			}
		});
		DBOperateManager.getInstance().addOperator(query);
	}

	/**
	 * 请求群消息
	 * 
	 * @param groupId
	 *            组ID
	 * @param msgSeq
	 *            消息seq
	 */
	public void requestGroupMessage(final long groupId, final long msgSeq) {
		// Fixed page of 10 messages. A msgSeq of zero or less leaves the start unset, so the
		// server picks the starting point. Every returned message is stored before listeners are
		// told, and the list keeps the server's order.
		final IMProtos.GetGroupMessageRequest.Builder builder = IMProtos.GetGroupMessageRequest.newBuilder();
		builder.setGroupId(groupId);
		builder.setMsgSize(10);
		if (msgSeq > 0) {
			builder.setMsgSeqBegin(msgSeq);
		}
		ProtocolManager.getInstance().getGroupMessage(builder.build()).addCallback(new Callback<IMProtos.GetMessageResponse>() {
			@Override
			public void onSucc(IMProtos.GetMessageResponse response) {
				List<IMProtos.InstantMessage> msgList = response.getMsgList();
				final List<DChatMsg> chatMsgList = new ArrayList<DChatMsg>();
				for (IMProtos.InstantMessage instantMessage : msgList) {
					MGroupChatMsg groupChatMsg = new MGroupChatMsg(groupId, instantMessage);
					groupChatMsg.toDB();
					chatMsgList.add(groupChatMsg.toDChatMsg());
				}
				final boolean hasMore = response.getHasMore();
				WZLog.d(TAG, "get group msg list :succ");
				groupChatCallback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					@Override
					public void call(GroupChatCallback callback) {
						callback.getGroupMessageList(msgSeq, chatMsgList, hasMore);
					}
				});
			}

			@Override
			public void onFail(final Throwable throwable) {
				groupChatCallback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					@Override
					public void call(GroupChatCallback callback) {
						callback.onFail(throwable.getMessage());
					}
				});
				handle.onHandleFail(throwable);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Variant with caller-chosen page size that also keeps conversations and group metadata in
	 * step with each message. Results go to groupChatMessageCallback as MGroupChatMsg objects
	 * rather than DChatMsg.
	 */
	public void requestGroupMessage(final long groupId, final long msgSeq, int msgSize) {
		final IMProtos.GetGroupMessageRequest.Builder builder = IMProtos.GetGroupMessageRequest.newBuilder();
		builder.setGroupId(groupId);
		builder.setMsgSize(msgSize);
		if (msgSeq > 0) {
			builder.setMsgSeqBegin(msgSeq);
		}
		ProtocolManager.getInstance().getGroupMessage(builder.build()).addCallback(new Callback<IMProtos.GetMessageResponse>() {
			@Override
			public void onSucc(IMProtos.GetMessageResponse response) {
				List<IMProtos.InstantMessage> msgList = response.getMsgList();
				final List<MGroupChatMsg> chatMsgList = new ArrayList<MGroupChatMsg>();
				for (IMProtos.InstantMessage instantMessage : msgList) {
					MGroupChatMsg groupChatMsg = new MGroupChatMsg(groupId, instantMessage);
					groupChatMsg.toDB();
					chatMsgList.add(groupChatMsg);
					//判断真实消息(除指令消息),插入conversation
					if (groupChatMsg.msgType != 5) {
						groupChatMsg.toMConversation().toDB();
					} else {
						//更新群聊名称
						if (groupChatMsg.msgGroup.hasGroupName()) {
							String groupName = groupChatMsg.msgGroup.getGroupName();
							// The name is updated in the local group table directly, and a
							// "local_broadcast_updateGroupName" intent with "groupId" and
							// "groupName" lets open screens relabel the conversation.
							MGroupChat.updateGroupName(groupId, groupName);
							//广播更新会话名称
							Intent groupInfoIntent = new Intent("local_broadcast_updateGroupName");
							groupInfoIntent.putExtra("groupId", groupId);
							groupInfoIntent.putExtra("groupName", groupName);
							LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(groupInfoIntent);
						} else if (groupChatMsg.msgGroup.getJoinUserIdCount() > 0|| groupChatMsg.msgGroup.getLeaveUserIdCount()>0) {
							//更新群成员,更新本地群聊表
							updateGroupChat(groupId);
						}
					}
				}
				groupChatMessageCallback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					@Override
					public void call(GroupChatCallback callback) {
						callback.getGroupMessage(groupId, chatMsgList);
					}
				});
			}

			@Override
			public void onFail(final Throwable throwable) {
				groupChatMessageCallback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					@Override
					public void call(GroupChatCallback callback) {
						callback.onFail(throwable.getMessage());
					}
				});
				handle.onHandleFail(throwable);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * 请求截止到seqEnd的最后几条群消息
	 * 
	 * @param seqEnd
	 */
	public void requestLastGroupMessage(final long groupId, long seqEnd) {
		// Fetches the 10 messages ending at seqEnd and stores each one. Only the highest-sequence
		// message is considered for the conversation row, so the conversation list reflects the
		// newest message, not the last one iterated.
		final IMProtos.GetGroupMessageRequest.Builder builder = IMProtos.GetGroupMessageRequest.newBuilder();
		builder.setGroupId(groupId);
		builder.setMsgSeqEnd(seqEnd);
		builder.setMsgSize(10);
		ProtocolManager.getInstance().getGroupMessage(builder.build()).addCallback(new Callback<IMProtos.GetMessageResponse>() {
			@Override
			public void onSucc(IMProtos.GetMessageResponse process) {
				List<IMProtos.InstantMessage> msgList = process.getMsgList();
				final List<MGroupChatMsg> groupChatMsgList = new ArrayList<MGroupChatMsg>();
				MGroupChatMsg conversationGroup = null;
				for (IMProtos.InstantMessage instantMessage : msgList) {
					MGroupChatMsg groupChatMsg = new MGroupChatMsg(groupId, instantMessage);
					groupChatMsg.toDB();
					// Tracks the message with the largest msgSeq regardless of response order; for
					// sequences 12, 14, 13 it ends on 14.
					if (conversationGroup == null) {
						conversationGroup = groupChatMsg;
					} else if (conversationGroup.msgSeq < groupChatMsg.msgSeq) {
						conversationGroup = groupChatMsg;
					}
					groupChatMsgList.add(groupChatMsg);
					// Each command message in the page starts its own group refresh. The helper
					// returned by requestGroupChat is discarded here, so the only effect is the
					// refreshed group row written to the database.
					if (groupChatMsg.msgType == 5) {
						// 群指令消息,刷新群聊信息
						requestGroupChat(groupId);
					}
				}
				// The conversation is skipped when the newest message is a command, even if older
				// messages in the page are ordinary ones.
				if (conversationGroup != null && conversationGroup.msgType != 5) {
					conversationGroup.toMConversation().toDB();
				}
				pushCallback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					@Override
					public void call(GroupChatCallback callback) {
						callback.getGroupMessage(groupId, groupChatMsgList);
					}
				});
			}

			@Override
			public void onFail(final Throwable throwable) {
				pushCallback.broadcast(new CallbackHelper.Caller<GroupChatCallback>() {
					@Override
					public void call(GroupChatCallback callback) {
						callback.onFail(throwable.getMessage());
					}
				});
				handle.onHandleFail(throwable);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	/**
	 * Deletion is queued on DBOperateManager rather than run inline, so it happens whenever that
	 * queue executes it.
	 */
	public void deleteGroupChatMessage(long groupChatId) {
		DeleteGroupOperator delete = new DeleteGroupOperator(groupChatId);
		DBOperateManager.getInstance().addOperator(delete);
	}

	public void deleteFakeMsg(int fakeId) {
		// A fakeId of zero is ignored and nothing is queued.
		if (fakeId != 0) {
			DeleteFakeMsg delete = new DeleteFakeMsg(GroupChatMsgTable.class, fakeId);
			DBOperateManager.getInstance().addOperator(delete);
		}
	}

	/**
	 * Reports a gap when the cached page does not cover a contiguous sequence range. It takes the
	 * minimum and maximum msgSeq and compares max − min + 1 with the number of messages. For
	 * sequences 5, 6, 7 the span 3 equals the size, so there is no gap. For 5, 7, 8 the span 4
	 * differs from 3, so a gap is reported. Duplicate sequences also trip it: 5, 5, 6 give span 2
	 * against size 3. The caller only passes non-empty lists.
	 */
	private boolean hasMsgFault(List<DChatMsg> queryDataList) {
		int size = queryDataList.size();
		// −1 acts as "not yet set"; the first element initialises both bounds.
		long minSeq = -1;
		long maxSeq = -1;
		for (DChatMsg DC : queryDataList) {
			if (minSeq < 0) {
				minSeq = DC.msgSeq;
			}
			if (DC.msgSeq < minSeq) {
				minSeq = DC.msgSeq;
			}
			if (maxSeq < 0) {
				maxSeq = DC.msgSeq;
			}
			if (DC.msgSeq > maxSeq) {
				maxSeq = DC.msgSeq;
			}
		}
		// Math.abs keeps the span positive; max is never below min once both bounds come from the
		// list.
		long absSeq = Math.abs(maxSeq - minSeq) + 1;
		if (absSeq != size) {
			return true;
		} else {
			return false;
		}
	}
}
