/*
 * Converts a team between its TeamTable row, the server proto and DTeam, and queues its row write
 * on DBOperateManager keyed by team_id.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateModelData;
import com.dordania.database.tables.TeamTable;
import com.dordania.models.DTeam;
import com.dordania.proto.UserProtos;

/**
 * Row model for TeamTable. parentTeamId links a team to its parent; orgPath holds the ids of its
 * ancestors and is only known once the team chain was walked.
 */
public class MTeam implements IModel {

	public int teamId = 0;
	public String teamName = "";
	public int parentTeamId = 0;
	public String orgPath = "";

	/**
	 * Reads all four columns, org_path included, so a team loaded from the table keeps its stored
	 * path.
	 */
	public MTeam(Cursor cursor) {
		this.teamId = cursor.getInt(cursor.getColumnIndex("team_id"));
		this.teamName = cursor.getString(cursor.getColumnIndex("team_name"));
		this.parentTeamId = cursor.getInt(cursor.getColumnIndex("parent_team_id"));
		this.orgPath = cursor.getString(cursor.getColumnIndex("org_path"));
	}

	/**
	 * The proto carries no path, so orgPath stays "" for a team built here.
	 */
	public MTeam(UserProtos.Team team) {
		this.teamId = team.getTeamId();
		this.teamName = team.getTeamName();
		this.parentTeamId = team.getParentTeamId();
	}

	/**
	 * orgPath is not copied to DTeam.
	 */
	public DTeam toDTeam() {
		DTeam team = new DTeam();
		team.teamId = teamId;
		team.teamName = teamName;
		team.parentTeamId = parentTeamId;
		return team;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("team_id", teamId);
		values.put("team_name", teamName);
		values.put("parent_team_id", parentTeamId);
		// An empty orgPath is left out of the values, so a write from a team without a known path
		// does not set org_path to "".
		if (!"".equals(orgPath)) {
			values.put("org_path", orgPath);
		}
		return values;
	}

	@Override
	public void toDB() {
		DBOperateManager.getInstance().addOperator(
				new UpdateModelData(TeamTable.class, "team_id", teamId + "", toContentValues()));
	}
}
