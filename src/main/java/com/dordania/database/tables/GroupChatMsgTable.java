/*
 * Declares the column names of the group chat message table as string constants, each with an
 * @Column annotation giving its SQL type and key flags. SqLiteHelper passes this class to
 * SqlBuilder.createTable to build the table, and runs Sql_update_1_2 when it upgrades a version 1
 * database.
 */
package com.dordania.database.tables;

public interface GroupChatMsgTable extends BaseTable {
	
	/**
	 * Together with msg_seq this forms a composite primary key, so a sequence number only has to
	 * be unique within one group chat.
	 */
	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String GROUP_CHAT_ID = "group_chat_id";
	
	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String MSG_SEQ = "msg_seq";
	
	@Column(type = Column.Type.INTEGER)
	public static final String MSG_FAKE_ID = "msg_fake_id";

	@Column(type = Column.Type.INTEGER)
	public static final String FROM_USER_ID = "from_user_id";
	
	@Column(type = Column.Type.INTEGER)
	public static final String MSG_STATE = "msg_state";
	
	@Column(type = Column.Type.TEXT)
	public static final String MSG_CONTENT = "msg_content";
	
	@Column(type = Column.Type.TEXT)
	public static final String MSG_IMAGE_URL = "msg_image_url";
	
	@Column(type = Column.Type.TEXT)
	public static final String MSG_IMAGE_LOCAL_PATH = "msg_image_local_path";
	
	@Column(type = Column.Type.INTEGER)
	public static final String MSG_VOICE_DURATION = "msg_voice_duration";
	
	@Column(type = Column.Type.BLOB)
	public static final String MSG_GROUP = "msg_group";

	@Column(type = Column.Type.TEXT)
	public static final String MSG_VOICE = "msg_voice";
	
	@Column(type = Column.Type.INTEGER)
	public static final String MSG_TIME = "msg_time";
	
	@Column(type = Column.Type.INTEGER)
	public static final String MSG_TYPE = "msg_type";
	
	@Column(type = Column.Type.INTEGER)
	public static final String MSG_CARD_ID = "msg_card_id";

	@Column(type = Column.Type.TEXT)
	public static final String DISCOVER_ITEM_ID = "discover_item_id";
	
	/**
	 * Adds discover_item_id to a table created at version 1. The table is named by the interface's
	 * simple name, the same way other code names tables through getSimpleName().
	 */
	public static final String Sql_update_1_2 = "ALTER TABLE GroupChatMsgTable"
			+ " ADD COLUMN " + DISCOVER_ITEM_ID + " TEXT";
}
