/*
 * Declares the IM calls for ServiceProxy.create: each goes out under service IMService with the
 * method name as function, and the reply is parsed into the Future's type argument.
 */
package com.dordania.proto;

import com.dordania.network.Future;

/**
 * Calls of IMService; each goes out as service "IMService", function = the method name.
 */
public interface IMService {

	Future<IMProtos.GetP2PChatListResponse> getP2PChatList(IMProtos.GetP2PChatListRequest request, int priority);

	Future<IMProtos.SendP2PMessageResponse> sendP2PMessage(IMProtos.SendP2PMessageRequest request, int priority);

	Future<IMProtos.SendGroupMessageResponse> sendGroupMessage(IMProtos.SendGroupMessageRequest request, int priority);

	/**
	 * Returns the same GetMessageResponse type as getGroupMessage; the two calls differ in request
	 * type and function name.
	 */
	Future<IMProtos.GetMessageResponse> getP2PMessage(IMProtos.GetP2PMessageRequest request, int priority);

	Future<IMProtos.CreateGroupChatResponse> createGroupChat(IMProtos.CreateGroupChatRequest request, int priority);

	Future<IMProtos.SetGroupNameResponse> setGroupName(IMProtos.SetGroupNameRequest request, int priority);

	Future<IMProtos.JoinGroupChatResponse> joinGroupChat(IMProtos.JoinGroupChatRequest request, int priority);

	Future<IMProtos.LeaveGroupChatResponse> leaveGroupChat(IMProtos.LeaveGroupChatRequest request, int priority);

	Future<IMProtos.GetGroupChatListResponse> getGroupChatList(IMProtos.GetGroupChatListRequest request, int priority);

	Future<IMProtos.GetGroupChatByIdResponse> getGroupChatById(IMProtos.GetGroupChatByIdRequest request, int priority);

	Future<IMProtos.GetMessageResponse> getGroupMessage(IMProtos.GetGroupMessageRequest request, int priority);
}
