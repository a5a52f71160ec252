/*
 * Declares the column names and @Column types of the official account message table, which
 * SqLiteHelper creates from this class in onCreate. Unlike the two chat message tables, it has no
 * upgrade statement and records direction with is_from_user instead of a sender id.
 */
package com.dordania.database.tables;

public interface OfficialMsgTable extends BaseTable {
	
	/**
	 * official_id and msg_seq together form the composite primary key, so each official account
	 * has its own sequence of messages.
	 */
	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String OFFICIAL_ID = "official_id";
	
	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String MSG_SEQ = "msg_seq";
	
	@Column(type = Column.Type.INTEGER)
	public static final String MSG_FAKE_ID = "msg_fake_id";
	
	@Column(type = Column.Type.INTEGER)
	public static final String MSG_STATE = "msg_state";
	
	@Column(type = Column.Type.TEXT)
	public static final String MSG_CONTENT = "msg_content";
	
	@Column(type = Column.Type.INTEGER)
	public static final String MSG_TIME = "msg_time";
	
	/**
	 * SQLite has no boolean type, so this flag is kept in an INTEGER column.
	 */
	@Column(type = Column.Type.INTEGER)
	public static final String IS_FROM_USER = "is_from_user";
	
	@Column(type = Column.Type.INTEGER)
	public static final String MSG_TYPE = "msg_type";
	
	@Column(type = Column.Type.TEXT)
	public static final String MSG_IMAGE_URL = "msg_image_url";
	
	@Column(type = Column.Type.TEXT)
	public static final String MSG_IMAGE_LOCAL_PATH = "msg_image_local_path";
	
	@Column(type = Column.Type.TEXT)
	public static final String MSG_VOICE = "msg_voice";
	
	@Column(type = Column.Type.INTEGER)
	public static final String MSG_VOICE_DURATION = "msg_voice_duration";
	
	@Column(type = Column.Type.INTEGER)
	public static final String MSG_CARD_ID = "msg_card_id";
	
	@Column(type = Column.Type.INTEGER)
	public static final String DISCOVER_ITEM_ID = "discover_item_id";
}
