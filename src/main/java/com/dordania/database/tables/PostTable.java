/*
 * Declares the column names and @Column types of the post table, with one row per post keyed by
 * post_id. post_part is a BLOB column, title is TEXT, and the counts, board id, state, flags,
 * creator id and creation time are INTEGER.
 */
package com.dordania.database.tables;

public interface PostTable extends BaseTable {
	
	/**
	 * The only key column; it is flagged as primary key, unique and not null together.
	 */
	@Column(type = Column.Type.INTEGER, isPrimaryKey = true, unique = true, notnull = true)
	public static final String POST_ID = "post_id";
	
	@Column(type = Column.Type.TEXT)
	public static final String PSOT_TITLE = "post_title";

	@Column(type = Column.Type.BLOB)
	public static final String POST_PART = "post_part";
	
	@Column(type = Column.Type.INTEGER)
	public static final String COMMENT_COUNT = "comment_count";
	
	@Column(type = Column.Type.INTEGER)
	public static final String LIKE_COUNT = "like_count";
	
	@Column(type = Column.Type.INTEGER)
	public static final String BOARD_ID = "board_id";
	
	@Column(type = Column.Type.INTEGER)
	public static final String STATE = "state";
	
	@Column(type = Column.Type.INTEGER)
	public static final String IS_HOT = "is_hot";
	
	@Column(type = Column.Type.INTEGER)
	public static final String CREATE_TIME = "create_time";
	
	@Column(type = Column.Type.INTEGER)
	public static final String IS_LIKE = "is_like";
	
	@Column(type = Column.Type.INTEGER)
	public static final String CREATE_USER_ID = "create_user_id";
	
}
