/*
 * Declares the user-related server calls as typed futures: each method takes one protobuf request
 * plus a priority and returns a Future of the matching response message, so callers work with
 * messages rather than the bytes ServiceInvoker carries.
 */
package com.dordania.proto;

import com.dordania.network.Future;

/**
 * Calls of UserService; each goes out as service "UserService", function = the method name.
 */
public interface UserService {

	/**
	 * Answers with GetUserResponse rather than a type named after the request.
	 */
	Future<UserProtos.GetUserResponse> getUserById(UserProtos.GetUserByIdRequest request, int priority);

	Future<UserProtos.UpdateUserSignatureResponse> updateUserSignature(UserProtos.UpdateUserSignatureRequest request, int priority);

	Future<UserProtos.UpdateUserInterestResponse> updateUserInterest(UserProtos.UpdateUserInterestRequest request, int priority);

	Future<UserProtos.UpdateUserAvatarResponse> updateUserAvatar(UserProtos.UpdateUserAvatarRequest request, int priority);

	/**
	 * The four experience calls read, create, update and delete a user's experience entries, each
	 * with its own request and response pair.
	 */
	Future<UserProtos.GetUserExperienceResponse> getUserExperience(UserProtos.GetUserExperienceRequest request, int priority);

	Future<UserProtos.CreateUserExperienceResponse> createUserExperience(UserProtos.CreateUserExperienceRequest request, int priority);

	Future<UserProtos.UpdateUserExperienceResponse> updateUserExperience(UserProtos.UpdateUserExperienceRequest request, int priority);

	Future<UserProtos.DeleteUserExperienceResponse> deleteUserExperience(UserProtos.DeleteUserExperienceRequest request, int priority);

	Future<UserProtos.GetTeamResponse> getTeam(UserProtos.GetTeamRequest request, int priority);

	Future<UserProtos.MarkUserStarResponse> markUserStar(UserProtos.MarkUserStarRequest request, int priority);

	Future<UserProtos.GetMarkStarUserResponse> getMarkStarUser(UserProtos.GetMarkStarUserRequest request, int priority);

	Future<UserProtos.SearchUserResponse> searchUser(UserProtos.SearchUserRequest request, int priority);

	Future<UserProtos.CreateAbilityTagResponse> createAbilityTag(UserProtos.CreateAbilityTagRequest request, int priority);

	Future<UserProtos.GetUserAbilityTagResponse> getUserAbilityTag(UserProtos.GetUserAbilityTagRequest request, int priority);

	Future<UserProtos.TagUserAbilityResponse> tagUserAbility(UserProtos.TagUserAbilityRequest request, int priority);

	/**
	 * Unlike the other tag calls, deleting a tag answers with the shared EmptyResponse, so a
	 * success carries no data.
	 */
	Future<DordaniaProtos.EmptyResponse> deleteAbilityTag(UserProtos.DeleteAbilityTagRequest request, int priority);
}
