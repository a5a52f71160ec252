package com.dordania.database.tables;

/**
 * Teams keyed by team id; parent_team_id links a team to its parent.
 */
public interface TeamTable extends BaseTable {

	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String TEAM_ID = "team_id";

	@Column(type = Column.Type.TEXT)
	public static final String TEAM_NAME = "team_name";

	@Column(type = Column.Type.INTEGER)
	public static final String PARENT_TEAM_ID = "parent_team_id";

	@Column(type = Column.Type.TEXT)
	public static final String ORG_PATH = "org_path";
}
