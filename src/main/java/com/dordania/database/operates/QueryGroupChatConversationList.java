package com.dordania.database.operates;

/**
 * Loads the stored group conversations (msgMode 1), each with its stored group chat.
 */
public class QueryGroupChatConversationList extends QueryConversationList {

	public QueryGroupChatConversationList() {
		super("msg_mode = ?", "1");
	}
}
