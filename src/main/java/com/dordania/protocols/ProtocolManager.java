/*
 * ProtocolManager gives the app one entry point for every remote call, spread over seven
 * sub-services (login, user, IM, official, discover, system, community) of a single
 * DordaniaProtocolService. Callers first obtain the shared instance through getInstance, then call
 * a method with a protobuf request and receive a Future for the typed response. Four calls take no
 * argument (logout, getDiscoverHome, checkNewVersion, getConfig) and build an EmptyRequest
 * themselves. Each call carries one of three priorities: HIGH for the two SMS login steps, LOW for
 * feedback, NORMAL for everything else. getItemCommentList is the one method that chooses between
 * two service calls.
 */
package com.dordania.protocols;

import com.dordania.proto.CommunityProtos;
import com.dordania.proto.DiscoverProtos;
import com.dordania.proto.IMProtos;
import com.dordania.proto.LoginProtos;
import com.dordania.proto.OfficialProtos;
import com.dordania.proto.SystemProtos;
import com.dordania.proto.UserProtos;
import com.dordania.proto.DordaniaProtos;
import com.dordania.services.DordaniaProtocolService;

/**
 * Facade over DordaniaProtocolService: each method forwards one request to the matching sub-service
 * together with a fixed priority, and returns that service's Future without waiting on it. No null
 * check is made here, so a request is handed on exactly as given.
 */
public class ProtocolManager {

	/**
	 * Assigned only inside getInstance and never cleared, so every caller in the process shares
	 * this one manager and, through it, one service reference.
	 */
	private static ProtocolManager instance;
	
	/**
	 * Read once in the constructor and never reassigned, so every sub-service lookup goes through
	 * the object getSelf returned at first use.
	 */
	private DordaniaProtocolService mDordaniaProtocolService;
	
	/**
	 * Sent as the second argument of every sub-service call. This class only picks the level; how
	 * a level changes ordering is up to the service.
	 */
	public static final int PRIORITY_LOW = -1;
	public static final int PRIORITY_NORMAL = 0;
	public static final int PRIORITY_HIGH = 1;
	
	/**
	 * Private, so getInstance is the only way to create a manager.
	 * DordaniaProtocolService.getSelf() therefore runs on the first getInstance call, and the
	 * service must be obtainable by then.
	 */
	private ProtocolManager() {
		mDordaniaProtocolService = DordaniaProtocolService.getSelf();
	}
	
	/**
	 * The method lock makes the null check and the construction one atomic step, so two threads
	 * calling at once cannot both build a manager. The lock is still taken on every later call,
	 * even after the instance exists.
	 */
	public static synchronized ProtocolManager getInstance(){
		if(instance == null){
			instance = new ProtocolManager();			
		}
		
		return instance;
	}
	
	/**
	 * One of only two calls sent at PRIORITY_HIGH. The other is loginBySmsCode, which is the next
	 * step of the same SMS login flow.
	 */
	public com.dordania.network.Future<LoginProtos.SendSmsCodeResponse> loginSendSmsCode(LoginProtos.SendSmsCodeRequest request){
		return mDordaniaProtocolService.loginService().sendSmsCode(request, PRIORITY_HIGH);
	}
	
	public com.dordania.network.Future<LoginProtos.LoginBySmsCodeResponse> loginBySmsCode(LoginProtos.LoginBySmsCodeRequest request){
		return mDordaniaProtocolService.loginService().loginBySmsCode(request, PRIORITY_HIGH);
	}
	
	public com.dordania.network.Future<DordaniaProtos.EmptyResponse> logout(){
		// Takes no arguments. A new EmptyRequest is built on each call, and it goes at NORMAL
		// priority, unlike the two login calls.
		return mDordaniaProtocolService.loginService().logout(DordaniaProtos.EmptyRequest.newBuilder().build(), PRIORITY_NORMAL);
	}
	
	/**
	 * The request type is named GetUserByIdRequest, but the response is the plain GetUserResponse.
	 */
	public com.dordania.network.Future<UserProtos.GetUserResponse> getUserById(UserProtos.GetUserByIdRequest request){
		return mDordaniaProtocolService.userService().getUserById(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.UpdateUserSignatureResponse> updateUserSignature(UserProtos.UpdateUserSignatureRequest request){
		return mDordaniaProtocolService.userService().updateUserSignature(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.UpdateUserInterestResponse> updateUserInterest(UserProtos.UpdateUserInterestRequest request){
		return mDordaniaProtocolService.userService().updateUserInterest(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.UpdateUserAvatarResponse> updateUserAvatar(UserProtos.UpdateUserAvatarRequest request){
		return mDordaniaProtocolService.userService().updateUserAvatar(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.GetUserExperienceResponse> getUserExperience(UserProtos.GetUserExperienceRequest request){
		return mDordaniaProtocolService.userService().getUserExperience(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.CreateUserExperienceResponse> createUserExperience(UserProtos.CreateUserExperienceRequest request){
		return mDordaniaProtocolService.userService().createUserExperience(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.UpdateUserExperienceResponse> updateUserExperience(UserProtos.UpdateUserExperienceRequest request){
		return mDordaniaProtocolService.userService().updateUserExperience(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.DeleteUserExperienceResponse> deleteUserExperience(UserProtos.DeleteUserExperienceRequest request){
		return mDordaniaProtocolService.userService().deleteUserExperience(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.GetTeamResponse> getTeam(UserProtos.GetTeamRequest request){
		return mDordaniaProtocolService.userService().getTeam(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.MarkUserStarResponse> markUserStar(UserProtos.MarkUserStarRequest request){
		return mDordaniaProtocolService.userService().markUserStar(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.GetMarkStarUserResponse> getMarkStarUser(UserProtos.GetMarkStarUserRequest request){
		return mDordaniaProtocolService.userService().getMarkStarUser(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<IMProtos.GetP2PChatListResponse> getP2PChatList(IMProtos.GetP2PChatListRequest request){
		return mDordaniaProtocolService.imService().getP2PChatList(request, PRIORITY_NORMAL);
	}
	
	/**
	 * sendP2PMessage and sendGroupMessage have separate request and response types, unlike the two
	 * message reads further down, which share one response type.
	 */
	public com.dordania.network.Future<IMProtos.SendP2PMessageResponse> sendP2PMessage(IMProtos.SendP2PMessageRequest request){
		return mDordaniaProtocolService.imService().sendP2PMessage(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<IMProtos.SendGroupMessageResponse> sendGroupMessage(IMProtos.SendGroupMessageRequest request){
		return mDordaniaProtocolService.imService().sendGroupMessage(request, PRIORITY_NORMAL);
	}
	
	/**
	 * Placed among the IM calls but routed to officialService, not imService.
	 */
	public com.dordania.network.Future<OfficialProtos.SendOfficialMessageResponse> sendOfficialMessage(OfficialProtos.SendOfficialMessageRequest request){
		return mDordaniaProtocolService.officialService().sendOfficialMessage(request, PRIORITY_NORMAL);
	}
	
	/**
	 * Returns IMProtos.GetMessageResponse, the same type as getGroupMessage, so one response
	 * handler can serve both P2P and group message reads.
	 */
	public com.dordania.network.Future<IMProtos.GetMessageResponse> getP2PMessage(IMProtos.GetP2PMessageRequest request){
		return mDordaniaProtocolService.imService().getP2PMessage(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<IMProtos.CreateGroupChatResponse> createGroupChat(IMProtos.CreateGroupChatRequest request){
		return mDordaniaProtocolService.imService().createGroupChat(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<IMProtos.SetGroupNameResponse> setGroupName(IMProtos.SetGroupNameRequest request){
		return mDordaniaProtocolService.imService().setGroupName(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<IMProtos.JoinGroupChatResponse> joinGroupChat(IMProtos.JoinGroupChatRequest request){
		return mDordaniaProtocolService.imService().joinGroupChat(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<IMProtos.LeaveGroupChatResponse> leaveGroupChat(IMProtos.LeaveGroupChatRequest request){
		return mDordaniaProtocolService.imService().leaveGroupChat(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<IMProtos.GetGroupChatListResponse> getGroupChatList(IMProtos.GetGroupChatListRequest request){
		return mDordaniaProtocolService.imService().getGroupChatList(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<IMProtos.GetGroupChatByIdResponse> getGroupChatById(IMProtos.GetGroupChatByIdRequest request){
		return mDordaniaProtocolService.imService().getGroupChatById(request, PRIORITY_NORMAL);
	}
	
	/**
	 * Takes a different request type from getP2PMessage but produces the same GetMessageResponse.
	 */
	public com.dordania.network.Future<IMProtos.GetMessageResponse> getGroupMessage(IMProtos.GetGroupMessageRequest request){
		return mDordaniaProtocolService.imService().getGroupMessage(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<DiscoverProtos.GetDiscoverHomeResponse> getDiscoverHome(){
		// No caller input is needed. An EmptyRequest is built here, so callers never handle the
		// empty message type.
		return mDordaniaProtocolService.discoverService().getDiscoverHome(DordaniaProtos.EmptyRequest.newBuilder().build(), PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<DiscoverProtos.GetModuleItemListResponse> getModuleItemList(DiscoverProtos.GetModuleItemListRequest request){
		return mDordaniaProtocolService.discoverService().getModuleItemList(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<DiscoverProtos.GetItemByIdResponse> getItemById(DiscoverProtos.GetItemByIdRequest request){
		return mDordaniaProtocolService.discoverService().getItemById(request, PRIORITY_NORMAL);
	}
	
	/**
	 * Built the same way as getDiscoverHome: a fresh EmptyRequest per call, sent at NORMAL.
	 */
	public com.dordania.network.Future<SystemProtos.CheckNewVersionResponse> checkNewVersion(){
		return mDordaniaProtocolService.systemService().checkNewVersion(DordaniaProtos.EmptyRequest.newBuilder().build(), PRIORITY_NORMAL);
	}
	
	/**
	 * Shares the no-argument pattern with checkNewVersion, with both going to systemService.
	 */
	public com.dordania.network.Future<SystemProtos.GetConfigResponse> getConfig(){
		return mDordaniaProtocolService.systemService().getConfig(DordaniaProtos.EmptyRequest.newBuilder().build(), PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<DordaniaProtos.EmptyResponse> sendFeedback(SystemProtos.SendFeedbackRequest request){
		// The only call sent at PRIORITY_LOW. Its Future yields an EmptyResponse, so success
		// carries no data beyond completion.
		return mDordaniaProtocolService.systemService().sendFeedback(request, PRIORITY_LOW);
	}
	
	public com.dordania.network.Future<OfficialProtos.GetOfficialByIdResponse> getOfficialById(OfficialProtos.GetOfficialByIdRequest request){
		return mDordaniaProtocolService.officialService().getOfficialById(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<OfficialProtos.GetOfficialListResponse> getOfficialList(OfficialProtos.GetOfficialListRequest request){
		return mDordaniaProtocolService.officialService().getOfficialList(request, PRIORITY_NORMAL);
	}
	
	/**
	 * Despite the Request suffix in its name, this method returns a response Future. It forwards
	 * to officialService().getOfficialMessage.
	 */
	public com.dordania.network.Future<OfficialProtos.GetOfficialMessageResponse> getOfficialMessageRequest(OfficialProtos.GetOfficialMessageRequest request){
		return mDordaniaProtocolService.officialService().getOfficialMessage(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.SearchUserResponse> searchUser(UserProtos.SearchUserRequest request){
		return mDordaniaProtocolService.userService().searchUser(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<DiscoverProtos.SearchItemResponse> searchItem(DiscoverProtos.SearchItemRequest request){
		return mDordaniaProtocolService.discoverService().searchItem(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<DiscoverProtos.GetItemScoreResponse> getItemScore(DiscoverProtos.GetItemScoreRequest request){
		return mDordaniaProtocolService.discoverService().getItemScore(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<DiscoverProtos.ScoreItemResponse> scoreItem(DiscoverProtos.ScoreItemRequest request){
		return mDordaniaProtocolService.discoverService().scoreItem(request, PRIORITY_NORMAL);
	}
	
	/**
	 * isMine chooses the service method. True sends the request to getItemMyCommentList and false
	 * sends it to getItemAllCommentList, both at NORMAL. Both paths take the same request type and
	 * return the same response type, so the returned Future does not show which list was asked
	 * for. Example: getItemCommentList(req, true) ends up as
	 * discoverService().getItemMyCommentList(req, 0).
	 */
	public com.dordania.network.Future<DiscoverProtos.GetItemCommentListResponse> getItemCommentList(DiscoverProtos.GetItemCommentListRequest request, boolean isMine){
		return (isMine ? mDordaniaProtocolService.discoverService().getItemMyCommentList(request, PRIORITY_NORMAL) : mDordaniaProtocolService.discoverService().getItemAllCommentList(request, PRIORITY_NORMAL));
	}
	
	public com.dordania.network.Future<DiscoverProtos.CommentItemResponse> commentItem(DiscoverProtos.CommentItemRequest request){
		return mDordaniaProtocolService.discoverService().commentItem(request, PRIORITY_NORMAL);
	}
	
	/**
	 * deleteComment is overloaded, and Java picks the overload by the static type of the argument.
	 * A DiscoverProtos.DeleteCommentRequest goes to discoverService and a
	 * CommunityProtos.DeleteCommentRequest goes to communityService. A bare null literal matches
	 * both, so it will not compile without a cast.
	 */
	public com.dordania.network.Future<DiscoverProtos.DeleteCommentResponse> deleteComment(DiscoverProtos.DeleteCommentRequest request){
		return mDordaniaProtocolService.discoverService().deleteComment(request, PRIORITY_NORMAL);
	}
	
	/**
	 * createAbilityTag, getUserAbilityTag, tagUserAbility and deleteAbilityTag all go to
	 * userService, not to a separate tag service.
	 */
	public com.dordania.network.Future<UserProtos.CreateAbilityTagResponse> createAbilityTag(UserProtos.CreateAbilityTagRequest request){
		return mDordaniaProtocolService.userService().createAbilityTag(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.GetUserAbilityTagResponse> getUserAbilityTag(UserProtos.GetUserAbilityTagRequest request){
		return mDordaniaProtocolService.userService().getUserAbilityTag(request, PRIORITY_NORMAL);
	}
	
	public com.dordania.network.Future<UserProtos.TagUserAbilityResponse> tagUserAbility(UserProtos.TagUserAbilityRequest request){
		return mDordaniaProtocolService.userService().tagUserAbility(request, PRIORITY_NORMAL);
	}
	
	/**
	 * Unlike the other ability-tag calls, the reply is the shared EmptyResponse, not a
	 * tag-specific type.
	 */
	public com.dordania.network.Future<DordaniaProtos.EmptyResponse> deleteAbilityTag(UserProtos.DeleteAbilityTagRequest request){
		return mDordaniaProtocolService.userService().deleteAbilityTag(request, PRIORITY_NORMAL);
	}
	
	/**
	 * All community calls below go to communityService at NORMAL priority, and each has its own
	 * request and response pair.
	 */
	public com.dordania.network.Future<CommunityProtos.GetCommunityResponse> getCommunity(CommunityProtos.GetCommunityRequest request) {
		return mDordaniaProtocolService.communityService().getCommunity(request, PRIORITY_NORMAL);
	}

	public com.dordania.network.Future<CommunityProtos.GetBoardListResponse> getBoardList(CommunityProtos.GetBoardListRequest request) {
		return mDordaniaProtocolService.communityService().getBoardList(request, PRIORITY_NORMAL);
	}

	public com.dordania.network.Future<CommunityProtos.GetPostListResponse> getPostList(CommunityProtos.GetPostListRequest request) {
		return mDordaniaProtocolService.communityService().getPostList(request, PRIORITY_NORMAL);
	}

	/**
	 * getCommentList and getMyCommentList use different request types, so there is no flag switch
	 * here as in getItemCommentList.
	 */
	public com.dordania.network.Future<CommunityProtos.GetCommentListResponse> getCommentList(CommunityProtos.GetCommentListRequest request) {
		return mDordaniaProtocolService.communityService().getCommentList(request, PRIORITY_NORMAL);
	}

	public com.dordania.network.Future<CommunityProtos.CreatePostResponse> createPost(CommunityProtos.CreatePostRequest request) {
		return mDordaniaProtocolService.communityService().createPost(request, PRIORITY_NORMAL);
	}

	public com.dordania.network.Future<CommunityProtos.DeletePostResponse> deletePost(CommunityProtos.DeletePostRequest request) {
		return mDordaniaProtocolService.communityService().deletePost(request, PRIORITY_NORMAL);
	}

	public com.dordania.network.Future<CommunityProtos.CreateCommentResponse> createComment(CommunityProtos.CreateCommentRequest request) {
		return mDordaniaProtocolService.communityService().createComment(request, PRIORITY_NORMAL);
	}

	/**
	 * The community overload of deleteComment. Its return type also differs from the discover
	 * overload (CommunityProtos.DeleteCommentResponse), so callers must keep the matching Future
	 * type.
	 */
	public com.dordania.network.Future<CommunityProtos.DeleteCommentResponse> deleteComment(CommunityProtos.DeleteCommentRequest request) {
		return mDordaniaProtocolService.communityService().deleteComment(request, PRIORITY_NORMAL);
	}

	/**
	 * getMyPostList pairs with getMyCommentList, and both use their own "My" request types, not a
	 * flag on getPostList.
	 */
	public com.dordania.network.Future<CommunityProtos.GetMyPostListResponse> getMyPostList(CommunityProtos.GetMyPostListRequest request) {
		return mDordaniaProtocolService.communityService().getMyPostList(request, PRIORITY_NORMAL);
	}

	public com.dordania.network.Future<CommunityProtos.GetMyCommentListResponse> getMyCommentList(CommunityProtos.GetMyCommentListRequest request) {
		return mDordaniaProtocolService.communityService().getMyCommentList(request, PRIORITY_NORMAL);
	}

	/**
	 * Each call forwards its request at once. Nothing in this class suppresses a repeated like on
	 * the same post.
	 */
	public com.dordania.network.Future<CommunityProtos.LikePostResponse> likePost(CommunityProtos.LikePostRequest request) {
		return mDordaniaProtocolService.communityService().likePost(request, PRIORITY_NORMAL);
	}

}
