/*
 * Reads the given users and the teams, positions and levels they reference, each in one IN query.
 * It then builds a DUser per user with level and position names and a team description. Only teams
 * named in the users' stored orgPath are loaded for the walk. Each user's orgPath is replaced with
 * the ids the walk reached and written back through toDB, so this query also queues writes.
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
import com.dordania.database.tablesUtils.SqlBuilder;
import com.dordania.models.DUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the stored users among the given ids, as QueryAllUserList does for all users: level,
 * position and team names are resolved and each user's orgPath is rewritten. Ids not stored are
 * left out of the result.
 */
public class QueryUserList implements IQueryOperator {

	public interface IQueryCallback<T> {
		void queryCallback(List<T> list);
	}

	public IQueryCallback mCallback;
	private List<Long> mUserIdList;

	public QueryUserList(List<Long> userIds) {
		this.mUserIdList = userIds;
	}

	@Override
	public void execute() {
		List<DUser> resultUserList = new ArrayList<DUser>();
		SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();

		List<MUser> userList = new ArrayList<MUser>();
		// Sets, so a team, position or level shared by many users is asked for once.
		Set<Integer> teamIdSet = new HashSet<Integer>();
		Set<Integer> positionIdSet = new HashSet<Integer>();
		Set<Integer> levelIdSet = new HashSet<Integer>();
		Cursor cursor = SqlBuilder.queryIn(db, UserTable.class.getSimpleName(), "user_id", mUserIdList);
		while (cursor.moveToNext()) {
			MUser user = new MUser(cursor);
			userList.add(user);
			// orgPath is a comma list of team ids; empty pieces are skipped before parsing.
			for (String teamId : TextUtils.split(user.orgPath, ",")) {
				if (!TextUtils.isEmpty(teamId)) {
					teamIdSet.add(Integer.parseInt(teamId));
				}
			}
			positionIdSet.add(user.positionId);
			levelIdSet.add(user.levelId);
		}
		cursor.close();

		HashMap<Integer, MTeam> refTeamsMap = new HashMap<Integer, MTeam>();
		cursor = SqlBuilder.queryIn(db, TeamTable.class.getSimpleName(), "team_id", teamIdSet);
		while (cursor.moveToNext()) {
			MTeam team = new MTeam(cursor);
			refTeamsMap.put(team.teamId, team);
		}
		cursor.close();

		HashMap<Integer, MPosition> refPositionsMap = new HashMap<Integer, MPosition>();
		cursor = SqlBuilder.queryIn(db, PositionTable.class.getSimpleName(), "position_id", positionIdSet);
		while (cursor.moveToNext()) {
			MPosition position = new MPosition(cursor);
			refPositionsMap.put(position.positionId, position);
		}
		cursor.close();

		HashMap<Integer, MLevel> refLevelsMap = new HashMap<Integer, MLevel>();
		cursor = SqlBuilder.queryIn(db, LevelTable.class.getSimpleName(), "level_id", levelIdSet);
		while (cursor.moveToNext()) {
			MLevel level = new MLevel(cursor);
			refLevelsMap.put(level.levelId, level);
		}
		cursor.close();

		for (MUser mUser : userList) {
			DUser dUser = mUser.toDUser();
			// A level or position that is not stored leaves the DUser's value as toDUser set it.
			if (refLevelsMap.get(mUser.levelId) != null) {
				dUser.level = refLevelsMap.get(mUser.levelId).levelName;
			}
			if (refPositionsMap.get(mUser.positionId) != null) {
				dUser.position = refPositionsMap.get(mUser.positionId).positionName;
			}
			// Walks up from the user's team while the teams are loaded, as QueryAllUserList.
			StringBuilder orgDes = new StringBuilder();
			List<Integer> pathList = new ArrayList<Integer>();
			// The walk starts at the team named by parentTeamId and stops at the first team not
			// loaded; the pathList check stops it if a parent chain loops back. For example,
			// parentTeamId 7 "Sales" under 3 "East" under 1 "HQ" gives orgDes "HQ-East-Sales" and
			// pathList [7, 3, 1].
			MTeam team = refTeamsMap.get(mUser.parentTeamId);
			while (team != null && !pathList.contains(team.teamId)) {
				if (orgDes.length() > 0) {
					orgDes.insert(0, "-");
				}
				orgDes.insert(0, team.teamName);
				pathList.add(team.teamId);
				team = refTeamsMap.get(team.parentTeamId);
			}
			// A user with no team reached keeps the orgDes from toDUser.
			if (orgDes.length() > 0) {
				dUser.orgDes = orgDes.toString();
			}
			// The path is stored leaf first, "7,3,1" in the example, and the next run splits it
			// back into team ids; toDB only queues the write.
			mUser.orgPath = TextUtils.join(",", pathList);
			mUser.toDB();
			resultUserList.add(dUser);
		}
		// The listener gets the users in the order the cursor returned them, not in the order of
		// mUserIdList.
		if (mCallback != null) {
			mCallback.queryCallback(resultUserList);
		}
	}

	public void setQueryListener(IQueryCallback<DUser> listener) {
		mCallback = listener;
	}
}
