/*
 * Declares the community calls for ServiceProxy.create: each method sends its request under
 * service CommunityService and function named after the method, and its future gets the reply
 * parsed into the Future's type argument. The priority goes to the invoker unchanged.
 */
package com.dordania.proto;

import com.dordania.network.Future;

/**
 * Calls of CommunityService; each goes out as service "CommunityService", function = the method name.
 */
public interface CommunityService {

	/**
	 * Method names are sent as function names, so renaming one changes the call; each response
	 * type needs a static parser() or create throws.
	 */
	Future<CommunityProtos.GetCommunityResponse> getCommunity(CommunityProtos.GetCommunityRequest request, int priority);

	Future<CommunityProtos.GetBoardListResponse> getBoardList(CommunityProtos.GetBoardListRequest request, int priority);

	Future<CommunityProtos.GetPostListResponse> getPostList(CommunityProtos.GetPostListRequest request, int priority);

	Future<CommunityProtos.GetCommentListResponse> getCommentList(CommunityProtos.GetCommentListRequest request, int priority);

	Future<CommunityProtos.CreatePostResponse> createPost(CommunityProtos.CreatePostRequest request, int priority);

	Future<CommunityProtos.DeletePostResponse> deletePost(CommunityProtos.DeletePostRequest request, int priority);

	Future<CommunityProtos.CreateCommentResponse> createComment(CommunityProtos.CreateCommentRequest request, int priority);

	Future<CommunityProtos.DeleteCommentResponse> deleteComment(CommunityProtos.DeleteCommentRequest request, int priority);

	Future<CommunityProtos.GetMyPostListResponse> getMyPostList(CommunityProtos.GetMyPostListRequest request, int priority);

	Future<CommunityProtos.GetMyCommentListResponse> getMyCommentList(CommunityProtos.GetMyCommentListRequest request, int priority);

	Future<CommunityProtos.LikePostResponse> likePost(CommunityProtos.LikePostRequest request, int priority);
}
