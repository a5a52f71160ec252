package com.dordania.database.tables;

/**
 * Group chats keyed by group id. group_chat holds the IMProtos.GroupChat bytes, from which the name
 * and members are rebuilt; group_name can be renamed without them.
 */
public interface GroupChatTable extends BaseTable {

	@Column(isPrimaryKey = true, notnull = true, type = Column.Type.INTEGER)
	public static final String GROUP_ID = "group_id";

	@Column(type = Column.Type.TEXT)
	public static final String GROUP_NAME = "group_name";

	@Column(type = Column.Type.BLOB)
	public static final String GROUP_CHAT = "group_chat";
}
