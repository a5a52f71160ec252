/*
 * Declares the account table's columns as annotated string constants. SqlBuilder turns them into a
 * CREATE TABLE named AccountTable, and operators use the same constants as column names. Its
 * twelve columns match the first twelve of UserTable in name and type.
 */
package com.dordania.database.tables;

/**
 * The signed-in user, one row keyed by user id. is_expert holds 1 for an expert (MAccount).
 */
public interface AccountTable extends BaseTable {

	/**
	 * The only primary key column, so the table holds one row per user id.
	 */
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

	/**
	 * Each list is kept as one TEXT value, since Column offers no list type.
	 */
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
}
