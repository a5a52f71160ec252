/*
 * Writes one group chat message to its table as a single insert on the database from the
 * application's SQLite helper; an SQL failure is rethrown as a DBOperatorException.
 */
package com.dordania.database.operates;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MGroupChatMsg;
import com.dordania.database.tables.GroupChatMsgTable;

/**
 * Stores a group message, replacing the row with the same group_chat_id and msg_seq.
 */
public class UpdateGroupChatMsgModel implements IDBOperator {

	private MGroupChatMsg msg;

	public UpdateGroupChatMsgModel(MGroupChatMsg msg) {
		this.msg = msg;
	}

	@Override
	public void execute() throws DBOperatorException {
		try {
			// CONFLICT_REPLACE makes SQLite delete the row that breaks a uniqueness rule before
			// inserting, so writing the same message twice leaves one row with the latest values.
			DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase().insertWithOnConflict(
					GroupChatMsgTable.class.getSimpleName(), null, msg.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			// The message sequence names the failed write, and the SQLException stays as the
			// cause.
			throw new DBOperatorException("write message " + msg.msgSeq, e);
		}
	}
}
