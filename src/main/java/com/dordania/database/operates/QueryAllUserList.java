/*
 * Loads up to 100 users and returns them as DUser objects with level name, position name and an
 * organisation description filled in. It reads the user rows first, gathers the team ids found in
 * each comma-separated orgPath plus every position and level id, then fetches the matching teams,
 * positions and levels with one IN query each into id-keyed maps. For each user it walks from
 * parentTeamId up through the loaded teams, rebuilds orgPath from that chain, queues the user to
 * be saved, and passes the list to the callback on the worker thread.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MLevel;
import com.dordania.database.models.MPosition;
import com.dordania.database.models.MTeam;
import com.dordania.database.models.MUser;
import com.dordania.database.tables.LevelTable;
import com.dordania.database.tables.PositionTable;
import com.dordania.database.tables.TeamTable;
import com.dordania.database.tables.UserTable;
import com.dordania.models.DUser;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QueryAllUserList implements IDBOperator {

	/**
	 * Set through setQueryListener; when null the result is still built but not delivered.
	 */
	private IQueryCallback mCallback;


	@Override
	public void execute() {

		List<DUser> resultUserList = new ArrayList<DUser>();
		SQLiteDatabase sqLiteDatabase = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();

		StringBuilder sqlStatement = new StringBuilder();
		sqlStatement.append("SELECT * FROM ");
		sqlStatement.append(UserTable.class.getSimpleName());
		sqlStatement.append(" LIMIT ");
		sqlStatement.append(100);
		sqlStatement.append(";");
		WZLog.d("QueryUserList", sqlStatement.toString());
		List<MUser> userList = new ArrayList<MUser>();
		Set<Integer> teamIdSet = new HashSet<Integer>();
		Set<Integer> positionIdSet = new HashSet<Integer>();
		Set<Integer> levelIdSet = new HashSet<Integer>();

		MUser user;
		Cursor cursor = sqLiteDatabase.rawQuery(sqlStatement.toString(), null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				user = new MUser(cursor);
				userList.add(user);
				String orgPath = user.orgPath;
				// Empty pieces, such as the one after a trailing comma, are skipped before
				// parsing.
				String[] teamIds = TextUtils.split(orgPath, ",");
				for (String teamId : teamIds) {
					if (!TextUtils.isEmpty(teamId)) {
						Integer id = Integer.parseInt(teamId);
						teamIdSet.add(id);
					}
				}
				// Ids go into sets so each appears once in the IN lists below.
				positionIdSet.add(user.positionId);
				levelIdSet.add(user.levelId);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		HashMap<Integer, MTeam> refTeamsMap = new HashMap<Integer, MTeam>();
		MTeam team;
		StringBuilder sqlStatement1 = new StringBuilder("SELECT * FROM ");
		sqlStatement1.append(TeamTable.class.getSimpleName());
		sqlStatement1.append(" WHERE ");
		sqlStatement1.append("team_id");
		sqlStatement1.append(" in (");
		sqlStatement1.append(TextUtils.join(",", teamIdSet));
		sqlStatement1.append(" )");
		sqlStatement1.append(";");
		WZLog.d("QueryUserList", sqlStatement1.toString());
		cursor = sqLiteDatabase.rawQuery(sqlStatement1.toString(), null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				team = new MTeam(cursor);
				refTeamsMap.put(team.teamId, team);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		HashMap<Integer, MPosition> refPositionsMap = new HashMap<Integer, MPosition>();
		MPosition position;
		StringBuilder sqlStatement2 = new StringBuilder("SELECT * FROM ");
		sqlStatement2.append(PositionTable.class.getSimpleName());
		sqlStatement2.append(" WHERE ");
		sqlStatement2.append("position_id");
		sqlStatement2.append(" in (");
		sqlStatement2.append(TextUtils.join(",", positionIdSet));
		sqlStatement2.append(" )");
		sqlStatement2.append(";");
		WZLog.d("QueryUserList", sqlStatement2.toString());
		cursor = sqLiteDatabase.rawQuery(sqlStatement2.toString(), null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				position = new MPosition(cursor);
				refPositionsMap.put(position.positionId, position);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		HashMap<Integer, MLevel> refLevelsMap = new HashMap<Integer, MLevel>();
		MLevel level;
		StringBuilder sqlStatement3 = new StringBuilder("SELECT * FROM ");
		sqlStatement3.append(LevelTable.class.getSimpleName());
		sqlStatement3.append(" WHERE ");
		sqlStatement3.append("level_id");
		sqlStatement3.append(" in (");
		sqlStatement3.append(TextUtils.join(",", levelIdSet));
		sqlStatement3.append(" )");
		sqlStatement3.append(";");
		WZLog.d("QueryUserList", sqlStatement3.toString());
		cursor = sqLiteDatabase.rawQuery(sqlStatement3.toString(), null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				level = new MLevel(cursor);
				refLevelsMap.put(level.levelId, level);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		// A level or position id missing from its map leaves that DUser field at its default.
		for(MUser mUser : userList){
			final DUser dUser = mUser.toDUser();
			if(refLevelsMap.get(mUser.levelId) !=null){
				dUser.level = refLevelsMap.get(mUser.levelId).levelName;
			}
			if(refPositionsMap.get(mUser.positionId)!=null) {
				dUser.position =refPositionsMap.get(mUser.positionId).positionName;
			}
			int refTeamId = mUser.parentTeamId;
			StringBuilder orgDes = new StringBuilder();
			List<Integer> pathList = new ArrayList<Integer>();

			// Walks up the parent chain until a team id is not in the loaded map, prepending names
			// with "-" and appending ids: parentTeamId 7, with team 7 "Dev" under team 3 "Eng"
			// whose parent is not loaded, gives orgDes "Eng-Dev" and orgPath "7,3".
			while(true){
				MTeam mt=  refTeamsMap.get(refTeamId);
				if(mt==null){
					StringBuilder path=new StringBuilder();
					path.append(TextUtils.join(",", pathList));
                    // orgDes is set only when at least one team was found, so a user with none
                    // keeps the DUser default.
                    if(!TextUtils.isEmpty(orgDes)) {
                        dUser.orgDes = orgDes.toString();
                    }
					mUser.orgPath =path.toString();
					// Queues an update through the same manager; since this runs on the single
					// worker, those writes happen after this query finishes.
					mUser.toDB();
					resultUserList.add(dUser);
					break;
				}else{
					refTeamId = mt.parentTeamId;
					if (orgDes.length() > 0) {
						orgDes.insert(0, "-");
					}
					orgDes.insert(0, mt.teamName);
					pathList.add(Integer.valueOf(mt.teamId));
				}
			}
		}
		// Called on the worker thread, with an empty list when the user table has no rows.
		if (mCallback != null) {
			mCallback.queryCallback(resultUserList);
		}
	}

	public void setQueryListener(IQueryCallback<DUser> listener) {
		mCallback = listener;
	}

	public interface IQueryCallback<T> {
		void queryCallback(List<T> list);
	}
}
