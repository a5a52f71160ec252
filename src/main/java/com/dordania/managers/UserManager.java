/*
 * Loads and updates user profiles by combining a local database cache with server protocol calls,
 * and reports results through UserCallback listeners. A fetch by id first queries the database,
 * then asks the server only for ids not found there. It stores the returned users along with their
 * referenced levels, positions and teams, and merges both lists into one success callback. Fetches
 * report to a new CallbackHelper returned to the caller, while the other operations report to the
 * shared registry filled by registerUserCallback. Profile edits write the database and the account
 * manager's in-memory user only after the server answers SUCC.
 */
package com.dordania.managers;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.CallbackHelper.Caller;
import com.dordania.callbacks.UserCallback;
import com.dordania.database.models.MLevel;
import com.dordania.database.models.MMarkUser;
import com.dordania.database.models.MPosition;
import com.dordania.database.models.MTeam;
import com.dordania.database.models.MUser;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.QueryAllUserList;
import com.dordania.database.operates.QueryOperator;
import com.dordania.database.operates.QueryUserList;
import com.dordania.database.operates.UpdateOperator;
import com.dordania.database.tables.AccountTable;
import com.dordania.database.tables.MarkUserTable;
import com.dordania.models.DUser;
import com.dordania.network.Callback;
import com.dordania.proto.UserProtos.GetMarkStarUserRequest;
import com.dordania.proto.UserProtos.GetMarkStarUserResponse;
import com.dordania.proto.UserProtos.GetUserByIdRequest;
import com.dordania.proto.UserProtos.GetUserResponse;
import com.dordania.proto.UserProtos.Level;
import com.dordania.proto.UserProtos.MarkUserStarRequest;
import com.dordania.proto.UserProtos.MarkUserStarResponse;
import com.dordania.proto.UserProtos.Position;
import com.dordania.proto.UserProtos.Team;
import com.dordania.proto.UserProtos.UpdateUserAvatarRequest;
import com.dordania.proto.UserProtos.UpdateUserAvatarResponse;
import com.dordania.proto.UserProtos.UpdateUserInterestRequest;
import com.dordania.proto.UserProtos.UpdateUserInterestResponse;
import com.dordania.proto.UserProtos.UpdateUserSignatureRequest;
import com.dordania.proto.UserProtos.UpdateUserSignatureResponse;
import com.dordania.proto.UserProtos.User;
import com.dordania.protocols.ProtocolManager;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Iterator;
import java.util.List;

public class UserManager extends BaseManager {
	
	/**
	 * Listeners for the signature, interest, avatar, star and list operations; each broadcast goes
	 * to the callbacks registered here, so callers unregister to stop receiving them.
	 */
	private CallbackHelper<UserCallback> mUserCallbacks = new CallbackHelper<UserCallback>();
	/**
	 * Supplies the signed-in user id and the account manager whose cached user the update methods
	 * modify.
	 */
	DordaNiaApplication app;
	
	public UserManager(DordaNiaApplication dordaNiaApplication) {
		this.app = dordaNiaApplication;
	}

	public void registerUserCallback(UserCallback callback) {
		this.mUserCallbacks.register(callback);
	}

	public void unregisterUserCallback(UserCallback callback) {
		this.mUserCallbacks.unregister(callback);
	}
	
	/**
	 * Wraps one id in a list; the result arrives on the returned helper, not on callbacks
	 * registered with registerUserCallback.
	 */
	public CallbackHelper<UserCallback> fetcherUser(final Long userId ) {
		List<Long> userIdList = new ArrayList<Long>() ;
		userIdList.add(userId) ;
		return fetcherUser(userIdList) ;
	}
	
	/**
	 * Copies the set into a list in the set's iteration order before fetching.
	 */
	public CallbackHelper<UserCallback> fetcherUser(Set<Long> userIdSet){
		List<Long> userIdList = new ArrayList<Long>();
		for(Long userId : userIdSet){
			userIdList.add(userId) ;
		}
		return fetcherUser(userIdList) ;
		
	}
	
	public CallbackHelper<UserCallback> fetcherUser(final List<Long> userIdList){
		// A private copy is needed because ids already found in the database are removed from it,
		// leaving only the ids to ask the server for.
		final List<Long> requestList = new ArrayList<Long>() ;
		requestList.addAll(userIdList) ;
		
		// A fresh helper per fetch keeps the results of separate fetches apart; callers register
		// their listener on the returned object.
		final CallbackHelper<UserCallback> callback = new CallbackHelper<UserCallback>() ;
		QueryUserList query = new QueryUserList(requestList) ;
		query.setQueryListener(new QueryUserList.IQueryCallback<DUser>() {
			@Override
			public void queryCallback(final List<DUser> queryDataList) {
				final List<DUser> resultUserList = queryDataList ;
				
				//取已有用户
				
				for(Iterator<Long> iterator = requestList.iterator() ; iterator.hasNext() ; ){
					// Removes each requested id that matches a user in the local result; for
					// example, a request for 1,2,3 with users 1 and 3 cached leaves only 2.
					Long id = iterator.next() ;
					for(DUser user : resultUserList){
						if(user.userId == id){
							iterator.remove() ;
							break ;
						}
					}
				}
				
				// Every id was cached, so the database rows are reported without a network call;
				// an empty input list also lands here and succeeds with an empty list.
				if(requestList.isEmpty()){
					callback.broadcast(new Caller<UserCallback>() {
						@Override
						public void call(UserCallback cb) {
							cb.getUserListSucc(0, queryDataList) ;
						}
					}) ;
				}else{
					// Only the missing ids go to the server; the cached users are passed along as
					// resultUserList so the final success or fallback reports both sets together.
					requestUser(requestList , resultUserList , callback) ;
				}
			}

		}) ;
		// The result is delivered through the listener set above once the query operator runs.
		DBOperateManager.getInstance().addOperator(query) ;
		return callback ;
	}
	
	/**
	 * Public entry that skips the database and starts with an empty result list, so only server
	 * users are reported.
	 */
	public CallbackHelper<UserCallback> requestUser(List<Long> userIdList){
		CallbackHelper<UserCallback> callback = new CallbackHelper<UserCallback>() ;
		List<DUser> resultUserList = new ArrayList<DUser>() ;
		return requestUser(userIdList , resultUserList , callback) ;
	}
	
	private CallbackHelper<UserCallback> requestUser(final List<Long> userIdList , final List<DUser> resultUserList , 
			final CallbackHelper<UserCallback> callback){
		// An empty id list fails at once with no request; fetcherUser never reaches this branch
		// because it reports an empty remainder as success.
		if(userIdList.isEmpty()){
			callback.broadcast(new Caller<UserCallback>() {
				@Override
				public void call(UserCallback cb) {
					cb.getUserListFail(0 ,"没有用户") ;
				}
			}) ;
		}else{
			GetUserByIdRequest.Builder requestBuilder = GetUserByIdRequest.newBuilder() ;
			for(Long userId : userIdList){
				requestBuilder.addUserId(userId) ;
			}
			ProtocolManager.getInstance().getUserById(requestBuilder.build()).addCallback(
					new Callback<GetUserResponse>() {
						@Override
						public void onSucc(GetUserResponse result) {
							
							// Reference levels, positions and teams are saved to the database and
							// indexed by id so each user's numeric ids can be resolved to names
							// below.
							HashMap<Integer , MLevel> refLevelsMap = new HashMap<Integer , MLevel>() ;
							if(result.getRefLevelCount() > 0){
								List<Level> levelList = result.getRefLevelList() ;
								for(Level level : levelList){
									MLevel mLevel = new MLevel(level) ;
									mLevel.toDB() ;
									refLevelsMap.put(mLevel.levelId, mLevel) ;
								}
							}
							
							HashMap<Integer , MPosition> refPositionsMap = new HashMap<Integer , MPosition>() ;
							if(result.getRefPositionCount() > 0){
								List<Position> positionList = result.getRefPositionList() ;
								for(Position pos : positionList){
									MPosition mPosition = new MPosition(pos) ;
									mPosition.toDB() ;
									refPositionsMap.put(mPosition.positionId, mPosition ) ;
								}
							}
							
							HashMap<Integer , MTeam> refTeamsMap = new HashMap<Integer , MTeam>() ;
							if(result.getRefTeamCount() > 0){
								List<Team> teamList = result.getRefTeamList() ;
								for(Team team : teamList){
									MTeam mTeam = new MTeam(team) ;
									mTeam.toDB() ;
									refTeamsMap.put(mTeam.teamId, mTeam) ;
								}
							}
							
							if(result.getUserCount() > 0){
								List<User> userList = result.getUserList() ;
								for(User user : userList){
									MUser mUser = new MUser(user) ;
									
									DUser dUser = mUser.toDUser() ;
									
									// Level and position names are filled only when the response
									// includes the referenced entry; otherwise they keep the
									// values toDUser gave them.
									if(refLevelsMap.get(mUser.levelId) != null){
										dUser.level = refLevelsMap.get(mUser.levelId).levelName;
									}
									
									if(refPositionsMap.get(mUser.positionId) != null){
										dUser.position = refPositionsMap.get(mUser.positionId).positionName ;
									}
									
									// Walks up the team chain from the user's direct team until an
									// id is missing from the map. It builds a name description
									// from the top team down and an id path from the nearest team
									// up. Example: parent 7 is Sales with parent 3, team 3 is East
									// with parent 0, and no team 0 is present, giving orgDes
									// East-Sales and orgPath 7,3.
									int refTeamId = mUser.parentTeamId;
									
									StringBuilder orgDes = new StringBuilder() ;
									List<Integer> pathList = new ArrayList<Integer>() ;
									
									HOME : while(true){
										MTeam mt = refTeamsMap.get(refTeamId) ; 
										if(mt == null){
											StringBuilder path = new StringBuilder() ;
											path.append(TextUtils.join(",", pathList)) ;
											// A user with no resolvable team keeps the orgDes from
											// toDUser, and its orgPath becomes an empty string.
											if(!TextUtils.isEmpty(orgDes)){
												dUser.orgDes = orgDes.toString() ;
											}
											mUser.orgPath = path.toString() ;
											// Each user is saved with its computed orgPath before
											// being added to the shared result list.
											mUser.toDB();
											resultUserList.add(dUser) ;
											break HOME ;
										}else{
											refTeamId = mt.parentTeamId ;
											// The dash and the name are both inserted at the
											// front, so the outermost team ends up first and names
											// stay separated.
											if(orgDes.length() > 0){
												orgDes.insert(0, "-") ;
											}
											orgDes.insert(0, mt.teamName) ;
											pathList.add(mt.teamId) ;
										}
									}
								}
							}
							
							// One success carries both the users cached earlier and the ones just
							// fetched.
							callback.broadcast(new Caller<UserCallback>() {
								@Override
								public void call(UserCallback cb) {
									cb.getUserListSucc(0, resultUserList);
								}
							}) ;
						}

						@Override
						public void onFail(final Throwable throwable) {
							// On a network error, users already found in the database are still
							// reported as a success, and only an empty list becomes a failure; in
							// both cases the error is also passed to handle.
							if(resultUserList.isEmpty()){
								callback.broadcast(new Caller<UserCallback>() {
									@Override
									public void call(UserCallback cb) {
										cb.getUserListFail(0, throwable.getMessage()) ;
									}
								}) ;
							}else{
								callback.broadcast(new Caller<UserCallback>() {
									@Override
									public void call(UserCallback cb) {
										cb.getUserListSucc(0, resultUserList);
									}
								}) ;
							}
							handle.onHandleFail(throwable) ;
						}

						@Override
						public void onCancel() {

						}
					}) ;
		}
		return callback ;
	}
	
	public void updateUserSignature(final String userSignature) {
		UpdateUserSignatureRequest request = UpdateUserSignatureRequest.newBuilder().setSignature(userSignature).build();
		ProtocolManager.getInstance().updateUserSignature(request).addCallback( new Callback<UpdateUserSignatureResponse>() {
			@Override
			public void onSucc(final UpdateUserSignatureResponse result) {
				// Only a SUCC result changes local state; any other result forwards the server's
				// fail text to onFail.
				if (result.getResult() == UpdateUserSignatureResponse.Result.SUCC) {
					WZLog.d(TAG , "update user signature succ") ;
					ContentValues values = new ContentValues();
					values.put("signature", userSignature);
					// Persists the new signature to the signed-in user's account row, matched by
					// user_id.
					UpdateOperator operator = new UpdateOperator(AccountTable.class, values, "user_id=?",
							app.getUserId_2() + "");
					DBOperateManager.getInstance().addOperator(operator);
					// Keeps the in-memory account user in step with the database so readers of it
					// see the change without reloading.
					app.getAccountManager().mUser.signature = userSignature ;
					mUserCallbacks.broadcast(new Caller<UserCallback>() {
						@Override
						public void call(UserCallback cb) {
							cb.updateSignatureSucc(userSignature);
						}
					});
				} else {
					mUserCallbacks.broadcast(new Caller<UserCallback>() {
						@Override
						public void call(UserCallback cb) {
							cb.onFail(result.getFailText());
						}
					});
				}
			}

			@Override
			public void onFail(Throwable throwable) {
				// Transport failures reach only handle; registered callbacks get no onFail here,
				// unlike in updateUserAvatar.
				handle.onHandleFail(throwable);

			}

			@Override
			public void onCancel() {

			}
		});
	}
	
	/**
	 * Same flow as updateUserSignature, writing the interest column and the interest field
	 * instead.
	 */
	public void updateUserInterest(final String userInterest){
		UpdateUserInterestRequest request = UpdateUserInterestRequest.newBuilder().setInterest(userInterest).build();
		ProtocolManager.getInstance().updateUserInterest(request).addCallback( new Callback<UpdateUserInterestResponse>() {
			@Override
			public void onSucc(final UpdateUserInterestResponse result) {
				if (result.getResult() == UpdateUserInterestResponse.Result.SUCC) {
					WZLog.d(TAG , "update user interest succ") ;
					ContentValues values = new ContentValues();
					values.put("interest", userInterest);
					UpdateOperator operator = new UpdateOperator(AccountTable.class, values, "user_id=?",
							app.getUserId_2() + "");
					DBOperateManager.getInstance().addOperator(operator);
					app.getAccountManager().mUser.interest = userInterest ;
					mUserCallbacks.broadcast(new Caller<UserCallback>() {
						@Override
						public void call(UserCallback cb) {
							cb.updateInterestSucc(userInterest);
						}
					});
				} else {
					mUserCallbacks.broadcast(new Caller<UserCallback>() {
						@Override
						public void call(UserCallback cb) {
							cb.onFail(result.getFailText());
						}
					});
				}
			}

			@Override
			public void onFail(Throwable throwable) {
				handle.onHandleFail(throwable);

			}

			@Override
			public void onCancel() {

			}
		});
	}
	
	public void updateUserAvatar(final String avatarUrl){
		UpdateUserAvatarRequest request = UpdateUserAvatarRequest.newBuilder().setAvatar(avatarUrl).build();
		ProtocolManager.getInstance().updateUserAvatar(request).addCallback(new Callback<UpdateUserAvatarResponse>() {
			@Override
			public void onSucc(final UpdateUserAvatarResponse response) {
				if (response.getResult() == UpdateUserAvatarResponse.Result.SUCC) {
					
					// The avatar is persisted through the account manager's own update method
					// rather than through an UpdateOperator here.
					app.getAccountManager().mUser.avatarUrl = avatarUrl;
					app.getAccountManager().updateAccountInfoForAvatar(avatarUrl);
					
					// A local broadcast with action local_broadcast_updateAvatar and extra
					// avatarUrl lets receivers outside the UserCallback registry refresh the
					// avatar.
					Intent intent = new Intent();
					intent.setAction("local_broadcast_updateAvatar");
					intent.putExtra("avatarUrl", avatarUrl);
					LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
					
					mUserCallbacks.broadcast(new Caller<UserCallback>() {
						@Override
						public void call(UserCallback cb) {
							cb.updateAvatarSucc(avatarUrl);
						}
					});
				} else {
					mUserCallbacks.broadcast(new Caller<UserCallback>() {

						@Override
						public void call(UserCallback cb) {
							cb.onFail(response.getFailText());
						}
					});
				}
			}
			
			// Unlike the signature and interest updates, a network failure and a cancellation are
			// both reported to the callbacks as onFail.
			@Override
			public void onFail(final Throwable throwable) {
				mUserCallbacks.broadcast(new Caller<UserCallback>() {
					@Override
					public void call(UserCallback cb) {
						cb.onFail(throwable.getMessage());
					}
				});
				handle.onHandleFail(throwable);
			}
			
			@Override
			public void onCancel() {
				mUserCallbacks.broadcast(new Caller<UserCallback>() {
					@Override
					public void call(UserCallback cb) {
						cb.onFail("取消修改头像操作");
					}
				});
			}
		});
	}
	
	/**
	 * The server is updated first; the local star table changes only after a SUCC result.
	 */
	public void markUserStar(final MMarkUser markUser, final boolean isStar){
		MarkUserStarRequest request = MarkUserStarRequest.newBuilder().setUserId(markUser.userId)
				.setIsStar(isStar).build();
		ProtocolManager.getInstance().markUserStar(request).addCallback(new Callback<MarkUserStarResponse>() {
			@Override
			public void onSucc(final MarkUserStarResponse result) {
				if (result.getResult() == MarkUserStarResponse.Result.SUCC) {
					// Starring stores the row and unstarring deletes it, so the local table
					// follows the server's starred set.
					if (isStar){
						markUser.toDB() ;
					}else{
						markUser.toDelete() ;
					}
					mUserCallbacks.broadcast(new Caller<UserCallback>() {
						@Override
						public void call(UserCallback cb) {
							cb.markUserStarSucc(0 , isStar , markUser);
						}
					});
				} else {
					mUserCallbacks.broadcast(new Caller<UserCallback>() {
						@Override
						public void call(UserCallback cb) {
							cb.onFail(result.getFailText());
						}
					});
				}
			}

			@Override
			public void onFail(final Throwable throwable) {
				handle.onHandleFail(throwable);
				mUserCallbacks.broadcast(new Caller<UserCallback>() {
					@Override
					public void call(UserCallback cb) {
						cb.onFail(throwable.getMessage());
					}
				});
			}

			@Override
			public void onCancel() {

			}
		});
	}
	
	/**
	 * Downloads the starred users, resolves their level, position and team names as requestUser
	 * does, stores each one and reports them as DUser objects.
	 */
	public void requestMarkUser(){
		GetMarkStarUserRequest request = GetMarkStarUserRequest.newBuilder().build() ;
		ProtocolManager.getInstance().getMarkStarUser(request).addCallback(new Callback<GetMarkStarUserResponse>() {
			@Override
			public void onSucc(final GetMarkStarUserResponse result) {
				mUserCallbacks.broadcast(new Caller<UserCallback>() {
					@Override
					public void call(UserCallback cb) {
						// Unlike in requestUser, the reference entries here are only used for
						// lookup and are not saved to the database.
						HashMap<Integer , MLevel> refLevelsMap = new HashMap<Integer , MLevel>() ;
						if(result.getRefLevelCount() > 0){
							List<Level> levelList = result.getRefLevelList() ;
							for(Level level : levelList){
								MLevel mLevel = new MLevel(level) ;
								refLevelsMap.put(mLevel.levelId, mLevel) ;
							}
						}
						HashMap<Integer , MTeam> refTeamsMap = new HashMap<Integer , MTeam>() ;
						if(result.getRefTeamCount() > 0){
							List<Team> teamList = result.getRefTeamList() ;
							for(Team team : teamList){
								MTeam mTeam = new MTeam(team) ;
								refTeamsMap.put(mTeam.teamId, mTeam) ;
							}
						}
						HashMap<Integer , MPosition> refPositionsMap = new HashMap<Integer , MPosition>() ;
						if(result.getRefPositionCount() > 0){
							List<Position> positionList = result.getRefPositionList() ;
							for(Position pos : positionList){
								MPosition mPosition = new MPosition(pos) ;
								refPositionsMap.put(mPosition.positionId, mPosition) ;
							}
						}
						List<User> userList = result.getUserList() ;
						List<DUser> dUserList = new ArrayList<DUser>() ;
						for(User user : userList){
							MMarkUser markUser = new MMarkUser(user) ;
							if(refLevelsMap.get(markUser.levelId) != null){
								markUser.level = refLevelsMap.get(markUser.levelId).levelName ;
							}
							if(refPositionsMap.get(markUser.positionId) != null){
								markUser.position = refPositionsMap.get(markUser.positionId).positionName ;
							}
							
							// Builds orgDes from the team chain the same way as requestUser; for
							// example, Sales under East gives East-Sales.
							int refTeamId = markUser.parentTeamId;
							StringBuilder orgDes = new StringBuilder() ;
							StringBuilder path = new StringBuilder() ;
							
							HOME : while(true){
								MTeam mt = refTeamsMap.get(refTeamId) ; 
								if(mt == null){
									path.insert(0, ",") ;
									if(!TextUtils.isEmpty(orgDes)){
										markUser.orgDes = orgDes.toString() ;
									}
									markUser.toDB() ;
									dUserList.add(markUser.toDUser()) ;
									break HOME ;
								}else{
									refTeamId = mt.parentTeamId ;
									if(orgDes.length() > 0){
										orgDes.insert(0, "-") ;
									}
									orgDes.insert(0, mt.teamName) ;
									path.insert(0, ",") ;
									path.insert(0, mt.teamId) ;
									
								}
							}
						}
						// All starred users from the response are reported in one list.
						cb.getMarkUserStarSucc(0 ,dUserList) ;
					}
				}) ;
			}

			@Override
			public void onFail(final Throwable throwable) {
				mUserCallbacks.broadcast(new Caller<UserCallback>() {
					@Override
					public void call(UserCallback cb) {
						cb.onFail(throwable.getMessage());
					}
				});
				handle.onHandleFail(throwable);
			}

			@Override
			public void onCancel() {

			}
		}) ;
	}
	
	/**
	 * Reads the cached starred users first and goes to the server only when the local table has no
	 * rows.
	 */
	public void fetcherMarkUser(){
		QueryOperator query = new QueryOperator(MarkUserTable.class, null) ;
		query.setQueryListener(new QueryOperator.IQueryCallback<MMarkUser>() {
			
			@Override
			public void queryCallback(final List<MMarkUser> queryDataList) {
				
				// An empty cache triggers requestMarkUser, whose callback reports the downloaded
				// list in place of this one.
				if(queryDataList.isEmpty()){
					requestMarkUser() ;
					return ;
				}
				mUserCallbacks.broadcast(new Caller<UserCallback>() {
					
					@Override
					public void call(UserCallback cb) {
						List<DUser> dUserList = new ArrayList<DUser>() ;
						for(MMarkUser markUser : queryDataList){
							dUserList.add(markUser.toDUser()) ;
						}
						cb.getMarkUserStarSucc(0 , dUserList) ;
					}
				}) ;
			}
		}) ;
		DBOperateManager.getInstance().addOperator(query) ;
	}
	
	/**
	 * Reads every stored user and reports them through getUserFromDB without contacting the
	 * server.
	 */
	public void getUserListFromDB(){
		QueryAllUserList query = new QueryAllUserList() ;
		query.setQueryListener(new QueryAllUserList.IQueryCallback<DUser>() {
			
			@Override
			public void queryCallback(final List<DUser> queryDataList) {
				mUserCallbacks.broadcast(new Caller<UserCallback>() {
					@Override
					public void call(UserCallback cb) {
						cb.getUserFromDB(0 ,queryDataList);
					}
				});
			}
		}) ;
		DBOperateManager.getInstance().addOperator(query);
	}
	
}
