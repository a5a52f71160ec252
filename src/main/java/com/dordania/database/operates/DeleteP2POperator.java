/*
 * Queued operator that removes the one-to-one messages with one user and the matching conversation
 * row in a single transaction.
 */
package com.dordania.database.operates;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.tables.ConversationTable;
import com.dordania.database.tables.P2PChatMsgTable;

/**
 * Deletes a one-to-one chat conversation: its stored messages and its conversation row.
 */
public class DeleteP2POperator implements IDBOperator {

	private long targetUserId;

	public DeleteP2POperator(long targetUserId) {
		this.targetUserId = targetUserId;
	}

	@Override
	public void execute() throws DBOperatorException {
		SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase();
		String id = String.valueOf(targetUserId);
		// Both deletes commit together or not at all. An exception skips setTransactionSuccessful,
		// endTransaction in finally then rolls back, and the exception still reaches the caller.
		db.beginTransaction();
		try {
			db.delete(P2PChatMsgTable.class.getSimpleName(), "target_user_id = ?", new String[] { id });
			// msg_mode "0" limits the delete to the one-to-one conversation, leaving rows of other
			// modes that carry the same id.
			db.delete(ConversationTable.class.getSimpleName(), "conversation_id = ? AND msg_mode = ?",
					new String[] { id, "0" });
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			throw new DBOperatorException("delete conversation " + id, e);
		} finally {
			db.endTransaction();
		}
	}
}
