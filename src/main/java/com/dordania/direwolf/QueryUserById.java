/*
 * Database operator that runs on a cache miss. It reads the requested user row, then the team,
 * position and level rows those users refer to. It resolves names and the team chain into DUser
 * objects, caches them and delivers the first one. If no user row is found, it asks the server
 * through ProtocolManager and delivers from the reply instead.
 */
package com.dordania.direwolf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.LruCache;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MLevel;
import com.dordania.database.models.MPosition;
import com.dordania.database.models.MTeam;
import com.dordania.database.models.MUser;
import com.dordania.database.operates.DBOperatorException;
import com.dordania.database.operates.IDBOperator;
import com.dordania.database.tables.LevelTable;
import com.dordania.database.tables.PositionTable;
import com.dordania.database.tables.TeamTable;
import com.dordania.database.tables.UserTable;
import com.dordania.models.DUser;
import com.dordania.network.Callback;
import com.dordania.proto.UserProtos;
import com.dordania.protocols.ProtocolManager;
import com.dordania.utils.MessageParser;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QueryUserById implements IDBOperator {
	
	private Request mRequest;

	private ResponseDelivery mDelivery;
	
	private LruCache<Long, DUser> mCache;
	
	public QueryUserById(Request request, LruCache<Long, DUser> cache, ResponseDelivery delivery) {
		mRequest = request;
		mDelivery = delivery;
		mCache = cache;
	}
	
	@Override
	public void execute() throws DBOperatorException {
		List<DUser> resultUserList = new ArrayList<DUser>();
		SQLiteDatabase sqLiteDatabase = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();
		StringBuilder sqlStatement = new StringBuilder();
		// Selects UserTable rows whose user_id equals the request key, written as an in list with
		// one element.
		sqlStatement.append("SELECT").append(" * FROM ").append(UserTable.class.getSimpleName()).append(" WHERE ")
			.append("user_id").append(" in (").append(mRequest.getKey()).append(" )")
			.append(";");
		
		WZLog.d("QueryUserList", sqlStatement.toString());
		
		List<MUser> userList = new ArrayList<MUser>();
		
		// 团队ID列表
		Set<Integer> teamIdSet = new HashSet<Integer>();
		// Position and level ids are collected in sets as well, so each id appears only once in
		// the later in lists.
		Set<Integer> positionIdSet = new HashSet<Integer>();
		Set<Integer> levelIdSet = new HashSet<Integer>();
		
		Cursor cursor = sqLiteDatabase.rawQuery(sqlStatement.toString(), null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				MUser user = new MUser(cursor);
				userList.add(user);
				
				// orgPath
				String orgPath = user.orgPath;
				// orgPath is a comma-separated list of team ids; for example, "3,7" adds 3 and 7.
				// Empty segments are skipped, and a non-numeric segment makes parseInt throw
				// NumberFormatException out of execute.
				String[] teamIds = TextUtils.split(orgPath, ",");
				for (String teamId : teamIds) {
					if (!TextUtils.isEmpty(teamId)) {
						Integer id = Integer.parseInt(teamId);
						teamIdSet.add(id);
					}
				}
				
				positionIdSet.add(user.positionId);
				
				levelIdSet.add(user.levelId);
				
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		
		HashMap<Integer, MTeam> refTeamsMap = new HashMap<Integer, MTeam>();
		// Loads only the teams named in the users' orgPath, so the parent walk below can reach no
		// team outside that set. An empty set produces an empty in list.
		StringBuilder sqlStatement1 = new StringBuilder("SELECT").append(" * FROM ").append(TeamTable.class.getSimpleName()).append(" WHERE ")
			.append("team_id").append(" in (").append(TextUtils.join(",", teamIdSet)).append(" )")
		.append(";");
		WZLog.d("QueryUserList", sqlStatement1.toString());
		cursor = sqLiteDatabase.rawQuery(sqlStatement1.toString(), null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				MTeam team = new MTeam(cursor);
				refTeamsMap.put(team.teamId, team);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		HashMap<Integer, MPosition> refPositionsMap = new HashMap<Integer, MPosition>();
		// Positions follow the same pattern; only positionName is used from each row.
		StringBuilder sqlStatement2 = new StringBuilder("SELECT").append(" * FROM ").append(PositionTable.class.getSimpleName()).append(" WHERE ")
			.append("position_id").append(" in (").append(TextUtils.join(",", positionIdSet)).append(" )")
		.append(";");
		WZLog.d("QueryUserList", sqlStatement2.toString());
		cursor = sqLiteDatabase.rawQuery(sqlStatement2.toString(), null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				MPosition position = new MPosition(cursor);
				refPositionsMap.put(position.positionId, position);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		
		HashMap<Integer, MLevel> refLevelsMap = new HashMap<Integer, MLevel>();
		// Levels follow the same pattern; only levelName is used from each row.
		StringBuilder sqlStatement3 = new StringBuilder("SELECT").append(" * FROM ").append(LevelTable.class.getSimpleName()).append(" WHERE ")
			.append("level_id").append(" in (").append(TextUtils.join(",", levelIdSet)).append(" )")
		.append(";");
		WZLog.d("QueryUserList", sqlStatement3.toString());
		cursor = sqLiteDatabase.rawQuery(sqlStatement3.toString(), null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				MLevel level = new MLevel(cursor);
				refLevelsMap.put(level.levelId, level);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		
		for (MUser mUser : userList) {
			DUser dUser = mUser.toDUser();
			
			// If a user's level or position row was not found, that field keeps whatever toDUser
			// set.
			if (refLevelsMap.get(mUser.levelId) != null) {
				dUser.level = refLevelsMap.get(mUser.levelId).levelName;
			}
			if (refPositionsMap.get(mUser.positionId) != null) {
				dUser.position = refPositionsMap.get(mUser.positionId).positionName;
			}

			int refTeamId = mUser.parentTeamId;
			
			StringBuilder orgDes = new StringBuilder();
			List<Integer> pathList = new ArrayList<Integer>();
			
			// Walk up the team hierarchy to build the organization description and path
			while(true) {
				// A team missing from refTeamsMap ends the walk. For a user with no known parent
				// team, the path is empty and orgDes keeps the value toDUser gave it.
				MTeam mt = refTeamsMap.get(refTeamId);
				if (mt == null) {
					StringBuilder path = new StringBuilder();
					path.append(TextUtils.join(",", pathList));

					if (!TextUtils.isEmpty(orgDes)) {
						dUser.orgDes = orgDes.toString();
					}
					
					// The rebuilt chain, nearest team first, replaces orgPath before toDB is
					// called.
					mUser.orgPath = path.toString();
					
					mUser.toDB();
					
					resultUserList.add(dUser);
					
					break;
				}
				
				// Example: parent team 7 is named Ops and has parent 3, named HQ, whose own parent
				// was not loaded. After two rounds orgDes is HQ-Ops and pathList is [7, 3], so
				// orgPath becomes 7,3.
				refTeamId = mt.parentTeamId;
				
				if (orgDes.length() > 0) {
					orgDes.insert(0, "-");
				}
				orgDes.insert(0, mt.teamName);
				
				pathList.add(mt.teamId);
			}
		}	
		if (!resultUserList.isEmpty()) {
			for (DUser user : resultUserList) {
				mCache.put(user.userId, user);
			}
			// Every user found is cached, but only the first one is delivered for the request.
			mDelivery.postResponse(mRequest, resultUserList.get(0));

		} else {
			// No local row: the server is asked for this one id. onCancel and onFail do nothing,
			// so in those cases the waiting view receives no user.
			ProtocolManager.getInstance().getUserById(mRequest.getNetWorkRequest()).addCallback(new Callback<UserProtos.GetUserResponse>() {

				@Override
				public void onCancel() {

				}

				@Override
				public void onFail(Throwable throwable) {

				}

				@Override
				public void onSucc(UserProtos.GetUserResponse getUserResponse) {
					// The parsed users are cached and the first one is delivered, the same as on
					// the local path.
					List<DUser> userList = MessageParser.parserUser(getUserResponse);
					if (userList != null) {
						for (DUser user : userList) {
							mCache.put(user.userId, user);
						}
						mDelivery.postResponse(mRequest, userList.get(0));
					}
				}
			});
		}
	}
	
	
	
}
