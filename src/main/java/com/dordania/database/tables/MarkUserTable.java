package com.dordania.database.tables;

/**
 * Starred users keyed by user id: the UserTable columns (SqlBuilder reads inherited ones too) plus
 * the resolved level, position and organisation texts.
 */
public interface MarkUserTable extends UserTable {

	@Column(type = Column.Type.TEXT)
	public static final String LEVEL = "level";

	@Column(type = Column.Type.TEXT)
	public static final String POSITION = "position";

	@Column(type = Column.Type.TEXT)
	public static final String ORG_DES = "org_des";
}
