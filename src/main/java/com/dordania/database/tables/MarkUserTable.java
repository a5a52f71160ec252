package com.dordania.database.tables;

/**
 * Starred users keyed by user id: the UserTable columns plus the resolved level, position and
 * organisation texts.
 */
public interface MarkUserTable extends BaseTable {

	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String USER_ID = "user_id";

	@Column(type = Column.Type.TEXT)
	public static final String RAW_ID = "raw_id";

	@Column(type = Column.Type.TEXT)
	public static final String USER_NAME = "user_name";

	@Column(type = Column.Type.INTEGER)
	public static final String GENDER = "gender";

	@Column(type = Column.Type.TEXT)
	public static final String AVATAR_URL = "avatar_url";

	@Column(type = Column.Type.TEXT)
	public static final String MOBILE_NO_LIST = "mobile_no_list";

	@Column(type = Column.Type.TEXT)
	public static final String PHONE_NO_LIST = "phone_no_list";

	@Column(type = Column.Type.TEXT)
	public static final String EMAIL = "email";

	@Column(type = Column.Type.TEXT)
	public static final String SIGNATURE = "signature";

	@Column(type = Column.Type.TEXT)
	public static final String INTEREST = "interest";

	@Column(type = Column.Type.INTEGER)
	public static final String IS_EXPERT = "is_expert";

	@Column(type = Column.Type.INTEGER)
	public static final String LEVEL_ID = "level_id";

	@Column(type = Column.Type.TEXT)
	public static final String LEVEL = "level";

	@Column(type = Column.Type.INTEGER)
	public static final String POSITION_ID = "position_id";

	@Column(type = Column.Type.TEXT)
	public static final String POSITION = "position";

	@Column(type = Column.Type.TEXT)
	public static final String ORG_PATH = "org_path";

	@Column(type = Column.Type.TEXT)
	public static final String ORG_DES = "org_des";

	@Column(type = Column.Type.INTEGER)
	public static final String PARENT_TEAM_ID = "parent_team_id";

	@Column(type = Column.Type.INTEGER)
	public static final String IS_STAR = "is_star";

	@Column(type = Column.Type.TEXT)
	public static final String MARK_NAME = "mark_name";
}
