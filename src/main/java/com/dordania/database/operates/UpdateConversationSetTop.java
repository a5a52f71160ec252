/*
 * Queued operator that writes only the top column of one conversation row.
 */
package com.dordania.database.operates;

import android.content.ContentValues;
import android.database.SQLException;

import com.dordania.DordaNiaApplication;
import com.dordania.database.tables.ConversationTable;

/**
 * Stores a conversation's pin value; 0 means not pinned, a higher value sorts first.
 */
public class UpdateConversationSetTop implements IDBOperator {

	private long conversationId;
	private int msgMode;
	private int top;

	public UpdateConversationSetTop(long conversationId, int msgMode, int top) {
		this.conversationId = conversationId;
		this.msgMode = msgMode;
		this.top = top;
	}

	@Override
	public void execute() throws DBOperatorException {
		// Only top is in the values, so the other columns of the row stay as they are.
		ContentValues values = new ContentValues();
		values.put("top", top);
		try {
			// The row is matched on id and mode together, as the conversation writes and deletes
			// do; when no such row exists, nothing changes and no error is raised.
			DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase()
					.update(ConversationTable.class.getSimpleName(), values, "conversation_id = ? AND msg_mode = ?",
							new String[] { String.valueOf(conversationId), String.valueOf(msgMode) });
		} catch (SQLException e) {
			throw new DBOperatorException("set top of conversation " + conversationId, e);
		}
	}
}
