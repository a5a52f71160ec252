/*
 * Declares the board table's columns; SqlBuilder creates it as BoardTable with board_id as the
 * only key and every other column nullable.
 */
package com.dordania.database.tables;

/**
 * Community boards keyed by board id. Flags are stored as 1 or 0; last_post_id is only written by
 * UpdateBoardLastPostId.
 */
public interface BoardTable extends BaseTable {

	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String BOARD_ID = "board_id";

	@Column(type = Column.Type.TEXT)
	public static final String BOARD_NAME = "board_name";

	@Column(type = Column.Type.TEXT)
	public static final String BOARD_ICON = "board_icon";

	@Column(type = Column.Type.TEXT)
	public static final String BOARD_DESC = "board_desc";

	/**
	 * Holds another board's board_id. No foreign key is declared, because Column has no attribute
	 * for one.
	 */
	@Column(type = Column.Type.INTEGER)
	public static final String PARENT_BOARD_ID = "parent_board_id";

	@Column(type = Column.Type.INTEGER)
	public static final String IS_LEAF_BOARD = "is_leaf_board";

	@Column(type = Column.Type.INTEGER)
	public static final String IS_HOT = "is_hot";

	/**
	 * The two counts are plain INTEGER columns with no default, so they stay null until a write
	 * sets them.
	 */
	@Column(type = Column.Type.INTEGER)
	public static final String POST_TOTAL_COUNT = "post_total_count";

	@Column(type = Column.Type.INTEGER)
	public static final String POST_NEW_COUNT = "post_new_count";

	@Column(type = Column.Type.INTEGER)
	public static final String LAST_POST_ID = "last_post_id";
}
