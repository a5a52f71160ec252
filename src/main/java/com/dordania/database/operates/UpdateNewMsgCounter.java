/*
 * Reads the stored unread count of one conversation in one message mode, computes the new count
 * and writes it back, with the read and the write inside one transaction so no other write lands
 * between them. The callback, if one is set, runs only when the method gets past the transaction
 * without an exception.
 */
package com.dordania.database.operates;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.tables.ConversationTable;

/**
 * Changes a conversation's unread count: a counter of 0 resets it, a positive counter adds to it.
 * A count for a conversation not stored yet starts its row. The listener, if set, gets the new
 * count on the database thread.
 */
public class UpdateNewMsgCounter implements IDBOperator {

	public interface callback {
		void result(int newMsgCount);
	}

	private long conversationId;
	private int counter;
	private int msgMode;
	private callback listener;

	public UpdateNewMsgCounter(long conversationId, int counter, int msgMode) {
		this.conversationId = conversationId;
		this.counter = counter;
		this.msgMode = msgMode;
	}

	public void setListener(callback listener) {
		this.listener = listener;
	}

	@Override
	public void execute() throws DBOperatorException {
		String table = ConversationTable.class.getSimpleName();
		// Both key columns are bound, because the same conversation id may exist once per message
		// mode.
		String where = "conversation_id = ? AND msg_mode = ?";
		String[] args = { String.valueOf(conversationId), String.valueOf(msgMode) };
		int newMsgCount;
		SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.query(table, new String[] { "new_msg_counter" }, where, args, null, null, null);
			boolean exists = cursor.moveToFirst();
			int stored = exists ? cursor.getInt(0) : 0;
			cursor.close();
			// Example: stored 3 and counter 2 give 5, while counter 0 gives 0 whatever was stored.
			// A negative counter is added too.
			newMsgCount = counter == 0 ? 0 : stored + counter;
			ContentValues values = new ContentValues();
			values.put("new_msg_counter", newMsgCount);
			if (exists) {
				db.update(table, values, where, args);
			} else if (newMsgCount > 0) {
				// A missing row is created only for a positive count, so resetting an unknown
				// conversation writes nothing.
				values.put("conversation_id", conversationId);
				values.put("msg_mode", msgMode);
				values.put("msg_content", "");
				db.insertOrThrow(table, null, values);
			}
			// Without this mark endTransaction rolls back, so it must stay the last step in the
			// try.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			throw new DBOperatorException("update new message counter of " + conversationId, e);
		} finally {
			// Runs on every path and commits only when the transaction was marked successful.
			db.endTransaction();
		}
		// The listener gets the computed count even when no row was written, e.g. 0 for a reset of
		// an unknown conversation.
		if (listener != null) {
			listener.result(newMsgCount);
		}
	}
}
