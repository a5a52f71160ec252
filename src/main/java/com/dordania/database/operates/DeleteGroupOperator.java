/*
 * Queued operator that removes one group chat's messages and its conversation row in a single
 * transaction.
 */
package com.dordania.database.operates;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.tables.ConversationTable;
import com.dordania.database.tables.GroupChatMsgTable;

/**
 * Deletes a group chat conversation: its stored messages and its conversation row.
 */
public class DeleteGroupOperator implements IDBOperator {

	private long groupChatId;

	public DeleteGroupOperator(long groupChatId) {
		this.groupChatId = groupChatId;
	}

	@Override
	public void execute() throws DBOperatorException {
		SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase();
		String id = String.valueOf(groupChatId);
		// Both deletes run in one transaction. If either throws, setTransactionSuccessful is
		// skipped and endTransaction rolls both back, so the messages are never removed while the
		// conversation row stays, or the other way round.
		db.beginTransaction();
		try {
			db.delete(GroupChatMsgTable.class.getSimpleName(), "group_chat_id = ?", new String[] { id });
			// msg_mode "1" limits the delete to the group conversation with this id.
			db.delete(ConversationTable.class.getSimpleName(), "conversation_id = ? AND msg_mode = ?",
					new String[] { id, "1" });
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			throw new DBOperatorException("delete conversation " + id, e);
		} finally {
			db.endTransaction();
		}
	}
}
