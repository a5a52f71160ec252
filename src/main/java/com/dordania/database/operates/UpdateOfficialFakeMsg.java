package com.dordania.database.operates;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MOfficialMsg;
import com.dordania.database.tables.OfficialMsgTable;

/**
 * Rewrites a locally created official message, found by its fake id, once the server accepted it
 * (server sequence, time and state). A row the server sequence already names is replaced.
 */
public class UpdateOfficialFakeMsg implements IDBOperator {

	private MOfficialMsg msg;

	public UpdateOfficialFakeMsg(MOfficialMsg msg) {
		this.msg = msg;
	}

	@Override
	public void execute() throws DBOperatorException {
		try {
			DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase().updateWithOnConflict(
					OfficialMsgTable.class.getSimpleName(), msg.toContentValues(), "official_id = ? AND msg_fake_id = ?",
					new String[] { String.valueOf(msg.officialId), String.valueOf(msg.msgFakeId) },
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			throw new DBOperatorException("update fake message " + msg.msgFakeId, e);
		}
	}
}
