/*
 * Writes one official message to its table as a single insert on the database from the
 * application's SQLite helper; an SQL failure is rethrown as a DBOperatorException.
 */
package com.dordania.database.operates;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MOfficialMsg;
import com.dordania.database.tables.OfficialMsgTable;

/**
 * Stores a official message, replacing the row with the same official_id and msg_seq.
 */
public class UpdateOfficialMsgModel implements IDBOperator {

	private MOfficialMsg msg;

	public UpdateOfficialMsgModel(MOfficialMsg msg) {
		this.msg = msg;
	}

	@Override
	public void execute() throws DBOperatorException {
		try {
			// CONFLICT_REPLACE makes SQLite delete the conflicting row before inserting, so
			// writing the same message again keeps one row with the new values.
			DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase().insertWithOnConflict(
					OfficialMsgTable.class.getSimpleName(), null, msg.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			// The message sequence names the failed write, and the SQLException stays as the
			// cause.
			throw new DBOperatorException("write message " + msg.msgSeq, e);
		}
	}
}
