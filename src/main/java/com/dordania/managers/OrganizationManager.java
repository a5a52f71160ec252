/*
 * Loads an organization listing in two passes and sends both to the same listeners. getTeam and
 * getRootTeam each create a fresh CallbackHelper and queue a local database query, which
 * broadcasts cached rows only when it finds any. They then send a GetTeamRequest; on success,
 * parserResult writes every referenced level, position, team and user to the database and builds
 * the DOrganization list that is broadcast. A listener on the returned helper can therefore get
 * getTeamSucc twice, once from the cache and once from the server.
 */
package com.dordania.managers;

import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.TeamCallback;
import com.dordania.database.models.MLevel;
import com.dordania.database.models.MPosition;
import com.dordania.database.models.MTeam;
import com.dordania.database.models.MUser;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.QueryOrgList;
import com.dordania.database.operates.QueryRootOrgList;
import com.dordania.models.DOrganization;
import com.dordania.network.Callback;
import com.dordania.proto.UserProtos;
import com.dordania.protocols.ProtocolManager;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrganizationManager extends BaseManager{
	private DordaNiaApplication app;
	public OrganizationManager(DordaNiaApplication app){
		this.app = app;
	}
	/**
	 * Returns the helper at once, before either result arrives; results reach only the
	 * TeamCallbacks registered on this returned helper.
	 */
	public CallbackHelper<TeamCallback> getTeam(int teamId){
		//发送请求前先查找数据库是否存在，取出数据后加入发送广播
		final CallbackHelper<TeamCallback> teamCallbacks = new CallbackHelper<TeamCallback>();
		
		// The cache query is queued before the request is sent, so cached rows can be broadcast
		// ahead of the server's answer.
		queryTeam(teamId, teamCallbacks);
		
		final UserProtos.GetTeamRequest request = UserProtos.GetTeamRequest.newBuilder()
														.setTeamId(teamId)
														.build();
		
		// The response is parsed inside onSucc, so the database writes in parserResult happen on
		// whatever thread delivers it.
		ProtocolManager.getInstance().getTeam(request).addCallback(new Callback<UserProtos.GetTeamResponse>(){
			@Override
			public void onSucc(UserProtos.GetTeamResponse result) {
				final List<DOrganization> organizationList = parserResult(result);
				teamCallbacks.broadcast(new CallbackHelper.Caller<TeamCallback>(){
					@Override
					public void call(TeamCallback cb) {
						cb.getTeamSucc(0, organizationList);
					}
				});
			}
			@Override
			public void onFail(Throwable throwable){
				// On failure only the shared handle is told; no getTeamFailed is broadcast to this
				// helper's listeners.
				handle.onHandleFail(throwable);
			}
			@Override
			public void onCancel() {
				
			}
		});
		return teamCallbacks;
	}
	
	public void queryTeam(int teamId, final CallbackHelper<TeamCallback> teamCallbacks){
		QueryOrgList query = new QueryOrgList(teamId);
		query.setQueryListener(new QueryOrgList.IQueryCallback<DOrganization>(){
			@Override
			public void queryCallback(final List<DOrganization> queryDataList) {
        		// An empty cache broadcasts nothing, which leaves the server response as the only
        		// result listeners receive.
        		if(!queryDataList.isEmpty()){
        			teamCallbacks.broadcast(new CallbackHelper.Caller<TeamCallback>() {
    					@Override
    					public void call(TeamCallback cb) {
    						cb.getTeamSucc(0, queryDataList);
    					}
    				});
        		}
			}
		});
	    DBOperateManager.getInstance().addOperator(query);
	}
	
	/**
	 * Same two-pass flow as getTeam, but the request leaves the team id unset.
	 */
	public CallbackHelper<TeamCallback> getRootTeam(){
		//发送请求前先查找数据库是否存在，取出数据后加入发送广播
		final CallbackHelper<TeamCallback> teamCallbacks = new CallbackHelper<TeamCallback>();
		
		queryRootTeam(teamCallbacks);
		
		final UserProtos.GetTeamRequest request = UserProtos.GetTeamRequest.newBuilder()
														.build();
		
		ProtocolManager.getInstance().getTeam(request).addCallback(new Callback<UserProtos.GetTeamResponse>(){
			@Override
			public void onSucc(UserProtos.GetTeamResponse result) {
				WZLog.d(TAG, "get root team result succ");
				final List<DOrganization> organizationList = parserResult(result);
				teamCallbacks.broadcast(new CallbackHelper.Caller<TeamCallback>(){
					@Override
					public void call(TeamCallback cb) {
						cb.getTeamSucc(0, organizationList);
					}
				});
			}
			@Override
			public void onFail(Throwable throwable) {
				// Unlike getTeam, failure here first broadcasts getTeamFailed(0) to the helper's
				// listeners and then passes the error to the handle.
				teamCallbacks.broadcast(new CallbackHelper.Caller<TeamCallback>(){
					@Override
					public void call(TeamCallback cb) {
						cb.getTeamFailed(0);
					}
				});
				handle.onHandleFail(throwable);
			}
			
			@Override
			public void onCancel() {
				
			}
		});
		return teamCallbacks;
	}
	
	public void queryRootTeam(final CallbackHelper<TeamCallback> teamCallbacks){
		QueryRootOrgList query = new QueryRootOrgList();
		query.setQueryListener(new QueryRootOrgList.IQueryCallback<DOrganization>(){
			@Override
			public void queryCallback(final List<DOrganization> queryDataList) {
        		// As in queryTeam, an empty cached list sends nothing.
        		if(!queryDataList.isEmpty()){
        			teamCallbacks.broadcast(new CallbackHelper.Caller<TeamCallback>() {
    					@Override
    					public void call(TeamCallback cb) {
    						cb.getTeamSucc(0, queryDataList);
    					}
    				});
        		}
			}
		});
	    DBOperateManager.getInstance().addOperator(query);
	}
	
	/**
	 * Persists each referenced entity as it is read and indexes it by id, so a later entry with a
	 * duplicate id replaces the earlier one in the map. The maps are then used to resolve the user
	 * and team entries that are returned.
	 */
	private List<DOrganization> parserResult(UserProtos.GetTeamResponse result){
		//提取等级信息存入数据库
		List<UserProtos.Level> refLevelList = result.getRefLevelList();
		HashMap<Integer, MLevel> refLevelMap = new HashMap<Integer, MLevel>();
		if(!refLevelList.isEmpty()){
			for(UserProtos.Level lev : refLevelList){
				MLevel level = new MLevel(lev);
				level.toDB();
				refLevelMap.put(level.levelId, level);
			}
		}
		//提取职位信息存入数据库
		List<UserProtos.Position> refPositionList = result.getRefPositionList();
		HashMap<Integer, MPosition> refPositionMap = new HashMap<Integer, MPosition>();
		if(!refPositionList.isEmpty()){
			for(UserProtos.Position pos : refPositionList){
				MPosition position = new MPosition(pos);
				position.toDB();
				refPositionMap.put(position.positionId, position);
			}
		}
		
		//提取团队信息存入数据库
		List<UserProtos.Team> refTeamList = result.getRefTeamList();
		HashMap<Integer, MTeam> refTeamMap = new HashMap<Integer, MTeam>();
		if(!refTeamList.isEmpty()){
			for(UserProtos.Team team : refTeamList){
				MTeam mteam = new MTeam(team);
				mteam.toDB();
				refTeamMap.put(mteam.teamId, mteam);
			}
		}
		
		//提取用户信息存入数据库
		List<UserProtos.User> refUserList = result.getRefUserList();
		HashMap<Long, MUser> refUserMap = new HashMap<Long, MUser>();
		if(!refUserList.isEmpty()){
			for(UserProtos.User user : refUserList){
				MUser muser = new MUser(user);
				muser.toDB();
				refUserMap.put(muser.userId, muser);
			}
		}

		// The output lists user entries first, in subUserTeam order, followed by team entries in
		// subTeamId order.
		List<DOrganization> organizationList = new ArrayList<DOrganization>();
		List<UserProtos.UserTeam> subUserTeamList = result.getSubUserTeamList();
		if(!subUserTeamList.isEmpty()){
			for(UserProtos.UserTeam ut : subUserTeamList){
				// A membership whose user is missing from the referenced users is skipped and adds
				// nothing to the result.
				MUser user = refUserMap.get(ut.getUserId());
				if(user != null){
					// The membership's position and team overwrite the user's own fields before
					// the user is converted and saved again.
					user.positionId = ut.getPositionId();
					user.parentTeamId = ut.getTeamId();
					DOrganization org = new DOrganization();
					org.user = user.toDUser();
					// The level and position names are filled only when the referenced lists
					// contain those ids; otherwise they keep whatever toDUser set.
					if(refLevelMap.get(user.levelId) != null){
						org.user.level = refLevelMap.get(user.levelId).levelName;
					}
					if(refPositionMap.get(ut.getPositionId()) != null){
						org.user.position = refPositionMap.get(ut.getPositionId()).positionName;
					}
					
					int refTeamId = ut.getTeamId();
					StringBuilder orgDes = new StringBuilder();
					StringBuilder path = new StringBuilder();
					// Climbs parentTeamId links until an id is not in refTeamMap, prepending at
					// each step so that the result reads from the root down. For a user in team 3,
					// with parent 2, then 1, and parent 0 absent: step 3 gives orgDes "C" and path
					// "3,", step 2 gives "B-C" and "2,3,", step 1 gives "A-B-C" and "1,2,3,". The
					// loop ends only when the chain reaches an id that is not in the map.
					while(true){
						MTeam mt = refTeamMap.get(refTeamId);
						if(mt != null){
							refTeamId = mt.parentTeamId;
							if(orgDes.length() > 0){
								orgDes.insert(0, "-");
							}
							orgDes.insert(0, mt.teamName);
							path.insert(0, ",");
							path.insert(0, mt.teamId);
							
						}else{
							break;
						}
					}
					// The leading comma puts separators on both ends, giving ",1,2,3,"; if the
					// user's own team is not in the map, the path is just ",".
					path.insert(0, ",");
					WZLog.d(TAG, "team path :" + path.toString());
					org.user.orgDes = orgDes.toString();
					organizationList.add(org);
					user.orgPath = path.toString();
					// Second write of this user, now carrying orgPath and the membership fields
					// set above.
					user.toDB();
				}
			}
		}
		
		List<Integer> subTeamList = result.getSubTeamIdList();
		if(!subTeamList.isEmpty()){
			for(int teamId : subTeamList){
				MTeam team = refTeamMap.get(teamId);
				if(team != null){
					DOrganization org = new DOrganization();
					org.team = team.toDTeam();
					
					// The walk starts at the parent, so a team is not part of its own description
					// or path: team 3 under 2 under 1 yields "A-B" and ",1,2,".
					int refTeamId = team.parentTeamId;
					StringBuilder orgDes = new StringBuilder();
					StringBuilder path = new StringBuilder();
					while(true){
						MTeam mt = refTeamMap.get(refTeamId);
						if(mt != null){
							refTeamId = mt.parentTeamId;
							if(orgDes.length() > 0){
								orgDes.insert(0, "-");
							}
							orgDes.insert(0, mt.teamName);
							path.insert(0, ",");
							path.insert(0, mt.teamId);
						}else{
							break;
						}
					}
					path.insert(0, ",");
					// This log prints orgDes, whereas the user branch logs the path.
					WZLog.d(TAG, "team path :" + orgDes.toString());
					org.team.orgDes = orgDes.toString();
					organizationList.add(org);
					team.orgPath = path.toString();
					// The team was already saved while the reference list was read; this write
					// adds its orgPath.
					team.toDB();
				}
			}
		}
		return organizationList;
	}
}
