/*
 * Turns a GetUserResponse protobuf into a list of DUser view objects, and saves every referenced
 * level, position and team, plus each user, to the database along the way. First it builds
 * id-keyed maps of the level, position and team records that come with the response. Then, for
 * each user, it looks up level and position names by id and walks up the team parent chain to
 * build a readable department path and an id path.
 */
package com.dordania.utils;

import android.text.TextUtils;

import com.dordania.database.models.MLevel;
import com.dordania.database.models.MPosition;
import com.dordania.database.models.MTeam;
import com.dordania.database.models.MUser;
import com.dordania.models.DUser;
import com.dordania.proto.UserProtos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * 消息体解析类
 */
public class MessageParser {
	
	//解析部门成员列表
	public static List<DUser> parserUser(UserProtos.GetUserResponse userResponse){
		// Users are added in the order the response lists them.
		List<DUser> resultUserList = new ArrayList<DUser>();
		MLevel mLevel ;
		MPosition mPosition;
		MTeam mTeam;
		
		//缓存用户的级别
		HashMap<Integer, MLevel> refLevelsMap = new HashMap<Integer, MLevel>();
		if(userResponse.getRefLevelCount() > 0){
			List<UserProtos.Level> levelList = userResponse.getRefLevelList();
			for(UserProtos.Level level : levelList){
				mLevel = new MLevel(level); 
				mLevel.toDB();
				// If two levels share an id, the later one replaces the earlier in the map; both
				// are still written with toDB.
				refLevelsMap.put(mLevel.levelId, mLevel);
			}
		}
		
		//缓存用户的职位
		HashMap<Integer, MPosition> refPositionsMap = new HashMap<Integer, MPosition>();
		if(userResponse.getRefPositionCount() > 0){
			List<UserProtos.Position> positionList = userResponse.getRefPositionList();
			for(UserProtos.Position position : positionList){
				mPosition = new MPosition(position); 
				mPosition.toDB();
				refPositionsMap.put(mPosition.positionId, mPosition);
			}
		}
		
		//缓存用户的部门
		HashMap<Integer, MTeam> refTeamsMap = new HashMap<Integer, MTeam>();
		if(userResponse.getRefTeamCount() > 0){
			List<UserProtos.Team> teamList = userResponse.getRefTeamList();
			for(UserProtos.Team team : teamList){
				mTeam = new MTeam(team); 
				mTeam.toDB();
				refTeamsMap.put(mTeam.teamId, mTeam);
			}
		}
		 
		//数据库中保存用户
		if(userResponse.getUserCount() > 0){
			List<UserProtos.User> userList = userResponse.getUserList();
			for(UserProtos.User user : userList){
				MUser mUser = new MUser(user);
				DUser dUser = mUser.toDUser();
				//用户的级别
	
				if(refLevelsMap.get(mUser.levelId) != null){
					dUser.level = refLevelsMap.get(mUser.levelId).levelName;
				}
				//用户的职位
			
				if(refPositionsMap.get(mUser.positionId) != null){
					dUser.position = refPositionsMap.get(mUser.positionId).positionName;
				}
			
				//获取用户的部门路径
				int refTeamId = mUser.parentTeamId;
				StringBuilder orgDes = new StringBuilder();
				List<Integer> pathList = new ArrayList<Integer>();
				while(true){
					 MTeam mt = refTeamsMap.get(refTeamId);
					 if(mt != null){
						 refTeamId = mt.parentTeamId;
						 if(orgDes.length() > 0){
							 // Each higher team is prepended, so the name string reads top-down
							 // while pathList collects ids bottom-up; for team 3 "Dev" under team
							 // 2 "Eng" (whose parent is absent), orgDes is "Eng-Dev" and orgPath
							 // is "3,2".
							 orgDes.insert(0, "-");
						 }
						 orgDes.insert(0, mt.teamName);
						 pathList.add(mt.teamId);
					 }else{
						 StringBuilder path = new StringBuilder();
						 path.append(TextUtils.join(",", pathList));
						 // With no team found, orgDes stays empty and dUser.orgDes keeps its
						 // earlier value.
						 if(!TextUtils.isEmpty(orgDes)){
							 dUser.orgDes = orgDes.toString();
						 }
						 mUser.orgPath = path.toString();
						 // The user is stored only after orgPath is set, so the saved row includes
						 // the id path.
						 mUser.toDB();
						 resultUserList.add(dUser);
						 break;
					 }
					 
				}
			}
		}
		
		return  resultUserList;
	}
	
}
