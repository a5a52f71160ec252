/*
 * Declares the discover calls for ServiceProxy.create: each goes out under service DiscoverService
 * with the method name as function, and the reply is parsed into the Future's type argument.
 */
package com.dordania.proto;

import com.dordania.network.Future;

/**
 * Calls of DiscoverService; each goes out as service "DiscoverService", function = the method name.
 */
public interface DiscoverService {

	/**
	 * Takes the shared EmptyRequest, serialized like any other request message.
	 */
	Future<DiscoverProtos.GetDiscoverHomeResponse> getDiscoverHome(DordaniaProtos.EmptyRequest request, int priority);

	Future<DiscoverProtos.GetModuleItemListResponse> getModuleItemList(DiscoverProtos.GetModuleItemListRequest request, int priority);

	Future<DiscoverProtos.GetItemByIdResponse> getItemById(DiscoverProtos.GetItemByIdRequest request, int priority);

	Future<DiscoverProtos.SearchItemResponse> searchItem(DiscoverProtos.SearchItemRequest request, int priority);

	Future<DiscoverProtos.GetItemScoreResponse> getItemScore(DiscoverProtos.GetItemScoreRequest request, int priority);

	Future<DiscoverProtos.ScoreItemResponse> scoreItem(DiscoverProtos.ScoreItemRequest request, int priority);

	/**
	 * This call and getItemAllCommentList share request and response types; only the function name
	 * sent tells them apart.
	 */
	Future<DiscoverProtos.GetItemCommentListResponse> getItemMyCommentList(DiscoverProtos.GetItemCommentListRequest request, int priority);

	Future<DiscoverProtos.GetItemCommentListResponse> getItemAllCommentList(DiscoverProtos.GetItemCommentListRequest request, int priority);

	Future<DiscoverProtos.CommentItemResponse> commentItem(DiscoverProtos.CommentItemRequest request, int priority);

	Future<DiscoverProtos.DeleteCommentResponse> deleteComment(DiscoverProtos.DeleteCommentRequest request, int priority);
}
