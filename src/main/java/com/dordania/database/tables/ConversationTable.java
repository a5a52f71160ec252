package com.dordania.database.tables;

/**
 * One row per conversation, keyed by conversation id plus msg_mode (0 P2P, 1 group, 3 official), so
 * each mode has its own id space. new_msg_counter and top are only written by their own operators.
 */
public interface ConversationTable extends BaseTable {

	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String CONVERSATION_ID = "conversation_id";

	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String MSG_MODE = "msg_mode";

	@Column(type = Column.Type.INTEGER)
	public static final String FROM_USER_ID = "from_user_id";

	@Column(type = Column.Type.INTEGER)
	public static final String MSG_SEQ = "msg_seq";

	@Column(type = Column.Type.INTEGER)
	public static final String MSG_TIME = "msg_time";

	@Column(type = Column.Type.INTEGER)
	public static final String MSG_STATE = "msg_state";

	@Column(type = Column.Type.INTEGER)
	public static final String MSG_TYPE = "msg_type";

	@Column(type = Column.Type.TEXT)
	public static final String MSG_CONTENT = "msg_content";

	@Column(type = Column.Type.INTEGER)
	public static final String NEW_MSG_COUNTER = "new_msg_counter";

	@Column(type = Column.Type.INTEGER)
	public static final String TOP = "top";
}
