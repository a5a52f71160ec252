/*
 * Declares the level lookup table with an INTEGER key and a nullable TEXT name, which SqlBuilder
 * creates as LevelTable.
 */
package com.dordania.database.tables;

/**
 * Level names keyed by level id.
 */
public interface LevelTable extends BaseTable {

	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String LEVEL_ID = "level_id";

	@Column(type = Column.Type.TEXT)
	public static final String LEVEL_NAME = "level_name";
}
