package com.dordania.database.tables;

/**
 * Official accounts keyed by official id. official_desc and function_desc were added in database
 * version 3.
 */
public interface OfficialTable extends BaseTable {

	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String OFFICIAL_ID = "official_id";

	@Column(type = Column.Type.TEXT)
	public static final String OFFICIAL_NAME = "official_name";

	@Column(type = Column.Type.TEXT)
	public static final String AVATAR = "avatar";

	@Column(type = Column.Type.TEXT)
	public static final String OFFICIAL_DESC = "official_desc";

	@Column(type = Column.Type.TEXT)
	public static final String FUNCTION_DESC = "function_desc";
}
