/*
 * Declares the position lookup table with an INTEGER key and a nullable TEXT name, which
 * SqlBuilder creates as PositionTable.
 */
package com.dordania.database.tables;

/**
 * Position names keyed by position id.
 */
public interface PositionTable extends BaseTable {

	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String POSITION_ID = "position_id";

	@Column(type = Column.Type.TEXT)
	public static final String POSITION_NAME = "position_name";
}
