/*
 * Writes one one-to-one message to its table as a single insert on the database from the
 * application's SQLite helper; an SQL failure is rethrown as a DBOperatorException.
 */
package com.dordania.database.operates;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MP2PChatMsg;
import com.dordania.database.tables.P2PChatMsgTable;

/**
 * Stores a one-to-one message, replacing the row with the same target_user_id and msg_seq.
 */
public class UpdateP2PChatMsgModel implements IDBOperator {

	private MP2PChatMsg msg;

	public UpdateP2PChatMsgModel(MP2PChatMsg msg) {
		this.msg = msg;
	}

	@Override
	public void execute() throws DBOperatorException {
		try {
			// CONFLICT_REPLACE makes SQLite delete the conflicting row before inserting, so
			// writing the same message again keeps one row with the new values.
			DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase().insertWithOnConflict(
					P2PChatMsgTable.class.getSimpleName(), null, msg.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			// The message sequence names the failed write, and the SQLException stays as the
			// cause.
			throw new DBOperatorException("write message " + msg.msgSeq, e);
		}
	}
}
